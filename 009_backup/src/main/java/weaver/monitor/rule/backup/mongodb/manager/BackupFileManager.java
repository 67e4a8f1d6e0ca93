/*
 * Manages MongoDB dump directories on a remote machine: it finds them by name, classifies each one
 * by reading its contents, and deletes them before and after a backup run. A scan lists the backup
 * directory and keeps names that carry the prefix and a trailing timestamp. It looks up size and
 * status for each and sorts them newest first. Both cleanup methods scan, delete INVALID entries,
 * rescan, and then trim the oldest VALID entries from the tail of the list: by free disk space
 * before a backup and by count after one. They rescan once more to build the summary. All remote
 * access goes through the protected wrapper methods at the end, so a subclass can replace them,
 * and most failures are logged and turned into neutral results (empty list, 0.0, NaN, false,
 * UNREADABLE) rather than thrown.
 */
package weaver.monitor.rule.backup.mongodb.manager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * MongoDB备份文件管理器
 * <p>
 * 负责备份目录扫描、备份文件验证、磁盘空间检查等功能
 * </p>
 */
public class BackupFileManager {

    /** MongoDB备份文件命名前缀 */
    private static final String BACKUP_PREFIX = "mongodb_backup_";

    /** MongoDB备份文件命名模式 */
    private static final Pattern BACKUP_FILE_PATTERN = Pattern.compile("^mongodb_backup_.*_(\\d{8}_\\d{6})$");

    /** 容器内MongoDB数据目录 */
    private static final String CONTAINER_DATA_DIR = "data";

    /** MongoDB备份目录名 */
    private static final String BACKUP_DIR_NAME = "backup";

    /**
     * One detector per manager, reached only through detectBackupCommand so that the call can be
     * overridden.
     */
    private final MongoDbDeploymentDetector deploymentDetector = new MongoDbDeploymentDetector();

    /**
     * 备份文件状态
     */
    public enum BackupStatus {
        /**
         * UNREADABLE means the check itself failed (listing returned null or threw), not that the
         * content was judged bad. Cleanup counts such entries but never deletes them.
         */
        VALID("有效"), INVALID("无效"), UNREADABLE("不可判定");

        private final String description;

        BackupStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * 备份文件信息类
     */
    public static class BackupFileInfo {
        /**
         * Full path on the remote machine, built by joinPath from the scanned directory and the
         * entry name. All delete and exists calls use it.
         */
        private final String filePath;
        private final String fileName;
        /**
         * Zero when the remote size lookup returned null, a non-positive value or threw, so 0.0
         * also stands for "unknown".
         */
        private final double sizeGB;
        /**
         * The fifteen-character group captured from the name (eight digits, underscore, six
         * digits). Its fixed width is what lets scans sort by plain string comparison.
         */
        private final String timestamp;
        /**
         * Epoch milliseconds parsed from the name's timestamp in the JVM default time zone, not a
         * file system modification time.
         */
        private final long lastModified;
        private final BackupStatus backupStatus;

        public BackupFileInfo(String filePath, String fileName, double sizeGB,
                              String timestamp, long lastModified, BackupStatus backupStatus) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.sizeGB = sizeGB;
            this.timestamp = timestamp;
            this.lastModified = lastModified;
            this.backupStatus = backupStatus;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public double getSizeGB() {
            return sizeGB;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public long getLastModified() {
            return lastModified;
        }

        public BackupStatus getBackupStatus() {
            return backupStatus;
        }

        @Override
        public String toString() {
            // Size is shown to two decimals, so an entry whose size lookup failed prints as
            // 0.00GB.
            return String.format("备份文件[%s]: 大小=%.2fGB, 时间=%s, 状态=%s",
                    fileName, sizeGB, timestamp, backupStatus.getDescription());
        }
    }

    /**
     * Result of one cleanup pass. The remaining and skipped counts come from a fresh scan taken
     * after all deletions, not from the in-memory lists.
     */
    public static class CleanupSummary {
        private final int invalidDeletedCount;
        /**
         * Counts valid backups removed for space in preCleanupForBackup and for the count limit in
         * enforceRetentionAfterSuccess. Only successful deletions are counted.
         */
        private final int validDeletedCount;
        private final int unreadableSkippedCount;
        private final int validBackupsRemaining;
        /**
         * enforceRetentionAfterSuccess always sets this to true, so it carries meaning only for
         * the pre-backup summary.
         */
        private final boolean enoughSpaceForBackup;

