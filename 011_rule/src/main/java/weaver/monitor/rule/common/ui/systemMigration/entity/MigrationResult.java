package weaver.monitor.rule.common.ui.systemMigration.entity;

/**
 * 一次迁移各阶段（周边服务、微服务、nacos配置）的结果。最近创建的一个由 get() 取得，
 * 续传据此从第一个未完成的阶段继续。未执行的阶段不算失败。
 */
public class MigrationResult {

    private static volatile MigrationResult current;

    private String taskId;
    private String migrationUuid;
    private boolean around = true;
    private boolean server = true;
    private boolean config = true;

    public MigrationResult() {
        current = this;
    }

    /** 最近一次迁移的结果，未迁移过时为 null */
    public static MigrationResult get() {
        return current;
    }

    public boolean isSuccess() {
        return around && server && config;
    }

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getMigrationUuid() { return migrationUuid; }
    public void setMigrationUuid(String migrationUuid) { this.migrationUuid = migrationUuid; }
    public boolean getAround() { return around; }
    public void setAround(boolean around) { this.around = around; }
    public boolean getServer() { return server; }
    public void setServer(boolean server) { this.server = server; }
    public boolean getConfig() { return config; }
    public void setConfig(boolean config) { this.config = config; }
}
