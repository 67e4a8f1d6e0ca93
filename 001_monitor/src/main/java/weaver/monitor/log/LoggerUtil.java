/*
 * Builds, on demand, one dedicated Log4j 2 logger per LoggerType and caches the wrapping Logger so
 * later calls reuse it. Each logger writes to its own daily-rolling gzip file under the runtime
 * log root. Creation registers the appender and the logger config in the live configuration of the
 * current LoggerContext and then refreshes the loggers. It reuses the layout of an appender named
 * app_trace when that appender exists. Creation is serialized by one lock, while cache reads are
 * lock-free.
 */
package weaver.monitor.log;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

import weaver.monitor.common.RuntimeUtil;

public final class LoggerUtil {
    private static final Logger baseLog = Logger.getLogger(LoggerUtil.class);
    /**
     * Entries are only put while holding createLock and after a second miss, so each type is built
     * at most once.
     */
    private static final Map<LoggerType, Logger> loggerCache = new ConcurrentHashMap<>();
    private static final Object createLock = new Object();

    /**
     * Double-checked lookup: the lock-free get serves the common case, and the second get under
     * createLock stops two threads that both missed from each rebuilding the same appender.
     */
    public static Logger createNewTypeLog(LoggerType logType) {
        Logger cached = loggerCache.get(logType);
        if (cached != null) {
            return cached;
        } else {
            synchronized(createLock) {
                cached = loggerCache.get(logType);
                if (cached != null) {
                    return cached;
                } else {
                    // Every occurrence of Logger is removed from the type name. A name such as
                    // AlarmLogger therefore gives the directory, appender name and file base
                    // Alarm, so the active file is <root>/Alarm/Alarm.log.
                    String logName = logType.getName().replace("Logger", "");
                    LoggerContext context = (LoggerContext)LogManager.getContext(false);
                    Configuration config = context.getConfiguration();
                    String logPath = (new File(RuntimeUtil.getLogRootPath())).getAbsolutePath();
                    Layout<? extends Serializable> layout = getLayoutSafely(config);
                    File logDir = new File(logPath + File.separator + logName);
                    // A failed mkdirs is only logged, and the appender is still built with the
                    // same path.
                    if (!logDir.exists() && !logDir.mkdirs()) {
                        baseLog.warn("createNewTypeLog: 无法创建日志目录: " + logDir.getAbsolutePath());
                    }

                    String fileName = logPath + File.separator + logName + File.separator + logName + ".log";
                    String filePattern = logPath + File.separator + logName + File.separator + logName + "-%d{yyyy-MM-dd}.log.gz";
                    // An appender already registered under this name is stopped before the new one
                    // with the same name is added.
                    Appender oldAppender = config.getAppender(logName);
                    if (oldAppender != null) {
                        oldAppender.stop();
                    }

                    // getLoggerConfig falls back to the nearest ancestor, ultimately root, when no
                    // exact config exists. The name comparison makes sure only an exact match has
                    // its appenders stopped and is removed, never a parent or root.
                    LoggerConfig existingLoggerConfig = config.getLoggerConfig(logType.getName());
                    if (existingLoggerConfig != null && logType.getName().equals(existingLoggerConfig.getName())) {
                        Iterator<Appender> appenderIterator = existingLoggerConfig.getAppenders().values().iterator();

                        while(appenderIterator.hasNext()) {
                            Appender apd = appenderIterator.next();
                            apd.stop();
                        }

                        config.removeLogger(logType.getName());
                    }

                    String logDirPath = logPath + File.separator + logName;
                    // On each rollover this deletes files directly in the log directory (max depth
                    // 1, links not followed) that match *.log.gz and were last modified more than
                    // 30 days ago. Both conditions must hold.
                    DeleteAction deleteAction = DeleteAction.createDeleteAction(logDirPath, false, 1, false, null, new PathCondition[]{IfFileName.createNameCondition("*.log.gz", (String)null, new PathCondition[0]), IfLastModified.createAgeCondition(Duration.parse("30d"), new PathCondition[0])}, null, config);
                    // stopCustomActionsOnError is false, so rollover keeps going when a custom
                    // action such as the delete fails.
                    DefaultRolloverStrategy rolloverStrategy = DefaultRolloverStrategy.newBuilder().withMax("30").withCustomActions(new Action[]{deleteAction}).withStopCustomActionsOnError(false).build();
                    // Interval 1 with modulate rolls once per smallest unit in the pattern, which
                    // is a day, aligned to the day boundary. The rolled file is named like
                    // Alarm-<yyyy-MM-dd>.log.gz and compressed because of the .gz suffix.
                    RollingFileAppender rollingFileAppender = ((RollingFileAppender.Builder)((RollingFileAppender.Builder)RollingFileAppender.newBuilder().setName(logName)).setLayout(layout)).withFileName(fileName).withFilePattern(filePattern).withPolicy(TimeBasedTriggeringPolicy.newBuilder().withInterval(1).withModulate(true).build()).withStrategy(rolloverStrategy).build();
                    rollingFileAppender.start();
                    // Additivity false keeps these events out of the parent and root appenders,
                    // and the INFO level drops DEBUG and TRACE.
                    LoggerConfig loggerConfig = new LoggerConfig(logType.getName(), Level.INFO, false);
                    loggerConfig.addAppender(rollingFileAppender, Level.INFO, null);
                    config.addLogger(logType.getName(), loggerConfig);
                    config.addAppender(rollingFileAppender);
                    // Without updateLoggers, already-created Logger instances would keep using the
                    // old configuration and miss the new LoggerConfig.
                    context.updateLoggers();
                    Logger result = new Logger(LogManager.getLogger(logType.getName()));
                    loggerCache.put(logType, result);
                    return result;
                }
            }
        }
    }

    /**
     * Uses the layout of the app_trace appender so output matches it. Otherwise it builds a UTF-8
     * pattern layout with timestamp, level, category and thread.
     */
    private static Layout<? extends Serializable> getLayoutSafely(Configuration config) {
        Appender appTrace = config.getAppender("app_trace");
        if (appTrace != null && appTrace.getLayout() != null) {
            return appTrace.getLayout();
        } else {
            return (Layout) PatternLayout.newBuilder().withPattern("%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p %c [Thread: %t] - %m%n").withCharset(StandardCharsets.UTF_8).withConfiguration(config).build();
        }
    }

    /**
     * Reflects only the level of LoggerUtil's own logger, not the level of any per-type logger
     * built above.
     */
    public static boolean isDebugEnabled() {
        return baseLog.isDebugEnabled();
    }

    private LoggerUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
