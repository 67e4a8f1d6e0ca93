package weaver.monitor.log;

import org.apache.logging.log4j.LogManager;

/**
 * Thin wrapper over a log4j2 logger. Messages use {} placeholders, and a trailing Throwable
 * argument is logged with its stack trace.
 */
public class Logger {

    private final org.apache.logging.log4j.Logger logger;

    public Logger(org.apache.logging.log4j.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LogManager.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger(LogManager.getLogger(name));
    }

    /**
     * A typed logger writes to its own file under the log root.
     */
    public static Logger getLogger(LoggerType loggerType) {
        return LoggerUtil.createNewTypeLog(loggerType);
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(String message, Object... params) {
        logger.debug(message, params);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(String message, Object... params) {
        logger.info(message, params);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(String message, Object... params) {
        logger.warn(message, params);
    }

    public void error(Object message) {
        if (message instanceof Throwable) {
            logger.error(((Throwable) message).getMessage(), (Throwable) message);
        } else {
            logger.error(message);
        }
    }

    public void error(String message, Object... params) {
        logger.error(message, params);
    }

    private static final java.util.Map<String, java.time.LocalDate> ONE_DAY_KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * An error logged at most once a day for each key (a repeating fault of a schedule).
     */
    public void errorOneDay(String message, String key, Object... params) {
        java.time.LocalDate today = java.time.LocalDate.now();
        if (!today.equals(ONE_DAY_KEYS.put(key, today))) {
            logger.error(message, params);
        }
    }
}
