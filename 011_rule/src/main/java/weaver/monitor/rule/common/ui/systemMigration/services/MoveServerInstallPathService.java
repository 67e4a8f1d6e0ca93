package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * Moves an around service (middleware, server type around_server) to another install folder on
 * its machine: stopped, copied with its files, its record pointed at the new folder, started
 * again, the old folder kept as &lt;old&gt;_bak. handlerMoveEnd then points the configs of the
 * config center that name an old folder at the new one.
 */
public class MoveServerInstallPathService {

    public static final String AROUND_TYPE = "around_server";

    /** old folder -> new folder of the moves done since the last handlerMoveEnd */
    static final Map<String, String> MOVED = new LinkedHashMap<>();

    public JSONObject checkMoveEnvBy() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return result(0, "windows环境不支持迁移安装路径");
        }
        if (!EnvCheck.checkRobotStatus()) {
            return result(0, "代理节点失联：" + EnvCheck.getLastFailedRobotIps());
        }
        return result(1, "环境检测通过");
    }

    /** The around services: the machine's IP (clusterIp), the record's id (name), serverName, port, folder. */
    public JSONObject getSupportMoveServer(String taskId) {
        JSONArray array = new JSONArray();
        for (ServerInfo info : aroundServers()) {
            JSONObject row = new JSONObject();
            row.put("clusterIp", info.getMachineInfo() == null ? null : info.getMachineInfo().getIp());
            row.put("name", info.getId());
            row.put("serverName", info.getServerName());
            row.put("port", info.getServerport());
            row.put("installPath", StringUtils.defaultIfBlank(info.getInstallPath(), info.getServerDir()));
            array.add(row);
        }
        return result(1, array);
    }

    public JSONObject startMovePath(MigrationWsUtil wsUtil, String ip, String serverName, String port, String movePath) {
        ServerInfo server = null;
        for (ServerInfo info : aroundServers()) {
            if (serverName.equals(info.getServerName()) && port.equals(info.getServerport())
                    && info.getMachineInfo() != null && ip.equals(info.getMachineInfo().getIp())) {
                server = info;
            }
        }
        if (server == null) {
            return send(wsUtil, 0, "找不到服务:" + ip + ":" + port + " " + serverName);
        }
        String oldPath = StringUtils.stripEnd(StringUtils.defaultIfBlank(server.getInstallPath(), server.getServerDir()), "/");
        String newPath = StringUtils.stripEnd(movePath.trim(), "/");
        if (!newPath.startsWith("/") || newPath.equals(oldPath) || newPath.startsWith(oldPath + "/")) {
            return send(wsUtil, 0, "目标路径不可用:" + movePath);
        }
        send(wsUtil, 1, "停止服务:" + server.getIpPortServerName());
        if (!ServerAction.getInstance().stopServer(server)) {
            return send(wsUtil, 0, "停止服务失败:" + server.getIpPortServerName());
        }
        send(wsUtil, 1, "拷贝 " + oldPath + " 到 " + newPath);
        String qOld = oldPath.replace("'", "'\\''");
        String qNew = newPath.replace("'", "'\\''");
        String copy = "test ! -e '" + qNew + "' -o -z \"$(ls -A '" + qNew + "' 2>/dev/null)\" && mkdir -p '" + qNew + "' && cp -a '"
                + qOld + "/.' '" + qNew + "/' && mv '" + qOld + "' '" + qOld + "_bak'";
        if (CommandUtil.executeRemoteCommand(server.getMachineId(), copy) == null) {
            ServerAction.getInstance().startServer(server);
            return send(wsUtil, 0, "拷贝失败（目标路径须为空），服务已按原路径启动");
        }
        server.setInstallPath(newPath);
        if (StringUtils.isNotBlank(server.getServerDir())) {
            server.setServerDir(newPath);
        }
        ServerInfoManager.getInstance(ActionType.OTHER).saveServerInfo(server);
        synchronized (MOVED) {
            MOVED.put(oldPath, newPath);
        }
        boolean started = ServerAction.getInstance().startServer(server);
        return send(wsUtil, started ? 1 : 0, started ? "迁移安装路径完成:" + newPath : "新路径下启动服务失败:" + newPath);
    }

    /** Replaces each moved folder in the configs of the config center; the configs changed. */
    public JSONObject handlerMoveEnd() {
        List<String> changed = new ArrayList<>();
        boolean failed = false;
        Map<String, String> moved;
        synchronized (MOVED) {
            moved = new LinkedHashMap<>(MOVED);
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo info : infoList == null ? new ArrayList<ServerInfo>() : infoList) {
            String dataId = info.getServerName() + ".properties";
            String content = NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, dataId);
            if (content == null || changed.contains(dataId)) {
                continue;
            }
            String replaced = content;
            for (Map.Entry<String, String> entry : moved.entrySet()) {
                replaced = replaced.replaceAll(Pattern.quote(entry.getKey()) + "(?![\\w.-])", Matcher.quoteReplacement(entry.getValue()));
            }
            if (!replaced.equals(content)) {
                if (NacosUtil.publish(NacosUtil.DEFAULT_GROUP, dataId, replaced)) {
                    changed.add(dataId);
                } else {
                    failed = true;
                }
            }
        }
        if (!failed) {
            synchronized (MOVED) {
                MOVED.keySet().removeAll(moved.keySet());
            }
        }
        SystemMigrationLogger.info("迁移安装路径后修正配置:" + changed);
        return result(1, changed);
    }

    private static List<ServerInfo> aroundServers() {
        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType(AROUND_TYPE);
        return list == null ? new ArrayList<>() : list;
    }

    private static JSONObject send(MigrationWsUtil wsUtil, int status, String msg) {
        SystemMigrationLogger.info(msg);
        if (wsUtil != null) {
            wsUtil.sendWsMessage(msg, status == 1 ? 0 : 1);
        }
        return result(status, msg);
    }

    private static JSONObject result(int status, Object data) {
        JSONObject res = new JSONObject();
        res.put("status", status);
        res.put("data", data);
        return res;
    }
}
