package weaver.monitor.robot.core.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named executors shared by the robot: the same name always gives the same executor.
 */
public class ExecutorFactory {

    private static final Map<String, ExecutorService> SINGLE_EXECUTORS = new ConcurrentHashMap<>();

    public static ExecutorService getSingleThreadExecutor(String name) {
        return SINGLE_EXECUTORS.computeIfAbsent(name, n -> Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, n);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
