package weaver.monitor.rule.common.mainWarning;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared state of the main-warning pushes: the open pages with their user, and each user's push
 * delays (pause-all start time, and start time per warn option id).
 */
public class MainWarningHelper {

    /** Page id -> user name of the pages that receive main warnings. */
    public static Map<String, String> targetUser = new ConcurrentHashMap<>();

    /** User name -> time (ms) the user paused all pushes. */
    public static Map<String, Long> userDelayAll = new ConcurrentHashMap<>();

    /** User name -> (warn option id -> time (ms) the user paused that option). */
    public static Map<String, Map<String, Long>> userDelayOne = new ConcurrentHashMap<>();
}
