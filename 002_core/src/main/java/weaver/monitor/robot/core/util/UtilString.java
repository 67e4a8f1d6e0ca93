package weaver.monitor.robot.core.util;

/**
 * String checks and number parsing of command output. The parsers trim the text and give 0 when
 * it is not a number.
 */
public class UtilString {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static int toInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static float toFloat(String str) {
        try {
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            return 0F;
        }
    }

    public static double toDouble(String str) {
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return 0D;
        }
    }
}
