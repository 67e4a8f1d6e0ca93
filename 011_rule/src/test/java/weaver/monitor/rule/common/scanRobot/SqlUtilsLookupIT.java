package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * SqlUtils reached as 006's pool rule and 012's warning action reach it, by name through
 * rule-ui's class loader, records the statements of a service's database (its config's data
 * source on the real MariaDB), and skips a service whose config has no data source.
 */
class SqlUtilsLookupIT extends UiMonitor {

    @Test
    void sqlUtilsOfRuleUiRecordsTheStatementsOfAServicesDatabase() throws Exception {
        String serverId = e10ServiceOnMariaDb("weaver-base", "127.0.0.1");
        ruleUiLoaded();
        Method processMysqlSqlLog = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass("weaver.monitor.rule.common.ui.util.SqlUtils").getDeclaredMethod("processMysqlSqlLog", String.class);
        Process slow = new ProcessBuilder("mysql", "-utest", "-ptest", "-h127.0.0.1", "-e", "select sleep(30) as pool_statement").start();
        try {
            Thread.sleep(1000);
            processMysqlSqlLog.invoke(null, serverId);
        } finally {
            slow.destroy();
        }
        await(() -> jdbcTemplate.queryForObject("select count(*) from mysql_runtime_data where info like '%pool_statement%'", Integer.class) > 0,
                5, "statement not recorded");

        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable) values('srv-nodb', 'weaver-nodb', 'E10_MICRO', ?, '1')",
                MachineInfoManager.MASTER_MACHINE_ID);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        System.setErr(System.out);
        try {
            processMysqlSqlLog.invoke(null, "srv-nodb");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("serverId srv-nodb dbUrl 解析为空"), printed::toString);
    }
}
