package weaver.monitor.util;

/**
 * The current thread's call stack as text, for logging who triggered a change.
 */
public class StackTraceUtil {

    /**
     * One "class.method(file:line)" per line, starting at the caller of this method.
     */
    public static String getStackTrace() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // 0 is getStackTrace of Thread, 1 is this method
        for (int i = 2; i < elements.length; i++) {
            sb.append(elements[i].toString()).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
