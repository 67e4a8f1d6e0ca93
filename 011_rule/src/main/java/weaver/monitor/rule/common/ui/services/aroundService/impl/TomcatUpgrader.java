/*
 * Upgrades Tomcat under the Java services that serverInfoManager lists, skipping those named like
 * gateway, from a package uploaded into the tomcat-update temp folder. upgradeMiddleware first
 * checks the package name and layout, then stops all chosen services in parallel before handling
 * them one at a time. A master-node service on a Windows host is patched in place and its Windows
 * service re-pointed. On any other host a master-node service has its old tree moved aside and a
 * tar package unpacked, and other machines get the package plus a remote upgrade call. Failed
 * local services are restored from a timestamped backup, all services are restarted, and failures
 * are thrown together.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.robot.core.util.TomcatScriptUpdater;
import weaver.monitor.rule.common.util.WinRegUtil;
import weaver.monitor.rule.common.util.WindowsHandleUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Tomcat 中间件升级实现类
 */
public class TomcatUpgrader implements MiddlewareUpgrader {
    /**
     * Shared singleton that says whether a machine id is the master monitor; that answer sends
     * each service to local handling or to the remote agent, and it also gates the Windows stop
     * confirmation.
     */
    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    /**
     * Server registry obtained for the UPGRADE action; upgradeMiddleware reads the full service
     * list from it once per run, before filtering.
     */
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    /**
     * Five worker threads shared by the parallel stop and start tasks. Each task sleeps 10 seconds
     * after its call, so with 12 services at least three rounds, about 30 seconds, pass before all
     * of them finish.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private static final String LOG_PREFIX = "TomcatUpgrader: ";
    /**
     * Only these four directories of a Windows install are swapped for the package's copies and,
     * on rollback, restored from the backup; webapps, logs and anything else in the install stay
     * as they were.
     */
    private static final List<String> WINDOWS_TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");
    /**
     * Canonical spelling of the set variables carried from the old service.bat header into the new
     * one. Lookups compare case-insensitively and map back to these spellings, so a line 'set
     * jvmmx=...' is stored under JvmMx.
     */
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList("JvmMx", "JvmMs", "CATALINA_BASE", "CATALINA_HOME", "JAVA_HOME", "JvmArgs");
    /**
     * Install options copied from the new service.bat onto an existing Windows service; any option
     * outside this list, such as JvmOptions, JvmMs, JvmMx, JavaHome or the service account, is
     * never sent by the sync step.
     */
    private static final List<String> WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS = Arrays.asList(
            "Description", "Install", "Classpath", "StartMode", "StopMode",
            "StartPath", "StopPath", "StartClass", "StopClass",
            "StartParams", "StopParams", "StopTimeout"
    );
    /**
     * Connector port value matched in the new server.xml when no Connector carries URIEncoding;
     * the matched value is overwritten with the port found in the backup.
     */
    private static final String WINDOWS_TOMCAT_TEMPLATE_PORT = "85";
    /**
     * Second fallback value, tried after WINDOWS_TOMCAT_TEMPLATE_PORT with the same replace-first
     * rule.
     */
    private static final String WINDOWS_TOMCAT_LEGACY_TEMPLATE_PORT = "6666";

