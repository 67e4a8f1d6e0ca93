package com.weaver.common.lndevops.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Times as text, under the name the rules import.
 */
public class TimeUtil extends weaver.monitor.monitor.common.TimeUtil {

    /**
     * date in the SimpleDateFormat pattern, e.g. "yyyy'-'MM'-'dd' 'HH:mm:ss"
     */
    public static String getFormartString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * e.g. "2024-05-01 13:05:09"
     */
    public static String getTimeString(Date date) {
        return getFormartString(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * The time in the pattern (e.g. "02:00" in "HH:mm") as a calendar; throws when it does not parse.
     */
    public static Calendar getCalendar(String time, String pattern) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern).parse(time));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException("时间格式错误: " + time + ", " + pattern, e);
        }
    }
}
