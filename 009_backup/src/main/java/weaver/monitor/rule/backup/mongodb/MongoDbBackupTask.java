/*
 * On each run, looks up the servers registered under the name "mongodb" and backs up only the
 * first one. The config decides whether a backup is due. The file manager resolves the directory,
 * pre-cleans it and checks disk space. The detector builds a command for the deployment type and
 * the executor runs it. On success the result handler verifies the file, records its size and
 * applies retention; on failure it cleans up and may start one delayed retry on a daemon thread.
 * That retry thread and the scheduled run share the retryScheduled flag and serialize on the
 * instance lock of executeBackupForServer.
 */
package weaver.monitor.rule.backup.mongodb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.backup.mongodb.config.MongoDbBackupConfig;
import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.backup.mongodb.entity.MongoDbBackupResult;
import weaver.monitor.rule.backup.mongodb.executor.MongoDbBackupExecutor;
import weaver.monitor.rule.backup.mongodb.manager.BackupFileManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * MongoDB备份定时任务
 * 
 * 功能描述：
 * 1. 查找名称为mongodb的服务
 * 2. 选择第一个节点作为备份节点
 * 3. 执行备份流程和结果处理
 * 4. 支持重试机制和错误处理
 */
public class MongoDbBackupTask extends CronScheduledExecutableTemplate {

    // ==================== 常量定义 ====================
    // 作为 BackupFileManager.preCleanupForBackup 的 minRetainCount 参数
    private static final int MIN_RETAINED_VALID_BACKUPS = 1;

    // ==================== 组件依赖 ====================
    private final MongoDbDeploymentDetector deploymentDetector;
    /**
     * Serves several steps of one attempt: directory resolution, pre-cleanup with the space check,
     * verification, sizing, retention and failed-backup cleanup.
     */
    private final BackupFileManager backupFileManager;
    private final MongoDbBackupExecutor backupExecutor;
    /**
     * True from the moment a retry is scheduled until its thread finishes; the retry's own failure
     * handling runs while the flag is still true, so a failed retry never schedules another.
     */
    private final AtomicBoolean retryScheduled = new AtomicBoolean(false);

    // ==================== 构造函数 ====================
    public MongoDbBackupTask() {
        // All three collaborators are created here per task instance and are reused by every run
        // and retry of this instance.
        this.deploymentDetector = new MongoDbDeploymentDetector();
        this.backupFileManager = new BackupFileManager();
        this.backupExecutor = new MongoDbBackupExecutor();
    }

    // ==================== 主要入口方法 ====================

