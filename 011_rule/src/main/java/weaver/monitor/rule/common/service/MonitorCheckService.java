package weaver.monitor.rule.common.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UI operations that exclude one another while they run (mutual-exclusion events), keyed by
 * the operation's name, e.g. "migration_createTaskId.json".
 */
public class MonitorCheckService {

    private static final Set<String> openMutEvents = ConcurrentHashMap.newKeySet();

    /**
     * Ends the event of the operation: it may run again.
     */
    public static void closeMutEvent(String operation) {
        openMutEvents.remove(operation);
    }
}
