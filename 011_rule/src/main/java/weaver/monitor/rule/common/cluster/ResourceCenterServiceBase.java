package weaver.monitor.rule.common.cluster;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 资源中心总览：启用的机器、其机器人状态与服务数。机器增删后 flushResourceCenter 重新统计。
 */
public class ResourceCenterServiceBase {

    private static final ResourceCenterServiceBase INSTANCE = new ResourceCenterServiceBase();

    private volatile Map<String, Object> overview;

    public static ResourceCenterServiceBase getInstance() {
        return INSTANCE;
    }

    /** 总览（首次或刷新后重新统计） */
    public Map<String, Object> init(Map<String, Object> requestBody) {
        Map<String, Object> current = overview;
        if (current == null) {
            flushResourceCenter();
            current = overview;
        }
        return current;
    }

    /** 重新统计机器、在线机器人与服务 */
    public synchronized void flushResourceCenter() {
        MachineInfoManager.getInstance().resetLocalCache();
        List<MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo();
        int online = 0;
        for (MachineInfo machine : machines) {
            Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByMachineId(machine.getId());
            if (agent != null && "1".equals(String.valueOf(agent.get("monitorstatus")))) {
                online++;
            }
        }
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("machineCount", machines.size());
        map.put("onlineRobotCount", online);
        map.put("serverCount", servers == null ? 0 : servers.size());
        map.put("machineList", machines);
        overview = map;
    }
}
