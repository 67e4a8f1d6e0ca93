package weaver.monitor.rule.common.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.ScheduleExecutable;

/**
 * The laid-out monitor with rule-ui loaded, and the UI's requests to it over HTTP.
 */
public abstract class UiMonitor extends LaidOutMonitor {

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Runs the rule of rule-ui every two seconds instead of on its production schedule; called
     * from a test class's static block, before the monitor loads the cluster.
     */
    protected static void everyTwoSeconds(String ruleClass) {
        try {
            Path settings = HOME.resolve("rules/rule-ui/rule.properties");
            Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^(" + Pattern.quote(ruleClass) + "\\.cron)=.*$", "$1=*/2 * * * * ?"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An E10 service on the monitor's machine (127.0.0.1) whose config, in the Nacos stand-in
     * (started once), has the managed MariaDB on dbHost as its data source; returns its id.
     */
    protected String e10ServiceOnMariaDb(String serverName, String dbHost) throws Exception {
        if (System.getProperty("nacos.addr") == null) {
            int nacosPort = freePort();
            Process nacos = new ProcessBuilder("python3", "../stubs/nacos/nacos", String.valueOf(nacosPort))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(nacos::destroy));
            System.setProperty("nacos.addr", "127.0.0.1:" + nacosPort);
        }
        String content = "spring.datasource.url=jdbc:mysql://" + dbHost + ":3306/mysql\nspring.datasource.username=test\nspring.datasource.password=test\n";
        String form = "dataId=" + serverName + ".properties&group=DEFAULT_GROUP&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8);
        HttpRequest publish = HttpRequest.newBuilder(URI.create("http://" + System.getProperty("nacos.addr") + "/nacos/v1/cs/configs"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        await(() -> {
            try {
                return HttpClient.newHttpClient().send(publish, HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        }, 20, "Nacos stand-in not answering");
        assertTrue(MonitorSettingManager.getInstance().setLocalIp("127.0.0.1", true));
        String id = "srv-" + serverName;
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable) values(?, ?, 'E10_MICRO', ?, '1')",
                id, serverName, MachineInfoManager.MASTER_MACHINE_ID);
        return id;
    }

    /**
     * An around service (id, server name it-http) on the machine: a folder whose start.sh serves
     * HTTP on a free port of 127.0.0.1 and whose stop.sh stops it; returns the folder.
     */
    protected Path httpService(String id, String machineId) throws IOException {
        int port = freePort();
        Path service = Files.createTempDirectory("it-service");
        Files.writeString(service.resolve("start.sh"), "echo $$ > pid\nexec python3 -m http.server " + port + " --bind 127.0.0.1\n");
        Files.writeString(service.resolve("stop.sh"), "kill $(cat pid)\n");
        jdbcTemplate.update("insert into server_info (id, server_name, server_type, machine_id, install_path, enable, server_port, server_url)"
                + " values (?, 'it-http', 'around_server', ?, ?, '1', ?, ?)", id, machineId, service.toString(), String.valueOf(port), "http://127.0.0.1:" + port + "/");
        return service;
    }

    /**
     * Grows the monitor's H2 file by some megabytes of rows dropped again, so that a compaction
     * shrinks it.
     */
    protected void bloatDatabase() {
        jdbcTemplate.execute("create table bloat(id int, v varchar(10000))");
        jdbcTemplate.update("insert into bloat select x, repeat('x', 8000) from system_range(1, 2000)");
        jdbcTemplate.execute("drop table bloat");
    }

    /**
     * A page's websocket (/imserver/{page}); what the monitor sends it goes to received.
     */
    protected Session openPage(String page, BlockingQueue<String> received) throws Exception {
        return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/imserver/" + page));
    }

    /**
     * Runs the loaded instance of the rule-ui rule once, as its schedule does.
     */
    protected static void runRule(String ruleClass) throws InterruptedException {
        ruleUiLoaded();
        // the cluster is recorded a moment before its rules' instances are made
        await(() -> instance(ruleClass) != null, 60, ruleClass + " not made");
        ((ScheduleExecutable) instance(ruleClass)).process();
    }

    private static Object instance(String ruleClass) {
        return RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleInfos().stream()
                .filter(info -> info.getRuleId().equals(ruleClass)).findFirst().map(RuleInfo::getInstance).orElse(null);
    }

    /**
     * Calls the static method of a rule-ui class as the program does, through rule-ui's class
     * loader (its classes and rule-base's are not on the test's class path).
     */
    protected static Object callRuleUi(String className, String method, Class<?>[] types, Object... args) throws Exception {
        ruleUiLoaded();
        try {
            return RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(className)
                    .getDeclaredMethod(method, types).invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * The migration's log (package/logs/systemMigration.log), for a failing migration test.
     */
    protected static String migrationLog() {
        try {
            return Files.readString(HOME.resolve("package/logs/systemMigration.log"));
        } catch (IOException e) {
            return e.toString();
        }
    }

    protected static void ruleUiLoaded() throws InterruptedException {
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-ui") != null, 60, "rule-ui not loaded");
    }

    private String adminToken;

    /**
     * Posts a control's operation (/cp/operation, e.g. packMigrationZipStart.json) as the signed-in admin.
     */
    protected JSONObject op(String operation, Map<String, Object> body) {
        if (adminToken == null) {
            adminToken = signIn("admin", "Monitor@2026");
        }
        return post("/cp/" + operation, body, adminToken);
    }

    protected String signIn(String user, String password) {
        JSONObject answer = post("/cp/logindo.json", Map.of("userName", user, "passWord", password), null);
        return answer.getJSONObject("data") == null ? answer.getString("msg") : answer.getJSONObject("data").getString("token");
    }

    /**
     * Posts body as JSON with the token as the UI sends it (header) and as the consoles do (cookie).
     */
    protected JSONObject post(String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.add("token", token);
            headers.add(HttpHeaders.COOKIE, "userToken=" + token);
        }
        String answer = rest.exchange("http://127.0.0.1:" + port + path, HttpMethod.POST,
                new HttpEntity<>(JSON.toJSONString(body), headers), String.class).getBody();
        return JSON.parseObject(answer);
    }
}
