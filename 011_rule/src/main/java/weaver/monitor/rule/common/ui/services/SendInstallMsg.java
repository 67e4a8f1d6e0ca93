package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * The messages of an install to the install page (websocket page "install"), also written to the
 * install log.
 */
public class SendInstallMsg {

    public static final String TARGET_PAGE = "install";

    /** the messages of this run, which sendAllMsg sends again to a page opened anew */
    private static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    public static void sendInstallMsg(String msg) {
        MESSAGES.add(msg);
        LogUtil.writeLog("install", "", msg);
        send(msg);
    }

    /** Sends the messages so far again (the resource centre's page on opening). */
    public static void sendAllMsg() {
        MESSAGES.forEach(SendInstallMsg::send);
    }

    private static void send(String msg) {
        JSONObject body = new JSONObject();
        body.put("msg", msg);
        new WebSocketSender().send(body, TARGET_PAGE);
    }
}
