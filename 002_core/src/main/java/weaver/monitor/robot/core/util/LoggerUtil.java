package weaver.monitor.robot.core.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log of the plugins' long-running operations (upgrades, backups). Messages may hold {}
 * placeholders for the params.
 */
public class LoggerUtil {

    private static final Logger logger = LogManager.getLogger(LoggerUtil.class);

    public static void writeInfoLog(String msg, Object... params) {
        logger.info(msg, params);
    }

    public static void writeErrorLog(Throwable e, String msg, Object... params) {
        Object[] args = new Object[params.length + 1];
        System.arraycopy(params, 0, args, 0, params.length);
        args[params.length] = e;
        logger.error(msg, args);
    }
}
