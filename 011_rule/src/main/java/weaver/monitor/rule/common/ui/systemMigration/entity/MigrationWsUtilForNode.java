package weaver.monitor.rule.common.ui.systemMigration.entity;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 节点复制的进度消息：写入迁移日志，并经监控的 websocket（/imserver/{targetPage}）发给页面
 */
public class MigrationWsUtilForNode {
    private static final Logger logger = Logger.getLogger(MigrationWsUtilForNode.class);

    private final String targetPage;

    private final WebSocketSender sender = new WebSocketSender();

    public MigrationWsUtilForNode(String targetPage) {
        this.targetPage = targetPage;
    }

    public void sendWsMessage(String msg) {
        SystemMigrationLogger.info(msg);
        JSONObject body = new JSONObject();
        body.put("msg", msg);
        try {
            sender.send(body, targetPage);
        } catch (Exception e) {
            logger.error("节点复制消息发送失败, targetPage: " + targetPage, e);
        }
    }
}
