package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A finding shown on the dashboard's warnings: the machine, the service and the message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerDetInfo {

    private String ip;

    private String serverName;

    private String msg;
}
