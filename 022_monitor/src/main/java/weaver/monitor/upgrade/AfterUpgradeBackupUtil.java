/*
 * Schedules the post-upgrade data backup on one background daemon thread so the caller returns at
 * once. triggerAfterUpgradeBackup passes the real backup call and the upgrade logger to submit.
 * submit gives each trigger a rising sequence number, records it as the latest, and queues a task.
 * When that task runs, it compares its number with the latest and skips itself if a newer trigger
 * arrived, so a burst of triggers produces one backup. executeBackupWithLog runs the backup and
 * turns every outcome, thrown errors included, into log lines.
 */
package weaver.monitor.upgrade;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.backup.EmonitorBackupCommon;

/**
 * 升级成功后的数据备份触发器。
 *
 * <p>设计要点：
 * <ul>
 *     <li>备份任务提交到后台单线程执行器 {@link #BACKUP_EXECUTOR} 异步执行，避免阻塞升级返回主流程。</li>
 *     <li>全局仅有一个执行线程，备份任务串行执行：每次触发都会提交任务并更新"最新触发编号"，
 *     任务执行时若发现自己不是最新触发则直接跳过（仅保留日志痕迹），只执行最新一次触发。</li>
 *     <li>执行线程为守护线程，不会阻塞 JVM 退出。</li>
 * </ul>
 */
public class AfterUpgradeBackupUtil {

    /**
     * With one worker, queued tasks run strictly in submission order, and the skip check relies on
     * that. A backup that is already running is never interrupted, so a trigger that arrives
     * during it still gets its own run afterwards.
     */
    private static final ExecutorService BACKUP_EXECUTOR = Executors.newSingleThreadExecutor(new BackupThreadFactory());

    /**
     * Created on first use in log under a class lock. It is volatile so the unlocked fast-path
     * read sees a fully published instance.
     */
    private static volatile UpgradeLogger uplogger;

    /**
     * 触发编号：每触发一次升级后数据备份 +1。
     * 备份任务执行时若自身编号小于最新触发编号，说明之后还有更新的触发，本次直接跳过。
     */
    private static final AtomicInteger TRIGGER_SEQ = new AtomicInteger(0);

    /**
     * 最新一次有效触发（即最后一次调用 {@link #triggerAfterUpgradeBackup} 写入的编号），
     * 用于备份执行前判断自己是否已经是最新触发。
     */
    private static volatile int latestTriggerSeq = 0;

    /**
     * 最新一次触发对应的 taskId，仅用于日志输出。
     */
    private static volatile String latestTriggerTaskId = "";

    private static class BackupThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "after-upgrade-backup");
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * 异步触发升级后数据备份。
     *
     * @param taskId 本次升级任务 ID
     */
    public static void triggerAfterUpgradeBackup(final String taskId) {
        submit(taskId, new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return doBackup();
            }
        }, new Consumer<String>() {
            @Override
            public void accept(String content) {
                log(content);
            }
        });
    }

    /**
     * 备份提交与触发编号调度核心逻辑。
     *
     * <p>备份任务串行执行：每次触发都会提交一个任务并更新"最新触发编号"，
     * 任务执行时若已有更新的触发，则跳过本次，只执行最新一次触发。
     *
     * @param taskId        本次升级任务 ID
     * @param backupAction  实际备份动作
     * @param logSink       日志输出动作
     */
    static synchronized void submit(final String taskId, final Supplier<Boolean> backupAction, final Consumer<String> logSink) {
        // 登记最新一次触发：后续执行过程中若编号被更新，说明期间还有更新的触发发生
        final int seq = TRIGGER_SEQ.incrementAndGet();
        // The latest number is written before the task is queued, so the task always sees its own
        // number or a larger one.
        latestTriggerSeq = seq;
        latestTriggerTaskId = taskId;

        logSink.accept("升级任务已完成，触发升级后数据备份（异步执行），taskId=" + taskId);

        // 提交单次备份任务：在任务执行时（而非提交时）判断是否为最新触发，避免早于备份执行被新触发覆盖
        BACKUP_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Example: while a backup runs, triggers 1, 2 and 3 are queued. Task 1 sees latest
                // 3 and skips, task 2 skips too, and only task 3 (3 == 3) backs up.
                if (seq < latestTriggerSeq) {
                    // The newest taskId is read when this task runs, so the log names the trigger
                    // that superseded this one.
                    logSink.accept("检测到更新的升级后备份触发（taskId=" + latestTriggerTaskId
                            + "），本次备份跳过，仅保留最新一次，taskId=" + taskId);
                    return;
                }
                executeBackupWithLog(taskId, backupAction, logSink);
            }
        });
    }

    /**
     * 执行一次备份，并记录执行开始、成功、失败及异常信息，保证任何情况下备份失败都不外抛异常、
     * 不影响升级主流程，同时确保异常原因可追溯。
     *
     * @param taskId       当前备份的关联升级任务 ID，仅用于日志关联
     * @param backupAction 实际备份动作：返回 {@code true} 表示备份成功，其他返回值表示备份失败，
     *                     抛出任何异常均会被本方法捕获并完整记录
     * @param logSink      日志输出动作
     */
    static void executeBackupWithLog(String taskId, Supplier<Boolean> backupAction, Consumer<String> logSink) {
        logSink.accept("升级后数据备份开始执行，taskId=" + taskId);
        try {
            // A null or FALSE result is reported as a failure, not as an exception.
            Boolean success = backupAction.get();
            if (Boolean.TRUE.equals(success)) {
                logSink.accept("升级后数据备份执行完成，taskId=" + taskId);
            } else {
                logSink.accept("升级后数据备份执行失败，taskId=" + taskId);
            }
        } catch (Throwable e) {
            logSink.accept("升级后数据备份执行异常，taskId=" + taskId + "，异常信息：" + ExceptionUtils.getStackTrace(e));
        }
    }

    private static boolean doBackup() {
        return EmonitorBackupCommon.backupDataAfterUpgrade();
    }

    private static void log(String content) {
        try {
            // The volatile field is read once into a local, and the lock is taken only while it is
            // still null.
            UpgradeLogger logger = uplogger;
            if (logger == null) {
                synchronized (AfterUpgradeBackupUtil.class) {
                    if (uplogger == null) {
                        uplogger = new UpgradeLogger();
                    }
                    logger = uplogger;
                }
            }
            logger.info(content, true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
