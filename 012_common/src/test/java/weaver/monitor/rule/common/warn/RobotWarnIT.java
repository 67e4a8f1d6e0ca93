package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.http.HttpRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Through a started robot: a warning's follow-up (clearing the machine's
 * old logs) runs on its robot; the service's database (config from the Nacos stand-in, MariaDB)
 * is tried for the robot's machine, and an around server's port; the robot's clock is compared
 * with the monitor's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RobotWarnIT extends WarningMonitor {

    private static final String APP_DB = "a09a3bbd-d375-baa0-39ff-10251e6291ac";
    private static final String HANDLE = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0103";
    private static final String AROUND = "082c434b-e504-4f84-84fd-7863383e3d85";
    private static final String SELF_START = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0109";
    private static final String SYSTEM_TIME = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0110";

    private String ip;

    private List<String> loggedFor(String optionId) {
        return jdbcTemplate.queryForList("select title from warning_message where msg_type = ? and ip = ?", String.class, optionId, ip);
    }

    @Test
    @Order(1)
    void aWarningClearsTheMachinesOldLogsAndABadDatabaseWarnsThroughTheRobot() throws Exception {
        awaitCluster();
        ip = startRobot();
        String machineId = jdbcTemplate.queryForObject("select id from machine_info where ip = ?", String.class, ip);
        Path logs = Files.createTempDirectory("warn-logs");
        Path old = Files.writeString(logs.resolve("old.log"), "old");
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 10 * 86_400_000L));
        Path fresh = Files.writeString(logs.resolve("new.log"), "new");
        jdbcTemplate.update("insert into server_log_manager(id, machine_id, log_path, file_name, clear_time_range) values('log-1', ?, ?, '*.log', '7d')",
                machineId, logs.toString());
        jdbcTemplate.update("insert into warn_center_after_operation(id, optionId, operationName, operationType, operationHigh, operationMiddle,"
                + " operationLow, enable) values('op-1', ?, '清理日志', 1, 1, 1, 1, 1)", HANDLE);
        jdbcTemplate.update("insert into server_handle_info(info_time, current_handles, max_handles, ip) values(now(), 950, 1000, ?)", ip);

        server("s-db", "weaver-db-service", "E10_MICRO", machineId);
        // a service whose config has no data source: nothing to try, no warning
        server("s-nodb", "weaver-nodb-service", "E10_MICRO", machineId);
        server("s-redis", "redis", "around_server", machineId);
        int redisPort = freePort();
        jdbcTemplate.update("update server_info set server_port = ? where id = 's-redis'", String.valueOf(redisPort));
        jdbcTemplate.update("insert into server_install_task(id, task_id, status, deleted) values('t-1', 't-1', 4, 0)");
        HttpRequest.post("http://" + NACOS + "/nacos/v1/cs/configs").form("dataId", "weaver-db-service.properties").form("group", "DEFAULT_GROUP")
                .form("content", "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/test\nspring.datasource.username=test\n"
                        + "spring.datasource.password=wrong\n").execute().close();
        HttpRequest.post("http://" + NACOS + "/nacos/v1/cs/configs").form("dataId", "weaver-nodb-service.properties").form("group", "DEFAULT_GROUP")
                .form("content", "server.port=8080\n").execute().close();

        await(() -> !Files.exists(old), 60, "old log not cleared");
        assertTrue(Files.exists(fresh));
        await(() -> jdbcTemplate.queryForObject("select count(*) from operation_log where operation_type = 'autoClearLog' and ip = ?", Integer.class, ip) == 1,
                10, "clearing not logged");
        await(() -> !loggedFor(APP_DB).isEmpty(), 60, "no database warning");
        String title = loggedFor(APP_DB).get(0);
        assertTrue(title.startsWith("weaver-db-service(" + ip + ":8080)无法连接数据库，错误：") && title.contains("Access denied"), title);
        // nothing listens on the around server's port: its process is down (the option's task first waits a minute
        // for an elasticsearch around server, WarnDataIT's, after an install)
        await(() -> !loggedFor(AROUND).isEmpty(), 150, "no around server warning");
        assertEquals(List.of("redis(" + ip + ":" + redisPort + "),周边服务状态异常进程未启动!"), loggedFor(AROUND));
        assertTrue(loggedFor(APP_DB).stream().noneMatch(warned -> warned.startsWith("weaver-nodb-service(")), () -> loggedFor(APP_DB).toString());
    }

    @Test
    @Order(2)
    void aRobotsClockTenMinutesAheadWarns() throws Exception {
        // in step with the monitor while it ran above: no warning
        assertTrue(loggedFor(SYSTEM_TIME).isEmpty());
        stopRobot();
        assertEquals(ip, startRobot("faketime", "-f", "+600s"));
        await(() -> !loggedFor(SYSTEM_TIME).isEmpty(), 60, "no time warning; " + robotLog());
        String title = loggedFor(SYSTEM_TIME).get(0);
        assertTrue(title.matches("服务器时间偏差,(599|600)\\.\\d\\d,超高危阈值300"), title);
    }

    @Test
    @Order(3)
    void aRobotRunByAnotherUserThanRootWithoutItsRebootLineWarns() throws Exception {
        // run by root above: no warning
        assertTrue(loggedFor(SELF_START).isEmpty());
        stopRobot();
        new ProcessBuilder("chmod", "-R", "a+rwX", robotHome.toString()).start().waitFor();
        assertEquals(ip, startRobot("runuser", "-u", "nobody", "--"));
        await(() -> !loggedFor(SELF_START).isEmpty(), 60, "no self start warning; " + robotLog());
        String monitorDir = jdbcTemplate.queryForObject("select monitor_dir from machine_info where ip = ?", String.class, ip).replaceAll("/+$", "");
        assertEquals("当前启动用户:nobody,请以root权限在此服务器执行命令配置开机自启: bash " + monitorDir + "/app/cmd/set_self_start.sh", loggedFor(SELF_START).get(0));
        assertTrue(Files.readString(Path.of(monitorDir, "app/cmd/set_self_start.sh")).contains("@reboot nobody nohup " + monitorDir + "/bin/startup.sh &"));
    }
}
