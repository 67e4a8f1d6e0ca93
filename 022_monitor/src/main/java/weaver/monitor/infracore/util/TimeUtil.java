package weaver.monitor.infracore.util;

import cn.hutool.core.date.DateUtil;

/**
 * Dates and times of the upgrade centre: the date string the date-bound switches are tied to.
 */
public class TimeUtil {

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getCurrentDateString() {
        return DateUtil.today();
    }

    /**
     * Now as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentTimeString() {
        return DateUtil.now();
    }

    /**
     * The seconds from start to end (both yyyy-MM-dd HH:mm:ss).
     */
    public static long timeInterval(String start, String end) {
        return (DateUtil.parse(end).getTime() - DateUtil.parse(start).getTime()) / 1000;
    }
}