    /**
     * Gate run before an upgrade: the platform must be configured as Tomcat and the update-tomcat
     * setting must read exactly 1, otherwise a BaseException with code 500 stops the run.
     */
    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("开始执行Tomcat升级环境检查");
        if (!PlatformConfigHelper.isTomcat()) {
            throw new BaseException("500", "不支持非 Tomcat 中间件升级");
        }
        // A missing or empty setting falls back to 0, so the gate stays closed unless the value is
        // literally 1; ' 1' or 'true' also fail.
        String updateTomcat = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-tomcat"), "0");
        if (!"1".equals(updateTomcat)) {
            throw new BaseException("500", "此环境暂未开启Tomcat升级配置，不允许升级");
        }
        LoggerUtil.writeInfoLog("Tomcat升级环境检查完成");
    }

    /**
     * Entry point for one upgrade run. fileName is resolved under the tomcat-update temp folder
     * and validated before any service is touched, and targetId only addresses the websocket
     * progress messages. Validation and stop failures abort at once, while per-service failures
     * are counted and the loop carries on. The method returns normally only when every service
     * upgraded and restarted; otherwise one BaseException lists both kinds of failure.
     */
    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        LoggerUtil.writeInfoLog("开始执行Tomcat中间件升级，升级包: " + fileName);

        String packageDir = ConfigPath.TEMP_DIR_PATH + "tomcat-update";
        // Rejects names that would leave the folder, such as '../x.zip' or 'sub/x.zip', before the
        // name is joined into a path, so the file checked and unpacked below sits directly inside
        // packageDir.
        if (!isDirectChildName(packageDir, fileName)) {
            String errorMsg = "升级包文件名不合法: " + fileName;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        String tomcatFile = packageDir + File.separator + fileName;
        if (!FileUtil.exist(tomcatFile)) {
            String errorMsg = "升级包文件不存在: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        LoggerUtil.writeInfoLog("升级包文件存在，路径: " + tomcatFile);
        // The extension alone picks the validator. A local Windows host accepts only .zip, and
        // other hosts accept either kind, though their own services take only the tar package.
        boolean isWindowsPackage = StrUtil.endWithIgnoreCase(tomcatFile, ".zip");
        // Decided once from the OS of this JVM, not of each service's machine; it picks the
        // Windows path for master-node services and restricts which package kinds are accepted.
        boolean localWindows = SystemUtil.getOsInfo().isWindows();
        if (localWindows && !isWindowsPackage) {
            String errorMsg = "Windows Tomcat 升级只支持 zip 升级包，当前文件: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        if (isWindowsPackage) {
            validateWindowsTomcatPackageStructure(tomcatFile, targetId);
        } else {
            validateTomcatPackageStructure(tomcatFile, targetId);
        }

        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在获取所有E10服务信息");
        // 获取所有E10服务信息
        List<ServerInfo> allE10JavaServerInfos = serverInfoManager.getAllE10JavaServerInfos();
        LoggerUtil.writeInfoLog("获取到 " + allE10JavaServerInfos.size() + " 个E10服务需要升级");
        // Drops services whose name contains gateway in any letter case; only the filtered list is
        // stopped, upgraded and restarted, so gateway services keep running throughout.
        List<ServerInfo> serversToUpgrade = filterTomcatServersForUpgrade(allE10JavaServerInfos);
        LoggerUtil.writeInfoLog("排除 gateway 后，实际需要升级 " + serversToUpgrade.size() + " 个E10服务");

        // 1. 先停止所有待升级E10服务
        LoggerUtil.writeInfoLog("准备停止待升级E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始停止待升级 E10 服务");
        // All services are stopped before any is touched. Any that fail to stop make stopServices
        // start the stopped ones again and throw, which aborts the run with nothing changed.
        stopServices(serversToUpgrade);
        
        // 2. 遍历所有待升级E10服务，流程个性化处理
        LoggerUtil.writeInfoLog("开始逐个处理Tomcat服务");
        
        // Counters feed the summary and the final error; every path that ends an iteration adds to
        // exactly one of successCount and failedCount.
        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        // 生成备份名称，格式为当前时间
        Date backupTime = new Date();
        // One yyyyMMddHHmmss value for the whole run, so every local backup lands under
        // tomcat-update-bak/<timestamp>/<dirName> beside its service, and remote agents receive
        // the same value.
        String backupTimestamp = DateUtil.format(backupTime, "yyyyMMddHHmmss");
        
        // Services are processed strictly one after another, so a slow remote upgrade, which may
        // take up to a day, delays every service after it.
        for (ServerInfo serverInfo : serversToUpgrade) {
            String serverName = serverInfo.getServerName();
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath()); // 服务安装路径
            MachineInfo machineInfo = serverInfo.getMachineInfo();

            // The install's parent hosts the tar extraction, the backup root and, for remote
            // machines, the upload target; for /srv/app/tomcatA it is /srv/app and dirName is
            // tomcatA.
            String parentPath = FileUtil.getParent(installPath, 1); // 服务器父目录
            String dirName = new File(installPath).getName(); // 服务安装目录名
            String ip = machineInfo.getIp();
            // Prefix for every per-service log and websocket line, built from the directory name
            // and machine IP rather than the service name.
            String logPrefix = "服务[" + dirName + "] IP[" + ip + "]: ";
            LoggerUtil.writeInfoLog(logPrefix + "开始处理");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);
            // Non-null only while the old tree sits in the backup and the new one is unfinished;
            // the finally block reads a non-null value as failure and moves the tree back, so it
            // is cleared at the single success point.
            String movedBackupDir = null;
            try {
                // 判断当前中间件所在的服务器是否为主节点
                if (machineInfoManager.isMasterMonitor(machineInfo.getId())) {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为主节点，本地处理");
                    // On a Windows host the in-place upgrade replaces the move-and-unpack steps
                    // below; it throws on failure, which the outer catch counts, and on success
                    // the continue skips the per-service completion message.
                    if (localWindows) {
                        handleLocalWindowsUpgrade(tomcatFile, targetId, serverInfo, backupTimestamp, logPrefix, installPath, parentPath, dirName);
                        successCount++;
                        continue;
                    }
                    // 2.1 备份当前服务
                    LoggerUtil.writeInfoLog(logPrefix + "正在备份服务，时间戳: " + backupTimestamp);
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份服务 " + dirName + " ip " + ip);
                    // A zip package holds a Windows Tomcat, which the tar extraction below cannot unpack.
                    if (isWindowsPackage || !FileUtil.exist(installPath)) {
                        // Both refusals happen before anything is moved, so movedBackupDir is
                        // still null and no rollback follows; a zip can only reach this check on a
                        // non-Windows host.
                        String errorMsg = logPrefix + (isWindowsPackage ? "本机Tomcat升级不支持 zip 升级包: " + tomcatFile : "安装路径不存在: " + installPath);
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 创建备份基础目录
                    String backupBaseDir = parentPath + File.separator + "tomcat-update-bak";
                    // Created on demand and shared by all services under the same parent; an
                    // existing directory is left as it is.
                    FileUtil.mkdir(backupBaseDir);

                    // 创建以当前时间命名的备份子目录
                    String backupTimestampDir = backupBaseDir + File.separator + backupTimestamp;
                    FileUtil.mkdir(backupTimestampDir);

                    // 在时间戳命名的目录下创建以服务名子目录并备份
                    String targetDir = backupTimestampDir + File.separator + dirName;
                    // installPath no longer exists after this move. From here on, the old tree
                    // survives only under targetDir, and every later step copies from there. A
                    // failed step has it moved back in the finally below.
                    FileUtil.move(new File(installPath), new File(targetDir), true);
                    movedBackupDir = targetDir;
                    LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + targetDir);

                    // 2.2 解压Tomcat升级包
                    LoggerUtil.writeInfoLog(logPrefix + "开始解压Tomcat升级包");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 Tomcat " + dirName + " ip " + ip);
                    // Unpacks into parentPath itself, so the package is expected to hold a
                    // top-level tomcat directory; with the install already moved away, extraction
                    // cannot land on the old files.
                    String[] tarArgs = new String[]{"-zxf", tomcatFile, "-C", parentPath};
                    LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: tar " + String.join(" ", tarArgs));
                    CommandUtil.execDirectCommand(new File(parentPath), null, "tar", tarArgs);
                    LoggerUtil.writeInfoLog(logPrefix + "解压完成，准备重命名");

                    // A continue inside the try still runs the finally, so when no tomcat folder
                    // appeared the backup is moved back to installPath. On success this folder is
                    // renamed to dirName, taking the place of the moved install.
                    if (!FileUtil.exist(parentPath + File.separator + "tomcat")) {
                        String errorMsg = logPrefix + "解压后的tomcat目录不存在";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 赋权 tomcat 目录
                    try {
                        // Runs chmod -R 755 on the unpacked tree; a failure is only reported and
                        // the upgrade goes on with the modes tar produced.
                        String[] chmodArgs = new String[]{"-R", "755", parentPath + File.separator + "tomcat"};
                        LoggerUtil.writeInfoLog(logPrefix + "执行赋权，命令: chmod " + String.join(" ", chmodArgs));
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在给解压后的Tomcat目录赋权 " + dirName + " ip " + ip);
                        CommandUtil.execDirectCommand(new File(parentPath), null, "chmod", chmodArgs);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "执行赋权失败: " + e.getMessage();
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        // 不返回错误，继续执行
                    }
                    // 2.6 重命名解压后的目录为当前tomcat目录名称
                    FileUtil.rename(new File(parentPath + File.separator + "tomcat"), dirName, true);
                    LoggerUtil.writeInfoLog(logPrefix + "重命名解压后的目录完成");

                    // 2.3 复制webapps目录
                    LoggerUtil.writeInfoLog(logPrefix + "开始复制webapps目录");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在复制服务文件 " + dirName + " ip " + ip);
                    // The old webapps is read from the backup; without it the new tree is
                    // abandoned and the finally restores the old one.
                    String oldWebappsPath = targetDir + File.separator + "webapps";
                    if (!FileUtil.exist(oldWebappsPath)) {
                        String errorMsg = logPrefix + "原webapps目录不存在: " + oldWebappsPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    try {
                        // With a directory as target the whole webapps folder is copied into
                        // installPath, giving installPath/webapps, and same-named files are
                        // overwritten.
                        FileUtil.copy(oldWebappsPath, installPath, true);
                        LoggerUtil.writeInfoLog(logPrefix + "复制webapps目录完成: " + oldWebappsPath + " -> " + installPath);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "复制webapps目录失败: " + e.getMessage();
                        LoggerUtil.writeInfoLog(errorMsg, e);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 2.4 处理tomcat配置文件目录
                    LoggerUtil.writeInfoLog(logPrefix + "开始处理Tomcat配置文件");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在处理 Tomcat 配置文件 " + dirName + " ip " + ip);
                    // 复制catalina.sh到新的bin目录
                    String oldCatalinaPath = targetDir + File.separator + "bin" + File.separator + "catalina.sh";
                    // Copying a file into an existing directory keeps its name, so the package's
                    // catalina.sh is replaced by the old one.
                    String newBinPath = installPath + File.separator + "bin";
                    if (!FileUtil.exist(oldCatalinaPath)) {
                        String errorMsg = logPrefix + "原catalina.sh文件不存在: " + oldCatalinaPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    try {
                        FileUtil.copy(oldCatalinaPath, newBinPath, true);
                        LoggerUtil.writeInfoLog(logPrefix + "复制catalina.sh完成: " + oldCatalinaPath + " -> " + newBinPath);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "复制catalina.sh文件失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 2.5 更新catalina.sh脚本
                    LoggerUtil.writeInfoLog(logPrefix + "开始更新catalina.sh脚本");
                    try {
                        // Edits the catalina.sh just copied from the old install, not the
                        // package's own; any failure abandons this service and the finally
                        // restores the old tree.
                        TomcatScriptUpdater.updateCatalinaScript(installPath + File.separator + "bin" + File.separator + "catalina.sh");
                        LoggerUtil.writeInfoLog(logPrefix + "更新catalina.sh脚本成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "更新catalina.sh脚本失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    // The old server.xml comes from the backup location, because installPath now
                    // holds the package's tree.
                    String oldServerXmlPath = targetDir + File.separator + "conf" + File.separator + "server.xml";
                    String newServerXmlPath = installPath + File.separator + "conf" + File.separator + "server.xml";
                    LoggerUtil.writeInfoLog(logPrefix + "开始更新server.xml配置文件");
                    try {
                        // Receives both files so the new server.xml can be updated from the old
                        // one; what is carried over is decided inside TomcatScriptUpdater.
                        TomcatScriptUpdater.updateServerScript(oldServerXmlPath, newServerXmlPath);
                        LoggerUtil.writeInfoLog(logPrefix + "更新server.xml配置文件成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "更新server.xml文件失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    LoggerUtil.writeInfoLog(logPrefix + "本地Tomcat升级完成");
                    // Commit point: from here the finally leaves the new tree in place, and the
                    // old tree remains in tomcat-update-bak.
                    movedBackupDir = null;
                    successCount++;
                } else {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为远程节点，通过代理处理");
                    // 不是当前服务器，传输升级包到其他服务器
                    LoggerUtil.writeInfoLog(logPrefix + "开始传输升级包到远程节点");
                    List<String> fileList = new ArrayList<>();
                    fileList.add(tomcatFile);
                    try {
                        // Sends the package to the remote machine with parentPath as the target
                        // folder; on failure the remote upgrade call is never made.
                        HttpClient.postUpdateSecurity(ip, false, parentPath, fileList);
                        LoggerUtil.writeInfoLog(logPrefix + "升级包传输成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "传输升级包异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // Everything the remote agent needs to run the same upgrade itself;
                    // backupTimestamp lets its backups share this run's folder name.
                    Map<String, Object> params = new HashMap<>();
                    params.put("installPath", installPath);
                    // Points at the uploaded copy, parentPath/fileName on the remote machine, not
                    // at the local temp path.
                    params.put("tomcatFile", parentPath + File.separator + fileName);
                    params.put("targetId", targetId);
                    params.put("ip", ip);
                    params.put("backupTimestamp", backupTimestamp); // 传递备份时间戳
                    params.put("serverName", serverInfo.getServerName()); // 服务器名称
                    params.put("serverPort", serverInfo.getServerport()); // 服务端口

                    LoggerUtil.writeInfoLog(logPrefix + "开始执行远程升级");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);
                    String resp;
                    try {
                        LoggerUtil.writeInfoLog(logPrefix + "调用远程升级接口，参数：" + JSON.toJSONString(params));
                        // Blocks up to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, while the
                        // remote side upgrades.
                        resp = HttpClient.doPostSecurity("upgradeMiddleware", "e-monitor-robot-server", ip, params, 889032704, 24 * 60 * 60 * 1000);
                        LoggerUtil.writeInfoLog(logPrefix + "远程升级接口返回：" + resp);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "调用远程升级接口异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // A blank reply is read as the agent having gone away, never as success.
                    if (StrUtil.isBlank(resp)) {
                        String errorMsg = logPrefix + "远程升级失败，代理失联";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 解析远程升级结果
                    try {
                        JSONObject result = JSON.parseObject(resp);
                        // String.valueOf turns a missing status into the text null, so only a
                        // status of 1, as number or text, counts as success.
                        String status = String.valueOf(result.get("status"));
                        // A data value that is not a string raises ClassCastException here, which
                        // the catch below records as a parse failure.
                        String data = (String) result.get("data");

                        if (!"1".equals(status)) {
                            String errorMsg = logPrefix + "远程升级失败: " + data;
                            LoggerUtil.writeInfoLog(errorMsg);
                            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                            failedCount++;
                            failedServers.add(dirName + "(" + ip + ")");
                            continue;
                        }

                        LoggerUtil.writeInfoLog(logPrefix + "远程升级成功，返回信息: " + data);
                        successCount++;
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "解析远程升级结果异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                }
            } catch (Exception e) {
                // Catches anything a step did not handle, such as a failing tar or move; the
                // finally still runs afterwards and rolls back if the tree was already moved.
                String errorMsg = logPrefix + "升级过程发生异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                failedCount++;
                failedServers.add(dirName + "(" + ip + ")");
                continue;
            } finally {
                // Rollback for the non-Windows local path: whatever was built at installPath is
                // deleted and the backup moved back. A rollback failure is only logged, and the
                // service stays counted as failed.
                if (movedBackupDir != null) {
                    try {
                        FileUtil.del(installPath);
                        FileUtil.move(new File(movedBackupDir), new File(installPath), true);
                        LoggerUtil.writeInfoLog(logPrefix + "升级失败，已按备份回滚: " + movedBackupDir);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, logPrefix + "回滚失败: " + e.getMessage());
                    }
                }
            }
            // Reached only when the iteration did not continue, that is after a non-Windows local
            // success or a remote success.
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理服务完毕 " + dirName + " ip " + ip);
        }

        // Total is the filtered list size, which the two counters add up to.
        String summaryMsg = String.format("Tomcat升级完成，总共: %d，成功: %d，失败: %d", serversToUpgrade.size(), successCount, failedCount);
        LoggerUtil.writeInfoLog(summaryMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        LoggerUtil.writeInfoLog("开始启动待升级E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理完毕，开始启动待升级 E10 服务");
        // Starts every service of the run, including those whose upgrade failed and was rolled
        // back, since all were stopped earlier; start failures are collected, not thrown.
        List<String> startFailedServers = startServices(serversToUpgrade);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "等待服务启动完成");

        if (failedCount <= 0 && startFailedServers.isEmpty()) {
            LoggerUtil.writeInfoLog("Tomcat中间件升级流程完成");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat中间件升级流程完成");
            return;
        }

        List<String> failureMessages = new ArrayList<>();
        if (failedCount > 0) {
            String failedMsg = "升级失败的服务: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(failedMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
            failureMessages.add(failedMsg);
        }
        if (!startFailedServers.isEmpty()) {
            String failedStartMsg = "启动失败的服务: " + String.join(", ", startFailedServers);
            LoggerUtil.writeInfoLog(failedStartMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedStartMsg);
            failureMessages.add(failedStartMsg);
        }
        // Both failure lists are joined with a full-width semicolon into one 500 error, raised
        // after the services were already started.
        throw new BaseException("500", String.join("；", failureMessages));
    }

    /**
     * Type key this upgrader reports through MiddlewareUpgrader.
     */
    @Override
    public String getType() {
        return "tomcat";
    }

    /**
     * True only when name resolves to a direct child of baseDir; both sides are made absolute and
     * normalised. With baseDir /tmp/u, 'a.tar.gz' has parent /tmp/u and passes, '../a.zip' becomes
     * /tmp/a.zip and fails, an absolute name replaces the base and fails, and a name the path API
     * rejects throws and returns false.
     */
    private boolean isDirectChildName(String baseDir, String name) {
        if (StrUtil.isBlank(name)) {
            return false;
        }
        try {
            Path base = new File(baseDir).toPath().toAbsolutePath().normalize();
            Path target = base.resolve(name).normalize();
            return base.equals(target.getParent());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a new list, empty for null or empty input. A null entry gets an empty name, which
     * does not contain gateway, so it is kept.
     */
    private List<ServerInfo> filterTomcatServersForUpgrade(List<ServerInfo> serverInfos) {
        List<ServerInfo> result = new ArrayList<>();
        if (serverInfos == null || serverInfos.isEmpty()) {
            return result;
        }
        for (ServerInfo serverInfo : serverInfos) {
            String serverName = serverInfo == null ? "" : StrUtil.emptyToDefault(serverInfo.getServerName(), "");
            if (serverName.toLowerCase(Locale.ROOT).contains("gateway")) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "跳过 gateway 服务: " + serverName);
                continue;
            }
            result.add(serverInfo);
        }
        return result;
    }
    
    /**
     * 停止所有服务
     * @param serversToStop 待停止的服务列表
     */
    private void stopServices(List<ServerInfo> serversToStop) {
        // Stops the services concurrently on executorService and waits at most 20 minutes for all
        // tasks. Each task catches its own exceptions and returns false instead. If any task
        // reports false, the services that did stop are started again and a BaseException names
        // the rest, so a normal return means every service reported stopped.
        if (serversToStop == null || serversToStop.isEmpty()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "无服务需要停止。");
            return;
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止 {} 个服务...", serversToStop.size());
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        List<String> serverLabels = new ArrayList<>();

        for (ServerInfo server : serversToStop) {
            // Labels are kept in the same order as futures, so index i later names the service
            // behind futures.get(i).
            serverLabels.add(server.getServerName() + "(" + server.getMachineInfo().getIp() + ")");
            futures.add(CompletableFuture.supplyAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止服务: {} (位于 {})", 
                            server.getServerName(), server.getMachineInfo().getIp());
                    Map<String, Object> requestBody = new HashMap<>();
                    requestBody.put("id", server.getId());
                    // Stop request by server id; a false result is not final, since the check
                    // below can still turn it into true.
                    boolean stopped = ServerAction.getInstance().stopServer(requestBody);
                    // Fixed 10-second pause after every stop call, successful or not, holding a
                    // pool thread the whole time.
                    Thread.sleep(10 * 1000); // 等待10秒
                    // Consulted only when the stop call failed: on a Windows host, a vanished
                    // original process counts as stopped.
                    if (!stopped && confirmLocalWindowsServiceStopped(server)) {
                        stopped = true;
                    }
                    
                    if (stopped) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已停止。", server.getServerName());
                        return true;
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能停止服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "停止服务 {} 时发生异常: {}", 
                            server.getServerName(), e.getMessage());
                }
                return false;
            }, executorService));
        }

        // 等待所有服务停止完成或超时 (20分钟)
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        
        // 设置20分钟超时
        ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        // allOf has no timeout of its own, so a scheduled task fails it after 20 minutes; the stop
        // tasks keep running, only the wait ends.
        ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
            allFutures.completeExceptionally(new TimeoutException("等待服务停止超时"));
        }, 20, TimeUnit.MINUTES);
        
        try {
            // Returns only when every task finished in time; the timeout surfaces as a
            // CompletionException whose cause is the TimeoutException.
            allFutures.join(); // 阻塞直到所有任务完成或发生异常
            timeoutFuture.cancel(false); // 取消超时任务
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                String errorMsg = "等待服务停止超时";
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生超时: {}", cause.getMessage());
                throw new BaseException("500", errorMsg);
            } else {
                String causeMsg = cause == null ? e.getMessage() : cause.getMessage();
                String errorMsg = "等待服务停止时发生错误: " + causeMsg;
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务停止时发生错误: {}", causeMsg);
                throw new BaseException("500", errorMsg);
            }
        } finally {
            // Shuts the timer thread down whether the wait succeeded or threw.
            timeoutExecutor.shutdownNow();
        }
        
        List<String> failedServers = new ArrayList<>();
        List<ServerInfo> stoppedServers = new ArrayList<>();
        // Every future is done at this point, so join only reads its stored result.
        for (int i = 0; i < futures.size(); i++) {
            Boolean stopped = futures.get(i).join();
            if (!Boolean.TRUE.equals(stopped)) {
                failedServers.add(serverLabels.get(i));
            } else {
                stoppedServers.add(serversToStop.get(i));
            }
        }
        if (!failedServers.isEmpty()) {
            String errorMsg = "以下服务未成功停止: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            // Undoes a partial stop by starting again only the services that did stop, before the
            // exception is thrown.
            startServices(stoppedServers);
            throw new BaseException("500", errorMsg);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务已成功停止。");
    }

    /**
     * True only when this host is Windows, the service has a positive pid, its machine is the
     * master, and PowerShell finds no process with that pid. Every other outcome, a failed command
     * included, returns false and leaves the service counted as not stopped.
     */
    private boolean confirmLocalWindowsServiceStopped(ServerInfo serverInfo) {
        if (!SystemUtil.getOsInfo().isWindows()
                || serverInfo == null
                || serverInfo.getPid() == null
                || serverInfo.getPid().intValue() <= 0) {
            return false;
        }
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        if (machineInfo == null || !machineInfoManager.isMasterMonitor(machineInfo.getId())) {
            return false;
        }
        Integer pid = serverInfo.getPid();
        // The script exits 1 when Get-Process finds the pid and 0 when it does not, so a
        // successful command means the old process is gone.
        String command = "powershell -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command "
                + "\"if (Get-Process -Id " + pid + " -ErrorAction SilentlyContinue) { exit 1 } else { exit 0 }\"";
        // Runs in the service's own directory, or the monitor root when that is empty.
        String workDir = StrUtil.emptyToDefault(serverInfo.getServerDir(), ConfigPath.EMONITOR_ROOT_PATH);
        try {
            CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult(command, workDir);
            if (result.isSuccess()) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 原进程 PID {} 已不存在，按已停止处理。", 
                        serverInfo.getServerName(), pid);
                return true;
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 原进程 PID {} 仍存在或检查失败: {}", 
                    serverInfo.getServerName(), pid, result.getOutputTail());
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "检查 Windows 服务进程是否停止失败: "
                    + serverInfo.getServerName() + ", pid=" + pid + ", " + e.getMessage());
        }
        return false;
    }
    
    /**
     * 启动所有服务
     * @param serversToStart 待启动的服务列表
     */
    private List<String> startServices(List<ServerInfo> serversToStart) {
        // Starts the services concurrently and waits at most 10 minutes. Unlike stopServices it
        // never throws for failures or timeouts; it returns the labels of services that did not
        // report success, and an empty list for null or empty input.
        List<String> failedServers = new ArrayList<>();
        if (serversToStart == null || serversToStart.isEmpty()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "无服务需要启动。");
            return failedServers;
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动 {} 个服务...", serversToStart.size());
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        List<String> serverLabels = new ArrayList<>();

        for (ServerInfo server : serversToStart) {
            serverLabels.add(server.getServerName() + "(" + server.getMachineInfo().getIp() + ")");
            // Same pattern as the stop tasks: exceptions become false, and each task holds its
            // thread for 10 extra seconds.
            futures.add(CompletableFuture.supplyAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动服务: {} (位于 {})", 
                            server.getServerName(), server.getMachineInfo().getIp());
                    
                    // 创建请求体
                    HashMap<String, Object> requestBody = new HashMap<>();
                    requestBody.put("id", server.getId());
                    
                    // Start request by server id; only a true result counts, with no fallback
                    // check as in stopping.
                    boolean started = ServerAction.getInstance().startServer(requestBody);
                    Thread.sleep(10 * 1000); // 等待10秒
                    if (started) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已启动。", server.getServerName());
                        return true;
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能启动服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "启动服务 {} 时发生异常: {}", 
                            server.getServerName(), e.getMessage());
                }
                return false;
            }, executorService));
        }

        // 等待所有服务启动完成或超时 (10分钟)
        try {
            // Waiting mirrors stopServices, but timeouts and other errors are only logged and
            // every future is inspected afterwards.
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            
            // 设置10分钟超时
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            // Fails only the combined future after 10 minutes; unfinished start tasks keep running
            // in the pool.
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务启动超时"));
            }, 10, TimeUnit.MINUTES);
            
            try {
                allFutures.join(); // 阻塞直到所有任务完成或发生异常
                timeoutFuture.cancel(false); // 取消超时任务
            } finally {
                timeoutExecutor.shutdownNow();
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务启动操作已完成。");
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "等待服务启动时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }

        // After a timeout some futures may still be running; those, and any that returned false or
        // failed, are reported. getNow is reached only for finished futures because isDone is
        // checked first.
        for (int i = 0; i < futures.size(); i++) {
            CompletableFuture<Boolean> future = futures.get(i);
            if (!future.isDone() || future.isCompletedExceptionally() || !Boolean.TRUE.equals(future.getNow(false))) {
                failedServers.add(serverLabels.get(i));
            }
        }
        if (!failedServers.isEmpty()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "以下服务未成功启动: " + String.join(", ", failedServers));
        }
        return failedServers;
    }

    /**
     * Upgrades one Windows service in place, in a fixed order. The service is stopped, soffice.exe
     * processes killed and a handle release attempted before any copy. The backup is taken before
     * anything is replaced, and the port and old service.bat are read from it only after the new
     * directories are in place. Any exception triggers restore from the backup and is rethrown as
     * BaseException, and the scratch folder is removed either way.
     */
    private void handleLocalWindowsUpgrade(String tomcatFile, String targetId, ServerInfo serverInfo,
                                           String backupTimestamp, String logPrefix, String installPath,
                                           String parentPath, String dirName) {
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始执行 Windows Tomcat 升级 " + dirName);
        if (!FileUtil.exist(installPath)) {
            String errorMsg = logPrefix + "安装路径不存在: " + installPath;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        String serviceName = resolveWindowsServiceName(serverInfo, installPath, logPrefix);
        // Recorded before stopping, so ensureWindowsServiceRegistered can tell a service to
        // reconfigure from one to register anew.
        boolean serviceExisted = windowsServiceExists(serviceName, installPath);
        // Scratch area parentPath/tomcat-update-win-<timestamp>/<dirName>; per-service subfolders
        // let services under one parent share the timestamp folder.
        String workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp + File.separator + dirName;
        File backupDir = null;
        try {
            // Throws when the service cannot be stopped in time; backupDir is still null then, so
            // the rollback only logs and nothing is restored.
            stopWindowsService(serviceName, installPath, logPrefix);
            // Kills every soffice.exe on the host, not only those under this install.
            terminateSofficeProcesses(installPath, logPrefix);
            try {
                // The release result is only logged and an exception from it is swallowed, so the
                // upgrade proceeds even if files are still held.
                boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
                LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, logPrefix + "调用 Handle 工具释放句柄异常: {}", e.getMessage());
            }
            // A copy, unlike the move on other hosts: installPath keeps its files, and the later
            // steps read the old port and service.bat from this backup.
            backupDir = backupWindowsTomcatDir(installPath, backupTimestamp, logPrefix, targetId);
            File packageRoot = extractWindowsTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
            File tomcatSourceDir = resolveWindowsTomcatSource(packageRoot, workDir, logPrefix, targetId);
            copyWindowsTomcatSource(tomcatSourceDir, new File(installPath), logPrefix, targetId);
            // The backed-up server.xml is tried first; only when it yields nothing is the service
            // record's serverport used, which must still pass the 20000-65535 check in
            // replaceWindowsServerXmlPort.
            String port = readWindowsServerPort(new File(backupDir, "conf"));
            if (StrUtil.isBlank(port)) {
                port = StrUtil.emptyToDefault(serverInfo.getServerport(), "");
            }
            replaceWindowsServerXmlPort(new File(installPath, "conf" + File.separator + "server.xml"), port, logPrefix);
            updateWindowsServiceBat(new File(installPath), new File(backupDir, "bin"), serviceName, logPrefix, targetId);
            // Last step; reconfigures the service that existed before or registers a new one from
            // the updated service.bat.
            ensureWindowsServiceRegistered(serviceName, installPath, serviceExisted, logPrefix, targetId);
        } catch (Exception e) {
            // Restores from backupDir when it exists; if the restore itself fails, its
            // BaseException, carrying both messages, leaves here instead of the original
            // exception.
            rollbackWindowsTomcatUpgrade(installPath, backupDir, serviceName, logPrefix, targetId, e);
            if (e instanceof BaseException) {
                throw (BaseException) e;
            }
            throw new BaseException("500", e.getMessage(), e);
        } finally {
            // Runs on success and failure alike; cleanup errors are only logged.
            cleanWindowsUpgradeWorkDir(workDir, logPrefix);
        }
    }

    /**
     * Returns the first candidate service that exists, except that TomcatN names count only when
     * sc qc shows a binary path inside installPath, so a stock Tomcat service of another install
     * is not picked up. When none exists, the first candidate becomes the name to register.
     */
    private String resolveWindowsServiceName(ServerInfo serverInfo, String installPath, String logPrefix) {
        List<String> candidates = buildWindowsServiceNameCandidates(serverInfo, installPath);
        for (String candidate : candidates) {
            if (windowsServiceExists(candidate, installPath)) {
                if (isDefaultTomcatServiceName(candidate)
                        && !windowsServiceBinaryPathMatches(candidate, installPath, logPrefix)) {
                    LoggerUtil.writeInfoLog(logPrefix + "跳过默认 Tomcat 服务名，服务路径不匹配: " + candidate);
                    continue;
                }
                LoggerUtil.writeInfoLog(logPrefix + "识别到 Windows 服务名: " + candidate);
                return candidate;
            }
        }
        String fallback = candidates.isEmpty()
                ? "weaver_" + normalizeWindowsServerName(serverInfo.getServerName())
                : candidates.get(0);
        LoggerUtil.writeInfoLog(logPrefix + "未查询到已有 Windows 服务，使用服务名: " + fallback);
        return fallback;
    }

    /**
     * Builds the ordered, de-duplicated candidate list. For server name demo-service in directory
     * tomcatA it is weaver_demo, weaver_tomcata, weaver_demo-service, Tomcat10, Tomcat9, Tomcat8;
     * the three mapped names, when they apply, come first. Exact duplicates keep their first
     * position, while names differing only in case stay as separate entries.
     */
    private List<String> buildWindowsServiceNameCandidates(ServerInfo serverInfo, String installPath) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String serverName = serverInfo == null ? "" : serverInfo.getServerName();
        String dirName = new File(StrUtil.emptyToDefault(installPath, "")).getName();
        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(serverName));
        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(dirName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(serverName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(dirName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + StrUtil.emptyToDefault(serverName, ""));
        addWindowsServiceNameCandidate(candidates, "Tomcat10");
        addWindowsServiceNameCandidate(candidates, "Tomcat9");
        addWindowsServiceNameCandidate(candidates, "Tomcat8");
        return new ArrayList<>(candidates);
    }

    /**
     * Skips blank names and names ending in an underscore, which is what the weaver_ prefix plus
     * an empty server or directory name produces.
     */
    private void addWindowsServiceNameCandidate(Set<String> candidates, String serviceName) {
        if (StrUtil.isNotBlank(serviceName) && !serviceName.endsWith("_")) {
            candidates.add(serviceName);
        }
    }

    /**
     * Maps three known normalised names to fixed service names placed ahead of the generic ones;
     * anything else returns an empty string, which the caller discards.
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

    /**
     * Trims, drops one trailing -service in any case and lowercases: ' Demo-Service ' becomes
     * demo, and null becomes an empty string.
     */
    private String normalizeWindowsServerName(String name) {
        String normalized = StrUtil.emptyToDefault(name, "").trim();
        if (StrUtil.endWithIgnoreCase(normalized, "-service")) {
            normalized = normalized.substring(0, normalized.length() - "-service".length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Whole-string, case-insensitive match: Tomcat9 and tomcat10 match, while Tomcat and Tomcat9x
     * do not.
     */
    private boolean isDefaultTomcatServiceName(String serviceName) {
        return StrUtil.emptyToDefault(serviceName, "").matches("(?i)tomcat\\d+");
    }

    /**
     * Looks for the normalised install path inside any line of the sc qc output, which covers the
     * binary path whether it is quoted or written with forward slashes; a failed query counts as
     * no match.
     */
    private boolean windowsServiceBinaryPathMatches(String serviceName, String installPath, String logPrefix) {
        try {
            List<String> outputLines = execWindowsDirectCommandChecked(new File(installPath), "sc.exe", "qc", serviceName);
            String normalizedInstallPath = normalizeWindowsPathForCompare(new File(installPath).getAbsolutePath());
            for (String line : outputLines) {
                String normalizedLine = normalizeWindowsPathForCompare(line);
                if (normalizedLine.contains(normalizedInstallPath)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务路径失败: " + serviceName + ", " + e.getMessage());
            return false;
        }
    }

    /**
     * Makes paths comparable by removing double quotes, turning slashes into backslashes and
     * lowercasing; null becomes an empty string.
     */
    private String normalizeWindowsPathForCompare(String value) {
        return StrUtil.emptyToDefault(value, "")
                .replace("\"", "")
                .replace('/', '\\')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Existence means sc query exited with code 0; any non-zero exit or launch failure is logged
     * and read as absent, so a query failing for other reasons also reports false.
     */
    private boolean windowsServiceExists(String serviceName, String workDir) {
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }
        try {
            execWindowsDirectCommandChecked(new File(workDir), "sc.exe", "query", serviceName);
            return true;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "查询 Windows 服务失败: " + serviceName + ", " + e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing for a missing or already stopped service. Otherwise sc stop is sent without
     * reading its result and the poll decides. Every failure, the poll's timeout included, is
     * rethrown as a new BaseException with the stop-failed prefix.
     */
    private void stopWindowsService(String serviceName, String workDir, String logPrefix) {
        try {
            if (!windowsServiceExists(serviceName, workDir)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
                return;
            }
            List<String> queryResult = CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", new String[]{"query", serviceName});
            if (isWindowsServiceStopped(queryResult)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已处于停止状态: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "停止 Windows 服务: " + serviceName);
            File workDirFile = new File(workDir);
            CommandUtil.execDirectCommand(workDirFile, null, "sc.exe", new String[]{"stop", serviceName});
            waitWindowsServiceStopped(serviceName, workDir, logPrefix);
        } catch (Exception e) {
            String errorMsg = logPrefix + "停止 Windows 服务失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Polls sc query up to 90 times with a 1-second sleep in between, so it gives up after about
     * 90 seconds plus query time; query errors are logged and count as not stopped yet.
     */
    private void waitWindowsServiceStopped(String serviceName, String workDir, String logPrefix) {
        for (int i = 1; i <= 90; i++) {
            try {
                List<String> outputLines = CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", new String[]{"query", serviceName});
                if (isWindowsServiceStopped(outputLines)) {
                    LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已停止: " + serviceName);
                    return;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务停止状态失败: " + serviceName + ", " + e.getMessage());
            }
            sleepQuietly(1000);
        }
        throw new BaseException("500", logPrefix + "等待 Windows 服务停止超时: " + serviceName);
    }

    /**
     * Stopped when a line contains STOPPED or a STATE code of exactly 1: 'STATE : 1 STOPPED'
     * qualifies, 'STATE : 4 RUNNING' does not, and 'STATE : 10' fails the word boundary. Null
     * output is not stopped.
     */
    private boolean isWindowsServiceStopped(List<String> outputLines) {
        if (outputLines == null) {
            return false;
        }
        for (String line : outputLines) {
            String normalized = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
            if (normalized.contains("STOPPED") || normalized.matches(".*STATE\\s*:\\s*1\\b.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forcibly ends soffice.exe; a non-success result, which includes having no such process, is
     * only logged, and a 2-second pause follows before files are touched.
     */
    private void terminateSofficeProcesses(String workDir, String logPrefix) {
        try {
            CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult("taskkill /F /IM soffice.exe", workDir);
            if (result.isSuccess()) {
                LoggerUtil.writeInfoLog(logPrefix + "已强制停止 soffice.exe 进程");
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "未发现需要停止的 soffice.exe 进程");
            }
            sleepQuietly(2000);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "强制停止 soffice.exe 进程失败，继续升级: " + e.getMessage());
        }
    }

    /**
     * Copies the whole install into parentPath/tomcat-update-bak/<timestamp>/<dirName>,
     * overwriting files already there, and returns that folder. A failure aborts before anything
     * is replaced, while the caller's backupDir is still null.
     */
    private File backupWindowsTomcatDir(String installPath, String backupTimestamp, String logPrefix, String targetId) {
        File installDir = new File(installPath);
        String parentPath = FileUtil.getParent(installPath, 1);
        String dirName = installDir.getName();
        File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
        File backupDir = new File(backupTimestampDir, dirName);
        try {
            FileUtil.mkdir(backupDir);
            FileUtil.copyContent(installDir, backupDir, true);
            LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + backupDir.getAbsolutePath());
            return backupDir;
        } catch (Exception e) {
            String errorMsg = logPrefix + "服务备份失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Clears workDir first so leftovers cannot mix with this extraction, then unzips into
     * workDir/package and returns that folder.
     */
    private File extractWindowsTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");
        try {
            FileUtil.del(workDirFile);
            FileUtil.mkdir(packageRoot);
            ZipUtil.unzip(tomcatFile, packageRoot.getAbsolutePath());
            LoggerUtil.writeInfoLog(logPrefix + "解压 Windows Tomcat 包完成，目录: " + packageRoot.getAbsolutePath());
            return packageRoot;
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 Windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Wraps findTomcatHome and turns a missing Tomcat home into a reported 500 error.
     */
    private File resolveWindowsTomcatSource(File packageRoot, String workDir, String logPrefix, String targetId) {
        File tomcatHome = findTomcatHome(packageRoot);
        if (tomcatHome == null) {
            String errorMsg = logPrefix + "未找到有效 Tomcat 目录，缺少 bin/service.bat 或 conf/server.xml";
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 模板目录: " + tomcatHome.getAbsolutePath());
        return tomcatHome;
    }

    /**
     * Searches the root itself, then direct children whose name starts with apache-tomcat, then
     * every child depth-first. Children follow File.listFiles order, which is unspecified, so with
     * two homes either may be chosen. A zip whose top folder is apache-tomcat-x is found at the
     * second step.
     */
    private File findTomcatHome(File root) {
        if (root == null || !root.exists()) {
            return null;
        }
        if (isTomcatHome(root)) {
            return root;
        }
        File[] children = root.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (StrUtil.startWithIgnoreCase(child.getName(), "apache-tomcat") && isTomcatHome(child)) {
                return child;
            }
        }
        for (File child : children) {
            File found = findTomcatHome(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A Tomcat home here needs bin/service.bat and conf/server.xml to exist and lib to be a
     * directory.
     */
    private boolean isTomcatHome(File dir) {
        return new File(dir, "bin" + File.separator + "service.bat").exists()
                && new File(dir, "conf" + File.separator + "server.xml").exists()
                && new File(dir, "lib").isDirectory();
    }

    /**
     * For bin, conf, work and lib in turn, the installed folder is deleted and the package's
     * folder copied into installDir in its place. A missing source folder or a copy failure throws
     * at once, leaving the folders already replaced, which the caller's rollback restores from the
     * backup.
     */
    private void copyWindowsTomcatSource(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
        FileUtil.mkdir(installDir);
        for (String dirName : WINDOWS_TOMCAT_REPLACE_DIRS) {
            File source = new File(tomcatSourceDir, dirName);
            File target = new File(installDir, dirName);
            if (!source.exists() || !source.isDirectory()) {
                String errorMsg = logPrefix + "Tomcat 模板目录缺少 " + dirName + ": " + source.getAbsolutePath();
                LoggerUtil.writeInfoLog(errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
            try {
                // Deleting first keeps files that exist only in the old version from surviving
                // next to the new ones.
                FileUtil.del(target);
                FileUtil.copy(source, installDir, true);
                LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 目录替换完成: " + String.join(", ", WINDOWS_TOMCAT_REPLACE_DIRS));
    }

    /**
     * Without a backup there is nothing to restore, so the method only logs and returns, letting
     * the caller rethrow the upgrade error. Otherwise the four directories and the Windows service
     * are restored, and a restore failure throws a BaseException combining both messages.
     */
    private void rollbackWindowsTomcatUpgrade(String installPath, File backupDir, String serviceName,
                                              String logPrefix, String targetId, Exception upgradeException) {
        if (backupDir == null || !backupDir.exists()) {
            LoggerUtil.writeInfoLog(logPrefix + "未生成有效备份，无法执行回滚: "
                    + (upgradeException == null ? "" : upgradeException.getMessage()));
            return;
        }
        String rollbackMsg = logPrefix + "升级失败，开始按备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(rollbackMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + rollbackMsg);
        try {
            restoreWindowsTomcatDirs(installPath, backupDir, logPrefix);
            restoreWindowsServiceIfNeeded(serviceName, installPath, logPrefix, targetId);
            String successMsg = logPrefix + "回滚完成";
            LoggerUtil.writeInfoLog(successMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + successMsg);
        } catch (Exception rollbackException) {
            String errorMsg = logPrefix + "回滚失败: " + rollbackException.getMessage();
            LoggerUtil.writeErrorLog(rollbackException, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", (upgradeException == null ? "升级失败" : upgradeException.getMessage()) + "；" + errorMsg);
        }
    }

    /**
     * Each of the four folders is deleted and then copied back from the backup; a folder absent
     * from the backup stays absent in the install.
     */
    private void restoreWindowsTomcatDirs(String installPath, File backupDir, String logPrefix) {
        File installDir = new File(installPath);
        FileUtil.mkdir(installDir);
        for (String dirName : WINDOWS_TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            File targetItem = new File(installDir, dirName);
            FileUtil.del(targetItem);
            if (backupItem.exists()) {
                FileUtil.copy(backupItem, installDir, true);
                LoggerUtil.writeInfoLog(logPrefix + "回滚 Tomcat 目录完成: " + dirName);
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "备份中不存在目录，回滚后保持缺失: " + dirName);
            }
        }
    }

    /**
     * A missing service is registered again from the restored service.bat; an existing one gets
     * its binary path and automatic start set back to this bin folder.
     */
    private void restoreWindowsServiceIfNeeded(String serviceName, String installPath, String logPrefix, String targetId) {
        if (!windowsServiceExists(serviceName, installPath)) {
            registerWindowsService(serviceName, installPath, logPrefix, targetId);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务缺失，已重新注册: " + serviceName);
            return;
        }
        File binDir = new File(installPath, "bin");
        updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
        updateWindowsServiceStartup(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务存在，已恢复服务可执行路径: " + serviceName);
    }

    /**
     * Deletes this service's scratch folder, then the shared tomcat-update-win-<timestamp> parent
     * only once it is empty, so other services of the same run keep theirs.
     */
    private void cleanWindowsUpgradeWorkDir(String workDir, String logPrefix) {
        if (StrUtil.isBlank(workDir)) {
            return;
        }
        try {
            File workDirFile = new File(workDir);
            File workRoot = workDirFile.getParentFile();
            FileUtil.del(workDirFile);
            if (workRoot != null && workRoot.isDirectory()) {
                File[] files = workRoot.listFiles();
                if (files == null || files.length == 0) {
                    FileUtil.del(workRoot);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已清理 Windows Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理 Windows Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    /**
     * Finds the old port: the first Connector with both URIEncoding and a port in 20000-65535,
     * read through DOM with DOCTYPE and external entities disabled. When parsing fails or no
     * connector qualifies, the raw text is scanned with regexes; an empty string means nothing was
     * found.
     */
    private String readWindowsServerPort(File confBackupDir) {
        if (confBackupDir == null) {
            return "";
        }
        File serverXml = new File(confBackupDir, "server.xml");
        if (!serverXml.exists()) {
            return "";
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (connector.hasAttribute("URIEncoding") && connector.hasAttribute("port")) {
                    String port = connector.getAttribute("port");
                    if (isValidWindowsServicePort(port)) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "从备份 server.xml 读取端口: " + port);
                        return port;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "解析备份 server.xml 端口失败: " + e.getMessage());
        }
        String portByText = readWindowsServerPortByText(serverXml);
        if (StrUtil.isNotBlank(portByText)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "从备份 server.xml 文本读取端口: " + portByText);
            return portByText;
        }
        return "";
    }

    /**
     * Two patterns, for port before and after URIEncoding inside one Connector tag; [^>]* keeps
     * each match within a single tag. Only the first match of each pattern is checked, so an
     * out-of-range first hit is not followed by later ones.
     */
    private String readWindowsServerPortByText(File serverXml) {
        try {
            String content = new String(java.nio.file.Files.readAllBytes(serverXml.toPath()), Charset.defaultCharset());
            Pattern portBeforeEncoding = Pattern.compile("<Connector[^>]*port\\s*=\\s*\"(\\d+)\"[^>]*URIEncoding",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = portBeforeEncoding.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
            Pattern encodingBeforePort = Pattern.compile("<Connector[^>]*URIEncoding[^>]*port\\s*=\\s*\"(\\d+)\"",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            matcher = encodingBeforePort.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "按文本解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * Digits only and 20000 to 65535 inclusive: 20000 passes, 19999 and 8080 fail, and a digit
     * string too long for int fails through the caught NumberFormatException.
     */
    private boolean isValidWindowsServicePort(String port) {
        if (StrUtil.isBlank(port) || !port.matches("\\d+")) {
            return false;
        }
        try {
            int portNum = Integer.parseInt(port);
            return portNum >= 20000 && portNum <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewrites the connector port in the new server.xml, reading and writing with the default
     * charset. Blank or out-of-range ports and a missing file abort, and text left unchanged by
     * every pattern counts as no connector found. BaseExceptions raised here pass through as they
     * are; other errors are wrapped.
     */
    private void replaceWindowsServerXmlPort(File serverXml, String port, String logPrefix) {
        if (StrUtil.isBlank(port)) {
            throw new BaseException("500", logPrefix + "未获取到有效端口，停止 Windows Tomcat 升级");
        }
        if (!isValidWindowsServicePort(port)) {
            throw new BaseException("500", logPrefix + "端口不满足 Windows 升级脚本规则，停止 Windows Tomcat 升级: " + port);
        }
        if (!serverXml.exists()) {
            throw new BaseException("500", logPrefix + "新的 server.xml 不存在，停止 Windows Tomcat 升级: " + serverXml.getAbsolutePath());
        }
        try {
            Charset charset = Charset.defaultCharset();
            String content = new String(java.nio.file.Files.readAllBytes(serverXml.toPath()), charset);
            String replaced = replaceWindowsConnectorPort(content, port);
            if (content.equals(replaced)) {
                throw new BaseException("500", logPrefix + "未找到可替换的 Connector 端口，停止 Windows Tomcat 升级");
            }
            java.nio.file.Files.write(serverXml.toPath(), replaced.getBytes(charset));
            LoggerUtil.writeInfoLog(logPrefix + "server.xml 端口替换完成，目标端口: " + port);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = logPrefix + "替换 server.xml 端口失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Tries four patterns in order and keeps the first that changes the text: the port of a
     * Connector that also has URIEncoding, a Connector port of 85, then 6666, and finally any
     * Connector port. Exactly one occurrence is replaced, and \b before port keeps attributes such
     * as redirectPort from matching.
     */
    private String replaceWindowsConnectorPort(String content, String port) {
        // For example, with 20080 the tag <Connector port="85" protocol="HTTP/1.1"
        // URIEncoding="UTF-8"/> already matches here and becomes port="20080".
        String replaced = replaceFirstRegex(content, Pattern.compile(
                "(?is)(<Connector\\b(?=[^>]*\\bURIEncoding\\b)[^>]*\\bport\\s*=\\s*\")\\d+(\")"), port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        replaced = replaceFirstRegex(content, Pattern.compile(
                "(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")" + Pattern.quote(WINDOWS_TOMCAT_TEMPLATE_PORT) + "(\")"), port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        replaced = replaceFirstRegex(content, Pattern.compile(
                "(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")" + Pattern.quote(WINDOWS_TOMCAT_LEGACY_TEMPLATE_PORT) + "(\")"), port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        return replaceFirstRegex(content, Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")\\d+(\")"), port);
    }

    /**
     * Replaces only the first match, keeping capture groups 1 and 2 around the new digits;
     * quoteReplacement stops $ or backslashes in the kept text from being read as group
     * references. No match returns content itself, which callers detect with equals.
     */
    private String replaceFirstRegex(String content, Pattern pattern, String port) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        StringBuffer buffer = new StringBuffer();
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1) + port + matcher.group(2)));
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void updateWindowsServiceBat(File installDir, File binBackupDir, String serviceName,
                                         String logPrefix, String targetId) {
        if (binBackupDir == null) {
            String errorMsg = logPrefix + "未找到 bin 备份目录，停止 Windows Tomcat 升级";
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        File oldServiceBat = new File(binBackupDir, "service.bat");
        File newServiceBat = new File(installDir, "bin" + File.separator + "service.bat");
        if (!oldServiceBat.exists()) {
            String errorMsg = logPrefix + "旧 service.bat 不存在，停止 Windows Tomcat 升级: " + oldServiceBat.getAbsolutePath();
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        if (!newServiceBat.exists()) {
            String errorMsg = logPrefix + "新 service.bat 不存在: " + newServiceBat.getAbsolutePath();
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        try {
            Map<String, String> oldConfig = parseWindowsServiceBat(oldServiceBat);
            Map<String, Object> registryConfig = readWindowsServiceRegistryConfig(serviceName);
            mergeWindowsRegistryConfig(oldConfig, registryConfig);
            List<String> configLines = buildWindowsServiceBatConfigLines(oldConfig);
            List<String> newLines = Files.readAllLines(newServiceBat.toPath(), Charset.defaultCharset());
            List<String> finalLines = insertAfterEchoOff(newLines, configLines);
            finalLines = applyWindowsServiceBatOptions9(finalLines, registryConfig);
            Files.write(newServiceBat.toPath(), finalLines, Charset.defaultCharset());
            LoggerUtil.writeInfoLog(logPrefix + "service.bat 参数迁移完成，JAVA_HOME="
                    + StrUtil.emptyToDefault(oldConfig.get("JAVA_HOME"), "未设置"));
        } catch (Exception e) {
            String errorMsg = logPrefix + "更新 service.bat 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Reads JavaHome, JvmMs, JvmMx and the multi-line Options and Options9 values of the service.
     * HKLM\SOFTWARE is tried before WOW6432Node, the first path yielding any value is returned
     * whole without merging, and no values give an empty map.
     */
    private Map<String, Object> readWindowsServiceRegistryConfig(String serviceName) {
        Map<String, Object> config = new HashMap<>();
        for (String regeditPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            Map<String, Object> current = new HashMap<>();
            try {
                List<String> options = WinRegUtil.queryVLine(regeditPath, "Options");
                if (options != null && !options.isEmpty()) {
                    current.put("Options", options);
                }
                List<String> options9 = WinRegUtil.queryVLine(regeditPath, "Options9");
                if (options9 != null && !options9.isEmpty()) {
                    current.put("Options9", options9);
                }
                putRegistryString(current, "JAVA_HOME", WinRegUtil.queryV(regeditPath, "JavaHome"));
                putRegistryString(current, "JvmMs", WinRegUtil.queryV(regeditPath, "JvmMs"));
                putRegistryString(current, "JvmMx", WinRegUtil.queryV(regeditPath, "JvmMx"));
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "读取 Windows service 注册表 Java 配置失败: " + regeditPath
                        + ", " + e.getMessage());
            }
            if (!current.isEmpty()) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "读取 Windows service 注册表 Java 配置成功: " + regeditPath);
                return current;
            }
        }
        return config;
    }

    /**
     * The service name is part of the key path, so it must match the name the service was
     * installed under.
     */
    private List<String> buildWindowsServiceJavaRegistryPaths(String serviceName) {
        List<String> paths = new ArrayList<>();
        String suffix = "\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
        paths.add("HKLM\\SOFTWARE" + suffix);
        paths.add("HKLM\\SOFTWARE\\WOW6432Node" + suffix);
        return paths;
    }

    private void putRegistryString(Map<String, Object> config, String key, String value) {
        if (StrUtil.isNotBlank(value)) {
            config.put(key, value);
        }
    }

    /**
     * Registry values win: JAVA_HOME, JvmMs and JvmMx replace the bat's when non-blank, and
     * Options lines are joined with ';' into JvmArgs, so [-Xss1m, -Dx=1] becomes -Xss1m;-Dx=1. The
     * unchecked casts hold because readWindowsServiceRegistryConfig stores strings and lists under
     * exactly these keys.
     */
    private void mergeWindowsRegistryConfig(Map<String, String> oldConfig, Map<String, Object> registryConfig) {
        putConfigIfNotBlank(oldConfig, "JAVA_HOME", (String) registryConfig.get("JAVA_HOME"));
        putConfigIfNotBlank(oldConfig, "JvmMs", (String) registryConfig.get("JvmMs"));
        putConfigIfNotBlank(oldConfig, "JvmMx", (String) registryConfig.get("JvmMx"));
        List<String> options = (List<String>) registryConfig.get("Options");
        if (options != null && !options.isEmpty()) {
            oldConfig.put("JvmArgs", String.join(";", options));
        }
    }

    private void putConfigIfNotBlank(Map<String, String> config, String key, String value) {
        if (StrUtil.isNotBlank(value)) {
            config.put(key, value);
        }
    }

    /**
     * Rewrites the first line containing --JvmOptions9 with the registry's Options9 entries,
     * trimmed and joined with '#'. The text before the option and a trailing caret are kept, so '
     * --JvmOptions9 "x" ^' becomes '  --JvmOptions9 "a#b" ^'. No Options9 values, or no such line,
     * leaves the lines unchanged.
     */
    private List<String> applyWindowsServiceBatOptions9(List<String> lines, Map<String, Object> registryConfig) {
        List<String> options9 = (List<String>) registryConfig.get("Options9");
        List<String> cleaned = new ArrayList<>();
        if (options9 != null) {
            for (String option : options9) {
                if (StrUtil.isNotBlank(option)) {
                    cleaned.add(option.trim());
                }
            }
        }
        if (cleaned.isEmpty()) {
            return lines;
        }
        String joinedOptions9 = String.join("#", cleaned);
        List<String> finalLines = new ArrayList<>();
        boolean replaced = false;
        for (String line : lines) {
            if (!replaced && line.contains("--JvmOptions9")) {
                String suffix = line.trim().endsWith("^") ? " ^" : "";
                String prefix = line.substring(0, line.indexOf("--JvmOptions9"));
                finalLines.add(prefix + "--JvmOptions9 \"" + joinedOptions9 + "\"" + suffix);
                replaced = true;
            } else {
                finalLines.add(line);
            }
        }
        return finalLines;
    }

    private Map<String, String> parseWindowsServiceBat(File serviceBat) throws Exception {
        Map<String, String> config = new HashMap<>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean headerConfigBlock = false;
        for (String line : lines) {
            if (!headerConfigBlock) {
                // Lines up to and including @echo off, in any case, are never read as
                // configuration.
                if (line.trim().matches("(?i)@echo\\s+off")) {
                    headerConfigBlock = true;
                }
                continue;
            }
            if (StrUtil.isBlank(line)) {
                continue;
            }
            String key = readBatSetName(line);
            if (!isWindowsServiceBatConfigKey(key)) {
                break;
            }
            putSetValue(config, line, key);
        }
        for (String line : lines) {
            String key = readBatSetName(line);
            if (isFallbackWindowsServiceBatConfigKey(key)
                    && !containsWindowsServiceBatConfigKey(config, key)) {
                putSetValue(config, line, key);
            }
        }
        return config;
    }

    /**
     * Case-insensitive membership test against the six header keys; blank or null keys are
     * rejected.
     */
    private boolean isWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return false;
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFallbackWindowsServiceBatConfigKey(String key) {
        return "JvmMx".equalsIgnoreCase(key)
                || "JvmMs".equalsIgnoreCase(key)
                || "JAVA_HOME".equalsIgnoreCase(key)
                || "JvmArgs".equalsIgnoreCase(key);
    }

    private boolean containsWindowsServiceBatConfigKey(Map<String, String> config, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        return StrUtil.isNotBlank(canonicalKey) && config.containsKey(canonicalKey);
    }

    /**
     * Returns the canonical spelling for one of the six keys, the key unchanged for any other
     * name, and an empty string for blank input.
     */
    private String canonicalWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return configKey;
            }
        }
        return key;
    }

    private void putSetValue(Map<String, String> config, String line, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        String value = readBatSetValue(line, canonicalKey);
        if (value != null) {
            config.put(canonicalKey, value);
        }
    }

    /**
     * Trimmed text after the first '=' when the line sets this key in any case, otherwise null.
     * For set "JAVA_HOME=C:\jdk" and key JAVA_HOME it yields C:\jdk, and a value containing '='
     * keeps everything after the first one.
     */
    private String readBatSetValue(String line, String key) {
        String name = readBatSetName(line);
        if (!key.equalsIgnoreCase(StrUtil.emptyToDefault(name, ""))) {
            return null;
        }
        String body = normalizeBatSetBody(line);
        int eqIndex = body.indexOf('=');
        return body.substring(eqIndex + 1).trim();
    }

    /**
     * Name part of a set line, trimmed; null for lines that are not set commands or have no '='.
     */
    private String readBatSetName(String line) {
        String body = normalizeBatSetBody(line);
        if (body == null) {
            return null;
        }
        int eqIndex = body.indexOf('=');
        if (eqIndex < 0) {
            return null;
        }
        return body.substring(0, eqIndex).trim();
    }

    /**
     * Accepts lines starting with 'set ' in any case and drops that word plus one pair of
     * surrounding quotes, so '  SET "A=b"' gives A=b; any other line gives null.
     */
    private String normalizeBatSetBody(String line) {
        String trimmed = line == null ? "" : line.trim();
        if (!StrUtil.startWithIgnoreCase(trimmed, "set ")) {
            return null;
        }
        String body = trimmed.substring(3).trim();
        if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) {
            body = body.substring(1, body.length() - 1);
        }
        return body;
    }

    /**
     * Emits unquoted set lines in a fixed order, JvmMx through JvmArgs, only for non-blank values.
     */
    private List<String> buildWindowsServiceBatConfigLines(Map<String, String> oldConfig) {
        List<String> configLines = new ArrayList<>();
        addBatConfigLine(configLines, "JvmMx", oldConfig.get("JvmMx"));
        addBatConfigLine(configLines, "JvmMs", oldConfig.get("JvmMs"));
        addBatConfigLine(configLines, "CATALINA_BASE", oldConfig.get("CATALINA_BASE"));
        addBatConfigLine(configLines, "CATALINA_HOME", oldConfig.get("CATALINA_HOME"));
        addBatConfigLine(configLines, "JAVA_HOME", oldConfig.get("JAVA_HOME"));
        addBatConfigLine(configLines, "JvmArgs", oldConfig.get("JvmArgs"));
        return configLines;
    }

    private void addBatConfigLine(List<String> lines, String key, String value) {
        if (StrUtil.isNotBlank(value)) {
            lines.add("set " + key + "=" + value);
        }
    }

    private List<String> insertAfterEchoOff(List<String> originalLines, List<String> configLines) {
        List<String> finalLines = new ArrayList<>();
        Set<String> overrideKeys = collectBatConfigKeys(configLines);
        boolean inserted = false;
        for (String line : originalLines) {
            if (!inserted && line.trim().matches("(?i)@echo\\s+off")) {
                finalLines.add(line);
                finalLines.addAll(configLines);
                inserted = true;
                continue;
            }
            if (isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                continue;
            }
            finalLines.add(line);
        }
        if (!inserted) {
            finalLines = new ArrayList<>(configLines);
            for (String line : originalLines) {
                if (!isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                    finalLines.add(line);
                }
            }
        }
        return finalLines;
    }

    private Set<String> collectBatConfigKeys(List<String> configLines) {
        Set<String> keys = new HashSet<>();
        for (String line : configLines) {
            String name = readBatSetName(line);
            if (StrUtil.isNotBlank(name)) {
                keys.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return keys;
    }

    /**
     * True when the line sets one of the six keys and that key, lowercased, is among the keys
     * being written.
     */
    private boolean isManagedWindowsServiceBatConfigLine(String line, Set<String> overrideKeys) {
        if (overrideKeys == null || overrideKeys.isEmpty()) {
            return false;
        }
        for (String key : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (overrideKeys.contains(key.toLowerCase(Locale.ROOT))
                    && readBatSetValue(line, key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the new service.bat's install options onto the existing service with //US//, so the
     * service object and its account remain. Each option becomes --Key value, or --Key= when
     * blank, and the result is read back and checked. Any failure, a mismatch included, becomes a
     * 500 error; nothing is sent when no options were parsed.
     */
    private void syncWindowsServiceTemplateParameters(String serviceName, File binDir, String logPrefix) {
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            throw new BaseException("500", "service.bat 不存在，无法同步 Windows 服务模板参数: " + serviceBat.getAbsolutePath());
        }
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new BaseException("500", "未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        try {
            Map<String, String> parameters = parseWindowsServiceInstallParameters(serviceBat, serviceName, binDir, serviceExecutable);
            if (parameters.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未解析到可同步的 Windows 服务模板参数，跳过: " + serviceName);
                return;
            }
            List<String> args = new ArrayList<>();
            args.add("//US//" + serviceName);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (StrUtil.isBlank(entry.getValue())) {
                    args.add("--" + entry.getKey() + "=");
                    continue;
                }
                args.add("--" + entry.getKey());
                args.add(entry.getValue());
            }
            execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), args.toArray(new String[0]));
            verifyWindowsServiceTemplateParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数同步完成: " + String.join(", ", parameters.keySet())
                    + "；已保留服务账号、JAVA_HOME、JvmOptions、JvmOptions9、JvmMs、JvmMx");
        } catch (Exception e) {
            String errorMsg = logPrefix + "同步 Windows 服务模板参数失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Lines after the first one containing //IS// are read while each ends with a caret; the first
     * line without one is the last read, and options on the //IS// line itself are not read. Only
     * sync keys are kept, with %VAR% expanded, and a repeated key keeps its first position but the
     * later value.
     */
    private Map<String, String> parseWindowsServiceInstallParameters(File serviceBat, String serviceName,
                                                                     File binDir, File serviceExecutable) throws Exception {
        Map<String, String> batConfig = parseWindowsServiceBat(serviceBat);
        Map<String, String> variables = buildWindowsServiceTemplateVariables(serviceName, binDir, serviceExecutable, batConfig);
        Map<String, String> parameters = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean inInstallCommand = false;
        for (String line : lines) {
            String trimmed = StrUtil.emptyToDefault(line, "").trim();
            if (!inInstallCommand) {
                if (trimmed.contains("//IS//")) {
                    inInstallCommand = true;
                }
                continue;
            }
            boolean continued = trimmed.endsWith("^");
            String optionLine = stripWindowsBatchContinuation(trimmed);
            if (StrUtil.startWith(optionLine, "--")) {
                Map.Entry<String, String> parameter = parseWindowsServiceParameterLine(optionLine);
                if (parameter != null) {
                    String canonicalKey = canonicalWindowsServiceTemplateSyncKey(parameter.getKey());
                    if (StrUtil.isNotBlank(canonicalKey)) {
                        parameters.put(canonicalKey, expandWindowsServiceVariables(parameter.getValue(), variables));
                    }
                }
            }
            if (!continued) {
                break;
            }
        }
        return parameters;
    }

    /**
     * Variables the template may reference: CATALINA_HOME defaults to the folder above bin and
     * CATALINA_BASE to CATALINA_HOME when the bat leaves them unset, and the start mode is fixed
     * to auto.
     */
    private Map<String, String> buildWindowsServiceTemplateVariables(String serviceName, File binDir,
                                                                     File serviceExecutable, Map<String, String> batConfig) {
        Map<String, String> variables = new HashMap<>();
        String installPath = binDir.getParentFile().getAbsolutePath();
        String catalinaHome = StrUtil.emptyToDefault(batConfig.get("CATALINA_HOME"), installPath);
        String catalinaBase = StrUtil.emptyToDefault(batConfig.get("CATALINA_BASE"), catalinaHome);
        variables.put("SERVICE_NAME", serviceName);
        variables.put("CATALINA_HOME", catalinaHome);
        variables.put("CATALINA_BASE", catalinaBase);
        variables.put("EXECUTABLE", serviceExecutable.getAbsolutePath());
        variables.put("CLASSPATH", buildWindowsServiceClasspath(catalinaHome, catalinaBase));
        variables.put("SERVICE_STARTUP_MODE", "auto");
        return variables;
    }

    /**
     * Home's bootstrap.jar and base's tomcat-juli.jar, plus home's tomcat-juli.jar when base and
     * home differ after normalising. With both set to C:\t the result is
     * C:\t\bin\bootstrap.jar;C:\t\bin\tomcat-juli.jar.
     */
    private String buildWindowsServiceClasspath(String catalinaHome, String catalinaBase) {
        String classpath = catalinaHome + File.separator + "bin" + File.separator + "bootstrap.jar;"
                + catalinaBase + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!normalizeWindowsPathForCompare(catalinaHome).equals(normalizeWindowsPathForCompare(catalinaBase))) {
            classpath = classpath + ";" + catalinaHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        }
        return classpath;
    }

    private String stripWindowsBatchContinuation(String line) {
        String trimmed = StrUtil.emptyToDefault(line, "").trim();
        if (trimmed.endsWith("^")) {
            return trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * Splits '--Key value' or '--Key=value', with '=' as separator only when it precedes the first
     * whitespace. '--StartMode jvm' gives StartMode and jvm, '--Classpath=a;b' gives Classpath and
     * a;b, a bare '--Install' gives an empty value, and one pair of outer quotes is removed from
     * the value.
     */
    private Map.Entry<String, String> parseWindowsServiceParameterLine(String line) {
        String body = StrUtil.emptyToDefault(line, "").trim();
        if (!StrUtil.startWith(body, "--")) {
            return null;
        }
        body = body.substring(2).trim();
        if (StrUtil.isBlank(body)) {
            return null;
        }
        int whitespaceIndex = firstWhitespaceIndex(body);
        int equalsIndex = body.indexOf('=');
        String key;
        String value;
        if (equalsIndex >= 0 && (whitespaceIndex < 0 || equalsIndex < whitespaceIndex)) {
            key = body.substring(0, equalsIndex).trim();
            value = body.substring(equalsIndex + 1).trim();
        } else if (whitespaceIndex >= 0) {
            key = body.substring(0, whitespaceIndex).trim();
            value = body.substring(whitespaceIndex + 1).trim();
        } else {
            key = body.trim();
            value = "";
        }
        if (StrUtil.isBlank(key)) {
            return null;
        }
        return new AbstractMap.SimpleEntry<>(key, stripOuterQuotes(value));
    }

    private int firstWhitespaceIndex(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes one pair of surrounding double quotes after trimming; a lone quote character stays.
     */
    private String stripOuterQuotes(String value) {
        String trimmed = StrUtil.emptyToDefault(value, "").trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Returns the canonical sync-key spelling or an empty string, which callers treat as an option
     * not to sync.
     */
    private String canonicalWindowsServiceTemplateSyncKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String syncKey : WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS) {
            if (syncKey.equalsIgnoreCase(key)) {
                return syncKey;
            }
        }
        return "";
    }

    /**
     * Replaces %NAME% with its variable, looking names up uppercased so %catalina_home% also
     * resolves; unknown names such as %JRE_HOME% stay as written, and quoteReplacement keeps
     * backslashes in Windows paths literal.
     */
    private String expandWindowsServiceVariables(String value, Map<String, String> variables) {
        Matcher matcher = Pattern.compile("%([^%]+)%").matcher(StrUtil.emptyToDefault(value, ""));
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String variableName = matcher.group(1).toUpperCase(Locale.ROOT);
            String replacement = variables.get(variableName);
            if (replacement == null) {
                replacement = matcher.group(0);
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Install is checked through the service's binary path with sc qc instead of the //PS//
     * printout; every other option is compared against //PS//, and a non-blank Description also
     * against sc qdescription.
     */
    private void verifyWindowsServiceTemplateParameters(String serviceName, File serviceExecutable, File binDir,
                                                        Map<String, String> parameters, String logPrefix) {
        if (parameters.containsKey("Install")) {
            verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        }
        verifyWindowsServicePrintParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
        String description = parameters.get("Description");
        if (StrUtil.isNotBlank(description)) {
            verifyWindowsServiceDescription(serviceName, description, binDir, logPrefix);
        }
    }

    /**
     * Prints the stored options with //PS// and requires each expected key except Install to be
     * present and equal after path normalising; the first missing or differing key throws.
     */
    private void verifyWindowsServicePrintParameters(String serviceName, File serviceExecutable, File binDir,
                                                     Map<String, String> expectedParameters, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), "//PS//" + serviceName);
        Map<String, String> actualParameters = parseWindowsServicePrintParameters(outputLines);
        for (Map.Entry<String, String> entry : expectedParameters.entrySet()) {
            if ("Install".equals(entry.getKey())) {
                continue;
            }
            String actualValue = actualParameters.get(entry.getKey());
            if (actualValue == null) {
                throw new BaseException("500", logPrefix + "Windows 服务模板参数反查缺失: "
                        + entry.getKey() + "，实际: " + String.join(" | ", outputLines));
            }
            if (!windowsServiceParameterEquals(entry.getValue(), actualValue)) {
                throw new BaseException("500", logPrefix + "Windows 服务模板参数反查不匹配: "
                        + entry.getKey() + "，期望: " + entry.getValue() + "，实际: " + actualValue);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数反查通过: " + String.join(", ", expectedParameters.keySet()));
    }

    /**
     * On each output line, tokens from the first option onward are split honouring quotes and read
     * as --Key=value or as --Key followed by a value token. Only sync keys are kept, and a later
     * occurrence overwrites an earlier value.
     */
    private Map<String, String> parseWindowsServicePrintParameters(List<String> outputLines) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String line : outputLines) {
            String optionLine = stripWindowsBatchContinuation(StrUtil.emptyToDefault(line, "").trim());
            int optionStart = findWindowsServiceOptionStart(optionLine);
            if (optionStart < 0) {
                continue;
            }
            List<String> tokens = splitWindowsCommandLine(optionLine.substring(optionStart));
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (!StrUtil.startWith(token, "--")) {
                    continue;
                }
                String body = token.substring(2).trim();
                if (StrUtil.isBlank(body)) {
                    continue;
                }
                String key;
                String value = "";
                int equalsIndex = body.indexOf('=');
                if (equalsIndex >= 0) {
                    key = body.substring(0, equalsIndex).trim();
                    value = body.substring(equalsIndex + 1).trim();
                } else {
                    key = body;
                    // A following token that itself starts with '--' is the next option, so the
                    // current one gets an empty value.
                    if (i + 1 < tokens.size() && !StrUtil.startWith(tokens.get(i + 1), "--")) {
                        value = tokens.get(++i);
                    }
                }
                String canonicalKey = canonicalWindowsServiceTemplateSyncKey(key);
                if (StrUtil.isNotBlank(canonicalKey)) {
                    parameters.put(canonicalKey, stripOuterQuotes(value));
                }
            }
        }
        return parameters;
    }

    /**
     * Index of the first '--' that starts the line or follows whitespace and is followed by a
     * letter, so the one in 'a-- b' is ignored; -1 when none. The bound stops two short of the end
     * so charAt(i + 2) stays in range.
     */
    private int findWindowsServiceOptionStart(String line) {
        String value = StrUtil.emptyToDefault(line, "");
        for (int i = 0; i < value.length() - 2; i++) {
            if (value.charAt(i) == '-' && value.charAt(i + 1) == '-'
                    && (i <= 0 || Character.isWhitespace(value.charAt(i - 1)))
                    && Character.isLetter(value.charAt(i + 2))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whitespace splits tokens outside quotes, and quote characters toggle that state and are
     * dropped, so '--Description "A B" --StartMode jvm' yields --Description, A B, --StartMode and
     * jvm. Backslashes are kept as ordinary characters.
     */
    private List<String> splitWindowsCommandLine(String commandLine) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        String value = StrUtil.emptyToDefault(commandLine, "");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (Character.isWhitespace(ch) && !inQuotes) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                continue;
            }
            current.append(ch);
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * Case-, quote- and slash-insensitive equality, so C:/T/bin and "c:\t\bin" compare equal.
     */
    private boolean windowsServiceParameterEquals(String expected, String actual) {
        return normalizeWindowsPathForCompare(expected).equals(normalizeWindowsPathForCompare(actual));
    }

    /**
     * Passes when any sc qdescription output line contains the expected text verbatim; otherwise
     * throws with the full output.
     */
    private void verifyWindowsServiceDescription(String serviceName, String expectedDescription, File binDir, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qdescription", serviceName);
        for (String line : outputLines) {
            if (StrUtil.emptyToDefault(line, "").contains(expectedDescription)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务描述反查通过: " + line.trim());
                return;
            }
        }
        throw new BaseException("500", logPrefix + "Windows 服务描述更新后反查不匹配，期望: "
                + expectedDescription + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * Runs the executable with its arguments directly, without a shell in between, and merges
     * stderr into stdout. Output is read to the end before waitFor, so the child cannot stall on a
     * full pipe. A non-zero exit throws with the decoded output, and the process is destroyed in
     * the finally in every case.
     */
    private List<String> execWindowsDirectCommandChecked(File workDir, String executable, String... args) {
        List<String> command = new ArrayList<>();
        command.add(executable);
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        Process process = null;
        try {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "直接执行命令(检查退出码): " + String.join(" ", command));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            if (workDir != null) {
                processBuilder.directory(workDir);
            }
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            byte[] outputBytes = readProcessOutput(process.getInputStream());
            int exitCode = process.waitFor();
            List<String> outputLines = decodeProcessOutput(outputBytes);
            if (exitCode != 0) {
                throw new BaseException("500", "命令执行失败，exit=" + exitCode + "，cmd="
                        + String.join(" ", command) + "，输出: " + String.join(" | ", outputLines));
            }
            return outputLines;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("500", "命令执行异常，cmd=" + String.join(" ", command) + "，原因: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Reads until end of stream, which comes when the child closes its output.
     */
    private byte[] readProcessOutput(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    /**
     * Decodes with the platform default charset and splits on CRLF or LF; blank output gives an
     * empty list.
     */
    private List<String> decodeProcessOutput(byte[] bytes) {
        String output = new String(bytes, Charset.defaultCharset());
        if (StrUtil.isBlank(output)) {
            return Collections.emptyList();
        }
        return Arrays.asList(output.split("\\r?\\n"));
    }

    /**
     * A service that existed before the upgrade and still exists keeps its object and account: its
     * binary path, template options and automatic start are updated in that order, and any failure
     * there becomes a reported 500 error. Otherwise the service is registered anew from the new
     * service.bat.
     */
    private void ensureWindowsServiceRegistered(String serviceName, String installPath, boolean serviceExisted,
                                                String logPrefix, String targetId) {
        File binDir = new File(installPath, "bin");
        if (serviceExisted && windowsServiceExists(serviceName, installPath)) {
            try {
                updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
                syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
                updateWindowsServiceStartup(serviceName, binDir, logPrefix);
                LoggerUtil.writeInfoLog(logPrefix + "保留原 Windows 服务对象和运行账号，已更新可执行路径、模板参数和启动类型: " + serviceName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "更新 Windows 服务配置失败: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
            return;
        }
        registerWindowsService(serviceName, installPath, logPrefix, targetId);
    }

    /**
     * Points the service at '"<exe>" //RS//<name>' in this bin folder through sc config binPath=,
     * then confirms with sc qc; the check, not the output of sc config, decides success.
     */
    private void updateWindowsServiceExecutablePath(String serviceName, File binDir, String logPrefix) {
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new BaseException("500", "未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        String imagePath = "\"" + serviceExecutable.getAbsolutePath() + "\" //RS//" + serviceName;
        CommandUtil.execDirectCommand(binDir, null, "sc.exe", new String[]{"config", serviceName, "binPath=", imagePath});
        verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径已更新: " + imagePath);
    }

    private void verifyWindowsServiceExecutablePath(String serviceName, File serviceExecutable, File binDir, String logPrefix) {
        List<String> outputLines = CommandUtil.execDirectCommand(binDir, null, "sc.exe", new String[]{"qc", serviceName});
        String expectedExecutable = normalizeWindowsPathForCompare(serviceExecutable.getAbsolutePath());
        String expectedServiceArg = normalizeWindowsPathForCompare("//RS//" + serviceName);
        for (String line : outputLines) {
            String normalizedLine = normalizeWindowsPathForCompare(line);
            if (normalizedLine.contains(expectedExecutable) && normalizedLine.contains(expectedServiceArg)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径反查通过: " + line.trim());
                return;
            }
        }
        throw new BaseException("500", logPrefix + "Windows 服务可执行路径更新后反查不匹配，期望: "
                + serviceExecutable.getAbsolutePath() + " //RS//" + serviceName + "，实际: "
                + String.join(" | ", outputLines));
    }

    /**
     * Picks the service binary in bin: <serviceName>.exe when present, else a tomcatN.exe, else
     * the first other .exe in listing order, ignoring names ending in w.exe. For service weaver_x
     * with tomcat9.exe and tomcat9w.exe in bin, tomcat9.exe is chosen. An unreadable bin gives
     * null.
     */
    private File resolveWindowsServiceExecutable(File binDir, String serviceName) {
        File serviceNameExecutable = new File(binDir, serviceName + ".exe");
        if (serviceNameExecutable.isFile()) {
            return serviceNameExecutable;
        }
        File[] files = binDir.listFiles();
        if (files == null) {
            return null;
        }
        File fallback = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && name.endsWith(".exe") && !name.endsWith("w.exe")) {
                if (name.matches("tomcat\\d+\\.exe")) {
                    return file;
                }
                if (fallback == null) {
                    fallback = file;
                }
            }
        }
        return fallback;
    }

    /**
     * Sets the start type to auto, then confirms it through sc qc and throws if the check fails.
     */
    private void updateWindowsServiceStartup(String serviceName, File binDir, String logPrefix) {
        CommandUtil.execDirectCommand(binDir, null, "sc.exe", new String[]{"config", serviceName, "start=", "auto"});
        verifyWindowsServiceStartupAuto(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型已更新为自动: " + serviceName);
    }

    private void verifyWindowsServiceStartupAuto(String serviceName, File binDir, String logPrefix) {
        List<String> outputLines = CommandUtil.execDirectCommand(binDir, null, "sc.exe", new String[]{"qc", serviceName});
        for (String line : outputLines) {
            String normalizedLine = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
            // AUTO_START or a START_TYPE code of exactly 2 counts, so a line '2   AUTO_START'
            // matches on both.
            if (normalizedLine.contains("AUTO_START") || normalizedLine.matches(".*START_TYPE\\s*:\\s*2\\b.*")) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型反查通过: " + line.trim());
                return;
            }
        }
        throw new BaseException("500", logPrefix + "Windows 服务启动类型更新后反查不匹配，期望: AUTO_START，实际: "
                + String.join(" | ", outputLines));
    }

    /**
     * Installs the service by running service.bat install <name> through cmd.exe in bin, waits
     * until sc query sees it, then sets automatic start; no account setting is changed here.
     * Failures become a reported 500 error.
     */
    private void registerWindowsService(String serviceName, String installPath, String logPrefix, String targetId) {
        File binDir = new File(installPath, "bin");
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            String errorMsg = logPrefix + "service.bat 不存在，无法注册服务: " + serviceBat.getAbsolutePath();
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        try {
            execWindowsDirectCommandChecked(binDir, "cmd.exe", "/c", "service.bat", "install", serviceName);
            waitWindowsServiceExists(serviceName, binDir.getAbsolutePath(), logPrefix);
            updateWindowsServiceStartup(serviceName, binDir, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务注册完成，未修改服务运行账号: " + serviceName);
        } catch (Exception e) {
            String errorMsg = logPrefix + "注册 Windows 服务失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Polls up to 30 times, one second apart, for the service to appear before throwing.
     */
    private void waitWindowsServiceExists(String serviceName, String workDir, String logPrefix) {
        for (int i = 1; i <= 30; i++) {
            if (windowsServiceExists(serviceName, workDir)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已注册: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "等待 Windows 服务注册完成: " + serviceName + " attempt=" + i);
            sleepQuietly(1000);
        }
        throw new BaseException("500", "等待 Windows 服务注册超时: " + serviceName);
    }

    /**
     * Restores the interrupt flag instead of dropping it, so the caller's loop continues but the
     * interruption stays visible.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checks a tar package by unpacking it into a folder beside it named with millisecond
     * precision and requiring tomcat/lib as a directory. The folder is deleted whatever the
     * outcome; BaseExceptions raised here pass through, and other failures are reported and
     * wrapped.
     */
    private void validateTomcatPackageStructure(String tomcatFile, String targetId) {
        String parentDir = FileUtil.getParent(tomcatFile, 1);
        String tempDirName = "tomcat-update-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
        String tempDirPath = parentDir + File.separator + tempDirName;
        File tempDir = new File(tempDirPath);
        try {
            FileUtil.mkdir(tempDir);
            String[] tarArgs = new String[]{"-zxf", tomcatFile, "-C", tempDirPath};
            LoggerUtil.writeInfoLog(LOG_PREFIX + "校验升级包结构，解压命令: tar " + String.join(" ", tarArgs));
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");
            CommandUtil.execDirectCommand(tempDir, null, "tar", tarArgs);

            // The tar must unpack to a top-level tomcat folder, the same layout the local upgrade
            // later renames into place.
            File tomcatRoot = new File(tempDirPath, "tomcat");
            File libDir = new File(tomcatRoot, "lib");
            if (!tomcatRoot.exists() || !tomcatRoot.isDirectory() || !libDir.exists() || !libDir.isDirectory()) {
                String errorMsg = "Tomcat升级包结构不正确，缺少 tomcat/lib 目录";
                LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }

            LoggerUtil.writeInfoLog(LOG_PREFIX + "Tomcat升级包结构校验通过");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = "Tomcat升级包结构校验失败: " + e.getMessage();
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg, e);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        } finally {
            FileUtil.del(tempDir);
        }
    }

    /**
     * Checks a zip package: the file name must start with apache-tomcat and end with .zip, and
     * after unzipping into a temporary folder beside it findTomcatHome must locate a home. The
     * temporary folder is deleted whatever the outcome.
     */
    private void validateWindowsTomcatPackageStructure(String tomcatFile, String targetId) {
        String packageName = new File(tomcatFile).getName();
        if (!StrUtil.startWithIgnoreCase(packageName, "apache-tomcat") || !StrUtil.endWithIgnoreCase(packageName, ".zip")) {
            String errorMsg = "Windows Tomcat升级包必须直接上传 apache-tomcat-*.zip，当前文件: " + packageName;
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        String parentDir = FileUtil.getParent(tomcatFile, 1);
        String tempDirName = "tomcat-update-win-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
        String tempDirPath = parentDir + File.separator + tempDirName;
        File tempDir = new File(tempDirPath);
        try {
            FileUtil.mkdir(tempDir);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "校验Windows升级包结构，解压目录: " + tempDirPath);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");
            ZipUtil.unzip(tomcatFile, tempDirPath);
            // Uses the same search as the upgrade, so a package passing here gives the upgrade a
            // source folder as long as the file is unchanged.
            File tomcatHome = findTomcatHome(tempDir);
            if (tomcatHome == null) {
                String errorMsg = "Windows Tomcat升级包结构不正确，apache-tomcat-*.zip 解压后缺少 bin/service.bat 或 conf/server.xml";
                LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "Windows Tomcat升级包结构校验通过");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = "Windows Tomcat升级包结构校验失败: " + e.getMessage();
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg, e);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        } finally {
            FileUtil.del(tempDir);
        }
    }

}