        public CleanupSummary(int invalidDeletedCount, int validDeletedCount, int unreadableSkippedCount,
                              int validBackupsRemaining, boolean enoughSpaceForBackup) {
            this.invalidDeletedCount = invalidDeletedCount;
            this.validDeletedCount = validDeletedCount;
            this.unreadableSkippedCount = unreadableSkippedCount;
            this.validBackupsRemaining = validBackupsRemaining;
            this.enoughSpaceForBackup = enoughSpaceForBackup;
        }

        public int getInvalidDeletedCount() {
            return invalidDeletedCount;
        }

        public int getValidDeletedCount() {
            return validDeletedCount;
        }

        public int getUnreadableSkippedCount() {
            return unreadableSkippedCount;
        }

        public int getValidBackupsRemaining() {
            return validBackupsRemaining;
        }

        public boolean hasEnoughSpaceForBackup() {
            return enoughSpaceForBackup;
        }
    }

    /**
     * Tag written into delete log lines. Each description equals its constant's name and does not
     * change what is deleted.
     */
    private enum CleanupReason {
        INVALID("INVALID"), SPACE_PRESSURE("SPACE_PRESSURE"), RETENTION("RETENTION");

        private final String description;

        CleanupReason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * 列出备份目录中的所有MongoDB备份文件
     *
     * @param serverInfo 服务器信息
     * @param backupDirectory 备份目录路径
     * @return 备份文件信息列表，按时间戳降序排列（最新的在前）
     */
    public List<BackupFileInfo> listBackupFiles(ServerInfo serverInfo, String backupDirectory) {
        // Each call performs a full remote scan, including a content check of every matching
        // directory, so it costs several remote round trips per entry.
        return scanBackupFiles(serverInfo, backupDirectory);
    }

    /**
     * 计算备份文件大小
     *
     * @param serverInfo 服务器信息
     * @param backupPath 备份文件路径
     * @return 备份文件大小（GB）
     */
    public double calculateBackupSize(ServerInfo serverInfo, String backupPath) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]计算备份文件大小：%s",
                serverInfo.getMachineInfo().getIp(), backupPath));

