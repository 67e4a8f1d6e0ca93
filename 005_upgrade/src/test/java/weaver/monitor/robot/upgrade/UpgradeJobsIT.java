package weaver.monitor.robot.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.BAK_RECORD;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.ROOT;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.read;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.upServerInfo;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.write;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.robot.core.MonitorRobot;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;

/**
 * The jobs of the upgrade plugin, each through POST robot of the robot started with the plugin's
 * laid-out directory (UpgradeTestHome), on install trees laid out under ROOT.
 */
@SpringBootTest(classes = MonitorRobot.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UpgradeJobsIT {

    static {
        UpgradeTestHome.HOME.getName();
    }

    @Autowired
    private TestRestTemplate rest;

    private JSONObject post(String action, Object... keyValues) throws Exception {
        JSONObject res = UpgradeTestHome.post(rest, action, keyValues);
        assertEquals("1.0.8.11.16", res.getString("toolVersion"), res.toJSONString());
        return res;
    }

    private static void assertOk(JSONObject res) {
        assertEquals(1, res.getIntValue("status"), res.toJSONString());
    }

    @Test
    void robotStatusAndUpProcessChecks() throws Exception {
        assertNotNull(LoaderRobotClassLoaderContainer.getInstance().get(UpgradeTestHome.PLUGIN_ID));
        String uploadPath = UpgradeTestHome.HOME + "/versionupgrade/uploadpackage/";
        // EnvCheck.checkRobotStatus reads uploadPackagePath
        JSONObject res = post("cloudCheckRobotStatus");
        assertOk(res);
        assertEquals(uploadPath, res.getString("uploadPackagePath"));

        // an upgrade task starts with checkRobotStatus, which opens the server's up-process
        File usiDir = new File(ROOT, "status/svc");
        assertOk(post("checkRobotStatus", "taskId", "t1", "serverId", "j1", "upServerInfo", upServerInfo("j1", "svc", usiDir)));
        write(new File(uploadPath, "pkg.wes"), "package");
        write(new File(uploadPath, "old.zip"), "stale");
        res = post("checkPgExsit", "taskId", "t1", "serverId", "j1", "pgName", "pkg.wes", "pgLength", 7);
        assertOk(res);
        assertEquals("1", res.getString("pgExsit"));
        assertFalse(new File(uploadPath, "old.zip").exists());

        res = post("checkRobotStatus", "taskId", "t2", "serverId", "j1");
        assertEquals(0, res.getIntValue("status"));
        assertTrue(res.getString("message").contains("有升级任务还未完成"), res.getString("message"));

        assertOk(post("clearUpTask", "taskId", "t1", "serverId", "j1"));
        res = post("checkPgExsit", "taskId", "t1", "serverId", "j1", "pgName", "pkg.wes", "pgLength", 7);
        assertEquals("robot(127.0.0.1)中的升级进程已经丢失,请重新升级！", res.getString("message"));
    }

    @Test
    void backupRestoreRecordsAndBackupSpaceCleanup() throws Exception {
        File install = new File(ROOT, "e10/weaver-demo");
        write(new File(install, "change-info/c.txt"), "change new");
        write(new File(install, "version/version_10.properties"), "v=10");
        write(new File(install, "webapps/ROOT/WEB-INF/lib/a.jar"), "a new");
        write(new File(install, "webapps/ROOT/WEB-INF/lib/b.jar"), "b");
        write(new File(install, "webapps/ROOT/WEB-INF/classes/App.class"), "app new");
        write(new File(install, "webapps/ROOT/WEB-INF/classes/data/d.txt"), "data");
        // a backup as the monitor's BakFileState lays it out, its jars in AUTOBAK_COMMON/lib
        File project = new File(BAK_RECORD, "weaver-demo");
        File oldBackup = new File(project, "weaver-demo_2024-01-01-000000_old");
        write(new File(oldBackup, "change-info/c.txt"), "change old");
        write(new File(oldBackup, "version/version_9.properties"), "v=9");
        write(new File(oldBackup, "webapps/ROOT/WEB-INF/classes/App.class"), "app old");
        write(new File(oldBackup, "webapps/ROOT/WEB-INF/lib/lib.txt"), "a.jar==5==1\n");
        write(new File(BAK_RECORD, "AUTOBAK_COMMON/lib/a.jar"), "a old");
        write(new File(BAK_RECORD, "AUTOBAK_COMMON/lib/stale.jar"), "stale");

        // restore backs the install up first, then puts the backup in place and refills its jars
        assertOk(post("restoreBakupFile", "bakPath", oldBackup.getAbsolutePath(), "serverInstallPath", install.getAbsolutePath(),
                "targetPage", "upgrade", "projectName", "weaver-demo", "simpleUUID", "u1"));
        assertEquals("app old", read(new File(install, "webapps/ROOT/WEB-INF/classes/App.class")));
        assertEquals("change old", read(new File(install, "change-info/c.txt")));
        assertEquals(Arrays.asList("version_9.properties"), Arrays.asList(new File(install, "version").list()));
        assertEquals(Arrays.asList("a.jar"), Arrays.asList(new File(install, "webapps/ROOT/WEB-INF/lib").list()));
        assertEquals("a old", read(new File(install, "webapps/ROOT/WEB-INF/lib/a.jar")));
        assertEquals("data", read(new File(install, "webapps/ROOT/WEB-INF/classes/data/d.txt")));
        File[] made = project.listFiles((dir, name) -> name.startsWith("weaver-demo_") && name.endsWith("_u1"));
        assertEquals(1, made.length);
        File current = made[0];
        assertEquals("b", read(new File(BAK_RECORD, "AUTOBAK_COMMON/lib/b.jar")));
        assertEquals("a old", read(new File(BAK_RECORD, "AUTOBAK_COMMON/lib/a.jar")));

        // backup records
        JSONObject res = post("refreshBakupRecord");
        assertOk(res);
        List<String> records = JSON.parseArray(res.getString("data"), String.class);
        assertTrue(records.contains(oldBackup.getName() + "," + oldBackup.getAbsolutePath()), records.toString());
        assertTrue(records.contains(current.getName() + "," + current.getAbsolutePath()), records.toString());
        res = post("getBakRecordFiles", "projectName", "weaver-demo");
        assertEquals(2, JSON.parseArray(res.getString("data")).size(), res.toJSONString());

        // restoring the robot's own backup brings the install back as it was
        assertOk(post("restoreBakupFile", "bakPath", current.getAbsolutePath(), "serverInstallPath", install.getAbsolutePath(),
                "targetPage", "upgrade", "projectName", "weaver-demo", "skipCurrentBackupBeforeRestore", "1"));
        assertEquals("app new", read(new File(install, "webapps/ROOT/WEB-INF/classes/App.class")));
        assertEquals("change new", read(new File(install, "change-info/c.txt")));
        assertEquals(Arrays.asList("version_10.properties"), Arrays.asList(new File(install, "version").list()));
        List<String> jars = Arrays.asList(new File(install, "webapps/ROOT/WEB-INF/lib").list());
        assertTrue(jars.containsAll(Arrays.asList("a.jar", "b.jar")) && jars.size() == 2, jars.toString());

        // common jars that no backup's lib.txt lists go
        assertOk(post("clearBakRecordJarsMain"));
        assertFalse(new File(BAK_RECORD, "AUTOBAK_COMMON/lib/stale.jar").exists());
        assertTrue(new File(BAK_RECORD, "AUTOBAK_COMMON/lib/a.jar").exists() && new File(BAK_RECORD, "AUTOBAK_COMMON/lib/b.jar").exists());

        assertOk(post("clearBakupFiles", "installPath", oldBackup.getAbsolutePath()));
        assertFalse(oldBackup.exists());

        // backup space: the oldest batches go until the next backup fits
        File backups = new File(ROOT, "ecologyBackup");
        for (String zip : new String[]{"svcA/svcA_20240101.zip", "svcB/svcB_20240101.zip", "svcA/svcA_20240202.zip"}) {
            new File(backups, zip).getParentFile().mkdirs();
            try (RandomAccessFile f = new RandomAccessFile(new File(backups, zip), "rw")) {
                f.setLength(100 * 1024);
            }
        }
        assertOk(post("cleanupBackupSpace", "bakupPath", backups.getAbsolutePath(), "maxOccupiedSpaceKb", "250", "totalNeedBackupSpace", "50"));
        assertFalse(new File(backups, "svcA/svcA_20240101.zip").exists());
        assertFalse(new File(backups, "svcB/svcB_20240101.zip").exists());
        assertTrue(new File(backups, "svcA/svcA_20240202.zip").exists());
    }

    @Test
    void fileMovesAndDeletesOfAnUpgrade() throws Exception {
        File dir = new File(ROOT, "moves");
        File unzip = new File(dir, "versionTemp/unzip/s3");
        write(new File(unzip, "ecology/x/new.jar"), "n");
        write(new File(unzip, "conf.properties"), "c");
        write(new File(unzip, "scripts/run.sh"), "s");
        write(new File(unzip, "more/a.jar"), "a");
        write(new File(unzip, "more/b.jar"), "b");
        File install = new File(dir, "install");
        write(new File(install, "lib/old.jar"), "o");
        write(new File(install, "lib/keep.jar"), "k");
        File discard = write(new File(unzip, "discard.txt"), "  lib/old.jar \n\n");

        assertOk(post("moveFile", "fromFile", new File(unzip, "conf.properties").getPath(), "toFile", new File(install, "conf/conf.properties").getPath()));
        assertEquals("c", read(new File(install, "conf/conf.properties")));
        assertFalse(new File(unzip, "conf.properties").exists());
        assertOk(post("moveDirectoryToDirectory", "fromDirectory", new File(unzip, "ecology/x").getPath(), "toDirectory", new File(install, "ecology").getPath()));
        assertEquals("n", read(new File(install, "ecology/x/new.jar")));
        assertOk(post("moveFileToDirectory", "filePath", new File(unzip, "more/a.jar") + "," + new File(unzip, "more/b.jar") + ",/no/such.jar",
                "toDirectory", new File(install, "lib").getPath()));
        assertTrue(new File(install, "lib/a.jar").exists() && new File(install, "lib/b.jar").exists());

        JSONObject res = post("getFileList", "fromDir", new File(install, "lib").getPath(), "fileType", ".JAR");
        List<String> names = JSON.parseArray(res.getString("data"), String.class);
        assertTrue(names.containsAll(Arrays.asList("old.jar", "keep.jar", "a.jar", "b.jar")) && names.size() == 4, names.toString());
        // the discarded jars' list, then their deletes
        res = post("readTxtFileContent", "txtFilePath", discard.getPath());
        assertEquals(Arrays.asList("lib/old.jar"), JSON.parseArray(res.getString("data"), String.class));
        assertOk(post("deleteFile", "deleteFilePath", new File(install, "lib/old.jar").getPath()));
        assertFalse(new File(install, "lib/old.jar").exists());
        assertOk(post("deleteFile", "deleteFilePath", new File(unzip, "scripts").getPath()));
        assertFalse(new File(unzip, "scripts").exists());

        // backup archives from the staging directory to their final place
        File staging = new File(dir, "bakTemp");
        write(new File(staging, "20240301/svc.zip"), "z");
        write(new File(staging, "20240301/notes.txt"), "t");
        File finalDir = new File(dir, "bakFinal");
        assertOk(post("moveFilesToFinalLocation", "tempFolderPath", staging.getPath(), "finalPath", finalDir.getPath()));
        assertTrue(new File(finalDir, "20240301/svc.zip").exists());
        assertTrue(new File(staging, "20240301/notes.txt").exists());

        // RestartServerState's request once the service is up again
        assertOk(post("cleanUpgradeTempFiles", "uploadDirPath", new File(dir, "upload").getPath(), "unzipTempPath", unzip.getPath(),
                "upServerInfo", upServerInfo("j3", "svc3", install)));
        assertFalse(unzip.exists());
    }

    @Test
    void nginxConfigSyncAndAddNginxConfig() throws Exception {
        File conf = write(new File(ROOT, "nginx/nginx.conf"), "worker_processes 1;\nhttp {\n"
                + "    server {\n        listen 443 ssl;\n        location /api {\n            proxy_pass http://ssl;\n        }\n    }\n"
                + "    server {\n        listen 80;\n        # api\n        location /api {\n            proxy_pass http://old;\n        }\n"
                + "        location / {\n            root html;\n        }\n    }\n}\n");
        String newConfig = "location /api/ {\n    proxy_pass http://new;\n}\nlocation /api/file/visitstatic {\n    alias /data/static;\n}";
        assertOk(post("syncNginxConfig", "ngConfigPath", conf.getPath(), "nginxConfigContent", newConfig, "installPath", conf.getParent()));
        String synced = read(conf);
        assertTrue(synced.contains("location /api {\n            proxy_pass http://ssl;"), synced);
        assertFalse(synced.contains("http://old"), synced);
        int business = synced.indexOf("listen 80;");
        assertTrue(synced.indexOf("proxy_pass http://new;") > business && synced.indexOf("alias /data/static;") > business, synced);
        assertTrue(synced.contains("location / {\n            root html;"), synced);
        assertTrue(synced.trim().endsWith("}"), synced);
        assertEquals(1, conf.getParentFile().list((d, n) -> n.startsWith("nginx.conf-") && n.endsWith(".bak")).length);

        // a text patch of a config, with its backup
        File xml = write(new File(ROOT, "nginx/server.xml"), "<Connector port=\"8080\"/>");
        JSONArray replacements = JSON.parseArray("[{\"from\":\"8080\",\"to\":\"8090\"}]");
        JSONObject res = post("patchTextFileWithBackup", "filePath", xml.getPath(), "replacements", replacements.toJSONString(), "skipIfUnchanged", "1");
        assertEquals("<Connector port=\"8090\"/>", read(xml));
        assertEquals("<Connector port=\"8080\"/>", read(new File(JSON.parseObject(res.getString("data")).getString("backupPath"))));

        // AutoAddNginxConfig: the front service's conf.d/front.conf gets the /mobile/analyze route
        File front = new File(ROOT, "nginx/front/e10-front");
        File frontConf = write(new File(front.getParentFile(), "conf.d/front.conf"), "server {\n    listen 80;\n"
                + "    location / {\n        root /front;\n    }\n}\n");
        JSONObject usi = upServerInfo("j4", "e10-front", front);
        assertOk(post("checkRobotStatus", "taskId", "t4", "serverId", "j4", "upServerInfo", usi));
        res = post("addNginxConfig", "upServerInfo", usi, "taskId", "t4", "serverId", "j4");
        assertOk(res);
        String added = read(frontConf);
        assertTrue(added.contains("    location /mobile/analyze {\n        root " + front.getAbsolutePath() + "/cusapp;\n"), added);
        assertTrue(added.indexOf("/mobile/analyze") > added.indexOf("root /front;") && added.trim().endsWith("}"), added);
        res = post("addNginxConfig", "upServerInfo", usi, "taskId", "t4", "serverId", "j4");
        assertTrue(res.getString("message").contains("已经配置过nginx"), res.getString("message"));
        assertEquals(added, read(frontConf));

        // a location holding an if block or a location: the route goes after the outer location's own closing brace
        for (String inner : new String[] {"if ($a)", "location /a"}) {
            String id = inner.startsWith("if") ? "4b" : "4c";
            File front2 = new File(ROOT, "nginx" + id + "/front/e10-front");
            File frontConf2 = write(new File(front2.getParentFile(), "conf.d/front.conf"), "server {\n    location / {\n"
                    + "        " + inner + " {\n            return 404;\n        }\n    }\n}\n");
            JSONObject usi2 = upServerInfo("j" + id, "e10-front", front2);
            assertOk(post("checkRobotStatus", "taskId", "t" + id, "serverId", "j" + id, "upServerInfo", usi2));
            assertOk(post("addNginxConfig", "upServerInfo", usi2, "taskId", "t" + id, "serverId", "j" + id));
            assertTrue(read(frontConf2).contains("return 404;\n        }\n    }\n"), read(frontConf2));
        }
    }

    @Test
    void jvmConfigOfCatalinaAndItsRollback() throws Exception {
        String original = "#!/bin/sh\nJAVA_OPTS=\"-Xms512m -Xmx1g -Dold=1 -Dkeep=2\"\nexec java $JAVA_OPTS\n";
        File catalina = write(new File(ROOT, "jvm/svc5/bin/catalina.sh"), original);
        JSONObject res = post("JVM_CONFIG_QUERY", "catalinaPath", catalina.getPath());
        assertEquals(Arrays.asList("JAVA_OPTS=\"-Xms512m -Xmx1g -Dold=1 -Dkeep=2\""), JSON.parseArray(res.getString("data"), String.class));

        // JvmConfigUtil's ops: deletes first, then upserts (a hit is replaced, a miss appended to the JAVA_OPTS line)
        String boundary = "(?:^|(?<=[\\s\"]))";
        JSONArray ops = new JSONArray();
        ops.add(op("delete", boundary + "-Dold(?:=[^\\s\"]*|(?=[\\s\"]|$)) ?", "-Dold"));
        ops.add(op("upsert", boundary + "-Xmx[^\\s\"]*", "-Xmx2g"));
        ops.add(op("upsert", boundary + "-Dnew(?:=[^\\s\"]*|(?=[\\s\"]|$))", "-Dnew=3"));
        String bakDir = "jvmFileBak" + File.separator + "20240101_task5_svc5" + File.separator;
        res = post("JVM_CONFIG", "catalinaPath", catalina.getPath(), "bakDir", bakDir, "ops", ops.toJSONString());
        assertOk(res);
        assertEquals("#!/bin/sh\nJAVA_OPTS=\"-Xms512m -Xmx2g -Dkeep=2 -Dnew=3\"\nexec java $JAVA_OPTS\n", read(catalina));
        JSONArray results = JSON.parseArray(res.getString("results"));
        assertTrue(results.getJSONObject(0).getBooleanValue("matched") && results.getJSONObject(1).getBooleanValue("matched"));
        assertTrue(results.getJSONObject(2).getBooleanValue("appended"));
        File backup = new File(BAK_RECORD, "jvmFileBak/20240101_task5_svc5/catalina.sh.bak");
        assertEquals(backup.getPath(), new File(JSON.parseObject(res.getString("data")).getString("backupPath")).getPath());
        assertEquals(original, read(backup));

        // a second run into the same backup dir whose op fails leaves the first run's changes
        JSONArray bad = new JSONArray();
        bad.add(op("bogus", boundary + "-Xms[^\\s\"]*", "-Xms1g"));
        res = post("JVM_CONFIG", "catalinaPath", catalina.getPath(), "bakDir", bakDir, "ops", bad.toJSONString());
        assertEquals(0, res.getIntValue("status"), res.toJSONString());
        assertEquals("#!/bin/sh\nJAVA_OPTS=\"-Xms512m -Xmx2g -Dkeep=2 -Dnew=3\"\nexec java $JAVA_OPTS\n", read(catalina));

        // rollback of the task: the backup goes back to the catalina.sh the monitor names
        write(new File(BAK_RECORD, "jvmFileBak/20240101_task5_other/catalina.sh.bak"), "x");
        JSONObject servers = new JSONObject();
        servers.put("svc5", catalina.getPath());
        res = post("JVM_CONFIG_ROLLBACK", "taskId", "task5", "servers", servers.toJSONString());
        assertOk(res);
        assertEquals(original, read(catalina));
        JSONArray items = JSON.parseArray(res.getString("data"));
        assertEquals(2, items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            assertEquals("svc5".equals(item.getString("serverName")), item.getBooleanValue("restored"), item.toJSONString());
        }
    }

    private static JSONObject op(String op, String regex, String value) {
        JSONObject o = new JSONObject();
        o.put("op", op);
        o.put("regex", regex);
        o.put("value", value);
        o.put("lineRegex", "^JAVA_OPTS\\s*=\\s*\".*\"$");
        return o;
    }

    @Test
    void osVersionAndFreeDiskInfo() throws Exception {
        JSONObject res = post("getUpOsInfo");
        assertEquals(System.getProperty("os.name"), res.getString("osName"));
        assertEquals(System.getProperty("os.arch"), res.getString("osArch"));

        File install = new File(ROOT, "disk/svc6");
        write(new File(install, "webapps/ROOT/WEB-INF/classes/App.class"), "app");
        write(new File(install, "webapps/ROOT/WEB-INF/classes/sqlupgrade/1.sql"), "select 1");
        res = post("versionExport", "installPath", install.getPath());
        JSONArray files = JSON.parseArray(res.getString("data"));
        assertEquals(1, files.size(), files.toJSONString());
        assertEquals("/WEB-INF/classes/App.class", files.getJSONObject(0).getString("filePath"));
        assertEquals(DigestUtils.md5Hex("app"), files.getJSONObject(0).getString("md5"));

        // EnvCheck's disk checks: the path is made when missing
        File target = new File(ROOT, "disk/migration/target");
        res = post("getFreeDiskSpace", "path", target.getPath());
        assertTrue(target.isDirectory());
        assertTrue(res.getDoubleValue("freeDiskSpace") > 0 && res.getDoubleValue("freeDiskSpace_emonitor") > 0, res.toJSONString());
        assertEquals(UpgradeTestHome.HOME.getAbsolutePath() + File.separator, res.getString("path_emonitor"));

        write(new File(install, "logs/big.log"), new String(new char[64 * 1024]));
        res = post("getOccupiedSpace", "path", install.getPath());
        long kb = res.getLongValue("occupiedSpace");
        // du leaves logs out
        assertTrue(kb > 0 && kb < 64, res.toJSONString());
    }

    /**
     * The upgrade centre's steps for a server on this robot's machine: the package sent to it is
     * unzipped into the server's unzip directory (UNZIP_PACKAGE), and the service's files are backed
     * up under bakRecord before they are overwritten, logs left out (BAK_FILES).
     */
    @Test
    void unzipAndBakFilesBeforeOverwrite() throws Exception {
        File install = new File(ROOT, "unzip/svc7");
        write(new File(install, "webapps/ROOT/WEB-INF/classes/app.properties"), "a=1");
        write(new File(install, "webapps/ROOT/app.log"), "log");
        JSONObject usi = upServerInfo("j7", "svc7", install);
        assertOk(post("checkRobotStatus", "taskId", "t7", "serverId", "j7", "upServerInfo", usi));
        File pg = new File(UpgradeTestHome.HOME, "versionupgrade/uploadpackage/E10_patch_7.zip");
        pg.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(pg))) {
            out.putNextEntry(new java.util.zip.ZipEntry("ecology/svc7/webapps/ROOT/WEB-INF/classes/app.properties"));
            out.write("a=2".getBytes());
        }
        File unzipTemp = new File(install, "versionupgrade/unziptemp");
        write(new File(unzipTemp, "stale.txt"), "stale");
        assertOk(post("UNZIP_PACKAGE", "taskId", "t7", "serverId", "j7", "pgPath", pg.getPath(), "unzipTempPath", unzipTemp.getPath()));
        assertEquals("a=2", read(new File(unzipTemp, "ecology/svc7/webapps/ROOT/WEB-INF/classes/app.properties")));
        assertFalse(new File(unzipTemp, "stale.txt").exists());
        assertEquals(0, post("BAK_FILES", "taskId", "t7", "serverId", "j7").getIntValue("status"));
        assertOk(post("BAK_FILES", "taskId", "t7", "serverId", "j7", "upServerInfo", usi));
        File[] backups = new File(UpgradeTestHome.HOME, "versionupgrade/bakRecord/svc7").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith("_t7"), backups[0].getName());
        assertEquals("a=1", read(new File(backups[0], "webapps/ROOT/WEB-INF/classes/app.properties")));
        assertFalse(new File(backups[0], "webapps/ROOT/app.log").exists());
    }
}
