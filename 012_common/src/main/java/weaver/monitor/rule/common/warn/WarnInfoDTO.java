package weaver.monitor.rule.common.warn;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;

/**
 * A warning WarningRule found: the option, its level and text, and the target it is about (a
 * server, a machine, or for global options the ip the raw value named).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnInfoDTO {

    private WarnOption warnOption;

    private WarnLevel warnLevel;

    private String warnContent;

    private ServerInfo serverInfo;

    private MachineInfo machineInfo;

    private String otherIp;

    private String exceptionStackTrace;

    /**
     * The target's ip: the machine's, else the server's machine's, else the ip the raw value named.
     */
    public String getIp() {
        if (machineInfo != null) {
            return machineInfo.getIp();
        }
        if (serverInfo != null && serverInfo.getMachineInfo() != null) {
            return serverInfo.getMachineInfo().getIp();
        }
        return otherIp;
    }
}
