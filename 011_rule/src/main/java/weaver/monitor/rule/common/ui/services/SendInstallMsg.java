package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * The messages of an install to the install page (websocket page "install"), also written to the
 * install log.
 */
public class SendInstallMsg {

    public static final String TARGET_PAGE = "install";

    public static void sendInstallMsg(String msg) {
        LogUtil.writeLog("install", "", msg);
        JSONObject body = new JSONObject();
        body.put("msg", msg);
        new WebSocketSender().send(body, TARGET_PAGE);
    }
}
