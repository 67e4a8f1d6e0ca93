package weaver.monitor.upgrade.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server node offered for an upgrade: the service's name, the node's id and machine.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelectServerVO {
    private String serverId;
    private String serverName;
    private String ip;
}
