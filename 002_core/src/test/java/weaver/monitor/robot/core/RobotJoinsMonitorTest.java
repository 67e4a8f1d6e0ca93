package weaver.monitor.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.util.IPUtil;

/**
 * The robot joining the real monitor, started as README starts it from a copy of the home the build
 * lays out in ../001_monitor/target/monitor, with its netty server on the robot's netty.port.
 */
@SpringBootTest(classes = MonitorRobot.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RobotJoinsMonitorTest {

    private static Path home;
    private static Process monitor;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void startMonitor() throws Exception {
        home = RobotTestHome.ROOT.toPath().resolve("monitor");
        FileUtils.copyDirectory(new File("../001_monitor/target/monitor"), home.toFile());
        FileUtils.deleteDirectory(home.resolve("db").toFile());
        // the host's own files stay as they are: no @reboot line in /etc/crontab, no systemd unit
        Files.writeString(home.resolve("app/systemSetting.properties"), "restart=1\n");
        Files.writeString(home.resolve("package/config/install.properties"), "initService=1\n", StandardOpenOption.APPEND);
        int httpPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            httpPort = socket.getLocalPort();
        }
        monitor = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dwebapp.root=" + home.resolve("app"), "-Dserver.port=" + httpPort, "-Dcore.netty.port=" + RobotTestHome.NETTY_PORT,
                "-Dspring.datasource.url=" + dbUrl(), "-cp", home.resolve("lib") + "/*", "weaver.monitor.MonitorApplication")
                .redirectErrorStream(true).redirectOutput(home.resolve("monitor.log").toFile()).start();
    }

    @AfterAll
    static void stopMonitor() throws Exception {
        if (monitor != null) {
            monitor.destroy();
            if (!monitor.waitFor(10, TimeUnit.SECONDS)) {
                monitor.destroyForcibly();
            }
        }
    }

    private static String dbUrl() {
        return "jdbc:h2:file:" + home.resolve("db/monitordb") + ";AUTO_SERVER=TRUE";
    }

    @Test
    void theMonitorRecordsTheRobotThatJoins() throws Exception {
        String ip = IPUtil.getInnerIp();
        Map<String, Object> agent = awaitAgent();
        assertEquals(ip, agent.get("ip"));
        assertEquals(String.valueOf(port), agent.get("port"));
        assertNotNull(agent.get("code"));
        assertEquals(ip, agent.get("machine_ip"));
        assertEquals("1", agent.get("enable"));
    }

    @Test
    void aFileTheRobotSendsStandsOnTheMonitor() throws Exception {
        awaitAgent();
        Path source = Files.writeString(Files.createTempDirectory(RobotTestHome.ROOT.toPath(), "send").resolve("sent.txt"), "file content");
        Path dest = Files.createTempDirectory(RobotTestHome.ROOT.toPath(), "received").resolve("in");
        assertTrue(SendMsgProcessor.getInstance().sendFileToServer(source.toString(), dest.toString(), 10000L), () -> "monitor log: " + readLog());
        assertEquals("file content", Files.readString(dest.resolve("sent.txt")));
    }

    /**
     * The robot's row once the monitor recorded its join, waiting up to 60s.
     */
    private Map<String, Object> awaitAgent() throws InterruptedException {
        String monitorId = IPUtil.getInnerIp() + ":" + port + "/robot";
        // IFEXISTS: the monitor makes the database, the test only reads it
        JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(dbUrl() + ";IFEXISTS=TRUE", "sa", ""));
        Map<String, Object> agent = null;
        for (int i = 0; agent == null && i < 300 && monitor.isAlive(); i++) {
            try {
                List<Map<String, Object>> rows = db.queryForList("select a.ip, a.port, a.code, m.ip as machine_ip, m.enable"
                        + " from monitoragent a join machine_info m on m.id = a.machine_id where a.ID = ?", monitorId);
                agent = rows.isEmpty() ? null : rows.get(0);
            } catch (DataAccessException e) {
                // database or tables not made yet
            }
            Thread.sleep(200);
        }
        assertNotNull(agent, () -> "robot not recorded; monitor log: " + readLog());
        return agent;
    }

    private static String readLog() {
        try {
            return Files.readString(home.resolve("monitor.log"));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
