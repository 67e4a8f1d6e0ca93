package weaver.monitor.rule.common.ui.services.secondev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * On the monitor with rule-ui loaded, as 022 reaches them: the dependency
 * analysis of the secondev service's jars, and the startup message of a restarted service on a real
 * RabbitMQ. The ecode service's database (the secondev jars and switches) is a MariaDB database, its
 * data source and the broker in the Nacos stand-in.
 */
class SecondevIT extends UiMonitor {

    private static final String DB = "secondev_it";
    private static final String QUEUE = "SECONDEV_RESTART_QUEUE";

    static {
        startNacos();
        nacosPublish("weaver-ecode-service.properties", "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/" + DB
                + "\nspring.datasource.username=test\nspring.datasource.password=test\n");
        nacosPublish("weaver.properties", "spring.rabbitmq.host=127.0.0.1\nspring.rabbitmq.port=5672\n"
                + "spring.rabbitmq.username=guest\nspring.rabbitmq.password=guest\n");
    }

    @BeforeAll
    void ecodeDatabaseAndServices() throws Exception {
        try (java.sql.Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "test", "test");
             Statement sql = connection.createStatement()) {
            sql.execute("drop database if exists " + DB);
            sql.execute("create database " + DB);
            sql.execute("create table " + DB + ".ecod_jar_info (jar_type int, file_name varchar(200), delete_type int)");
            sql.execute("insert into " + DB + ".ecod_jar_info values (1, 'custom.jar', 0), (1, 'gone.jar', 1)");
            sql.execute("create table " + DB + ".ecod_java_deploy (file_name varchar(200), jar_type int, service_name varchar(200), delete_type int,"
                    + " deploy_flag int, tenant_key varchar(50), is_del int)");
            sql.execute("create table " + DB + ".ecod_system_config (data_key varchar(200), data_value varchar(200), delete_type int, tenant_key varchar(50))");
            sql.execute("insert into " + DB + ".ecod_system_config values ('weaver.ecode.aideploy.sync.jar.enable', ' Y ', 0, 'all_teams')");
        }
        server("ecode-1", "weaver-ecode-service", MachineInfoManager.MASTER_MACHINE_ID, null, null);
        ruleUiLoaded();
    }

    private void server(String id, String name, String machineId, String installPath, String url) {
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable, server_port, server_url) values (?, ?, 'E10_MICRO', ?, ?, '1', ?, ?)",
                id, name, machineId, installPath, url == null ? null : String.valueOf(port), url);
    }

    private static Object call(String className, String method, Object... args) throws Exception {
        Class<?> type = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(className);
        return List.of(type.getMethods()).stream().filter(m -> m.getName().equals(method) && m.getParameterCount() == args.length)
                .findFirst().orElseThrow().invoke(null, args);
    }

    @Test
    void theSecondevJarsDependenciesOnTheServiceLibAreFoundAndWritten() throws Exception {
        Path install = Files.createTempDirectory(HOME, "secondev");
        Path lib = Files.createDirectories(install.resolve("webapps/ROOT/WEB-INF/lib"));
        Path src = Files.createTempDirectory("secondev-src");
        Files.writeString(src.resolve("Greeter.java"), "package api; public class Greeter { public String greet(String n) { return n; } public int unused() { return 0; } }");
        Files.writeString(src.resolve("Custom.java"), "package dev; public class Custom { public String run() { return new api.Greeter().greet(\"x\"); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(),
                src.resolve("Greeter.java").toString(), src.resolve("Custom.java").toString()));
        jar(lib.resolve("greet-api-1.0.jar"), src, "api/Greeter.class");
        jar(lib.resolve("_custom.jar"), src, "dev/Custom.class");
        server("secdev-1", "weaver-secondev-service", MachineInfoManager.MASTER_MACHINE_ID, install.toString(), null);

        JSONObject result = (JSONObject) call("weaver.monitor.rule.common.ui.services.secondev.SecondevService", "secondevDependency");

        assertEquals(1, result.getIntValue("status"), result.toJSONString());
        Map<String, Object> api = result.getJSONObject("data").getJSONObject("greet-api-1.0.jar");
        // what the secondev jar calls of the lib's classes, not what it leaves unused
        assertEquals(Set.of("greet(Ljava/lang/String;)Ljava/lang/String;", "<init>()V"), Set.copyOf((List<?>) api.get("api.Greeter")), result.toJSONString());
        assertTrue(JSON.parseObject(Files.readString(HOME.resolve("app/weaSecondev/secondevDependency.json"))).containsKey("greet-api-1.0.jar"));
    }

    private static void jar(Path jar, Path classes, String entry) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(Files.readAllBytes(classes.resolve(entry)));
        }
    }

    @Test
    void aStartedServicesMessageReachesTheRestartQueue() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.queueDeclare(QUEUE, true, false, false, null);
            channel.queuePurge(QUEUE);
            // a service is started (status 6) when its robot finds its port listening and its url answers: the monitor's
            String ip = startRobot();
            String machineId = jdbcTemplate.queryForObject("select id from machine_info where ip = ?", String.class, ip);
            server("restarted-1", "weaver-demo-service", machineId, null, "http://" + ip + ":" + port + "/cp/getLoginInfo.json");

            call("weaver.monitor.rule.common.ui.services.secondev.util.ServiceStartupMonitor", "monitorService", "restarted-1", Map.of("serverName", "weaver-demo-service"));

            GetResponse[] message = new GetResponse[1];
            await(() -> {
                try {
                    return message[0] != null || (message[0] = channel.basicGet(QUEUE, true)) != null;
                } catch (Exception e) {
                    return false;
                }
            }, 60, "no startup message");
            JSONObject body = JSON.parseObject(new String(message[0].getBody(), StandardCharsets.UTF_8));
            assertEquals(Map.of("serverName", "weaver-demo-service"), JSON.parseObject(body.getJSONObject("asyncBean").getString("message")));
            assertNotNull(message[0].getProps().getMessageId());
        }
    }
}
