package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.log.Logger;

/**
 * The log of the secondary-development jobs, under the mark "secondev": in the monitor's log, and
 * in the robot's for the dependency analysis its e10 plugin runs.
 */
public class SecondevFileLogger {

    private static final Logger logger = Logger.getLogger("secondev");

    private static final SecondevFileLogger INSTANCE = new SecondevFileLogger();

    public static SecondevFileLogger getInstance() {
        return INSTANCE;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg, Exception e) {
        logger.error(msg, e);
    }
}
