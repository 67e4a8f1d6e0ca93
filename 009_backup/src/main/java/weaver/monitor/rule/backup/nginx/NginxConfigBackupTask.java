/*
 * Backs up the conf.d directory of each nginx instance the scanner reports, one zip per instance,
 * and prunes older zips. Each run reloads settings from a properties file and gathers the nginx
 * server records. It drops records without a machine or a resolvable conf.d path, keeps one record
 * per machine and conf.d path, then backs up each in turn. The machine flagged as master monitor
 * is zipped in-process with java.util.zip, and other machines go through RemoteFileUtil. Each
 * instance ends as success, skipped or failed, and the three tallies are logged at the end.
 */
package weaver.monitor.rule.backup.nginx;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * nginx配置文件定时备份任务。
 * 备份每台机器上识别到的各nginx实例的 conf.d 目录（按 conf.d 路径去重）。
 */
public class NginxConfigBackupTask extends CronScheduledExecutableTemplate {
    private static final String LOG_PREFIX = "[nginx配置备份] ";
    private static final String NGINX_SERVICE_NAME = "nginx";
    private static final String CONF_D_DIR_NAME = "conf.d";

    private static final String CONFIG_FILE = ConfigPath.CONFIG_PATH + "nginxConfigBackup.properties";
    private static final String ENABLED_KEY = "enabled";
    private static final String BACKUP_ROOT_KEY = "backupRoot";
    private static final String RETAIN_COUNT_KEY = "retainCount";

    /**
     * Used when backupRoot is blank or absent; the directory under it is created on each target
     * machine by RemoteFileUtil.createDir.
     */
    private static final String DEFAULT_BACKUP_ROOT = ConfigPath.DAILY_TASK_PATH + "nginx-config";
    private static final int DEFAULT_RETAIN_COUNT = 7;

    private static final Pattern BACKUP_FILE_PATTERN = Pattern.compile("^nginx_conf_d_.+_\\d{12,14}\\.zip$");

