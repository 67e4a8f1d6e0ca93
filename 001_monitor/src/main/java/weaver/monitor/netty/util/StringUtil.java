package weaver.monitor.netty.util;

/**
 * String checks of the netty code.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * True when str has a character other than whitespace.
     */
    public static boolean hasText(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
