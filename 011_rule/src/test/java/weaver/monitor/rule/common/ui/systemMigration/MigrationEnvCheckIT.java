package weaver.monitor.rule.common.ui.systemMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The migration's environment check (EnvCheck) as MigrationControl runs it before
 * a migration: a target of a full-system migration (live migration server rows) or a skip in
 * manualEnv.properties needs no robot check; otherwise every robot must answer, and the one that
 * does not is named. The around services' check (migration_around_server_select) makes their
 * install path on the robot's machine and measures its free space there.
 */
class MigrationEnvCheckIT extends UiMonitor {

    private static final String MIGRATION = "weaver.monitor.rule.common.ui.systemMigration.";
    private static final String ENV_CHECK = MIGRATION + "util.EnvCheck";

    @Test
    void aLostRobotIsNamedUnlessTheCheckIsSkipped() throws Exception {
        startRobot();
        stopRobot();
        for (String plugin : new String[]{"e-monitor-robot-e10", "e-monitor-robot-upgrade"}) {
            FileUtils.copyDirectory(new File("../002_core/target/robot/plugins/" + plugin), robotHome.resolve("plugins/" + plugin).toFile());
        }
        String robotIp = startRobot();
        assertEquals(true, check("checkRobotStatus"));
        assertEquals("", check("getLastFailedRobotIps"));
        // the around services' check makes their install path on the robot's machine and refuses it under 50G free there
        Path installPath = Files.createTempDirectory("it-around").resolve("weaver");
        JSONObject select = op("migration_around_server_select.json", Map.of("aroundServerList", List.of(Map.of("installPath", installPath.toString(),
                "targetMachineId", MachineInfoManager.getInstance().getMachineIdByIp(robotIp)))));
        assertTrue(Files.isDirectory(installPath), this::robotLog);
        boolean roomy = Files.getFileStore(installPath).getUsableSpace() / 1024 / 1024 / 1024 >= 50;
        assertEquals(roomy ? null : "设置的安装目录" + installPath + "该路径下磁盘空间不足50G，请确保安装目录大于50G", select.getString("msg"), select::toJSONString);
        FileUtils.deleteQuietly(installPath.getParent().toFile());
        stopRobot();
        assertEquals(false, check("checkRobotStatus"));
        assertEquals(robotIp, check("getLastFailedRobotIps"));

        assertEquals(false, check("checkFromMigration"));
        assertEquals(false, check("skipCheckFromMigration"));
        Path manualEnv = HOME.resolve("app/config/manualEnv.properties");
        Files.writeString(manualEnv, "skipCheckFromMigration=true\n");
        try {
            assertEquals(true, check("skipCheckFromMigration"));
        } finally {
            Files.delete(manualEnv);
        }
        ClassLoader ruleUi = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader();
        Object message = ruleUi.loadClass(MIGRATION + "entity.MigrationServerMessage").getDeclaredConstructor().newInstance();
        for (String[] field : new String[][]{{"TaskId", "t1"}, {"Ip", robotIp}, {"InstallPath", "/opt/e10"}, {"Deleted", "0"}}) {
            message.getClass().getMethod("set" + field[0], String.class).invoke(message, field[1]);
        }
        Object mapper = ruleUi.loadClass(MIGRATION + "mapper.MigrationServerMpper").getDeclaredConstructor().newInstance();
        assertEquals(true, mapper.getClass().getMethod("insertData", message.getClass()).invoke(mapper, message));
        assertEquals(true, check("checkFromMigration"));
    }

    private static Object check(String method) throws Exception {
        return callRuleUi(ENV_CHECK, method, new Class<?>[0]);
    }
}
