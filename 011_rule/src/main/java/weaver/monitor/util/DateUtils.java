package weaver.monitor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text for the migration's names and logs.
 */
public class DateUtils {

    /**
     * The time (milliseconds) in the pattern, e.g. "yyyyMMddHHmmss".
     */
    public static String formateDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
