package weaver.monitor.upgrade.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.entity.Status;

/**
 * The progress of one server in an upgrade task: its server, the step it is at, where its
 * package was put and its files backed up, and how its upgrade ended.
 */
@Data
public class UpProcess {

    /** Whether the upgrade of this server needs it stopped and started again. */
    public boolean getNeedRestartServer() {
        return needRestartServer;
    }
    private String taskId;
    private UpServerInfo upServerInfo;
    /** the steps done for the server (1), so a retry skips them */
    private Map<Status, Integer> currentSteps = new ConcurrentHashMap<>();
    private ProcessStatusEnum processStatus = ProcessStatusEnum.NOT_UPGRADE;
    /** the directory its files were backed up into */
    private String bakupDirName;
    /** the package's directory on the server's machine */
    private String uploadDirPath;
    /** the server runs on the monitor's own machine */
    private int inMonitorMaster;
    private boolean needRestartServer = true;
    private boolean jvmConfigChanged;

    public enum ProcessStatusEnum {
        NOT_UPGRADE, UPGRADING, UPGRADE_FAILED, PRE_FINISH, FINISH
    }

    /**
     * 1 once the step was done for the server, else 0.
     */
    public int getCurrentStep(Status step) {
        return currentSteps.getOrDefault(step, 0);
    }

    public void putCurrentStep(Status step, int done) {
        currentSteps.put(step, done);
    }
}
