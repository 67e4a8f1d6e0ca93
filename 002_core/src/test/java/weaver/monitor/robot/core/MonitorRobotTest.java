package weaver.monitor.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.robot.core.base.ScanAppRule;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoader;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.util.IPUtil;

/**
 * The robot started as MonitorRobot starts it, in a test home (RobotTestHome).
 */
@SpringBootTest(classes = MonitorRobot.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MonitorRobotTest {

    static {
        RobotTestHome.HOME.getName();
    }

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    private JSONObject postRobot(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject("/robot", new HttpEntity<>(body, headers), String.class));
    }

    private JSONObject callPlugin(String action) throws Exception {
        return postRobot("{\"pluginId\":\"" + RobotTestHome.encrypt(RobotTestHome.PLUGIN_ID) + "\",\"action\":\"" + action + "\"}");
    }

    @Test
    void logsInToTheMonitorOnceItIsUp() throws Exception {
        // the stand-in monitor comes up after the robot, whose first connects failed
        LoginPacket login = RobotTestHome.monitorLogin();
        assertEquals(IPUtil.getInnerIp(), login.getIp());
        assertEquals(IPUtil.getInnerIp() + ":" + port + "/robot", login.getMonitorId());
        assertEquals(RobotTestHome.HOME.getAbsolutePath(), login.getRobotPath());
    }

    @Test
    void postRobotDispatchesTheDecryptedPluginId() throws Exception {
        JSONObject result = callPlugin("echo");
        assertEquals(1, result.getIntValue("status"));
        assertEquals("echo", result.getJSONObject("data").getString("action"));
    }

    @Test
    void postRobotAnswersFailures() throws Exception {
        assertEquals("request is null error", postRobot("").getString("msg"));
        assertEquals("AESCoder.decrypt pluginId error", postRobot("{\"pluginId\":\"" + RobotTestHome.PLUGIN_ID + "\"}").getString("msg"));
        assertEquals("no plugin", postRobot("{\"pluginId\":\"" + RobotTestHome.encrypt("no-such-plugin") + "\"}").getString("msg"));
    }

    @Test
    void httpEndpoints() {
        assertEquals("V1.0.0", JSON.parseObject(rest.getForObject("/version.json", String.class)).getString("message"));
        JSONObject health = JSON.parseObject(rest.getForObject("/robotHttpHealth.json", String.class));
        assertEquals("robotHttpHealthTest", health.getJSONObject("data").getString("action"));
        JSONObject markOff = JSON.parseObject(rest.getForObject("/nettyMarkOff.json", String.class));
        assertEquals(IPUtil.getInnerIp(), markOff.getString("innerIp"));
        assertEquals("", markOff.getString("nettyMarkOff"));

        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource("package".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "robot-package.zip";
            }
        });
        String upload = rest.postForObject("/cu/uploadFile/updateMasterAndAgentPackage.json", form, String.class);
        assertEquals("success", JSON.parseObject(upload).getString("message"));
        assertTrue(new File(RobotTestHome.HOME, "upgrade/robot-package.zip").isFile());
    }

    @Test
    void versionIsTheHighestOfTheVersionFiles() throws Exception {
        File nine = new File(RobotTestHome.HOME, "conf/version/V9.0.0");
        File ten = new File(RobotTestHome.HOME, "conf/version/V10.0.0");
        try {
            FileUtils.touch(nine);
            FileUtils.touch(ten);
            assertEquals("V10.0.0", JSON.parseObject(rest.getForObject("/version.json", String.class)).getString("message"));
        } finally {
            FileUtils.deleteQuietly(nine);
            FileUtils.deleteQuietly(ten);
        }
    }

    @Test
    void pluginsLoadAtStartAndReloadWhenTheirDirectoryChanges() throws Exception {
        LoaderRobotClassLoader loaded = LoaderRobotClassLoaderContainer.getInstance().getConainter().get(RobotTestHome.PLUGIN_ID);
        assertEquals("1", System.getProperty("robottest.init.1"));

        RobotTestHome.writePluginJar("2");
        assertEquals("2", callPlugin("echo").getJSONObject("data").getString("version"));
        assertEquals("1", System.getProperty("robottest.clear.1"));
        assertEquals("1", System.getProperty("robottest.init.2"));
        assertNotSame(loaded, LoaderRobotClassLoaderContainer.getInstance().getConainter().get(RobotTestHome.PLUGIN_ID));
    }

    @Test
    void scanFindsAServiceWritesEnvAndSendsItToTheMonitor() throws Exception {
        RobotTestHome.monitorLogin();
        File tomcat = new File(RobotTestHome.ROOT, "tomcat");
        FileUtils.writeStringToFile(new File(tomcat, "conf/server.xml"),
                "<Server><Connector port=\"18080\" protocol=\"HTTP/1.1\"/></Server>", StandardCharsets.UTF_8);
        Process process = RobotTestHome.startFakeTomcat(tomcat);
        try {
            new ScanAppRule().process();
            String dir = tomcat.getAbsolutePath();
            DataPacket sent = RobotTestHome.await(DataPacket.class,
                    p -> "RobotScanServerInfoHandler".equals(p.getAction()) && String.valueOf(p.getBody()).contains(dir));
            assertEquals("base", sent.getRule());
            assertEquals(IPUtil.getInnerIp(), sent.getIp());
            String env = FileUtils.readFileToString(new File(RobotTestHome.HOME, "conf/env.properties"), StandardCharsets.UTF_8);
            assertTrue(env.contains("serverInfo_" + IPUtil.getInnerIp() + "_18080_" + tomcat.getName()), env);
        } finally {
            process.destroy();
        }
    }
}
