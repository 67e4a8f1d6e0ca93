package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;

/**
 * 资源中心的统计与搜索：机器（及其机器人状态、服务数）、服务、数据库；keyword 按包含匹配
 */
public class ResourceCenterService {

    /** 机器数、在线机器人数、服务数、数据库数 */
    public Map<String, Object> serverCount(Map<String, Object> requestBody) {
        List<MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo();
        int online = 0;
        for (MachineInfo machine : machines) {
            if (robotOnline(machine)) {
                online++;
            }
        }
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("machineCount", machines.size());
        count.put("onlineCount", online);
        count.put("serverCount", servers().size());
        count.put("dbCount", DatabaseServerInfoManager.getInstance().allDatabaseServerInfos().size());
        return count;
    }

    /** IP 或机器名含 keyword 的机器 */
    public List<Map<String, Object>> searchMachine(Map<String, Object> requestBody) {
        String keyword = keyword(requestBody);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            if (keyword.isEmpty() || StringUtils.containsIgnoreCase(machine.getIp(), keyword)
                    || StringUtils.containsIgnoreCase(machine.getMachineName(), keyword)) {
                rows.add(machineRow(machine));
            }
        }
        return rows;
    }

    /** 机器列表（page、size 分页，从 1 起；不给则全部） */
    public Map<String, Object> getMahcineList(Map<String, Object> requestBody) {
        List<Map<String, Object>> rows = searchMachine(requestBody);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", rows.size());
        Object page = requestBody == null ? null : requestBody.get("page");
        Object size = requestBody == null ? null : requestBody.get("size");
        if (page != null && size != null) {
            int p = Math.max(1, Integer.parseInt(page.toString()));
            int s = Math.max(1, Integer.parseInt(size.toString()));
            int from = Math.min(rows.size(), (p - 1) * s);
            rows = rows.subList(from, Math.min(rows.size(), from + s));
        }
        result.put("list", rows);
        return result;
    }

    /** IP、库类型或地址含 keyword 的数据库 */
    public List<DatabaseServerInfo> searchDb(Map<String, Object> requestBody) {
        String keyword = keyword(requestBody);
        List<DatabaseServerInfo> rows = new ArrayList<>();
        for (DatabaseServerInfo db : DatabaseServerInfoManager.getInstance().allDatabaseServerInfos()) {
            if (keyword.isEmpty() || StringUtils.containsIgnoreCase(db.getIp(), keyword)
                    || StringUtils.containsIgnoreCase(db.getDbType(), keyword) || StringUtils.containsIgnoreCase(db.getUrl(), keyword)) {
                rows.add(db);
            }
        }
        return rows;
    }

    /** 服务名或所在机器 IP 含 keyword 的服务 */
    public List<Map<String, Object>> searchServer(Map<String, Object> requestBody) {
        String keyword = keyword(requestBody);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ServerInfo server : servers()) {
            String ip = server.getMachineInfo() == null ? null : server.getMachineInfo().getIp();
            if (keyword.isEmpty() || StringUtils.containsIgnoreCase(server.getServerName(), keyword) || StringUtils.containsIgnoreCase(ip, keyword)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", server.getId());
                row.put("serverName", server.getServerName());
                row.put("serverType", server.getServertype());
                row.put("ip", ip);
                row.put("port", server.getServerport());
                row.put("installPath", server.getInstallPath());
                row.put("serverStatus", server.getServerstatus());
                rows.add(row);
            }
        }
        return rows;
    }

    private Map<String, Object> machineRow(MachineInfo machine) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", machine.getId());
        row.put("ip", machine.getIp());
        row.put("machineName", machine.getMachineName());
        row.put("machineType", machine.getMachineType());
        row.put("monitorDir", machine.getMonitorDir());
        row.put("robotOnline", robotOnline(machine));
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(machine.getIp());
        row.put("serverCount", servers == null ? 0 : servers.size());
        return row;
    }

    private static boolean robotOnline(MachineInfo machine) {
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByMachineId(machine.getId());
        return agent != null && "1".equals(String.valueOf(agent.get("monitorstatus")));
    }

    private static List<ServerInfo> servers() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        return servers == null ? new ArrayList<>() : servers;
    }

    private static String keyword(Map<String, Object> requestBody) {
        Object keyword = requestBody == null ? null : requestBody.get("keyword");
        return keyword == null ? "" : keyword.toString().trim();
    }
}
