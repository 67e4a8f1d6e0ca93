package weaver.monitor.upgrade.infrastructure.dataobject;

import lombok.Data;

/**
 * A row of up_task: an upgrade task, who runs it and the step it is at.
 */
@Data
public class UpTaskDo {
    private String taskId;
    private String ip;
    private String status;
    private String createTime;
    private int isPreUpgrade;
    private String pgCodes;
    private int currentBatch;
}
