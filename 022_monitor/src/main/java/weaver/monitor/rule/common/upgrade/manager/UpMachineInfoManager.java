package weaver.monitor.rule.common.upgrade.manager;

import weaver.monitor.manager.MachineInfoManager;

/**
 * The machines of the upgraded services.
 */
public class UpMachineInfoManager {

    /**
     * Whether the machine is the monitor's own.
     */
    public boolean inMasterMonitor(String machineId) {
        return MachineInfoManager.getInstance().isMasterMonitor(machineId);
    }
}
