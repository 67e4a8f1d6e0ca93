package weaver.monitor.robot.e10.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 系统迁移日志
 */
public class SystemMigrationLogger {

    private static Logger logger = LogManager.getLogger(SystemMigrationLogger.class.getName());

    public static void info(String content) {
        logger.info(content);
    }
}
