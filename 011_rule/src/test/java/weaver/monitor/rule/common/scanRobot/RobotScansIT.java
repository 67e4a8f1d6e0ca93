package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The scans that work on each machine through its robot, run as their schedule runs them,
 * with a robot started on this machine; the host's files they change are put back.
 */
class RobotScansIT extends UiMonitor {

    private static final String SCANS = "weaver.monitor.rule.common.scanRobot.";

    private String robotIp;

    private String robotMachineId;

    @BeforeAll
    void robotJoined() throws Exception {
        robotIp = startRobot();
        robotMachineId = jdbcTemplate.queryForObject("select id from machine_info where ip = ?", String.class, robotIp);
    }

    /** each test's services go after it: ScanServerAttach restarts every service of the robot's machine */
    @AfterEach
    void servicesRemoved() {
        jdbcTemplate.update("delete from server_info where id in ('p1', 'a1')");
    }

    /** ScanServerAttach asks the robot's e10 plugin (the default plugin) for RESTART_STATUS */
    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-e10"};
    }

    @Test
    void theServicesOfARebootedRobotsMachineAreStoppedAndStartedAgain() throws Exception {
        Path marker = Paths.get("/tmp/start.log");
        byte[] kept = Files.exists(marker) ? Files.readAllBytes(marker) : null;
        Path service = Files.createTempDirectory(robotHome, "service");
        Files.writeString(service.resolve("stop.sh"), "touch stopped\n");
        Files.writeString(service.resolve("start.sh"), "[ -f stopped ] && touch started\n");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable, install_path, server_port)"
                + " values('a1', 'weaver-attach', 'E10_MICRO', ?, '1', ?, ?)", robotMachineId, service.toString(), String.valueOf(freePort()));
        try {
            // the script of the robot's @reboot line, as after the machine's reboot
            assertEquals(0, new ProcessBuilder("sh", robotHome.resolve("cmd/restartStatus.sh").toString()).start().waitFor());
            // the rule's fixed waits (2 + 2 + 1 minutes) make this run take five minutes
            runRule(SCANS + "ScanServerAttach");
            assertFalse(Files.exists(marker));
            await(() -> Files.exists(service.resolve("started")), 10, "service not started again");
        } finally {
            if (kept != null) {
                Files.write(marker, kept);
            } else {
                Files.deleteIfExists(marker);
            }
        }
    }

    @Test
    void theLegacySystemdServiceIsRemovedOnce() throws Exception {
        Path unit = Paths.get("/etc/systemd/system/emonitor.service");
        byte[] kept = Files.exists(unit) ? Files.readAllBytes(unit) : null;
        Files.createDirectories(unit.getParent());
        Files.writeString(unit, "[Service]\nExecStart=/bin/true\n");
        try {
            runRule(SCANS + "ScanSendServiceFile");
            assertFalse(Files.exists(unit));
            assertTrue(Files.readString(HOME.resolve("package/logs/uninstallLegacySystemd.log")).contains(robotIp + "已清理存量 systemd 自启动服务"));
        } finally {
            if (kept != null) {
                Files.write(unit, kept);
            } else {
                Files.deleteIfExists(unit);
            }
        }
    }

    @Test
    void theMissingRebootLinesOfTheRobotAreAddedToCrontab() throws Exception {
        Path crontab = Paths.get("/etc/crontab");
        byte[] kept = Files.exists(crontab) ? Files.readAllBytes(crontab) : null;
        try {
            runRule(SCANS + "ScanSelfStartCrontabFix");
            String lines = Files.readString(crontab);
            assertTrue(lines.contains("@reboot root nohup " + robotHome + "/bin/startup.sh &"), lines);
            assertTrue(lines.contains("@reboot root " + robotHome + "/app/cmd/restartLog.sh"), lines);

            // only the restartLog line missing: the robot's start line and a periodic job stay
            String start = "@reboot root nohup " + robotHome + "/bin/startup.sh &";
            String job = "*/5 * * * * root " + robotHome + "/bin/startup.sh";
            Files.writeString(crontab, start + "\n" + job + "\n");
            runRule(SCANS + "ScanSelfStartCrontabFix");
            lines = Files.readString(crontab);
            assertTrue(lines.contains(start) && lines.contains(job), lines);
            assertTrue(lines.contains("@reboot root " + robotHome + "/app/cmd/restartLog.sh"), lines);
        } finally {
            if (kept != null) {
                Files.write(crontab, kept);
            } else {
                Files.deleteIfExists(crontab);
            }
        }
    }

    @Test
    void theServicesOfTheRobotsMachineAreLoggedWithTheirProcesses() throws Exception {
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable) values('p1', 'weaver-base', 'E10_MICRO', ?, '1')",
                robotMachineId);
        runRule(SCANS + "ScanServerProcessLog");
        Path log = HOME.resolve("app/data/serverProcess/" + robotIp + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        // no robot reports a pid of its services: the service is logged as not found
        assertTrue(Files.readString(log).contains("weaver-base(pid=空"), Files.readString(log));
    }

    @Test
    void aWarningsThreadLogHoldsTheServicesBusiestThreadsAndThreadDump() throws Exception {
        // the service is the robot's own JVM, found by its port; ScanCheckService reached as 012's warning action reaches it
        String port = jdbcTemplate.queryForObject("select port from monitoragent where ip = ?", String.class, robotIp);
        ServerInfo service = ServerInfo.builder().id("t1").serverName("weaver-base").servertype("E10_MICRO").serverport(port)
                .machineId(robotMachineId).machineInfo(MachineInfoManager.getInstance().getMachineInfoById(robotMachineId)).build();
        Class<?> scanCheckService = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass(SCANS + "ScanCheckService");
        scanCheckService.getMethod("createJstak", ServerInfo.class).invoke(scanCheckService.getDeclaredConstructor().newInstance(), service);
        try (Stream<Path> logs = Files.list(HOME.resolve("app/data/thread/" + robotIp))) {
            String log = Files.readString(logs.filter(f -> f.getFileName().toString().startsWith("jstack_weaver-base_" + port + "_")).findFirst().orElseThrow());
            assertTrue(log.contains("%CPU") && log.contains("Full thread dump"), log);
        }
    }
}
