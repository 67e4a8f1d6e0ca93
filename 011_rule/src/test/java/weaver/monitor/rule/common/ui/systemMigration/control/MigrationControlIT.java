package weaver.monitor.rule.common.ui.systemMigration.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The groups of MigrationControl over HTTP from the monitor's start: the single-node IP
 * change, the database address change, the install steps' input checks, the independent around
 * install (behind its gates, from its package through the robot, retried as a container), the
 * move of an around service's install path through its robot, the attachments' folder and the cluster IP
 * change's entry; and the port check of a migration (CheckPortDistinctService, which only the
 * migration's run reaches) reporting on the page's websocket.
 */
class MigrationControlIT extends UiMonitor {

    private String robotIp;
    private String robotMachine;
    private Path work;

    /** the moves and the attachments check the robots through the upgrade plugin */
    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-upgrade"};
    }

    @BeforeAll
    void monitorAndRobot() throws Exception {
        ruleUiLoaded();
        startNacos();
        robotIp = startRobot();
        robotMachine = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
        work = Files.createTempDirectory("it-migration");
    }

    @AfterAll
    @Override
    protected void stopRobot() throws Exception {
        FileUtils.deleteQuietly(work.toFile());
        super.stopRobot();
    }

    @Test
    void theSingleNodesIpsAreShownAndChanged() throws Exception {
        Path config = work.resolve("e10/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "redis.host=10.9.8.7\nurl=jdbc:mysql://127.0.0.1:3306/e10\n");
        jdbcTemplate.update("insert into server_info (id, server_name, server_type, machine_id, install_path, enable) values ('it-e10', 'E10', 'E10', ?, ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID, work.resolve("e10").toString());
        try {
            assertTrue(op("acquireEnvIPShow.json", Map.of()).getJSONObject("data").getJSONArray("ips").contains("10.9.8.7"));
            assertTrue(op("singleStandAloneChangeIpGetSourceIp.json", Map.of()).getJSONArray("data").contains("10.9.8.7"));
            assertEquals(0, op("singleStandAloneChangeIpStartChange.json", Map.of("pageMsgStr", "10.9.8.7")).getIntValue("status"));
            assertEquals(1, op("singleStandAloneChangeIpStartChange.json", Map.of("pageMsgStr", "10.9.8.7:10.9.8.8")).getIntValue("status"));
            assertEquals("redis.host=10.9.8.8\nurl=jdbc:mysql://127.0.0.1:3306/e10\n", Files.readString(config));
            // two machines (the robot's): a manual change must be prepared first, as its handbook says
            JSONObject check = op("singleStandAloneChangeIpCheckEnv.json", Map.of());
            assertEquals(0, check.getIntValue("status"));
            assertTrue(check.getString("data").startsWith("请阅读单体环境IP变更手册"), check::toJSONString);
        } finally {
            jdbcTemplate.update("delete from server_info where id = 'it-e10'");
        }
    }

    @Test
    void theDatabaseAddressChangeReadsAndKeepsTheAddresses() throws Exception {
        // an unpacked migration: its id and the source database's address the pack recorded
        Path migration = Path.of(RuntimeUtil.E_MONITOR_ROOT_PATH, "migration");
        Files.createDirectories(migration.resolve("it-uuid"));
        Files.writeString(migration.resolve("uuidFile.txt"), "it-uuid");
        Files.writeString(migration.resolve("it-uuid/sourceDatabaseIpMsg.txt"), "10.9.8.7:3306");
        assertEquals(Map.of("ip", "10.9.8.7", "port", "3306"), op("migrationGetSourceDBMsg.json", Map.of()).getJSONObject("data").getInnerMap());
        assertEquals("success", op("migrationSubmitNewDbMsg.json", Map.of("newIp", "127.0.0.1", "newPort", "3306")).getString("data"));
        assertEquals("127.0.0.1:3306", Files.readString(migration.resolve("it-uuid/newDatabaseIpMsg.txt")).trim());
        assertEquals(0, op("getSourceIpMsg.json", Map.of()).getIntValue("status"));
        JSONObject replaced = op("replaceDBMsg.json", Map.of("sourceStr", "10.9.8.7", "targetStr", "127.0.0.1"));
        assertEquals(0, replaced.getIntValue("status"));
        assertEquals("入参错误，替换数据库必须包含端口信息。", replaced.getString("data"));
        FileUtils.deleteQuietly(migration.toFile());
    }

    @Test
    void theInstallStepsCheckTheirInput() {
        assertTrue(op("migration_is_root.json", Map.of()).getBoolean("data"));
        assertTrue(op("migration_continue_check.json", Map.of()).getJSONObject("data").containsKey("continue"));
        assertEquals(Map.of("weaver-a", 1), op("migration_handle_nodes.json", Map.of("servers", List.of("micro$weaver-a", "nameless"),
                "machineIds", List.of(robotMachine))).getJSONObject("data").getInnerMap());
        assertEquals("安装目录不能为空", op("migration_micro_server_installpath_update.json", Map.of("jdkPath", "/opt/jdk")).getString("data"));
        assertFalse(op("migration_bind_machine_delete.json", Map.of("id", "")).getBoolean("data"));
        assertFalse(op("migration_install_start.json", Map.of("taskId", "it")).getBoolean("data"));
        assertTrue(op("migration_rc_machine_page_query.json", Map.of("keyword", robotIp, "page", 1, "size", 5)).getJSONObject("data")
                .getJSONArray("content").getJSONObject(0).getString("ip").equals(robotIp));
        JSONObject after = op("afterMigrationFileHandler.json", Map.of());
        assertEquals(0, after.getIntValue("status"));
        assertEquals("只有全系统迁移后才允许使用该功能", after.getString("data"));
    }

    @Test
    void anAroundServiceIsInstalledOnItsOwnBehindItsGates() throws Exception {
        assertTrue(op("indepnstall_is_root.json", Map.of()).getBoolean("data"));
        assertEquals("500", op("indepnstall_createTaskId.json", Map.of()).getString("code"));
        assertTrue(op("indepnstall_rc_machine_query.json", Map.of("keyword", robotIp, "page", 1, "size", 10)).getJSONObject("data")
                .getJSONArray("content").getJSONObject(0).getString("ip").equals(robotIp));
        // the handbook's switch; not a container deploy, so the around tables need not be empty
        Path manualEnv = HOME.resolve("app/config/manualEnv.properties");
        Files.writeString(manualEnv, "dockerAroundInstall=true\n");
        // the package: install.sh installs it, run.txt runs it as a container (the retry's way)
        Path pack = Files.createDirectories(work.resolve("it-around-pack"));
        Files.writeString(pack.resolve("install.sh"), "echo password=pw$1 > install.properties\necho true\n");
        Files.writeString(pack.resolve("run.txt"), "docker run -d --name it-around it-around:1\n");
        Files.createDirectories(HOME.resolve("package/around"));
        assertEquals(0, new ProcessBuilder("zip", "-q", "-j", HOME.resolve("package/around/it-around.zip").toString(),
                pack.resolve("install.sh").toString(), pack.resolve("run.txt").toString()).start().waitFor());
        Path app = HOME.resolve("app.properties");
        Path install = HOME.resolve("package/config/install.properties");
        String appText = Files.readString(app);
        String installText = Files.readString(install);
        String taskId = op("indepnstall_createTaskId.json", Map.of()).getJSONObject("data").getString("taskId");
        Map<String, Object> task = Map.of("taskId", taskId, "targetPage", "it");
        try {
            // a folder still to be made: the choice's 50G free-space check measures nothing (CI disks may hold less)
            Map<String, Object> around = Map.of("serverName", "it-around", "targetMachineId", robotMachine, "installPath", work.resolve("around").toString(),
                    "port", "16379");
            assertTrue(op("indepnstall_around_server_select.json", Map.of("taskId", taskId, "aroundServerList", List.of(around))).getBoolean("data"));
            JSONObject chosen = op("indepnstall_around_server_query.json", Map.of("taskId", taskId)).getJSONArray("data").getJSONObject(0);
            assertEquals(robotIp, chosen.getJSONArray("machineList").getJSONObject(0).getString("ip"), chosen::toJSONString);
            assertEquals("true", op("independ_startInstallArond.json", task).getString("data"));
            String installed = "select sm.status || ' ' || a.ip || ' ' || a.password from server_machine sm join around_server a on a.type = sm.server_name "
                    + "and a.machine_id = sm.machine_id where sm.task_id = ? and sm.deleted = 0";
            assertEquals("4 " + robotIp + " pw16379", jdbcTemplate.queryForObject(installed, String.class, taskId), UiMonitor::migrationLog);
            // retried, it is installed as a container
            assertEquals("true", op("independ_RetryStartInstallArond.json", task).getString("data"));
            assertTrue(Files.exists(Path.of(System.getenv("DOCKER_STUB_STATE"), "containers/it-around")), UiMonitor::migrationLog);
            assertEquals("4 " + robotIp + " pw16379", jdbcTemplate.queryForObject(installed, String.class, taskId));
            assertTrue(op("independ_delete_server_machine.json", Map.of()).getBoolean("data"));
        } finally {
            Files.delete(manualEnv);
            Files.writeString(app, appText);
            Files.writeString(install, installText);
            jdbcTemplate.update("delete from server_machine where task_id = ?", taskId);
            jdbcTemplate.update("delete from around_server where type = 'it-around'");
            Files.deleteIfExists(Path.of(System.getenv("DOCKER_STUB_STATE"), "containers/it-around"));
        }
    }

    @Test
    void anAroundServiceMovesToAnotherFolder() throws Exception {
        Path service = httpService("it-move", robotMachine);
        Path target = work.resolve("moved");
        nacosPublish("it-http.properties", "home=" + service + "\n");
        try {
            assertTrue(op("rc_startApp.json", Map.of("serverId", "it-move")).getBoolean("data"), this::robotLog);
            assertEquals(1, op("checkMoveEnv.json", Map.of()).getIntValue("status"));
            JSONObject movable = op("getSupportMoveServer.json", Map.of("taskId", "it")).getJSONArray("data").getJSONObject(0);
            assertEquals(robotIp, movable.getString("clusterIp"));
            // without its folder it answers nothing (no 404)
            assertNull(op("startMovePath.json", Map.of("ip", robotIp)));
            JSONObject moved = op("startMovePath.json", Map.of("targetPage", "it", "ip", robotIp, "port", movable.getString("port"),
                    "serverName", "it-http", "movePath", target.toString()));
            assertEquals(1, moved.getIntValue("status"), moved::toJSONString);
            assertEquals(target.toString(), jdbcTemplate.queryForObject("select install_path from server_info where id = 'it-move'", String.class));
            assertTrue(Files.exists(target.resolve("start.sh")) && Files.exists(Path.of(service + "_bak")));
            assertEquals(List.of("it-http.properties"), op("handlerMoveEnd.json", Map.of()).getJSONArray("data").toJavaList(String.class));
            assertEquals("home=" + target + "\n", nacos("GET", "group=DEFAULT_GROUP&dataId=it-http.properties"));
        } finally {
            new ProcessBuilder("sh", "-c", "test -f pid && kill $(cat pid)").directory(target.toFile()).start().waitFor();
            jdbcTemplate.update("delete from server_info where id = 'it-move'");
            FileUtils.deleteQuietly(service.toFile());
            FileUtils.deleteQuietly(Path.of(service + "_bak").toFile());
        }
    }

    @Test
    void theAttachmentsMoveAndTheClusterIpChangeAnswers() throws Exception {
        Path old = Files.createDirectories(work.resolve("files-old"));
        Files.writeString(old.resolve("a.txt"), "attachment");
        nacosPublish("eteams-storage-service.properties", "local.rootPath=" + old + "\n");
        Path nfs = work.resolve("nfs");
        Map<String, Object> body = Map.of("machineId", robotMachine, "fileNfsPath", nfs.toString(), "targetPage", "it");
        assertEquals(0, op("checkNfsAttachEnv.json", Map.of("machineId", robotMachine)).getIntValue("status"));
        JSONObject check = op("checkNfsAttachEnv.json", body).getJSONObject("data");
        assertTrue(check.getBooleanValue("success"), check::toJSONString);
        assertEquals(old.toString(), check.getString("sourceNfsPath"));
        assertTrue(op("executeAttachFile.json", body).getJSONObject("data").getBooleanValue("success"));
        assertEquals("attachment", Files.readString(nfs.resolve("a.txt")));
        assertEquals("local.rootPath=" + nfs + "\n", nacos("GET", "group=DEFAULT_GROUP&dataId=eteams-storage-service.properties"));

        assertFalse(op("changeIpCheckEnv.json", Map.of("deployMode", "no-such-mode")).getString("data").isEmpty());
        assertEquals(0, op("changeIpCheckEnv.json", Map.of("deployMode", "no-such-mode")).getIntValue("status"));
    }

    @Test
    void twoServicesOnOneRpcPortAreReported() throws Exception {
        for (String name : new String[]{"weaver-port-a", "weaver-port-b"}) {
            Path catalina = work.resolve(name + "/bin/catalina.sh");
            Files.createDirectories(catalina.getParent());
            Files.writeString(catalina, "JAVA_OPTS=\"-Ddubbo.protocol.port=20880 -Dweaver.framework.registrycenter.rpcport=20880 -Dweaver.deploy=private\"\n");
            jdbcTemplate.update("insert into server_info (id, server_name, server_type, machine_id, install_path, enable) values (?, ?, 'E10_MICRO', ?, ?, '1')",
                    "it-" + name, name, MachineInfoManager.MASTER_MACHINE_ID, work.resolve(name).toString());
        }
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session page = openPage("it-port", received);
        try {
            ClassLoader ruleUi = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader();
            Class<?> wsUtil = ruleUi.loadClass("weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil");
            Object check = ruleUi.loadClass("weaver.monitor.rule.common.ui.systemMigration.services.CheckPortDistinctService")
                    .getConstructor(wsUtil).newInstance(wsUtil.getConstructor(String.class).newInstance("it-port"));
            check.getClass().getMethod("checkPortDistinct").invoke(check);
            String message;
            do {
                message = received.poll(10, TimeUnit.SECONDS);
            } while (message != null && !message.contains("rpc端口可能存在冲突"));
            assertTrue(message != null && message.contains("weaver-port-"), "no rpc port conflict reported");
        } finally {
            page.close();
            jdbcTemplate.update("delete from server_info where id like 'it-weaver-port-%'");
        }
    }
}

