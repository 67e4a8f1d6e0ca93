package weaver.monitor.rule.common.ui.systemMigration;

import com.alibaba.fastjson.JSONObject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Packing the source for migration over HTTP (MigrationControl's
 * packMigrationZipStart, the pack driver ZipFolderService.startAllSystemServiceByIp) on a
 * standalone source whose service runs on a robot's machine: the robot's e10 plugin packs it, the
 * monitor pulls the archive and packs its own home into &lt;uuid&gt;_e-monitor.zip beside it; the
 * status file then has the entry check (checkExistAndStartMigration) and a second request offer
 * that archive. While the pack runs, the entry check offers the running task and its page, which
 * follows the pack again (restorePackPrcocess).
 */
class MigrationPackIT extends UiMonitor {

    @Test
    void theSourceIsPackedThroughTheRobotAndAFinishedPackIsAnswered() throws Exception {
        String robotIp = startRobot();
        stopRobot();
        for (String plugin : new String[]{"e-monitor-robot-e10", "e-monitor-robot-upgrade"}) {
            FileUtils.copyDirectory(new File("../002_core/target/robot/plugins/" + plugin), robotHome.resolve("plugins/" + plugin).toFile());
        }
        // the service as the robot's scan keeps it (conf/env.properties)
        Path service = Files.createTempDirectory("pack-service");
        Files.writeString(service.resolve("service.properties"), "name=weaver-demo-service\n");
        JSONObject scanned = new JSONObject(Map.of("id", "it-demo", "serverName", "weaver-demo-service", "servertype", "E10_MICRO",
                "serverDir", service.toString(), "installPath", service.toString(), "serverport", "20600", "enable", "1",
                "isMasterNode", 0, "machineInfo", Map.of("ip", robotIp)));
        Properties env = new Properties();
        env.setProperty("serverInfo_" + robotIp + "_20600_weaver-demo-service", scanned.toJSONString());
        // beside it on the robot's machine: nginx with the merged front-end build, the security service (nacos auth
        // off: no configcenter username in its catalina.sh) and the IM, whose config files are in the robot's home
        Files.createDirectories(service.resolve("nginx/build/static"));
        Files.writeString(service.resolve("nginx/build/index.html"), "front");
        Files.createDirectories(service.resolve("security/bin"));
        Files.writeString(service.resolve("security/bin/catalina.sh"), "JAVA_OPTS=\"-Xmx1g\"\n");
        Files.createDirectories(service.resolve("im"));
        Files.createDirectories(robotHome.resolve("app/importantConfig"));
        Files.writeString(robotHome.resolve("app/importantConfig/imConfig.txt"), "im=robot\n");
        Files.writeString(robotHome.resolve("app/importantConfig/fileConfig.properties"), "file=robot\n");
        for (String[] beside : new String[][]{{"nginx", "around_server", "20680", "nginx"},
                {"weaver-security-framework-service", "E10_MICRO", "20601", "security"}, {"weaver-im", "E10_MICRO", "20602", "im"}}) {
            String dir = service.resolve(beside[3]).toString();
            env.setProperty("serverInfo_" + robotIp + "_" + beside[2] + "_" + beside[0], new JSONObject(Map.of("id", "it-" + beside[0],
                    "serverName", beside[0], "servertype", beside[1], "serverDir", dir, "installPath", dir, "serverport", beside[2],
                    "enable", "1", "isMasterNode", 0, "machineInfo", Map.of("ip", robotIp))).toJSONString());
        }
        try (Writer writer = Files.newBufferedWriter(robotHome.resolve("conf/env.properties"))) {
            env.store(writer, null);
        }
        startRobot();
        // the robot's scan (every minute) reads it and reports it to the monitor
        await(() -> jdbcTemplate.queryForObject("select count(*) from server_info where server_name in ('weaver-demo-service', 'nginx', "
                + "'weaver-security-framework-service', 'weaver-im')", Integer.class) == 4, 90, "the robot did not report its services");
        File zip = null;
        try {
            ruleUiLoaded();
            BlockingQueue<String> page = new LinkedBlockingQueue<>();
            Session session = openPage("it-pack", page);
            CompletableFuture<JSONObject> pack = CompletableFuture.supplyAsync(() -> op("packMigrationZipStart.json", Map.of("targetPage", "it-pack")));
            // while the services are packed, the entry page offers the running task's page, which follows the pack again
            await(() -> page.stream().anyMatch(message -> message.contains("开始打包备份各个服务")), 60, "the pack did not reach the services");
            JSONObject running = op("checkExistAndStartMigration.json", Map.of());
            assertEquals("it-pack", running.getJSONObject("data").getString("targetPage"), running::toJSONString);
            op("restorePackPrcocess.json", Map.of());
            assertFalse(pack.isDone(), "the restore waited for the pack's end");
            assertTrue(page.stream().anyMatch(message -> message.contains("开始接回上次进度消息")), page::toString);
            pack.get(10, TimeUnit.MINUTES);
            session.close();

            Properties status = new Properties();
            status.load(Files.newInputStream(HOME.resolve("migration/pack_status.properties")));
            assertEquals("completed", status.getProperty("status"), UiMonitor::migrationLog);
            String uuid = status.getProperty("migrationUuid");
            zip = HOME.getParent().resolve(status.getProperty("zipFileName")).toFile();
            try (ZipFile packed = new ZipFile(zip)) {
                String name = "migration/" + uuid + "/" + robotIp + "_20600_weaver-demo-service.zip";
                ZipEntry entry = packed.stream().filter(e -> e.getName().endsWith(name)).findFirst().orElse(null);
                assertNotNull(entry, () -> migrationLog() + robotLog());
                // the service's archive arrives as the robot packed it, byte for byte
                assertArrayEquals(Files.readAllBytes(robotHome.resolve(name)), packed.getInputStream(entry).readAllBytes());
                // the robot's answers: the front-end build is packed, nacos auth is recorded off, the IM's config is collected
                String folder = entry.getName().replace(robotIp + "_20600_weaver-demo-service.zip", "");
                assertNotNull(packed.getEntry(folder + "build.zip"), UiMonitor::migrationLog);
                assertNull(packed.getEntry(folder + "nacos.txt"), UiMonitor::migrationLog);
                assertEquals("im=robot\n", new String(packed.getInputStream(packed.getEntry(folder + "imConfig.txt")).readAllBytes()));
            }
            // the entry page offers the finished pack instead of packing again
            JSONObject check = op("checkExistAndStartMigration.json", Map.of());
            assertEquals(2, check.getJSONObject("data").getIntValue("type"), check::toJSONString);
            assertTrue(check.getJSONObject("data").getString("message").contains(zip.toString()), check::toJSONString);
            JSONObject again = op("packMigrationZipStart.json", Map.of("targetPage", "it-pack"));
            assertTrue(again.toJSONString().contains(zip.getName()), again::toJSONString);
        } finally {
            FileUtils.deleteQuietly(service.toFile());
            if (zip != null) {
                Files.deleteIfExists(zip.toPath());
            }
        }
    }
}
