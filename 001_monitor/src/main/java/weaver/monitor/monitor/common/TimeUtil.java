package weaver.monitor.monitor.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Current time as text.
 */
public class TimeUtil {

    /**
     * e.g. "2024-05-01 13:05:09"
     */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
