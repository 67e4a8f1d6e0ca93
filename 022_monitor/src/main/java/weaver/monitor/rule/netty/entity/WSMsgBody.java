package weaver.monitor.rule.netty.entity;

import lombok.Data;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * A progress message of an upgrade sent to its page: the task (or the step's title), the text
 * of the moment (currentContent), where given the server it is about, and the progress (percent,
 * and the index of the server among total).
 */
@Data
public class WSMsgBody {
    private String title;
    private String currentContent;
    private String serverName;
    private String serverId;
    private Object percent;
    private Object index;
    private Object total;
    private String targetPage;

    public WSMsgBody() {
    }

    public WSMsgBody(String title, String currentContent) {
        this.title = title;
        this.currentContent = currentContent;
    }

    public WSMsgBody(String currentContent, float percent, String targetPage) {
        this.currentContent = currentContent;
        this.percent = percent;
        this.targetPage = targetPage;
    }

    /**
     * The message about the server.
     */
    public WSMsgBody addServerInfo(UpServerInfo upServerInfo) {
        this.serverName = upServerInfo.getServerName();
        this.serverId = upServerInfo.getServerId();
        return this;
    }

    /**
     * The message with a new title and text, the rest as it was.
     */
    public WSMsgBody change(String title, String currentContent) {
        this.title = title;
        this.currentContent = currentContent;
        return this;
    }

    public WSMsgBody change(String title, String currentContent, Object percent, Object index, Object total) {
        change(title, currentContent);
        this.percent = percent;
        this.index = index;
        this.total = total;
        return this;
    }
}
