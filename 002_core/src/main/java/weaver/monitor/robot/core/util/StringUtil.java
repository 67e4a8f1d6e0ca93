package weaver.monitor.robot.core.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True when the string holds a non-whitespace character.
     */
    public static boolean hasText(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /**
     * null becomes "", anything else its toString.
     */
    public static String null2String(Object obj) {
        return obj == null ? "" : obj.toString();
    }
}
