package weaver.monitor.rule.common.ui.systemMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Issue 22 job 3: the migration's environment check (EnvCheck) as MigrationControl runs it before
 * a migration: a target of a full-system migration (live migration server rows) or a skip in
 * manualEnv.properties needs no robot check; otherwise every robot must answer, and the one that
 * does not is named.
 */
class MigrationEnvCheckIT extends UiMonitor {

    private static final String MIGRATION = "weaver.monitor.rule.common.ui.systemMigration.";
    private static final String ENV_CHECK = MIGRATION + "util.EnvCheck";

    @Test
    void aLostRobotIsNamedUnlessTheCheckIsSkipped() throws Exception {
        startRobot();
        stopRobot();
        FileUtils.copyDirectory(new File("../002_core/target/robot/plugins/e-monitor-robot-upgrade"),
                robotHome.resolve("plugins/e-monitor-robot-upgrade").toFile());
        String robotIp = startRobot();
        assertEquals(true, check("checkRobotStatus"));
        assertEquals("", check("getLastFailedRobotIps"));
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
