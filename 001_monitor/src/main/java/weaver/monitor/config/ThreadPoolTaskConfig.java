/*
 * Declares the application's thread pools as Spring beans. Each one is a ThreadPoolTaskExecutor
 * with a fixed core size, max size and queue capacity, and it is initialized before being
 * returned. The pools differ in what they do on overflow: pools with no handler keep the
 * executor's default abort behaviour, the CallerRunsPolicy pools push the task back onto the
 * submitting thread, and serverExecutor, nettyExecutor and waringExecutor drop tasks through
 * discardWithAlert while sharing one rejection counter.
 */
package weaver.monitor.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import weaver.monitor.log.Logger;

@Configuration
@SuppressWarnings(value = { "all" })
public class ThreadPoolTaskConfig {

    private static final Logger logger = Logger.getLogger(ThreadPoolTaskConfig.class);
    // Static and shared by every handler discardWithAlert returns, so the total never resets while
    // the class is loaded and mixes drops from all three discarding pools.
    private static final AtomicLong rejectedCount = new AtomicLong(0);

    /** 线程池满时的拒绝策略：丢弃任务并有节流地告警 */
    private static RejectedExecutionHandler discardWithAlert() {
        return new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // The rejected Runnable is never run or re-queued, so the only trace of a drop is
                // this count and the throttled log.
                long count = rejectedCount.incrementAndGet();
                // Logs only the 1st, 1001st, 2001st and later such rejections: count 1 gives 1 %
                // 1000 == 1, while count 1000 gives 0 and stays quiet.
                if (count % 1000 == 1) {
                    logger.error("线程池任务积压过多，已丢弃任务（累计丢弃 " + count + " 个）。"
                            + "线程：" + Thread.currentThread().getName()
                            + "，队列容量：" + executor.getQueue().size() + "/" + (executor.getQueue().size() + executor.getQueue().remainingCapacity())
                            + "，活动线程：" + executor.getActiveCount() + "/" + executor.getMaximumPoolSize());
                }
            }
        };
    }

    // Has no @Bean annotation, so Spring registers nothing for it, and each direct call builds and
    // starts a separate pool.
    public ThreadPoolTaskExecutor taskOperationLogExecutor(){
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        // A ThreadPoolExecutor adds threads above the core size only once the queue is full, so
        // this pool stays at 2 threads until 10000 tasks are waiting; the same holds for every
        // large-queue pool here.
        taskExecutor.setCorePoolSize(2);
        taskExecutor.setMaxPoolSize(5);
        taskExecutor.setQueueCapacity(10000);
        taskExecutor.initialize();
        return taskExecutor;
    }

    // No rejection handler is set on this pool or the next, so when the queue and max threads are
    // full the default abort policy rejects the task and the submit call throws.
    @Bean(name = "createLog")
    public ThreadPoolTaskExecutor createLog(){
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(5);
        taskExecutor.setMaxPoolSize(20);
        taskExecutor.setQueueCapacity(10000);
        taskExecutor.initialize();
        return taskExecutor;
    }

    @Bean(name = "normal")
    public ThreadPoolTaskExecutor normal(){
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(20);
        taskExecutor.setMaxPoolSize(200);
        taskExecutor.setQueueCapacity(100000);
        taskExecutor.initialize();
        return taskExecutor;
    }

    @Bean(name = "checkServerStatus")
    public ThreadPoolTaskExecutor checkServerStatus(){
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(30);
        taskExecutor.setMaxPoolSize(100);
        taskExecutor.setQueueCapacity(10000);
        taskExecutor.initialize();
        return taskExecutor;
    }

    @Bean("taskExecutor")
    public ThreadPoolTaskExecutor taskExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(20);
        executor.setQueueCapacity(10000);
        // When 10000 tasks are queued and all 20 threads are busy, the submitting thread runs the
        // task itself, which slows the caller instead of losing work.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    @Bean("checkServiceExecutor")
    public ThreadPoolTaskExecutor checkServiceExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(30);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(10000);
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    @Bean("logDownloadExecutor")
    public ThreadPoolTaskExecutor logDownloadExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(30);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(10000);
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    @Bean("getServerLogListExecutor")
    public ThreadPoolTaskExecutor getServerLogListExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(30);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(10000);
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    @Bean("serverExecutor")
    public ThreadPoolTaskExecutor serverExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(5);
        // Core and max are both 5, so the pool is fixed at five threads; the 2001st waiting task
        // goes to discardWithAlert and is dropped.
        executor.setMaxPoolSize(5);
        executor.setQueueCapacity(2000);
        executor.setRejectedExecutionHandler(discardWithAlert());
        executor.initialize();
        return executor;
    }

    @Bean("nettyExecutor")
    public ThreadPoolTaskExecutor nettyExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(30);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(2000);
        executor.setRejectedExecutionHandler(discardWithAlert());
        executor.initialize();
        return executor;
    }

    @Bean("waringExecutor")
    public ThreadPoolTaskExecutor waringExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(30);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(2000);
        executor.setRejectedExecutionHandler(discardWithAlert());
        executor.initialize();
        return executor;
    }

    // Registered under the method name getSinglePool; it has one worker thread and an unbounded
    // queue, so tasks submitted here run strictly one after another.
    @Bean
    public ExecutorService getSinglePool(){
        return Executors.newSingleThreadExecutor();
    }

}
