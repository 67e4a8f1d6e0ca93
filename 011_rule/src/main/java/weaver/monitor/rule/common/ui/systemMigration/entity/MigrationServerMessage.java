package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.Data;

/**
 * A row of MIGRATION_SERVER_MESSAGE: one service of a migration, where it ran on the source
 * (last*) and where it goes on the target.
 */
@Data
public class MigrationServerMessage {
    private String taskId;
    private String lastIp;
    private String lastPort;
    private String xmx;
    private String serverName;
    private String productName;
    private String sourceFileName;
    private String lastMachineId;
    private String lastInstallPath;
    private String migration_uuid;
    private String ip;
    private String port;
    private String installPath;
    private String machineId;
    private String isMasterNode;
    private String deleted;
    private String createTime;
    private String bakField;
}
