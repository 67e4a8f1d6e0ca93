package weaver.monitor.rule.warning.serverLocalCollectRule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;

/**
 * The monitor loads rule-serverLocalCollectRule (every rule on a two-second schedule) and its
 * rules store what they collect on the master itself.
 */
class ServerLocalCollectIT extends LaidOutMonitor {

    private static final Path MESSAGES = Paths.get("/var/log/messages");
    /** the system log's length before the test, -1 when the test made it */
    private static final long MESSAGES_LENGTH;

    static {
        try {
            Path settings = HOME.resolve("rules/rule-serverLocalCollectRule/rule.properties");
            Files.writeString(settings, Files.readString(settings).replaceAll("(?m)\\.cron=.*$", ".cron=*/2 * * * * ?"));
            System.setProperty("monitor.log.toph.maxLines", "3");
            // the system log that the master's event listener reads from its end at the rules' start
            MESSAGES_LENGTH = Files.exists(MESSAGES) ? Files.size(MESSAGES) : -1;
            if (MESSAGES_LENGTH < 0) {
                Files.createFile(MESSAGES);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    void putTheSystemLogBack() throws Exception {
        if (MESSAGES_LENGTH < 0) {
            Files.delete(MESSAGES);
        } else {
            try (RandomAccessFile log = new RandomAccessFile(MESSAGES.toFile(), "rw")) {
                log.setLength(MESSAGES_LENGTH);
            }
        }
    }

    private static String masterIp() {
        return AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
    }

    @Test
    void cpuDetailAndIoOfTheMasterAreStoredUnderItsIp() throws Exception {
        await(() -> !jdbcTemplate.queryForList("select id from cpu_detail_info where ip = ?", masterIp()).isEmpty(), 60, "no cpu detail");
        double total = jdbcTemplate.queryForObject("select us + sy + ni + id_val + wa + hi + si + st from cpu_detail_info where ip = ? limit 1",
                Double.class, masterIp());
        assertEquals(100, total, 1.5);
        await(() -> !jdbcTemplate.queryForList("select ID from IO_INFO where IP = ?", masterIp()).isEmpty(), 60, "no io rows");
        List<String> devices = jdbcTemplate.queryForList("select DEVICE from IO_INFO where IP = ?", String.class, masterIp());
        assertTrue(Set.of(new File("/sys/block").list()).containsAll(devices), devices::toString);
    }

    @Test
    void theHandleCountsOfFileNrAreStored() throws Exception {
        await(() -> !jdbcTemplate.queryForList("select id from server_handle_info where ip = ?", masterIp()).isEmpty(), 60, "no handle counts");
        Map<String, Object> row = jdbcTemplate.queryForMap("select current_handles, max_handles from server_handle_info where ip = ? limit 1", masterIp());
        String[] fileNr = Files.readAllLines(Paths.get("/proc/sys/fs/file-nr")).get(0).trim().split("\\s+");
        assertEquals(Long.parseLong(fileNr[2]), ((Number) row.get("MAX_HANDLES")).longValue());
        assertTrue(((Number) row.get("CURRENT_HANDLES")).longValue() > 0, row::toString);
    }

    @Test
    void theTopThreadsAreSavedWithTheSetNumberOfThreadLines() throws Exception {
        File day = HOME.resolve("app/data/toph/" + masterIp() + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date())).toFile();
        await(() -> day.list() != null && day.list().length > 0, 60, "no top -H log");
        List<String> lines = Files.readAllLines(day.listFiles()[0].toPath());
        assertTrue(lines.stream().anyMatch(line -> line.contains("PID")), lines::toString);
        assertEquals(3, lines.stream().filter(line -> line.trim().matches("\\d.*")).count(), lines::toString);
    }

    @Test
    void threadPoolsAreReadFromTheServersOnlyAboveTheVersion() throws Exception {
        Path figures = Files.createTempFile("figures", ".json");
        Files.writeString(figures, "{\"thread\":[{\"pooname\":\"workflow\",\"corePoolSize\":8,\"maximunPoolSize\":64,\"activeThreadNum\":5,"
                + "\"queueThreadNum\":2,\"blockQueueWarningSize\":100}]}");
        int port = freePort();
        Process appServer = new ProcessBuilder("python3", "../stubs/appserver/appserver", String.valueOf(port), figures.toString()).inheritIO().start();
        try {
            jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable, server_url) values('e10', 'weaver-workflow', 'E10_MICRO', ?, '1', ?)",
                    MachineInfoManager.MASTER_MACHINE_ID, "http://127.0.0.1:" + port);
            MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.E10_VERSION, "10.0.2510.01");
            Thread.sleep(6000);
            assertEquals(0, jdbcTemplate.queryForObject("select count(*) from thread_pool_info", Integer.class));
            MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.E10_VERSION, "10.0.2510.02");
            await(() -> jdbcTemplate.queryForObject("select count(*) from thread_pool_info", Integer.class) > 0, 60, "no thread pool rows");
            Map<String, Object> row = jdbcTemplate.queryForMap("select server_id, pooname, active_thread_num, maximun_pool_size from thread_pool_info limit 1");
            assertEquals(List.of("e10", "workflow", 5, 64), Arrays.asList(row.values().toArray()));
        } finally {
            appServer.destroy();
            Files.delete(figures);
        }
    }

    @Test
    void theEnabledOptionsGoToTheRobotsAndTheMastersEventsAreStored() throws Exception {
        jdbcTemplate.update("insert into system_log_event_option(id, event_name, keyword, enable) values('oom', '内存溢出', 'Out of memory', 1), ('seg', '段错误', 'segfault', 0)");
        startRobot();
        Path options = robotHome.resolve("conf/system-event-options.properties");
        await(() -> Files.exists(options) && readQuietly(options).contains("Out of memory"), 60, "options not sent: " + robotLog());
        assertTrue(!readQuietly(options).contains("segfault"));
        Files.writeString(MESSAGES, "Dec 16 12:00:00 vm kernel: segfault at 0\nDec 16 12:00:01 vm kernel: Out of memory: Killed process 42\n", StandardOpenOption.APPEND);
        await(() -> !jdbcTemplate.queryForList("select id from system_log_event where ip = ?", masterIp()).isEmpty(), 60, "no event stored");
        assertEquals(Map.of("IP", masterIp(), "OPTION_ID", "oom", "CONTENT", "Dec 16 12:00:01 vm kernel: Out of memory: Killed process 42"),
                jdbcTemplate.queryForMap("select ip, option_id, content from system_log_event where ip = ?", masterIp()));
    }

    private static String readQuietly(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
