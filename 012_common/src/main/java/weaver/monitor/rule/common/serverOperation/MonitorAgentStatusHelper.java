package weaver.monitor.rule.common.serverOperation;

import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MonitorAgentManager;

/**
 * The state of a machine's robot as the monitor keeps it in monitoragent.
 */
public class MonitorAgentStatusHelper {

    private MonitorAgentStatusHelper() {
    }

    /**
     * True when the machine's robot is lost: its monitoragent row is missing or offline
     * (monitorstatus 0).
     */
    public static boolean checkAgentLose(MachineInfo machineInfo) {
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(machineInfo.getIp());
        return agent == null || agent.isEmpty() || "0".equals(String.valueOf(agent.get("monitorstatus")));
    }
}
