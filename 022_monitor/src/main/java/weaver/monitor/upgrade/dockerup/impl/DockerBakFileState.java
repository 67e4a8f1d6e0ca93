/*
 * Backs up a service's files before a Docker-based upgrade, as the upgrade state that only accepts
 * the file-backup step. bakFiles walks the task's selected servers in order and chooses a path for
 * each. It skips the server, copies files locally through bakupFiles, or posts the job to a remote
 * agent. It reports progress over the task's WebSocket and stores the 1-based current index on the
 * UpTask, so a retry or continue resumes at the server that failed. bakupFiles picks a layout by
 * project and server type, and shouldSkipBakJar and bakBuildVersionFiles are helpers for it.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.DiskUtil;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.filter.UpBakFileFilterRuleManager;
import weaver.monitor.upgrade.microup.filter.UpBakFileRules;
import weaver.monitor.util.Util;

/**
 * Every operation except bakFiles and continueExecute returns a failed "state mismatch" result, so
 * callers must move the task into this state before backing up and leave it afterwards.
 */
public class DockerBakFileState extends DockerState {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * build 发版号文件
     */
    private static final List<String> BUILD_VERSION_FILES = Arrays.asList(
            "htmlversion.json",
            "libversion.json",
            "localversion.json",
            "zipversion.json"
    );


