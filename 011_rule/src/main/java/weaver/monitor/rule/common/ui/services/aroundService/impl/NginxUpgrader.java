/*
 * Upgrades containerized Nginx on each machine returned for the nginx server name. After
 * environment checks, it validates the package name, takes a JVM-wide lock, finds the image
 * archive in a temp directory and keeps one ServerInfo per machine. For each machine it builds a
 * NginxDeployment from run.txt, from the dockerInstall.log commands or from runlike output. It
 * then runs load, stop/remove, run, verify and persist through a CommandExecutor, which is either
 * the local shell or a remote agent whose exit code travels in a marker line. A failure after old
 * containers are touched triggers a rollback from the original script; per-server failures are
 * counted, reported over the websocket and raised after the summary.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MonitorSecondPathMapper;
import weaver.monitor.rule.common.ui.monitorSecondDir.services.MonitorSecondPathService;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.util.DockerRunCommandUtil;
import weaver.monitor.rule.common.ui.services.aroundService.util.RunlikeCommandUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Nginx中间件升级器
 */
public class NginxUpgrader implements MiddlewareUpgrader {
    private static final String LOG_PREFIX = "NginxUpgrader: ";
    /**
     * Case-insensitive, and the whole name must match: it must end in .tar or .tar.gz and either
     * contain nginx anywhere or start with weaver-e10-front. For example nginx-1.24.tar.gz and
     * weaver-e10-front_v2.tar match, while nginx.zip and my-front.tar do not.
     */
    private static final Pattern NGINX_FILE_PATTERN = Pattern.compile("(?i)^(.*nginx.*|weaver-e10-front.*)\\.tar(\\.gz)?$");
    /**
     * Matches one dockerInstall.log line: a bracketed timestamp of digits, dashes, spaces and
     * colons, optional whitespace, a run of digits and dots captured as group 1 (the server IP),
     * the literal start-of-command text, and the rest of the line captured as group 2. Callers use
     * find(), so other text may precede the bracket.
     */
    private static final Pattern DOCKER_INSTALL_LOG_PATTERN =
            Pattern.compile("\\[[\\d\\-\\s:]+\\]\\s*([0-9.]+)开始执行命令：(.+)");
    /**
     * Path of the nginx binary inside the container; validateNginxConfig runs it with -t, so a new
     * container whose configuration does not parse fails the upgrade.
     */
    private static final String NGINX_EXEC_PATH = "/opt/weaver/slb/sbin/nginx";
    /**
     * Upper bound in milliseconds for both waitForContainerRunning and validateContainerHealth;
     * each may wait this long per container, so one slow container can cost about two minutes
     * before the upgrade gives up.
     */
    private static final int CONTAINER_START_WAIT_TIMEOUT = 60_000;
    /**
     * Pause between polls; with the 60-second bound this gives roughly 30 status checks per wait
     * loop.
     */
    private static final int CONTAINER_CHECK_INTERVAL = 2_000;
    /**
     * Printed after every remote command by wrapRemoteCommand and stripped by
     * parseRemoteCommandOutput; any output line starting with this text is taken as the exit code,
     * so normal command output must never begin with it.
     */
    private static final String REMOTE_EXIT_CODE_MARKER = "__EMONITOR_NGINX_EXIT_CODE__:";

    /**
     * Static, so it guards every NginxUpgrader instance in the JVM: upgradeMiddleware claims it
     * with compareAndSet and clears it in finally, making a second concurrent upgrade fail at once
     * instead of waiting.
     */
    private static final AtomicBoolean UPGRADE_RUNNING = new AtomicBoolean(false);

    private final MachineInfoManager machineInfoManager;
    private final ServerInfoManager serverInfoManager;

    public NginxUpgrader() {
        this.machineInfoManager = MachineInfoManager.getInstance();
        this.serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
    }

    /**
     * Returns silently when the target or the message is blank, so callers may pass a null
     * targetId and run without progress reporting.
     */
    private void sendWs(String targetId, String message) {
        if (StrUtil.isBlank(targetId) || StrUtil.isBlank(message)) {
            return;
        }
        SendWsProcessor.getInstance().sendWebsocket(targetId, message);
    }

    /**
     * Prefixes the current local time in the form [yyyy-MM-dd HH:mm:ss] followed by a space.
     */
    private String buildWsMessage(String message) {
        return DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + message;
    }

