package weaver.monitor.rule.common.request;

import lombok.Data;

/**
 * A machine's entry in the monitor's ansible connection_hosts file.
 */
@Data
public class UpdateConnectionReq {
    private String ip;
    private String user;
    private String port;
    private String password;
}
