/*
 * Decides, for each warning class name, whether a check should run now. With no active warning it
 * does so only in the minute matching a configured HH:mm time, and while a warning is active once
 * every three hours. State lives in a static concurrent map of status per name. shouldCheck reads
 * it and stamps the check time, updateWarningStatus switches a name between the two modes, and the
 * reset methods drop entries so a name starts over in default mode.
 */
package weaver.monitor.rule.common.warn.common;

import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.log.Logger;

/**
 * 告警检测时间辅助器
 *
 * 功能：
 * 1. 控制告警检测的频率
 * 2. 默认在指定的默认时间检测告警
 * 3. 如果告警活跃（检测到异常），则进入高频检测模式（每3小时检测一次）
 * 4. 如果告警恢复正常，则恢复到默认时间检测
 */
public class WarnCheckTimeHelper {

    private static final Logger logger = Logger.getLogger(WarnCheckTimeHelper.class);

    /**
     * 高频检测时间间隔：3小时（3600000ms * 3）
     */
    private static final long HIGH_FREQ_INTERVAL = 1000L * 60 * 60 * 3;

    /**
     * 告警检测状态缓存
     * Key: 告警类名
     * Value: 检测状态信息
     */
    private static final ConcurrentHashMap<String, WarnCheckStatus> warnCheckStatusMap = new ConcurrentHashMap<>();

    /**
     * 告警检测状态
     */
    private static class WarnCheckStatus {
        /**
         * 是否有活跃告警
         */
        private boolean hasActiveWarning;

        /**
         * 上次告警时间
         */
        private long lastWarningTime;

        /**
         * 上次检测时间
         */
        private long lastCheckTime;

        /**
         * A lastCheckTime of 0, as shouldCheck creates it, makes the first active-mode check due
         * at once, since now minus 0 exceeds three hours.
         */
        public WarnCheckStatus(boolean hasActiveWarning, long lastWarningTime, long lastCheckTime) {
            this.hasActiveWarning = hasActiveWarning;
            this.lastWarningTime = lastWarningTime;
            this.lastCheckTime = lastCheckTime;
        }

        public boolean isHasActiveWarning() {
            return hasActiveWarning;
        }

        public void setHasActiveWarning(boolean hasActiveWarning) {
            this.hasActiveWarning = hasActiveWarning;
        }

        public long getLastWarningTime() {
            return lastWarningTime;
        }

        public void setLastWarningTime(long lastWarningTime) {
            this.lastWarningTime = lastWarningTime;
        }

        public long getLastCheckTime() {
            return lastCheckTime;
        }

        public void setLastCheckTime(long lastCheckTime) {
            this.lastCheckTime = lastCheckTime;
        }
    }

    /**
     * 判断是否需要进行告警检测
     *
     * @param warnClassName 告警类名
     * @param defaultTime   默认检测时间（HH:mm格式）
     * @return true-需要检测，false-不需要检测
     */
    public static boolean shouldCheck(String warnClassName, String defaultTime) {
        return shouldCheck(warnClassName, defaultTime, System.currentTimeMillis());
    }