    /**
     * The stubs name themselves in the error text through getStackTrace()[1], which on the usual
     * JVM is the frame of the method making the call.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }


    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }


    /**
     * synchronized keeps two requests on this instance from walking the same server list at once;
     * continueExecute can re-enter because Java monitors are reentrant.
     */
    @Override
    public synchronized JSONObject bakFiles(HttpServletRequest request) {
        // The task must already be registered under this taskId, because the calls below use
        // upTask without a null check.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String curOperation = "备份服务文件";
        upTask.setCurrentOperation(curOperation);
        // A blank operationType means a fresh run from server 1; any other value, such as
        // "continue" after a failure, resumes from the stored current index.
        String operationType = Util.null2String(request.getAttribute("operationType"));


        // The exclusion setting is lowercased once here so the per-server match below ignores
        // case.
        String bakFilesExclude = UpSettingEnum.BAKFILESEXCLUDE.getPropVal("").toLowerCase();
        WebSocketUtil webSocket = upTask.webSocket;
        // Copies the running server ids so the index arithmetic in the loop works on a list that
        // other code cannot resize midway.
        List<String> selectedServerIds = new ArrayList<>(upTask.getRunningSelectServerIds());
        JSONObject resJson = null;
        int total = selectedServerIds.size();
        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
        upTask.setCurrentIndex(index);

        // The Docker config flag skipBakFile defaults to "0"; "1" skips backup for every server
        // and sets progress straight to the task's percent base.
        String skipBakFile = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "skipBakFile"), "0");
        if ("1".equals(skipBakFile)) {
            upTask.setPercent(upTask.getPercentBase());
            return successed("跳过备份文件");
        }

        // JVM升级包无需进行备份
        if (PackageTypeEnum.JVM_UP == upTask.getUpgradePackages().get(0).getPgType()) {
            upTask.setPercent(upTask.getPercentBase());
            uplogger.info("升级包类型为JVM升级包，无需备份服务文件，已跳过", true);
            return successed("JVM升级包无需备份文件，已跳过");
        }

        // 初始化文件过滤规则管理器
        UpBakFileFilterRuleManager.initialize();

        // The loop index i is 0-based while index is 1-based, so resuming with currentIndex 3
        // starts at selectedServerIds.get(2).
        for (int i = index - 1; i < total; i++) {
            String serverId = selectedServerIds.get(i);
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            UpServerInfo upServerInfo = upProcess.getUpServerInfo();

            String ip = upServerInfo.getMachineInfo().getIp();
            String serverName = upServerInfo.getServerName();

            // Progress adds this server's share to the task's stored percent: with total 4, base
            // 20, index 2 and stored percent 40, and if floatDivide(1,4) yields 0.25, the result
            // is 0.25*20*2+40 = 50.
            percent = (MathUtil.floatDivide(1, total) * upTask.getPercentBase()) * index + upTask.getPercent();
            WSMsgBody wsMsgBody = buildWsMsg(upServerInfo).change(curOperation, "开始备份补丁包对应文件(BakFile)...", percent, index, total);
            webSocket.send(wsMsgBody, UpTask.targetPage,2L);

            // Branches are tried in order: the global no-backup settings, the per-server exclusion
            // list, special services, then local backup when inMonitorMaster is 1 and a remote
            // agent when it is 0.
            resJson = null;
            try {



                // 升级时对文件不备份
                if (UpSettingEnum.DONT_BAK_FILES.encryptEquals("1") || UpSettingEnum.DONT_BAK_FILES_ONCE.encryptEquals("1")) {
                    webSocket.send(wsMsgBody.change(curOperation, "已设置为不备份...", percent, index, total), UpTask.targetPage,2L);
                    resJson = successed("已设置为不备份");
                } else if (Arrays.stream(bakFilesExclude.split(",")).anyMatch(s -> s.trim().equals(serverName.toLowerCase()))) {
                    resJson = successed("已根据配置，自动跳过当前服务备份" + serverName);
                } else if (upServerInfo.isSpecial()) {
                    webSocket.send(wsMsgBody.change(curOperation, "专项服务跳过当前服务备份", percent, index, total), UpTask.targetPage,10L);
                    resJson = successed("专项服务跳过当前服务备份");
                } else if (1 == upProcess.getInMonitorMaster()) {

                    try {
                        // serverId is put on the request before the local backup runs.
                        request.setAttribute("serverId", serverId);
                        resJson = bakupFiles(upProcess);
                        // After a local backup the backup directory gets mode 775 through
                        // addRChmod; an exception in either call becomes a failed result, not an
                        // escape to the outer catch.
                        UpFileUtil.addRChmod(GCONSTUClient.bakRecordPath + upServerInfo.getProjectName() + File.separator + upProcess.getBakupDirName(), "775");
                    } catch (Exception e) {
                        logger.error("", e);

                        resJson = failed(upServerInfo.getMainInfoMsg() + "备份文件出现异常");
                    }
                } else if (upProcess.getInMonitorMaster() == 0) {
                    // The agent gets everything it needs to back up and report progress on its
                    // own: task and server ids, position, batch numbers, percent, backup directory
                    // name, server info and the jar exclusion list.
                    Map<String, Object> params = new HashMap<>();
                    params.put("taskId", taskId);
                    params.put("serverId", serverId);
                    params.put("targetPage", UpTask.targetPage);
                    params.put("total", total);
                    params.put("index", index);
                    params.put("currentBatch", upTask.getCurrentBatch());
                    params.put("totalBatch", upTask.getSelectedServerIdsList().size());
                    params.put("percent", percent);
                    params.put("bakupDirName", upProcess.getBakupDirName());
                    params.put("upServerInfo", upServerInfo.toJSONObject());
                    params.put("bakJarsExclude", UpSettingEnum.BAK_JARS_EXCLUDE.getPropVal(""));
                    String resp = HttpClient.doPostSecurity(Status.BAK_FILES.getKey(), "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);
                    // An empty reply is treated as failure; otherwise the agent's JSON is used as
                    // the result, so its status field decides success.
                    if (Util.isBlank(resp)) {
                        resJson = failed("未获取到代理备份文件结果，备份文件失败,请检查代理" + ip + "是否正常！");
                    } else {
                        resJson = JSON.parseObject(resp);
                    }
                } else {
                    resJson = failed("无法判断该服务为主程序或代理程序!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
                // A result already built is kept, and a fallback failure is made only when there
                // is none; both get continue and retry prompts for the UI.
                if (resJson == null) {
                    resJson = failed(upServerInfo.getMainInfoMsg() + "备份文件出现异常");
                }
                resJson.put("continue", "选择继续,系统将不对文件进行备份!");
                resJson.put("retry", "选择重试,系统将尝试再次备份文件");
                webSocket.send(wsMsgBody.change(curOperation, "备份补丁包对应文件发生异常(BakFile...):" + e, percent, index, total), UpTask.targetPage,2L);
            }

            // Checked after each server: if the task was removed from the manager meanwhile, the
            // method stops, and dontNeedRetryBtn tells the UI not to offer a retry.
            if (taskManager.getUpTaskByTaskId(taskId) == null) {
                resJson = failed("当前任务:" + taskId + "已经被取消！");
                resJson.put("dontNeedRetryBtn", 1);
                return resJson;
            }

            // Status 1 is success; the stored index advances only below total, so after the last
            // server currentIndex stays equal to total.
            if (resJson.getIntValue("status") == 1) {
                if (index != total) {
                    index++;
                    upTask.setCurrentIndex(index);
                }
            } else {

                webSocket.send(wsMsgBody.change(curOperation, "备份补丁包对应文件处理失败(bakFile) ...", percent, index, total), UpTask.targetPage,2L);
                // Without "continue" the method returns the failure with choices, prefixed by the
                // server's info, and currentIndex still points at this server so a retry starts
                // here.
                if (!"continue".equals(operationType)) {
                    resJson.put("continue", "选择继续,系统将不对文件进行备份!");
                    resJson.put("retry", "选择重试,系统将尝试再次备份文件");
                    resJson.put("message", upServerInfo.getMainInfoMsg() + Util.null2String(resJson.getString("message")));
                    return resJson;
                } else {
                    // On "continue" the failure is logged to the page, the index moves on as for a
                    // success, and operationType is cleared, so a later failure in the same run
                    // stops the loop again.
                    webSocket.send(wsMsgBody.change(curOperation, "已点击继续按钮，此次升级对服务[" + upServerInfo.getServerName() + "]不做备份...", percent, index, total), UpTask.targetPage,2L);
                    operationType = "";
                    if (index != total) {
                        index++;
                        upTask.setCurrentIndex(index);
                    }
                }
            }
        }


        return successed("备份文件成功！");
    }

    /**
     * Backs up one server on the local machine under bakRecordPath/<projectName>/; the layout
     * depends on the server, and a server matching none of the branches gets nothing copied and
     * still returns success. Any exception becomes a failed result holding its message.
     */
    public JSONObject bakupFiles(UpProcess upProcess) {
        UpServerInfo usi = upProcess.getUpServerInfo();
        String bakupRoot = GCONSTUClient.bakRecordPath + usi.getProjectName() + File.separator;

        UpFileUtil.createDirs(bakupRoot);
        String serverName = usi.getServerName();

        try {


            // For a build project, backup needs the package to be unzipped already; only the
            // top-level folders the package will replace are copied.
            if (usi.getProjectName().equalsIgnoreCase("build")) {

                // The unzip directory is per server: <unzip temp path for
                // serverId>ecology/<projectName>/, and its absence fails the backup before
                // anything is copied.
                String unzipTempPath = GCONSTUClient.getUnzipTempPath(usi.getServerId()) + "ecology" + File.separator + usi.getProjectName() + File.separator;

                if (!new File(unzipTempPath).exists()) {
                    throw new Exception("未找到解压目录" + unzipTempPath + "！");
                }

                // 先备份版本文件
                File buildBakDir = new File(bakupRoot + upProcess.getBakupDirName());
                // The four version files at the install root are copied first, before the
                // per-folder copies below.
                bakBuildVersionFiles(new File(UpFileUtil.formatLinuxPath(usi.getInstallPath())), buildBakDir);


                // 在解压后的目录中，获取要替换的文件夹
                File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();
                // Each top-level directory in the package, such as a web project folder, maps to
                // the folder of the same name under the install path, which is backed up only if
                // it exists there.
                for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                    File unzipWebProjectDir = unzipWebProjectDirs[i];
                    if (unzipWebProjectDir.isDirectory()) {
                        String webProjectName = unzipWebProjectDir.getName();
                        File sourceServerDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + webProjectName));
                        if (sourceServerDir.exists()) {
                            UpBakFileFilterRuleManager.bakDirectory(sourceServerDir,
                                new File(bakupRoot + upProcess.getBakupDirName() + File.separator + webProjectName),
                                UpBakFileRules.ServerType.BUILD);
                        }
                    }

                }

            } else if ("weaver-im".equalsIgnoreCase(serverName) || "weaver-serverless".equalsIgnoreCase(serverName)
                    || "ecode-ide".equalsIgnoreCase(serverName)) {
                // These three services are backed up whole from the install path, with filter
                // rules picked by the server's own name.
                UpBakFileFilterRuleManager.bakDirectory(new File(UpFileUtil.formatLinuxPath(usi.getInstallPath())),
                        new File(bakupRoot + upProcess.getBakupDirName()),
                        UpBakFileRules.ServerType.codeOf(serverName));
            } else if (usi.getServerType().equalsIgnoreCase("E10_MICRO")) {
                // For E10_MICRO, jars go to a folder shared by all projects, AUTOBAK_COMMON/lib,
                // and other files are filed under this project.
                String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator;
                File upgradeBaseFile = new File(upgradeBase);

                if (!upgradeBaseFile.exists()) {
                    upgradeBaseFile.mkdirs();
                }

                // 备份 change-info 目录
                File changeInfoFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "change-info"));
                // Each change-info file is copied by swapping the install-path prefix for this
                // backup's directory, and a line "path==length==lastModified" is appended to
                // change-info.txt beside it.
                if (changeInfoFile.exists()) {
                    File changeInfoTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "change-info" + File.separator + "change-info.txt");
                    List<String> changeFilesNameList = UpFileUtil.getAllFilePath(changeInfoFile.getAbsolutePath(), null, false, false);

                    for (String changeFilesName : changeFilesNameList) {
                        File f = new File(changeFilesName);
                        File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot + upProcess.getBakupDirName())));
                        // 目标文件已存在则跳过拷贝
                        if (!f_target.exists()) {
                            FileUtils.copyFile(f, f_target);
                        }
                        FileUtils.writeStringToFile(changeInfoTxt, f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                    }
                }


                // 备份 version 文件
                File versionFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "version"));
                // The version folder is handled the same way as change-info, with its manifest in
                // version/version.txt.
                if (versionFile.exists()) {
                    File versionFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "version" + File.separator + "version.txt");
                    List<String> versionFileNameList = UpFileUtil.getAllFilePath(versionFile.getAbsolutePath(), null, false, false);

                    for (String versionFileName : versionFileNameList) {
                        File f = new File(versionFileName);
                        File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot + upProcess.getBakupDirName())));

                        // 目标文件已存在则跳过拷贝
                        if (!f_target.exists()) {
                            FileUtils.copyFile(f, f_target);
                        }
                        FileUtils.writeStringToFile(versionFileTxt, f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);

                    }
                }

                // 备份 lib jars文件
                File libFiles = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));
                if (libFiles.exists()) {
                    File libFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "lib.txt");
                    String bakJarsExclude = UpSettingEnum.BAK_JARS_EXCLUDE.getPropVal("");
                    List<String> libs = UpFileUtil.getAllFilePath(libFiles.getAbsolutePath(), null, false, false);
                    // Jars are stored by file name alone in the shared lib folder, so a jar
                    // already there from any earlier backup is not copied again; lib.txt records
                    // name, length and lastModified to tell which versions this backup relied on.
                    for (String lib : libs) {
                        File f = new File(lib);
                        // Jars matching the BAK_JARS_EXCLUDE keywords are left out of both the
                        // shared copy and the lib.txt manifest.
                        if (shouldSkipBakJar(f, bakJarsExclude)) {
                            logger.info("根据配置跳过备份lib文件：" + f.getName());
                            continue;
                        }
                        File f_target = new File(upgradeBase + "lib" + File.separator + f.getName());

                        // 目标文件已存在则跳过拷贝
                        if (!f_target.exists()) {
                            FileUtils.copyFile(f, f_target);
                        }
                        FileUtils.writeStringToFile(libFileTxt, f.getName() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                    }
                }

                // 备份主程目录
                File bakMainDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT"));
                File bakMainDir_target = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT");
                if (bakMainDir.exists()) {
                    // Before copying webapps/ROOT, the value DiskUtil gives for ROOT is compared
                    // with free space at bakupRoot; if it is larger, the method returns failed
                    // with nothing from ROOT copied.
                    Double bakupRootSpaceFree = DiskUtil.getFreeDiskSpace(bakupRoot);
                    Double bakMainDirSpace = DiskUtil.getDiskCapacity(bakMainDir.getAbsolutePath());
                    if (bakMainDirSpace > bakupRootSpaceFree) {
                        return failed("备份服务" + usi.getServerName() + "失败！当前服务器剩余磁盘空间："
                                + bakupRootSpaceFree + "G，小于待备份文件:" + bakMainDir +
                                "所需要的磁盘空间！");
                    } else {
                        UpBakFileFilterRuleManager.bakDirectory(bakMainDir, bakMainDir_target,
                                UpBakFileRules.ServerType.codeOf("E10_MICRO"));
                    }
                }

            }

            // Reached also when a branch found none of its folders, so success does not prove any
            // file was copied.
            return successed("备份成功!");

        } catch (Exception e) {
            logger.error("", e);
            return failed("备份文件出现异常:" + e.getMessage());
        }
    }

    /**
     * Only .jar names are tested, each against the comma-separated keywords, case-insensitively
     * and by substring; blank keywords are ignored, so with "log4j, ,Spring" the file
     * spring-core.jar is skipped.
     */
    private boolean shouldSkipBakJar(File file, String bakJarsExclude) {
        // A null file or a blank setting means nothing is excluded.
        if (file == null || Util.isBlank(bakJarsExclude)) {
            return false;
        }

        String fileName = file.getName().toLowerCase();
        if (!fileName.endsWith(".jar")) {
            return false;
        }

        String[] excludeItems = bakJarsExclude.split(",");
        for (String excludeItem : excludeItems) {
            String keyword = Util.null2String(excludeItem).trim().toLowerCase();
            if (Util.isBlank(keyword)) {
                continue;
            }
            if (fileName.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies only the listed version files that exist as regular files at the build root; if that
     * root is missing nothing is done and no error is raised.
     */
    private void bakBuildVersionFiles(File buildDir, File buildBakDir) throws Exception {
        if (!buildDir.exists()) {
            return;
        }
        // The backup directory is created here because these files are copied before bakDirectory,
        // which writes the folders under it.
        if (!buildBakDir.exists()) {
            buildBakDir.mkdirs();
        }
        for (String versionFileName : BUILD_VERSION_FILES) {
            File versionFile = new File(buildDir, versionFileName);
            if (versionFile.exists() && versionFile.isFile()) {
                UpFileUtil.copyFile(versionFile, new File(buildBakDir, versionFileName));
            }
        }
    }


    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Continue and retry come back through this state, so both re-run bakFiles; the request's
     * operationType decides whether it resumes from the stored index or skips one failure.
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return bakFiles(request);
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Like the other stubs, upgradeSuccess refuses to run in this state and gives only the failed
     * result naming the class and method.
     */
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }
}
