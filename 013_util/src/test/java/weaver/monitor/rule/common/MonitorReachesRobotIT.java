package weaver.monitor.rule.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;
import weaver.monitor.util.CommonUtil;

/**
 * Job 2 of issue 5: the monitor reaches a robot started as README starts it, from a copy of the
 * home the build lays out in ../002_core/target/robot with the server plugin of 004_server. The
 * monitor's own address is set to 127.0.0.1, so the robot (on this host's intranet address) is a
 * machine of its own.
 */
@DisabledOnOs(OS.WINDOWS)
class MonitorReachesRobotIT extends RuleBaseMonitor {

    private static final String MD5 = "0123456789abcdef0123456789abcdef";
    private static final String STACK = "MD5: " + MD5 + "\nCMD: ls /tmp\nENV: []\nSTACK:\nat demo.Main.run\n---\n";
    private static final String AGENT = "2024-05-01 10:00:00,123 [main] INFO [demo] [" + MD5 + "] cmd: [ls /tmp] - env: [] - totalCount: [2] - todayCount: [1]\n";

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private Path robotHome;
    private Process robot;
    private String robotIp;

    @BeforeAll
    void startRobot() throws Exception {
        assertTrue(MonitorSettingManager.getInstance().setLocalIp("127.0.0.1", true));
        assertTrue(MonitorSettingManager.getInstance().setSetting(MonitorSettingsName.CONSOLE_ENABLE, "true"));
        assertTrue(MonitorSettingManager.getInstance().setSetting(MonitorSettingsName.CMD_CONSOLE_ENABLE, "true"));
        robotHome = Files.createTempDirectory("rule-base-robot");
        File laidOut = new File("../002_core/target/robot");
        FileUtils.copyDirectory(new File(laidOut, "lib"), robotHome.resolve("lib").toFile());
        FileUtils.copyDirectory(new File(laidOut, "conf"), robotHome.resolve("conf").toFile());
        FileUtils.copyDirectory(new File(laidOut, "plugins/e-monitor-robot-server"), robotHome.resolve("plugins/e-monitor-robot-server").toFile());
        int robotPort = freePort();
        Path settings = robotHome.resolve("conf/robot.properties");
        Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^(server\\.port|netty\\.host|netty\\.port)=.*$", "")
                + "\nserver.port=" + robotPort + "\nnetty.host=127.0.0.1\nnetty.port=" + NETTY_PORT + "\n");
        // the crontab steps of a first start count as done: /etc/crontab stays as it is
        Files.writeString(robotHome.resolve("conf/systemSetting.properties"),
                "restart=1\nsplitConcatenatedReboot=1\ncorrectCrontabDuplicates=1\ncorrectStartupNohup=1\ncorrectCrontabAppPath=1\n");
        Files.createDirectories(robotHome.resolve("logs"));
        Files.writeString(robotHome.resolve("logs/stack.log"), STACK);
        Files.writeString(robotHome.resolve("logs/ms-agent.log"), AGENT);
        robot = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmonitor.home=" + robotHome, "-cp", robotHome.resolve("lib") + "/*", "weaver.monitor.robot.core.MonitorRobot")
                .redirectErrorStream(true).redirectOutput(robotHome.resolve("robot.log").toFile()).start();
        await(() -> {
            List<String> ips = jdbcTemplate.queryForList("select ip from monitoragent where ID like ? and monitorstatus = 1", String.class,
                    "%:" + robotPort + "/robot");
            robotIp = ips.isEmpty() ? null : ips.get(0);
            return robotIp != null || !robot.isAlive();
        }, 120, "robot did not join");
        assertNotNull(robotIp, this::robotLog);
    }

    @AfterAll
    void stopRobot() throws Exception {
        if (robot != null) {
            robot.destroy();
            if (!robot.waitFor(10, TimeUnit.SECONDS)) {
                robot.destroyForcibly();
            }
        }
        FileUtils.deleteQuietly(robotHome.toFile());
    }

    @Test
    void httpClientPostsAnActionToTheRobotAndGetsThePluginsAnswer() {
        long before = System.currentTimeMillis();
        String resp = (String) CommonUtil.reverseInvokeStaticMethod("rule-base", "weaver.monitor.rule.common.connect.HttpClient", "doPostSecurityByIp",
                new Class[]{String.class, String.class, String.class, Map.class, int.class, int.class},
                new Object[]{"TIME", "e-monitor-robot-server", robotIp, new HashMap<>(), 60000, 5000});
        JSONObject answer = JSON.parseObject(resp);
        assertEquals(1, answer.getIntValue("status"), resp);
        assertTrue(answer.getLongValue("data") >= before - 1000 && answer.getLongValue("data") <= System.currentTimeMillis() + 1000, resp);
    }

    @Test
    void theCommandConsoleExportsTheCommandLogsOfTheRobotsMachine() throws Exception {
        assertTrue(!MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(robotIp)));
        HttpHeaders headers = new HttpHeaders();
        String token = login("admin");
        headers.add("token", token);
        headers.add(HttpHeaders.COOKIE, "userToken=" + token);
        ResponseEntity<byte[]> zip = rest.exchange("http://127.0.0.1:" + port + "/system/cmd-console/exportAll?ip=" + robotIp,
                HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
        String disposition = zip.getHeaders().getFirst("Content-Disposition");
        assertTrue(disposition != null && disposition.startsWith("attachment;filename=CMD_" + robotIp + "_"),
                () -> zip.getStatusCode() + " " + (zip.getBody() == null ? null : new String(zip.getBody(), StandardCharsets.UTF_8)));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBody()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(STACK, entries.get("stack.log"), entries.keySet().toString());
        assertEquals(AGENT, entries.get("ms-agent.log"), entries.keySet().toString());
    }

    private String robotLog() {
        try {
            return "robot log: " + Files.readString(robotHome.resolve("robot.log"));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