    /**
     * 判断是否需要进行告警检测（指定当前时间）
     */
    static boolean shouldCheck(String warnClassName, String defaultTime, long now) {
        // Resolution is one minute: in default mode every call within the matching minute returns
        // true, so several calls in that minute give several checks.
        String nowTime = DateUtil.format(new Date(now), "HH:mm");

        // 获取或创建告警检测状态
        WarnCheckStatus status = warnCheckStatusMap.computeIfAbsent(warnClassName,
            k -> new WarnCheckStatus(false, 0, 0));

        // 如果当前没有活跃告警，使用默认时间检测
        if (!status.isHasActiveWarning()) {
            // Both sides are trimmed and compared ignoring case, so " 08:00 " matches a formatted
            // "08:00"; defaultTime must not be null.
            boolean isDefaultTime = nowTime.trim().equalsIgnoreCase(defaultTime.trim());
            if (isDefaultTime) {
                status.setLastCheckTime(now);
                logger.info("\u544a\u8b66{}\u5728\u9ed8\u8ba4\u65f6\u95f4{}\u68c0\u67e5", warnClassName, defaultTime);
            }
            return isDefaultTime;
        }

        // 如果有活跃告警，使用高频检测（每3小时一次）
        long timeSinceLastCheck = now - status.getLastCheckTime();
        // Example: with the last check at 08:00, a call at 10:59 returns false, while 11:00
        // (10,800,000 ms elapsed) returns true and moves the base to 11:00.
        if (timeSinceLastCheck >= HIGH_FREQ_INTERVAL) {
            status.setLastCheckTime(now);
            logger.info("\u544a\u8b66{}\u5904\u4e8e\u6d3b\u8dc3\u72b6\u6001\uff0c\u8ddd\u79bb\u4e0a\u6b21\u68c0\u67e5{}\u6beb\u79d2\uff0c\u8fdb\u884c\u9ad8\u9891\u68c0\u67e5",
                warnClassName, timeSinceLastCheck);
            return true;
        }

        return false;
    }

    /**
     * 更新告警状态
     *
     * @param warnClassName 告警类名
     * @param hasActiveWarning 是否有活跃告警
     */
    public static void updateWarningStatus(String warnClassName, boolean hasActiveWarning) {
        updateWarningStatus(warnClassName, hasActiveWarning, System.currentTimeMillis());
    }

    /**
     * 更新告警状态（指定当前时间）
     */
    static void updateWarningStatus(String warnClassName, boolean hasActiveWarning, long now) {
        WarnCheckStatus status = warnCheckStatusMap.get(warnClassName);
        if (status == null) {
            // A name first seen here starts with both times set to now, so if it is active its
            // first high-frequency check comes three hours later.
            status = new WarnCheckStatus(hasActiveWarning, now, now);
            warnCheckStatusMap.put(warnClassName, status);
        } else {
            boolean previousStatus = status.isHasActiveWarning();

            // Entering active mode keeps lastCheckTime, so the three-hour count starts from the
            // last default-time check, not from this call.
            if (hasActiveWarning) {
                // 检测到异常，更新告警时间，进入高频检测模式
                status.setLastWarningTime(now);
                logger.info("\u544a\u8b66{}\u72b6\u6001\u66f4\u65b0\uff1a\u89e6\u53d1\u9ad8\u9891\u68c0\u67e5\uff0c\u4e0a\u6b21\u544a\u8b66\u65f6\u95f4{}",
                    warnClassName, DateUtil.format(new Date(status.getLastWarningTime()), "yyyy-MM-dd HH:mm:ss"));
            } else if (previousStatus) {
                // 告警恢复，切换回默认检测时间
                logger.info("\u544a\u8b66{}\u72b6\u6001\u66f4\u65b0\uff1a\u544a\u8b66\u5df2\u6062\u590d\uff0c\u5207\u6362\u56de\u9ed8\u8ba4\u65f6\u95f4\u68c0\u67e5", warnClassName);
            }

            // Setting false only switches the mode back; lastWarningTime and lastCheckTime are
            // kept.
            status.setHasActiveWarning(hasActiveWarning);
        }
    }

    /**
     * 重置告警状态
     *
     * @param warnClassName 告警类名
     */
    public static void resetStatus(String warnClassName) {
        // The next shouldCheck recreates the entry as inactive, so checks resume only at the
        // default time.
        warnCheckStatusMap.remove(warnClassName);
        logger.info("\u544a\u8b66{}\u7684\u68c0\u67e5\u72b6\u6001\u5df2\u91cd\u7f6e", warnClassName);
    }

    /**
     * 重置所有告警状态
     */
    public static void resetAll() {
        warnCheckStatusMap.clear();
        logger.info("\u6240\u6709\u544a\u8b66\u7684\u68c0\u67e5\u72b6\u6001\u5df2\u91cd\u7f6e");
    }
}
