package weaver.monitor.robot.upgrade.microup;

import weaver.monitor.robot.entity.Status;

/**
 * robot上一个服务的升级进程
 */
public class UpProcess {
    private final String taskId;
    private final Status status;

    public UpProcess(String taskId, Status status) {
        this.taskId = taskId;
        this.status = status;
    }

    public String getTaskId() {
        return taskId;
    }

    public Status getStatus() {
        return status;
    }
}
