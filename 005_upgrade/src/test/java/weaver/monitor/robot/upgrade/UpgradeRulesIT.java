package weaver.monitor.robot.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.ROOT;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.read;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.upServerInfo;
import static weaver.monitor.robot.upgrade.UpgradeTestHome.write;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import weaver.monitor.robot.core.MonitorRobot;

/**
 * The rules, branches and error paths the upgrade jobs rest on, through POST robot.
 */
@SpringBootTest(classes = MonitorRobot.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UpgradeRulesIT {

    static {
        UpgradeTestHome.HOME.getName();
    }

    @Autowired
    private TestRestTemplate rest;

    private JSONObject post(String action, Object... keyValues) throws Exception {
        return UpgradeTestHome.post(rest, action, keyValues);
    }

    private static void assertFails(JSONObject res, String message) {
        assertEquals(0, res.getIntValue("status"), res.toJSONString());
        assertTrue(res.getString("message").contains(message), res.getString("message"));
    }

    @Test
    void actionsRouteByTheirPrefix() throws Exception {
        String os = System.getProperty("os.name");
        assertEquals(os, post("cloudGetUpOsInfo").getString("osName"));
        assertEquals(os, post("toolupgrade_getUpOsInfo").getString("osName"));
        // the executor's method name, as the cloud and tool forms give it, reaches the upper-case actions
        assertFails(post("cloudJvmConfigQuery"), "参数 catalinaPath 不能为空");
        assertFails(post("toolupgrade_unzipPackage"), "未找到需要解压的升级包");
        JSONObject res = post("noSuchAction");
        assertFails(res, "不支持的升级操作：noSuchAction");
        assertEquals("1.0.8.11.16", res.getString("toolVersion"));
        // an action that is not the monitor's AES decrypts to nothing
        JSONObject plain = new JSONObject();
        plain.put("pluginId", UpgradeTestHome.encrypt(UpgradeTestHome.PLUGIN_ID));
        plain.put("action", "getUpOsInfo");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String body = rest.postForObject("/robot", new HttpEntity<>(plain.toJSONString(), headers), String.class);
        assertFails(JSONObject.parseObject(body), "不支持的升级操作：");
    }

    @Test
    void upProcessRules() throws Exception {
        // only checkRobotStatus opens a process; cloud and tool actions are not checked
        assertFails(post("getUpOsInfo", "taskId", "r1", "serverId", "rs1"), "升级进程已经丢失");
        assertEquals(1, post("cloudGetUpOsInfo", "taskId", "r1", "serverId", "rs1").getIntValue("status"));
        assertEquals(1, post("checkRobotStatus", "taskId", "r1", "serverId", "rs1").getIntValue("status"));
        assertEquals(1, post("getUpOsInfo", "taskId", "r1", "serverId", "rs1").getIntValue("status"));
        // a process per server: another server joins the same task, another task waits
        assertEquals(1, post("checkRobotStatus", "taskId", "r1", "serverId", "rs2").getIntValue("status"));
        assertFails(post("checkRobotStatus", "taskId", "r2", "serverId", "rs2"), "任务号为:r1,serverId:rs2");
        assertFails(post("clearUpTask"), "未获取到升级任务号");
        assertEquals(1, post("clearUpTask", "taskId", "r1", "serverId", "rs2").getIntValue("status"));
        assertFails(post("getUpOsInfo", "taskId", "r1", "serverId", "rs1"), "升级进程已经丢失");
        assertEquals(1, post("checkRobotStatus", "taskId", "r2", "serverId", "rs2").getIntValue("status"));
    }

    @Test
    void filesAndBackupsErrorPaths() throws Exception {
        File dir = new File(ROOT, "rules/files");
        assertFails(post("moveFile", "fromFile", new File(dir, "missing").getPath(), "toFile", new File(dir, "to").getPath()), "文件移动出现异常");
        File plainFile = write(new File(dir, "plain"), "p");
        assertFails(post("moveFileToDirectory", "filePath", plainFile.getPath(), "toDirectory", plainFile.getPath()), "目标目录不可写或无效");
        assertFails(post("readTxtFileContent", "txtFilePath", new File(dir, "missing.txt").getPath()), "不存在");
        assertFails(post("restoreBakupFile", "bakPath", new File(dir, "noBackup").getPath(), "serverInstallPath", dir.getPath(),
                "projectName", "weaver-x", "skipCurrentBackupBeforeRestore", "true"), "需要还原的备份文件不存在");
        assertEquals(1, post("clearBakupFiles", "installPath", new File(dir, "noBackup").getPath()).getIntValue("status"));
        assertFails(post("cleanupBackupSpace", "bakupPath", dir.getPath()), "执行异常");

        // a package of another size is not kept
        File upload = new File(UpgradeTestHome.HOME, "versionupgrade/uploadpackage");
        write(new File(upload, "p2.wes"), "12345");
        write(new File(upload, "p2.zip"), "z");
        JSONObject res = post("checkPgExsit", "pgName", "p2.wes", "pgLength", "9");
        assertEquals("0", res.getString("pgExsit"));
        assertFalse(new File(upload, "p2.wes").exists() || new File(upload, "p2.zip").exists());

        // backups within the limit stay
        File backups = write(new File(ROOT, "rules/bak/svc/svc_20240101.zip"), "zip").getParentFile().getParentFile();
        assertEquals(1, post("cleanupBackupSpace", "bakupPath", backups.getPath(), "maxOccupiedSpaceKb", "10", "totalNeedBackupSpace", "1").getIntValue("status"));
        assertTrue(new File(backups, "svc/svc_20240101.zip").exists());

        File conf = write(new File(ROOT, "rules/patch.conf"), "a=1");
        res = post("patchTextFileWithBackup", "filePath", conf.getPath(), "replacements", "[{\"from\":\"b\",\"to\":\"c\"}]", "skipIfUnchanged", "1");
        assertEquals("无需修改，已跳过", res.getString("message"));
        assertFails(post("patchTextFileWithBackup", "filePath", new File(dir, "none.conf").getPath()), "目标文件不存在");
    }

    @Test
    void nginxRulesAndErrors() throws Exception {
        File conf = write(new File(ROOT, "rules/nginx/nginx.conf"), "events {}\n");
        assertFails(post("syncNginxConfig", "ngConfigPath", conf.getPath(), "nginxConfigContent", "location /a {}"), "执行异常");
        assertEquals("events {}\n", read(conf));
        assertFails(post("syncNginxConfig", "ngConfigPath", new File(conf.getParent(), "none.conf").getPath(), "nginxConfigContent", "location /a {}"),
                "本地同步 Nginx 配置失败");
        // without http block, the first non-ssl server takes the locations
        write(conf, "server {\n    listen 80;\n    location /a {\n        return 200;\n    }\n}\n");
        assertEquals(1, post("syncNginxConfig", "ngConfigPath", conf.getPath(), "nginxConfigContent", "location /a {\n    return 204;\n}").getIntValue("status"));
        assertEquals("server {\n    listen 80;\n    location /a {\n    return 204;\n}\n}\n", read(conf));

        // addNginxConfig wants the service's info, a clean absolute path and a front.conf with a location
        assertFails(post("addNginxConfig", "serverId", "none"), "未找到前端nginx配置所需的服务信息");
        assertFails(post("addNginxConfig", "serverId", "n1", "upServerInfo", upServerInfo("n1", "e10-front", new File(ROOT, "rules/a;b/front"))),
                "服务安装路径不合法");
        File front = new File(ROOT, "rules/nginx2/front");
        assertFails(post("addNginxConfig", "serverId", "n2", "upServerInfo", upServerInfo("n2", "e10-front", front)), "不存在");
        write(new File(front.getParentFile(), "conf.d/front.conf"), "server {\n    listen 80;\n}\n");
        assertFails(post("addNginxConfig", "serverId", "n2", "upServerInfo", upServerInfo("n2", "e10-front", front)), "未能找到 location 块");
    }

    @Test
    void jvmConfigErrorsRollBack() throws Exception {
        String original = "JAVA_OPTS=\"-Xmx1g\"\n";
        File catalina = write(new File(ROOT, "rules/jvm/bin/catalina.sh"), original);
        String ops = "[{\"op\":\"upsert\",\"regex\":\"-Xmx\\\\S*\",\"value\":\"-Xmx4g\"},{\"op\":\"rename\"}]";
        assertFails(post("JVM_CONFIG", "catalinaPath", catalina.getPath(), "bakDir", "jvmFileBak/20240101_r5_jvm/", "ops", ops), "已回滚");
        assertEquals(original, read(catalina));
        assertFails(post("JVM_CONFIG", "catalinaPath", catalina.getPath(), "ops", "[]"), "参数 ops 不能为空");
        assertFails(post("JVM_CONFIG", "catalinaPath", catalina.getPath() + ".none", "ops", ops), "catalina.sh不存在");
        assertFails(post("JVM_CONFIG_QUERY"), "参数 catalinaPath 不能为空");
        assertFails(post("JVM_CONFIG_ROLLBACK", "taskId", "r5"), "参数 taskId/servers 不能为空");
        // a task's backup without its file is reported, not restored
        new File(UpgradeTestHome.HOME, "versionupgrade/bakRecord/jvmFileBak/20240101_r6_jvm").mkdirs();
        JSONObject res = post("JVM_CONFIG_ROLLBACK", "taskId", "r6", "servers", "{\"jvm\":\"" + catalina.getPath() + "\"}");
        assertTrue(res.getString("data").contains("备份文件不存在"), res.toJSONString());
    }
}
