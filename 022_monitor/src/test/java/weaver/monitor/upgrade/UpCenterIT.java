package weaver.monitor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;

/**
 * The upgrade centre over /cp/emonitorUp_upcenter_&lt;method&gt;.json from the monitor's start,
 * with 022's classes loaded from the rule-ui cluster.
 */
class UpCenterIT extends UpCenterRoutes {

    /** the MariaDB database of the chain's server (its config in the Nacos stand-in) */
    private static final String DB = "up_chain_it";
    /** the MariaDB database of the ecode service (the secondev jars) */
    private static final String ECODE_DB = "up_ecode_it";

    static {
        startNacos();
        nacosPublish("weaver-up.properties", "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/" + DB
                + "\nspring.datasource.username=test\nspring.datasource.password=test\n");
        nacosPublish("weaver-ecode-service.properties", "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/" + ECODE_DB
                + "\nspring.datasource.username=test\nspring.datasource.password=test\n");
    }

    /** the robot's ip once robotWithUpgradePlugin started it */
    private String robotIp;

    /**
     * The switches are read and put, an entry no switch knows is cleared, an unknown key is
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
     * A task is created and started, a package uploaded and chosen; its check code, not
     * one the vendor issued, is refused, and the task stays at the check.
     */
    @Test
    void aPackagesCheckCodeIsRefused() throws Exception {
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals(1, upcenter("startUpgrade", Map.of("taskId", taskId)).getIntValue("status"));
        String pgCode = uploadAndChoose(taskId, "E10_patch_001.wes", "a package".getBytes());

        JSONObject refused = upcenter("verifyCheckCode", Map.of("taskId", taskId,
                "checkPackageInfo", JSON.toJSONString(List.of(Map.of("pgCode", pgCode, "checkCode", "A".repeat(344))))));
        assertEquals(0, refused.getIntValue("status"), refused.toJSONString());
        assertTrue(refused.toJSONString().contains("不是合法的校验码"), refused.toJSONString());
        assertEquals("VERIFY_CHECKCODE", jdbcTemplate.queryForObject("select status from up_task where task_id = ?", String.class, taskId));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }

