/*
 * Guards an external Process against running too long. A static watch call works out the timeout
 * and hands a new instance to a shared pool of daemon threads. The instance's run loop polls the
 * process every two seconds and destroys it once the timeout has passed. Timeouts can be
 * overridden per message through a properties file that is loaded once when the class initialises;
 * each key is the msg text and each value a number of milliseconds. Each instance watches one
 * process, and clearing its process field, on exit or on destroy, ends the loop.
 */
package weaver.monitor.rule.common.process;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;

/**
 * @title: 执行外部命令或程序时，可能会出现执行失败、超时或阻塞等情况，使用此类可以监听这些情况,专用于 Process 对象
 */
public class WatchProcessThread implements Runnable {
    /**
     * 日志
     */
    private static final Logger logger = Logger.getLogger(WatchProcessThread.class);

    /**
     * 检查外部进程是否结束的轮询周期
     */
    private static final long INTERVAL = 2000;
    /**
     * 默认超时时间，10秒，超时后将中断执行
     */
    public static final long DEFAULT_TIMEOUT = 10000;

    /**
     * 守护线程池
     * 定制 ThreadFactory ，线程命名，便于跟踪
     */
    private static final ExecutorService WATCH_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        // Gives pool threads the names WatchProcess-1, WatchProcess-2 and so on, in creation
        // order.
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WatchProcess-" + counter.getAndIncrement());
            // Daemon threads, so a watch still waiting on a process does not keep the JVM from
            // exiting.
            t.setDaemon(true);
            return t;
        }
    });

    private Process process = null;
    /** 超时时间 */
    private long timeout = 0;
    /** 开始运行时间 */
    private long startTime = 0;
    /**
     * Used in the timeout warning, and also as the key looked up in configCache by watch.
     */
    private String msg = null;
    private Logger logObj = null;

    /**
     * 自定义超时时间 properties 配置文件存储对象
     * 文件位于 $MONITOR_APP_CONF/watchProcessOverTime.properties
     */
    private static Properties configCache;
    static {
        // Set to an empty Properties first, so lookups in watch still work if anything in the try
        // block below throws.
        configCache = new Properties();
        try {
            // If the file is missing, its directory and an empty file are created and
            // FileUtil.power is applied to it; a failure to create the file is logged, and loading
            // is still attempted.
            File propFile = new File(RuntimeUtil.getMonitorAppConf(), "watchProcessOverTime.properties");
            if (!propFile.exists()) {
                FileUtil.mkdir(propFile.getParent());
                try {
                    propFile.createNewFile();
                }catch (Exception e){
                    logger.error("新建配置文件失败", e);
                }
                weaver.monitor.util.FileUtil.power(propFile);
            }
            // Read only this once; later edits to the file are not picked up by this class.
            configCache = PropUtil.getProperties(propFile);
        }catch (Exception e){
            logger.error(e);
        }
    }

    public WatchProcessThread(Process process, long timeout, String msg, Logger logObj){
        this.process = process;
        this.timeout = timeout;
        this.msg = msg;
        this.logObj = logObj;
    }

    /**
     * Replaces the watched process; setting null ends the run loop at its next check.
     */
    public void setProcess(Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        try {
            // The timeout is counted from when the pool thread starts run, not from when the
            // process was launched.
            startTime = System.currentTimeMillis();
            // The process is checked only after each 2000 ms sleep. With a 10000 ms timeout, the
            // checks fall at about 2, 4, 6, 8 and 10 s. The 10 s check may or may not see more
            // than 10000 ms elapsed, so the process is destroyed at about 10 or 12 s.
            while (process != null) {
                // 防止消耗过多的CPU
                Thread.sleep(INTERVAL);
                try {
                    // 如果进程已结束，就会返回
                    process.exitValue();
                    // 如果已经退出，此处才能运行，没退出将会抛出 “IllegalThreadStateException” 异常
                    process = null;
                } catch (IllegalThreadStateException e) {
                    // 此时进程仍在运行
                    // 超时的话，中断进程
                    if (System.currentTimeMillis() - startTime > timeout) {
                        logObj.warn("外部进程(" + msg + ")执行超时，强制终止...");
                        // destroy only asks the process to end and does not wait for it; clearing
                        // the field stops the loop.
                        process.destroy();
                        process = null;
                    }
                }
            }
        }catch (Throwable t){
            // Any Throwable, including an InterruptedException from the sleep, ends the watch with
            // a printed stack trace and leaves the process running.
            t.printStackTrace();
        }
    }

    /**
     * 外部进程监听
     * @param process 执行的进程对象
     * @param timeout 超时时间(ms)
     * @param msg 警告信息
     */
    public static void watch(Process process, long timeout, String msg) {
        // Warnings go to this class's own logger.
        watch(process, timeout, msg, logger);
    }

    /**
     * 外部进程监听
     * @param process 执行的进程对象
     * @param timeout 超时时间(ms)
     * @param msg 警告信息
     * @param logObj  日志对象，支持不同产品线各自的日志输出
     */
    public static void watch(Process process, long timeout, String msg, Logger logObj) {
        // A timeout of -1 means no watch at all, so this class never destroys the process.
        if (timeout == -1){
            return;
        }
        // Zero or other negative timeouts fall back to DEFAULT_TIMEOUT, 10 s.
        timeout = timeout <= 0 ? DEFAULT_TIMEOUT : timeout;
        try {
            // A value set in the file replaces the passed or default timeout and is used as it is.
            // A value of 0, for example, destroys the process at the first 2 s check. A value that
            // is not a number is logged and the earlier timeout is kept.
            String confTimeout = configCache.getProperty(msg);
            if (StringUtils.isNotBlank(confTimeout)) {
                timeout = Long.parseLong(confTimeout.trim());
            }
        } catch (Exception e) {
            logger.error("配置错误", e);
        }
        WATCH_POOL.execute(new WatchProcessThread(process, timeout, msg, logObj));
    }
}
