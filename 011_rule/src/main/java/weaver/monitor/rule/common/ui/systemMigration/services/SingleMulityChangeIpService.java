package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;

/**
 * The IP change of an install over several machines, done through the robots of the machines.
 */
public class SingleMulityChangeIpService {

    /**
     * "success" when the robot of every enabled machine but the monitor's own is online
     * (monitoragent's status 1), else the message naming those that are not.
     */
    public static String checkRobotStatus() {
        List<String> offline = new ArrayList<>();
        List<MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo();
        if (machines != null) {
            for (MachineInfo machine : machines) {
                if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
                    continue;
                }
                Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByMachineId(machine.getId());
                if (agent == null || !"1".equals(String.valueOf(agent.get("monitorstatus")))) {
                    offline.add(machine.getIp());
                }
            }
        }
        return offline.isEmpty() ? "success" : "代理节点不在线：" + String.join(",", offline);
    }
}