    /**
     * 主要处理方法
     * 执行MongoDB备份的完整流程
     */
    @Override
    public void process() {
        LoggerUtil.writeInfoLog("[MongoDB备份] 开始执行MongoDB备份定时任务");

        // Exceptions are logged and swallowed so a failing run does not propagate to the cron
        // template.
        try {
            // 1. 发现MongoDB服务器
            List<ServerInfo> mongodbServers = getMongoDbServers();
            // getMongoDbServers returns an empty list rather than null on a missing result or an
            // error, so an emptiness check is enough; this early return also skips the completion
            // log at the end.
            if (mongodbServers.isEmpty()) {
                LoggerUtil.writeInfoLog("[MongoDB备份] 未找到MongoDB服务，跳过备份");
                return;
            }

            // 2. 选择目标备份服务器
            ServerInfo targetServer = mongodbServers.get(0);
            // With one node nothing extra is logged; with, say, 3 nodes the log names the count
            // and the chosen IP.
            if (mongodbServers.size() > 1) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 检测到MongoDB集群[%d个节点]，选择服务器[%s]进行备份",
                        mongodbServers.size(), targetServer.getMachineInfo().getIp()));
            }

            // 3. 执行备份流程
            executeBackupForServer(targetServer);

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 备份任务执行异常：%s", e.getMessage()));
            e.printStackTrace();
        }

        LoggerUtil.writeInfoLog("[MongoDB备份] MongoDB备份定时任务执行完成");
    }

    // ==================== 核心业务方法 ====================

    /**
     * 获取MongoDB服务器列表
     * @return MongoDB服务器列表
     */
    private List<ServerInfo> getMongoDbServers() {
        try {
            ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
            // Matches on the literal service name "mongodb"; a null or empty result becomes an
            // empty list below.
            List<ServerInfo> mongodbInfos = serverInfoManager.getServerInfosByServerName("mongodb");
            
            if (mongodbInfos == null || mongodbInfos.isEmpty()) {
                LoggerUtil.writeInfoLog("[MongoDB备份] 未找到名称为'mongodb'的服务");
                return new ArrayList<>();
            }
            
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 找到%d个MongoDB服务", mongodbInfos.size()));
            return mongodbInfos;
            
        } catch (Exception e) {
            // A lookup failure is treated like "no servers", so process skips the backup instead
            // of failing.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 获取MongoDB服务信息失败：%s", e.getMessage()));
            return new ArrayList<>();
        }
    }

    /**
     * 为单个服务器执行备份流程
     * @param serverInfo 目标服务器信息
     */
    private synchronized void executeBackupForServer(ServerInfo serverInfo) {
        // The method is synchronized, so a retry thread waking up while a scheduled run is in
        // progress waits for it to finish, and vice versa.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始为服务器[%s]执行备份流程", 
                serverInfo.getMachineInfo().getIp()));

        try {
            // 检查并获取MongoDB安装路径
            String mongoInstallPath = serverInfo.getInstallPath();
            // A blank install path stops the attempt before any config, directory or command work;
            // the config needs this path together with the IP.
            if (StringUtils.isBlank(mongoInstallPath)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法确定备份目录，终止备份",
                        serverInfo.getMachineInfo().getIp()));
                return;
            }
            
            // 初始化备份配置
            MongoDbBackupConfig config = new MongoDbBackupConfig(serverInfo.getMachineInfo().getIp(), mongoInstallPath);

            // 检查是否需要备份
            if (!config.shouldBackup()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]根据智能频率策略，当前无需备份，下次备份时间：%s", 
                        serverInfo.getMachineInfo().getIp(), config.getNextBackupTime()));
                return;
            }

            // 解析配置中的备份基目录与最终备份目录
            String configBackupDirectory = config.getBackupDirectory();
            // This resolved directory, not the configured one, is used for creation, cleanup, the
            // backup command and retention.
            String actualBackupDirectory = backupFileManager.resolveActualBackupDirectory(serverInfo, configBackupDirectory);

            // 创建备份目录
            RemoteFileUtil.createDir(serverInfo.getMachineInfo().getId(), actualBackupDirectory);

            // 执行备份前预清理并判断磁盘空间是否足够
            BackupFileManager.CleanupSummary preCleanupSummary = backupFileManager.preCleanupForBackup(
                    serverInfo,
                    actualBackupDirectory,
                    config.getMaxBackupCount(),
                    config.getMinDiskSpaceGB(),
                    MIN_RETAINED_VALID_BACKUPS
            );

            // Without enough space the attempt ends before any backup file is written; the summary
            // counts are logged so the deletions can be checked.
            if (!preCleanupSummary.hasEnoughSpaceForBackup()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]预清理后磁盘空间仍不足，需要至少%.1fGB，终止备份。删除无效备份=%d，删除有效备份=%d，剩余有效备份=%d",
                        serverInfo.getMachineInfo().getIp(),
                        config.getMinDiskSpaceGB(),
                        preCleanupSummary.getInvalidDeletedCount(),
                        preCleanupSummary.getValidDeletedCount(),
                        preCleanupSummary.getValidBackupsRemaining()
                ));
                return;
            }

            // 生成备份文件名与完整路径
            String backupFileName = config.generateBackupFileName();
            String fullBackupPath = buildBackupPath(actualBackupDirectory, backupFileName);

            // 检测MongoDB部署类型并生成备份命令
            MongoDbDeploymentDetector.BackupCommand backupCommand =
                    deploymentDetector.detectAndGenerateBackupCommand(serverInfo, backupFileName, actualBackupDirectory);

            // 验证检测结果
            if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.UNKNOWN) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]无法检测到有效的MongoDB部署，终止备份",
                        serverInfo.getMachineInfo().getIp()));
                return;
            }

            // 执行备份
            MongoDbBackupResult result = backupExecutor.executeBackup(serverInfo, backupCommand, backupFileName);

            // 处理备份结果
            handleBackupResult(serverInfo, config, result, fullBackupPath, actualBackupDirectory);

        } catch (Exception e) {
            // An exception anywhere in the attempt is only logged; a retry is scheduled only
            // through the failed-result path in handleBackupResult.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份流程异常：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 处理备份结果
     * @param serverInfo 服务器信息
     * @param config 备份配置
     * @param result 备份结果
     * @param expectedBackupPath 宿主机上的备份路径
     * @param actualBackupDirectory 宿主机上的备份目录
     */
    private void handleBackupResult(ServerInfo serverInfo, MongoDbBackupConfig config,
                                  MongoDbBackupResult result, String expectedBackupPath, String actualBackupDirectory) {
        if (result.isSuccess()) {
            // 校验与清理始终使用宿主机期望路径，命令返回的路径仅用于记录
            String commandBackupPath = result.getBackupPath();
            // The expected host path is always used for verification and cleanup, even when the
            // command reports another path.
            String actualBackupPath = expectedBackupPath;
            if (StringUtils.isNotBlank(commandBackupPath)) {
                // 若命令路径与期望路径不一致，仅记录，后续使用统一的宿主机路径进行校验与清理
                if (!StringUtils.equals(commandBackupPath, expectedBackupPath)) {
                    LoggerUtil.writeInfoLog(String.format(
                            "[MongoDB备份] 服务器[%s]备份命令返回路径[%s]，校验与清理统一使用宿主机实际路径[%s]",
                            serverInfo.getMachineInfo().getIp(), commandBackupPath, expectedBackupPath));
                }
            }

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]开始验证备份文件，路径：%s",
                    serverInfo.getMachineInfo().getIp(), actualBackupPath));

            // 验证备份文件
            if (backupFileManager.verifyBackupFile(serverInfo, actualBackupPath)) {
                // 计算备份文件大小
                double backupSizeGB = backupFileManager.calculateBackupSize(serverInfo, actualBackupPath);
                result.setBackupSizeGB(backupSizeGB);
                // 将结构化返回结果中的路径统一为宿主机实际路径，避免后续流程使用容器/命令路径
                result.setBackupPath(actualBackupPath);

                // 更新备份配置
                config.updateBackupInfo(backupSizeGB);

                // 备份成功后执行保留策略清理
                BackupFileManager.CleanupSummary retentionSummary =
                        backupFileManager.enforceRetentionAfterSuccess(serverInfo, actualBackupDirectory, config.getMaxBackupCount());

                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份成功！路径：%s，%s，%s。收敛结果：删除无效备份=%d，执行 retention 删除=%d，最终有效备份=%d",
                        serverInfo.getMachineInfo().getIp(),
                        actualBackupPath,
                        result.getSummary(),
                        config.getBackupFrequencyDescription(backupSizeGB),
                        retentionSummary.getInvalidDeletedCount(),
                        retentionSummary.getValidDeletedCount(),
                        retentionSummary.getValidBackupsRemaining()
                ));

            } else {
                // A verification failure gets cleanup but no retry, because handleBackupFailure is
                // reached only when the command itself fails.
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份命令执行成功，但文件验证失败。" +
                        "可能原因：1.容器路径映射问题 2.备份目录权限问题 3.备份内容为空。验证路径：%s",
                        serverInfo.getMachineInfo().getIp(), actualBackupPath));

                // 验证失败则使用统一宿主机路径进行清理
                boolean cleanupSuccess = backupFileManager.cleanupFailedBackup(serverInfo, actualBackupPath);
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证失败备份目录清理结果：%s，路径：%s",
                        serverInfo.getMachineInfo().getIp(),
                        cleanupSuccess ? "成功" : "失败",
                        actualBackupPath));
            }
        } else {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份失败：%s",
                    serverInfo.getMachineInfo().getIp(), result.getMessage()));

            // 清理失败的备份目录，不等待下次备份
            boolean cleanupSuccess = backupFileManager.cleanupFailedBackup(serverInfo, expectedBackupPath);
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]失败备份目录清理结果：%s，路径：%s",
                    serverInfo.getMachineInfo().getIp(),
                    cleanupSuccess ? "成功" : "失败",
                    expectedBackupPath));

            // 处理备份失败
            handleBackupFailure(serverInfo, result);
        }
    }

    /**
     * 处理备份失败
     * @param serverInfo 服务器信息
     * @param result 备份结果
     */
    private void handleBackupFailure(ServerInfo serverInfo, MongoDbBackupResult result) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份失败详情] 服务器[%s]：", 
                serverInfo.getMachineInfo().getIp()));
        LoggerUtil.writeInfoLog(String.format("  - 部署类型：%s", result.getDeploymentType()));
        LoggerUtil.writeInfoLog(String.format("  - 错误信息：%s", result.getErrorDetail()));
        LoggerUtil.writeInfoLog(String.format("  - 执行时间：%d秒", result.getExecutionTimeSeconds()));

        // 检查是否需要重试
        if (isRetryableError(result)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到可重试错误，5分钟后重试", 
                    serverInfo.getMachineInfo().getIp()));
            // scheduleRetry returns without effect if a retry is already pending or running.
            scheduleRetry(serverInfo);
        }
    }

    /**
     * 检查错误是否可重试
     * @param result 备份结果
     * @return 是否可重试
     */
    private boolean isRetryableError(MongoDbBackupResult result) {
        // The match ignores case, so "Connection refused" becomes "connection refused" and matches
        // "connection", while "authentication failed" matches none of the four words and gets no
        // retry.
        String errorMessage = result.getErrorDetail().toLowerCase();
        
        // 网络相关错误可重试
        return errorMessage.contains("timeout") ||
               errorMessage.contains("connection") ||
               errorMessage.contains("network") ||
               errorMessage.contains("temporary");
    }

    /**
     * 安排重试任务
     * @param serverInfo 服务器信息
     */
    private void scheduleRetry(ServerInfo serverInfo) {
        // The retry runs on its own thread, so process() returns without waiting five minutes. The
        // retry calls executeBackupForServer again, which builds a fresh config and repeats every
        // check, including shouldBackup and disk space. While a retry is pending or running, no
        // further retry is scheduled.
        if (!retryScheduled.compareAndSet(false, true)) {
            // Another retry already holds the flag, so this request is dropped.
            return;
        }
        Thread retryThread = new Thread(() -> {
            try {
                // The five-minute wait matches the delay stated in the log message of
                // handleBackupFailure.
                TimeUnit.MINUTES.sleep(5);  // 等待5分钟
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始重试服务器[%s]的备份", 
                        serverInfo.getMachineInfo().getIp()));
                // This call takes the same instance lock as the scheduled run and repeats every
                // check from the install path onward.
                executeBackupForServer(serverInfo);
            } catch (InterruptedException e) {
                // The interrupt status is restored for the thread, and the backup attempt is
                // skipped.
                Thread.currentThread().interrupt();
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]重试备份被中断", 
                        serverInfo.getMachineInfo().getIp()));
            } finally {
                // The flag is cleared only after the retried attempt, including its own failure
                // handling, has finished, which is what blocks chained retries.
                retryScheduled.set(false);
            }
        });
        
        // As a daemon thread it does not keep the JVM alive, so a pending retry is lost if the
        // process shuts down during the wait.
        retryThread.setDaemon(true);
        // The thread name carries the server IP so the retry can be identified in thread dumps.
        retryThread.setName("MongoDB-Backup-Retry-" + serverInfo.getMachineInfo().getIp());
        retryThread.start();
    }

    /**
     * 拼接目录与文件名为完整路径，兼容Windows路径（含反斜杠）
     * @param parentPath 父路径
     * @param childPath 文件名或附加片段
     * @return 拼接后的完整路径
     */
    private String buildBackupPath(String parentPath, String childPath) {
        if (StringUtils.isBlank(parentPath)) {
            // With a blank directory the file name is returned alone, as a relative path.
            return childPath;
        }
        // 路径仅含反斜杠时视为Windows风格，使用反斜杠拼接
        boolean windowsStyle = parentPath.contains("\\") && !parentPath.contains("/");
        if (windowsStyle) {
            if (parentPath.endsWith("\\") || parentPath.endsWith("/")) {
                return parentPath + childPath;
            }
            return parentPath + "\\" + childPath;
        }
        // 默认使用"/"拼接（兼容Linux与混合场景）
        if (parentPath.endsWith("/") || parentPath.endsWith("\\")) {
            return parentPath + childPath;
        }
        // Mixed or slash-only paths are joined with '/', whatever the host running this task.
        // For example, "/data/bak" plus "x.gz" gives "/data/bak/x.gz".
        return parentPath + "/" + childPath;
    }
}
