package weaver.monitor.common;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Constants the rules share.
 */
public class Const {

    /** the time format of the monitor's tables, e.g. "2024-05-01 13:05:09"; formats a Date or epoch milliseconds */
    public static final FastDateFormat SIMPLE_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /** the charset name of the files the rules write and of the HTTP answers they read */
    public static final String UTF8_CHARSET = "UTF-8";
}
