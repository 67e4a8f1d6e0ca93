package weaver.monitor.rule.common.ui.services;

import weaver.monitor.rule.common.mysql.DbMonitorUtil;

/**
 * Samples a PostgreSQL database (pg_stat_database and pg_stat_activity) into db_monitor_data.
 */
public class PGService {

    private static final String SQL = "select numbackends as connections, (select count(*) from pg_stat_activity where state = 'active') as active_sessions, "
            + "xact_commit as commits, xact_rollback as rollbacks, blks_read, blks_hit, tup_returned, tup_fetched, tup_inserted, tup_updated, "
            + "tup_deleted, deadlocks from pg_stat_database where datname = current_database()";

    public static void getPGDate(String url, String user, String paw, String dbName) {
        DbMonitorUtil.collect("PG", "org.postgresql.Driver", SQL, url, user, paw, dbName);
    }
}
