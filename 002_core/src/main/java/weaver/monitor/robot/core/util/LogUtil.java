package weaver.monitor.robot.core.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Marked log lines of the robot's operations: the mark names the operation.
 */
public class LogUtil {

    private static final Logger logger = LogManager.getLogger(LogUtil.class.getName());

    /**
     * The robot's install package directory; its config/log.conf switches the logging of script
     * output lines (writeLog=1).
     */
    public static String packagePath = RuntimeUtil.getAppPath() + File.separator + "package";

    public static void writeLog(String mark, String msg) {
        logger.info("[{}] {}", mark, msg);
    }

    public static void writeLog(String mark, String title, String msg) {
        logger.info("[{}] {}{}", mark, title, msg);
    }

    public static void writeErrorLog(String msg, Throwable e) {
        logger.error(msg, e);
    }

    public static void writeErrorLog(String mark, String msg, Throwable e) {
        logger.error("[" + mark + "] " + msg, e);
    }
}
