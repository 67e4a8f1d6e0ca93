package weaver.monitor.rule.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.ScheduleExecutable;

/**
 * Checks that rule-backup, loaded at the monitor's start, backs up the Nacos stand-in's
 * configs, the nginx conf.d of the monitor's machine and of a started robot's, and the first
 * mongodb server through that robot with the mongodump (and docker) stand-ins of stubs/. The
 * started robot also answers as the robot of the monitor's own machine (its agent row, 127.0.0.1).
 */
class BackupRulesIT extends LaidOutMonitor {

    private static final Path STUBS = Paths.get("../stubs").toAbsolutePath().normalize();

    private Path dir;
    private String robotIp;
    private String robotMachine;
    private Path mongo;

    @BeforeAll
    void standIns() throws Exception {
        dir = Files.createTempDirectory("backup-it");
        startNacos();
        robotIp = startRobot("env", "PATH=" + STUBS.resolve("mongodb") + ":" + STUBS.resolve("docker") + ":" + System.getenv("PATH"),
                "MONGODB_STUB_DATA=" + dir.resolve("mongo-servers"), "DOCKER_STUB_STATE=" + dir.resolve("docker"));
        robotMachine = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
        jdbcTemplate.update("update monitoragent set port = (select port from monitoragent where ip = ?) where ID = '1'", robotIp);

        // a MongoDB of the stand-in (its account from Nacos) installed on the robot's machine; its
        // mongodump counts the runs
        mongo = Files.createDirectories(dir.resolve("mongo/bin"));
        Files.writeString(mongo.resolve("mongodump"), "#!/bin/sh\necho run >> '" + dir.resolve("attempts") + "'\nexec '"
                + STUBS.resolve("mongodb/mongodump") + "' \"$@\"\n");
        mongo.resolve("mongodump").toFile().setExecutable(true);
        mongo = mongo.getParent();
        Path server = Files.createDirectories(dir.resolve("mongo-servers/127.0.0.1:20777/appdb"));
        Files.writeString(server.resolve("users.json"), "[{\"_id\": \"u1\", \"name\": \"ann\"}, {\"_id\": \"u2\", \"age\": 7}]");
        Files.writeString(server.resolveSibling("users"), "admin:s3cret\n");
        publish("DEFAULT_GROUP", "weaver-inc-biz-service.properties",
                "spring.data.mongodb.host=127.0.0.1\nspring.data.mongodb.port=20777\nspring.data.mongodb.password=s3cret\n");
        jdbcTemplate.update("insert into server_info(id, server_name, machine_id, enable, install_path) values('it-mongo', 'mongodb', ?, '1', ?)",
                robotMachine, mongo.toString());
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-backup") != null, 60, "rule-backup not loaded");
    }

    @AfterAll
    void stopStandIns() throws Exception {
        jdbcTemplate.update("delete from server_info where id like 'it-%'");
        jdbcTemplate.update("update monitoragent set port = '9081' where ID = '1'");
        FileUtils.deleteQuietly(dir.toFile());
    }

    @Test
    void everyNacosConfigLandsInTheRunsFolder() throws Exception {
        publish("DEFAULT_GROUP", "weaver-im.properties", "im.port=8080\n");
        publish("OTHER_GROUP", "gateway.yaml", "routes: []\n");
        String minute = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        run("NacosConfigBackupTask");
        Path backup = HOME.resolve("dailytask/nacos-backup");
        Path latest = latest(backup, "");
        assertTrue(latest.getFileName().toString().compareTo(minute) >= 0, latest::toString);
        assertEquals("im.port=8080\n", Files.readString(latest.resolve("weaver-im.properties")));
        assertEquals("routes: []\n", Files.readString(latest.resolve("gateway.yaml")));
    }

    @Test
    void eachMachinesConfDIsZippedAndTheNewestTwoStay() throws Exception {
        Path local = Files.createDirectories(dir.resolve("nginx-local/conf.d/sites"));
        Files.writeString(local.resolveSibling("default.conf"), "server { listen 80; }\n");
        Files.writeString(local.resolve("app.conf"), "server { listen 81; }\n");
        Path remote = Files.createDirectories(dir.resolve("nginx-remote/conf.d"));
        Files.writeString(remote.resolve("api.conf"), "server { listen 8443; }\n");
        jdbcTemplate.update("insert into server_info(id, server_name, machine_id, enable, server_dir, server_port) values('it-nginx-local', 'nginx', ?, '1', ?, '80')",
                MachineInfoManager.MASTER_MACHINE_ID, local.getParent().getParent().toString());
        jdbcTemplate.update("insert into server_info(id, server_name, machine_id, enable, server_dir, server_port) values('it-nginx-remote', 'nginx', ?, '1', ?, '8443')",
                robotMachine, remote.getParent().toString());
        Path root = dir.resolve("nginx-backups");
        Files.writeString(HOME.resolve("app/config/nginxConfigBackup.properties"), "backupRoot=" + root + "\nretainCount=2\n");
        Path localBackups = Files.createDirectories(root.resolve("127.0.0.1_80"));
        for (String old : List.of("nginx_conf_d_127.0.0.1_80_20200101000000.zip", "nginx_conf_d_127.0.0.1_80_20210101000000.zip", "notes.txt")) {
            Files.writeString(localBackups.resolve(old), "old");
        }

        run("NginxConfigBackupTask");

        Set<String> kept = names(localBackups);
        assertEquals(3, kept.size(), kept::toString);
        assertTrue(kept.containsAll(List.of("nginx_conf_d_127.0.0.1_80_20210101000000.zip", "notes.txt")), kept::toString);
        Map<String, String> entries = entries(latest(localBackups, "nginx_conf_d_"));
        assertEquals("server { listen 80; }\n", entries.get("default.conf"));
        assertEquals("server { listen 81; }\n", entries.get("sites/app.conf"));
        assertEquals("server { listen 8443; }\n", entries(latest(root.resolve(robotIp + "_8443"), "")).get("conf.d/api.conf"), this::robotLog);
    }

