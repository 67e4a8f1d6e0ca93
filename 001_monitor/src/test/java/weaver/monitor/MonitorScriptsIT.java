package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The laid-out home, copied elsewhere and set on free ports, started as its emonitor-master unit
 * starts it: the home's startMonitor.sh run from / with only the unit's JAVA_HOME (jdk_dir), no
 * locale, returns and leaves the monitor answering with its Chinese seeds intact; stopMonitor.sh
 * stops it. The copy counts its first start's crontab line and unit as done, so the host's files
 * stay as they are.
 */
class MonitorScriptsIT {

    @Test
    void theHomesScriptsStartAndStopTheMonitorAsTheUnitRunsThem() throws Exception {
        Path home = Files.createTempDirectory("scripts-monitor");
        File laidOut = new File("target/monitor");
        FileUtils.copyDirectory(laidOut, home.toFile(), file -> !file.equals(new File(laidOut, "rules")) && !file.equals(new File(laidOut, "db")));
        int port = freePort();
        Path core = home.resolve("app/config/core.properties");
        Files.writeString(core, Files.readString(core).replaceAll("(?m)^server\\.port=.*$", "server.port=" + port)
                .replaceAll("(?m)^core\\.netty\\.port=.*$", "core.netty.port=" + freePort()));
        Files.writeString(home.resolve("app/systemSetting.properties"), "restart=1\n");
        Path install = home.resolve("package/config/install.properties");
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(install.toFile())) {
            settings.load(reader);
        }
        Files.writeString(install, "initService=1\n", StandardOpenOption.APPEND);
        try {
            assertEquals(0, run(home, "startMonitor.sh", settings.getProperty("jdk_dir")));
            for (int i = 0; i < 120 && status(port) != 200; i++) {
                Thread.sleep(500);
            }
            assertEquals(200, status(port), "see " + home + "/monitor.out");
        } finally {
            assertEquals(0, run(home, "stopMonitor.sh", null));
        }
        assertTrue(ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").contains("webapp.root=" + home + "/app ")));
        // started without a locale, the monitor read its schema as UTF-8: a seeded Chinese name is intact
        try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + home + "/db/monitordb", "sa", "")) {
            ResultSet name = db.createStatement().executeQuery("select datasourceName from warn_center_datasource where id = 'wr-10'");
            assertTrue(name.next());
            assertEquals("服务器时间偏差", name.getString(1));
        }
        FileUtils.deleteQuietly(home.toFile());
    }

    private static int run(Path home, String script, String javaHome) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(home.resolve(script).toString()).directory(new File("/"));
        builder.environment().clear();
        builder.environment().put("PATH", "/usr/bin:/bin");
        if (javaHome != null) {
            builder.environment().put("JAVA_HOME", javaHome);
        }
        return builder.start().waitFor();
    }

    private static int status(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/system/").openConnection();
            return connection.getResponseCode();
        } catch (IOException e) {
            return 0;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
