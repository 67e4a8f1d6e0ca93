package weaver.monitor.rule.common.ui.services;

import weaver.monitor.rule.common.mysql.DbMonitorUtil;

/**
 * Samples a ShenTong (Oscar) database (v$session) into db_monitor_data.
 */
public class STService {

    private static final String SQL = "select (select count(*) from v$session) as connections from dual";

    public static void getSTDate(String url, String user, String paw, String dbName) {
        DbMonitorUtil.collect("ST", "com.oscar.Driver", SQL, url, user, paw, dbName);
    }
}
