package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * Whether an upgraded server is up again: status 1 when it answers, with its status as message.
 */
public class UpCheckServerUtil {

    public JSONObject checkOneServerStatus(String serverId) {
        ServerInfo serverInfo = ServerAction.getInstance().getStatus(serverId);
        boolean up = serverInfo != null && serverInfo.getServerstatus() == ServerAction.REACHABLE;
        JSONObject res = up ? UpHelper.successed("运行中") : UpHelper.failed(serverInfo == null ? "服务不存在" : "未启动");
        return res;
    }
}
