package weaver.monitor.websocket;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.log.Logger;

/**
 * Sends the rules' messages to the console page that asked for them (its targetPage).
 */
public class SendWsProcessor {

    private static final Logger logger = Logger.getLogger(SendWsProcessor.class);

    private static final SendWsProcessor INSTANCE = new SendWsProcessor();

    private SendWsProcessor() {
    }

    public static SendWsProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Text goes as it is, anything else as JSON. A page that is not online, or a failed send, is
     * only logged: the work that reports its progress goes on.
     */
    public void sendWebsocket(String targetPage, Object msg) {
        try {
            String text = msg instanceof String ? (String) msg : JSON.toJSONString(msg);
            if (!WebSocketServer.sendMessage(targetPage, text)) {
                logger.debug("websocket页面不在线: {}", targetPage);
            }
        } catch (Exception e) {
            logger.error("websocket发送失败: " + targetPage, e);
        }
    }

    /**
     * A step of a task: {"type": type, "status": status, "data": data}.
     */
    public void sendWebsocket(String targetPage, String type, WebsocetRsStatus status, Object data) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", type);
        msg.put("status", status);
        msg.put("data", data);
        sendWebsocket(targetPage, msg);
    }
}
