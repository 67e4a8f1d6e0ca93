package weaver.monitor.monitor.common;

import weaver.monitor.log.Logger;

/**
 * Log lines of the platform's start-up steps.
 */
public class LogUtil {

    private static final Logger logger = Logger.getLogger(LogUtil.class);

    public static void writeLog(String message) {
        logger.info(message);
    }
}
