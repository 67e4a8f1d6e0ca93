package weaver.monitor.robot.server.controller;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.WindowsHandleUtil;

public class ControllerServer implements PluginController {
    /**
     * 删除策略接口
     */
    @FunctionalInterface
    private interface FileDeleteStrategy {
        boolean delete() throws Exception;
    }

    /**
     * 清理备份目录中由 Ecology 备份命令生成的临时目录。
     * <p>扫描备份根目录下符合临时目录命名规则的目录并删除，保留其他备份内容。</p>
     *
     * @param backupRoot 备份根目录
     * @return 成功删除的临时目录数量
     */
    private int cleanBackupTempDirectories(Path backupRoot) {
        if (backupRoot == null) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录为空，跳过备份临时目录清理");
            return 0;
        }
        if (!Files.exists(backupRoot) || !Files.isDirectory(backupRoot)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在或不是目录，跳过备份临时目录清理 -> " + backupRoot);
            return 0;
        }

        // The counter lives outside the try, so a failure partway through the scan still returns
        // the number deleted before it.
        int deletedCount = 0;
        try (Stream<Path> stream = Files.list(backupRoot)) {
            List<Path> candidates = stream.filter(Objects::nonNull)
                    .filter(path -> Files.isDirectory(path) && !Files.isSymbolicLink(path))
                    .filter(path -> {
                        Path fileName = path.getFileName();
                        // getFileName is null only for a root path, which can never match a temp
                        // directory name.
                        if (fileName == null) {
                            return false;
                        }
                        return isEcologyBackupTempDirName(fileName.toString());
                    })
                    .collect(Collectors.toList());
            if (candidates.isEmpty()) {
                return 0;
            }
            for (Path candidate : candidates) {
                boolean success = cleanTempFile(candidate);
                LoggerUtil.writeInfoLog("Ecology Backup: 删除备份临时目录结果: " + (success ? "成功" : "失败") + " -> " + candidate);
                if (success) {
                    deletedCount++;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 扫描/清理备份临时目录失败 -> " + backupRoot);
        }
        return deletedCount;
    }

    public boolean cleanTempFile(Path filePath) {
        if (filePath == null) {
            LoggerUtil.writeInfoLog("文件路径为空，无法清理");
            return false;
        }
        if (!Files.exists(filePath)) {
            LoggerUtil.writeInfoLog("文件不存在，无需清理: " + filePath);
            // An already missing path counts as success, so cleanBackupTempDirectories still
            // counts it as deleted.
            return true;
        }

        List<FileDeleteStrategy> strategies = Arrays.asList(
                // 策略1：Hutool FileUtil
                () -> {
                    boolean result = cn.hutool.core.io.FileUtil.del(filePath.toFile());
                    // Turning a false result into an exception records it as lastException, so the
                    // final error log has a cause, and the loop moves on to the next strategy.
                    if (!result) throw new RuntimeException("hutool删除返回false");
                    return result;
                },

                // 策略2：FileUtils (Apache Commons IO)
                () -> {
                    FileUtils.forceDelete(filePath.toFile());
                    return true;
                },

                // 策略3：NIO Files.deleteIfExists
                () -> {
                    Files.deleteIfExists(filePath);
                    return true;
                }
        );

        Exception lastException = null;
        // The strategies run in list order and the first success returns. Strategies 2 and 3
        // either return true or throw, so reaching the end always means every strategy threw.
        for (int i = 0; i < strategies.size(); i++) {
            try {
                boolean success = strategies.get(i).delete();
                if (success) {
                    LoggerUtil.writeInfoLog(String.format("策略%d成功清理临时文件: %s", i + 1, filePath));
                    return true;
                }
            } catch (Exception e) {
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("策略%d删除失败: %s", i + 1, e.getMessage()));
                // 继续尝试下一个策略
            }
        }
        // 所有策略都失败了
        LoggerUtil.writeErrorLog(lastException, "所有删除策略均失败: " + filePath);
        return false;
    }

