package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;


import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

/**
 * The upgrade centre's answers (status 1 with a message for done, status 0 with the reason for
 * refused), the requester's address, and the quick setting of the upgrade switches.
 */
public class UpHelper {

    public static JSONObject successed(String message) {
        JSONObject json = new JSONObject();
        json.put("status", 1);
        json.put("message", message);
        return json;
    }

    public static JSONObject failed(String message) {
        JSONObject json = new JSONObject();
        json.put("status", 0);
        json.put("message", message);
        return json;
    }

    /**
     * The address the request came from, through a proxy's X-Forwarded-For first.
     */
    public static String getRequestIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (!Util.isBlank(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * The upgrade switches: entries of the settings file no switch knows are cleared first; with
     * the attribute key the switch named (its key or constant name) is set to value as given
     * (an encrypted switch only counts when value is the code issued for it), without key the
     * switches are read.
     */
    public static JSONObject fastDealConfig(HttpServletRequest request) {
        UpSettingEnum.clearUnknowProp();
        String key = Util.null2String(request.getAttribute("key")).trim();
        if (Util.isBlank(key)) {
            JSONArray settings = new JSONArray();
            for (UpSettingEnum setting : UpSettingEnum.values()) {
                JSONObject item = new JSONObject();
                item.put("key", setting.getKey());
                item.put("name", setting.getName());
                item.put("encryptType", setting.getEncryptType().getInfo());
                item.put("value", setting.getPropVal(""));
                settings.add(item);
            }
            JSONObject res = successed("获取升级配置成功");
            res.put("data", settings);
            return res;
        }
        UpSettingEnum setting = UpSettingEnum.keyOf(key);
        if (setting == null) {
            return failed("未知的升级配置：" + key);
        }
        setting.putPropVal(Util.null2String(request.getAttribute("value")).trim());
        return successed("升级配置" + setting.getKey() + "已保存");
    }

    /**
     * The services a package's directory is for: those whose project (or name) the directory
     * names.
     */
    public Set<String> findServerNameWithServerDir(String serverDir) {
        return new UpServerInfoManager().getAllServerInfos().stream()
                .filter(u -> serverDir.equalsIgnoreCase(u.getProjectName()) || serverDir.equalsIgnoreCase(u.getServerName()))
                .map(u -> u.getServerName()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Puts the SDK tools a package brought (toolsPath) in place as the latest tools, unless the
     * switch dontUpdateE10AllinoneTools is on.
     */
    public static JSONObject updateE10AllinoneTools(String toolsPath) {
        if (UpSettingEnum.DONT_UPDATE_E10_ALLINONE_TOOLS.encryptEquals("1")) {
            return successed("已配置不更新SDK工具包");
        }
        try {
            File latest = new File(GCONSTUClient.e10AllinoneToolsLatestPath);
            FileUtils.deleteQuietly(latest);
            FileUtils.copyDirectory(new File(toolsPath), latest);
            return successed("SDK工具包已更新");
        } catch (Exception e) {
            return failed("SDK工具包更新失败：" + e.getMessage());
        }
    }

    /**
     * Drops the tasks' cached onlyI18nMark settings, read again from the upgraded servers.
     */
    public static void refreshI18nCache() {
        TaskManager.getAllTask().forEach(task -> task.getOnlyI18nMarkCache().clear());
    }

    /**
     * Restarts the server (requestMap: id, serverName) on a thread of its own: stopped, then
     * started again when it stopped.
     */
    public static void restart4Thread(Map<String, Object> requestMap) {
        new Thread(() -> {
            ServerAction action = ServerAction.getInstance();
            if (action.stopServer(requestMap)) {
                action.startServer(requestMap);
            } else {
                LogManager.getLogger(UpHelper.class).warn("服务停止失败，未重启: " + requestMap.get("serverName"));
            }
        }, "restart-" + requestMap.get("serverName")).start();
    }

    /**
     * The merged services (is_merge 1) of micro_server by their names.
     */
    public static Map<String, weaver.monitor.rule.common.upgrade.entity.UpMicroServer> getAllMergeService() {
        return new weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager().getMicroServerList().stream()
                .filter(s -> s.getIsMerge() == 1).collect(Collectors.toMap(s -> s.getServerName(), s -> s, (a, b) -> a));
    }
}
