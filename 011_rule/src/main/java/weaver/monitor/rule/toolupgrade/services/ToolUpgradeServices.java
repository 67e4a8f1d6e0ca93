package weaver.monitor.rule.toolupgrade.services;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The versions of the E10 services, as the upgrade tool shows them.
 */
public class ToolUpgradeServices {

    /**
     * One page (pageSize, current from 1) of the E10 services whose name holds search: data holds
     * serverName, version, updateTime and assemblageFlag ("1" for a service on several nodes, with
     * assemblageData the nodes' ips); total the count.
     */
    public JSONObject fuzzyServerVersion(String pageSize, String current, String search) {
        List<JSONObject> rows = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()) {
            if (StringUtils.isNotBlank(search) && !StringUtils.containsIgnoreCase(serverInfo.getServerName(), search)) {
                continue;
            }
            JSONObject row = rows.stream().filter(r -> serverInfo.getServerName().equals(r.getString("serverName"))).findFirst().orElse(null);
            if (row == null) {
                row = new JSONObject();
                row.put("serverName", serverInfo.getServerName());
                row.put("version", serverInfo.getVersion());
                row.put("updateTime", serverInfo.getUpdateTime());
                row.put("assemblageFlag", "0");
                row.put("assemblageData", new ArrayList<String>());
                rows.add(row);
            } else {
                row.put("assemblageFlag", "1");
            }
            row.getJSONArray("assemblageData").add(serverInfo.getMachineInfo() == null ? null : serverInfo.getMachineInfo().getIp());
        }
        int size = Integer.parseInt(pageSize);
        int page = Integer.parseInt(current);
        JSONObject result = new JSONObject();
        result.put("data", new ArrayList<>(rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size))));
        result.put("total", rows.size());
        return result;
    }
}
