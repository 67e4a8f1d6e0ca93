package weaver.monitor.rule.backup.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Dates of the monitor's backup: the day folders' names and the cycle between two backups.
 */
public class TimeUtils {

    /** yyyy-MM-dd, the name of a day's database backup folder */
    public static final FastDateFormat date_formatter = FastDateFormat.getInstance("yyyy-MM-dd");

    /**
     * The text read with the pattern from its start (as SimpleDateFormat parses, text after the
     * date is left over); throws when it does not begin with such a date.
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * True when the text begins with a date of the pattern, e.g. "2024-05-01 02:00:00_1" for
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static boolean isValid(String text, String pattern) {
        try {
            parseDate(text, pattern);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The time the span (a number and a unit: s, m, h, d, e.g. "1d" or "12h") after time, or before
     * it when add is false.
     */
    public static Long parseTimeDiff(String span, long time, boolean add) {
        String value = span.trim();
        long amount = Long.parseLong(value.substring(0, value.length() - 1).trim());
        TimeUnit unit;
        switch (Character.toLowerCase(value.charAt(value.length() - 1))) {
            case 's':
                unit = TimeUnit.SECONDS;
                break;
            case 'm':
                unit = TimeUnit.MINUTES;
                break;
            case 'h':
                unit = TimeUnit.HOURS;
                break;
            case 'd':
                unit = TimeUnit.DAYS;
                break;
            default:
                throw new IllegalArgumentException("unknown time unit: " + span);
        }
        long millis = unit.toMillis(amount);
        return add ? time + millis : time - millis;
    }
}