    /**
     * A backup filter rule is added and the rules restored; the file filter and the rsync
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
        // a rules file without any rule gets its version and the system rules back
        assertEquals(1, upcenter("restoreBakFileFilterRules", Map.of("content", "# emptied\n")).getIntValue("status"));
        assertTrue(upcenter("getBakFileFilterRules", Map.of()).getString("content").contains("toolVersion"));
        upcenter("restoreBakFileFilterRules", Map.of("content", original));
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
     * The half policy offers a service's two nodes in two batches, refuses both nodes in one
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
     * From the step after the check, a task runs through the chain's states on two nodes
     * of a service, on the monitor's machine and on a robot's (through its upgrade plugin): the package (a zip, taken with the test switch) is transferred and unzipped,
     * the database reached, the files backed up with the filter rules (logs left out) and the table the
     * SQL changes too, the files overwritten, the SQL executed on MariaDB once, the servers stopped and
     * restarted (finish flag, and the nginx location hook, its switch on, adds the front's
     * /mobile/analyze route), and the task finished: a rehearsal's server PRE_FINISH, a real upgrade's
     * FINISH with the monitor's data backed up after it (the rehearsal's end freed the robot's node
     * for it).
     */
    @Test
    void theChainRuns() throws Exception {
        freshMariaDb(DB, "create table " + DB + ".up_item (id int, name varchar(20))", "insert into " + DB + ".up_item values (1, 'old')");
        String robotIp = robotWithUpgradePlugin();
        Path install = installTree("weaver-up");
        Path robotInstall = installTree("weaver-up-2");
        Path front = Files.createDirectories(HOME.resolve("e10/front/e10-front"));
        Path frontConf = Files.createDirectories(front.resolveSibling("conf.d")).resolve("front.conf");
        Files.writeString(frontConf, "server {\n    listen 80;\n    location / {\n        root /front;\n    }\n}\n");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('up-1', 'weaver-up', 'E10_MICRO', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, install.toString());
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('up-2', 'weaver-up', 'E10_MICRO', ?, ?, '1')",
                MachineInfoManager.getInstance().getMachineIdByIp(robotIp), robotInstall.toString());
        jdbcTemplate.update("insert into micro_server(id, server_name, project_name) values('ms-up', 'weaver-up', 'weaver-up')");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('up-front', 'e10-front', 'E10_FRONT', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, front.toString());
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "openAutoAddNginxConfig", "value", "1")).getIntValue("status"));
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "allowZipPackageUpgrade", "value", "1")).getIntValue("status"));
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("ecology/weaver-up/webapps/ROOT/WEB-INF/classes/app.properties"));
            out.write("a=2\n".getBytes());
            out.putNextEntry(new java.util.zip.ZipEntry("ecology/weaver-up/webapps/ROOT/WEB-INF/classes/sqlupgrade/mysql/upgrade_001.sql"));
            out.write("update up_item set name = 'new' where id = 1;\ninsert into up_item values (2, 'added');\n".getBytes());
        }

        List<String> taskIds = new java.util.ArrayList<>();
        for (int rehearsal = 1; rehearsal >= 0; rehearsal--) {
            String taskId = upcenter("createTask", Map.of("isPreUpgrade", rehearsal)).getString("taskId");
            taskIds.add(taskId);
            Files.writeString(Files.createDirectories(install.resolve("version")).resolve("version_up.properties"), "v=" + rehearsal + "\n");
            assertEquals(1, upcenter("startUpgrade", Map.of("taskId", taskId)).getIntValue("status"));
            uploadAndChoose(taskId, "E10_patch_chain.zip", zip.toByteArray());
            changeStatus(taskId, "VERIFY_CHECKCODE", "SELECT_SERVERS");
            assertEquals(1, upcenter("selectServers", Map.of("taskId", taskId, "selectedServerIds", "up-1,up-2")).getIntValue("status"));
            for (String step : List.of("transferPackage", "checkDB", "unzipPackage", "bakFiles", "bakDB", "overwriteFile", "executeSql",
                    "stopServer", "restartServer", "upgradeSuccess")) {
                JSONObject done = upcenter(step, Map.of("taskId", taskId));
                assertEquals(1, done.getIntValue("status"), step + ": " + done.toJSONString());
            }
            assertEquals(Collections.nCopies(2, rehearsal == 1 ? "PRE_FINISH" : "FINISH"),
                    jdbcTemplate.queryForList("select process_status from up_process where task_id = ?", String.class, taskId));
        }
        String bakupDirName = jdbcTemplate.queryForObject("select bakup_dir_name from up_process where task_id = ? and server_id = 'up-1'", String.class, taskIds.get(0));
        Path backup = HOME.resolve("versionupgrade/bakRecord/weaver-up").resolve(bakupDirName);
        assertEquals("a=1\n", Files.readString(backup.resolve("webapps/ROOT/WEB-INF/classes/app.properties")));
        assertFalse(Files.exists(backup.resolve("webapps/ROOT/logs/app.log")));
        assertTrue(Files.readString(backup.resolve("db/up_item.csv")).contains("old"));
        // each backup holds the version files of its time
        String secondDirName = jdbcTemplate.queryForObject("select bakup_dir_name from up_process where task_id = ? and server_id = 'up-1'", String.class, taskIds.get(1));
        assertEquals("v=0\n", Files.readString(backup.resolveSibling(secondDirName).resolve("version/version_up.properties")));
        assertEquals("a=2\n", Files.readString(install.resolve("webapps/ROOT/WEB-INF/classes/app.properties")));
        // the robot's files lie in its monitor directory, its home
        Path robotBackups = robotHome.resolve("versionupgrade/bakRecord/weaver-up");
        try (java.util.stream.Stream<Path> backups = Files.list(robotBackups)) {
            Path robotBackup = backups.filter(b -> b.getFileName().toString().endsWith(taskIds.get(0))).findFirst().orElseThrow();
            assertEquals("a=1\n", Files.readString(robotBackup.resolve("webapps/ROOT/WEB-INF/classes/app.properties")));
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(robotBackups.toFile());
            org.apache.commons.io.FileUtils.deleteQuietly(robotHome.resolve("versionupgrade/uploadpackage/E10_patch_chain.zip").toFile());
        }
        assertEquals("a=2\n", Files.readString(robotInstall.resolve("webapps/ROOT/WEB-INF/classes/app.properties")));
        assertTrue(Files.exists(robotInstall.resolve("webapps/ROOT/WEB-INF/UpgradeFinishFlag.txt")));
        assertEquals(List.of("new", "added"), new org.springframework.jdbc.core.JdbcTemplate(new org.springframework.jdbc.datasource.DriverManagerDataSource(
                "jdbc:mysql://127.0.0.1:3306/" + DB, "test", "test")).queryForList("select name from up_item order by id", String.class));
        assertEquals(taskIds.get(0), jdbcTemplate.queryForObject("select task_id from up_sqlfileloginfo where sqlfilename = 'upgrade_001.sql'", String.class));
        assertTrue(Files.exists(install.resolve("webapps/ROOT/WEB-INF/UpgradeFinishFlag.txt")));
        assertTrue(Files.readString(frontConf).contains("location /mobile/analyze {\n        root " + front + "/cusapp;"), Files.readString(frontConf));
        Path dataBackup = HOME.resolve("e-monitor-backup/mybak").resolve(java.time.LocalDate.now().toString());
        await(() -> Files.isDirectory(dataBackup), 20, "no data backup after the upgrade");
        upcenter("fastDealConfig", Map.of("key", "openAutoAddNginxConfig", "value", "0"));
        upcenter("fastDealConfig", Map.of("key", "allowZipPackageUpgrade", "value", "0"));
    }

    /**
     * A service's install directory under the home with its config and a log; its path.
     */
    private static Path installTree(String name) throws Exception {
        Path install = Files.createDirectories(HOME.resolve("e10/" + name + "/webapps/ROOT/WEB-INF/classes")).getParent().getParent().getParent().getParent();
        Files.writeString(install.resolve("webapps/ROOT/WEB-INF/classes/app.properties"), "a=1\n");
        Files.createDirectories(install.resolve("webapps/ROOT/logs"));
        Files.writeString(install.resolve("webapps/ROOT/logs/app.log"), "log\n");
        return install;
    }

    /**
     * Package intake: a zip uploaded is kept encrypted as a .wes, listed among the history packages,
     * refused deletion while its task runs, and deleted after.
     */
    @Test
    void packagesAreListedAndDeleted() throws Exception {
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        try {
            packageIsListedAndDeleted(taskId);
        } finally {
            upcenter("stopUpgrade", Map.of("taskId", taskId));
            upcenter("fastDealConfig", Map.of("key", "allowZipPackageUpgrade", "value", "0"));
        }
    }

    private void packageIsListedAndDeleted(String taskId) throws Exception {
        upcenter("startUpgrade", Map.of("taskId", taskId));
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "allowZipPackageUpgrade", "value", "1")).getIntValue("status"));
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("weaver-pkg/lib/a.jar"));
            out.write("jar".getBytes());
        }
        String pgCode = upload(taskId, "E10_patch_list.zip", zip.toByteArray());
        assertTrue(jdbcTemplate.queryForObject("select pg_full_path from up_package_file where pg_code = ?", String.class, pgCode).endsWith(".wes"));
        assertEquals(1, upcenter("getUploadPackage", Map.of()).getIntValue("status"));
        JSONObject history = upcenter("getHistoryPackageWithPage", Map.of("searchName", "E10_patch_list"));
        assertTrue(history.getJSONArray("hisPackageList").toJSONString().contains(pgCode), history.toJSONString());
        assertEquals(1, upcenter("getLocalPackageWithPage", Map.of()).getIntValue("status"));
        upcenter("weaverPackageUpNext", Map.of("taskId", taskId, "pgCodes", pgCode));
        assertTrue(upcenter("deleteHistoryPackage", Map.of("pgCode", pgCode)).getString("message").contains("正在升级中"));

        upcenter("stopUpgrade", Map.of("taskId", taskId));
        JSONObject deleted = upcenter("deleteHistoryPackage", Map.of("pgCode", pgCode));
        assertEquals(1, deleted.getIntValue("status"), deleted.toJSONString());
        assertFalse(upcenter("getHistoryPackageWithPage", Map.of()).toJSONString().contains(pgCode));
        assertEquals(0, upcenter("deleteHistoryPackage", Map.of("pgCode", "")).getIntValue("status"));
    }

    /**
     * The upgrade report: a task's file-change findings graded by their count (21 files: high risk)
     * once the section is shown; jar conflicts are always shown.
     */
    @Test
    void upgradeReport() throws Exception {
        jdbcTemplate.update("insert into up_upgrade_report(task_id, report_type, server_name, ip, title, detail) values('rep-1', 'fileChange', 'weaver-rep', '127.0.0.1', '', ?)",
                JSON.toJSONString(Map.of("insertFileList", List.of("a", "b", "c"), "updateFileList", List.of("d", "e"), "deleteFileList", java.util.Collections.nCopies(16, "f"))));
        jdbcTemplate.update("insert into up_upgrade_report(task_id, report_type, server_name, ip, title, detail) values('rep-1', 'jarDuplicate', 'weaver-rep', '127.0.0.1', 'Jar包冲突', ?)",
                JSON.toJSONString(Map.of("duplicateJars", List.of("lib/a-1.jar", "lib/a-2.jar"))));
        Object util = create("weaver.monitor.upgrade.microup.UpgradeReportUtil");
        JSONObject hidden = (JSONObject) invoke(util.getClass().getName(), util, "loadUpgradeReport", "rep-1");
        assertEquals(1, hidden.getJSONArray("upgradeReport").size(), hidden.toJSONString());
        assertTrue(hidden.toJSONString().contains("2项Jar包冲突"));

        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "dontShowFileChange", "value", "0")).getIntValue("status"));
        JSONObject shown = (JSONObject) invoke(util.getClass().getName(), util, "loadUpgradeReport", "rep-1");
        JSONObject fileChange = shown.getJSONArray("upgradeReport").getJSONObject(0);
        assertEquals(21, fileChange.getIntValue("count"));
        assertTrue(fileChange.getString("reportMain").startsWith("- 高风险："), fileChange.toJSONString());
        assertEquals(3, fileChange.getJSONArray("reportDetail").size());
        upcenter("fastDealConfig", Map.of("key", "dontShowFileChange", "value", "1"));
    }

    /**
     * The DB connection test tool is refused without its day switch; behind it, the form's
     * connection reaches MariaDB (test/test) and PostgreSQL (postgres/postgres), a wrong password is refused.
     */
    @Test
    void dbTestTool() throws Exception {
        assertEquals("DB测试工具未开启", route("uptools", "getDBTestWithParams", Map.of("dbtype", "mysql", "ip", "127.0.0.1",
                "port", "3306", "username", "test", "pwd", "test")).getString("message"));

        for (String[] db : List.of(new String[]{"mysql", "3306", "information_schema", "test", "test"},
                new String[]{"pg", "5432", "postgres", "postgres", "postgres"})) {
            @SuppressWarnings("unchecked")
            Map<String, String> urlAndDriver = (Map<String, String>) invoke("weaver.monitor.rule.common.constant.DBTypeEnum", null,
                    "getUrlAndDriver", db[0], "127.0.0.1", db[1], "mysql".equals(db[0]) ? db[2] : db[3], "mysql".equals(db[0]) ? db[3] : db[2]);
            String[] drivers = {urlAndDriver.get("driver")};
            try (java.sql.Connection connection = (java.sql.Connection) invoke("weaver.monitor.rule.common.upgrade.util.UpDBHelper", null,
                    "getConnection", drivers, urlAndDriver.get("url"), db[3], db[4])) {
                assertTrue(connection.isValid(5), db[0]);
            }
            Exception refused = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> invoke("weaver.monitor.rule.common.upgrade.util.UpDBHelper",
                    null, "getConnection", drivers, urlAndDriver.get("url"), db[3], "wrong"));
            assertTrue(refused.getCause() instanceof java.sql.SQLException, db[0]);
        }
    }

    /**
     * JVM parameter config of a service on the monitor's machine: catalina.sh is backed up, its
     * JAVA_OPTS changed, and the task's rollback puts the backup back.
     */
    @Test
    void jvmConfigAndRollback() throws Exception {
        jvmConfigAndRollback("jvm-1", MachineInfoManager.MASTER_MACHINE_ID, "127.0.0.1", true);
    }

    /**
     * The same on another machine, through its robot's upgrade plugin (JVM_CONFIG, JVM_CONFIG_ROLLBACK).
     */
    @Test
    void jvmConfigAndRollbackThroughTheRobot() throws Exception {
        String robotIp = robotWithUpgradePlugin();
        jvmConfigAndRollback("jvm-2", MachineInfoManager.getInstance().getMachineIdByIp(robotIp), robotIp, false);
    }

    /**
     * A configured name spelt otherwise than the service's keeps the service's spelling: the option is
     * replaced, not added twice, and a delete by name leaves the options that only start with it.
     */
    @Test
    void jvmConfigKeepsTheServicesSpelling() throws Exception {
        Path catalina = Files.createDirectories(HOME.resolve("e10/weaver-jvm-3/bin")).resolve("catalina.sh");
        Files.writeString(catalina, "JAVA_OPTS=\"-Dabc=1 -Dabc.x=2 -DKeep=1\"\n");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('jvm-3', 'weaver-jvm-3', 'E10_MICRO', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, catalina.getParent().getParent().toString());
        Object manager = create("weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager");
        Object usi = ((List<?>) invoke(manager.getClass().getName(), manager, "getServerInfosByID", "jvm-3")).get(0);
        Object merged = create("weaver.monitor.upgrade.microup.tools.JvmConfigUtil$MergedConfig");
        invoke(merged.getClass().getName(), merged, "setUpdate", List.of("-dkeep=2"));
        invoke(merged.getClass().getName(), merged, "setDelete", List.of("-dabc"));
        JSONObject configured = (JSONObject) invoke("weaver.monitor.upgrade.microup.tools.JvmConfigUtil", null, "configJvm", usi, merged, "task-jvm-3", true);
        assertEquals(1, configured.getIntValue("status"), configured.toJSONString());
        assertEquals("JAVA_OPTS=\"-Dabc.x=2 -DKeep=2\"\n", Files.readString(catalina));
    }

    private static void awaitListening(String host, int port, String what) throws InterruptedException {
        await(() -> {
            try (java.net.Socket socket = new java.net.Socket(host, port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 60, what);
    }

    /**
     * The robot (a machine of its own) with its upgrade and e10 plugins, started once; its ip.
     */
    private String robotWithUpgradePlugin() throws Exception {
        if (robotIp == null) {
            startRobot();
            stopRobot();
            for (String plugin : new String[]{"e-monitor-robot-upgrade", "e-monitor-robot-e10"}) {
                org.apache.commons.io.FileUtils.copyDirectory(new java.io.File("../002_core/target/robot/plugins/" + plugin),
                        robotHome.resolve("plugins/" + plugin).toFile());
            }
            robotIp = startRobot();
            // the robot joins (netty) before its HTTP endpoint, which the upgrade calls reach, answers
            String id = jdbcTemplate.queryForObject("select ID from monitoragent where ip = ? and monitorstatus = 1", String.class, robotIp);
            awaitListening(robotIp, Integer.parseInt(id.replaceAll(".*:(\\d+)/robot$", "$1")), "the robot's HTTP endpoint does not answer");
        }
        return robotIp;
    }

    private void jvmConfigAndRollback(String serverId, String machineId, String ip, boolean master) throws Exception {
        String original = "#!/bin/sh\nJAVA_OPTS=\"-Xms512m -Dold=1 -Xmx1g\"\nexec java $JAVA_OPTS\n";
        Path catalina = Files.createDirectories(HOME.resolve("e10/weaver-" + serverId + "/bin")).resolve("catalina.sh");
        Files.writeString(catalina, original);
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values(?, ?, 'E10_MICRO', ?, ?, '1')",
                serverId, "weaver-" + serverId, machineId, catalina.getParent().getParent().toString());
        jdbcTemplate.update("insert into up_process(task_id, server_id, server_name, ip, in_monitor_master, process_status) values(?, ?, ?, ?, ?, 'NOT_UPGRADE')",
                "task-" + serverId, serverId, "weaver-" + serverId, ip, master ? 1 : 0);
        Object manager = create("weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager");
        Object usi = ((List<?>) invoke(manager.getClass().getName(), manager, "getServerInfosByID", serverId)).get(0);
        Object merged = create("weaver.monitor.upgrade.microup.tools.JvmConfigUtil$MergedConfig");
        String util = "weaver.monitor.upgrade.microup.tools.JvmConfigUtil";
        invoke(merged.getClass().getName(), merged, "setUpdate", List.of("-Xmx2g", "-Dnew=3"));
        invoke(merged.getClass().getName(), merged, "setDelete", List.of("-Dold"));

        JSONObject configured = (JSONObject) invoke(util, null, "configJvm", usi, merged, "task-" + serverId, master);
        assertEquals(1, configured.getIntValue("status"), configured.toJSONString());
        assertEquals("#!/bin/sh\nJAVA_OPTS=\"-Xms512m -Xmx2g -Dnew=3\"\nexec java $JAVA_OPTS\n", Files.readString(catalina));
        JSONObject rolledBack = (JSONObject) invoke(util, null, "rollbackJvmConfig", "task-" + serverId);
        assertEquals(1, rolledBack.getIntValue("status"), rolledBack.toJSONString());
        assertEquals(original, Files.readString(catalina));
    }

    /**
     * The version snapshot's zip holds the env, the services' versions (a merged service's
     * with its single services', the front's from its build on the robot's machine through the
     * robot's getVersionInfo, a version missing there from the monitor's records) and the MD5 scan
     * of the merged service's files; the dependencies of the secondev service's jar on the robot's
     * machine (through the robot's getDepList) are written to secondevDependency.json.
     */
    @Test
    void versionExport() throws Exception {
        String robotIp = robotWithUpgradePlugin();
        Path merged = Files.createDirectories(HOME.resolve("e10/weaver-merge/webapps/ROOT/WEB-INF"));
        Files.writeString(merged.resolve("web.xml"), "<web-app/>");
        Path build = Files.createDirectories(HOME.resolve("e10/front-ver/build/portal/version"));
        Files.writeString(build.resolve("version_1.2.3.properties"), "");
        Files.createDirectories(build.getParent().resolveSibling("mobile"));
        jdbcTemplate.update("delete from server_info where server_name = 'e10-front'");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('ver-front', 'e10-front', 'E10_FRONT', ?, ?, '1')",
                MachineInfoManager.getInstance().getMachineIdByIp(robotIp), build.getParent().getParent().toString());
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('ver-merge', 'weaver-merge', 'E10_MICRO', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, HOME.resolve("e10/weaver-merge").toString());
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values('ver-ecode', 'weaver-ecode-service', 'E10_MICRO', ?, null, '1'),"
                + " ('ver-secdev', 'weaver-secondev-service', 'E10_MICRO', ?, ?, '1')", MachineInfoManager.MASTER_MACHINE_ID,
                MachineInfoManager.getInstance().getMachineIdByIp(robotIp), secondevInstall().toString());
        jdbcTemplate.update("insert into micro_server(id, server_name, product_name, is_merge) values('ms-merge', 'weaver-merge', 'merge-product', 1), ('ms-single', 'weaver-single-a', 'a-product', 0)");
        // the other tests' services, registered as an install registers its single services
        jdbcTemplate.update("insert into micro_server(id, server_name, is_merge) select concat('ms-', id), server_name, 0 from server_info"
                + " where server_type = 'E10_MICRO' and server_name not in (select server_name from micro_server)");
        jdbcTemplate.update("insert into merge_module(service_name, service_include) values('weaver-merge', 'weaver-single-a'), ('e10-front', 'mobile')");
        jdbcTemplate.update("insert into up_microserviceversion(single_service_name, single_service_version) values('weaver-single-a', '1.0.9'), ('weaver-single-a', '1.0.10'), ('mobile', '3.0.0')");
        jdbcTemplate.update("insert into up_ecologyuplist(merge_service_name, merge_service_version) values('weaver-merge', '2.0.1')");
        try {
            exportedVersions(merged.resolve("web.xml"));
            JSONObject dependencies = JSON.parseObject(Files.readString(HOME.resolve("app/weaSecondev/secondevDependency.json")));
            assertEquals(List.of("<init>()V", "greet()Ljava/lang/String;"), dependencies.getJSONObject("greet-api-1.0.jar").getJSONArray("dev.Greeter"), dependencies.toJSONString());
        } finally {
            // the front on the robot's machine would be another front for the other tests' nginx hook
            jdbcTemplate.update("delete from server_info where id in ('ver-front', 'ver-merge', 'ver-ecode', 'ver-secdev')");
        }
    }

    /** The database db made anew on the managed MariaDB, then the statements run. */
    private static void freshMariaDb(String db, String... statements) throws java.sql.SQLException {
        try (java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "test", "test");
             java.sql.Statement sql = connection.createStatement()) {
            sql.execute("drop database if exists " + db);
            sql.execute("create database " + db);
            for (String statement : statements) {
                sql.execute(statement);
            }
        }
    }

    /**
     * The secondev service's install: its lib holds the secondev jar (_custom.jar, listed in the ecode
     * service's ecod_jar_info) whose dev.Custom calls greet() of dev.Greeter in greet-api-1.0.jar.
     */
    private static Path secondevInstall() throws Exception {
        freshMariaDb(ECODE_DB, "create table " + ECODE_DB + ".ecod_jar_info (jar_type int, file_name varchar(200), delete_type int)",
                "insert into " + ECODE_DB + ".ecod_jar_info values (1, 'custom.jar', 0)",
                "create table " + ECODE_DB + ".ecod_java_deploy (file_name varchar(200), jar_type int, service_name varchar(200), delete_type int,"
                        + " deploy_flag int, tenant_key varchar(50), is_del int)");
        Path install = HOME.resolve("e10/weaver-secondev-service");
        Path lib = Files.createDirectories(install.resolve("webapps/ROOT/WEB-INF/lib"));
        Path src = Files.createTempDirectory("secondev-src");
        Files.writeString(src.resolve("Custom.java"), "package dev; class Greeter { String greet() { return \"\"; } } public class Custom { String run() { return new Greeter().greet(); } }");
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), src.resolve("Custom.java").toString()));
        for (String[] jar : new String[][]{{"greet-api-1.0.jar", "dev/Greeter.class"}, {"_custom.jar", "dev/Custom.class"}}) {
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(lib.resolve(jar[0])))) {
                out.putNextEntry(new java.util.zip.ZipEntry(jar[1]));
                out.write(Files.readAllBytes(src.resolve(jar[1])));
            }
        }
        return install;
    }

    private void exportedVersions(Path mergedFile) throws Exception {
        JSONObject[] exported = {null};
        awaitAnswer(exported, "exportVersion", a -> a.getIntValue("status") == 1 || !a.getString("message").startsWith("正在扫描"), "no version snapshot");
        assertEquals(1, exported[0].getIntValue("status"), exported[0].toJSONString());
        JSONObject version;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(exported[0].getString("fullpath"))) {
            java.util.zip.ZipEntry entry = zip.stream().filter(e -> e.getName().startsWith("versionJson_")).findFirst().orElseThrow();
            version = JSON.parseObject(new String(zip.getInputStream(entry).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        Map<String, String> versions = new java.util.HashMap<>();
        for (Object service : version.getJSONObject("data").getJSONArray("serviceInfos")) {
            versions.put(((JSONObject) service).getString("serviceName"), ((JSONObject) service).getString("serviceVersion"));
            java.util.Optional.ofNullable(((JSONObject) service).getJSONArray("includeService")).ifPresent(singles -> singles.forEach(single ->
                    versions.put(((JSONObject) single).getString("serviceName"), ((JSONObject) single).getString("serviceVersion"))));
        }
        assertEquals(List.of("2.0.1", "1.0.10", "1.2.3", "3.0.0"), java.util.stream.Stream.of("weaver-merge", "weaver-single-a", "portal", "mobile")
                .map(versions::get).toList(), versions.toString());
        assertEquals(MD5Hex(mergedFile), version.getJSONArray("mergeServiceMD5Info").getJSONObject(0)
                .getJSONObject("weaver-merge.json").getString("webapps/ROOT/WEB-INF/web.xml"));
    }

    /**
     * Asks the upcenter method (no fields) until its answer, kept in answer[0], is done.
     */
    private void awaitAnswer(JSONObject[] answer, String method, java.util.function.Predicate<JSONObject> done, String what) throws Exception {
        await(() -> {
            try {
                answer[0] = upcenter(method, Map.of());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return done.test(answer[0]);
        }, 60, what);
    }

    private static String MD5Hex(Path file) throws Exception {
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
    }

    /**
     * The hotfix after install is refused without a loaded licence; the process run behind
     * the check fails without the licence's customer id (asking the download server nothing), its
     * status reports the failure and closes the hotfix after install, as "later" does.
     */
    @Test
    void hotfixAfterInstallIsRefusedWithoutALicence() throws Exception {
        JSONObject silent = upcenter("checkNeedUpgradeAfterInstallSilent", Map.of());
        assertTrue(silent.getString("message").startsWith("license未提交"), silent.toJSONString());
        assertEquals("0", silent.getString("showUpgradePage"));

        assertEquals(1, upcenter("runUpgradeAfterInstallProcess", Map.of("targetPage", "hotfix")).getIntValue("status"));
        JSONObject[] status = {null};
        awaitAnswer(status, "getUpgradeAfterInstallStatus", a -> a.getIntValue("status") == 0, "the process did not end");
        assertTrue(status[0].getString("message").startsWith("升级过程中出现异常【获取"), status[0].toJSONString());
        assertTrue(upcenter("checkNeedUpgradeAfterInstallSilent", Map.of()).getString("message").startsWith("安装后升级hotfix包功能已关闭"));
        assertEquals(1, upcenter("upgradeAfterInstallLater", Map.of()).getIntValue("status"));
        assertTrue(Files.readString(HOME.resolve("app/upgradeCenter/config/hotfixUpgradeAfterInstall.json")).contains("稍后升级"));
    }

    /**
     * The download server's package (by download code) is offered only with a check code the
     * vendor signed: pull and start are refused. Behind the check, a download under way is reported,
     * refuses another start and is cancelled by its code; the package comes over HTTPS with the
     * server's certificate checked (the trust-all switch stays off): refused while the certificate
     * is not trusted.
     */
    @Test
    void onlineDownload() throws Exception {
        Path dir = Files.createDirectories(HOME.resolve("onlineupg"));
        Files.createDirectories(dir.resolve("answers"));
        byte[] content = "an encrypted package".getBytes();
        Files.write(Files.createDirectories(dir.resolve("files")).resolve("E10_online_001.wes"), content);
        Files.writeString(dir.resolve("answers/dl-1.json"), JSON.toJSONString(Map.of("file", "E10_online_001.wes", "upgradeCheckCode", "A".repeat(344))));
        javax.net.ssl.SSLSocketFactory trusting = selfSignedCertificate(dir);
        int port = freePort();
        Process standIn = new ProcessBuilder("../stubs/onlineupg/onlineupg", String.valueOf(port), dir.toString()).inheritIO().start();
        javax.net.ssl.SSLSocketFactory defaults = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            String url = "https://127.0.0.1:" + port;
            assertEquals(1, upcenter("fastDealConfig", Map.of("key", "onlineUpgUrl", "value", url + "/apply/cs/E10/EMonitorOperation.jsp")).getIntValue("status"));
            Map<String, String> code = Map.of("upgDownloadCode", "dl-1", "customerId", "c-1");
            awaitListening("127.0.0.1", port, "no stand-in");
            assertTrue(upcenter("pullOnlineUpgInfo", code).getString("message").contains("不是合法的校验码"));
            assertTrue(upcenter("pullOnlineUpgInfo", Map.of("upgDownloadCode", "dl-2")).getString("message").contains("没有与dl-2对应的升级包"));
            assertTrue(upcenter("startDownloadOnlineUpg", code).getString("message").startsWith("启动下载失败"));
            assertEquals("暂无下载任务，允许新建下载任务！", upcenter("getOnlineUpgDownloadStatus", Map.of()).getString("message"));

            Object online = invoke("weaver.monitor.upgrade.microup.UpgDownloadOnline", null, "getInstance");
            Class<?> taskType = online.getClass().getClassLoader().loadClass(online.getClass().getName() + "$UpgDownTask");
            java.lang.reflect.Constructor<?> newTask = taskType.getDeclaredConstructor();
            newTask.setAccessible(true);
            Object task = newTask.newInstance();
            invoke(taskType.getName(), task, "setUpgDownloadCode", "dl-1");
            invoke(taskType.getName(), task, "changeDownloadStatus", 1, "下载中");
            java.lang.reflect.Field current = online.getClass().getDeclaredField("upgDownTask");
            current.setAccessible(true);
            current.set(null, task);
            assertEquals("升级包正在下载中", upcenter("getOnlineUpgDownloadStatus", Map.of()).getString("message"));
            assertTrue(upcenter("startDownloadOnlineUpg", code).getString("message").startsWith("有其他任务正在运行"));
            java.lang.reflect.Method download = online.getClass().getDeclaredMethod("downloadFile", taskType, String.class, String.class, String.class,
                    online.getClass().getClassLoader().loadClass(online.getClass().getName() + "$WSMsgBody"), float.class, int.class);
            download.setAccessible(true);
            Object wsMsgBody = download.getParameterTypes()[4].getConstructor(online.getClass(), String.class, float.class, String.class)
                    .newInstance(online, "", 0f, "online");
            Path saveDir = HOME.resolve("versionupgrade/onlinepackage");
            Exception untrusted = org.junit.jupiter.api.Assertions.assertThrows(java.lang.reflect.InvocationTargetException.class,
                    () -> download.invoke(online, task, url + "/files/E10_online_001.wes", "E10_online_001.wes", saveDir + "/", wsMsgBody, 98f, 0));
            assertTrue(untrusted.getCause() instanceof javax.net.ssl.SSLHandshakeException, untrusted.getCause().toString());
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
            download.invoke(online, task, url + "/files/E10_online_001.wes", "E10_online_001.wes", saveDir + "/", wsMsgBody, 98f, 0);
            assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(saveDir.resolve("E10_online_001.wes"))));

            assertEquals(0, upcenter("cancelDownloadOnlineUpg", Map.of("upgDownloadCode", "dl-3")).getIntValue("status"));
            assertEquals("已取消下载任务！", upcenter("cancelDownloadOnlineUpg", Map.of("upgDownloadCode", "dl-1")).getString("message"));
            assertEquals("暂无下载任务，允许新建下载任务！", upcenter("getOnlineUpgDownloadStatus", Map.of()).getString("message"));
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(defaults);
            standIn.destroy();
        }
    }

    /**
     * A self-signed certificate for 127.0.0.1 (the JDK's keytool) written as dir/cert.pem and
     * dir/key.pem for the download stand-in; a socket factory trusting it.
     */
    private static javax.net.ssl.SSLSocketFactory selfSignedCertificate(Path dir) throws Exception {
        Path store = dir.resolve("upg.p12");
        Files.deleteIfExists(store);
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "upg",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start().waitFor());
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = Files.newInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        java.security.cert.Certificate cert = keys.getCertificate("upg");
        java.util.Base64.Encoder pem = java.util.Base64.getMimeEncoder(64, "\n".getBytes());
        Files.writeString(dir.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.writeString(dir.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + pem.encodeToString(keys.getKey("upg", "changeit".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("upg", cert);
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
