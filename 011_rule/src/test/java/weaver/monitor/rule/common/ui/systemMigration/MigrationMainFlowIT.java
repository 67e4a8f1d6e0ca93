package weaver.monitor.rule.common.ui.systemMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The migration's main flow
 * (StartMigrationService.migrationTotalEntry, started and retried over HTTP by MigrationControl's
 * migration_install_start and retryMigration) on this machine as the target of a packed source
 * (migration/&lt;uuid&gt;), after the backup of its basic data (the *_migration tables): the source database address in connection_db becomes the new
 * one, the task's around service is installed from its package, the migrated service's archive is
 * unpacked at its new path (a robot's machine) with its scripts pointed there, the crontable goes
 * to /etc/crontable, the packed Nacos configs get the services' and the database's new addresses
 * and are published to the Nacos stand-in, the nginx configs go to the nginx here, and the
 * migration records are closed; the page's messages are kept for a resumed migration to replay.
 * When the around install fails nothing is imported and the records stay, and the retry
 * (retryMigrationTotalEntry) installs it again and imports. /etc/crontable is put back.
 * testImportData restores the MongoDB dump and the ZooKeeper data of the folder 20220424test on
 * the robot's machine; bakAndClearBasicData keeps the basic tables aside and clears them. The
 * middleware's licence is pushed as it is to the install root of a task's services. On the robot's
 * machine (its e10 plugin): the retry points the unified-auth backserver at the around Redis and
 * finds its service's ports taken by one here; the container mongodb's data is unpacked there and
 * nacos' auth turned off.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MigrationMainFlowIT extends UiMonitor {

    private static final String MIGRATION = "weaver.monitor.rule.common.ui.systemMigration.";

    private static final Path STUBS = Paths.get("../stubs/mongodb").toAbsolutePath().normalize();

    private String robotIp;

    @Test
    void theTargetTakesTheSourcesDataServicesAndAddresses() throws Exception {
        Path tree = layOut("20261216000001", "it-flow", "cache");
        Path crontable = Paths.get("/etc/crontable");
        byte[] kept = Files.exists(crontable) ? Files.readAllBytes(crontable) : null;
        try {
            Object flow = flow();
            // the target's basic data is kept aside first (bakAndClearBasicData's backup)
            assertEquals(true, flow.getClass().getMethod("bakBasicData").invoke(flow), UiMonitor::migrationLog);
            assertEquals(jdbcTemplate.queryForObject("select count(*) from machine_info", Integer.class),
                    jdbcTemplate.queryForObject("select count(*) from machine_info_migration", Integer.class));
            assertEquals(true, install("migration_install_start.json", "it-flow"), UiMonitor::migrationLog);

            assertEquals("127.0.0.1:3306", jdbcTemplate.queryForObject("select ip || ':' || port from connection_db where id = 'it-flow'", String.class));
            assertEquals(4, jdbcTemplate.queryForObject("select status from server_machine where id = 'it-flow-cache'", Integer.class));
            assertEquals("cd " + tree.resolve("e10/weaver-demo") + " && ./run\n", Files.readString(tree.resolve("e10/weaver-demo/start.sh")));
            assertEquals("0 1 * * * root /opt/old/run.sh\n", Files.readString(crontable));
            assertEquals("commondb.spring.datasource.url=jdbc:mysql://127.0.0.1:3306/e10\nweaver.demo.addr=" + robotIp + ":20600\n",
                    nacos("GET", "group=DEFAULT_GROUP&dataId=weaver.properties"));
            assertTrue(Files.exists(tree.resolve("nginx/sourceNnginxConfig.zip")));
            assertEquals(0, jdbcTemplate.queryForObject("select count(*) from MIGRATION_SERVER_MESSAGE where deleted = 0", Integer.class));

            // the page's messages of the day, as a migration resumed after a restart replays them
            List<?> replay = (List<?>) callRuleUi(MIGRATION + "util.StartMigrationTaskRecoverUtil", "parseLastFiveLogs", new Class<?>[]{String.class},
                    HOME.resolve("app/log/ws/migration_" + LocalDate.now() + ".log").toString());
            Object last = replay.get(replay.size() - 1);
            assertEquals("全系统迁移逻辑结束 2", last.getClass().getField("message").get(last) + " " + last.getClass().getField("type").get(last));
        } finally {
            if (kept == null) {
                Files.deleteIfExists(crontable);
            } else {
                Files.write(crontable, kept);
            }
        }
    }

    @Test
    void aFailedAroundInstallStopsTheImportUntilTheRetry() throws Exception {
        Path tree = layOut("20261216000002", "it-retry", "queue");
        Files.delete(HOME.resolve("package/around/queue.zip"));
        assertEquals(true, install("migration_install_start.json", "it-retry"), UiMonitor::migrationLog);
        assertEquals(5, jdbcTemplate.queryForObject("select status from server_machine where id = 'it-retry-queue'", Integer.class));
        assertFalse(Files.exists(tree.resolve("e10/weaver-demo")));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from MIGRATION_SERVER_MESSAGE where deleted = 0", Integer.class));

        zip(HOME.resolve("package/around/queue.zip"), tree, "install.sh");
        // the distribution page loads the packed services before the retry
        Object migration = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass(MIGRATION + "services.MigrationService").getDeclaredConstructor().newInstance();
        migration.getClass().getMethod("insertDistributionData", String.class).invoke(migration, "it-retry");
        // on the robot's machine: the unified-auth backserver, and a service with the ports of one on this machine
        Path auth = Files.createDirectories(tree.resolve("auth/webapps/ROOT/WEB-INF/classes")).resolve("application.properties");
        Files.writeString(auth, "cas.ticket.registry.redis.host=10.9.9.9\n");
        Files.createDirectories(tree.resolve("ports/bin"));
        Files.writeString(tree.resolve("ports/bin/catalina.sh"),
                "JAVA_OPTS=\"-Ddubbo.protocol.port=20880\n -Dweaver.framework.registrycenter.rpcport=20880 -Dweaver.deploy=private\"\n");
        Files.createDirectories(tree.resolve("ports/conf"));
        Files.writeString(tree.resolve("ports/conf/server.xml"), "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n<!-- http -&gt; -->\n"
                + "<Connector port=\"8080\" URIEncoding=\"UTF-8\"/>\n");
        String robotMachine = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
        jdbcTemplate.update("insert into around_server(id, type, ip, port, deleted) values('it-retry', 'redis', '127.0.0.1', '6379', 0)");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values"
                + " ('it-retry-auth', 'weaver-intunifyauth-backserver', 'E10_MICRO', ?, ?, '1'), ('it-retry-local', 'weaver-a', 'E10_MICRO', ?, ?, '1'),"
                + " ('it-retry-robot', 'weaver-b', 'E10_MICRO', ?, ?, '1')", robotMachine, tree.resolve("auth").toString(),
                MachineInfoManager.MASTER_MACHINE_ID, tree.resolve("ports").toString(), robotMachine, tree.resolve("ports").toString());
        try {
            assertEquals(true, install("retryMigration.json", "it-retry"), UiMonitor::migrationLog);
            assertEquals(4, jdbcTemplate.queryForObject("select status from server_machine where id = 'it-retry-queue'", Integer.class));
            assertEquals("cd " + tree.resolve("e10/weaver-demo") + " && ./run\n", Files.readString(tree.resolve("e10/weaver-demo/start.sh")));
            assertEquals(0, jdbcTemplate.queryForObject("select count(*) from MIGRATION_SERVER_MESSAGE where deleted = 0", Integer.class));
            // the robot rewrote the backserver's redis, and its ports, cut there as here, conflict with this machine's
            Properties redis = new Properties();
            redis.load(Files.newBufferedReader(auth));
            assertEquals("127.0.0.1:6379", redis.getProperty("cas.ticket.registry.redis.host") + ":" + redis.getProperty("cas.ticket.registry.redis.port"));
            for (String port : new String[]{"rpc", "tomcat", "shutdown"}) {
                assertTrue(migrationLog().contains("的" + port + "端口可能存在冲突"), port);
            }
        } finally {
            // a service on this machine would hold up the next migration's start (its charset is read through a robot it has not)
            jdbcTemplate.update("delete from server_info where id like 'it-retry-%'");
            jdbcTemplate.update("delete from around_server where id = 'it-retry'");
        }
    }

    @Test
    void theImportTestRestoresItsFoldersMongoAndZookeeperData() throws Exception {
        String machine = MachineInfoManager.getInstance().getMachineIdByIp(withRobot());
        Path migration = Files.createDirectories(HOME.resolve("migration/20220424test"));
        Path servers = HOME.resolve("mongo-servers");
        for (String server : new String[]{"source:27017", robotIp + ":27017"}) {
            Files.createDirectories(servers.resolve(server));
            Files.writeString(servers.resolve(server + "/users"), "admin:pw\n");
        }
        Files.createDirectories(servers.resolve("source:27017/e10"));
        Files.writeString(servers.resolve("source:27017/e10/docs.json"), "[{\"_id\": \"d1\", \"n\": 7}]");
        // the source's dump as the pack makes it, and its ZooKeeper data
        run(migration, "env", "MONGODB_STUB_DATA=" + servers, STUBS.resolve("mongodump").toString(), "-h", "source", "--port", "27017", "-u", "admin", "-p", "pw",
                "-o", "mongoData_20220424test");
        run(migration, "tar", "czf", "mongoData.tar.gz", "mongoData_20220424test");
        Path mongo = Files.createDirectories(HOME.resolve("it-mongo/bin"));
        Files.createSymbolicLink(mongo.resolve("mongorestore"), STUBS.resolve("mongorestore"));
        Path zookeeper = Files.createDirectories(HOME.resolve("it-zookeeper/data"));
        Files.writeString(zookeeper.resolve("myid"), "1\n");
        zip(migration.resolve("zookeeper_data.zip"), zookeeper.getParent(), "data");
        Files.delete(zookeeper.resolve("myid"));
        nacosPublish("weaver-inc-biz-service.properties", "spring.data.mongodb.password=pw\n");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable, server_port) values"
                + "('it-mongo', 'mongodb', 'around_server', ?, ?, '1', '27017'), ('it-zk', 'zookeeper', 'around_server', ?, ?, '1', '2181')",
                machine, mongo.getParent().toString(), machine, zookeeper.getParent().toString());
        try {
            assertNull(op("testImportData.json", Map.of()));
            assertEquals("[{\"_id\": \"d1\", \"n\": 7}]", Files.readString(servers.resolve(robotIp + ":27017/e10/docs.json")), UiMonitor::migrationLog);
            assertEquals("1\n", Files.readString(zookeeper.resolve("myid")));
        } finally {
            jdbcTemplate.update("delete from server_info where id in ('it-mongo', 'it-zk')");
        }
    }

    @Test
    void theRobotsMachineTakesTheMongoDataAndNacosWithoutAuth() throws Exception {
        String machine = MachineInfoManager.getInstance().getMachineIdByIp(withRobot());
        Path tree = Files.createTempDirectory(HOME, "robot");
        Files.createDirectories(tree.resolve("data"));
        Files.writeString(tree.resolve("data/chat.wt"), "it-chat\n");
        zip(Files.createDirectories(HOME.resolve("migration/20261216000003")).resolve("mongodb.zip"), tree, "data");
        Files.createDirectories(tree.resolve("nacos/conf"));
        Files.writeString(tree.resolve("nacos/conf/application.properties"), "nacos.core.auth.enabled=true\n");
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, deleted, enable, install_path, create_time)"
                + " values('it-mongodb', 'around_server', 'mongodb', ?, 0, 1, ?, current_timestamp)", machine, tree.resolve("mongodb").toString());
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable, server_port) values"
                + " ('it-nacos', 'nacos', 'around_server', ?, ?, '1', ?)", machine, tree.resolve("nacos").toString(), String.valueOf(freePort()));
        try {
            // a container mongodb's data (dockerMongoData), and nacos' auth turned off when the source had none (closeNacosAuth)
            Object flow = flow();
            assertEquals("mongodb数据处理完成", flow.getClass().getMethod("dockerMongoData", String.class).invoke(flow, "20261216000003"), UiMonitor::migrationLog);
            assertEquals("it-chat\n", Files.readString(tree.resolve("mongodb/data/chat.wt")));
            assertEquals(true, flow.getClass().getMethod("closeNacosAuth").invoke(flow), UiMonitor::migrationLog);
            Properties nacos = new Properties();
            nacos.load(Files.newBufferedReader(tree.resolve("nacos/conf/application.properties")));
            assertEquals("false false", nacos.getProperty("nacos.core.auth.enabled") + " " + nacos.getProperty("nacos.core.auth.caching.enabled"));
        } finally {
            jdbcTemplate.update("delete from server_machine where id = 'it-mongodb'");
            jdbcTemplate.update("delete from server_info where id = 'it-nacos'");
        }
    }

    @Test
    void theMiddlewareLicenceGoesAsItIsToTheServicesInstallRoot() throws Exception {
        // no expiry date in it: the push sends the file that is there
        Path licence = Files.createDirectories(HOME.resolve("package/middleware/license")).resolve("license.dat");
        Files.writeString(licence, "it-licence\n");
        Path root = Files.createTempDirectory(HOME, "root");
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, deleted, enable, install_path)"
                + " values('it-licence', 'E10_MICRO', 'weaver-demo', ?, 4, 'it-licence', 0, 1, ?)",
                MachineInfoManager.MASTER_MACHINE_ID, root.resolve("e10-server1/weaver-demo").toString());
        try {
            ruleUiLoaded();
            Object push = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                    .loadClass("weaver.monitor.rule.common.ui.services.MidLicenseService").getDeclaredConstructor().newInstance();
            assertEquals(true, push.getClass().getMethod("pushMicroLicense", String.class, String.class).invoke(push, "it-licence", ""));
            assertEquals("it-licence\n", Files.readString(root.resolve("license.dat")));
        } finally {
            Files.delete(licence);
            jdbcTemplate.update("delete from server_machine where id = 'it-licence'");
        }
    }

    @Test
    @Order(Integer.MAX_VALUE) // it clears the rows the other tests lay out
    void theBasicDataIsBackedUpThenCleared() throws Exception {
        withRobot();
        jdbcTemplate.update("insert into warning_message(id, ip) values('migrated', '10.9.9.9')");
        assertNull(op("bakAndClearBasicData.json", Map.of()));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from warning_message", Integer.class), UiMonitor::migrationLog);
        assertEquals("0 0 0 0", jdbcTemplate.queryForObject("select (select count(*) from machine_info) || ' ' || (select count(*) from server_info)"
                + " || ' ' || (select count(*) from server_machine) || ' ' || (select count(*) from monitoragent)", String.class), UiMonitor::migrationLog);
        assertTrue(jdbcTemplate.queryForObject("select count(*) from machine_info_migration", Integer.class) > 0);
        assertTrue(jdbcTemplate.queryForObject("select count(*) from monitoragent_migration", Integer.class) > 0);
    }

    /**
     * A packed source (migration/uuid: the database addresses, crontable, Nacos configs, the
     * service's archive, nginx configs) and the install task of this target with its around
     * service (its package in package/around) and the migrated service on the robot's machine.
     */
    private Path layOut(String uuid, String task, String around) throws Exception {
        withRobot();
        Path migration = Files.createDirectories(HOME.resolve("migration/" + uuid));
        Files.writeString(HOME.resolve("migration/uuidFile.txt"), uuid);
        Files.writeString(migration.resolve("sourceDatabaseIpMsg.txt"), "10.9.9.9:3306");
        Files.writeString(migration.resolve("newDatabaseIpMsg.txt"), "127.0.0.1:3306");
        Files.writeString(migration.resolve("crontable"), "0 1 * * * root /opt/old/run.sh\n");
        Files.createDirectories(migration.resolve("nacosData"));
        Files.writeString(migration.resolve("nacosData/weaver.properties"), "commondb.spring.datasource.url=jdbc:mysql://10.9.9.9:3306/e10\n"
                + "weaver.demo.addr=10.1.1.1:20600\n");
        Path tree = Files.createTempDirectory(HOME, "target");
        Path pack = Files.createDirectories(tree.resolve("pack/weaver-demo"));
        Files.writeString(pack.resolve("start.sh"), "cd /opt/old/weaver-demo && ./run\n");
        zip(migration.resolve("weaver-demo.zip"), tree.resolve("pack"), "weaver-demo");
        Files.writeString(tree.resolve("nginx.conf"), "server {}\n");
        zip(migration.resolve("sourceNnginxConfig.zip"), tree, "nginx.conf");
        Files.createDirectories(HOME.resolve("package/around"));
        Files.writeString(tree.resolve("install.sh"), "echo true\n");
        zip(HOME.resolve("package/around/" + around + ".zip"), tree, "install.sh");
        Files.createDirectories(tree.resolve("nginx"));

        String master = MachineInfoManager.MASTER_MACHINE_ID;
        String robotMachine = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
        jdbcTemplate.update("insert into server_install_task(id, task_id, status, deleted, deploy) values(?, ?, 4, 0, 'micro')", task, task);
        jdbcTemplate.update("insert into connection_db(id, ip, port, enable) values(?, '10.9.9.9', '3306', 1)", task);
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, deleted, enable, server_port, install_path)"
                + " values (?, 'around_server', ?, ?, 0, ?, 0, 1, '6379', ?), (?, 'E10_MICRO', 'weaver-demo', ?, 0, ?, 0, 1, '20600', ?)",
                task + "-" + around, around, master, task, tree.resolve(around).toString(),
                task + "-demo", robotMachine, task, tree.resolve("e10/weaver-demo").toString());
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values(?, 'nginx', 'around_server', ?, ?, '1')",
                task, master, tree.resolve("nginx").toString());
        jdbcTemplate.update("insert into MIGRATION_SERVER_MESSAGE(taskId, lastIp, lastPort, serverName, sourceFileName, lastInstallPath, migration_uuid,"
                + " ip, port, installPath, machineId, deleted) values('pack-task', '10.1.1.1', '20600', 'weaver-demo', 'weaver-demo.zip', '/opt/old/weaver-demo',"
                + " ?, ?, '20600', ?, ?, '0')", uuid, robotIp, tree.resolve("e10/weaver-demo").toString(), robotMachine);
        return tree;
    }

    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-e10"};
    }

    /**
     * Nacos' stand-in, the robot (its mongorestore's servers in mongo-servers) and the basic
     * tables, once; the robot's address.
     */
    private String withRobot() throws Exception {
        if (robotIp == null) {
            startNacos();
            robotIp = startRobot("env", "MONGODB_STUB_DATA=" + HOME.resolve("mongo-servers"));
            // the MySQL monitors' settings, as the database monitor's rule (008) makes them
            jdbcTemplate.execute("create table if not exists mysqlSeting (id varchar(50) primary key)");
            callRuleUi(MIGRATION + "mapper.MigrationServerMpper", "addColumnField", new Class<?>[0]);
        }
        return robotIp;
    }

    /** The install page's start or retry of the task over HTTP; its flag. */
    private Boolean install(String operation, String task) {
        return op(operation, Map.of("taskId", task, "targetPage", "it-migration")).getBoolean("data");
    }

    private static Object flow() throws Exception {
        return RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(MIGRATION + "services.StartMigrationService")
                .getConstructor(String.class).newInstance("it-migration");
    }

    private static void zip(Path zip, Path dir, String entry) throws Exception {
        run(dir, "zip", "-q", "-r", zip.toString(), entry);
    }

    private static void run(Path dir, String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }
}
