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

    /**
     * Now in a form of the type: 1 yyyy-MM-dd, 2 yyyy-MM-dd HH:mm:ss, 3 yyyyMMddHHmmss (for file names).
     */
    public static String date(int type) {
        return type == 1 ? getCurrentDateString() : type == 2 ? getCurrentTimeString() : DateUtil.format(new java.util.Date(), "yyyyMMddHHmmss");
    }
}
