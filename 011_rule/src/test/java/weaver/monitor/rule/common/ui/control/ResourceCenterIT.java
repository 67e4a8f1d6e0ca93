package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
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
 * Issue 19 job 4 over HTTP from the monitor's start: the resource centre checks and adds this
 * host, whose robot then registers; overview and search; a database made on MariaDB; an app
 * started, checked and stopped through the robot; the node copy's task, service list, choice and
 * plan through NodeMigrationService; the host logged out.
 */
class ResourceCenterIT extends UiMonitor {

    private static final String DB = "it_rc_db";

    private String token;
    private Path service;

    /** the node copy checks the robots through the upgrade plugin */
    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-upgrade"};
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
        jdbcTemplate.update("delete from server_info where id in ('it-rc-app', 'it-rc-copy')");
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

        // node copy: a task, the services that can be copied, the choice and its plan, the task closed
        jdbcTemplate.update("insert into server_info (id, server_name, server_type, machine_id, enable) values ('it-rc-copy', 'weaver-it-copy', 'E10_MICRO', ?, '1')", machineId);
        JSONObject task = rc("rc_migrationCreateTask_new.json", Map.of());
        assertEquals(1, task.getIntValue("status"), task.toJSONString());
        String taskId = task.getString("data");
        assertEquals(0, rc("rc_migrationCreateTask.json", Map.of()).getIntValue("status"));
        assertEquals(List.of(ip), rc("rc_migrationgetAllServices.json", Map.of("taskId", taskId)).getJSONObject("data").getJSONArray("weaver-it-copy"));
        assertEquals(1, rc("rc_migrationNodeNext.json", Map.of("taskId", taskId, "migrationMsg", Map.of("weaver-it-copy", ip))).getIntValue("status"));
        assertEquals("weaver-it-copy", rc("rc_migration_bind_machine_list.json", Map.of("taskId", taskId)).getJSONArray("data").getJSONObject(0).getString("serverName"));
        assertEquals(0, rc("rc_migration_autoDistribute_next.json", Map.of("taskId", taskId, "serverList", List.of())).getIntValue("status"));
        rc("rc_migration_clearTask_new.json", Map.of());
        assertEquals(1, rc("rc_migrationCreateTask.json", Map.of()).getIntValue("status"));
        rc("rc_migration_clearTask_new.json", Map.of());

        assertTrue(rc("rc_logoutServer.json", Map.of("ip", ip)).getBoolean("data"));
        assertEquals(null, MachineInfoManager.getInstance().getMachineIdByIp(ip));
    }
}
