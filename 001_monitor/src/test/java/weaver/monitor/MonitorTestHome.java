package weaver.monitor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.FileUtils;

import weaver.monitor.bean.MonitorPropertyPlaceholderConfigurer;

/**
 * The monitor home the tests run on: the home the build lays out (src/main/home), copied once a
 * test JVM to a temporary directory, with a little data for the start-up jobs and free ports.
 */
public final class MonitorTestHome {

    private static Path root;

    private MonitorTestHome() {
    }

    public static synchronized Path root() {
        if (root == null) {
            try {
                Path home = Files.createTempDirectory("monitor-home");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(home.toFile())));
                FileUtils.copyDirectory(new File("src/main/home"), home.toFile());
                Path app = home.resolve("app");
                // InitEnv's once-after-restart work, nginx leftovers and an old upgrade zip for it
                Files.write(app.resolve("config/systemSetting.properties"), "restart=1\nsecondPath=/em\n".getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
                // the host's own files stay as they are: no @reboot line in /etc/crontab, no systemd unit
                Files.write(app.resolve("systemSetting.properties"), "restart=1\n".getBytes(StandardCharsets.UTF_8));
                Files.write(home.resolve("package/config/install.properties"), "initService=1\n".getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
                Files.createDirectories(app.resolve("proxy_temp"));
                Files.createDirectories(app.resolve("updateMaster"));
                Files.createFile(app.resolve("updateMaster/old.zip"));
                Files.write(app.resolve("config/esPool.properties"), ("es.ip=127.0.0.1\nes.port=" + freePort() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                System.setProperty("webapp.root", app.toString());
                // the other paths follow webapp.root as at the monitor's start (main)
                MonitorPropertyPlaceholderConfigurer.initSystemProp();
                System.setProperty("core.netty.port", String.valueOf(freePort()));
                System.setProperty("core.scanRule.interval", "500");
                root = home;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return root;
    }

    public static Path app() {
        return root().resolve("app");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