    /**
     * Windows Tomcat 升级主流程。
     */
    private Map<String, Object> upgradeMiddlewareWindows(String installPath, String tomcatFile, String targetId, String ip, String backupTimestamp, String serverName, String serverPort) {
        String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
        String dirName = new File(installPath).getName();
        String logPrefix = "远程服务[" + dirName + "] IP[" + ip + "]: ";
        String serviceName = null;
        File backupDir = null;
        String workDir = null;

        try {
            String packageName = new File(tomcatFile).getName();
            if (!StrUtil.startWithIgnoreCase(packageName, "apache-tomcat") || !StrUtil.endWithIgnoreCase(packageName, ".zip")) {
                String errorMsg = logPrefix + "Windows Tomcat升级包必须直接上传 apache-tomcat-*.zip，当前文件: " + packageName;
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                return buildResult(0, "升级包结构不正确", errorMsg);
            }
            if (!cn.hutool.core.io.FileUtil.exist(tomcatFile)) {
                String errorMsg = logPrefix + "升级包文件不存在: " + tomcatFile;
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：升级包文件不存在 " + dirName + " ip " + ip);
                return buildResult(0, "升级包文件不存在", errorMsg);
            }
            if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
                String errorMsg = logPrefix + "Tomcat安装路径不存在: " + installPath;
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：Tomcat安装路径不存在 " + dirName + " ip " + ip);
                return buildResult(0, "Tomcat安装路径不存在", errorMsg);
            }

            serviceName = resolveWindowsServiceName(serverName, installPath, logPrefix);
            // This is read before the service is stopped. ensureWindowsServiceRegistered later
            // uses it to tell whether the service was already registered.
            boolean serviceExisted = windowsServiceExists(serviceName, installPath);
            // The service is stopped, soffice.exe is killed and handles are released before backup
            // and copy, so no running process holds files under installPath.
            stopWindowsService(serviceName, installPath, logPrefix);
            terminateWindowsSofficeProcesses(installPath, logPrefix);
            try {
                // A failed handle release is only logged and does not stop the upgrade.
                boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
                LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, logPrefix + "调用 Handle 工具释放句柄异常: {}", e.getMessage());
            }

            backupDir = backupWindowsTomcatDir(installPath, backupTimestamp, logPrefix, targetId);
            // For parentPath "D:\apps", backupTimestamp "123" and dirName "tomcat", this gives
            // "D:\apps\tomcat-update-win-123\tomcat".
            workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp + File.separator + dirName;
            File packageRoot = extractWindowsTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
            File tomcatSourceDir = resolveWindowsTomcatSource(packageRoot, logPrefix, targetId);
            copyWindowsTomcatSource(tomcatSourceDir, new File(installPath), logPrefix, targetId);

            // The port is read from the backup's conf, because the copy has already replaced
            // installPath's conf. It falls back to serverPort, then to "".
            String port = readWindowsServerPort(new File(backupDir, "conf"));
            if (StrUtil.isBlank(port)) {
                port = StrUtil.emptyToDefault(serverPort, "");
            }
            replaceWindowsServerXmlPort(new File(installPath, "conf" + File.separator + "server.xml"), port, logPrefix);
            updateWindowsServiceBat(new File(installPath), new File(backupDir, "bin"), serviceName, logPrefix, targetId);
            ensureWindowsServiceRegistered(serviceName, installPath, serviceExisted, logPrefix, targetId);

