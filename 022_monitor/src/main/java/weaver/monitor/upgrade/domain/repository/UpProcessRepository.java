package weaver.monitor.upgrade.domain.repository;

import weaver.monitor.upgrade.domain.UpProcess;

/**
 * How each server's upgrade went, kept by the monitor.
 */
public interface UpProcessRepository {

    void updateProcessStatus(String serverId, String taskId, UpProcess.ProcessStatusEnum status);

    /**
     * Whether some server finished an upgrade with the package.
     */
    boolean judgePackageUpgraded(String pgCode);
}
