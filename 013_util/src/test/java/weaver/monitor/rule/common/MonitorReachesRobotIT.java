package weaver.monitor.rule.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.TestLogin.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;


import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.util.CommonUtil;
import weaver.monitor.util.PropUtil;

/**
 * The monitor reaches a robot started as README starts it, from a copy of the
 * home the build lays out in ../002_core/target/robot with the server plugin of 004_server. The
 * monitor's own address is set to 127.0.0.1, so the robot (on this host's intranet address) is a
 * machine of its own.
 */
@DisabledOnOs(OS.WINDOWS)
class MonitorReachesRobotIT extends LaidOutMonitor {

    static {
        // the monitor of this JVM is shared with RuleBaseLoadsFirstIT, whichever starts it
        TinyCluster.build(HOME.resolve("rules"));
    }

    private static final String MD5 = "0123456789abcdef0123456789abcdef";
    private static final String STACK = "MD5: " + MD5 + "\nCMD: ls /tmp\nENV: []\nSTACK:\nat demo.Main.run\n---\n";
    private static final String AGENT = "2024-05-01 10:00:00,123 [main] INFO [demo] [" + MD5 + "] cmd: [ls /tmp] - env: [] - totalCount: [2] - todayCount: [1]\n";

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    private String robotIp;

    @BeforeAll
    void joinRobot() throws Exception {
        assertTrue(MonitorSettingManager.getInstance().setSetting(MonitorSettingsName.CONSOLE_ENABLE, "true"));
        assertTrue(MonitorSettingManager.getInstance().setSetting(MonitorSettingsName.CMD_CONSOLE_ENABLE, "true"));
        robotIp = startRobot();
        Files.createDirectories(robotHome.resolve("logs"));
        Files.writeString(robotHome.resolve("logs/stack.log"), STACK);
        Files.writeString(robotHome.resolve("logs/ms-agent.log"), AGENT);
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

    @Test
    void theMonitorSendsAFileToTheRobotOverNettyAndTheRobotWritesIt() throws Exception {
        byte[] bytes = {0, (byte) 0xff, '\r', '\n', 'x'};
        Path source = Files.write(Files.createTempFile("to-robot", ".bin"), bytes);
        Path dest = robotHome.resolve("received");
        String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(MachineInfoManager.getInstance().getMachineIdByIp(robotIp));
        assertTrue(SendMsgProcessor.getInstance().sendFileToClient(clientId, source.toString(), dest.toString(), 30000L));
        assertArrayEquals(bytes, Files.readAllBytes(dest.resolve(source.getFileName())));
    }

    @Test
    void aServiceTheRobotsScanFindsReachesServerInfoAndItsIdGoesBackToTheRobot() throws Exception {
        // a tomcat as the scan rule locates it (its process and conf/server.xml), answering the health URL the scan probes
        int servicePort = freePort();
        Path tomcat = Files.createDirectories(Files.createTempDirectory("scan").resolve("it-tomcat/conf")).getParent();
        Files.writeString(tomcat.resolve("conf/server.xml"), "<Server><Connector port=\"" + servicePort + "\" protocol=\"HTTP/1.1\"/></Server>");
        HttpServer health = HttpServer.create(new InetSocketAddress(servicePort), 0);
        health.createContext("/remote/emonitor/health", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        health.start();
        Process process = new ProcessBuilder("sh", "-c", "read line", "-Dcatalina.base=" + tomcat, "org.apache.catalina.startup.Bootstrap", "start").start();
        try {
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
            // the robot's JobScanApp scans once a minute
            await(() -> !jdbcTemplate.queryForList("select id from server_info where server_dir = ?", String.class, tomcat.toString()).isEmpty(), 150,
                    "the service did not reach server_info");
            Map<String, Object> row = jdbcTemplate.queryForMap("select * from server_info where server_dir = ?", tomcat.toString());
            assertEquals(List.of("it-tomcat", "ecology", machineId, String.valueOf(servicePort), "1", "http://" + robotIp + ":" + servicePort),
                    List.of(row.get("SERVER_NAME"), row.get("SERVER_TYPE"), row.get("MACHINE_ID"), row.get("SERVER_PORT"), row.get("ENABLE"), row.get("SERVER_URL")));

            DataPacket trigger = new DataPacket();
            trigger.setAction("TriggerSyncServerInfoHandler");
            trigger.setSign(robotIp);
            ReceiveMsgListener.getInstance().handler(trigger);
            File ids = robotHome.resolve("conf/syncServerId.properties").toFile();
            await(() -> row.get("ID").equals(PropUtil.getProperties(ids).getProperty(robotIp + "_" + servicePort + "_it-tomcat-" + tomcat)), 30,
                    "the id was not synced to the robot");
        } finally {
            process.destroy();
            health.stop(0);
        }
    }
}
