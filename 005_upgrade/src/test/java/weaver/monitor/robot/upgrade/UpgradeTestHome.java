package weaver.monitor.robot.upgrade;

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

/**
 * One robot home per test JVM (monitor.home is read once): ROOT/robot with the shipped conf/ and
 * this plugin's laid-out directory; the plugin's versionupgrade/ lies in the home, the install
 * trees that the tests lay out in ROOT.
 */
final class UpgradeTestHome {

    static final String SALT = "upgrade-test-salt";
    static final String PLUGIN_ID = "e-monitor-robot-upgrade";
    static final File ROOT;
    static final File HOME;
    static final File BAK_RECORD;

    static {
        try {
            ROOT = Files.createTempDirectory("upgrade-test").toFile().getCanonicalFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(ROOT)));
            HOME = new File(ROOT, "robot");
            BAK_RECORD = new File(HOME, "versionupgrade/bakRecord");
            FileUtils.copyDirectory(new File("../002_core/src/main/home/conf"), new File(HOME, "conf"));
            int unusedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                unusedPort = socket.getLocalPort();
            }
            write(new File(HOME, "conf/robot.properties"), "weaver.monitor.robot.salt=" + SALT
                    + "\nnetty.host=127.0.0.1\nnetty.port=" + unusedPort + "\nmidType=tomcat\n");
            // DockerConfig's /etc/crontab steps count as done
            write(new File(HOME, "conf/systemSetting.properties"), "restart=1\nsplitConcatenatedReboot=1\n"
                    + "correctCrontabDuplicates=1\ncorrectStartupNohup=1\ncorrectCrontabAppPath=1\n");
            FileUtils.copyDirectory(new File("../002_core/target/robot/plugins/" + PLUGIN_ID), new File(HOME, "plugins/" + PLUGIN_ID));
            System.setProperty("monitor.home", HOME.getAbsolutePath());
            System.setProperty("webapp.root", HOME.getAbsolutePath());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UpgradeTestHome() {
    }

    static File write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * POST robot as the monitor's HttpClient.doPostSecurity does: action, pluginId and every
     * parameter (a non-string as JSON) AES encrypted with the MD5 of the salt, Base64 encoded.
     */
    static JSONObject post(TestRestTemplate rest, String action, Object... keyValues) throws Exception {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        data.put("action", action);
        data.put("pluginId", PLUGIN_ID);
        JSONObject body = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            body.put(entry.getKey(), encrypt(value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject("/robot", new HttpEntity<>(body.toJSONString(), headers), String.class));
    }

    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(SALT.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The monitor's upServerInfo.toJSONObject() of a service on this machine.
     */
    static JSONObject upServerInfo(String serverId, String serverName, File installPath) {
        JSONObject machine = new JSONObject();
        machine.put("id", "m1");
        machine.put("ip", "127.0.0.1");
        JSONObject usi = new JSONObject();
        usi.put("serverId", serverId);
        usi.put("serverName", serverName);
        usi.put("installPath", installPath.getAbsolutePath());
        usi.put("machineInfo", machine);
        return usi;
    }
}
