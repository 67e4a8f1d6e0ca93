/*
 * Polls an external process every two seconds on a pooled daemon thread and destroys it once it
 * outlives its timeout. Callers pass a started process to the static watch method, which submits a
 * new watcher to the shared cached pool. Elapsed time is measured from when the watcher's run
 * begins, and polling stops once the process exits or is destroyed.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 进程管理线程类
 */
public class WatchProcessThread implements Runnable {

    /**
     * 日志处理器
     */
    private static Logger logger = LogManager.getLogger(WatchProcessThread.class.getName());

    /**
     * 定时检测进程间隔时间
     */
    private static final long INTERVAL = 2000;

    /**
     * 默认超时时间，单位：毫秒
     */
    public static final long DEFAULT_TIMEOUT = 10000;

    /**
     * 守护进程线程池
     */
    private static final ExecutorService WATCH_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        // Shared by every thread this factory creates, so the atomic counter gives each one a
        // distinct numbered name.
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WatchProcess-" + counter.getAndIncrement());
            // Daemon threads keep pending watchers from holding the JVM open at shutdown.
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * 监视的进程
     */
    private Process process = null;

    /**
     * 监视进程最长允许时间
     */
    private long timeout = 0;

    /**
     * 线程启动时间
     */
    private long startTime = 0;

    /**
     * Used only in the timeout warning to identify the killed process.
     */
    private String msg = null;

    /**
     * 构造方法
     *
     * @param process 进程实例
     * @param timeout 进程超时时间，单位：毫秒，如果传入 DEFAULT_TIMEOUT，则为默认的超时时间
     */
    public WatchProcessThread(Process process, long timeout, String msg) {
        this.process = process;
        this.timeout = timeout;
        this.msg = msg;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    /**
     * 线程执行体：定时检测进程，超时后强制终止
     */
    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            while (process != null) {
                // Sleeping before each check means timeouts are caught only at 2000 ms steps; a
                // 10000 ms limit kills after roughly 10 to 12 seconds.
                Thread.sleep(INTERVAL);
                try {
                    process.exitValue(); // 没退出时会抛出异常
                    // Clearing the field after a normal exit ends the loop.
                    process = null;
                } catch (IllegalThreadStateException e) {
                    if (System.currentTimeMillis() - startTime > timeout) {
                        logger.warn("外部进程(" + this.msg + ")执行超时，强制终止...");
                        process.destroy();
                        process = null;
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable, including an interrupted sleep, ends this watcher.
            t.printStackTrace();
        }
    }

    /**
     * 线程执行入口
     *
     * @param process 运行的进程实例
     * @param timeout 指定超时时间, 单位: 毫秒. 小于等于 0 时使用 DEFAULT_TIMEOUT
     */
    public static void watch(Process process, long timeout, String msg) {
        // For example, 0 or -5 becomes 10000 ms.
        if (timeout <= 0) timeout = DEFAULT_TIMEOUT;
        WATCH_POOL.execute(new WatchProcessThread(process, timeout, msg));
    }

}
