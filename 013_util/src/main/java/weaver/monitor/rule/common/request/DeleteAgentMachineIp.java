package weaver.monitor.rule.common.request;

import lombok.Data;

/**
 * The machine (by ip) to drop with its agent.
 */
@Data
public class DeleteAgentMachineIp {
    private String ip;
}
