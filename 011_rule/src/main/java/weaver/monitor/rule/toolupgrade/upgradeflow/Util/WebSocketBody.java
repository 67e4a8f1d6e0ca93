package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import lombok.Data;

/**
 * 推送到界面页面的一条 websocket 消息
 */
@Data
public class WebSocketBody {
    private String content;
}
