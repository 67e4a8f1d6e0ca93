package weaver.monitor.upgrade.infrastructure.dataobject;

import lombok.Data;

/**
 * A row of up_process: one server of an upgrade task and how its upgrade went.
 */
@Data
public class UpProcessDo {
    private String taskId;
    private String serverId;
    private String serverName;
    private String ip;
    private int inMonitorMaster;
    private String processStatus;
    private String bakupDirName;
}
