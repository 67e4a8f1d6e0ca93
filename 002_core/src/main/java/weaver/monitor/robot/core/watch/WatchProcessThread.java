package weaver.monitor.robot.core.watch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches an external process and destroys it when it runs longer than its timeout, so a hung
 * command cannot block the reader of its output forever.
 */
public class WatchProcessThread implements Runnable {

    private static final Logger logger = LogManager.getLogger(WatchProcessThread.class);

    /** Used when the timeout given is 0 or less */
    public static final long DEFAULT_TIMEOUT = 10000;

    private static final AtomicInteger counter = new AtomicInteger(1);

    private static final ExecutorService WATCH_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RobotWatchProcess-" + counter.getAndIncrement());
        t.setDaemon(true);
        return t;
    });

    private final Process process;
    private final long timeout;
    private final String mark;

    public WatchProcessThread(Process process, long timeout, String mark) {
        this.process = process;
        this.timeout = timeout;
        this.mark = mark;
    }

    @Override
    public void run() {
        try {
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                logger.warn("外部进程({})执行超时{}ms，强制终止...", mark, timeout);
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns at once; a pool thread waits for the process.
     */
    public static void watch(Process process, long timeout, String mark) {
        WATCH_POOL.execute(new WatchProcessThread(process, timeout <= 0 ? DEFAULT_TIMEOUT : timeout, mark));
    }
}
