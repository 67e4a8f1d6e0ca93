package weaver.monitor.robot.e10;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.MachineInfo;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;

/**
 * One robot home per test JVM (monitor.home is read once): the robot's conf/, crontab steps marked
 * done, and the e10 plugin directory as the build laid it out. Requests are posted as the monitor
 * posts them: every field AES encrypted with the salt.
 */
final class E10TestHome {

    static final String SALT = "e10-test-salt";
    static final String PLUGIN_ID = "e-monitor-robot-e10";
    /** everything the tests write, removed when the JVM ends; it also holds the installs the tests lay out */
    static final File ROOT;
    static final File HOME;

    static {
        try {
            ROOT = Files.createTempDirectory("e10-it").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(ROOT)));
            HOME = new File(ROOT, "robot");
            FileUtils.copyDirectory(new File("../002_core/target/robot/conf"), new File(HOME, "conf"));
            int unusedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                unusedPort = socket.getLocalPort();
            }
            File conf = new File(HOME, "conf");
            FileUtils.writeStringToFile(new File(conf, "robot.properties"), "weaver.monitor.robot.salt=" + SALT
                    + "\nnetty.host=127.0.0.1\nnetty.port=" + unusedPort + "\nmidType=tomcat\n", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(conf, "systemSetting.properties"), "restart=1\nsplitConcatenatedReboot=1\n"
                    + "correctCrontabDuplicates=1\ncorrectStartupNohup=1\ncorrectCrontabAppPath=1\n", StandardCharsets.UTF_8);
            FileUtils.copyDirectory(new File("../002_core/target/robot/plugins/" + PLUGIN_ID), new File(HOME, "plugins/" + PLUGIN_ID));
            System.setProperty("monitor.home", HOME.getAbsolutePath());
            System.setProperty("webapp.root", HOME.getAbsolutePath());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private E10TestHome() {
    }

    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(SALT.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** POST robot of the e10 plugin's action with its parameters given as name, value, ... */
    static JSONObject post(TestRestTemplate rest, String action, String... params) throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("pluginId", encrypt(PLUGIN_ID));
        body.put("action", encrypt(action));
        for (int i = 0; i < params.length; i += 2) {
            body.put(params[i], encrypt(params[i + 1]));
        }
        return postRaw(rest, JSON.toJSONString(body));
    }

    static JSONObject postRaw(TestRestTemplate rest, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject("/robot", new HttpEntity<>(body, headers), String.class));
    }

    /** a class of the e10 plugin as the robot loaded it */
    static Class<?> pluginClass(String name) throws ClassNotFoundException {
        return LoaderRobotClassLoaderContainer.getInstance().get(PLUGIN_ID).getUrlClassLoader().loadClass(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T pluginStatic(String className, String field) throws Exception {
        return (T) pluginClass(className).getField(field).get(null);
    }

    /** a service as the robot's scan records it */
    static ServerInfo putServer(String id, String name, String type, String ip, String port, File installPath) {
        ServerInfo info = ServerInfo.builder().id(id).serverName(name).servertype(type).serverport(port)
                .machineInfo(new MachineInfo(ip)).serverDir(installPath.getAbsolutePath())
                .installPath(installPath.getAbsolutePath()).build();
        ServerInfoManager.getInstance().putServerInfo(info);
        return info;
    }

    static File write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
