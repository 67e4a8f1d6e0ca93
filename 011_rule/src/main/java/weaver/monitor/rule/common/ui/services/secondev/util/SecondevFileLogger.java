package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The log of the secondary-development jobs: package/logs/secondev.log of the monitor's root.
 */
public class SecondevFileLogger {

    private static final String MARK = "secondev";

    private static final SecondevFileLogger INSTANCE = new SecondevFileLogger();

    public static SecondevFileLogger getInstance() {
        return INSTANCE;
    }

    public void info(String msg) {
        LogUtil.writeLog(MARK, "", msg);
    }

    public void error(String msg, Exception e) {
        LogUtil.writeErrorLog(MARK, msg, e);
    }
}
