package weaver.monitor.rule.esearchJvm;

/**
 * Number parsing of jstat's columns: the text trimmed, 0 when it is not a number (jstat prints
 * "-" for a space the JVM lacks).
 */
public class UtilString {

    public static int toInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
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
