package weaver.monitor.upgrade.domain;

import lombok.Data;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * The progress of one server in an upgrade task: its server, the step it is at, where its
 * package was put and its files backed up, and how its upgrade ended.
 */
@Data
public class UpProcess {
    private String taskId;
    private UpServerInfo upServerInfo;
    private String currentStep;
    private ProcessStatusEnum processStatus = ProcessStatusEnum.NOT_UPGRADE;
    /** the directory its files were backed up into */
    private String bakupDirName;
    /** the package's directory on the server's machine */
    private String uploadDirPath;
    /** the server runs on the monitor's own machine */
    private boolean inMonitorMaster;
    private boolean needRestartServer = true;
    private boolean jvmConfigChanged;

    public enum ProcessStatusEnum {
        NOT_UPGRADE, UPGRADING, UPGRADE_FAILED, PRE_FINISH, FINISH
    }
}
