package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MonitorPropertyPlaceholderConfigurer;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.ExamineResult;

/**
 * For the rule parts' tests (failsafe, after package): the monitor started in the test JVM on a
 * copy of the home the build lays out in ../001_monitor/target/monitor with its rules/ clusters,
 * on free ports; and a robot started as README starts it, from a copy of ../002_core/target/robot
 * with the server plugin. The part's classes come from its cluster, as in the monitor.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@SpringBootTest(classes = MonitorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class LaidOutMonitor {

    protected static final Path HOME = home();

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected Path robotHome;
    private Process robot;
    protected int robotPort;

    private static Path home() {
        try {
            Path home = Files.createTempDirectory("laid-out-monitor");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(home.toFile())));
            File laidOut = new File("../001_monitor/target/monitor");
            FileUtils.copyDirectory(laidOut, home.toFile(), file -> !file.equals(new File(laidOut, "lib")) && !file.equals(new File(laidOut, "db")));
            // the host's own files stay as they are: no @reboot line in /etc/crontab, no systemd unit
            Files.writeString(home.resolve("app/systemSetting.properties"), "restart=1\n");
            Files.writeString(home.resolve("package/config/install.properties"), "initService=1\n", StandardOpenOption.APPEND);
            System.setProperty("webapp.root", home.resolve("app").toString());
            // the other paths follow webapp.root as at the monitor's start (main)
            MonitorPropertyPlaceholderConfigurer.initSystemProp();
            System.setProperty("core.netty.port", String.valueOf(freePort()));
            System.setProperty("core.scanRule.interval", "500");
            return home;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rewrites a setting of a laid-out cluster's rule.properties before the monitor loads it, e.g. a
     * cron of every two seconds instead of the shipped one.
     */
    protected static void replaceInRuleProperties(String cluster, String from, String to) {
        try {
            Path settings = HOME.resolve("rules/" + cluster + "/rule.properties");
            Files.writeString(settings, Files.readString(settings).replace(from, to));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps the laid-out cluster out of rules/ until dropInCluster, for a cluster whose first load
     * must find the test's rows; call it in the test's static block.
     */
    protected static void holdBackCluster(String cluster) {
        try {
            Files.move(HOME.resolve("rules/" + cluster), HOME.resolve("held-back-" + cluster));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the held-back cluster into rules/, where the monitor's scanner loads it, and waits
     * until it is loaded.
     */
    protected static void dropInCluster(String cluster) throws Exception {
        FileUtils.moveDirectory(HOME.resolve("held-back-" + cluster).toFile(), HOME.resolve("rules/" + cluster).toFile());
        await(() -> RuleRecorder.getInstance().getLatestRule(cluster) != null, 60, cluster + " not loaded");
    }

    /**
     * Starts the Nacos stand-in (stubs/nacos) on a free port, stopped when the JVM ends, and points
     * the setting nacos.addr at it.
     */
    protected static void startNacos() {
        try {
            int port = freePort();
            Process nacos = new ProcessBuilder("../stubs/nacos/nacos", String.valueOf(port)).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(nacos::destroy));
            System.setProperty("nacos.addr", "127.0.0.1:" + port);
            await(() -> nacos("GET", "search=accurate&pageNo=1&pageSize=1") != null, 20, "nacos stand-in not up");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Publishes the config (DEFAULT_GROUP) to the Nacos stand-in.
     */
    protected static void nacosPublish(String dataId, String content) {
        assertTrue("true".equals(nacos("POST", "group=DEFAULT_GROUP&dataId=" + URLEncoder.encode(dataId, StandardCharsets.UTF_8)
                + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8))), "not published: " + dataId);
    }

    /**
     * A config call to the Nacos stand-in (/nacos/v1/cs/configs with the url-encoded form); its
     * answer, null when it does not answer or answers an error.
     */
    protected static String nacos(String method, String form) {
        try {
            boolean post = "POST".equals(method);
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest
                    .newBuilder(URI.create("http://" + System.getProperty("nacos.addr") + "/nacos/v1/cs/configs" + (post ? "" : "?" + form)))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .method(method, post ? HttpRequest.BodyPublishers.ofString(form) : HttpRequest.BodyPublishers.noBody())
                    .build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * A free port below the system's ephemeral range, so that no outgoing connection takes it
     * while a robot that keeps it is restarted.
     */
    protected static int freePort() throws IOException {
        for (int i = 0; ; i++) {
            try (ServerSocket socket = new ServerSocket(20000 + java.util.concurrent.ThreadLocalRandom.current().nextInt(12000))) {
                return socket.getLocalPort();
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
            }
        }
    }

    protected static void await(BooleanSupplier condition, int seconds, String what) throws InterruptedException {
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Waits until the scanner has loaded the cluster, then runs the examine rule as the
     * inspection screen does.
     */
    protected static ExamineResult examine(String cluster, String rule) throws InterruptedException {
        // the cluster is recorded a moment before its examine rules are registered
        ExamineResult[] result = new ExamineResult[1];
        await(() -> (result[0] = RuleRecorder.getInstance().processExamine(rule, new HashMap<>())) != null, 60, cluster + " not loaded");
        return result[0];
    }

    /**
     * Starts the robot (its java command behind prefix, e.g. faketime) on its home, made on the
     * first start, and returns its ip once it has joined. The monitor's own address is 127.0.0.1,
     * so the robot (on this host's intranet address) is a machine of its own.
     */
    protected String startRobot(String... prefix) throws Exception {
        if (robotHome == null) {
            assertTrue(MonitorSettingManager.getInstance().setLocalIp(monitorIp(), true));
            robotHome = Files.createTempDirectory("laid-out-robot");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(robotHome.toFile())));
            File laidOut = new File("../002_core/target/robot");
            FileUtils.copyDirectory(new File(laidOut, "lib"), robotHome.resolve("lib").toFile());
            FileUtils.copyDirectory(new File(laidOut, "conf"), robotHome.resolve("conf").toFile());
            FileUtils.copyDirectory(new File(laidOut, "bin"), robotHome.resolve("bin").toFile());
            FileUtils.copyFileToDirectory(new File(laidOut, "stop.sh"), robotHome.toFile());
            for (String plugin : robotPlugins()) {
                FileUtils.copyDirectory(new File(laidOut, "plugins/" + plugin), robotHome.resolve("plugins/" + plugin).toFile());
            }
            robotPort = freePort();
            Path settings = robotHome.resolve("conf/robot.properties");
            Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^(server\\.port|netty\\.host|netty\\.port)=.*$", "")
                    + "\nserver.port=" + robotPort + "\nnetty.host=127.0.0.1\nnetty.port=" + System.getProperty("core.netty.port") + "\n");
            // the crontab steps of a first start count as done: /etc/crontab stays as it is
            Files.writeString(robotHome.resolve("conf/systemSetting.properties"),
                    "restart=1\nsplitConcatenatedReboot=1\ncorrectCrontabDuplicates=1\ncorrectStartupNohup=1\ncorrectCrontabAppPath=1\n");
        }
        List<String> command = new ArrayList<>(Arrays.asList(prefix));
        command.addAll(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmonitor.home=" + robotHome, "-cp", robotHome.resolve("lib") + "/*", "weaver.monitor.robot.core.MonitorRobot"));
        robot = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(robotHome.resolve("robot.log").toFile())).start();
        String[] ip = new String[1];
        await(() -> {
            List<String> ips = jdbcTemplate.queryForList("select ip from monitoragent where ID like ? and monitorstatus = 1", String.class,
                    "%:" + robotPort + "/robot");
            ip[0] = ips.isEmpty() ? null : ips.get(0);
            return ip[0] != null || !robot.isAlive();
        }, 120, "robot did not join");
        assertNotNull(ip[0], this::robotLog);
        return ip[0];
    }

    /**
     * The plugins of the robot's home (the server plugin; a test whose job goes through another
     * plugin adds it).
     */
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server"};
    }

    /**
     * The monitor's own address, set before the robot's first start: 127.0.0.1, so that the robot
     * (on this host's intranet address) is a machine of its own. A test whose robot is the one of
     * the monitor's own machine gives the robot's address instead.
     */
    protected String monitorIp() {
        return "127.0.0.1";
    }

    /**
     * Stops the robot (and its java behind a prefix) and waits until the monitor has seen it go.
     */
    @AfterAll
    protected void stopRobot() throws Exception {
        if (robot != null && robot.isAlive()) {
            for (ProcessHandle process : (Iterable<ProcessHandle>) () -> Stream.concat(robot.descendants(), Stream.of(robot.toHandle())).iterator()) {
                process.destroy();
                process.onExit().get(10, TimeUnit.SECONDS);
            }
            await(() -> jdbcTemplate.queryForList("select ip from monitoragent where ID like ? and monitorstatus = 1", String.class,
                    "%:" + robotPort + "/robot").isEmpty(), 60, "robot still joined");
        }
    }

    protected String robotLog() {
        try {
            return "robot log: " + Files.readString(robotHome.resolve("robot.log"));
        } catch (IOException e) {
            return e.toString();
        }
    }
}
