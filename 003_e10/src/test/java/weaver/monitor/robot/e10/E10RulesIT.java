package weaver.monitor.robot.e10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.e10.E10PluginIT.entries;
import static weaver.monitor.robot.e10.E10PluginIT.sorted;
import static weaver.monitor.robot.e10.E10TestHome.post;
import static weaver.monitor.robot.e10.E10TestHome.read;
import static weaver.monitor.robot.e10.E10TestHome.write;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.robot.core.MonitorRobot;

/**
 * Rules, branches and error paths of the e10 plugin's actions, through POST robot.
 */
@SpringBootTest(classes = MonitorRobot.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class E10RulesIT {

    static {
        E10TestHome.HOME.getName();
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    void requestErrors() throws Exception {
        // only the robot's own health check comes unencrypted
        JSONObject health = E10TestHome.postRaw(rest, "{\"pluginId\":\"" + E10TestHome.encrypt(E10TestHome.PLUGIN_ID)
                + "\",\"action\":\"robotHttpHealthTest\"}");
        assertEquals(200, health.getIntValue("code"));
        JSONObject plain = E10TestHome.postRaw(rest, "{\"pluginId\":\"" + E10TestHome.encrypt(E10TestHome.PLUGIN_ID)
                + "\",\"action\":\"robotIpChange\"}");
        assertEquals("decrypt action error", plain.getString("msg"));
        assertEquals("Please set the action parameter", post(rest, "").getString("msg"));
        assertEquals("The Action : packAll is not supported", post(rest, "packAll").getString("msg"));
        JSONObject stage = post(rest, "robotIpChange", "stage", "merge", "bakId", "e1");
        assertEquals(0, stage.getIntValue("status"));
        assertEquals("The stage : merge is not supported", stage.getString("msg"));
        JSONObject noMap = post(rest, "robotIpChange", "stage", "change", "bakId", "e1", "changeIpMap", " :x,bad");
        assertEquals("未获取到 IP 变更映射关系", noMap.getString("msg"));
        JSONObject noBackup = post(rest, "robotIpChange", "stage", "rollback", "bakId", "never-backed-up");
        assertEquals(0, noBackup.getIntValue("status"));
        assertTrue(noBackup.getString("msg").startsWith("代理节点找不到备份目录"));
    }

    @Test
    void ipChangeReplacesEveryPairAndSkipsWhatIsNotThere() throws Exception {
        File servers = new File(E10TestHome.ROOT, "rules-ipchange");
        File regist = write(new File(servers, "weaver-gateway/script/regist.sh"), "a=127.0.50.1 b=127.0.51.1 c=127.0.52.1\n");
        File nginxConf = write(new File(servers, "nginx/conf.d/sub/e10.conf"), "server 127.0.50.1;\n");
        File nginxLog = write(new File(servers, "nginx/conf.d/access.log"), "127.0.50.1 GET /\n");
        // entries without a path, and services without any of the files, are passed over
        String serverJson = "[{\"name\":\"weaver-gateway\",\"path\":\"" + regist.getParentFile().getParent()
                + "\"},{\"name\":\"nginx\",\"path\":\"" + new File(servers, "nginx") + "\"},{\"name\":\"nopath\"},"
                + "{\"name\":\"e10-other\",\"path\":\"" + new File(servers, "missing") + "\"}]";
        Path hosts = Paths.get("/etc/hosts");
        byte[] machineHosts = Files.readAllBytes(hosts);
        try {
            JSONObject change = post(rest, "robotIpChange", "stage", "change", "bakId", "rules-1", "serverJson", serverJson,
                    "changeIpMap", "127.0.50.1:127.0.60.1,bad,127.0.51.1:127.0.61.1");
            assertEquals(1, change.getIntValue("status"), change.toJSONString());
            assertEquals("a=127.0.60.1 b=127.0.61.1 c=127.0.52.1\n", read(regist));
            assertEquals("server 127.0.60.1;\n", read(nginxConf));
            assertEquals("127.0.50.1 GET /\n", read(nginxLog));
            assertEquals(new String(machineHosts), new String(Files.readAllBytes(hosts)));
            // a service list that is no JSON array changes only the robot's own files
            JSONObject broken = post(rest, "robotIpChange", "stage", "change", "bakId", "rules-2", "serverJson", "{oops",
                    "changeIpMap", "127.0.60.1:127.0.70.1");
            assertEquals(1, broken.getIntValue("status"));
            assertEquals("server 127.0.60.1;\n", read(nginxConf));
        } finally {
            Files.write(hosts, machineHosts);
        }
    }

    @Test
    void migrationPackingRules() throws Exception {
        String ip = "127.0.40.2";
        File installs = new File(E10TestHome.ROOT, "rules-install");
        File node1 = new File(installs, "node1/weaver-file");
        write(new File(node1, "webapps/ROOT/a.jsp"), "a");
        write(new File(installs, "node2/weaver-file/webapps/ROOT/a.jsp"), "a");
        write(new File(installs, "kafka/config/server.properties"), "kafka");
        E10TestHome.putServer("rules-file1", "weaver-file", "E10_MICRO", ip, "8001", node1);
        E10TestHome.putServer("rules-file2", "weaver-file", "E10_MICRO", ip, "8002", new File(installs, "node2/weaver-file"));
        E10TestHome.putServer("rules-kafka", "kafka", "E10_MICRO", ip, "9092", new File(installs, "kafka"));
        File dir = new File(E10TestHome.HOME, "migration/rules-1");

        // a service already packed is not packed again; a value not starting with "," clears the list
        post(rest, "alreadyPackServer", "alreadyPackServer", ",weaver-file,weaver-other");
        assertEquals(1, pack(ip, "rules-1").getIntValue("status"));
        assertEquals(Collections.emptyList(), sorted(dir.list()));
        JSONObject cleared = post(rest, "alreadyPackServer", "alreadyPackServer", ",");
        assertEquals("[]", String.valueOf(cleared.get("data")));
        // one package for the nodes of a service; kafka/zookeeper/elk installs are not packed
        assertEquals(1, pack(ip, "rules-1").getIntValue("status"));
        String[] zips = dir.list();
        assertEquals(1, zips.length);
        assertTrue(zips[0].matches("127\\.0\\.40\\.2_800[12]_weaver-file\\.zip"), zips[0]);
        assertEquals(Arrays.asList("weaver-file/webapps/ROOT/a.jsp"), entries(new File(dir, zips[0])));
        // no services recorded for the IP: nothing to pack, still a success
        assertEquals(1, pack("127.0.40.3", "rules-empty").getIntValue("status"));

        File nacos = new File(installs, "nacos/conf");
        write(new File(nacos, "application.properties"), "server.port=8848");
        JSONObject e10Nacos = post(rest, "migrationStandAloneNacos", "sourceNacosPath", nacos.getPath(), "migration_uuid", "rules-2", "servername", "E10");
        assertEquals(new File(E10TestHome.HOME, "migration/rules-2/nacosData.zip").getPath(), e10Nacos.getString("data"));
        assertEquals(Arrays.asList("conf/application.properties"), entries(new File(e10Nacos.getString("data"))));
        JSONObject otherNacos = post(rest, "migrationStandAloneNacos", "sourceNacosPath", nacos.getPath(), "migration_uuid", "rules-2", "servername", "crm");
        assertTrue(new File(otherNacos.getString("data")).getName().equals("nacosData_crm.zip"));
        JSONObject noNacos = post(rest, "migrationStandAloneNacos", "sourceNacosPath", new File(installs, "none").getPath(), "migration_uuid", "rules-2", "servername", "E10");
        assertEquals(0, noNacos.getIntValue("status"));

        // the JDK goes only into a migration folder that exists; the nginx config makes its folder
        File jdk = write(new File(installs, "jdk17/release"), "JAVA_VERSION=\"17\"").getParentFile();
        assertEquals(0, post(rest, "packageJDK17", "jdk17Path", jdk.getPath(), "migration_uuid", "rules-3").getIntValue("status"));
        JSONObject nginxConf = post(rest, "packageNginxConfigDir", "nginxConfigDir", nacos.getPath(), "migration_uuid", "rules-3");
        assertEquals("sourceNnginxConfig.zip", new File(nginxConf.getString("data")).getName());
        JSONObject jdkZip = post(rest, "packageJDK17", "jdk17Path", jdk.getPath(), "migration_uuid", "rules-3");
        assertEquals(Arrays.asList("jdk17/release"), entries(new File(jdkZip.getString("data"))));
        assertEquals(0, post(rest, "checkZipFileExist", "checkFilePath", new File(dir, "none.zip").getPath()).getIntValue("status"));

        // config backups: the config center's files, application.properties for intunifyauth
        File service = new File(installs, "weaver-hr");
        write(new File(service, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/db.properties"), "db=1");
        JSONObject bak = post(rest, "bakupReplaceConfig", "installPath", service.getPath(), "serverName", "weaver-hr", "dataStr", "d1");
        assertEquals(new File(E10TestHome.HOME, "migration/BakDBSouce/d1/source/weaver-hr.zip").getPath(), bak.getString("data"));
        assertEquals(Arrays.asList("weaver-hr/db.properties"), entries(new File(bak.getString("data"))));
        File auth = new File(installs, "auth");
        write(new File(auth, "webapps/ROOT/WEB-INF/classes/application.properties"), "auth=1");
        JSONObject authBak = post(rest, "bakupReplaceConfig", "installPath", auth.getPath(), "serverName", "weaver-intunifyauth-backserver", "dataStr", "d1");
        assertEquals(Arrays.asList("weaver-intunifyauth-backserver/application.properties"), entries(new File(authBak.getString("data"))));
        JSONObject noConfig = post(rest, "bakupReplaceConfig", "installPath", new File(installs, "none").getPath(), "serverName", "weaver-x", "dataStr", "d1");
        assertEquals(0, noConfig.getIntValue("status"));
        assertFalse(new File(E10TestHome.HOME, "migration/BakDBSouce/d1/source/weaver-x.zip").exists());
    }

    private JSONObject pack(String ip, String uuid) throws Exception {
        return post(rest, "migrationZipByIp", "ip", ip, "migration_uuid", uuid, "xc_robot_serverInstallStr", "", "IMMigraitonFlag", "true");
    }
}
