package weaver.monitor.rule.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * rule-base's bus rule operates a service of server_info on a robot's machine through that robot:
 * its start.sh and stop.sh run by the server plugin, its port checked there and its url from the
 * monitor; and rule-base sees the robot's netty connection.
 */
@DisabledOnOs(OS.WINDOWS)
class ServerActionIT extends LaidOutMonitor {

    static {
        // the monitor of this JVM is shared with the other ITs, whichever starts it
        TinyCluster.build(HOME.resolve("rules"));
    }

    private static final String SERVICE = "import com.sun.net.httpserver.HttpServer;\n"
            + "public class Hello {\n"
            + "  public static void main(String[] args) throws Exception {\n"
            + "    HttpServer server = HttpServer.create(new java.net.InetSocketAddress(Integer.parseInt(args[0])), 0);\n"
            + "    server.createContext(\"/\", ex -> { int code = ex.getRequestURI().getPath().equals(\"/down\") ? 503 : 200;\n"
            + "      ex.sendResponseHeaders(code, 2); ex.getResponseBody().write(\"ok\".getBytes()); ex.close(); });\n"
            + "    server.start();\n"
            + "  }\n"
            + "}\n";

    private Object serverAction;
    private String robotIp;
    private Path service;
    private String url;

    @BeforeAll
    void serviceOnTheRobotsMachine() throws Exception {
        robotIp = startRobot();
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-base") != null, 60, "rule-base not loaded");
        serverAction = RuleRecorder.getInstance().getHighPriorityBusRule();
        int port = freePort();
        service = Files.createTempDirectory("it-service");
        Files.writeString(service.resolve("Hello.java"), SERVICE);
        Files.writeString(service.resolve("start.sh"), "echo $$ > pid\nexec '" + Paths.get(System.getProperty("java.home"), "bin", "java") + "' Hello.java " + port + "\n");
        Files.writeString(service.resolve("stop.sh"), "kill $(cat pid)\n");
        url = "http://127.0.0.1:" + port + "/";
        jdbcTemplate.update("insert into server_info (id, server_name, server_type, machine_id, install_path, enable, server_port, server_url)"
                + " values ('it-hello', 'hello', 'around_server', ?, ?, '1', ?, ?)",
                MachineInfoManager.getInstance().getMachineIdByIp(robotIp), service.toString(), String.valueOf(port), url);
    }

    /**
     * Also takes the robot's machine out again, so the robot of the next IT on this host's address
     * joins as a new machine with its own home.
     */
    @AfterAll
    @Override
    protected void stopRobot() throws Exception {
        if (service != null && Files.exists(service.resolve("pid"))) {
            new ProcessBuilder("sh", "-c", "kill $(cat pid)").directory(service.toFile()).start().waitFor();
        }
        jdbcTemplate.update("delete from server_info where id = 'it-hello'");
        FileUtils.deleteQuietly(service.toFile());
        super.stopRobot();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
        MonitorAgentManager.getInstance().unRegister(machineId);
        jdbcTemplate.update("delete from machine_info where id = ?", machineId);
    }

    @Test
    void startsAndStopsAServiceThroughTheRobotAndTellsItsStatus() throws Exception {
        ServerInfo before = status();
        assertEquals(1, before.getServerstatus(), before.getAccessStatus().getMsg());
        assertEquals(1, before.getMonitorstatus());

        assertTrue((Boolean) invoke("startServer", Map.class, body()), this::robotLog);
        await(() -> status().getServerstatus() == 6, 60, "service did not start");

        jdbcTemplate.update("update server_info set server_url = ? where id = 'it-hello'", url + "down");
        ServerInfo down = status();
        assertEquals(5, down.getServerstatus());
        assertTrue(down.getAccessStatus().getMsg().contains("503"), down.getAccessStatus().getMsg());

        assertTrue((Boolean) invoke("stopServer", Map.class, body()), this::robotLog);
        assertEquals(1, status().getServerstatus());
    }

    @Test
    void aJoinedRobotCountsAsConnected() throws Exception {
        Class<?> service = RuleRecorder.getInstance().getLatestRule("rule-base").getRuleClassloader()
                .loadClass("weaver.monitor.rule.common.cluster.MonitorAgentService");
        Object agents = service.getDeclaredConstructor().newInstance();
        // 1: the robot holds its netty connection to the monitor
        assertEquals(1, service.getMethod("checkWebsocket", MonitorInfo.class).invoke(agents, MonitorInfo.builder().ip(robotIp).build()));
    }

    private ServerInfo status() {
        return (ServerInfo) invoke("getStatus", String.class, "it-hello");
    }

    private static Map<String, Object> body() {
        Map<String, Object> body = new HashMap<>();
        body.put("id", "it-hello");
        return body;
    }

    private Object invoke(String method, Class<?> type, Object arg) {
        try {
            return serverAction.getClass().getMethod(method, type).invoke(serverAction, arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
