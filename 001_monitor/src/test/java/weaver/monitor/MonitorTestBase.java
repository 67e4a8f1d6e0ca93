package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MonitorSettingManager;

/**
 * The started monitor, one for all test classes: its home is MonitorTestHome, its ports free ones.
 * One test instance a class, so @BeforeAll methods can use the monitor.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@SpringBootTest(classes = MonitorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class MonitorTestBase {

    static {
        MonitorTestHome.root();
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected static String login(String userName) {
        return TestLogin.login(userName);
    }

    protected static void setting(MonitorSettingManager.MonitorSettingsName name, String value) {
        assertTrue(MonitorSettingManager.getInstance().setSetting(name, value));
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /**
     * The token goes as the console pages' cookie and as the header the UI sends.
     */
    protected <T> ResponseEntity<T> call(HttpMethod method, String path, Object body, String token, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.add("token", token);
            headers.add(HttpHeaders.COOKIE, "userToken=" + token);
        }
        return rest.exchange(url(path), method, new HttpEntity<>(body == null ? null : JSON.toJSONString(body), headers), type);
    }

    protected String post(String path, Object body, String token) {
        return call(HttpMethod.POST, path, body, token, String.class).getBody();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 20 s");
    }

    private static boolean demoRulesDropped;

    /**
     * Two rule clusters as the rule parts ship them, each a directory of rule.properties and a
     * jar, dropped into the home's rules directory once: rule-base, and rule-demo built on it
     * with a schedule rule, a UI rule and a netty packet handler. Returns once both are loaded.
     */
    protected static synchronized void demoRulesLoaded() throws Exception {
        if (!demoRulesDropped) {
            Path stage = Files.createTempDirectory(MonitorTestHome.root(), "rule-build");
            Path base = cluster(stage, "rule-base", "id=rule-base\nversion=1.0\n", null,
                    "package weaver.monitor.rule.demobase; public class DemoBase { public static String greet(Object o) { return \"base:\" + o; } }",
                    "package weaver.monitor.rule.demobase; public class DemoBusRule implements weaver.monitor.rule.bus.BusExecutable {"
                            + " public int getPriority() { return 1; } }");
            Path demo = cluster(stage, "rule-demo_1.0", "id=rule-demo\nversion=1.0\n", stage.resolve("rule-base-classes"),
                    "package weaver.monitor.rule.demo; public class DemoScheduleRule implements weaver.monitor.rule.SimpleScheduleExecutable {"
                            + " public void process() { System.setProperty(\"demo.rule.runs\", String.valueOf(Integer.getInteger(\"demo.rule.runs\", 0) + 1)); }"
                            + " public long getTimeout() { return 1000; } public weaver.monitor.common.Priority getPriority() { return weaver.monitor.common.Priority.HIGH_LEVEL; }"
                            + " public long getInterval() { return 200; } public long getDelay() { return 0; } }",
                    "package weaver.monitor.rule.demo; public class DemoUIRule implements weaver.monitor.rule.ui.UIExecutable {"
                            + " public int getPriority() { return 1; }"
                            + " public Object handle(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {"
                            + " return java.util.Collections.singletonMap(\"answer\", weaver.monitor.rule.demobase.DemoBase.greet(request.getRequestURI())); } }",
                    "package weaver.monitor.rule.netty.handler; public class DemoPacketHandler implements weaver.monitor.netty.handler.BasePacketHandler {"
                            + " public Object run(weaver.monitor.netty.protocol.packet.DataPacket message) {"
                            + " return weaver.monitor.rule.demobase.DemoBase.greet(message.getBody()); } }");
            Path rules = MonitorTestHome.root().resolve("rules");
            Files.move(base, rules.resolve(base.getFileName()));
            Files.move(demo, rules.resolve(demo.getFileName()));
            demoRulesDropped = true;
        }
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-demo") != null);
    }

    protected static Path cluster(Path stage, String name, String properties, Path dependency, String... sources) throws Exception {
        Path src = Files.createDirectories(stage.resolve(name + "-src"));
        Path classes = Files.createDirectories(stage.resolve(name.replaceAll("_.*", "") + "-classes"));
        String[] args = Stream.concat(Stream.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")
                        + (dependency == null ? "" : File.pathSeparator + dependency)),
                Arrays.stream(sources).map(source -> write(src, source))).toArray(String[]::new);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        Path dir = Files.createDirectories(stage.resolve(name));
        Files.write(dir.resolve("rule.properties"), properties.getBytes(StandardCharsets.UTF_8));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve(name + ".jar").toFile()));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
                jar.closeEntry();
            }
        }
        return dir;
    }

    private static String write(Path src, String source) {
        try {
            String name = source.replaceAll("(?s).*public class (\\w+).*", "$1");
            Path file = src.resolve(name + ".java");
            Files.write(file, source.getBytes(StandardCharsets.UTF_8));
            return file.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
