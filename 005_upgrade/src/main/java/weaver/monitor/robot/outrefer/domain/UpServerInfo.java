package weaver.monitor.robot.outrefer.domain;

import lombok.Data;

import weaver.monitor.robot.core.entity.MachineInfo;

/**
 * 监控端随升级请求发来的服务信息（参数upServerInfo）
 */
@Data
public class UpServerInfo {
    private String serverId;
    private String serverName;
    private String installPath;
    private MachineInfo machineInfo;
}
