package weaver.monitor.upgrade.domain;

/**
 * The SQL execution times of one upgrade task.
 */
public class SqlExecTimeTracker {
    private final String taskId;

    public SqlExecTimeTracker(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
