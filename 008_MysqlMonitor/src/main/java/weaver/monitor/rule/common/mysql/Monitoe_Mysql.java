package weaver.monitor.rule.common.mysql;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Samples a MySQL (or MariaDB) server's global status into Mysql_date, a row a run under its
 * dbSetting name (mysql-ip-port): running and connected threads, waited table locks, rollbacks,
 * questions, the select/update/delete/insert counts, slow queries and bytes sent and received, as
 * the server counts them since its start; times is the sample's epoch milliseconds.
 */
public class Monitoe_Mysql {

    private static final Logger logger = Logger.getLogger(Monitoe_Mysql.class);

    private static final String INSERT_SQL = "insert into Mysql_date(mysqlName, msyql_threadRun, mysql_ThreadsConnected, Table_locks_waited, Com_rollback, "
            + "Questions, Com_select, Com_update, Com_delete, Com_insert, Slow_queries, Bytes_sent, Bytes_received, times) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final Monitoe_Mysql INSTANCE = new Monitoe_Mysql();

    public static Monitoe_Mysql getInstance() {
        return INSTANCE;
    }

    public void monitor(String url, String user, String paw, String mysqlName) {
        try {
            Map<String, String> status = DbMonitorUtil.query("com.mysql.cj.jdbc.Driver", url, user, paw, "SHOW GLOBAL STATUS", true);
            SpringContextUtil.getBean(JdbcTemplate.class).update(INSERT_SQL, mysqlName, number(status, "Threads_running"), number(status, "Threads_connected"),
                    number(status, "Table_locks_waited"), number(status, "Com_rollback"), number(status, "Questions"), number(status, "Com_select"),
                    number(status, "Com_update"), number(status, "Com_delete"), number(status, "Com_insert"), number(status, "Slow_queries"),
                    number(status, "Bytes_sent"), number(status, "Bytes_received"), System.currentTimeMillis());
        } catch (Exception e) {
            logger.error("mysql监控失败, " + mysqlName + ": " + e.getMessage());
        }
    }

    private static Long number(Map<String, String> status, String name) {
        String value = status.get(name);
        return value == null ? null : Long.valueOf(value);
    }
}
