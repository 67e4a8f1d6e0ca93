package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * 界面上的一条服务-机器分配（安装、迁移计划里的一台机器上的一个服务）
 */
@Data
public class ServerMachine {
    private String id;
    private String taskId;
    private String serverType;
    private String serverName;
    private String productName;
    private String machineId;
    private String serverPort;
    private String installPath;
}
