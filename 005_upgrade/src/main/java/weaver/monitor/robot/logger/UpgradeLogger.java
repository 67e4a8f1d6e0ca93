package weaver.monitor.robot.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 升级插件日志
 */
public class UpgradeLogger {

    private static final Logger logger = LogManager.getLogger(UpgradeLogger.class);

    public void info(String msg) {
        logger.info(msg);
    }
}