            LoggerUtil.writeInfoLog(logPrefix + "升级成功");
            return buildResult(1, "升级成功", "success");
        } catch (Exception e) {
            String errorMsg = "Windows 升级异常: " + e.getMessage();
            // Rollback runs only once a backup exists and a service name is known. A rollback
            // failure is appended to the message, and the original exception is still the one
            // logged.
            if (backupDir != null && StrUtil.isNotBlank(serviceName)) {
                try {
                    rollbackWindowsTomcatUpgrade(installPath, backupDir, serviceName, logPrefix, targetId, e);
                } catch (Exception rollbackException) {
                    errorMsg = errorMsg + "；回滚失败: " + rollbackException.getMessage();
                }
            }
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            return buildResult(0, "升级失败", errorMsg);
        } finally {
            // This runs on every exit, including the early validation returns where workDir is
            // still null.
            cleanWindowsUpgradeWorkDir(workDir, logPrefix);
        }
    }

    private String resolveWindowsServiceName(String serverName, String installPath, String logPrefix) {
        List<String> candidates = buildWindowsServiceNameCandidates(serverName, installPath);
        for (String candidate : candidates) {
            if (windowsServiceExists(candidate, installPath)) {
                // A TomcatN service is accepted only if its sc qc output contains this install
                // path. Otherwise another Tomcat's service could be stopped and reconfigured.
                if (isDefaultTomcatServiceName(candidate) && !windowsServiceBinaryPathMatches(candidate, installPath, logPrefix)) {
                    LoggerUtil.writeInfoLog(logPrefix + "跳过默认 Tomcat 服务名，服务路径不匹配: " + candidate);
                    continue;
                }
                LoggerUtil.writeInfoLog(logPrefix + "识别到 Windows 服务名: " + candidate);
                return candidate;
            }
        }
        // With no existing service, the highest-priority candidate becomes the name to register.
        String fallback = candidates.isEmpty() ? "weaver_" + normalizeWindowsServerName(serverName) : candidates.get(0);
        LoggerUtil.writeInfoLog(logPrefix + "未查询到已有 Windows 服务，使用服务名: " + fallback);
        return fallback;
    }

    private List<String> buildWindowsServiceNameCandidates(String serverName, String installPath) {
        // LinkedHashSet keeps the priority order below and drops duplicate names.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String dirName = new File(StrUtil.emptyToDefault(installPath, "")).getName();

        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(serverName));
        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(dirName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(serverName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(dirName));
        // This is the raw serverName, with its case and any "-service" suffix kept, unlike the
        // normalized candidates above.
        addWindowsServiceNameCandidate(candidates, "weaver_" + StrUtil.emptyToDefault(serverName, ""));
        addWindowsServiceNameCandidate(candidates, "Tomcat10");
        addWindowsServiceNameCandidate(candidates, "Tomcat9");
        addWindowsServiceNameCandidate(candidates, "Tomcat8");

        return new ArrayList<>(candidates);
    }

    private void addWindowsServiceNameCandidate(Set<String> candidates, String serviceName) {
        // Blank names come from mapKnownWindowsServiceName's "" result. Names ending in "_" come
        // from "weaver_" plus an empty server name. Neither is added.
        if (StrUtil.isNotBlank(serviceName) && !serviceName.endsWith("_")) {
            candidates.add(serviceName);
        }
    }

    /**
     * For example, "E10-service" normalizes to "e10" and maps to "weaver_E10". Unknown names
     * return "".
     */
    private String mapKnownWindowsServiceName(String name) {
        String normalized = normalizeWindowsServerName(name);
        if ("e10".equals(normalized)) {
            return "weaver_E10";
        }
        if ("weaver-secondev".equals(normalized)) {
            return "weaver_weaver-secondev";
        }
        if ("weaver-intunifyauth-backserver".equals(normalized)) {
            return "weaver_weaver-intunifyauth-backserver";
        }
        return "";
    }

    private String normalizeWindowsServerName(String name) {
        String normalized = StrUtil.emptyToDefault(name, "").trim();
        // Trimming happens before the suffix check. For example, " Weaver-SecondEv-Service "
        // becomes "weaver-secondev".
        if (StrUtil.endWithIgnoreCase(normalized, "-service")) {
            normalized = normalized.substring(0, normalized.length() - "-service".length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private boolean isDefaultTomcatServiceName(String serviceName) {
        // The whole name must match, ignoring case: "Tomcat9" matches, while "Tomcat" and
        // "Tomcat9x" do not.
        return StrUtil.emptyToDefault(serviceName, "").matches("(?i)tomcat\\d+");
    }

    private boolean windowsServiceBinaryPathMatches(String serviceName, String installPath, String logPrefix) {
        try {
            List<String> outputLines = execWindowsDirectCommandChecked(new File(installPath), "sc.exe", "qc", serviceName);
            String normalizedInstallPath = normalizeWindowsPathForCompare(new File(installPath).getAbsolutePath());
            for (String line : outputLines) {
                // Both sides drop quotes, use backslashes and are lower-cased, so the path
                // comparison ignores case and slash direction.
                if (normalizeWindowsPathForCompare(line).contains(normalizedInstallPath)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务路径失败: " + serviceName + ", " + e.getMessage());
            return false;
        }
    }

    private String normalizeWindowsPathForCompare(String value) {
        return StrUtil.emptyToDefault(value, "")
                .replace("\"", "")
                .replace('/', '\\')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Any exception from the query, including a failure to run sc.exe, is read as the service not
     * existing.
     */
    private boolean windowsServiceExists(String serviceName, String workDir) {
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }
        try {
            execWindowsDirectCommandChecked(new File(workDir), "sc.exe", "query", serviceName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void stopWindowsService(String serviceName, String workDir, String logPrefix) {
        if (!windowsServiceExists(serviceName, workDir)) {
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
            return;
        }
        try {
            List<String> queryResult = CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", "query", serviceName);
            if (isWindowsServiceStopped(queryResult)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已处于停止状态: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "停止 Windows 服务: " + serviceName);
            CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", "stop", serviceName);
            waitWindowsServiceStopped(serviceName, workDir, logPrefix);
        } catch (Exception e) {
            // If the service disappeared during the stop, it is treated as stopped. Any other
            // failure aborts the upgrade before a backup exists, so no rollback runs.
            if (!windowsServiceExists(serviceName, workDir)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
                return;
            }
            throw new RuntimeException(logPrefix + "停止 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private void waitWindowsServiceStopped(String serviceName, String workDir, String logPrefix) {
        // This polls up to 90 times, one second apart, so it waits at least 90 seconds before the
        // timeout. A failed query is logged and retried.
        for (int i = 1; i <= 90; i++) {
            try {
                List<String> outputLines = CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", "query", serviceName);
                if (isWindowsServiceStopped(outputLines)) {
                    LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已停止: " + serviceName);
                    return;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务停止状态失败: " + serviceName + ", " + e.getMessage());
            }
            sleepQuietly(1000L);
        }
        throw new RuntimeException(logPrefix + "等待 Windows 服务停止超时: " + serviceName);
    }

    private boolean isWindowsServiceStopped(List<String> outputLines) {
        // Null output counts as not stopped, so waiting continues.
        if (outputLines == null) {
            return false;
        }
        for (String line : outputLines) {
            String normalized = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
            // Output is upper-cased first. The sc query state code 1 means STOPPED, and \b keeps a
            // code such as 10 from matching.
            if (normalized.contains("STOPPED") || normalized.matches(".*STATE\\s*:\\s*1\\b.*")) {
                return true;
            }
        }
        return false;
    }

    private void terminateWindowsSofficeProcesses(String workDir, String logPrefix) {
        try {
            // /IM ends every soffice.exe on the machine, not only those under workDir. A failure
            // is logged and the upgrade goes on.
            CommandUtil.execSystemCommand("taskkill /F /IM soffice.exe", workDir, 0, 128);
            LoggerUtil.writeInfoLog(logPrefix + "已尝试强制停止 soffice.exe 进程");
            // The pause gives killed processes time to exit before handles are released.
            sleepQuietly(2000L);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "强制停止 soffice.exe 进程失败，继续升级: " + e.getMessage());
        }
    }

}
