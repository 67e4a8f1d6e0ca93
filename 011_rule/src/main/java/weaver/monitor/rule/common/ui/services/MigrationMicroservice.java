package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.vo.input.ServerConfigIptVO;

/**
 * 信创（非 Tomcat）环境的微服务复制：页面的复制计划（任务号下每行一个服务复制到一台机器的一个端口），
 * 服务节点一览，以及服务配置的批量修改
 */
public class MigrationMicroservice {

    /** taskId -> 行 id -> 行（serverName、sourceIp、targetIp、serverPort） */
    static final Map<String, Map<String, Map<String, String>>> TASKS = new ConcurrentHashMap<>();

    /**
     * 保存复制计划：taskId 与 serverList（每项 serverName、sourceIp、targetIp、serverPort）；
     * 服务须在源机器上存在
     */
    public boolean handle(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        List<Map<String, Object>> serverList = (List<Map<String, Object>>) requestBody.get("serverList");
        if (StringUtils.isBlank(taskId) || serverList == null || serverList.isEmpty()) {
            return false;
        }
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        for (Map<String, Object> item : serverList) {
            String serverName = (String) item.get("serverName");
            String sourceIp = (String) item.get("sourceIp");
            if (!runsOn(serverName, sourceIp)) {
                SystemMigrationLogger.info("服务复制：源机器上没有该服务 " + serverName + "@" + sourceIp);
                return false;
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put("serverName", serverName);
            row.put("sourceIp", sourceIp);
            row.put("targetIp", (String) item.get("targetIp"));
            row.put("serverPort", item.get("serverPort") == null ? null : item.get("serverPort").toString());
            rows.put(serverName + "@" + item.get("targetIp"), row);
        }
        TASKS.put(taskId, rows);
        SystemMigrationLogger.info("服务复制计划保存:" + taskId + " " + rows.keySet());
        return true;
    }

    /** 改复制计划里一行（id）的端口；无此任务或行时为 false */
    public boolean modifyPort(String id, String port, String taskId) {
        Map<String, Map<String, String>> rows = TASKS.get(taskId);
        if (rows == null || !rows.containsKey(id) || !port.matches("\\d{1,5}")) {
            return false;
        }
        rows.get(id).put("serverPort", port);
        return true;
    }

    public void clearMigrationTask(Map<String, Object> requestBody) {
        Object taskId = requestBody == null ? null : requestBody.get("taskId");
        if (taskId == null) {
            TASKS.clear();
        } else {
            TASKS.remove(taskId.toString());
        }
    }

    /** 微服务名 -> 它的节点（ip:端口） */
    public Map<String, List<String>> getServerNode() {
        Map<String, List<String>> nodes = new LinkedHashMap<>();
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        for (ServerInfo info : infos == null ? new ArrayList<ServerInfo>() : infos) {
            String ip = info.getMachineInfo() == null ? null : info.getMachineInfo().getIp();
            nodes.computeIfAbsent(info.getServerName(), k -> new ArrayList<>()).add(ip + ":" + info.getServerport());
        }
        return nodes;
    }

    /** 给每个服务的配置设 configKey=configValue 并推到配置中心；每个服务的结果 */
    public Map<String, Boolean> batchConfigUpdate(ServerConfigIptVO vo) {
        Map<String, Boolean> results = new LinkedHashMap<>();
        if (vo == null || vo.getServerNames() == null || StringUtils.isBlank(vo.getConfigKey())) {
            return results;
        }
        for (String serverName : vo.getServerNames()) {
            String dataId = serverName + ".properties";
            String content = StringUtils.defaultString(NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, dataId));
            results.put(serverName, NacosUtil.publish(NacosUtil.DEFAULT_GROUP, dataId, setProperty(content, vo.getConfigKey(), StringUtils.defaultString(vo.getConfigValue()))));
        }
        return results;
    }

    /** The properties text with the line key=value set (replaced, else appended); other lines as they are. */
    public static String setProperty(String content, String key, String value) {
        StringBuilder out = new StringBuilder();
        boolean found = false;
        for (String line : StringUtils.defaultString(content).split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("#") && (trimmed.startsWith(key + "=") || trimmed.startsWith(key + " ") || trimmed.startsWith(key + ":"))) {
                line = key + "=" + value;
                found = true;
            }
            out.append(line).append('\n');
        }
        if (!found) {
            out.append(key).append('=').append(value).append('\n');
        }
        return out.toString();
    }

    private static boolean runsOn(String serverName, String ip) {
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (infos == null) {
            return false;
        }
        for (ServerInfo info : infos) {
            if (info.getMachineInfo() != null && StringUtils.equals(ip, info.getMachineInfo().getIp())) {
                return true;
            }
        }
        return false;
    }
}
