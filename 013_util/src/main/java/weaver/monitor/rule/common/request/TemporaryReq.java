package weaver.monitor.rule.common.request;

import lombok.Data;

/**
 * A temporary start (type "up") or stop ("down") of the service serverId.
 */
@Data
public class TemporaryReq {
    private String serverId;
    private String type;
}
