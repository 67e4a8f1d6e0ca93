package weaver.monitor.rule.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.MonitorApplication;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.JwtUtil;

/**
 * The monitor started in this JVM on a copy of the home the build lays out in
 * ../001_monitor/target/monitor, rules/rule-base included, with free ports. This module's classes
 * are not on the class path (failsafe), so rule-base's classes come from its cluster directory.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@SpringBootTest(classes = MonitorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class RuleBaseMonitor {

    static final Path HOME = home();
    static final int NETTY_PORT = Integer.getInteger("core.netty.port");

    private static Path home() {
        try {
            Path home = Files.createTempDirectory("rule-base-monitor");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(home.toFile())));
            File laidOut = new File("../001_monitor/target/monitor");
            FileUtils.copyDirectory(laidOut, home.toFile(), file -> !file.equals(new File(laidOut, "lib")) && !file.equals(new File(laidOut, "db")));
            // the host's own files stay as they are: no @reboot line in /etc/crontab, no systemd unit
            Files.writeString(home.resolve("app/systemSetting.properties"), "restart=1\n");
            Files.writeString(home.resolve("package/config/install.properties"), "initService=1\n", StandardOpenOption.APPEND);
            TinyCluster.build(home.resolve("rules"));
            System.setProperty("webapp.root", home.resolve("app").toString());
            System.setProperty("configFilePath", home.resolve("app/config").toString());
            System.setProperty("core.netty.port", String.valueOf(freePort()));
            System.setProperty("core.scanRule.interval", "500");
            return home;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A token of a signed-in user, signed with the monitor's key, as the login handlers leave it.
     */
    static String login(String userName) {
        String key = SystemSetting.getProperty(JwtUtil.JWT_KEY_SETTING);
        if (key == null) {
            try {
                JwtUtil.parseJWT("none"); // makes the key
            } catch (Exception expected) {
                key = SystemSetting.getProperty(JwtUtil.JWT_KEY_SETTING);
            }
        }
        String token = Jwts.builder().setSubject(userName).setId(String.valueOf(System.nanoTime()))
                .signWith(SignatureAlgorithm.HS256, Base64.getDecoder().decode(key)).compact();
        MonitorUser user = new MonitorUser("id-" + userName, userName, null, null);
        System.setProperty("login:" + token, JSON.toJSONString(new LoginUser(user, Collections.emptyList())));
        return token;
    }

    static void await(BooleanSupplier condition, int seconds, String what) throws InterruptedException {
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean(), what);
    }
}
