package weaver.monitor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.core.io.ByteArrayResource;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;

/**
 * The upgrade centre over /cp/emonitorUp_upcenter_&lt;method&gt;.json from the monitor's start,
 * with 022's classes loaded from the rule-ui cluster.
 */
class UpCenterIT extends LaidOutMonitor {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    private String token;

    private JSONObject upcenter(String method, Object body) throws Exception {
        if (token == null) {
            await(() -> RuleRecorder.getInstance().getLatestRule("rule-ui") != null, 60, "rule-ui not loaded");
            token = post("/cp/logindo.json", Map.of("userName", "admin", "passWord", "Monitor@2026")).getJSONObject("data").getString("token");
        }
        return post("/cp/emonitorUp_upcenter_" + method + ".json", body);
    }

    private JSONObject post(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(body instanceof MultiValueMap ? MediaType.MULTIPART_FORM_DATA : MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.add("token", token);
        }
        return JSON.parseObject(rest.exchange("http://127.0.0.1:" + port + path, HttpMethod.POST,
                new HttpEntity<>(body instanceof MultiValueMap ? body : JSON.toJSONString(body), headers), String.class).getBody());
    }

    /**
     * Job 3: the switches are read and put, an entry no switch knows is cleared, an unknown key is
     * refused; a plain value in an encrypted switch (dontCheckIncompleteTask) does not unlock it:
     * a second task is refused while the first runs.
     */
    @Test
    void switchesAndTheTaskCheck() throws Exception {
        Path settings = HOME.resolve("app/upgradeCenter/config/upgradeSetting.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "noSuchSwitch=1\n");

        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "closeNacosCheck", "value", "1")).getIntValue("status"));
        assertEquals(0, upcenter("fastDealConfig", Map.of("key", "noSuchSwitch", "value", "1")).getIntValue("status"));
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "DONT_CHECK_INCOMPLETE_TASK", "value", "1")).getIntValue("status"));
        JSONObject read = upcenter("fastDealConfig", Map.of());
        assertTrue(read.getJSONArray("data").stream().map(JSONObject.class::cast)
                .anyMatch(s -> "closeNacosCheck".equals(s.getString("key")) && "1".equals(s.getString("value"))));
        assertFalse(Files.readString(settings).contains("noSuchSwitch"));

        JSONObject created = upcenter("createTask", Map.of("isPreUpgrade", 1));
        assertEquals(1, created.getIntValue("status"), created.toJSONString());
        String taskId = created.getString("taskId");
        JSONObject second = upcenter("createTask", Map.of());
        assertEquals(0, second.getIntValue("status"));
        assertTrue(second.getString("message").contains(taskId));
        assertEquals(1, upcenter("stopUpgrade", Map.of("taskId", taskId)).getIntValue("status"));
        JSONObject next = upcenter("createTask", Map.of());
        assertEquals(1, next.getIntValue("status"));
        upcenter("stopUpgrade", Map.of("taskId", next.getString("taskId")));
    }

    /**
     * Job 1: a task is created and started, a package uploaded and chosen; its check code, not
     * one the vendor issued, is refused, and the task stays at the check.
     */
    @Test
    void aPackagesCheckCodeIsRefused() throws Exception {
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals(1, upcenter("startUpgrade", Map.of("taskId", taskId)).getIntValue("status"));
        String pgCode = uploadAndChoose(taskId, "E10_patch_001.wes");

        JSONObject refused = upcenter("verifyCheckCode", Map.of("taskId", taskId,
                "checkPackageInfo", JSON.toJSONString(List.of(Map.of("pgCode", pgCode, "checkCode", "A".repeat(344))))));
        assertEquals(0, refused.getIntValue("status"), refused.toJSONString());
        assertTrue(refused.toJSONString().contains("不是合法的校验码"), refused.toJSONString());
        assertEquals("VERIFY_CHECKCODE", jdbcTemplate.queryForObject("select status from up_task where task_id = ?", String.class, taskId));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }

    /**
     * Job 4: a backup filter rule is added and the rules restored; the file filter and the rsync
     * exclude list follow the rules; a rule not of the form is refused.
     */
    @Test
    void backupFilterRules() throws Exception {
        String original = upcenter("getBakFileFilterRules", Map.of()).getString("content");
        assertEquals(0, upcenter("addBakFileFilterRule", Map.of("rule", "noRule")).getIntValue("status"));
        assertEquals(1, upcenter("addBakFileFilterRule", Map.of("rule", "rule.custom.e10_micro.1=customerCache")).getIntValue("status"));
        JSONObject added = upcenter("getBakFileFilterRules", Map.of());
        assertTrue(added.getString("content").contains("customerCache"));
        assertTrue(added.getJSONObject("rsyncExclude").getString("E10_MICRO").contains("--exclude=customerCache"));
        // the rules as the loaded cluster's classes hold them
        ClassLoader ruleUi = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader();
        Class<?> manager = ruleUi.loadClass("weaver.monitor.upgrade.microup.filter.UpBakFileFilterRuleManager");
        Class<? extends Enum> serverType = ruleUi.loadClass("weaver.monitor.upgrade.microup.filter.UpBakFileRules$ServerType").asSubclass(Enum.class);
        Object provider = manager.getMethod("getRuleProvider", serverType).invoke(null, Enum.valueOf(serverType, "E10_MICRO"));
        FileFilter filter = (FileFilter) provider.getClass().getMethod("createFileFilter").invoke(provider);
        Path service = Files.createDirectories(HOME.resolve("e10/service/customerCache"));
        assertFalse(filter.accept(service.toFile()));
        assertTrue(filter.accept(Files.createDirectories(service.resolveSibling("lib")).toFile()));

        assertEquals(1, upcenter("restoreBakFileFilterRules", Map.of("content", original)).getIntValue("status"));
        assertFalse(upcenter("getBakFileFilterRules", Map.of()).getJSONObject("rsyncExclude").getString("E10_MICRO").contains("customerCache"));
    }

    /**
     * Uploads a package (fileName) to the started task and chooses it; its pgCode.
     */
    private String uploadAndChoose(String taskId, String fileName) throws Exception {
        MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        upload.add("taskId", taskId);
        upload.add("file", new ByteArrayResource("a package".getBytes()) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        JSONObject uploaded = upcenter("uploadPackage", upload);
        assertEquals(1, uploaded.getIntValue("status"), uploaded.toJSONString());
        String pgCode = uploaded.getString("pgCode");
        assertEquals(1, upcenter("weaverPackageUpNext", Map.of("taskId", taskId, "pgCodes", pgCode)).getIntValue("status"));
        return pgCode;
    }

    /**
     * Moves the task from one step to another as the loaded TaskManager does.
     */
    private static void changeStatus(String taskId, String from, String to) throws Exception {
        ClassLoader ruleUi = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader();
        Class<? extends Enum> status = ruleUi.loadClass("weaver.monitor.upgrade.entity.Status").asSubclass(Enum.class);
        ruleUi.loadClass("weaver.monitor.upgrade.microup.TaskManager").getMethod("changeStatus", String.class, status, status)
                .invoke(null, taskId, Enum.valueOf(status, from), Enum.valueOf(status, to));
    }

    /**
     * A started task of the policy moved past the check-code step, as a verified package moves it
     * (the loaded TaskManager); the check itself is refused in aPackagesCheckCodeIsRefused.
     */
    private String taskBehindTheCheck(Map<String, ?> task) throws Exception {
        JSONObject created = upcenter("createTask", task);
        String taskId = created.getString("taskId");
        assertEquals(1, upcenter("startUpgrade", Map.of("taskId", taskId)).getIntValue("status"), created.toJSONString());
        changeStatus(taskId, "UPLOAD_PACKAGE", "SELECT_SERVERS");
        return taskId;
    }

    /**
     * Job 5: the half policy offers a service's two nodes in two batches, refuses both nodes in one
     * batch, and saves the batches chosen.
     */
    @Test
    void halfPolicyBatches() throws Exception {
        for (String id : List.of("half-1", "half-2")) {
            jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable) values(?, 'weaver-half', 'E10_MICRO', ?, '1')",
                    id, MachineInfoManager.MASTER_MACHINE_ID);
        }
        String taskId = taskBehindTheCheck(Map.of("upPolicy", "half"));
        JSONObject offered = upcenter("getAllServers", Map.of("taskId", taskId)).getJSONObject("data");
        assertEquals(1, offered.getJSONArray("升级批次1").size());
        assertEquals(1, offered.getJSONArray("升级批次2").size());

        JSONObject oneBatch = upcenter("selectServers", Map.of("taskId", taskId, "batch1ServerIds", "half-1,half-2", "batch2ServerIds", ""));
        assertTrue(oneBatch.getString("message").contains("weaver-half"), oneBatch.toJSONString());
        assertEquals(1, upcenter("selectServers", Map.of("taskId", taskId, "batch1ServerIds", "half-2", "batch2ServerIds", "half-1")).getIntValue("status"));
        JSONObject saved = JSON.parseObject(Files.readString(HOME.resolve("app/upgradeCenter/config/halfUpConfig.json")));
        assertEquals("half-2", saved.getJSONArray("batch1").getJSONObject(0).getString("serverId"));
        assertEquals("TRANSFER_PACKAGE", jdbcTemplate.queryForObject("select status from up_task where task_id = ?", String.class, taskId));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }

    /**
     * Job 2: from the step after the check, a server on the monitor's machine is selected and its
     * files backed up before they are overwritten, with the backup filter rules (logs left out).
     * (The steps between, not yet written, are passed over.)
     */
    @Test
    void filesAreBackedUpBeforeOverwrite() throws Exception {
        Path install = Files.createDirectories(HOME.resolve("e10/weaver-bak"));
        Files.createDirectories(install.resolve("webapps/ROOT/WEB-INF/classes"));
        Files.writeString(install.resolve("webapps/ROOT/WEB-INF/classes/app.properties"), "a=1\n");
        Files.createDirectories(install.resolve("webapps/ROOT/logs"));
        Files.writeString(install.resolve("webapps/ROOT/logs/app.log"), "log\n");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('bak-1', 'weaver-bak', 'E10_MICRO', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, install.toString());
        jdbcTemplate.update("insert into micro_server(id, server_name, project_name) values('ms-bak', 'weaver-bak', 'weaver-bak')");
        String taskId = taskBehindTheCheck(Map.of());
        assertEquals(1, upcenter("selectServers", Map.of("taskId", taskId, "selectedServerIds", "bak-1")).getIntValue("status"));
        changeStatus(taskId, "TRANSFER_PACKAGE", "BAK_FILES");

        JSONObject backedUp = upcenter("bakFiles", Map.of("taskId", taskId));
        assertEquals(1, backedUp.getIntValue("status"), backedUp.toJSONString());
        String bakupDirName = jdbcTemplate.queryForObject("select bakup_dir_name from up_process where task_id = ?", String.class, taskId);
        Path backup = HOME.resolve("versionupgrade/bakRecord/weaver-bak").resolve(bakupDirName).resolve("webapps/ROOT");
        assertEquals("a=1\n", Files.readString(backup.resolve("WEB-INF/classes/app.properties")));
        assertFalse(Files.exists(backup.resolve("logs/app.log")));
        assertEquals("BAK_DB", jdbcTemplate.queryForObject("select status from up_task where task_id = ?", String.class, taskId));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }

    /**
     * Job 2's end: a rehearsal finishes with its servers PRE_FINISH; a real upgrade finishes with
     * the monitor's data backed up after it.
     */
    @Test
    void upgradeFinishes() throws Exception {
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable) values('fin-1', 'weaver-fin', 'E10_MICRO', ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID);
        for (int rehearsal = 1; rehearsal >= 0; rehearsal--) {
            String taskId = taskBehindTheCheck(Map.of("isPreUpgrade", rehearsal));
            assertEquals(1, upcenter("selectServers", Map.of("taskId", taskId, "selectedServerIds", "fin-1")).getIntValue("status"));
            changeStatus(taskId, "TRANSFER_PACKAGE", "UPGRADE_SUCCESS");
            assertEquals(1, upcenter("upgradeSuccess", Map.of("taskId", taskId)).getIntValue("status"));
            // a server the (passed over) overwrite left NOT_UPGRADE stays so in a real upgrade
            assertEquals(rehearsal == 1 ? "PRE_FINISH" : "NOT_UPGRADE",
                    jdbcTemplate.queryForObject("select process_status from up_process where task_id = ?", String.class, taskId));
        }
        Path dataBackup = HOME.resolve("e-monitor-backup/mybak").resolve(java.time.LocalDate.now().toString());
        await(() -> Files.isDirectory(dataBackup), 20, "no data backup after the upgrade");
    }

    /**
     * Jobs 2 and 6: after the overwrite (passed over), the restart step writes the server's finish
     * flag, runs the before-restart hooks (the nginx location hook, its switch on, adds the
     * /mobile/analyze route to the front's front.conf) and the task moves on to its finish.
     */
    @Test
    void serversRestartAfterTheHooks() throws Exception {
        Path install = Files.createDirectories(HOME.resolve("e10/weaver-rst/webapps/ROOT/WEB-INF")).getParent().getParent().getParent();
        Path front = Files.createDirectories(HOME.resolve("e10/front/e10-front"));
        Path frontConf = Files.createDirectories(front.resolveSibling("conf.d")).resolve("front.conf");
        Files.writeString(frontConf, "server {\n    listen 80;\n    location / {\n        root /front;\n    }\n}\n");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('rst-1', 'weaver-rst', 'E10_MICRO', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, install.toString());
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('rst-front', 'e10-front', 'E10_FRONT', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, front.toString());
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "openAutoAddNginxConfig", "value", "1")).getIntValue("status"));
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals(1, upcenter("startUpgrade", Map.of("taskId", taskId)).getIntValue("status"));
        uploadAndChoose(taskId, "E10_patch_002.wes");
        changeStatus(taskId, "VERIFY_CHECKCODE", "SELECT_SERVERS");
        assertEquals(1, upcenter("selectServers", Map.of("taskId", taskId, "selectedServerIds", "rst-1")).getIntValue("status"));
        changeStatus(taskId, "TRANSFER_PACKAGE", "RESTART_SERVER");

        JSONObject restarted = upcenter("restartServer", Map.of("taskId", taskId));
        assertEquals(1, restarted.getIntValue("status"), restarted.toJSONString());
        assertTrue(Files.exists(install.resolve("webapps/ROOT/WEB-INF/UpgradeFinishFlag.txt")));
        String conf = Files.readString(frontConf);
        assertTrue(conf.contains("location /mobile/analyze {\n        root " + front + "/cusapp;"), conf);
        assertEquals("UPGRADE_SUCCESS", jdbcTemplate.queryForObject("select status from up_task where task_id = ?", String.class, taskId));
        upcenter("fastDealConfig", Map.of("key", "openAutoAddNginxConfig", "value", "0"));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }
}
