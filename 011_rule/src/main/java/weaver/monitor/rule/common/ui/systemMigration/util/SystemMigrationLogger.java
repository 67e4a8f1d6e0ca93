package weaver.monitor.rule.common.ui.systemMigration.util;

import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The log of system migration, IP change and their services: package/logs/systemMigration.log
 * of the monitor's root.
 */
public class SystemMigrationLogger {

    private static final String MARK = "systemMigration";

    public static void info(String msg) {
        LogUtil.writeLog(MARK, "", msg);
    }
}
