package weaver.monitor.rule.common.ui.systemMigration.util;

import java.util.UUID;

/**
 * 当前迁移任务的 id：同一时刻只有一个迁移打包任务
 */
public class MigrationTask {

    /** 当前任务 id，没有任务时为 null */
    public static volatile String taskId;

    /**
     * 生成新任务 id 并记为当前任务；已有任务在进行时不生成，返回空串（调用方可沿用 taskId）
     */
    public static synchronized String createTaskId() {
        if (taskId != null && !taskId.isEmpty()) {
            return "";
        }
        taskId = UUID.randomUUID().toString().replace("-", "");
        return taskId;
    }

    /** 任务结束（成功、失败或中止）后清除当前任务 */
    public static synchronized void destoryTakId() {
        taskId = null;
    }
}
