package weaver.monitor.rule.common.function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;

/**
 * Runs an action on every item of a list in parallel and waits for the runs.
 */
public class TraverseService {
    private static final Logger logger = Logger.getLogger(TraverseService.class);

    /**
     * Runs action on each item in the pool named poolName (threads threads, created on its first
     * use) and returns when every run has ended. Each run is waited for at most timeout
     * milliseconds once the runs before it ended; a run past that is interrupted. A failing run is
     * logged and does not stop the others.
     */
    public void traverseAsynSyncEnd(String poolName, long timeout, int threads, List<?> items, Consumer<Object> action) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ExecutorService pool = ExecutorFactory.getFixedThreadPool(poolName, Math.max(threads, 1));
        List<Future<?>> futures = new ArrayList<>();
        for (Object item : items) {
            futures.add(pool.submit(() -> {
                try {
                    action.accept(item);
                } catch (Throwable t) {
                    logger.error(poolName + " 执行异常, item: " + item, t);
                }
            }));
        }
        for (Future<?> future : futures) {
            try {
                future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                future.cancel(true);
                logger.warn("{} 执行超时({}ms)", poolName, timeout);
            } catch (Exception e) {
                logger.error(poolName + " 等待异常", e);
            }
        }
    }
}
