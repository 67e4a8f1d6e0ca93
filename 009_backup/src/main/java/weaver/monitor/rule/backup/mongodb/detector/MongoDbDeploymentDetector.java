/*
 * Builds the shell command that runs mongodump for one server, in one of three forms: docker exec
 * into a container, a Linux binary under the install path, or a Windows executable under the
 * install path. The public entry first requires an install path. It then classifies the
 * deployment: a Windows machine type wins, and otherwise the deploy type that ServiceUtil reports
 * for "mongodb" picks container or VM. Each generator reads host, port and password from the same
 * property set, fills blanks with defaults, resolves the tool and output directory, and logs the
 * command with the password masked. Callers get a BackupCommand, and UNKNOWN always carries an
 * empty command.
 */
package weaver.monitor.rule.backup.mongodb.detector;

import cn.hutool.system.SystemUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * MongoDB部署方式检测器
 * 负责检测MongoDB的部署方式（Docker容器、Kubernetes Pod、虚拟机）并生成相应的备份命令
 */
public class MongoDbDeploymentDetector {
    
    // 容器备份路径固定为 /data/db/backup，不允许通过配置变更；
    // 对应宿主机路径为 {installPath}/data/backup。
    private static final String CONTAINER_BACKUP_DIR = "/data/db/backup";
    
    /**
     * 检测服务器的MongoDB部署方式并生成相应的备份命令
     *
     * @param serverInfo 服务器信息
     * @param backupFileName 备份文件名（不包含扩展名）
     * @return 备份命令
     */
    public BackupCommand detectAndGenerateBackupCommand(ServerInfo serverInfo, String backupFileName) {
        // Passes a null base path, so the VM and Windows branches fall back to
        // {installPath}/backup and the container branch skips its path-mapping log.
        return detectAndGenerateBackupCommand(serverInfo, backupFileName, null);
    }
    
