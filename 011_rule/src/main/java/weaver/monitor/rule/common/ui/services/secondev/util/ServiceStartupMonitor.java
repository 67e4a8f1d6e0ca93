/*
 * Tracks restarting servers and, once a server reports started, pushes its data to the restart
 * queue through RabbitMQProducer.send. monitorService registers a TaskInfo in the shared TASKS map
 * and lazily starts one daemon thread that runs checkAllServices every 10 seconds. A task leaves
 * the map on success, on timeout, or through cancelMonitor. When a pass leaves the map empty the
 * scheduler shuts down, and the next registration starts a new one.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 服务启动监听器.
 *
 * <p> 监听服务状态，在服务启动完成或启动超时后执行回调；启动完成时推送消息。
 */
public class ServiceStartupMonitor {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /** 监控调度间隔（毫秒） */
    private static final long POLL_INTERVAL_MS = 10_000L;


    /** 注册启动监控任务的回调集合：serverId -&gt; 回调组合. */
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** 调度器：懒加载 */
    private static ScheduledExecutorService scheduler = null;

    /** 调度任务句柄 */
    private static ScheduledFuture<?> scheduledFuture = null;

    /** 保护 scheduler 创建/关闭的锁 */
    private static final Object LOCK = new Object();

    /**
     * 启动监控（默认超时时间）.
     *
     * @param serverId 服务 ID
     * @param datas 推送消息
     */
    public static void monitorService(String serverId, Map<String, Object> datas) {
        // 600 seconds is 600000 ms. Registering the same serverId again replaces its TaskInfo and
        // so restarts its clock.
        long timeoutMillis = TimeUnit.SECONDS.toMillis(600);
        TaskInfo info = new TaskInfo(
                serverId,
                System.currentTimeMillis(),
                timeoutMillis,
                dataMap -> logger.info("服务"+serverId+"启动"),
                dataMap -> logger.info("服务"+serverId+"启动超时"),
                datas
        );
        TASKS.put(serverId, info);
        startSchedulerIfNeeded();
    }

    /**
     * 取消监控任务.
     *
     * @param serverId 服务 ID
     */
    public static void cancelMonitor(String serverId) {
        TASKS.remove(serverId);
    }

    /**
     * 启动调度器（懒加载）.
     */
    private static void startSchedulerIfNeeded() {
        synchronized (LOCK) {
            if (scheduler == null || scheduler.isShutdown()) {
                // A daemon thread, so pending checks never keep the JVM alive; the first pass runs
                // immediately because the initial delay is zero.
                scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "ServiceStartupMonitor");
                    t.setDaemon(true);
                    return t;
                });
                scheduledFuture = scheduler.scheduleAtFixedRate(
                        ServiceStartupMonitor::checkAllServices,
                        0L,
                        POLL_INTERVAL_MS,
                        TimeUnit.MILLISECONDS
                );
            }
        }
    }

    /**
     * 当无监控任务时关闭调度器.
     */
    private static void stopSchedulerIfIdle() {
        // The unlocked check skips locking on busy passes, and the check is repeated under LOCK,
        // which startSchedulerIfNeeded also holds. cancel(false) and shutdown() let the current
        // pass, which is the caller itself, finish normally.
        if (TASKS.isEmpty()) {
            synchronized (LOCK) {
                if (TASKS.isEmpty() && scheduledFuture != null) {
                    scheduledFuture.cancel(false);
                    scheduledFuture = null;
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        }
    }

    /**
     * 核心检查逻辑：遍历所有注册的服务进行状态检测.
     */
    private static void checkAllServices() {
        long now = System.currentTimeMillis();

        // 逐个检查，支持并发安全移除
        for (Map.Entry<String, TaskInfo> entry : TASKS.entrySet()) {
            String serverId = entry.getKey();
            // A task times out only when strictly more than 600000 ms have passed: registered at
            // t=0, it survives the poll at 600000 and is removed at 610000.
            TaskInfo info = entry.getValue();

            // 1) 检查超时
            if (now - info.startTime > info.timeoutMillis) {
                // 超时也移除并触发一次超时回调（若仍在 Map 中）
                if (TASKS.remove(serverId, info)) {
                    // The two-argument remove drops the entry only while it still maps to this
                    // same TaskInfo, so a newer registration for the server survives and each
                    // callback fires at most once.
                    fireCallback(info.onTimeout, serverId, "timeout");
                }
                continue;
            }
            try {
                // The message is sent before the task is removed. If send throws, the task stays
                // in the map and is checked and sent again on the next poll until it times out.
                if (isServiceStarted(serverId)) {
                    // 2) 成功：推送消息，触发成功回调并移除
                    RabbitMQProducer.send(info.datas,"restart");
                    if (TASKS.remove(serverId, info)) {
                        fireCallback(info.onSuccess, serverId, "success");
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps one failing server, such as a status lookup that
                // throws, from ending the loop or the periodic task, since an exception escaping a
                // scheduleAtFixedRate task cancels all later runs.
                t.printStackTrace();
                logger.error(
                        "检查服务 " + serverId + " 状态时发生异常: " + t,
                        t instanceof Exception ? (Exception) t : new Exception(t)
                );
            }
        }

        // 当清理完任务后，如空则关闭调度器
        stopSchedulerIfIdle();
    }

    /**
     * 安全触发回调，捕获异常以防影响主流程.
     *
     * @param callback 回调
     * @param serverId 服务 ID
     * @param type 类型
     */
    private static void fireCallback(Consumer<String> callback, String serverId, String type) {
        if (callback != null) {
            try {
                // Callbacks receive the serverId; the ones built in monitorService only log it.
                callback.accept(serverId);
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("执行 " + type + " 回调时异常: " + e.getMessage());
            }
        }
    }

    /**
     * 服务状态检查：服务状态为 6 时视为已启动.
     *
     * @param serverId 服务 ID
     * @return 是否启动
     */
    private static boolean isServiceStarted(String serverId) {
        ServerInfo serverInfo = ServerAction.getInstance().getStatus(serverId);
        if (serverInfo.getServerstatus() == 6){
            return true;
        }
        return false;
    }

    /** 任务信息：封装回调与基础属性. */
    private static class TaskInfo {
        final String serverId;
        /**
         * Registration time in epoch milliseconds, compared against the poll time in
         * checkAllServices.
         */
        final long startTime;
        final long timeoutMillis;
        final Consumer<String> onSuccess;
        final Consumer<String> onTimeout;

        /**
         * Business data passed unchanged to RabbitMQProducer.send once the server has started.
         */
        final Map<String, Object> datas;

        TaskInfo(
                String serverId,
                long startTime,
                long timeoutMillis,
                Consumer<String> onSuccess,
                Consumer<String> onTimeout, Map<String, Object> datas
        ) {
            this.serverId = serverId;
            this.startTime = startTime;
            this.timeoutMillis = timeoutMillis;
            this.onSuccess = onSuccess;
            this.onTimeout = onTimeout;
            this.datas = datas;
        }
    }

    /**
     * 应用退出前释放资源.
     */
    public static void shutdown() {
        // Unlike stopSchedulerIfIdle, this interrupts a running pass with shutdownNow and drops
        // every pending task without firing callbacks. A later monitorService starts a fresh
        // scheduler, because scheduler is null again.
        synchronized (LOCK) {
            if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
                scheduledFuture = null;
            }
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
            TASKS.clear();
        }
    }
}
