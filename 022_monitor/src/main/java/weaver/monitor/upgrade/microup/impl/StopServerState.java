package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;

/**
 * The upgraded servers that run are stopped before their restart; the front, special services and
 * servers the upgrade left as they were keep running.
 */
public class StopServerState extends State {

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return forEachServer(request, Status.STOP_SERVER, (upTask, upProcess) -> {
            UpServerInfo usi = upProcess.getUpServerInfo();
            if (!upProcess.getNeedRestartServer() || usi.isSpecial() || "e10-front".equalsIgnoreCase(usi.getServerName())) {
                return successed("该服务无需停止");
            }
            if (upCheckServerUtil.checkOneServerStatus(usi.getServerId()).getIntValue("status") != 1) {
                return successed("服务未运行");
            }
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("id", usi.getServerId());
            requestMap.put("serverName", usi.getServerName());
            return action.stopServer(requestMap) ? successed("停止服务成功") : failed("停止服务失败");
        });
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return stopServer(request);
    }
}
