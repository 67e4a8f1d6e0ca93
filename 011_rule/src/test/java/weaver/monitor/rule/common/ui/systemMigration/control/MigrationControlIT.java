package weaver.monitor.rule.common.ui.systemMigration.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Issue 23's groups of MigrationControl over HTTP from the monitor's start: the single-node IP
 * change, the database address change, the independent around install's gates, the move of an
 * around service's install path through its robot, the attachments' folder and the cluster IP
 * change's entry.
 */
class MigrationControlIT extends UiMonitor {

    private String token;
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
        token = signIn("admin", "Monitor@2026");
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

    private JSONObject op(String operation, Map<String, Object> body) {
        return post("/cp/" + operation, body, token);
    }

    @Test
    void job1TheSingleNodesIpsAreShownAndChanged() throws Exception {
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
        } finally {
            jdbcTemplate.update("delete from server_info where id = 'it-e10'");
        }
    }

    @Test
    void job2TheDatabaseAddressChangeReadsAndKeepsTheAddresses() throws Exception {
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
    void job5TheIndependentAroundInstallIsGated() {
        assertTrue(op("indepnstall_is_root.json", Map.of()).getBoolean("data"));
        assertEquals("500", op("indepnstall_createTaskId.json", Map.of()).getString("code"));
        assertTrue(op("indepnstall_rc_machine_query.json", Map.of("keyword", robotIp, "page", 1, "size", 10)).getJSONObject("data")
                .getJSONArray("content").getJSONObject(0).getString("ip").equals(robotIp));
    }

    @Test
    void job6AnAroundServiceMovesToAnotherFolder() throws Exception {
        Path service = httpService("it-move", robotMachine);
        Path target = work.resolve("moved");
        nacosPublish("it-http.properties", "home=" + service + "\n");
        try {
            assertTrue(op("rc_startApp.json", Map.of("serverId", "it-move")).getBoolean("data"), this::robotLog);
            assertEquals(1, op("checkMoveEnv.json", Map.of()).getIntValue("status"));
            JSONObject movable = op("getSupportMoveServer.json", Map.of("taskId", "it")).getJSONArray("data").getJSONObject(0);
            assertEquals(robotIp, movable.getString("clusterIp"));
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
    void job7TheAttachmentsMoveAndTheClusterIpChangeAnswers() throws Exception {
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
        assertEquals(1, op("changeIpGetStatus.json", Map.of()).getIntValue("status"));
    }
}
