package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommandUtil;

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

    /** the master's former IP and its new one, kept by changeIpMasterNodeIp for mulityModifyServerConfig */
    static volatile String[] masterIpChange;

    /**
     * The master machine's record takes this machine's IP when it changed; "success" with the
     * change, or that there was none.
     */
    public static String changeIpMasterNodeIp() {
        String oldIp = SingleStandAloneChangeIpService.fixMasterIp();
        if (oldIp == null) {
            return "主节点IP未变化";
        }
        String newIp = MachineInfoManager.getInstance().getMachineInfoById(MachineInfoManager.MASTER_MACHINE_ID).getIp();
        masterIpChange = new String[]{oldIp, newIp};
        return "success:" + oldIp + "-->" + newIp;
    }

    /**
     * After the master's IP changed: the config folders of the services on every machine name
     * the master's new IP, replaced there through the machine's robot; "success" or the
     * machines where it failed.
     */
    public static String mulityModifyServerConfig() {
        String[] change = masterIpChange;
        if (change == null) {
            return "没有需要修改的主节点IP";
        }
        List<String> failed = new ArrayList<>();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo info : infoList == null ? new ArrayList<ServerInfo>() : infoList) {
            for (String dir : SingleStandAloneChangeIpService.configDirs(Collections.singletonList(info))) {
                String cmd = "if [ -d '" + dir + "' ]; then grep -rlF '" + change[0] + "' '" + dir + "' | xargs -r sed -i 's/"
                        + IpChangeService.ipPattern(change[0]) + "/" + change[1] + "/g'; fi";
                if (CommandUtil.executeRemoteCommand(info.getMachineId(), cmd) == null) {
                    failed.add(info.getIpPortServerName());
                }
            }
        }
        return failed.isEmpty() ? "success" : "修改失败:" + String.join(",", failed);
    }
}

