package weaver.monitor.rule.common.ui.systemMigration;

import com.alibaba.fastjson.JSONObject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
 * Issue 22 job 1 and issue 23 job 3: packing the source for migration over HTTP (MigrationControl's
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
        try (Writer writer = Files.newBufferedWriter(robotHome.resolve("conf/env.properties"))) {
            env.store(writer, null);
        }
        startRobot();
        // the robot's scan (every minute) reads it and reports it to the monitor
        await(() -> jdbcTemplate.queryForObject("select count(*) from server_info where server_name = 'weaver-demo-service'", Integer.class) > 0,
                90, "the robot did not report its service");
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
