package weaver.monitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.MonitorTestHome;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;
import weaver.monitor.util.SimplePasswordEncryptor;

class SystemConsolesTest extends MonitorTestBase {

    private static final String MD5 = "0123456789abcdef0123456789abcdef";

    private String token;

    @BeforeAll
    void openConsoles() throws Exception {
        token = login("admin");
        setting(MonitorSettingsName.CONSOLE_ENABLE, "true");
        setting(MonitorSettingsName.CMD_CONSOLE_ENABLE, "true");
        setting(MonitorSettingsName.BASE_DATA_CONSOLE_ENABLE, "true");
        setting(MonitorSettingsName.SYSTEM_SETTING_CONSOLE_ENABLE, "true");
        // the command logs the cmd console reads, in logs/ of the monitor's directory
        Path logs = Files.createDirectories(MonitorTestHome.root().resolve("logs"));
        Files.write(logs.resolve("stack.log"), ("MD5: " + MD5 + "\nCMD: rm -rf /tmp/x\nENV: []\nSTACK:\nat a.B.c(B.java:1)\n---\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(logs.resolve("ms-agent.log"), ("2024-05-01 10:00:00,123 [main] INFO [agent] [" + MD5
                + "] cmd: [rm -rf /tmp/x] - env: [] - totalCount: [3] - todayCount: [1]\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void cmdConsoleReadsThisMachinesCommandLogsAndExportsThem() throws Exception {
        JSONArray commands = JSON.parseArray(post("/system/cmd-console/getAllCommands", new HashMap<>(), token));
        JSONObject command = commands.getJSONObject(0);
        assertEquals(MD5, command.getString("md5"));
        assertEquals("rm -rf /tmp/x", command.getString("cmd"));
        assertEquals(3, command.getIntValue("totalCount"));
        assertEquals("2024-05-01 10:00:00,123", command.getString("lastExecuteTime"));

        Map<String, Object> page = new HashMap<>();
        page.put("page", 1);
        page.put("pageSize", 10);
        JSONObject logs = JSON.parseObject(post("/system/cmd-console/getRealTimeCmdLogs", page, token));
        assertEquals(1, logs.getIntValue("total"));
        assertEquals(MD5, logs.getJSONArray("list").getJSONObject(0).getString("md5"));

        // a line the agent is still writing while the view is read counts once it is complete
        String line = "2024-05-01 10:05:00,000 [main] INFO [agent] [" + MD5
                + "] cmd: [rm -rf /tmp/x] - env: [] - totalCount: [5] - todayCount: [2]\n";
        Path agentLog = MonitorTestHome.root().resolve("logs/ms-agent.log");
        Files.write(agentLog, line.substring(0, 60).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        post("/system/cmd-console/getRealTimeCmdLogs", page, token);
        Files.write(agentLog, line.substring(60).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        logs = JSON.parseObject(post("/system/cmd-console/getRealTimeCmdLogs", page, token));
        assertEquals(5, logs.getJSONArray("list").getJSONObject(0).getIntValue("totalCount"));

        String ip = MachineInfoManager.getInstance().getLocalMachine().getIp();
        assertTrue(JSON.parseArray(post("/system/cmd-console/getAllAgentIp", new HashMap<>(), token)).contains(ip));

        ResponseEntity<byte[]> zip = call(HttpMethod.GET, "/system/cmd-console/exportAll?ip=" + ip, null, token, byte[].class);
        assertTrue(zip.getHeaders().getFirst("Content-Disposition").startsWith("attachment;filename=CMD_" + ip + "_"));
        Set<String> entries = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBody()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.contains("stack.log") && entries.contains("ms-agent.log"), entries.toString());
    }

    @Test
    void baseDataConsoleSavesAServiceOnAMachineAndOffersItsOptions() {
        jdbcTemplate.update("insert into server_install_task(id, task_id, status, deleted) values('t1', 'task-1', 4, 0)");
        String machineId = MachineInfoManager.MASTER_MACHINE_ID;
        Map<String, Object> server = new HashMap<>();
        server.put("serverType", "E10_MICRO");
        server.put("serverName", "weaver-demo-service");
        server.put("machineId", machineId);
        server.put("taskId", "task-1");
        server.put("serverPort", "8080");
        server.put("installPath", "/opt/demo");
        assertEquals(true, JSON.parseObject(post("/system/base-data-console/save", server, token)).getBoolean("success"));

        JSONObject saved = JSON.parseArray(post("/system/base-data-console/list", new HashMap<>(), token)).getJSONObject(0);
        assertEquals("weaver-demo-service", saved.getString("serverName"));
        assertEquals(MachineInfoManager.getInstance().getLocalMachine().getIp(), saved.getString("ip"));
        assertEquals("[\"weaver-demo-service\"]", post("/system/base-data-console/getServerNames", server, token));
        assertEquals("[\"8080\"]", post("/system/base-data-console/getServerPorts", server, token));
        assertEquals("[\"/opt/demo\"]", post("/system/base-data-console/getInstallPaths", server, token));
        assertEquals("[\"task-1\"]", post("/system/base-data-console/getTasks", server, token));
        assertEquals(3, JSON.parseArray(post("/system/base-data-console/getServerTypes", server, token)).size());
        assertTrue(post("/system/base-data-console/getMachines", server, token).contains(machineId));
    }

    @Test
    void systemSettingConsoleSavesWithTheSixDigitCodeOfItsKey() {
        JSONObject config = JSON.parseObject(post("/system/system-setting-console/getConfig", new HashMap<>(), token));
        assertTrue(config.getJSONArray("groups").size() > 0);

        String key = JSON.parseObject(post("/system/system-setting-console/generateKey", new HashMap<>(), token)).getString("key");
        assertEquals(6, key.length());
        Map<String, Object> body = new HashMap<>();
        body.put("_verifyKey", key);
        body.put("_verifyCode", SimplePasswordEncryptor.encryptToSixDigit(key));
        body.put("autoUpgrade", "1");
        JSONObject saved = JSON.parseObject(post("/system/system-setting-console/save", body, token));
        assertEquals(true, saved.getBoolean("success"), saved.toString());
        assertEquals("1", SystemSetting.getProperty("autoUpgrade"));

        key = JSON.parseObject(post("/system/system-setting-console/generateKey", new HashMap<>(), token)).getString("key");
        body.put("_verifyKey", key);
        body.put("_verifyCode", SimplePasswordEncryptor.encryptToSixDigit(key));
        body.put("key", "my.custom");
        body.put("value", "42");
        assertEquals(true, JSON.parseObject(post("/system/system-setting-console/addCustom", body, token)).getBoolean("success"));
        assertEquals("42", SystemSetting.getProperty("my.custom"));
    }

    @Test
    void consolePagesAreServedAndCallTheirConsolesApi() {
        String[][] pages = {{"/system/index.html", "cmd-console/index.html"}, {"/system/cmd-console/index.html", "getAllCommands"},
                {"/system/base-data-console/index.html", "getServerNames"}, {"/system/system-setting-console/index.html", "generateKey"}};
        for (String[] page : pages) {
            ResponseEntity<String> html = call(HttpMethod.GET, page[0], null, token, String.class);
            assertTrue(html.getHeaders().getContentType().toString().startsWith("text/html"), page[0]);
            assertTrue(html.getBody().contains(page[1]), page[0]);
        }
        assertTrue(call(HttpMethod.GET, "/system/base-data-console/", null, token, String.class).getHeaders().getLocation().toString()
                .endsWith("/system/base-data-console/index.html"));
        assertTrue(call(HttpMethod.GET, "/system/nothing.html", null, token, String.class).getBody().contains("404"));
    }
}
