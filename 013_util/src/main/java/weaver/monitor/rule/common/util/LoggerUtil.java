package weaver.monitor.rule.common.util;

import java.util.Arrays;

import weaver.monitor.log.Logger;

/**
 * The rules' log: messages with {} placeholders filled from the arguments.
 */
public class LoggerUtil {

    private static final Logger logger = Logger.getLogger(LoggerUtil.class);

    public static void writeInfoLog(String msg, Object... args) {
        logger.info(msg, args);
    }

    /**
     * Logs the message with the exception's stack trace.
     */
    public static void writeErrorLog(Throwable e, String msg, Object... args) {
        Object[] params = Arrays.copyOf(args, args.length + 1);
        params[args.length] = e;
        logger.error(msg, params);
    }

    /**
     * A business event, marked with its type.
     */
    public static void writeBizLog(Object logType, String msg) {
        logger.info("[{}] {}", logType, msg);
    }
}
