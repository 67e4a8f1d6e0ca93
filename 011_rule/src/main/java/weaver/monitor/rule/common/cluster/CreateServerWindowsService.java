package weaver.monitor.rule.common.cluster;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.entity.MachineCheckInfo;

/**
 * 资源中心的 Windows 机器：与 Linux 机器同样加入（类型 windows），其机器人随后自行注册；
 * 以及添加后的机器人注册检查
 */
public class CreateServerWindowsService {

    private final CreateServerService createServerService = new CreateServerService();

    public Object rcCreateServer(Map<String, Object> requestBody, String token) {
        Map<String, Object> body = new HashMap<>(requestBody);
        body.put("type", StringUtils.defaultIfBlank((String) requestBody.get("type"), "windows"));
        return createServerService.rcCreateServer(body, token);
    }

    /** 逐台加入机器；每台的结果按 IP */
    public Object windowsBatchReportServer(Map<String, Object> requestBody, List<MachineCheckInfo> machineCheckInfos, String token) {
        Map<String, String> results = new LinkedHashMap<>();
        for (MachineCheckInfo info : machineCheckInfos) {
            Map<String, Object> body = new HashMap<>();
            body.put("ip", info.getIp());
            body.put("type", StringUtils.defaultIfBlank(info.getType(), "windows"));
            body.put("monitorDir", info.getMonitorDir());
            Map<String, Object> rs = (Map<String, Object>) rcCreateServer(body, token);
            results.put(info.getIp(), (String) rs.get("msg"));
        }
        return results;
    }

    /** 机器（ip）的机器人是否已注册并在线 */
    public Object checkRobotRegistered(Map<String, Object> requestBody) {
        String ip = StringUtils.trimToEmpty((String) requestBody.get("ip"));
        Map<String, Object> result = new HashMap<>();
        String machineId = MachineInfoManager.getInstance().getEnableMachineIdByIp(ip);
        Map<String, Object> agent = machineId == null ? null : MonitorAgentManager.getInstance().getAgentByMachineId(machineId);
        boolean registered = agent != null && "1".equals(String.valueOf(agent.get("monitorstatus")));
        result.put("ip", ip);
        result.put("registered", registered);
        result.put("msg", machineId == null ? "机器不存在" : registered ? "代理已注册" : "代理未注册");
        return result;
    }
}
