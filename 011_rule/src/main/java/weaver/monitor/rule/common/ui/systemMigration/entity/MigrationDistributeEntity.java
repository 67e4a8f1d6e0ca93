package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.Data;

/**
 * 迁移安装计划的一项：一个服务在目标机器上的安装位置，及其在源环境的原值（last*）
 */
@Data
public class MigrationDistributeEntity {
    private String id;
    private String taskId;
    private String serverName;
    private String moduleName;
    private String machineId;
    private String machineName;
    private String ip;
    private String port;
    private String installPath;
    private String jdkPath;
    private String nfsPath;
    private String xmx;
    private String lastIp;
    private String lastPort;
    private String lastInstallPath;
    private String lastXmx;
    private String sourceFileName;
    private String isMasterNode;
    private String deleted;
    private String createTime;
}
