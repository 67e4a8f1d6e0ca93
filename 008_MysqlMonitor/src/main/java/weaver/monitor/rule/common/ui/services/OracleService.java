package weaver.monitor.rule.common.ui.services;

import weaver.monitor.rule.common.mysql.DbMonitorUtil;

/**
 * Samples an Oracle database (v$session, v$sysstat) into db_monitor_data.
 */
public class OracleService {

    private static final String SQL = "select (select count(*) from v$session where type = 'USER') as connections, "
            + "(select count(*) from v$session where type = 'USER' and status = 'ACTIVE') as active_sessions, "
            + "(select value from v$sysstat where name = 'user commits') as commits, "
            + "(select value from v$sysstat where name = 'user rollbacks') as rollbacks, "
            + "(select value from v$sysstat where name = 'physical reads') as physical_reads from dual";

    public static void getOracleDate(String url, String user, String paw, String dbName) {
        DbMonitorUtil.collect("oracle", "oracle.jdbc.OracleDriver", SQL, url, user, paw, dbName);
    }
}
