package weaver.monitor.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named thread pools. A name gets one pool, created on its first request and handed out again
 * afterwards; its threads are named name-1, name-2, ...
 */
public class ExecutorFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static ExecutorService getFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, k -> newPool(k, size, new LinkedBlockingQueue<>(), new ThreadPoolExecutor.AbortPolicy()));
    }

    public static ExecutorService getSingleThreadExecutor(String name) {
        return getFixedThreadPool(name, 1);
    }

    /**
     * A pool of size threads whose tasks wait in an unbounded queue; a task handed in after
     * shutdown is dropped. WarningRule queues each option at most once and frees it only when its
     * task ends, so a task dropped while threads are busy would never let that option run again.
     */
    public static ExecutorService getFixedDiscardPolicyThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, k -> newPool(k, size, new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy()));
    }

    /**
     * One thread and room for one waiting task: a task handed in while one waits is dropped.
     */
    public static ExecutorService getSingleDiscardPolicyThreadExecutor(String name) {
        return POOLS.computeIfAbsent(name, k -> newPool(k, 1, new LinkedBlockingQueue<>(1), new ThreadPoolExecutor.DiscardPolicy()));
    }

    private static ExecutorService newPool(String name, int size, LinkedBlockingQueue<Runnable> queue, RejectedExecutionHandler policy) {
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, queue, threadFactory(name), policy);
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger counter = new AtomicInteger(1);
        return r -> {
            Thread t = new Thread(r, name + "-" + counter.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
    }
}