    /**
     * 检测服务器的MongoDB部署方式并生成相应的备份命令
     *
     * @param serverInfo 服务器信息
     * @param backupFileName 备份文件名（不包含扩展名）
     * @param hostBackupBasePath 宿主机备份基础路径（允许为空）
     * @return 备份命令
     */
    public BackupCommand detectAndGenerateBackupCommand(ServerInfo serverInfo, String backupFileName, 
                                                          String hostBackupBasePath) {
        // serverInfo and its machine info must be non-null, since the IP is read here before any
        // other check.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始检测服务器[%s]的MongoDB部署方式", 
            serverInfo.getMachineInfo().getIp()));

        // 检查安装路径配置
        if (StringUtils.isBlank(serverInfo.getInstallPath())) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法生成备份命令", 
                serverInfo.getMachineInfo().getIp()));
            // A blank install path stops the process before detection runs, because every branch
            // derives paths from it. Callers should test the type or the command before executing
            // it.
            return new BackupCommand("", DeploymentType.UNKNOWN, "");
        }

        DeploymentType deploymentType = detectDeploymentType(serverInfo);

        // Windows detection takes precedence over the reported deploy type. Anything that is not
        // one of the three concrete types falls to default.
        switch (deploymentType) {
            case CONTAINER:
                return generateContainerBackupCommand(serverInfo, backupFileName, hostBackupBasePath);
            case VIRTUAL_MACHINE:
                return generateVirtualMachineBackupCommand(serverInfo, backupFileName, hostBackupBasePath);
            case WINDOWS_MACHINE:
                return generateWindowsMachineBackupCommand(serverInfo, backupFileName, hostBackupBasePath);
            default:
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]无法检测到有效的MongoDB部署方式", 
                    serverInfo.getMachineInfo().getIp()));
                return new BackupCommand("", DeploymentType.UNKNOWN, "");
        }
    }
    
    /**
     * 检测MongoDB部署方式
     *
     * @param serverInfo 服务器信息
     * @return 部署方式枚举
     */
    private DeploymentType detectDeploymentType(ServerInfo serverInfo) {
        try {
            // Checked before the service lookup, so a Windows host is never classified as
            // CONTAINER or VIRTUAL_MACHINE, even if the reported deploy type says docker.
            if (isWindowsMachine(serverInfo)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到Windows系统，使用虚拟机部署模式", 
                    serverInfo.getMachineInfo().getIp()));
                return DeploymentType.WINDOWS_MACHINE;
            }

            String mongodbDeployType = ServiceUtil.getServerDeployType("mongodb");
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到MongoDB部署类型：%s", 
                serverInfo.getMachineInfo().getIp(), StringUtils.isNotBlank(mongodbDeployType) ? mongodbDeployType : "未知"));

            if (StringUtils.isNotBlank(mongodbDeployType)) {
                // Matching is exact and case-sensitive, so a value like "Docker" or " k8s" ends as
                // UNKNOWN. Both docker and k8s map to CONTAINER, and the container generator then
                // always emits a docker exec command.
                if ("docker".equals(mongodbDeployType) || "k8s".equals(mongodbDeployType)) {
                    return DeploymentType.CONTAINER;
                } else if ("normal".equals(mongodbDeployType) || "vm".equals(mongodbDeployType)) {
                    return DeploymentType.VIRTUAL_MACHINE;
                }
            }

            return DeploymentType.UNKNOWN;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]部署检测失败：%s", 
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return DeploymentType.UNKNOWN;
        }
    }

    
    /**
     * 生成容器部署的备份命令
     *
     * @param serverInfo 服务器信息
     * @param backupDirName 备份目录名（不包含扩展名）
     * @param hostBackupBasePath 宿主机备份基础路径（仅用于日志提示，不影响命令生成）
     * @return 容器备份命令
     */
    private BackupCommand generateContainerBackupCommand(ServerInfo serverInfo, String backupDirName, String hostBackupBasePath) {
        // 获取MongoDB连接信息
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        // Blank settings are replaced below: host localhost, port 20501, password admin.
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");
        
        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }
        if (StringUtils.isBlank(port)) {
            port = "20501";
        }
        // The password is placed inside single quotes in the command, and each embedded quote is
        // rewritten as '\'' so the shell rebuilds it. For example, ab'c is emitted as 'ab'\''c'.
        if (StringUtils.isBlank(password)) {
            password = "admin";
        }
        
        // 容器名称通常是 mongodb
        String containerName = "mongodb";
        
        // 容器备份目录固定为 /data/db/backup（不允许通过配置变更）
        String containerBackupDir = resolveContainerBackupDir(serverInfo, hostBackupBasePath);
        
        // 构建mongodump命令
        String command = String.format(
            "docker exec -i %s mongodump -h %s --port %s -u admin -p '%s' --authenticationDatabase admin -o %s/%s",
            containerName, host, port, password.replace("'", "'\\''"), containerBackupDir, backupDirName
        );
        
        // The mask regex replaces "-p " plus the following run of non-space characters, so -p
        // 'secret' is logged as -p ****. The "--port" flag is untouched because no space follows
        // its "-p".
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成容器备份命令：%s", 
            serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));
        
        // The container name is returned only for CONTAINER, so callers know which container the
        // command targets. The other types pass an empty name.
        return new BackupCommand(command, DeploymentType.CONTAINER, containerName);
    }
    
    /**
     * 生成虚拟机部署的备份命令
     *
     * @param serverInfo 服务器信息
     * @param backupDirName 备份目录名（不包含扩展名）
     * @param hostBackupBasePath 宿主机备份基础路径（可为空，非空时优先使用）
     * @return 虚拟机备份命令
     */
    private BackupCommand generateVirtualMachineBackupCommand(ServerInfo serverInfo, String backupDirName,
                                                                  String hostBackupBasePath) {
        // 获取MongoDB连接信息
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");

        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }

        // 默认端口使用20501
        if (StringUtils.isBlank(port)) {
            port = "20501";
        }
        if (StringUtils.isBlank(password)) {
            password = "admin";
        }

        // 直接从服务器MongoDB安装目录下获取mongodump路径
        String mongodumpPath = getMongodumpPathFromInstallDir(serverInfo);

        // 构建完整的备份路径：基础路径 + 备份目录名（子目录形式）
        String backupBasePath = StringUtils.defaultIfBlank(hostBackupBasePath, getBackupBasePath(serverInfo));
        // A non-blank caller path takes precedence over the install-derived default. For example,
        // install path /opt/mongo with directory name bk1 gives /opt/mongo/backup/bk1.
        String backupPath = buildBackupPath(backupBasePath, backupDirName, "/");

        // 构建mongodump命令，使用安装目录下的完整路径，路径不加引号
        String command = String.format(
            "%s -h %s --port %s -u admin -p '%s' --authenticationDatabase admin -o %s",
            mongodumpPath, host, port, password.replace("'", "'\\''"), backupPath
        );

        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成虚拟机备份命令：%s",
            serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));

        // The output directory is created by mongodump itself, because -o points at the per-backup
        // subdirectory rather than a file.
        return new BackupCommand(command, DeploymentType.VIRTUAL_MACHINE, "");
    }
    
    /**
     * 生成Windows机器部署的备份命令
     *
     * @param serverInfo 服务器信息
     * @param backupDirName 备份目录名（不包含扩展名）
     * @param hostBackupBasePath 宿主机备份基础路径（可为空，非空时优先使用）
     * @return Windows机器备份命令
     */
    private BackupCommand generateWindowsMachineBackupCommand(ServerInfo serverInfo, String backupDirName,
                                                                  String hostBackupBasePath) {
        // 获取MongoDB连接信息（与虚拟机部署使用相同的配置）
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");

        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }

        if (StringUtils.isBlank(port)) {
            // The Windows default port differs from the Linux branches: 20500 instead of 20501.
            // All branches use password "admin" when none is configured.
            port = "20500";
        }

        if (StringUtils.isBlank(password)) {
            password = "admin";
        }

        // 直接从服务器MongoDB安装目录下获取mongodump路径
        String mongodumpPath = getMongodumpPathFromInstallDir(serverInfo);

        // 构建完整的备份路径：基础路径 + 备份目录名（子目录形式）
        String backupBasePath = StringUtils.defaultIfBlank(hostBackupBasePath, getBackupBasePath(serverInfo));
        // On Windows the base path already uses backslashes. For example, install path C:\mongo
        // with directory name bk1 yields C:\mongo\backup\bk1.
        String backupPath = buildBackupPath(backupBasePath, backupDirName, "\\");

        // Windows系统中，如果路径包含空格，需要用双引号包围
        String quotedMongodumpPath = mongodumpPath.contains(" ") ? "\"" + mongodumpPath + "\"" : mongodumpPath;
        // Quotes are added only when a space is present, so paths without spaces appear bare in
        // the command.
        String quotedBackupPath = backupPath.contains(" ") ? "\"" + backupPath + "\"" : backupPath;

        // 构建mongodump命令
        final String command = String.format(
            "%s -h %s --port %s -u admin -p %s --authenticationDatabase admin -o %s",
            quotedMongodumpPath, host, port, password, quotedBackupPath
        );

        // Here the password is not quoted, so the mask regex replaces the raw password token after
        // "-p ".
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成Windows备份命令：%s",
            serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));

        // The type is returned as WINDOWS_MACHINE so callers can choose a Windows-appropriate way
        // to execute the command.
        return new BackupCommand(command, DeploymentType.WINDOWS_MACHINE, "");
    }
    
    /**
     * 从服务器安装目录下获取mongodump路径
     *
     * @param serverInfo 服务器信息
     * @return mongodump的完整路径
     */
    private String getMongodumpPathFromInstallDir(ServerInfo serverInfo) {
        // The install path is normalised to forward slashes with one trailing slash, so
        // bin/mongodump can be appended uniformly.
        final String installPath = serverInfo.getInstallPath();

        if (StringUtils.isBlank(installPath)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法定位mongodump工具",
                serverInfo.getMachineInfo().getIp()));
            return "";
        }

        // 标准化安装路径
        String normalizedPath = installPath.replace("\\", "/");
        if (!normalizedPath.endsWith("/")) {
            normalizedPath += "/";
        }

        // 根据操作系统类型构建 mongodump 路径
        String mongodumpPath = normalizedPath + "bin/mongodump";
        // Example: "C:\Program Files\mongo" becomes "C:/Program Files/mongo/bin/mongodump", then
        // gains ".exe", then becomes "C:\Program Files\mongo\bin\mongodump.exe". The Windows
        // generator later quotes it because it contains a space.
        if (isWindowsMachine(serverInfo)) {
            mongodumpPath += ".exe";
            // Windows路径需要将正斜杠转换为反斜杠
            mongodumpPath = mongodumpPath.replace("/", "\\");
        }

        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]使用安装目录下的mongodump工具：%s",
            serverInfo.getMachineInfo().getIp(), mongodumpPath));

        return mongodumpPath;
    }

    /**
     * 获取备份基础路径（服务器上的路径，非容器内路径）
     * 基于服务器的MongoDB安装路径自动计算：
     * Linux/Unix: {installPath}/backup
     * Windows: {installPath}\backup
     *
     * @param serverInfo 服务器信息
     * @return 备份基础路径
     */
    private String getBackupBasePath(ServerInfo serverInfo) {
        String installPath = serverInfo.getInstallPath();

        if (StringUtils.isBlank(installPath)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法确定备份基础路径",
                serverInfo.getMachineInfo().getIp()));
            return "";
        }

        // 标准化安装路径
        String normalizedPath = installPath.replace("\\", "/");
        if (!normalizedPath.endsWith("/")) {
            normalizedPath += "/";
        }

        // 根据操作系统类型构建备份路径
        // Linux/Unix: {installPath}/backup
        // Windows: {installPath}\backup
        String backupPath = normalizedPath + "backup";
        // Example on Linux: /opt/mongo or /opt/mongo/ both give /opt/mongo/backup. On Windows,
        // C:\mongo gives C:\mongo\backup.
        if (isWindowsMachine(serverInfo)) {
            // Windows路径需要将正斜杠转换为反斜杠
            backupPath = backupPath.replace("/", "\\");
        }

        return backupPath;
    }

    /**
     * 获取容器内备份路径
     *
     * 容器内路径固定为 /data/db/backup，不允许通过配置变更。
     * 对应的宿主机路径为 {installPath}/data/backup。
     *
     * @param serverInfo 服务器信息
     * @param hostBackupBasePath 宿主机备份基础路径（仅用于日志校验，不影响命令生成）
     * @return 容器备份路径
     */
    private String resolveContainerBackupDir(ServerInfo serverInfo, String hostBackupBasePath) {
        // 校验宿主机备份路径与配置路径是否一致，仅作日志提示，不影响命令生成
        if (StringUtils.isNotBlank(hostBackupBasePath)) {
            String installPath = serverInfo.getInstallPath();
            if (StringUtils.isNotBlank(installPath)) {
                // Example: install path /opt/mongo gives the expected host path
                // /opt/mongo/data/backup, which is the directory the logs report as mapped to the
                // container path.
                String expectedHostBackupPath = buildContainerHostBackupPath(installPath);
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器备份路径映射：宿主机[%s] -> 容器[%s]",
                    serverInfo.getMachineInfo().getIp(), expectedHostBackupPath, CONTAINER_BACKUP_DIR));
                // Both sides are normalised first, so /opt/mongo/data/backup/ and
                // \opt\mongo\data\backup count as equal. A mismatch only adds a warning log, and
                // the fixed container path is returned either way.
                if (!StringUtils.equals(normalizePath(hostBackupBasePath), normalizePath(expectedHostBackupPath))) {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]实际宿主机备份路径[%s]与固定映射路径[%s]不一致，仍按容器路径[%s]执行备份",
                        serverInfo.getMachineInfo().getIp(), hostBackupBasePath, expectedHostBackupPath, CONTAINER_BACKUP_DIR));
                }
            }
        }

        return CONTAINER_BACKUP_DIR;
    }

    /**
     * 构建容器部署时对应的宿主机备份路径
     *
     * @param installPath 远端服务器上 MongoDB 的安装路径
     * @return 宿主机备份路径
     */
    private String buildContainerHostBackupPath(String installPath) {
        // The "/" default applies only when the install path has no trailing separator and is not
        // backslash-only. A path like D:\mongo still yields D:\mongo\data\backup.
        String dataHostPath = buildBackupPath(installPath, "data", "/");
        // 宿主机路径默认使用 "/" 作为分隔符
        return buildBackupPath(dataHostPath, "backup", "/");
    }

    /**
     * 拼接 Windows / Linux 兼容的备份路径
     *
     * @param parentPath 父路径
     * @param childPath 子目录名称
     * @param defaultSeparator 当父路径没有结尾分隔符时使用的默认分隔符
     * @return 拼接后的路径
     */
    private String buildBackupPath(String parentPath, String childPath, String defaultSeparator) {
        // Rules are applied in order. A blank parent returns the child alone. A trailing separator
        // means plain concatenation. A backslash-only parent always gets a backslash. Otherwise
        // the default separator is used, so "D:/bk" with "\" gives "D:/bk\x".
        if (StringUtils.isBlank(parentPath)) {
            return childPath;
        }

        if (parentPath.endsWith("/") || parentPath.endsWith("\\")) {
            return parentPath + childPath;
        }

        if (parentPath.contains("\\") && !parentPath.contains("/")) {
            return parentPath + "\\" + childPath;
        }

        return parentPath + defaultSeparator + childPath;
    }

    /**
     * Converts backslashes to slashes and strips trailing slashes but keeps a lone "/". Blank
     * input becomes an empty string. Example: "C:\a\b\" becomes "C:/a/b". Used only for equality
     * checks, never for building commands.
     */
    private String normalizePath(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        String normalizedPath = path.replace("\\", "/");
        while (normalizedPath.endsWith("/") && normalizedPath.length() > 1) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }
        return normalizedPath;
    }

    /**
     * Machine type is trimmed and lowercased with Locale.ROOT, so matching does not depend on the
     * JVM locale. Any value starting with "win" or containing "windows" counts as Windows. Only
     * when the type is missing or blank does the check fall back to hutool's view of the OS
     * running this JVM, not the target server.
     */
    private boolean isWindowsMachine(ServerInfo serverInfo) {
        if (serverInfo != null && serverInfo.getMachineInfo() != null &&
            StringUtils.isNotBlank(serverInfo.getMachineInfo().getMachineType())) {
            String normalized = serverInfo.getMachineInfo().getMachineType().trim().toLowerCase(Locale.ROOT);
            return "windows".equals(normalized) || "window".equals(normalized) || "win".equals(normalized)
                || normalized.startsWith("win") || normalized.contains("windows");
        }
        return SystemUtil.getOsInfo().isWindows();
    }
    
    /**
     * 部署类型枚举
     */
    public enum DeploymentType {
        /**
         * Descriptions are display labels read through getDescription. Branching in this class
         * uses the constants themselves.
         */
        CONTAINER("容器部署"),
        VIRTUAL_MACHINE("虚拟机部署"),
        WINDOWS_MACHINE("Windows部署"),
        UNKNOWN("未知部署");
        
        private final String description;
        
        DeploymentType(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * 备份命令结果
     */
    public static class BackupCommand {
        /**
         * Immutable result holder. The command is empty for UNKNOWN, and the container name is
         * non-empty only for CONTAINER, where it is "mongodb".
         */
        private final String command;
        private final DeploymentType deploymentType;
        private final String containerName;
        
        public BackupCommand(String command, DeploymentType deploymentType, String containerName) {
            this.command = command;
            this.deploymentType = deploymentType;
            this.containerName = containerName;
        }
        
        public String getCommand() {
            return command;
        }
        
        public DeploymentType getDeploymentType() {
            return deploymentType;
        }
        
        public String getContainerName() {
            return containerName;
        }
    }
}
