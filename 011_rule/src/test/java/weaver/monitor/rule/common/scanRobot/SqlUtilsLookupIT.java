package weaver.monitor.rule.common.scanRobot;

import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Job 8: SqlUtils reached as 006's pool rule and 012's warning action reach it, by name through
 * rule-ui's class loader, records the statements of a service's database (its config's data
 * source on the real MariaDB).
 */
class SqlUtilsLookupIT extends UiMonitor {

    @Test
    void sqlUtilsOfRuleUiRecordsTheStatementsOfAServicesDatabase() throws Exception {
        String serverId = e10ServiceOnMariaDb("weaver-base", "127.0.0.1");
        ruleUiLoaded();
        Process slow = new ProcessBuilder("mysql", "-utest", "-ptest", "-h127.0.0.1", "-e", "select sleep(30) as pool_statement").start();
        try {
            Thread.sleep(1000);
            RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass("weaver.monitor.rule.common.ui.util.SqlUtils")
                    .getDeclaredMethod("processMysqlSqlLog", String.class).invoke(null, serverId);
        } finally {
            slow.destroy();
        }
        await(() -> jdbcTemplate.queryForObject("select count(*) from mysql_runtime_data where info like '%pool_statement%'", Integer.class) > 0,
                5, "statement not recorded");
    }
}
