package weaver.monitor.rule.esearchJvm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {

    /**
     * Formats epoch milliseconds with the given pattern, e.g. yyyy-MM-dd.
     */
    public static String formateDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