    @Test
    void theMongoDbDumpIsTakenVerifiedAndPrunedAndNotTakenAgainBeforeItIsDue() throws Exception {
        Files.writeString(HOME.resolve("app/config/mongodbBackup.properties"), "maxBackupCount=2\n");
        Path backups = Files.createDirectories(mongo.resolve("backup"));
        for (String old : List.of("mongodb_backup_x_20200101_000000", "mongodb_backup_x_20210101_000000")) {
            Files.writeString(Files.createDirectories(backups.resolve(old + "/appdb")).resolve("users.bson"), "old");
        }
        Files.createDirectories(backups.resolve("mongodb_backup_x_20220101_000000"));

        run("MongoDbBackupTask");
        Set<String> kept = names(backups);
        assertEquals(2, kept.size(), () -> kept + " " + robotLog());
        assertTrue(kept.remove("mongodb_backup_x_20210101_000000"), kept::toString);
        Path dump = backups.resolve(kept.iterator().next());
        assertTrue(dump.getFileName().toString().startsWith("mongodb_backup_" + robotIp + "_"), dump::toString);
        // two BSON documents of 31 and 26 bytes
        assertEquals(57, Files.size(dump.resolve("appdb/users.bson")));
        assertTrue(Files.exists(dump.resolve("appdb/users.metadata.json")));

        long runs = attempts();
        run("MongoDbBackupTask");
        assertEquals(runs, attempts());
        assertEquals(names(backups), Set.of(dump.getFileName().toString(), "mongodb_backup_x_20210101_000000"));
    }

    @Test
    void aNetworkErrorIsTriedThreeTimesThenTheBackupRetries() throws Exception {
        Files.writeString(HOME.resolve("app/config/mongodbBackup.properties"), "maxBackupCount=2\n");
        Path server = dir.resolve("mongo-servers/127.0.0.1:20777");
        Path down = Files.move(server, server.resolveSibling("down"));
        try {
            long runs = attempts();
            run("MongoDbBackupTask");
            assertEquals(runs + 3, attempts());
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MongoDB-Backup-Retry-" + robotIp)));
        } finally {
            Files.move(down, server);
        }
    }

    @Test
    void inADockerDeployTheDumpRunsInTheContainer() throws Exception {
        Files.writeString(HOME.resolve("app/config/mongodbBackup.properties"), "maxBackupCount=2\n");
        Path data = Files.createDirectories(mongo.resolve("data"));
        ProcessBuilder docker = new ProcessBuilder(STUBS.resolve("docker/docker").toString(), "run", "-d", "--name", "mongodb", "-v", data + ":/data/db", "mongo:5");
        docker.environment().put("DOCKER_STUB_STATE", dir.resolve("docker").toString());
        assertEquals(0, docker.inheritIO().start().waitFor());
        jdbcTemplate.update("update monitoragent set is_container_deploy = 1 where ip = ?", robotIp);
        try {
            run("MongoDbBackupTask");
        } finally {
            jdbcTemplate.update("update monitoragent set is_container_deploy = 0 where ip = ?", robotIp);
        }
        Path dump = latest(data.resolve("backup"), "");
        assertEquals(57, Files.size(dump.resolve("appdb/users.bson")), this::robotLog);
    }

    private void run(String rule) {
        ((ScheduleExecutable) RuleRecorder.getInstance().getLatestRule("rule-backup").getRuleInfos().stream()
                .filter(info -> info.getRuleId().endsWith("." + rule)).findFirst().orElseThrow().getInstance()).process();
    }

    private void publish(String group, String dataId, String content) {
        assertEquals("true", nacos("POST", "group=" + group + "&dataId=" + dataId + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8)));
    }

    private long attempts() throws Exception {
        Path attempts = dir.resolve("attempts");
        return Files.exists(attempts) ? Files.readAllLines(attempts).size() : 0;
    }

    private static Set<String> names(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    private static Path latest(Path folder, String prefix) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().startsWith(prefix)).max(Path::compareTo).orElseThrow();
        }
    }

    private static Map<String, String> entries(Path zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
