package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.ui.UiMonitor;
import weaver.monitor.util.IPUtil;

/**
 * Over HTTP from the monitor's start: the resource centre checks and adds this
 * host, whose robot then registers; overview and search; a database made on MariaDB; an app
 * started, checked and stopped through the robot; the node copy (NodeMigrationService) of two
 * services of the robot's machine, one onto the monitor's machine, one onto another folder of the
 * robot's, through the robot's e10 plugin; the host logged out.
 */
class ResourceCenterIT extends UiMonitor {

    private static final String DB = "it_rc_db";
    /** the services the node copy copies */
    private static final List<String> COPIED = List.of("weaver-it-copy", "weaver-it-node");

    private String token;
    private Path service;
    /** the node copy's sources (source/) and the folder it copies into (copy/) */
    private final Path nodes = Path.of("target/it-rc-node").toAbsolutePath();

    /** the node copy checks the robots through the upgrade plugin and copies through the e10 plugin */
    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-upgrade", "e-monitor-robot-e10"};
    }

    private JSONObject rc(String op, Map<String, Object> body) {
        return post("/cp/" + op, body, token);
    }

    @AfterAll
    @Override
    protected void stopRobot() throws Exception {
        if (service != null) {
            new ProcessBuilder("sh", "-c", "test -f pid && kill $(cat pid)").directory(service.toFile()).start().waitFor();
            FileUtils.deleteQuietly(service.toFile());
        }
        FileUtils.deleteQuietly(nodes.toFile());
        jdbcTemplate.update("delete from server_info where id in ('it-rc-app', 'weaver-it-copy', 'weaver-it-node')");
        jdbcTemplate.update("delete from server_machine where server_name in ('weaver-it-copy', 'weaver-it-node')");
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "test", "test")) {
            connection.createStatement().execute("drop database if exists " + DB);
        }
        super.stopRobot();
    }

    @Test
    void aHostIsAddedFoundUsedForAnAppAndANodeCopyAndLoggedOut() throws Exception {
        ruleUiLoaded();
        token = signIn("admin", "Monitor@2026");
        // the monitor's own machine is 127.0.0.1 (as the robot's start sets it), this host's address a new one
        assertTrue(MonitorSettingManager.getInstance().setLocalIp(monitorIp(), true));
        String ip = IPUtil.getInnerIp();
        JSONObject check = rc("rc_createServerCheck.json", Map.of("ip", ip, "port", port)).getJSONObject("data");
        assertTrue(check.getBooleanValue("success"), check::toJSONString);
        assertFalse(rc("rc_createServerCheck.json", Map.of("ip", "127.0.0.1")).getJSONObject("data").getBooleanValue("success"));
        assertEquals(1, rc("rc_createServer.json", Map.of("ip", ip, "type", "linux")).getJSONObject("data").getIntValue("status"));
        assertFalse(rc("rc_checkRobotRegistered.json", Map.of("ip", ip)).getJSONObject("data").getBooleanValue("registered"));
        assertEquals(ip, startRobot());
        assertTrue(rc("rc_checkRobotRegistered.json", Map.of("ip", ip)).getJSONObject("data").getBooleanValue("registered"));
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);

        int machines = rc("rc_init.json", Map.of()).getJSONObject("data").getIntValue("machineCount");
        assertEquals(machines, rc("rc_serverCount.json", Map.of()).getJSONObject("data").getIntValue("machineCount"));
        JSONObject found = rc("rc_searchMachine.json", Map.of("keyword", ip)).getJSONArray("data").getJSONObject(0);
        assertEquals(machineId, found.getString("id"));
        assertTrue(found.getBooleanValue("robotOnline"));
        assertEquals(1, rc("rc_list.json", Map.of("keyword", ip, "page", 1, "size", 10)).getJSONObject("data").getIntValue("total"));

        Map<String, Object> db = Map.of("ip", "127.0.0.1", "port", "3306", "username", "test", "password", "test", "dbName", DB);
        assertTrue(rc("rc_createDb.json", db).getJSONObject("data").getBooleanValue("success"));
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB, "test", "test")) {
            assertEquals(DB, connection.getCatalog());
        }
        assertFalse(rc("rc_createDb.json", Map.of("ip", "127.0.0.1", "port", "3306", "username", "test", "dbName", "x;drop")).getJSONObject("data").getBooleanValue("success"));

        service = httpService("it-rc-app", machineId);
        assertTrue(rc("rc_startApp.json", Map.of("serverId", "it-rc-app")).getBoolean("data"), this::robotLog);
        assertEquals("it-http", rc("rc_searchServer.json", Map.of("keyword", "it-http")).getJSONArray("data").getJSONObject(0).getString("serverName"));
        assertEquals("检查服务状态完成", rc("rc_checkAppStatus.json", Map.of("serverIds", "it-rc-app", "targetPage", "it")).getString("data"));
        assertTrue(rc("rc_stopApp.json", Map.of("serverIds", "it-rc-app")).getBoolean("data"));

        // node copy: two Tomcat services of the robot's machine, on ports of their own, registered as installed
        for (String name : COPIED) {
            Path source = nodes.resolve("source/" + name);
            String sourcePort = String.valueOf(freePort());
            Files.createDirectories(source.resolve("conf"));
            Files.writeString(source.resolve("conf/server.xml"), "<Server port=\"8005\" shutdown=\"SHUTDOWN\"><Connector port=\"" + sourcePort + "\"/></Server>\n");
            Files.createDirectories(source.resolve("bin"));
            Files.writeString(source.resolve("bin/startup.sh"), "");
            Files.writeString(source.resolve("bin/shutdown.sh"), "");
            Files.writeString(source.resolve("bin/catalina.sh"), "JAVA_OPTS=\"-Dserver.port=" + sourcePort + " -Ddubbo.protocol.host=" + ip + " -Dlog.dir=" + source + "/logs\"\n");
            jdbcTemplate.update("insert into server_info (id, server_name, server_type, machine_id, install_path, server_port, enable) values (?, ?, 'E10_MICRO', ?, ?, ?, '1')",
                    name, name, machineId, source.toString(), sourcePort);
            jdbcTemplate.update("insert into server_machine (id, server_type, server_name, machine_id, status, deleted, enable, server_port, install_path)"
                    + " values (?, 'E10_MICRO', ?, ?, 4, 0, 1, ?, ?)", name, name, machineId, sourcePort, source.toString());
        }
        // a task, the services that can be copied, the choice and its plan
        JSONObject task = rc("rc_migrationCreateTask_new.json", Map.of());
        assertEquals(1, task.getIntValue("status"), task.toJSONString());
        String taskId = task.getString("data");
        assertEquals(0, rc("rc_migrationCreateTask.json", Map.of()).getIntValue("status"));
        assertEquals(List.of(ip), rc("rc_migrationgetAllServices.json", Map.of("taskId", taskId)).getJSONObject("data").getJSONArray("weaver-it-copy"));
        assertEquals(1, rc("rc_migrationNodeNext.json", Map.of("taskId", taskId, "migrationMsg", Map.of(COPIED.get(0), ip, COPIED.get(1), ip))).getIntValue("status"));
        assertEquals(2, rc("rc_migration_bind_machine_list.json", Map.of("taskId", taskId)).getJSONArray("data").size());
        assertEquals(0, rc("rc_migration_autoDistribute_next.json", Map.of("taskId", taskId, "serverList", List.of())).getIntValue("status"));
        // the first goes to the monitor's machine, the second to another folder of the robot's, each on a new port
        JSONArray plan = rc("rc_migration_distributeMachine_new.json", Map.of("taskId", taskId, "machineIds", List.of(MachineInfoManager.MASTER_MACHINE_ID, machineId),
                "serverList", List.of(Map.of("serverName", COPIED.get(0), "count", 1), Map.of("serverName", COPIED.get(1), "count", 1)))).getJSONArray("data");
        Map<String, String> newPort = new HashMap<>();
        for (JSONObject placement : plan.toJavaList(JSONObject.class)) {
            newPort.put(placement.getString("serverName"), String.valueOf(freePort()));
            assertTrue(rc("rc_migrationModifyConfigByPage.json", Map.of("id", placement.getString("id"), "serverPort", newPort.get(placement.getString("serverName")),
                    "taskId", taskId)).getBoolean("data"));
        }
        assertEquals(1, rc("rc_migration_saveInstallPath_new.json", Map.of("taskId", taskId, "installPath", nodes.resolve("copy").toString())).getIntValue("status"));
        JSONObject checked = rc("rc_migration_envCheck_new.json", Map.of("taskId", taskId, "targetPage", "it"));
        assertEquals(1, checked.getIntValue("status"), checked::toJSONString);
        JSONObject copied = rc("rc_migration_start_new.json", Map.of("taskId", taskId, "targetPage", "it")).getJSONObject("data");
        assertEquals(1, copied.getIntValue("status"), () -> copied + migrationLog() + robotLog());
        // each copy unpacked with its port, folder and host (the machine's) rewritten, its source moved aside
        for (String name : COPIED) {
            Path copy = nodes.resolve("copy/" + name);
            String host = name.equals(COPIED.get(0)) ? "127.0.0.1" : ip;
            assertTrue(Files.readString(copy.resolve("bin/catalina.sh")).contains("\"-Dserver.port=" + newPort.get(name) + " -Ddubbo.protocol.host=" + host
                    + " -Dlog.dir=" + copy + "/logs\""), name);
            assertEquals("<Server port=\"-1\" shutdown=\"-1\"><Connector port=\"" + newPort.get(name) + "\"/></Server>\n", Files.readString(copy.resolve("conf/server.xml")));
            assertFalse(Files.exists(nodes.resolve("source/" + name)));
        }
        assertEquals(2, nodes.resolve("source").toFile().list().length);
        // the copies registered as installed and in use, the sources no more
        assertEquals(List.of(nodes.resolve("copy/" + COPIED.get(0)).toString(), nodes.resolve("copy/" + COPIED.get(1)).toString()), jdbcTemplate.queryForList(
                "select install_path from server_machine where server_name like 'weaver-it-%' and status = 4 and enable = 1 and deleted = 0 order by install_path", String.class));
        rc("rc_migration_clearTask_new.json", Map.of());
        assertEquals(1, rc("rc_migrationCreateTask.json", Map.of()).getIntValue("status"));
        rc("rc_migration_clearTask_new.json", Map.of());

        assertTrue(rc("rc_logoutServer.json", Map.of("ip", ip)).getBoolean("data"));
        assertEquals(null, MachineInfoManager.getInstance().getMachineIdByIp(ip));
    }
}