        try {
            // Null, zero and negative sizes are all treated as "cannot determine" and give 0.0,
            // the same value returned on an exception.
            Long fileSizeBytes = getRemoteFileSize(serverInfo, backupPath);
            if (fileSizeBytes == null || fileSizeBytes <= 0) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]无法获取备份文件大小",
                        serverInfo.getMachineInfo().getIp()));
                return 0.0;
            }

            // Bytes to binary gigabytes, for example 2147483648 bytes gives 2.0GB.
            double sizeGB = fileSizeBytes / (1024.0 * 1024.0 * 1024.0);

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份文件大小：%.2fGB (%d字节)",
                    serverInfo.getMachineInfo().getIp(), sizeGB, fileSizeBytes));

            return sizeGB;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]计算备份文件大小失败：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            // A failure is indistinguishable from an empty or unknown size for the caller, because
            // both return 0.0.
            return 0.0;
        }
    }

    /**
     * 根据部署类型确定实际备份目录
     * <p>
     * 容器化部署时备份目录固定解析为宿主机映射路径：
     * {installPath}/data/backup
     * <p>
     * 非容器化部署直接使用配置的 backupDirectory。
     * 检测异常时降级使用配置的 backupDirectory。
     *
     * @param serverInfo      服务器信息
     * @param configBackupDirectory 配置中的备份目录
     * @return 实际使用的备份目录
     */
    public String resolveActualBackupDirectory(ServerInfo serverInfo, String configBackupDirectory) {
        // The detector is asked for a whole backup command with a placeholder file name; only the
        // deployment type is read from it here.
        try {
            // 通过检测器获取 BackupCommand，从中获取 DeploymentType
            MongoDbDeploymentDetector.BackupCommand backupCmd =
                    detectBackupCommand(serverInfo, "temp_detection");
            // If the detector returns null, or a command with no type, the resulting exception is
            // caught below and the configured directory is used.
            MongoDbDeploymentDetector.DeploymentType deploymentType = backupCmd.getDeploymentType();

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到部署类型：%s",
                    serverInfo.getMachineInfo().getIp(), deploymentType.getDescription()));

            // For containers the configured directory is ignored completely; the host path is
            // derived from the install path alone.
            if (deploymentType == MongoDbDeploymentDetector.DeploymentType.CONTAINER) {
                String installPath = serverInfo.getInstallPath();
                if (StringUtils.isNotBlank(installPath)) {
                    // For example, install path /opt/mongo gives /opt/mongo/data/backup.
                    String containerBackupPath = buildContainerBackupPath(installPath);
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器化部署，使用宿主机映射路径：%s",
                            serverInfo.getMachineInfo().getIp(), containerBackupPath));
                    return containerBackupPath;
                }
                // 容器化但无 installPath，此时无法获取宿主机映射路径
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]容器化部署未配置MongoDB安装路径，无法确定宿主机映射路径",
                        serverInfo.getMachineInfo().getIp()));
                // An empty string, not the configured directory, so a container host without an
                // install path gets no usable directory even when one is configured.
                return "";
            } else {
                // 非容器化部署：直接使用配置的 backupDirectory，为空时返回空串
                if (StringUtils.isBlank(configBackupDirectory)) {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法确定备份目录",
                            serverInfo.getMachineInfo().getIp()));
                    return "";
                }
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]使用配置备份路径：%s",
                        serverInfo.getMachineInfo().getIp(), configBackupDirectory));
                // Returned unchanged, with no check that the path exists on the remote machine.
                return configBackupDirectory;
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]部署类型检测异常，降级使用配置路径：%s。异常详情：%s",
                    serverInfo.getMachineInfo().getIp(), configBackupDirectory, e.getMessage()));
            // The fallback is returned as is, so it can be blank or null when nothing was
            // configured.
            return configBackupDirectory;
        }
    }

    /**
     * 在备份前执行清理
     * <p>
     * 1. 基于备份内容校验结果删除无效备份。
     * 2. 若磁盘空间不足，则从最旧的有效备份开始删除，直到空间足够，并至少保留 minRetainedValidBackups 个有效备份。
     * </p>
     */
    public CleanupSummary preCleanupForBackup(ServerInfo serverInfo, String backupDirectory, int maxBackupCount,
                                              double requiredSpaceGB, int minRetainedValidBackups) {
        LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]开始执行备份前清理，目录=%s，保留上限=%d，最小可用空间=%.2fGB，最少保留有效备份=%d",
                serverInfo.getMachineInfo().getIp(), backupDirectory, maxBackupCount, requiredSpaceGB,
                minRetainedValidBackups));

        // Measured only for the log; the space decision below uses the measurement taken after
        // invalid backups are removed.
        double beforeSpaceGB = getAvailableDiskSpaceGB(serverInfo, backupDirectory);
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份前清理开始时可用空间：%.2fGB",
                serverInfo.getMachineInfo().getIp(), beforeSpaceGB));

        // The scan classifies every entry by reading its contents, so this first pass already
        // tells VALID, INVALID and UNREADABLE apart.
        List<BackupFileInfo> backupFiles = scanBackupFiles(serverInfo, backupDirectory);
        logScanSummary(serverInfo, "备份前扫描", backupFiles);

        // Deletes every INVALID entry whatever the space situation. A failed delete is logged and
        // skipped, not retried.
        int invalidDeletedCount = deleteBackupsByStatus(serverInfo, backupFiles, BackupStatus.INVALID, CleanupReason.INVALID);

        // Rescanned rather than filtered from the first list, so entries whose delete failed, or
        // whose status changed, are seen as they now are.
        List<BackupFileInfo> refreshedFiles = scanBackupFiles(serverInfo, backupDirectory);
        double currentSpaceGB = getAvailableDiskSpaceGB(serverInfo, backupDirectory);
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]删除无效备份后可用空间：%.2fGB",
                serverInfo.getMachineInfo().getIp(), currentSpaceGB));

        int validDeletedForSpaceCount = 0;
        // Keeps the scan's newest-first order, so the last element is always the oldest valid
        // backup.
        List<BackupFileInfo> validBackups = filterBackupsByStatus(refreshedFiles, BackupStatus.VALID);
        // minRetainedValidBackups is a floor: with 5 valid backups and a floor of 2, at most 3 are
        // removed even if space is still short. UNREADABLE and INVALID entries left over never
        // count toward it.
        while (currentSpaceGB < requiredSpaceGB && validBackups.size() > minRetainedValidBackups) {
            BackupFileInfo oldestValidBackup = validBackups.get(validBackups.size() - 1);
            // One failed delete stops the loop, so older backups behind it are not tried and the
            // space check is not repeated.
            if (!deleteBackupFile(serverInfo, oldestValidBackup, CleanupReason.SPACE_PRESSURE)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]为腾挪空间删除最老有效备份失败，停止继续删除：%s",
                        serverInfo.getMachineInfo().getIp(), oldestValidBackup.getFileName()));
                break;
            }
            validDeletedForSpaceCount++;
            // Drops the entry from the working list only after the delete succeeded, which keeps
            // the floor check above in step with the remote state.
            validBackups.remove(validBackups.size() - 1);
            // Free space is measured again after each delete rather than estimated from sizeGB. A
            // failed measurement reads as NaN, which ends the loop.
            currentSpaceGB = getAvailableDiskSpaceGB(serverInfo, backupDirectory);
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]删除有效备份后可用空间：%.2fGB",
                    serverInfo.getMachineInfo().getIp(), currentSpaceGB));
        }

        // The final counts come from a new scan and not from validBackups, so they match what
        // actually remains on disk.
        List<BackupFileInfo> finalFiles = scanBackupFiles(serverInfo, backupDirectory);
        int unreadableSkippedCount = countBackupsByStatus(finalFiles, BackupStatus.UNREADABLE);
        int validBackupsRemaining = countBackupsByStatus(finalFiles, BackupStatus.VALID);
        // This uses the last measurement taken. If the disk query failed it counts as 0.0GB, so
        // the result is false unless requiredSpaceGB is zero or less.
        boolean enoughSpaceForBackup = (Double.isNaN(currentSpaceGB) ? 0.0 : currentSpaceGB) >= requiredSpaceGB;
        LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份前清理完成：删除无效备份=%d，删除有效备份=%d，跳过不可判定目录=%d，剩余有效备份=%d，可继续备份=%s",
                serverInfo.getMachineInfo().getIp(), invalidDeletedCount, validDeletedForSpaceCount,
                unreadableSkippedCount, validBackupsRemaining, enoughSpaceForBackup ? "是" : "否"));

        // validDeletedForSpaceCount fills the constructor's validDeletedCount slot.
        return new CleanupSummary(invalidDeletedCount, validDeletedForSpaceCount, unreadableSkippedCount,
                validBackupsRemaining, enoughSpaceForBackup);
    }

    /**
     * 在备份成功后执行标准收敛
     * <p>
     * 1. 再次删除无效备份。
     * 2. 仅当有效备份超过 maxBackupCount 时，按时间顺序删除最旧的有效备份。
     * </p>
     */
    public CleanupSummary enforceRetentionAfterSuccess(ServerInfo serverInfo, String backupDirectory, int maxBackupCount) {
        // Unlike preCleanupForBackup, no disk space is measured here; only the count of valid
        // backups drives deletion.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]开始执行备份后收敛清理，目录=%s，保留上限=%d",
                serverInfo.getMachineInfo().getIp(), backupDirectory, maxBackupCount));

        List<BackupFileInfo> backupFiles = scanBackupFiles(serverInfo, backupDirectory);
        logScanSummary(serverInfo, "备份后扫描", backupFiles);

        // Invalid entries are removed again because the backup just written, or older ones, may
        // have become invalid since the pre-backup pass.
        int invalidDeletedCount = deleteBackupsByStatus(serverInfo, backupFiles, BackupStatus.INVALID, CleanupReason.INVALID);

        // The new backup is counted only if its directory passes the content check during this
        // scan.
        List<BackupFileInfo> refreshedFiles = scanBackupFiles(serverInfo, backupDirectory);
        List<BackupFileInfo> validBackups = filterBackupsByStatus(refreshedFiles, BackupStatus.VALID);
        int validDeletedForSpaceCount = 0;
        // For example, 7 valid backups with a limit of 5 delete the two oldest. With a limit of 0,
        // every valid backup is a candidate.
        while (validBackups.size() > maxBackupCount) {
            BackupFileInfo oldestValidBackup = validBackups.get(validBackups.size() - 1);
            // As in the space loop, one failed delete ends the loop and leaves the remaining
            // excess in place.
            if (!deleteBackupFile(serverInfo, oldestValidBackup, CleanupReason.RETENTION)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行 retention 删除失败，停止继续删除：%s",
                        serverInfo.getMachineInfo().getIp(), oldestValidBackup.getFileName()));
                break;
            }
            validDeletedForSpaceCount++;
            validBackups.remove(validBackups.size() - 1);
        }

        List<BackupFileInfo> finalFiles = scanBackupFiles(serverInfo, backupDirectory);
        int unreadableSkippedCount = countBackupsByStatus(finalFiles, BackupStatus.UNREADABLE);
        int validBackupsRemaining = countBackupsByStatus(finalFiles, BackupStatus.VALID);
        LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份后收敛完成：删除无效备份=%d，执行 retention 删除=%d，跳过不可判定目录=%d，最终有效备份=%d",
                serverInfo.getMachineInfo().getIp(), invalidDeletedCount, validDeletedForSpaceCount,
                unreadableSkippedCount, validBackupsRemaining));

        // The space flag is fixed to true because this pass never measures free space.
        return new CleanupSummary(invalidDeletedCount, validDeletedForSpaceCount, unreadableSkippedCount,
                validBackupsRemaining, true);
    }

    /**
     * 删除本次失败备份生成的目录
     */
    public boolean cleanupFailedBackup(ServerInfo serverInfo, String backupPath) {
        // Blank input is rejected with false before any remote call.
        if (StringUtils.isBlank(backupPath)) {
            return false;
        }

        try {
            // A path that is already gone counts as cleaned up and returns true.
            if (!remotePathExists(serverInfo, backupPath)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证失败的备份目录不存在，无需清理：%s",
                        serverInfo.getMachineInfo().getIp(), backupPath));
                return true;
            }
        } catch (Exception e) {
            // A failed existence check is not treated as "absent"; the delete is still tried and
            // its own check decides the result.
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]检测失败备份目录状态异常，仍尝试删除：%s，异常=%s",
                    serverInfo.getMachineInfo().getIp(), backupPath, e.getMessage()));
        }

        // The name is used only in log lines; the delete uses the full path.
        String fileName = new File(backupPath).getName();
        // Logged with the INVALID reason, the same as scan-time deletions of bad backups.
        return deleteBackupPath(serverInfo, backupPath, fileName, CleanupReason.INVALID);
    }

    /**
     * 验证备份文件是否有效
     *
     * @param serverInfo 服务器信息
     * @param backupPath 备份文件路径
     * @return 备份文件是否有效
     */
    public boolean verifyBackupFile(ServerInfo serverInfo, String backupPath) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证备份文件：%s",
                serverInfo.getMachineInfo().getIp(), backupPath));

        try {
            // Unlike classifyBackupStatus, every failure here collapses to false, so the caller
            // cannot tell "bad content" from "could not check".
            boolean pathExists = remotePathExists(serverInfo, backupPath);
            if (!pathExists) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份路径不存在：%s",
                        serverInfo.getMachineInfo().getIp(), backupPath));
                return false;
            }

            // 对于MongoDB备份，即使目录存在，也要验证是否包含有效的备份文件
            ContentVerificationResult contentVerificationResult = verifyMongoDbBackupContent(serverInfo, backupPath);
            // An error is reported only when the exception carried a non-blank message; an
            // exception with a null message shows up as plain invalid content on the next check.
            if (contentVerificationResult.hasError()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证备份内容时发生异常，校验失败：%s",
                        serverInfo.getMachineInfo().getIp(), contentVerificationResult.getErrorMessage()));
                return false;
            }

            if (!contentVerificationResult.isValid()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录存在但内容无效",
                        serverInfo.getMachineInfo().getIp()));
                return false;
            }

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份文件验证成功",
                    serverInfo.getMachineInfo().getIp()));
            return true;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证备份文件失败：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return false;
        }
    }

    /**
     * 验证MongoDB备份内容的有效性
     */
    ContentVerificationResult verifyMongoDbBackupContent(ServerInfo serverInfo, String backupPath) {
        // Package-private wrapper that turns the strict check's exceptions into a result object,
        // letting callers tell a negative verdict from a failed check.
        try {
            return new ContentVerificationResult(verifyMongoDbBackupContentStrict(serverInfo, backupPath), null);
        } catch (Exception e) {
            // The exception's message becomes the error text; if it is null or blank, hasError()
            // is false and the result reads as merely invalid.
            return new ContentVerificationResult(false, e.getMessage());
        }
    }

    /**
     * Returns newest first and never null. On a listing failure it returns an empty list, or the
     * entries gathered before the failure, after logging.
     */
    private List<BackupFileInfo> scanBackupFiles(ServerInfo serverInfo, String backupDirectory) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]扫描备份目录：%s",
                serverInfo.getMachineInfo().getIp(), backupDirectory));

        List<BackupFileInfo> backupFiles = new ArrayList<>();

        try {
            // Null and empty listings are both treated as "no backups", so an unreadable backup
            // directory looks the same as an empty one.
            List<String> fileNames = listRemoteFiles(serverInfo, backupDirectory);
            if (fileNames == null || fileNames.isEmpty()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录中无文件",
                        serverInfo.getMachineInfo().getIp()));
                return backupFiles;
            }

            for (String fileName : fileNames) {
                if (StringUtils.isBlank(fileName)) {
                    continue;
                }

                // The prefix test is a cheap pre-filter; createBackupFileInfo applies the full
                // pattern and drops names without a valid trailing timestamp.
                if (fileName.startsWith(BACKUP_PREFIX)) {
                    BackupFileInfo fileInfo = createBackupFileInfo(fileName, backupDirectory, serverInfo);
                    // Entries that fail the pattern or throw while being built are left out, so
                    // they are never counted, classified or deleted.
                    if (fileInfo != null) {
                        backupFiles.add(fileInfo);
                    }
                }
            }

            // 按时间戳降序排序（最新的在前）
            backupFiles.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));

            // The list was just sorted by timestamp string in descending order. Because every
            // timestamp has the same fixed digit layout, string order matches time order.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]找到%d个备份目录",
                    serverInfo.getMachineInfo().getIp(), backupFiles.size()));

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]扫描备份文件失败：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
        }

        return backupFiles;
    }

    /**
     * Builds one entry; returns null when the name does not match the pattern or when building it
     * fails.
     */
    private BackupFileInfo createBackupFileInfo(String fileName, String backupDirectory, ServerInfo serverInfo) {
        try {
            // The path is built before the pattern check, but it is used only when the name
            // matches.
            String filePath = joinPath(backupDirectory, fileName);

            // The greedy prefix in the pattern means the timestamp is always the last
            // eight-digits-underscore-six-digits group at the end of the name.
            Matcher matcher = BACKUP_FILE_PATTERN.matcher(fileName);
            if (!matcher.matches()) {
                return null;
            }

            String timestamp = matcher.group(1);

            // The size lookup has its own catch, so a failed size leaves 0.0 but does not drop the
            // entry.
            double sizeGB = 0.0;
            try {
                Long fileSizeBytes = getRemoteFileSize(serverInfo, filePath);
                if (fileSizeBytes != null && fileSizeBytes > 0) {
                    sizeGB = fileSizeBytes / (1024.0 * 1024.0 * 1024.0);
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 获取文件[%s]大小失败：%s", fileName, e.getMessage()));
            }

            // The status check reads the remote directory and each of its subdirectories, which is
            // the costliest step of a scan.
            BackupStatus backupStatus = classifyBackupStatus(serverInfo, filePath);

            // A fresh formatter per call, because SimpleDateFormat instances are not thread-safe.
            // Parsing is lenient by default, so out-of-range digits roll over instead of failing,
            // and the regex already guarantees digits only.
            long lastModified = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(timestamp).getTime();
            return new BackupFileInfo(filePath, fileName, sizeGB, timestamp, lastModified, backupStatus);

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 创建备份文件信息失败：%s，异常=%s", fileName, e.getMessage()));
            return null;
        }
    }

    /**
     * Maps the strict check into three states: missing path or a negative verdict gives INVALID,
     * and any exception gives UNREADABLE.
     */
    private BackupStatus classifyBackupStatus(ServerInfo serverInfo, String backupPath) {
        try {
            // A missing path counts as INVALID, so a listed entry that disappears before this
            // check becomes a delete candidate.
            if (!remotePathExists(serverInfo, backupPath)) {
                return BackupStatus.INVALID;
            }
            return verifyMongoDbBackupContentStrict(serverInfo, backupPath) ? BackupStatus.VALID : BackupStatus.INVALID;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]备份目录状态不可判定：%s，异常=%s",
                    serverInfo.getMachineInfo().getIp(), backupPath, e.getMessage()));
            // UNREADABLE keeps the entry out of every delete path, since a failed check proves
            // nothing about the content.
            return BackupStatus.UNREADABLE;
        }
    }

    /**
     * Valid means at least one non-hidden entry of the backup directory that exists, lists as a
     * directory, and holds a file ending in .bson or .metadata.json. It throws when a listing
     * returns null and returns false when nothing qualifies.
     */
    private boolean verifyMongoDbBackupContentStrict(ServerInfo serverInfo, String backupPath) throws Exception {
        List<String> fileList = listRemoteFiles(serverInfo, backupPath);
        // Null is treated as a read failure and thrown, which classifyBackupStatus turns into
        // UNREADABLE rather than INVALID.
        if (fileList == null) {
            throw new IllegalStateException("无法读取备份目录内容");
        }
        // An empty listing is a definite negative verdict, not a failure.
        if (fileList.isEmpty()) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录为空：%s",
                    serverInfo.getMachineInfo().getIp(), backupPath));
            return false;
        }

        for (String fileName : fileList) {
            // Blank and dot-prefixed names are skipped, so hidden entries never make a backup
            // valid.
            if (StringUtils.isBlank(fileName) || fileName.startsWith(".")) {
                continue;
            }

            String subPath = joinPath(backupPath, fileName);
            // Entries that do not exist as a path are skipped rather than failing the whole check.
            if (!remotePathExists(serverInfo, subPath)) {
                continue;
            }

            List<String> subFileList = listRemoteFiles(serverInfo, subPath);
            // One unreadable subdirectory makes the whole backup UNREADABLE, even if another
            // subdirectory would have proved it valid.
            if (subFileList == null) {
                throw new IllegalStateException("无法读取数据库子目录内容");
            }

            for (String subFile : subFileList) {
                // The first matching file returns true at once, so the remaining subdirectories
                // are not listed.
                if (subFile.endsWith(".bson") || subFile.endsWith(".metadata.json")) {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份内容验证成功，包含有效的数据库备份：%s",
                            serverInfo.getMachineInfo().getIp(), backupPath));
                    return true;
                }
            }
        }

        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录未包含有效的MongoDB备份文件：%s",
                serverInfo.getMachineInfo().getIp(), backupPath));
        // Reached when no subdirectory held a matching file, including when every entry was hidden
        // or skipped.
        return false;
    }

    /**
     * Logs the three status counts and the total for one scan. The counts always add up to the
     * total, because each entry has exactly one status.
     */
    private void logScanSummary(ServerInfo serverInfo, String stage, List<BackupFileInfo> backupFiles) {
        LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]%s结果：有效=%d，无效=%d，不可判定=%d，总计=%d",
                serverInfo.getMachineInfo().getIp(),
                stage,
                countBackupsByStatus(backupFiles, BackupStatus.VALID),
                countBackupsByStatus(backupFiles, BackupStatus.INVALID),
                countBackupsByStatus(backupFiles, BackupStatus.UNREADABLE),
                backupFiles.size()));
    }

    /**
     * Returns a new list in the input order, so newest-first order carries over and the callers
     * can remove from its tail.
     */
    private List<BackupFileInfo> filterBackupsByStatus(List<BackupFileInfo> backupFiles, BackupStatus backupStatus) {
        List<BackupFileInfo> matchedFiles = new ArrayList<>();
        for (BackupFileInfo backupFile : backupFiles) {
            if (backupFile.getBackupStatus() == backupStatus) {
                matchedFiles.add(backupFile);
            }
        }
        return matchedFiles;
    }

    /**
     * Returns only the number of successful deletions; failures are logged by deleteBackupPath and
     * the loop goes on to the next entry.
     */
    private int deleteBackupsByStatus(ServerInfo serverInfo, List<BackupFileInfo> backupFiles,
                                      BackupStatus backupStatus, CleanupReason cleanupReason) {
        int deletedCount = 0;
        for (BackupFileInfo backupFile : backupFiles) {
            if (backupFile.getBackupStatus() != backupStatus) {
                continue;
            }
            if (deleteBackupFile(serverInfo, backupFile, cleanupReason)) {
                deletedCount++;
            }
        }
        return deletedCount;
    }

    /**
     * Linear count over the list; an empty list gives 0.
     */
    private int countBackupsByStatus(List<BackupFileInfo> backupFiles, BackupStatus backupStatus) {
        int count = 0;
        for (BackupFileInfo backupFile : backupFiles) {
            if (backupFile.getBackupStatus() == backupStatus) {
                count++;
            }
        }
        return count;
    }

    /**
     * Deletes by the entry's full path and uses its file name only for logging.
     */
    private boolean deleteBackupFile(ServerInfo serverInfo, BackupFileInfo fileInfo, CleanupReason cleanupReason) {
        return deleteBackupPath(serverInfo, fileInfo.getFilePath(), fileInfo.getFileName(), cleanupReason);
    }

    private boolean deleteBackupPath(ServerInfo serverInfo, String filePath, String fileName, CleanupReason cleanupReason) {
        try {
            // The delete call's return value alone is not trusted; existence is checked again
            // below.
            boolean deleted = deleteRemotePath(serverInfo, filePath);
            boolean existsAfterDelete = remotePathExists(serverInfo, filePath);
            // Success needs both a true return from the delete and the path being gone. A delete
            // that reports true while the path remains counts as a failure.
            boolean deleteSuccess = deleted && !existsAfterDelete;
            if (deleteSuccess) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]删除备份目录成功：%s，原因=%s",
                        serverInfo.getMachineInfo().getIp(), fileName, cleanupReason.getDescription()));
            } else {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]删除备份目录失败：%s，原因=%s",
                        serverInfo.getMachineInfo().getIp(), fileName, cleanupReason.getDescription()));
            }
            return deleteSuccess;
        } catch (Exception e) {
            // Any exception from either remote call counts as a failed delete.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 删除备份文件失败[%s]：%s，原因=%s",
                    filePath, e.getMessage(), cleanupReason.getDescription()));
            return false;
        }
    }

    /**
     * Returns NaN for unknown (null result or exception), 0.0 for non-positive values, and
     * gigabytes otherwise, so callers can tell unknown from full.
     */
    private double getAvailableDiskSpaceGB(ServerInfo serverInfo, String backupDirectory) {
        try {
            Long availableSpaceMB = getAvailableDiskSpaceMB(serverInfo, backupDirectory);
            if (availableSpaceMB == null || availableSpaceMB <= 0) {
                return availableSpaceMB == null ? Double.NaN : 0.0;
            }
            // Megabytes to gigabytes, for example 5120MB gives 5.0GB. Null reads as NaN (unknown)
            // and non-positive values as 0.0.
            return availableSpaceMB / 1024.0;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]获取磁盘空间失败：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            // NaN makes every comparison false, which is what stops the pre-backup space loop once
            // a measurement fails.
            return Double.NaN;
        }
    }

    /**
     * Joins install path, the data directory and the backup directory with joinPath, so the
     * separator follows the install path's style.
     */
    private String buildContainerBackupPath(String installPath) {
        return joinPath(joinPath(installPath, CONTAINER_DATA_DIR), BACKUP_DIR_NAME);
    }

    /**
     * Chooses a separator from the parent's style. For example C:\dump plus x gives C:\dump\x, and
     * /opt/dump plus x gives /opt/dump/x.
     */
    private String joinPath(String parentPath, String childPath) {
        // A blank parent returns the child alone, which turns it into a relative path.
        if (StringUtils.isBlank(parentPath)) {
            return childPath;
        }
        // A parent that already ends in either separator gets no extra one.
        if (parentPath.endsWith("/") || parentPath.endsWith("\\")) {
            return parentPath + childPath;
        }
        // Backslash is used only when the parent has backslashes and no forward slashes; mixed
        // paths fall through to a forward slash.
        if (parentPath.contains("\\") && !parentPath.contains("/")) {
            return parentPath + "\\" + childPath;
        }
        return parentPath + "/" + childPath;
    }

    /**
     * This and the wrappers below are the only remote access points in the class. This one, the
     * existence check and the delete address the machine by id.
     */
    protected List<String> listRemoteFiles(ServerInfo serverInfo, String path) {
        return RemoteFileUtil.fileList(path, serverInfo.getMachineInfo().getId());
    }

    protected boolean remotePathExists(ServerInfo serverInfo, String path) {
        return RemoteFileUtil.existsForMachineId(path, serverInfo.getMachineInfo().getId());
    }

    /**
     * Size and disk space lookups address the machine by IP, not by id as the listing, existence
     * and delete calls do.
     */
    protected Long getRemoteFileSize(ServerInfo serverInfo, String filePath) {
        return RemoteFileUtil.getFileSizeByIp(serverInfo.getMachineInfo().getIp(), filePath);
    }

    protected boolean deleteRemotePath(ServerInfo serverInfo, String filePath) {
        return RemoteFileUtil.deleteFileForMachineId(filePath, serverInfo.getMachineInfo().getId());
    }

    /**
     * The result is in megabytes; getAvailableDiskSpaceGB converts it and maps null to NaN.
     */
    protected Long getAvailableDiskSpaceMB(ServerInfo serverInfo, String backupDirectory) {
        return RemoteFileUtil.getDiskSpaceByIp(serverInfo.getMachineInfo().getIp(), backupDirectory);
    }

    /**
     * Passes the placeholder name given by resolveActualBackupDirectory through to the detector.
     */
    protected MongoDbDeploymentDetector.BackupCommand detectBackupCommand(ServerInfo serverInfo, String backupFileName) {
        return deploymentDetector.detectAndGenerateBackupCommand(serverInfo, backupFileName);
    }

    /**
     * 备份内容校验结果
     */
    static class ContentVerificationResult {
        /**
         * False both for a negative verdict and when the check threw; errorMessage tells the two
         * apart.
         */
        private final boolean valid;
        private final String errorMessage;

        ContentVerificationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        boolean isValid() {
            return valid;
        }

        /**
         * Blank counts as no error, so a result built with a null or empty message reads as a
         * plain verdict.
         */
        boolean hasError() {
            return StringUtils.isNotBlank(errorMessage);
        }

        String getErrorMessage() {
            return errorMessage;
        }
    }
}
