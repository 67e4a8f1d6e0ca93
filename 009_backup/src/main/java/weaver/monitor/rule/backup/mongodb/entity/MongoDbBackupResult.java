package weaver.monitor.rule.backup.mongodb.entity;

import lombok.Data;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;

/**
 * The outcome of one mongodump run: success, its message (for a failure also the error detail),
 * the dump's path and size, the deployment it ran on and how long it took.
 */
@Data
public class MongoDbBackupResult {
    private boolean success;
    private String message;
    private String errorDetail = "";
    private String backupPath;
    private double backupSizeGB;
    private MongoDbDeploymentDetector.DeploymentType deploymentType;
    private long executionTimeMs;

    public static MongoDbBackupResult createSuccessResult(String message, String backupPath) {
        MongoDbBackupResult result = new MongoDbBackupResult();
        result.setSuccess(true);
        result.setMessage(message);
        result.setBackupPath(backupPath);
        return result;
    }

    public static MongoDbBackupResult createFailedResult(String message, MongoDbDeploymentDetector.DeploymentType deploymentType) {
        MongoDbBackupResult result = new MongoDbBackupResult();
        result.setMessage(message);
        result.setErrorDetail(message);
        result.setDeploymentType(deploymentType);
        return result;
    }

    public long getExecutionTimeSeconds() {
        return executionTimeMs / 1000;
    }

    /**
     * e.g. "备份大小：0.50GB，耗时：12秒"
     */
    public String getSummary() {
        return String.format("备份大小：%.2fGB，耗时：%d秒", backupSizeGB, getExecutionTimeSeconds());
    }
}
