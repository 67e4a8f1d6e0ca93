package weaver.monitor.robot.e10;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.e10.E10TestHome.post;
import static weaver.monitor.robot.e10.E10TestHome.read;
import static weaver.monitor.robot.e10.E10TestHome.write;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.robot.core.MonitorRobot;
import weaver.monitor.robot.core.loader.RobotPluginClassLoader;

/**
 * The jobs of the e10 plugin, reached as the monitor reaches them, on the robot started with the
 * plugin directory in its home (E10TestHome).
 */
@SpringBootTest(classes = MonitorRobot.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class E10PluginIT {

    static {
        E10TestHome.HOME.getName();
    }

    private static final String ACTION = "weaver.monitor.robot.e10.action.ActionECology";

    @Autowired
    private TestRestTemplate rest;

    @Test
    void robotHttpHealthReachesTheLoadedPlugin() throws Exception {
        JSONObject health = JSON.parseObject(rest.getForObject("/robotHttpHealth.json", String.class));
        assertEquals(200, health.getIntValue("code"));
        assertEquals("success", health.getString("message"));
        // loaded from the plugin jar, and its init scheduled both jobs
        assertTrue(E10TestHome.pluginClass(ACTION).getClassLoader() instanceof RobotPluginClassLoader);
        assertEquals(new TreeSet<>(Arrays.asList(JobKey.jobKey("JobCollectE10CheckDefender", E10TestHome.PLUGIN_ID),
                JobKey.jobKey("JobCollectJstackLog", E10TestHome.PLUGIN_ID))),
                new TreeSet<>(scheduler().getJobKeys(GroupMatcher.jobGroupEquals(E10TestHome.PLUGIN_ID))));
    }

    @Test
    void ipChangeBacksUpChangesAndRollsBack() throws Exception {
        Charset gbk = Charset.forName("GBK");
        File servers = new File(E10TestHome.ROOT, "ipchange");
        File gateway = new File(servers, "weaver-gateway");
        File configCenter = new File(gateway, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center");
        File app = new File(configCenter, "app.properties");
        byte[] appBytes = "# 注册中心\nnacos.addr=127.0.10.1:8848\n".getBytes(gbk);
        Files.write(Files.createDirectories(configCenter.toPath()).resolve("app.properties"), appBytes);
        File appLog = write(new File(configCenter, "boot.log"), "connected 127.0.10.1");
        List<File> changed = new ArrayList<>(Arrays.asList(
                write(new File(E10TestHome.HOME, "conf/robot-per.properties"), "master.ip=127.0.10.1\n"),
                write(new File(E10TestHome.HOME, "WEB-INF/classes/netty.properties"), "netty.host=127.0.10.1\n"),
                write(new File(gateway, "script/regist.sh"), "curl http://127.0.10.1:8848/nacos\n"),
                write(new File(gateway, "bin/catalina.sh"), "JAVA_OPTS=\"-Dlocal.ip=127.0.10.1\"\n"),
                write(new File(servers, "middleware/aas/nodes/localhost-mydomain/agent/das.properties"), "das.host=127.0.10.1\n"),
                write(new File(servers, "nginx/conf.d/e10.conf"), "upstream e10 { server 127.0.10.1:8080; }\n")));
        // a longer address that begins with the mapped one stays as it is
        File longer = write(new File(servers, "nginx/conf.d/longer.conf"), "server 127.0.10.1:8080;\nserver 127.0.10.10:8080;\n");
        File runTxt = write(new File(servers, "rabbitmq/run.txt"), "docker run -d --restart=always --name rabbitmq"
                + " --hostname dockermq1270101 -p 5672:5672 rabbitmq:3.8-management\n");
        List<String> before = new ArrayList<>();
        for (File file : changed) {
            before.add(read(file));
        }
        String serverJson = "[{\"name\":\"weaver-gateway\",\"path\":\"" + gateway + "\"},{\"name\":\"nginx\",\"path\":\""
                + new File(servers, "nginx") + "\"},{\"name\":\"rabbitmq\",\"path\":\"" + runTxt.getParent() + "\"}]";
        // the container as the install created it, through the docker stand-in
        File container = new File(System.getenv("DOCKER_STUB_STATE"), "containers/rabbitmq");
        container.delete();
        assertEquals(0, new ProcessBuilder("sh", runTxt.getPath()).inheritIO().start().waitFor());
        String oldContainer = read(container);

        Path hosts = Paths.get("/etc/hosts");
        byte[] machineHosts = Files.readAllBytes(hosts);
        try {
            String original = new String(machineHosts, StandardCharsets.UTF_8);
            String withNode = original + (original.endsWith("\n") ? "" : "\n") + "127.0.10.1 e10-it-node\n127.0.10.10 e10-it-other\n127.0.10.1 dockermq1270101\n";
            Files.write(hosts, withNode.getBytes(StandardCharsets.UTF_8));
            String[] params = {"bakId", "20260101120000", "masterIp", "127.0.10.9", "changeIpMap", "127.0.10.1:127.0.20.2",
                    "deployMode", "cluster", "serverJson", serverJson};

            JSONObject backup = post(rest, "robotIpChange", with(params, "stage", "backup"));
            assertEquals(1, backup.getIntValue("status"), backup.toJSONString());
            File bakDir = new File(backup.getJSONObject("data").getString("bakDir"));
            assertEquals(new File(E10TestHome.HOME, "migration/changeIpBak/20260101120000"), bakDir);
            assertEquals(withNode, read(new File(bakDir, "hosts.changeIpBak")));
            assertArrayEquals(appBytes, Files.readAllBytes(new File(bakDir, "server/weaver-gateway/config-center/app.properties").toPath()));
            assertTrue(new File(bakDir, "server/nginx/conf.d/e10.conf").isFile());
            assertTrue(new File(bakDir, "server/rabbitmq/run.txt").isFile());

            JSONObject change = post(rest, "robotIpChange", with(params, "stage", "change"));
            assertEquals(1, change.getIntValue("status"), change.toJSONString());
            assertEquals("success", change.getString("msg"));
            for (int i = 0; i < changed.size(); i++) {
                assertEquals(before.get(i).replace("127.0.10.1", "127.0.20.2"), read(changed.get(i)), changed.get(i).getPath());
            }
            // bytes of another charset stay as they were; logs are not touched
            assertArrayEquals(new String(appBytes, gbk).replace("127.0.10.1", "127.0.20.2").getBytes(gbk), Files.readAllBytes(app.toPath()));
            assertEquals("connected 127.0.10.1", read(appLog));
            assertEquals("server 127.0.20.2:8080;\nserver 127.0.10.10:8080;\n", read(longer));
            String changedHosts = new String(Files.readAllBytes(hosts), StandardCharsets.UTF_8);
            assertTrue(changedHosts.contains("127.0.20.2 e10-it-node\n") && !changedHosts.contains("127.0.10.1 e10-it-node"), changedHosts);
            assertTrue(changedHosts.contains("127.0.20.2 dockermq1270202\n") || original.contains("dockermq"), changedHosts);
            assertTrue(changedHosts.contains("127.0.10.10 e10-it-other\n"), changedHosts);
            // rabbitmq re-created from the changed run.txt
            assertTrue(read(runTxt).contains("--hostname dockermq1270202 "));
            String newContainer = read(container);
            assertTrue(newContainer.contains("hostname=dockermq1270202\n"), newContainer);
            assertNotEquals(oldContainer.split("\n")[0], newContainer.split("\n")[0]);
            String logFile = change.getJSONObject("data").getString("logFile");
            assertEquals(new File(E10TestHome.HOME, "log/changeIp.log").getPath(), logFile);
            assertTrue(read(new File(logFile)).contains("127.0.10.1->127.0.20.2"));

            JSONObject rollback = post(rest, "robotIpChange", with(params, "stage", "rollback"));
            assertEquals(1, rollback.getIntValue("status"), rollback.toJSONString());
            for (int i = 0; i < changed.size(); i++) {
                assertEquals(before.get(i), read(changed.get(i)), changed.get(i).getPath());
            }
            assertArrayEquals(appBytes, Files.readAllBytes(app.toPath()));
            assertEquals(withNode, new String(Files.readAllBytes(hosts), StandardCharsets.UTF_8));
            // rabbitmq's run.txt back on the old host name and its container re-created from it
            assertTrue(read(runTxt).contains("--hostname dockermq1270101 "));
            String rolledBack = read(container);
            assertTrue(rolledBack.contains("hostname=dockermq1270101\n"), rolledBack);
            assertNotEquals(newContainer.split("\n")[0], rolledBack.split("\n")[0]);
        } finally {
            Files.write(hosts, machineHosts);
        }
    }

    @Test
    void migrationPacksTheServicesOfTheIp() throws Exception {
        // the IP only selects the services recorded for it (the scan records this machine's under its inner IP)
        String ip = "127.0.40.1";
        File installs = new File(E10TestHome.ROOT, "install");
        File gateway = new File(installs, "weaver-gateway");
        write(new File(gateway, "webapps/ROOT/index.jsp"), "gateway");
        write(new File(gateway, "logs/gateway.out"), "log");
        write(new File(gateway, "temp/work.tmp"), "temp");
        write(new File(gateway, "bin/heap.dump"), "dump");
        write(new File(installs, "nginx/build/index.html"), "front");
        write(new File(installs, "nginx/conf/nginx.conf"), "conf");
        E10TestHome.putServer("mig-gateway", "weaver-gateway", "E10_MICRO", ip, "8080", gateway);
        E10TestHome.putServer("mig-nginx", "nginx", "around_server", ip, "80", new File(installs, "nginx"));
        // not packed: ELK, around services other than front and nginx, IM when its migration is off
        E10TestHome.putServer("mig-elk", "elasticsearch", "E10_ELK", ip, "9200", new File(installs, "es"));
        E10TestHome.putServer("mig-redis", "redis", "around_server", ip, "6379", new File(installs, "redis"));
        E10TestHome.putServer("mig-im", "weaver-im", "E10_MICRO", ip, "9090", new File(installs, "im"));
        post(rest, "alreadyPackServer", "alreadyPackServer", "");

        JSONObject packed = post(rest, "migrationZipByIp", "ip", ip, "migration_uuid", "mig-1",
                "xc_robot_serverInstallStr", "", "IMMigraitonFlag", "false");
        assertEquals(1, packed.getIntValue("status"), packed.toJSONString());
        File dir = new File(E10TestHome.HOME, "migration/mig-1");
        assertEquals(dir.getPath(), packed.getString("data"));
        String gatewayZip = ip + "_8080_weaver-gateway.zip";
        assertEquals(Arrays.asList(gatewayZip, "build.zip"), sorted(dir.list()));
        assertEquals(Arrays.asList("weaver-gateway/webapps/ROOT/index.jsp"), entries(new File(dir, gatewayZip)));
        assertTrue(entries(new File(dir, "build.zip")).contains("build/index.html"));
        // the monitor then asks for each package before it downloads it
        JSONObject exists = post(rest, "checkZipFileExist", "checkFilePath", new File(dir, gatewayZip).getPath());
        assertEquals(1, exists.getIntValue("status"));
    }

    @Test
    void jstackJobClearsTheRecordsOfE10Services() throws Exception {
        Process jstack = new ProcessBuilder("sleep", "600").start();
        Process imJstack = new ProcessBuilder("sleep", "600").start();
        try {
            File dir = new File(E10TestHome.ROOT, "jstack");
            E10TestHome.putServer("js-e10", "weaver-demo-service", "E10_MICRO", "127.0.30.1", "7001", dir);
            E10TestHome.putServer("js-ecology", "ecology", "ecology", "127.0.30.1", "7002", dir);
            E10TestHome.putServer("js-im", "weaver-im", "E10_MICRO", "127.0.30.1", "7003", dir);
            E10TestHome.putServer("js-redis", "redis", "around_server", "127.0.30.1", "7004", dir);
            List<String> serverList = E10TestHome.pluginStatic(ACTION, "serverList");
            Map<String, Long> staticTime = E10TestHome.pluginStatic(ACTION, "staticTime");
            Map<String, Long> staticPid = E10TestHome.pluginStatic(ACTION, "staticPid");
            for (String id : Arrays.asList("js-e10", "js-ecology", "js-im", "js-redis")) {
                serverList.add(id);
                staticTime.put(id, System.currentTimeMillis());
            }
            staticPid.put("js-e10", jstack.pid());
            staticPid.put("js-ecology", 0L);
            staticPid.put("js-im", imJstack.pid());

            scheduler().triggerJob(JobKey.jobKey("JobCollectJstackLog", E10TestHome.PLUGIN_ID));
            assertTrue(jstack.waitFor(20, TimeUnit.SECONDS));
            for (int i = 0; i < 100 && staticPid.containsKey("js-e10"); i++) {
                Thread.sleep(100);
            }
            assertFalse(staticPid.containsKey("js-e10"));
            assertEquals(Arrays.asList("js-im", "js-redis"), sorted(serverList.stream().filter(id -> id.startsWith("js-")).toArray(String[]::new)));
            assertEquals(new TreeSet<>(Arrays.asList("js-im", "js-redis")), new TreeSet<>(staticTime.keySet()));
            // no pid (0) is nothing to kill; the pid of the IM service is left alone
            assertEquals(0L, staticPid.get("js-ecology"));
            assertTrue(imJstack.isAlive());
        } finally {
            jstack.destroyForcibly();
            imJstack.destroyForcibly();
        }
    }

    @Test
    void createJstackTimesDumpsTheServiceThriceAndRecordsTheTask() throws Exception {
        E10TestHome.putServer("js-busy", "weaver-busy-service", "E10_MICRO", "127.0.30.1", "7005", new File(E10TestHome.ROOT, "jstack"))
                .setPid(ProcessHandle.current().pid());
        JSONObject result = post(rest, "CREATE_JSTACK_TIMES", "serverId", "js-busy", "times", "3", "interval", "1");
        assertEquals(1, result.getIntValue("status"), result.toJSONString());
        Map<String, Long> staticPid = E10TestHome.pluginStatic(ACTION, "staticPid");
        ProcessHandle.of(staticPid.get("js-busy")).ifPresent(task -> task.onExit().join());
        String dumps = read(new File(result.getString("data")));
        assertEquals(3, dumps.split("Full thread dump", -1).length - 1, dumps);
        assertTrue(E10TestHome.<List<String>>pluginStatic(ACTION, "serverList").contains("js-busy"));
    }

    static Scheduler scheduler() throws Exception {
        return new StdSchedulerFactory().getScheduler();
    }

    static String[] with(String[] params, String... more) {
        List<String> all = new ArrayList<>(Arrays.asList(params));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    static List<String> entries(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            file.stream().forEach(e -> names.add(e.getName()));
            Collections.sort(names);
            return names;
        }
    }
}
