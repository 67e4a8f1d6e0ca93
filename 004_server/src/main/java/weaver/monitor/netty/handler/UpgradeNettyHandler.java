package weaver.monitor.netty.handler;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

/**
 * Progress lines of an upgrade that the robot runs, shown on the monitor page that started it.
 */
public class UpgradeNettyHandler {

    /**
     * Sends msg through the monitor's ui rule to the websocket page targetPage.
     */
    public static void sendMsgToWSHandler(String targetPage, String msg) {
        Map<String, String> data = new HashMap<>();
        data.put("targetPage", targetPage);
        data.put("msg", msg);
        SendMsgProcessor.getInstance().sendDataToServer("ui", "ScriptScrollShowHandler", data);
    }
}
