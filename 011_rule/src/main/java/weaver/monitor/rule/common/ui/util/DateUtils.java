package weaver.monitor.rule.common.ui.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the UI's rows and folder names write them.
 */
public class DateUtils {

    public static String getFormatDateTime(Date date) {
        return getFormatDateTime(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getFormatDateTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
