package weaver.monitor.rule.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the migration and configuration services name their folders and records.
 */
public class DateUtil {

    /** The time in milliseconds in the given pattern, e.g. yyyyMMddHHmmss. */
    public static String formateDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
