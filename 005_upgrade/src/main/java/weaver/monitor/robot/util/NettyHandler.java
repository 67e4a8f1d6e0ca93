package weaver.monitor.robot.util;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.logger.UpgradeLogger;

/**
 * 把升级进度消息经netty发给监控端，由监控端推送到targetPage页面的websocket
 */
public class NettyHandler {

    private static final UpgradeLogger logger = new UpgradeLogger();

    public static void sendMsgToWSHandler(String targetPage, String msg) {
        logger.info(msg);
        JSONObject body = new JSONObject();
        body.put("targetPage", targetPage);
        body.put("message", msg);
        SendMsgProcessor.getInstance().sendDataToServer("ui", "UpgradeWSHandler", body);
    }
}