    @Override
    public void process() {
        // Settings are read on every run, so edits to the properties file apply from the next run.
        final NginxBackupConfig config = NginxBackupConfig.load();
        if (!config.enabled) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "任务未开启，跳过");
            return;
        }

        final List<ServerInfo> nginxServers = getNginxServers();
        if (CollUtil.isEmpty(nginxServers)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "未找到nginx服务，跳过");
            return;
        }

        int successCount = 0;
        int skippedCount = 0;
        int failedCount = 0;

        // Exceptions inside the backup steps are caught in backupServer and counted as failed, so
        // one bad instance does not end the loop.
        for (ServerInfo serverInfo : nginxServers) {
            BackupResult result = backupServer(serverInfo, config);
            if (result.success) {
                successCount++;
            } else if (result.skipped) {
                skippedCount++;
            } else {
                failedCount++;
            }
        }

        LoggerUtil.writeInfoLog(String.format(
                LOG_PREFIX + "任务结束，成功=%d，跳过=%d，失败=%d",
                successCount, skippedCount, failedCount));
    }

    /**
     * Any exception during lookup is logged and yields an empty list, which process then reports
     * as no nginx found.
     */
    private List<ServerInfo> getNginxServers() {
        try {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getServerInfosByServerName(NGINX_SERVICE_NAME);
            if (CollUtil.isEmpty(serverInfos)) {
                return new ArrayList<>();
            }

            // 按机器ID和conf.d路径去重，保持扫描顺序。
            Map<String, ServerInfo> distinctServers = new LinkedHashMap<>();
            for (ServerInfo serverInfo : serverInfos) {
                // Records without machine info are dropped here, which lets backupServer call
                // getMachineInfo without a null check.
                if (serverInfo == null || serverInfo.getMachineInfo() == null) {
                    continue;
                }
                // 无法确定 conf.d 路径的实例跳过
                String confDir = resolveConfDir(serverInfo);
                if (StringUtils.isBlank(confDir)) {
                    continue;
                }
                String machineId = serverInfo.getMachineInfo().getId();
                // For example, machine id m1 and conf dir /usr/local/nginx/conf.d give the key
                // m1@/usr/local/nginx/conf.d; the first record with a key wins and later
                // duplicates are ignored.
                String key = StringUtils.defaultString(machineId) + "@" + confDir;
                if (!distinctServers.containsKey(key)) {
                    distinctServers.put(key, serverInfo);
                }
            }
            return new ArrayList<>(distinctServers.values());
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "获取nginx服务信息失败");
            return new ArrayList<>();
        }
    }

    /**
     * Returns skipped for missing data or an absent conf.d, failed for any exception during the
     * backup, and success once the zip exists.
     */
    private BackupResult backupServer(ServerInfo serverInfo, NginxBackupConfig config) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String machineId = machineInfo.getId();
        String confDir = resolveConfDir(serverInfo);
        String serverIdentity = buildServerIdentity(serverInfo);

        if (StringUtils.isBlank(machineId) || StringUtils.isBlank(confDir)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "nginx服务信息不完整，跳过: " + serverIdentity);
            return BackupResult.skipped();
        }

        try {
            // Existence is checked on the target machine before any directory is made, so an
            // absent conf.d leaves no empty backup directory behind.
            if (!RemoteFileUtil.existsForMachineId(confDir, machineId)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "conf.d目录不存在，跳过: " + confDir);
                return BackupResult.skipped();
            }

            String backupDir = joinPath(config.backupRoot, serverIdentity);
            RemoteFileUtil.createDir(machineId, backupDir);

            String backupFileName = buildBackupFileName(serverIdentity);
            String backupFilePath = joinPath(backupDir, backupFileName);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "开始备份 " + confDir + " -> " + backupFilePath);

            // The master monitor's files are reachable from this process, so it zips them
            // directly; any other machine is zipped through RemoteFileUtil on that machine.
            if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
                zipLocalConfDir(confDir, backupFilePath);
            } else {
                backupRemoteConfDir(machineId, confDir, backupFilePath);
            }

            // Cleanup runs after the new zip is written, so the new file is counted among the
            // retained ones; cleanup catches its own errors and cannot turn this success into a
            // failure.
            cleanupHistoryBackups(machineId, backupDir, config.retainCount);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "备份完成: " + backupFilePath);
            return BackupResult.success();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "备份失败: " + serverIdentity);
            return BackupResult.failed();
        }
    }

    /**
     * serverDir takes priority over installPath; for example, serverDir /usr/local/nginx yields
     * /usr/local/nginx/conf.d, and when both are blank the empty result makes callers skip the
     * instance.
     */
    private String resolveConfDir(ServerInfo serverInfo) {
        if (serverInfo == null) {
            return "";
        }
        if (StringUtils.isNotBlank(serverInfo.getServerDir())) {
            return joinPath(serverInfo.getServerDir(), CONF_D_DIR_NAME);
        }
        if (StringUtils.isNotBlank(serverInfo.getInstallPath())) {
            return joinPath(serverInfo.getInstallPath(), CONF_D_DIR_NAME);
        }
        return "";
    }

    private void zipLocalConfDir(String confDir, String targetZipPath) throws IOException {
        Path sourceRoot = Paths.get(confDir);
        // With NOFOLLOW_LINKS a conf.d that is itself a symbolic link fails this check and the
        // backup is counted as failed.
        if (!Files.exists(sourceRoot) || !Files.isDirectory(sourceRoot, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("conf.d目录不存在或不是目录: " + confDir);
        }

        Path targetPath = Paths.get(targetZipPath);
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // An older file at the same path is removed first so the archive never mixes old and new
        // entries.
        Files.deleteIfExists(targetPath);

        try (OutputStream outputStream = Files.newOutputStream(targetPath);
             ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
             Stream<Path> stream = Files.walk(sourceRoot)) {

            final List<Path> paths = stream.collect(Collectors.toList());
            for (Path path : paths) {
                // The root is skipped because its relative name would be empty; symbolic links are
                // skipped so nothing outside conf.d is pulled in through a link.
                if (sourceRoot.equals(path) || Files.isSymbolicLink(path)) {
                    continue;
                }
                // Entry names are relative to conf.d with forward slashes, e.g.
                // conf.d/sites/a.conf becomes sites/a.conf on every platform.
                String entryName = sourceRoot.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    // A trailing slash marks a directory entry, which keeps empty subdirectories
                    // in the archive.
                    if (!entryName.endsWith("/")) {
                        entryName += "/";
                    }
                    zipOutputStream.putNextEntry(new ZipEntry(entryName));
                    zipOutputStream.closeEntry();
                } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    zipOutputStream.putNextEntry(new ZipEntry(entryName));
                    Files.copy(path, zipOutputStream);
                    zipOutputStream.closeEntry();
                }
            }
        }

        // This check runs after try-with-resources has closed the streams, so the length reflects
        // the finished archive.
        File zipFile = targetPath.toFile();
        if (!zipFile.exists() || zipFile.length() == 0L) {
            throw new IOException("压缩文件创建失败或为空: " + targetZipPath);
        }
    }

    private void backupRemoteConfDir(String machineId, String confDir, String backupFilePath) {
        // A false result becomes a RuntimeException, which backupServer catches and counts as
        // failed.
        boolean zipped = RemoteFileUtil.zipRemoteFile(machineId, confDir, backupFilePath);
        if (!zipped) {
            throw new RuntimeException("远程压缩conf.d目录失败: " + confDir);
        }
    }

    private void cleanupHistoryBackups(String machineId, String backupDir, int retainCount) {
        // A retainCount of zero or less keeps every backup.
        if (retainCount <= 0) {
            return;
        }
        try {
            List<String> fileNames = RemoteFileUtil.fileList(backupDir, machineId);
            if (CollUtil.isEmpty(fileNames)) {
                return;
            }

            List<String> backupFiles = new ArrayList<>();
            for (String fileName : fileNames) {
                if (StringUtils.isBlank(fileName) || !BACKUP_FILE_PATTERN.matcher(fileName).matches()) {
                    continue;
                }
                backupFiles.add(fileName);
            }

            // For example, with retainCount 7 and 5 matching files nothing is deleted.
            if (backupFiles.size() <= retainCount) {
                return;
            }

            // Newest first: timestamps from buildBackupFileName are fixed-width digit strings, so
            // string order equals time order.
            backupFiles.sort((left, right) ->
                    extractTimestamp(right).compareTo(extractTimestamp(left))
            );

            // With retainCount 7 and 10 files, indices 7 to 9, the three oldest, are deleted; a
            // failed delete is logged and the loop continues.
            for (String fileName : backupFiles.subList(retainCount, backupFiles.size())) {
                String path = joinPath(backupDir, fileName);
                boolean deleted = RemoteFileUtil.deleteFileForMachineId(path, machineId);
                LoggerUtil.writeInfoLog(LOG_PREFIX + "清理历史备份文件结果: "
                        + (deleted ? "成功" : "失败") + " -> " + path);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "清理历史备份文件失败: " + backupDir);
        }
    }

    private String buildBackupFileName(String serverIdentity) {
        // The 14-digit timestamp falls within the pattern's 12 to 14 digit range, so every file
        // written here is eligible for cleanup.
        return "nginx_conf_d_" + serverIdentity + "_" + DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".zip";
    }

    private String buildServerIdentity(ServerInfo serverInfo) {
        String ip = serverInfo.getMachineInfo() == null ? "" : serverInfo.getMachineInfo().getIp();
        String port = StringUtils.defaultIfBlank(serverInfo.getServerport(), "0");
        String source = StringUtils.defaultIfBlank(ip,
                serverInfo.getMachineInfo() == null ? "" : serverInfo.getMachineInfo().getId());
        return sanitize(source + "_" + port);
    }

    private String extractTimestamp(String fileName) {
        // The timestamp sits between the last underscore and the last dot, so underscores inside
        // the identity do not matter; a malformed name returns an empty string.
        int lastUnderline = fileName.lastIndexOf('_');
        int dotIndex = fileName.lastIndexOf('.');
        if (lastUnderline < 0 || dotIndex <= lastUnderline) {
            return "";
        }
        return fileName.substring(lastUnderline + 1, dotIndex);
    }

    private static String joinPath(String parent, String child) {
        // A blank parent returns the child unchanged and a blank child returns the parent, so no
        // stray separator appears.
        if (StringUtils.isBlank(parent)) {
            return child;
        }
        if (StringUtils.isBlank(child)) {
            return parent;
        }
        if (parent.endsWith("/") || parent.endsWith("\\")) {
            return parent + child;
        }
        // A backslash is used only when the parent contains nothing but backslashes. Otherwise
        // '/' applies, which also suits remote paths on another operating system.
        String separator = (parent.contains("\\") && !parent.contains("/"))
                ? "\\"
                : "/";
        return parent + separator + child;
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores and
     * runs collapse, e.g. fe80::1_80 becomes fe80__1_80 and then fe80_1_80; blank input becomes
     * unknown.
     */
    private static String sanitize(String value) {
        String safeValue = StringUtils.defaultIfBlank(value, "unknown").trim();
        safeValue = safeValue.replaceAll("[^A-Za-z0-9._-]", "_");
        safeValue = safeValue.replaceAll("_+", "_");
        return StringUtils.defaultIfBlank(safeValue, "unknown");
    }

    /**
     * Immutable snapshot of the three settings for one run.
     */
    private static class NginxBackupConfig {
        private final boolean enabled;
        private final String backupRoot;
        private final int retainCount;

        private NginxBackupConfig(boolean enabled, String backupRoot, int retainCount) {
            this.enabled = enabled;
            this.backupRoot = backupRoot;
            this.retainCount = retainCount;
        }

        private static NginxBackupConfig load() {
            // Only the literal false, in any case and trimmed, disables the task; a missing or
            // blank setting leaves it enabled.
            boolean enabled = !"false".equalsIgnoreCase(
                    StringUtils.defaultString(SharedUtility.getSetting(CONFIG_FILE, ENABLED_KEY)).trim()
            );
            String backupRoot = StringUtils.defaultIfBlank(
                    SharedUtility.getSetting(CONFIG_FILE, BACKUP_ROOT_KEY),
                    DEFAULT_BACKUP_ROOT
            );
            int retainCount = parseInt(
                    SharedUtility.getSetting(CONFIG_FILE, RETAIN_COUNT_KEY),
                    DEFAULT_RETAIN_COUNT
            );
            return new NginxBackupConfig(enabled, backupRoot, retainCount);
        }

        /**
         * A blank or unparseable value gives the default, e.g. abc with default 7 yields 7; a
         * negative number is accepted and turns cleanup off.
         */
        private static int parseInt(String value, int defaultValue) {
            if (StringUtils.isBlank(value)) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }

    /**
     * Three outcomes: success, skipped, or failed when both flags are false; the factories never
     * set both flags true.
     */
    private static class BackupResult {
        private final boolean success;
        private final boolean skipped;

        private BackupResult(boolean success, boolean skipped) {
            this.success = success;
            this.skipped = skipped;
        }

        private static BackupResult success() {
            return new BackupResult(true, false);
        }

        private static BackupResult skipped() {
            return new BackupResult(false, true);
        }

        private static BackupResult failed() {
            return new BackupResult(false, false);
        }
    }
}
