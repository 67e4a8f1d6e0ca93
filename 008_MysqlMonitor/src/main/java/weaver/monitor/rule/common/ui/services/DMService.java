package weaver.monitor.rule.common.ui.services;

import weaver.monitor.rule.common.mysql.DbMonitorUtil;

/**
 * Samples a DM database (v$sessions, v$sysstat) into db_monitor_data.
 */
public class DMService {

    private static final String SQL = "select (select count(*) from v$sessions) as connections, (select count(*) from v$sessions where state = 'ACTIVE') as active_sessions, "
            + "(select stat_val from v$sysstat where name = 'transaction total count') as commits from dual";

    public static void getDMDate(String url, String user, String paw, String dbName) {
        DbMonitorUtil.collect("DM", "dm.jdbc.driver.DmDriver", SQL, url, user, paw, dbName);
    }
}