    /**
     * Rejects, in order, a Windows host, PlatformConfigHelper.withJar being set, an nginx
     * deployment type other than docker, an enabled second-level path, and an update-nginx setting
     * other than 1. Each case throws BaseException with code 500 before anything is changed; the
     * method returns normally only when all five checks pass.
     */
    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "开始执行Nginx升级环境检查");
        if (SystemUtil.getOsInfo().isWindows()) {
            throw new BaseException("500", "暂不支持Windows环境的Nginx容器化升级");
        }
        if (PlatformConfigHelper.withJar) {
            throw new BaseException("500", "暂不支持信创环境的Nginx容器化升级");
        }
        String deployType = ServiceUtil.getServerDeployType("nginx");
        if (StrUtil.isBlank(deployType) || !"docker".equals(deployType)) {
            throw new BaseException("500", "未检测到Nginx容器化部署服务，仅支持容器化部署服务的升级");
        }
        String status = new MonitorSecondPathService().querySecondPathStatus();
        MonitorSecondPathMapper mapper = new MonitorSecondPathMapper();
        JSONObject pathJson = mapper.acquireEnableSecondPath();
        String secondPath = StrUtil.emptyToDefault(pathJson.getString("secondPath"), "");
        // The second path blocks the upgrade only when its status is exactly 1 and a non-blank
        // secondPath is configured; a status of 1 with an empty path still passes.
        boolean enabled = "1".equals(status) && StrUtil.isNotBlank(secondPath);
        if (enabled) {
            throw new BaseException("500", "暂不支持使用二级路径环境的Nginx容器化升级");
        }
        // A missing setting defaults to 0, so the upgrade must be switched on explicitly with the
        // value 1.
        String updateNginx = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-nginx"), "0");
        if (!"1".equals(updateNginx)) {
            throw new BaseException("500", "此环境暂未开启Nginx升级配置，不允许升级");
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "Nginx升级环境检查完成");
    }

    /**
     * The name is checked before the lock is taken, so a bad name never blocks other callers.
     * Inside the lock the package is located, the version label derived and servers processed one
     * at a time; an exception from one server is recorded and the loop moves on. The method throws
     * when no servers are found or any server failed, and deletes the local package only after
     * every server succeeded, so a failed run can be retried with the same file.
     */
    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "开始执行Nginx容器化升级，升级包: " + fileName);
        // Both checks must pass; the name is later appended to local and remote directory paths in
        // resolveUpgradeFile and upgradeNginxOnRemote.
        if (!FileTypeDetector.isSafeFileName(fileName) || !NGINX_FILE_PATTERN.matcher(fileName).matches()) {
            throw new BaseException("500", "无效的Nginx升级包文件名，应包含nginx或以weaver-e10-front开头，并以.tar或.tar.gz结尾");
        }
        if (!UPGRADE_RUNNING.compareAndSet(false, true)) {
            throw new BaseException("500", "已有Nginx升级任务正在执行，请等待当前任务完成后重试");
        }
        // Everything after a successful compareAndSet sits in this try, so the finally clears the
        // flag even when resolveUpgradeFile or the empty-server check throws.
        try {
            String nginxFile = resolveUpgradeFile(fileName);
            String version = extractVersionFromFileName(fileName);
            sendWs(targetId, buildWsMessage("开始升级Nginx，升级包版本标识: " + version));

            // Deduplicated per machine, so a machine listed twice is upgraded once.
            List<ServerInfo> nginxInfos = getUniqueNginxInfos();
            if (nginxInfos.isEmpty()) {
                String msg = "未找到任何Nginx容器化部署服务，升级取消";
                LoggerUtil.writeInfoLog(LOG_PREFIX + msg);
                sendWs(targetId, buildWsMessage(msg));
                throw new BaseException("500", msg);
            }

            LoggerUtil.writeInfoLog(LOG_PREFIX + "找到 " + nginxInfos.size() + " 个Nginx容器化部署服务");
            sendWs(targetId, buildWsMessage("找到 " + nginxInfos.size() + " 个Nginx容器化部署服务"));

            int successCount = 0;
            int failedCount = 0;
            List<String> failedServers = new ArrayList<>();
            // Parsed once per run and shared by all servers: a map from server IP to that IP's
            // nginx docker run commands joined into one script.
            Map<String, String> dockerLogCommandByIp = loadNginxCommandsFromDockerLog();

            for (ServerInfo serverInfo : nginxInfos) {
                MachineInfo machineInfo = serverInfo.getMachineInfo();
                String serverIp = machineInfo.getIp();
                String machineId = machineInfo.getId();
                String logPrefix = "服务器[" + serverIp + "]: ";
                LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始处理");
                sendWs(targetId, buildWsMessage(logPrefix + "开始升级"));
                try {
                    // Deployment construction is inside the per-server try, so a server whose
                    // start command cannot be found or fails validation counts as a failure
                    // without stopping the others.
                    NginxDeployment deployment = createDeploymentFromServerInfo(serverInfo, dockerLogCommandByIp);
                    // The master machine loads the package where it lies and runs commands
                    // locally; other machines first receive the package through the agent.
                    if (machineInfoManager.isMasterMonitor(machineId)) {
                        upgradeNginxOnMaster(deployment, nginxFile, targetId, logPrefix);
                    } else {
                        upgradeNginxOnRemote(deployment, nginxFile, fileName, targetId, logPrefix);
                    }
                    successCount++;
                    LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "升级完成");
                    sendWs(targetId, buildWsMessage(logPrefix + "升级完成"));
                } catch (Exception e) {
                    failedCount++;
                    failedServers.add(serverIp);
                    String errorMsg = logPrefix + "升级失败: " + e.getMessage();
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + errorMsg);
                    sendWs(targetId, buildWsMessage(errorMsg));
                }
            }

            String summaryMsg = String.format("Nginx升级完成，总共: %d，成功: %d，失败: %d",
                    nginxInfos.size(), successCount, failedCount);
            LoggerUtil.writeInfoLog(LOG_PREFIX + summaryMsg);
            sendWs(targetId, buildWsMessage(summaryMsg));
            // Throwing here skips the local cleanup below, leaving the package in place for a
            // retry; the finally still releases the lock.
            if (failedCount > 0) {
                String failedMsg = "升级失败的服务: " + String.join(", ", failedServers);
                LoggerUtil.writeInfoLog(LOG_PREFIX + failedMsg);
                sendWs(targetId, buildWsMessage(failedMsg));
                throw new BaseException("500", failedMsg);
            }

            cleanupLocalUpgradeFile(nginxFile, targetId);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "Nginx容器化升级流程完成");
            sendWs(targetId, buildWsMessage("Nginx容器化升级流程完成"));
        } finally {
            UPGRADE_RUNNING.set(false);
        }
    }

    @Override
    public String getType() {
        return "nginx";
    }

    /**
     * Looks in nginx-update first, then general-update, under ConfigPath.TEMP_DIR_PATH, and
     * returns the first path that exists. For nginx-1.2.tar the candidates are TEMP_DIR_PATH +
     * nginx-update/nginx-1.2.tar and then TEMP_DIR_PATH + general-update/nginx-1.2.tar.
     */
    private String resolveUpgradeFile(String fileName) {
        String[] possibleDirs = {"nginx-update", "general-update"};
        for (String dir : possibleDirs) {
            String candidate = ConfigPath.TEMP_DIR_PATH + dir + File.separator + fileName;
            if (FileUtil.exist(candidate)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "找到Nginx升级包: " + candidate);
                return candidate;
            }
        }
        String errorMsg = "Nginx升级包文件不存在: " + ConfigPath.TEMP_DIR_PATH + "nginx-update"
                + File.separator + fileName;
        LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
        throw new BaseException("500", errorMsg);
    }

    /**
     * Keys each entry by machine id, or by IP when the id is empty, and skips null entries,
     * entries without machine info and blank keys. A later entry for the same key replaces the
     * earlier one, while LinkedHashMap keeps the order in which each key was first seen; a null
     * list from the manager yields an empty list.
     */
    private List<ServerInfo> getUniqueNginxInfos() {
        List<ServerInfo> nginxInfos = serverInfoManager.getServerInfosByServerName("nginx");
        Map<String, ServerInfo> uniqueServerInfoMap = new LinkedHashMap<>();
        if (nginxInfos == null) {
            return new ArrayList<>();
        }
        for (ServerInfo serverInfo : nginxInfos) {
            if (serverInfo == null || serverInfo.getMachineInfo() == null) {
                continue;
            }
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            // emptyToDefault falls back only for a null or empty id; a whitespace-only id stays
            // the key and is then dropped by the blank check below.
            String key = StrUtil.emptyToDefault(machineInfo.getId(), machineInfo.getIp());
            if (StrUtil.isBlank(key)) {
                continue;
            }
            uniqueServerInfoMap.put(key, serverInfo);
        }
        return new ArrayList<>(uniqueServerInfoMap.values());
    }

    /**
     * Tries three sources for the start script in order: run.txt under the install path, the
     * command parsed from dockerInstall.log for this IP, then runlike output from the running
     * containers. Whichever source wins, runFilePath still points at run.txt, so persistRunScript
     * later writes there even when the script came from another source.
     */
    private NginxDeployment createDeploymentFromServerInfo(ServerInfo serverInfo,
                                                           Map<String, String> dockerLogCommandByIp) throws Exception {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String serverIp = machineInfo.getIp();
        String machineId = machineInfo.getId();
        // installPath is preferred; serverDir is used only when installPath is null or empty.
        String installPath = StrUtil.emptyToDefault(serverInfo.getInstallPath(), serverInfo.getServerDir());
        if (StrUtil.isBlank(installPath)) {
            throw new Exception("安装路径为空，无法读取run.txt");
        }
        String runFilePath = installPath + File.separator + "run.txt";
        String runScript = null;

        try {
            // Read on the server's own machine by id; any failure is logged and treated like a
            // missing file.
            runScript = RemoteFileUtil.read(runFilePath, machineId);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "run.txt不存在或读取失败，尝试从dockerInstall.log解析: " + e.getMessage());
        }
        if (StrUtil.isNotBlank(runScript)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "使用run.txt中的启动命令: " + serverIp);
            // A blank run.txt, or a read error, falls through to the next source. A run.txt the
            // deployment rejects fails the server.
            return new NginxDeployment(serverIp, installPath, runFilePath, runScript.trim(), machineId);
        }

        // Lookup is by IP only, so the log entry must carry the same address as the machine info.
        runScript = dockerLogCommandByIp.get(serverIp);
        if (StrUtil.isBlank(runScript)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log未找到服务器[" + serverIp + "]的nginx命令，尝试使用runlike兜底获取");
            // Kept so the final message can say why the runlike fallback also failed.
            String runlikeFailure = null;
            try {
                runScript = extractNginxScriptByRunlike(serverIp, machineId);
            } catch (Exception e) {
                runlikeFailure = e.getMessage();
            }
            if (StrUtil.isBlank(runScript)) {
                String errorMsg = String.format("无法获取服务器[%s]的nginx启动命令：run.txt不存在，dockerInstall.log中未找到匹配的nginx部署命令，runlike兜底也未获取到可用命令%s",
                        serverIp, StrUtil.isBlank(runlikeFailure) ? "" : "，原因：" + runlikeFailure);
                LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
                throw new Exception(errorMsg);
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "使用runlike成功获取nginx启动命令: " + serverIp);
            return new NginxDeployment(serverIp, installPath, runFilePath, runScript.trim(), machineId);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "从dockerInstall.log成功解析nginx启动命令: " + serverIp);
        return new NginxDeployment(serverIp, installPath, runFilePath, runScript.trim(), machineId);
    }

    /**
     * Has RunlikeCommandUtil produce docker run commands for running containers whose name or
     * image mentions nginx or weaver-e10-front, running its shell commands on the target machine.
     * All or nothing: every returned command must pass isNginxDockerCommand, otherwise none is
     * used. On success the commands are joined with a semicolon and newline, the same separator
     * loadNginxCommandsFromDockerLog uses.
     */
    private String extractNginxScriptByRunlike(String serverIp, String machineId) throws Exception {
        String runScript;
        try {
            runScript = RunlikeCommandUtil.resolveDockerRunScript(
                    shellCommand -> executeCommandOnMachine(machineId, shellCommand),
                    this::isNginxContainerCandidate);
        } catch (RunlikeCommandUtil.RunlikeUnavailableException e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务器[" + serverIp + "]" + e.getMessage());
            throw e;
        } catch (Exception e) {
            // This exact helper message is turned into one naming the two accepted container
            // kinds; any other error passes through as is.
            if ("未发现匹配的运行中容器".equals(e.getMessage())) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "服务器[" + serverIp + "]未发现可用于runlike兜底的nginx容器");
                throw new Exception("未发现运行中的nginx或weaver-e10-front容器");
            }
            throw e;
        }

        List<String> failureMessages = new ArrayList<>();
        List<String> runCommands = new ArrayList<>();
        for (String command : DockerRunCommandUtil.splitToCommands(runScript)) {
            if (!isNginxDockerCommand(command)) {
                failureMessages.add("runlike输出不是nginx docker run命令: " + redactCommand(command));
                continue;
            }
            runCommands.add(command);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务器[" + serverIp + "]runlike获取到nginx命令: " + redactCommand(command));
        }
        if (runCommands.isEmpty()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务器[" + serverIp + "]runlike兜底未获取到可用命令: " + String.join("; ", failureMessages));
            throw new Exception(String.join("; ", failureMessages));
        }
        // A mix of valid and invalid commands also aborts, so the deployment is never built from
        // only part of the runlike output.
        if (!failureMessages.isEmpty()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务器[" + serverIp + "]runlike兜底存在未通过nginx校验的命令: " + String.join("; ", failureMessages));
            throw new Exception("runlike兜底存在未通过nginx校验的命令，已中止兜底: " + String.join("; ", failureMessages));
        }
        return String.join(";\n", runCommands);
    }

    /**
     * Joins name and image with a space and lowercases them, so either field may carry the match
     * and nulls count as empty. A container named slb running image weaver-e10-front:1 qualifies.
     */
    private boolean isNginxContainerCandidate(String containerName, String imageName) {
        String text = (StrUtil.nullToEmpty(containerName) + " " + StrUtil.nullToEmpty(imageName)).toLowerCase();
        return text.contains("nginx") || text.contains("weaver-e10-front");
    }

    /**
     * 从dockerInstall.log文件解析nginx启动命令
     */
    private Map<String, String> loadNginxCommandsFromDockerLog() {
        Map<String, String> commandByIp = new HashMap<>();
        String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "dockerInstall.log";

        if (!FileUtil.exist(logPath)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log文件不存在: " + logPath);
            return commandByIp;
        }

        String logContent = FileUtil.readUtf8String(logPath);
        if (StrUtil.isBlank(logContent)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log文件为空");
            return commandByIp;
        }

        // Splits on newline only; a trailing carriage return is removed by the trim below.
        String[] lines = logContent.split("\n");
        Map<String, LinkedHashMap<String, String>> commandByIpAndContainer = new LinkedHashMap<>();
        int matchCount = 0;

        for (String line : lines) {
            line = StrUtil.trim(line);
            if (StrUtil.isBlank(line)) {
                continue;
            }
            Matcher matcher = DOCKER_INSTALL_LOG_PATTERN.matcher(line);
            if (!matcher.find()) {
                continue;
            }

            String logServerIp = StrUtil.trim(matcher.group(1));
            String command = StrUtil.trim(matcher.group(2));

            // matchCount counts every accepted line, including ones that replace an earlier
            // command, so it can exceed the number of commands kept.
            if (isNginxDockerCommand(command)) {
                List<String> containerNames = DockerRunCommandUtil.extractContainerNames(command);
                if (!containerNames.isEmpty()) {
                    String containerName = containerNames.get(0);
                    LinkedHashMap<String, String> commandByContainer = commandByIpAndContainer.get(logServerIp);
                    if (commandByContainer == null) {
                        commandByContainer = new LinkedHashMap<>();
                        commandByIpAndContainer.put(logServerIp, commandByContainer);
                    }
                    commandByContainer.put(containerName, command);
                    matchCount++;
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "找到服务器[" + logServerIp + "]的nginx命令: "
                            + redactCommand(command));
                }
            }
        }

        for (Map.Entry<String, LinkedHashMap<String, String>> entry : commandByIpAndContainer.entrySet()) {
            commandByIp.put(entry.getKey(), String.join(";\n", entry.getValue().values()));
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log解析到 " + commandByIp.size() + " 台服务器的nginx命令，总匹配数: " + matchCount);
        return commandByIp;
    }

    /**
     * Accepts only commands starting with docker run or sudo docker run, ignoring case. A
     * container named exactly nginx qualifies at once. Otherwise the text must mention nginx or
     * weaver-e10-front and also contain conf.d together with /opt/weaver/slb or /opt/nginx. For
     * example docker run --name web -v /opt/nginx/conf.d:/etc/nginx/conf.d nginx:1.2 passes by the
     * second rule.
     */
    private boolean isNginxDockerCommand(String command) {
        if (StrUtil.isBlank(command)) {
            return false;
        }
        String lowerCommand = command.toLowerCase();
        if (!lowerCommand.startsWith("docker run") && !lowerCommand.startsWith("sudo docker run")) {
            return false;
        }

        List<String> containerNames = DockerRunCommandUtil.extractContainerNames(command);
        for (String containerName : containerNames) {
            if ("nginx".equalsIgnoreCase(containerName)) {
                return true;
            }
        }
        boolean hasNginxImage = lowerCommand.contains("nginx") || lowerCommand.contains("weaver-e10-front");
        boolean hasNginxMount = lowerCommand.contains("conf.d")
                && (lowerCommand.contains("/opt/weaver/slb") || lowerCommand.contains("/opt/nginx"));
        return hasNginxImage && hasNginxMount;
    }

    /**
     * Strips the archive suffix, then a leading weaver-e10-front or nginx with any following
     * underscores or dashes. nginx-1.24.0.tar.gz becomes 1.24.0, weaver-e10-front_v3.tar becomes
     * v3, and a bare nginx.tar leaves nothing and returns unknown. The result is used only in the
     * progress message.
     */
    private String extractVersionFromFileName(String fileName) {
        if (StrUtil.isBlank(fileName)) {
            return "unknown";
        }
        String version = fileName.replaceFirst("(?i)\\.tar\\.gz$", "");
        version = version.replaceFirst("(?i)\\.tar$", "");
        // Both prefix rules are anchored at the start, so my-nginx-1.0.tar keeps my-nginx-1.0.
        version = version.replaceFirst("(?i)^weaver-e10-front[_-]*", "");
        version = version.replaceFirst("(?i)^nginx[_-]*", "");
        return StrUtil.blankToDefault(version, "unknown");
    }

    /**
     * On the master machine the package found by resolveUpgradeFile is loaded in place and
     * commands run through the local shell; nothing is copied.
     */
    private void upgradeNginxOnMaster(NginxDeployment deployment, String nginxFile, String targetId, String logPrefix)
            throws Exception {
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始本地升级流程");
        CommandExecutor executor = this::executeLocalCommand;
        upgradeNginx(deployment, nginxFile, executor, targetId, logPrefix);
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "本地升级成功");
    }

    /**
     * Sends the package through the agent into the deployment's install path, then runs the shared
     * upgrade with commands executed on that machine. The remote copy is deleted in finally
     * whether the upgrade succeeds or fails; the local copy is left for upgradeMiddleware to
     * remove.
     */
    private void upgradeNginxOnRemote(NginxDeployment deployment, String nginxFile, String fileName,
                                      String targetId, String logPrefix) throws Exception {
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始远程升级流程");
        sendWs(targetId, buildWsMessage(logPrefix + "传输升级包到远程节点"));

        List<String> fileList = new ArrayList<>();
        fileList.add(nginxFile);
        // docker load on the remote side reads this path, built from the same installPath the
        // transfer targets.
        String remoteFilePath = deployment.installPath + File.separator + fileName;
        try {
            try {
                String response = HttpClient.postUpdateSecurity(deployment.serverIp, false,
                        deployment.installPath, fileList);
                if (!HttpClient.parseRs(response)) {
                    throw new Exception("代理返回失败: " + response);
                }
                LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "升级包传输成功");
            } catch (Exception e) {
                throw new Exception("传输升级包失败: " + e.getMessage());
            }

            CommandExecutor executor = command -> executeRemoteCommand(deployment.machineId, command);
            upgradeNginx(deployment, remoteFilePath, executor, targetId, logPrefix);
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程升级成功");
        } finally {
            cleanupRemoteUpgradeFile(remoteFilePath, deployment.machineId, logPrefix);
        }
    }

    /**
     * The image is loaded and checked and the new script built and validated before any container
     * is stopped, so a bad package or script fails with the old service still running. Once the
     * first stop has been issued, any failure removes the containers, restarts them from the
     * original script and rethrows the original error. run.txt is rewritten only after every new
     * container passes the running, image, health and config checks.
     */
    private void upgradeNginx(NginxDeployment deployment, String imageFilePath, CommandExecutor executor,
                              String targetId, String logPrefix) throws Exception {
        // Set before the first stop command rather than after it, so a stop that throws still
        // triggers rollback.
        boolean oldContainersTouched = false;
        try {
            sendWs(targetId, buildWsMessage(logPrefix + "加载新镜像"));
            LoadedImage loadedImage = loadImageAndValidateArchitecture(imageFilePath, executor, logPrefix);

            // Rewrites the image in each docker run command using the docker load output;
            // deployment.runScript itself stays unchanged for rollback.
            String newRunScript = DockerRunCommandUtil.updateScriptDockerRunImages(
                    deployment.runScript, loadedImage.loadOutput);
            validateUpdatedRunScript(newRunScript, loadedImage.imageName);

            for (String containerName : deployment.containerNames) {
                oldContainersTouched = true;
                sendWs(targetId, buildWsMessage(logPrefix + "停止并删除旧容器: " + containerName));
                executor.execute("docker stop " + quote(containerName));
                // rm -f follows stop so the name is free for the new docker run --name; if stop
                // throws, the rm is skipped and rollback's own rm -f clears it.
                executor.execute("docker rm -f " + quote(containerName));
            }

            sendWs(targetId, buildWsMessage(logPrefix + "启动新容器"));
            executeRunScript(newRunScript, executor, logPrefix);
            waitAndCheckContainers(deployment.containerNames, loadedImage, executor);
            persistRunScript(deployment, newRunScript);
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "升级成功，新镜像: " + loadedImage.imageName);
        } catch (Exception e) {
            if (oldContainersTouched) {
                rollbackContainers(deployment, executor, targetId, logPrefix);
            }
            throw e;
        }
    }

    /**
     * Runs docker load on the archive, takes the image name from its output, checks the image
     * architecture against the host, then reads the image id. Each new container's image is later
     * compared with that id, so a container started from another image fails the check.
     */
    private LoadedImage loadImageAndValidateArchitecture(String imageFilePath, CommandExecutor executor,
                                                         String logPrefix) throws Exception {
        String loadOutput = executor.execute("docker load -i " + quote(imageFilePath)).trim();
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "镜像加载结果: " + loadOutput);
        String imageName = DockerRunCommandUtil.extractImageNameFromDockerLoadOutput(loadOutput);
        if (StrUtil.isBlank(imageName)) {
            throw new Exception("docker load失败或未返回镜像名称: " + loadOutput);
        }

        validateImageArchitecture(imageName, executor);
        // The format is single-quoted for the shell; inspectDockerValue strips any quotes left in
        // the output.
        String imageId = inspectDockerValue("docker image inspect " + quote(imageName) + " --format='{{.Id}}'", executor);
        if (StrUtil.isBlank(imageId)) {
            throw new Exception("无法读取镜像ID: " + imageName);
        }
        return new LoadedImage(loadOutput, imageName, imageId);
    }

    /**
     * Compares the first word of the image's Architecture field with the first word of uname -m,
     * both lowercased. Docker reports amd64 and arm64 while uname reports x86_64 and aarch64,
     * which isCompatibleArchitecture treats as the same families.
     */
    private void validateImageArchitecture(String imageName, CommandExecutor executor) throws Exception {
        String inspectOutput = executor.execute("docker inspect " + quote(imageName)
                + " --format='{{.Architecture}}'");
        String imageArchitecture = firstToken(inspectOutput).replace("'", "").toLowerCase();
        String systemArchitecture = firstToken(executor.execute("uname -m")).toLowerCase();
        LoggerUtil.writeInfoLog(LOG_PREFIX + "检测到镜像架构: " + imageArchitecture + "，目标系统架构: " + systemArchitecture);

        if (isCompatibleArchitecture(imageArchitecture, systemArchitecture)) {
            return;
        }
        throw new Exception(String.format("架构不兼容: 镜像架构[%s], 目标系统架构[%s]",
                imageArchitecture, systemArchitecture));
    }

    /**
     * Recognises only the x86-64 and 64-bit ARM families, matching by substring. amd64 with
     * x86_64, or arm64 with aarch64, returns true; any other value on either side, such as an
     * empty string or armv7l, returns false.
     */
    private boolean isCompatibleArchitecture(String imageArchitecture, String systemArchitecture) {
        boolean x86Image = imageArchitecture.contains("amd64") || imageArchitecture.contains("x86_64");
        boolean x86System = systemArchitecture.contains("amd64") || systemArchitecture.contains("x86_64");
        if (x86Image && x86System) {
            return true;
        }

        boolean armImage = imageArchitecture.contains("arm64") || imageArchitecture.contains("aarch64");
        boolean armSystem = systemArchitecture.contains("arm64") || systemArchitecture.contains("aarch64");
        return armImage && armSystem;
    }

    /**
     * Checks each command just before running it and refuses any that is not docker run; commands
     * before a rejected one have already run. Used for both the new script and the rollback
     * script.
     */
    private void executeRunScript(String runScript, CommandExecutor executor, String logPrefix) throws Exception {
        List<String> commands = DockerRunCommandUtil.splitToCommands(runScript);
        if (commands.isEmpty()) {
            throw new Exception("启动脚本为空，无法启动Nginx容器");
        }
        for (String command : commands) {
            if (!DockerRunCommandUtil.isDockerRunCommand(command)) {
                throw new Exception("启动脚本包含非docker run命令，已拒绝执行: " + redactCommand(command));
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "执行命令: " + redactCommand(command));
            executor.execute(command);
        }
    }

    /**
     * Runs before any container is touched. The script must hold at least one command, every
     * command must be docker run, exactly one image name must be parsed per command, and each must
     * equal the name docker load reported. Two commands yielding one parsed image, for example,
     * fail as unparseable.
     */
    private void validateUpdatedRunScript(String runScript, String expectedImageName) throws Exception {
        List<String> commands = DockerRunCommandUtil.splitToCommands(runScript);
        if (commands.isEmpty()) {
            throw new Exception("启动脚本为空，无法启动Nginx容器");
        }
        for (String command : commands) {
            if (!DockerRunCommandUtil.isDockerRunCommand(command)) {
                throw new Exception("启动脚本包含非docker run命令，已拒绝执行: " + redactCommand(command));
            }
        }
        List<String> imageNames = DockerRunCommandUtil.extractImageNames(runScript);
        if (imageNames.size() != commands.size()) {
            throw new Exception("无法从启动脚本解析镜像名称");
        }
        for (String imageName : imageNames) {
            if (!expectedImageName.equals(imageName)) {
                throw new Exception(String.format("启动脚本镜像替换失败: 当前镜像[%s], 预期镜像[%s]",
                        imageName, expectedImageName));
            }
        }
    }

    /**
     * Checks containers one at a time in script order and stops at the first failure: running
     * state, image id, health status, then nginx -t inside the container.
     */
    private void waitAndCheckContainers(List<String> containerNames, LoadedImage loadedImage,
                                        CommandExecutor executor) throws Exception {
        for (String containerName : containerNames) {
            if (!waitForContainerRunning(containerName, executor)) {
                throw new Exception("容器启动失败或未在运行状态: " + containerName);
            }
            validateContainerImage(containerName, loadedImage, executor);
            validateContainerHealth(containerName, executor);
            validateNginxConfig(containerName, executor);
        }
    }

    /**
     * Writes on the deployment's machine. A false result throws inside upgradeNginx's try, so the
     * new, already verified containers are rolled back to the old script.
     */
    private void persistRunScript(NginxDeployment deployment, String newRunScript) throws Exception {
        boolean writeResult = RemoteFileUtil.writeToFilePreservePermissions(
                deployment.runFilePath, newRunScript, deployment.machineId);
        if (!writeResult) {
            throw new Exception("写回run.txt失败: " + deployment.runFilePath);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "已写回Nginx启动脚本: " + deployment.runFilePath);
    }

    /**
     * Best effort: a missing file, a failed delete or any exception is only logged, so cleanup
     * never turns a successful upgrade into a failure. Only a successful delete is reported over
     * the websocket.
     */
    private void cleanupLocalUpgradeFile(String nginxFile, String targetId) {
        if (StrUtil.isBlank(nginxFile)) {
            return;
        }
        try {
            File file = new File(nginxFile);
            if (file.exists()) {
                boolean deleted = FileUtil.del(file);
                if (deleted) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "已清理本地Nginx升级包: " + nginxFile);
                    sendWs(targetId, buildWsMessage("已清理本地Nginx升级包: " + file.getName()));
                } else {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "清理本地Nginx升级包失败: " + nginxFile);
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "清理本地Nginx升级包异常: " + e.getMessage());
        }
    }

    /**
     * Best effort like the local cleanup. It runs in a finally block, where an exception would
     * replace the upgrade's own exception, so every failure is only logged.
     */
    private void cleanupRemoteUpgradeFile(String remoteFilePath, String machineId, String logPrefix) {
        if (StrUtil.isBlank(remoteFilePath) || StrUtil.isBlank(machineId)) {
            return;
        }
        try {
            boolean deleted = RemoteFileUtil.deleteFileForMachineId(remoteFilePath, machineId);
            if (deleted) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "已清理远程Nginx升级包: " + remoteFilePath);
            } else {
                LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "清理远程Nginx升级包失败: " + remoteFilePath);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "清理远程Nginx升级包异常: " + e.getMessage());
        }
    }

    /**
     * Force-removes every container named in the original script, ignoring errors, then reruns
     * that script and waits for the containers. The LoadedImage has a blank id, so the image-id
     * comparison is skipped while the running, health and nginx -t checks still apply. A rollback
     * failure is logged and reported but not thrown, so upgradeNginx still rethrows the upgrade
     * error.
     */
    private void rollbackContainers(NginxDeployment deployment, CommandExecutor executor, String targetId,
                                    String logPrefix) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始回滚Nginx容器");
        sendWs(targetId, buildWsMessage(logPrefix + "新容器启动失败，开始回滚旧容器"));
        for (String containerName : deployment.containerNames) {
            safeExecute(executor, "docker rm -f " + quote(containerName), logPrefix);
        }
        try {
            executeRunScript(deployment.runScript, executor, logPrefix);
            LoadedImage rollbackImage = new LoadedImage("", "rollback", "");
            waitAndCheckContainers(deployment.containerNames, rollbackImage, executor);
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "旧容器回滚成功");
            sendWs(targetId, buildWsMessage(logPrefix + "旧容器回滚成功"));
        } catch (Exception rollbackException) {
            LoggerUtil.writeErrorLog(rollbackException, LOG_PREFIX + logPrefix + "旧容器回滚失败: "
                    + rollbackException.getMessage());
            sendWs(targetId, buildWsMessage(logPrefix + "旧容器回滚失败: " + rollbackException.getMessage()));
        }
    }

    /**
     * Runs one command and swallows its failure, so removing a container that no longer exists
     * does not stop the rollback.
     */
    private void safeExecute(CommandExecutor executor, String command, String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "执行命令: " + command);
            executor.execute(command);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + logPrefix + "命令执行失败，继续处理: " + command);
        }
    }

    /**
     * Removes quotes from the State.Running output and counts only a first word of true as
     * running; an empty output means not running, and a failed inspect throws to the caller.
     */
    private boolean isContainerRunning(String containerName, CommandExecutor executor) throws Exception {
        String cmd = "docker inspect --format='{{.State.Running}}' " + quote(containerName);
        String output = executor.execute(cmd).trim().replace("'", "");
        return "true".equalsIgnoreCase(firstToken(output));
    }

    /**
     * Runs the command on this host through CommandUtil. A non-success result becomes an exception
     * carrying the exit code, the masked command and the output tail; on success the output lines
     * are joined with newlines.
     */
    private String executeLocalCommand(String command) throws Exception {
        CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult(command);
        if (!result.isSuccess()) {
            throw new Exception("命令执行失败(exit=" + result.getExitCode() + "): "
                    + redactCommand(command) + "，输出: " + result.getOutputTail());
        }
        return String.join("\n", result.getOutputLines());
    }

    /**
     * Remote execution returns only output lines, so the command is wrapped to print its exit
     * status on a marked line, which parseRemoteCommandOutput extracts and checks.
     */
    private String executeRemoteCommand(String machineId, String command) throws Exception {
        List<String> resultList = CommandUtil.executeRemoteCommand(machineId, wrapRemoteCommand(command));
        return parseRemoteCommandOutput(command, resultList);
    }

    /**
     * Picks local or remote execution by machine; runlike uses it because it runs before the
     * deployment, and so its executor, exists.
     */
    private String executeCommandOnMachine(String machineId, String command) throws Exception {
        if (machineInfoManager.isMasterMonitor(machineId)) {
            return executeLocalCommand(command);
        }
        return executeRemoteCommand(machineId, command);
    }

    /**
     * Appends a shell tail that saves $? right after the command and prints a newline, the marker
     * and the code. For docker ps the shell receives: docker ps; __emonitor_nginx_code=$?; printf
     * '\n__EMONITOR_NGINX_EXIT_CODE__:%s\n' "$__emonitor_nginx_code". The leading newline puts the
     * marker on its own line when output lacks a trailing one. Because ; separates commands, only
     * the status of the last command in a compound input is captured.
     */
    private String wrapRemoteCommand(String command) {
        return new StringBuilder()
                .append(command)
                .append("; __emonitor_nginx_code=$?; printf '\\n")
                .append(REMOTE_EXIT_CODE_MARKER)
                .append("%s\\n' \"$__emonitor_nginx_code\"")
                .toString();
    }

    /**
     * Trims each line and treats any line starting with the marker as the exit code, removing it
     * from the output; if several appear, the last wins. A missing marker or a nonzero code
     * throws, and a non-integer code makes Integer.valueOf throw NumberFormatException. A null
     * result list counts as empty and so fails for the missing marker.
     */
    private String parseRemoteCommandOutput(String command, List<String> resultList) throws Exception {
        List<String> outputLines = resultList == null ? new ArrayList<>() : new ArrayList<>(resultList);
        Integer exitCode = null;
        for (Iterator<String> iterator = outputLines.iterator(); iterator.hasNext(); ) {
            String line = StrUtil.trim(iterator.next());
            if (line != null && line.startsWith(REMOTE_EXIT_CODE_MARKER)) {
                String code = line.substring(REMOTE_EXIT_CODE_MARKER.length()).trim();
                exitCode = Integer.valueOf(code);
                iterator.remove();
            }
        }
        String output = String.join("\n", outputLines);
        if (exitCode == null) {
            throw new Exception("远程命令未返回退出码: " + redactCommand(command) + "，输出: " + output);
        }
        if (exitCode.intValue() != 0) {
            throw new Exception("远程命令执行失败(exit=" + exitCode + "): "
                    + redactCommand(command) + "，输出: " + output);
        }
        return output;
    }

    /**
     * Returns the first whitespace-separated word, or an empty string for null or blank input. For
     * output 'true' it keeps the quotes, which callers strip themselves.
     */
    private String firstToken(String output) {
        if (StrUtil.isBlank(output)) {
            return "";
        }
        return output.trim().split("\\s+")[0];
    }

    /**
     * Wraps the value in single quotes for a POSIX shell and turns each embedded single quote into
     * '"'"' (close, a double-quoted quote, reopen). So ab'c becomes 'ab'"'"'c', and null becomes
     * an empty quoted string.
     */
    private String quote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Polls until the container reports running or the 60-second deadline passes; inspect errors
     * are logged and polling continues. Returns false on timeout rather than throwing, and the
     * caller turns that into an error.
     */
    private boolean waitForContainerRunning(String containerName, CommandExecutor executor) throws Exception {
        long deadline = System.currentTimeMillis() + CONTAINER_START_WAIT_TIMEOUT;
        while (System.currentTimeMillis() <= deadline) {
            try {
                if (isContainerRunning(containerName, executor)) {
                    return true;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "检查容器运行状态失败，继续等待: "
                        + containerName + "，原因: " + e.getMessage());
            }
            Thread.sleep(CONTAINER_CHECK_INTERVAL);
        }
        return false;
    }

    /**
     * Skipped when the expected id is blank, which is how rollback avoids comparing against the
     * new image. Ids are compared after dropping the sha256: prefix, so sha256:abc and abc match.
     */
    private void validateContainerImage(String containerName, LoadedImage loadedImage,
                                        CommandExecutor executor) throws Exception {
        if (StrUtil.isBlank(loadedImage.imageId)) {
            return;
        }
        String containerImageId = inspectDockerValue(
                "docker inspect --format='{{.Image}}' " + quote(containerName), executor);
        if (!normalizeDockerId(loadedImage.imageId).equals(normalizeDockerId(containerImageId))) {
            throw new Exception(String.format("容器镜像不匹配: 容器[%s] 当前镜像[%s], 预期镜像[%s]",
                    containerName, containerImageId, loadedImage.imageId));
        }
    }

    /**
     * Passes for a blank result, for none (no healthcheck defined) and for healthy. starting keeps
     * polling every 2 seconds up to the 60-second limit. Any other status, such as unhealthy,
     * fails at once, and so does a timeout while still starting; both report the last status seen.
     * An inspect error is not caught here and fails the check immediately.
     */
    private void validateContainerHealth(String containerName, CommandExecutor executor) throws Exception {
        long deadline = System.currentTimeMillis() + CONTAINER_START_WAIT_TIMEOUT;
        String health = "";
        while (System.currentTimeMillis() <= deadline) {
            health = inspectDockerValue("docker inspect --format='{{if .State.Health}}{{.State.Health.Status}}"
                    + "{{else}}none{{end}}' " + quote(containerName), executor);
            if (StrUtil.isBlank(health) || "none".equalsIgnoreCase(health)
                    || "healthy".equalsIgnoreCase(health)) {
                return;
            }
            if (!"starting".equalsIgnoreCase(health)) {
                break;
            }
            Thread.sleep(CONTAINER_CHECK_INTERVAL);
        }
        throw new Exception("容器健康检查未通过: " + containerName + "，状态: " + health);
    }

    /**
     * Relies on the executor throwing on a nonzero exit: nginx -t fails when the configuration
     * does not parse, and its output is ignored on success.
     */
    private void validateNginxConfig(String containerName, CommandExecutor executor) throws Exception {
        executor.execute("docker exec " + quote(containerName) + " " + NGINX_EXEC_PATH + " -t");
    }

    /**
     * Returns the first word of the output with every single quote removed, so quoted --format
     * results come back as bare values.
     */
    private String inspectDockerValue(String command, CommandExecutor executor) throws Exception {
        return firstToken(executor.execute(command)).replace("'", "");
    }

    private String normalizeDockerId(String dockerId) {
        return StrUtil.nullToEmpty(dockerId).trim().replace("sha256:", "");
    }

    /**
     * Masks sensitive parts of a docker run command before it reaches logs or error messages;
     * DockerRunCommandUtil does the masking.
     */
    private String redactCommand(String command) {
        return DockerRunCommandUtil.maskSensitiveDockerRunCommand(command);
    }

    /**
     * One command in, its output out. Implementations throw when the command fails; the stop, load
     * and nginx -t steps rely on that, since they ignore the output.
     */
    private interface CommandExecutor {
        String execute(String command) throws Exception;
    }

    /**
     * Result of docker load: the raw output drives the image rewrite of the script, the name is
     * what validateUpdatedRunScript expects, and the id is compared with each running container.
     * Rollback builds one with a blank id to skip that comparison.
     */
    private static class LoadedImage {
        private final String loadOutput;
        private final String imageName;
        private final String imageId;

        private LoadedImage(String loadOutput, String imageName, String imageId) {
            this.loadOutput = loadOutput;
            this.imageName = imageName;
            this.imageId = imageId;
        }
    }

    /**
     * Start script and location for one server. The constructor throws unless every command in the
     * script is docker run and at least one container name can be parsed, so each built deployment
     * has containers to stop and to verify.
     */
    private static class NginxDeployment {
        private final String serverIp;
        private final String installPath;
        private final String runFilePath;
        private final String runScript;
        private final String machineId;
        private final List<String> containerNames;

        private NginxDeployment(String serverIp, String installPath, String runFilePath, String runScript,
                                String machineId) throws Exception {
            this.serverIp = serverIp;
            this.installPath = installPath;
            this.runFilePath = runFilePath;
            this.runScript = runScript;
            this.machineId = machineId;
            validateDockerRunOnly(runScript);
            this.containerNames = DockerRunCommandUtil.extractContainerNames(runScript);
            if (this.containerNames == null || this.containerNames.isEmpty()) {
                throw new Exception("无法从启动脚本解析容器名称，请确认run.txt中包含docker run --name");
            }
        }

        /**
         * An empty command list passes this check, because the loop has nothing to test.
         */
        private static void validateDockerRunOnly(String runScript) throws Exception {
            List<String> commands = DockerRunCommandUtil.splitToCommands(runScript);
            for (String command : commands) {
                if (!DockerRunCommandUtil.isDockerRunCommand(command)) {
                    throw new Exception("启动脚本包含非docker run命令，已拒绝执行");
                }
            }
        }
    }
}
