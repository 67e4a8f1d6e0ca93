package weaver.monitor.rule.common.ui.services;

import weaver.monitor.rule.common.mysql.DbMonitorUtil;

/**
 * Samples a SQL Server (sys.dm_exec_sessions, sys.dm_exec_requests, sys.dm_os_performance_counters) into db_monitor_data.
 */
public class SqlServerService {

    private static final String SQL = "select (select count(*) from sys.dm_exec_sessions where is_user_process = 1) as connections, "
            + "(select count(*) from sys.dm_exec_requests where session_id > 50) as active_sessions, "
            + "(select max(cntr_value) from sys.dm_os_performance_counters where counter_name = 'Batch Requests/sec') as batch_requests, "
            + "(select max(cntr_value) from sys.dm_os_performance_counters where counter_name = 'Number of Deadlocks/sec' and instance_name = '_Total') as deadlocks";

    public static void getSqlServerDate(String url, String user, String paw, String dbName) {
        DbMonitorUtil.collect("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver", SQL, url, user, paw, dbName);
    }
}
