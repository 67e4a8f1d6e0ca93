package weaver.monitor.rule.netty.entity;

import lombok.Data;

/**
 * A progress message of an upgrade step sent to its page: the step's title, the text, and where
 * given the server, its state and its progress.
 */
@Data
public class WSMsgBody {
    private String title;
    private String msg;
    private String serverName;
    private String status;
    private String percent;

    /**
     * The message with a new title and text, the rest as it was.
     */
    public WSMsgBody change(String title, String msg) {
        this.title = title;
        this.msg = msg;
        return this;
    }

    public WSMsgBody change(String title, String msg, String serverName, String status, String percent) {
        change(title, msg);
        this.serverName = serverName;
        this.status = status;
        this.percent = percent;
        return this;
    }
}
