package weaver.monitor.robot.upgrade.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.microup.UpgradeExecutor;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

/**
 * 批量升级：把action交给UpgradeExecutor中同名的方法（JVM_CONFIG*为jvmConfig*）。
 * 请求带upServerInfo时先记下该服务；带taskId和serverId时先校验本机的升级进程，不通过则直接返回校验结果。
 */
public class UpBatchController {

    private static Logger logger = LogManager.getLogger(UpBatchController.class);

    /** 会拼进nginx配置的安装路径中不允许的字符 */
    private static final Pattern FORBIDDEN_INSTALL_PATH_CHARS = Pattern.compile("[\\s\\u0000;{}#\"'\\\\$`*?()<>|&!]");

    private UpgradeExecutor executor = new UpgradeExecutor();

    public Map<String, Object> doMethod(JSONObject arguments) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        JSONObject params = UpHelper.decryptParams(arguments, salt);
        String action = params.getString("action");
        UpServerInfo upServerInfo = JSON.parseObject(params.getString("upServerInfo"), UpServerInfo.class);
        if (upServerInfo != null) {
            executor.usim.putServerInfo(upServerInfo);
        }
        String taskId = Util.null2String(params.get("taskId"));
        String serverId = Util.null2String(params.get("serverId"));
        if (!Util.isBlank(taskId) && !Util.isBlank(serverId)) {
            JSONObject check = executor.checkAndBuildUpProcess(taskId, serverId, action);
            if (check.getIntValue("status") != 1) {
                return check;
            }
        }
        return execute(action, params);
    }

    /**
     * 按方法名执行升级操作，供批量、云V与工具升级共用；params为解密后的请求参数
     */
    public Map<String, Object> execute(String method, JSONObject params) {
        logger.info("upgrade action : {}", method);
        try {
            switch (method) {
                case "checkRobotStatus":
                    return executor.checkRobotStatus();
                case "checkPgExsit":
                    return executor.checkPgExsit(params);
                case "clearUpTask":
                    return executor.clearUpTask(params);
                case "moveFile":
                    return executor.moveFile(params);
                case "moveDirectoryToDirectory":
                    return executor.moveDirectoryToDirectory(params);
                case "moveFileToDirectory":
                    return executor.moveFileToDirectory(params);
                case "deleteFile":
                    return executor.deleteFile(params);
                case "cleanUpgradeTempFiles":
                    return executor.cleanUpgradeTempFiles(params);
                case "clearBakupFiles":
                    return executor.clearBakupFiles(params);
                case "refreshBakupRecord":
                    return executor.refreshBakupRecord(params);
                case "getFreeDiskSpace":
                    return executor.getFreeDiskSpace(params);
                case "versionExport":
                    return executor.versionExport(params);
                case "getFileList":
                    return executor.getFileList(params);
                case "restoreBakupFile":
                    return executor.restoreBakupFile(params);
                case "getOccupiedSpace":
                    return executor.getOccupiedSpace(params);
                case "cleanupBackupSpace":
                    return executor.cleanupBackupSpace(params);
                case "moveFilesToFinalLocation":
                    return executor.moveFilesToFinalLocation(params);
                case "getBakRecordFiles":
                    return executor.getBakRecordFiles(Util.null2String(params.get("projectName")));
                case "syncNginxConfig":
                    return executor.syncNginxConfig(params);
                case "patchTextFileWithBackup":
                    return executor.patchTextFileWithBackup(params);
                case "JVM_CONFIG":
                case "jvmConfig":
                    return executor.jvmConfig(params);
                case "JVM_CONFIG_QUERY":
                case "jvmConfigQuery":
                    return executor.jvmConfigQuery(params);
                case "JVM_CONFIG_ROLLBACK":
                case "jvmConfigRollback":
                    return executor.jvmConfigRollback(params);
                case "clearBakRecordJarsMain":
                    return executor.clearBakRecordJarsMain(params);
                case "readTxtFileContent":
                    return executor.readTxtFileContent(params);
                case "getUpOsInfo":
                    return getUpOsInfo();
                case "addNginxConfig":
                    return addNginxConfig(params);
                case "BAK_FILES":
                case "bakFiles":
                    return executor.bakFiles(params);
                case "UNZIP_PACKAGE":
                case "unzipPackage":
                    return executor.unzipPackage(params);
                case "getVersionInfo":
                    return executor.getVersionInfo(params);
                default:
                    return UpHelper.failed("不支持的升级操作：" + method);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "升级操作" + method + "执行异常");
            return UpHelper.failed("升级操作" + method + "执行异常：" + e.getMessage());
        }
    }

    /**
     * 本机操作系统名称与架构
     */
    private JSONObject getUpOsInfo() {
        JSONObject res = UpHelper.successed("获取操作系统信息成功！");
        res.put("osName", SystemUtil.getOsInfo().getName());
        res.put("osArch", SystemUtil.getOsInfo().getArch());
        return res;
    }

    /**
     * 在前端服务安装目录同级的conf.d/front.conf中，最后一个location块之后加入 /mobile/analyze 路由；
     * 已配置过则不改动，修改前备份为 front.conf.bak_时间
     */
    private JSONObject addNginxConfig(JSONObject params) throws Exception {
        List<UpServerInfo> usiList = executor.usim.getServerInfosByID(Util.null2String(params.get("serverId")));
        if (Util.isEmpty(usiList)) {
            return UpHelper.failed("未找到前端nginx配置所需的服务信息,无法自动配置nginx！");
        }
        String installPath = UpFileUtil.formatLinuxPath(Util.null2String(usiList.get(0).getInstallPath()));
        if (!installPath.startsWith("/") || installPath.contains("..") || FORBIDDEN_INSTALL_PATH_CHARS.matcher(installPath).find()) {
            return UpHelper.failed("服务安装路径不合法，已拒绝自动配置nginx，installPath=" + installPath);
        }
        File installParent = new File(installPath).getParentFile();
        if (installParent == null) {
            return UpHelper.failed("无法获取安装路径的父目录，installPath=" + installPath);
        }
        File frontConfig = new File(installParent, "conf.d" + File.separator + "front.conf");
        if (!frontConfig.exists()) {
            return UpHelper.failed("前端配置文件" + frontConfig.getAbsolutePath() + "不存在！无法自动配置nginx！");
        }
        List<String> lines = Files.readAllLines(frontConfig.toPath());
        int insertIndex = -1;
        boolean insideLocation = false;
        int depth = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.contains("location /mobile/analyze")) {
                return UpHelper.successed("前端配置文件" + frontConfig.getAbsolutePath() + "已经配置过nginx，不再重复配置！");
            }
            if (!insideLocation && line.startsWith("location")) {
                insideLocation = true;
                depth = 0;
            }
            if (insideLocation) {
                depth += line.replace("}", "").length() - line.replace("{", "").length();
            }
            if (insideLocation && line.equals("}") && depth <= 0) {
                insertIndex = i;
                insideLocation = false;
            }
        }
        if (insertIndex == -1) {
            return UpHelper.failed("前端配置文件" + frontConfig.getAbsolutePath() + "未能找到 location 块！无法自动配置nginx！");
        }
        File backupFile = new File(frontConfig.getAbsolutePath() + ".bak_" + DateUtil.format(new Date(), "yyyyMMddHHmmss"));
        Files.copy(frontConfig.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        lines.add(insertIndex + 1, "\n"
                + "    #weapp-cusapp special route \n"
                + "    location /mobile/analyze {\n"
                + "        root " + installPath + "/cusapp;\n"
                + "        try_files /$uri /index.html break;\n"
                + "    }\n");
        Files.write(frontConfig.toPath(), lines);
        return UpHelper.successed("自动添加nginx配置成功！备份文件：" + backupFile.getAbsolutePath());
    }
}
