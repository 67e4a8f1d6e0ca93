/*
 * Verifies the first upgrade package of a container upgrade task against the check code the user
 * sent, then decrypts it. On the first pass it unpacks the package into a temporary tree and reads
 * server directories, version files, jar lists and deletion lists, storing one detail row per
 * server and the package record. The unzip runs on its own single-thread executor while a
 * scheduled task logs the extracted size. stopUpgrade shares currentUnzipFuture,
 * currentUnzipThread and unzipCancelRequested with that worker, so a cancel stops the extraction
 * and stops the fallback unzip methods from starting. After a passed check, verifyCheckCode
 * compares each package's bundled operations-platform update with the running version and adds
 * prompt fields to its response. Only uploadPackage and weaverPackageUpNext act besides these;
 * they move the task back to UPLOAD_PACKAGE and delegate to UpDockerStateHandler.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;

import weaver.monitor.rule.common.upgrade.util.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

import weaver.monitor.infracore.util.JarUpgradeSemanticUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.monitorX.bean.MonitorVersionDTO;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.ServerParentEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.common.util.MonitorVersionUtils;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * 升级状态为 "校验补丁包" 的时候，对容器补丁包进行校验
 */
public class DockerVerifyCheckCodeState extends DockerState {
    /**
     * Private, so the only instance is the one held in instance and returned by getInstance.
     */
    private DockerVerifyCheckCodeState() { }

    /**
     * Created eagerly and shared by every caller, so the volatile unzip fields and the cancel flag
     * below belong to whichever task is unzipping at the moment, not to one task.
     */
    private static DockerVerifyCheckCodeState instance = new DockerVerifyCheckCodeState();
    /**
     * Shared repository: verifyCheckCode saves the check code through it, and
     * fillPackageFileInfoNew saves the package record after each server directory.
     */
    private static UpPackageFileRepository upPackageFileRepository = new UpPackageFileRepositoryImpl();

    public static DockerVerifyCheckCodeState getInstance() {
        return instance;
    }

    private static Logger logger = LogManager.getLogger(DockerVerifyCheckCodeState.class);
    private UpMicroServerManager umsm = new UpMicroServerManager();

    /**
     * 当前正在执行的解压任务
     * <p>
     * 用于在“取消升级”时中断正在进行的解压操作。
     */
    private volatile Future<?> currentUnzipFuture;

    /**
     * 当前正在执行解压的线程（用于取消升级时中断解压线程）
     */
    private volatile Thread currentUnzipThread;

    /**
     * 取消升级取消标记：用于区分“用户取消”导致的解压失败，避免走兜底解压方案
     */
    private final AtomicBoolean unzipCancelRequested = new AtomicBoolean(false);

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    /**
     * 取消升级：
     * 1) 若当前存在正在进行的解压任务，则取消 Future
     * 2) 尝试销毁解压线程对应的 unzip 子进程
     */
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // Read once into a local so that the isDone check and cancel act on the same Future even
        // if the worker's finally block clears the field at the same moment.
        Future<?> unzipFuture = currentUnzipFuture;
        // Acts only while an unzip is running; with no unzip or a finished one the call changes
        // nothing and returns null.
        if (unzipFuture != null && !unzipFuture.isDone()) {
            // 标记用户取消，供解压线程在捕获异常时判定是否需要走兜底解压方案
            unzipCancelRequested.set(true);
            uplogger.info("取消升级：终止正在进行的补丁包解压", true);
            // cancel(true) interrupts the worker, and unzipFuture.get() in fillPackageFileInfoNew
            // then throws CancellationException, which that method rethrows as a RuntimeException.
            unzipFuture.cancel(true);
            // Interrupting a Java thread does not stop a child process it started, so the external
            // unzip process tied to the recorded worker thread is destroyed as well.
            ZipLinuxUtil.destroyUnzipProcess(currentUnzipThread);
        }
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        // taskId comes from a request attribute; a blank value ends the call before any task
        // lookup or status change.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        // 判定任务进程是否存在
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // The task moves from its current status to UPLOAD_PACKAGE before the handler takes over,
        // so the upload runs under that status.
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
        UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
        return handler.uploadPackage(request);
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        // 判定任务进程是否存在
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // Same lookup and status change as uploadPackage; only the handler method called differs.
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
        UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
        return handler.weaverPackageUpNext(request);
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        // A task for taskId must be registered with taskManager, since its webSocket and upgrade
        // packages are read right away; otherwise the call fails before reading them.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        // Both flags default to "0" when the attribute is missing; only the exact string "1"
        // changes what happens below.
        String notNeedVerifyCheck = Util.null2String(request.getAttribute("notNeedVerifyCheck"), "0");
        String skipEmonitorUpgrade = Util.null2String(request.getAttribute("skipEmonitorUpgrade"), "0");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        JSONArray jsonArray = new JSONArray();
        WebSocketUtil webSocket = upTask.webSocket;
        // checkPackageInfo is a JSON array whose first element supplies pgCode and checkCode; any
        // further elements are ignored.
        JSONArray checkPackageArray = JSON.parseArray(Util.null2String((request.getAttribute("checkPackageInfo"))));
        // The array is turned into a typed list only to take element 0, so the caller must send at
        // least one entry.
        JSONObject o = JSON.parseObject(checkPackageArray.toJSONString(), new TypeReference<List<JSONObject>>() { }).get(0);
        // 校验是否有异常
        boolean existCheckError = false;
        String pgCode = Util.null2String(o.getString("pgCode"));
        // All spaces are removed before the length check, so a 352-character code holding 3 spaces
        // becomes 349 characters and passes the 350 limit.
        String checkCode = Util.null2String(o.getString("checkCode")).replaceAll(" ", "");
        if (checkCode.length() > 350) {
            return failed("校验码长度超过合法长度！");
        }

        // Only the task's first package is verified and filled here, while the version check
        // further down loops over every package of the task.
        UpPackageFile upPackage = upTask.getUpgradePackages().get(0);
        String pgFileName = upPackage.getPgFileName();

        String verifyStepLog = "开始校验补丁包" + " " + pgFileName + "(" + upPackage.getPgCode() + ")";
        uplogger.info(verifyStepLog, true);
        WSMsgBody wsMsgBody = new WSMsgBody().change("校验补丁包", verifyStepLog, null, null, null);
        // Progress goes both to the upgrade log and to the task's web socket page, which uses the
        // same step title.
        webSocket.send(wsMsgBody, UpTask.targetPage, 20, true);

        // Only pgCode is required here; an empty checkCode still goes on to the RSA check or to
        // the exemption below.
        if ("".equals(pgCode)) {
            webSocket.send(wsMsgBody.change("校验补丁包", "校验码或补丁包码为空，校验失败!"), UpTask.targetPage, 20, true);
            return failed("校验码为空，校验失败!");
        }

        JSONObject json_check = new JSONObject();
        json_check.put("pgCode", pgCode);
        // 校验补丁包是否合法
        JSONObject obj;
        // Skipping verification needs both the request flag and the task's own flag; either one
        // alone still runs checkCodeWithRsa.
        if (notNeedVerifyCheck.equals("1") && upTask.getNotNeedVerifyCheck()) {
            // 符合 “不需要校验条件” 直接通过 ，不进行校验
            obj = successed("校验成功");
            uplogger.info("补丁包：" + pgFileName + "符合免校验的条件，直接通过，校验完成", true);
        } else {
            // The RSA result is judged by its status field below; when it also carries pgType,
            // that code sets the package type, and a code PackageTypeEnum.parse cannot map leaves
            // the type unchanged.
            obj = packageUtil.checkCodeWithRsa(upPackage, checkCode);
            uplogger.info("补丁包：" + pgFileName + "校验完成", true);
            if (obj.containsKey("pgType")) {
                PackageTypeEnum pgTypeEnum = PackageTypeEnum.parse(obj.getIntValue("pgType"));
                if (pgTypeEnum != null) {
                    upPackage.setPgType(pgTypeEnum);
                }
            }
        }
        File packageFile = new File(upPackage.getPgFullPath());
        // 补丁包大小未记录且文件存在时，取文件大小
        if (upPackage.getPglength() <= 0 && packageFile.exists()) {
            upPackage.setPglength(packageFile.length());
        }
        // Status 0 means failure and the RSA message is kept for the response; any other status
        // counts as passed.
        if (obj.getIntValue("status") == 0) {
            existCheckError = true;
            json_check.put("checkStatus", 0);
            json_check.put("info", obj.getString("message"));
        } else {
            json_check.put("checkStatus", 1);
            json_check.put("info", "校验通过");
            // 校验通过之后，将校验码放进待升级的补丁包对象里；校验码为空或关闭了校验码记录时，不记录校验码
            if (!Util.isBlank(checkCode) && !UpSettingEnum.CLOSE_VERIFY_CHECKCODE.encryptEquals("1")) {
                upPackage.setCheckCode(checkCode);
                try {
                    // 保存校验码
                    upPackageFileRepository.insertOrUpdateInEm(upPackage);
                } catch (Exception e) {
                    // The stack trace is the only trace of a failed save; the flow goes on to
                    // decryption as if it had worked.
                    e.printStackTrace();
                }
            }


            // 校验完毕之后，解密补丁包
            JSONObject decryptUpgRes = packageUtil.decryptUpg(upPackage);
            // 解析失败
            if (decryptUpgRes.getIntValue("status") != 1) {
                // The decryption result is returned as it is, so this response carries no data
                // array.
                return decryptUpgRes;
            }
            // 校验完成之后，需要获取升级包里的服务版本信息
            if (upPackage.getCheckpass() == 0) {
                long startTime1 = new Date().getTime();
                try {
                    uplogger.info("开始填充补丁包信息", true);
                    fillPackageFileInfoNew(upPackage, taskId);
                    uplogger.info("填充补丁包信息完成", true);
                } catch (Exception e) {
                    logger.error("", e);
                    // Any fill failure ends the request with the exception message; checkpass
                    // stays 0, so the next verification fills again from the start.
                    return failed(e.getMessage() + "");
                }
                // Elapsed time in milliseconds for the fill, logged to the class logger rather
                // than the upgrade log.
                logger.info("======================================================填充信息时间spendTime:" + (new Date().getTime() - startTime1) + "=====kdev");
                upPackage.setCheckpass(1);
            }

        }
        // The per-package result goes into data on both success and failure responses.
        jsonArray.add(json_check);

        JSONObject resJson;
        if (existCheckError) {
            resJson = failed("补丁包校验失败，" + obj.getString("message"));
        } else {
            resJson = successed("补丁包校验成功!");

            //校验通过，判断补丁包的运维平台版本与当前运维平台版本，若有更高版本，则前端弹框提示是否进行运维平台升级
            try {
                // Unless the user chose to skip, each package's bundled operations-platform update
                // is compared with the running version, which is read again on every pass.
                if (!"1".equals(skipEmonitorUpgrade)) {
                    for (UpPackageFile upg : upTask.getUpgradePackages()) {
                        String emonitorUpgPath = upg.getEmonitorUpgPath();
                        String curEmonitorVersion = VersionUtil.pickUpVersionStr(MonitorAgentService.getMonitorNewVersionLog().getVersion());
                        String upgEmonitorVersion = "";
                        // Copy destination under emonitorRootPath; emonitorUpdate empties it
                        // before putting a bundled zip there.
                        String targetPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "updateMasterAndAgent" + File.separator;

                        File emonitorPackage = null;
                        // upgEmonitorVersion stays empty when the package has no emonitorUpgPath
                        // or the file no longer exists, and then this package adds nothing to the
                        // response.
                        if (!Util.isBlank(emonitorUpgPath)) {
                            emonitorPackage = new File(emonitorUpgPath);
                            if (emonitorPackage.exists()) {
                                upgEmonitorVersion = VersionUtil.pickUpVersionStr(emonitorPackage.getName());
                            }
                        }

                        // 获取最新版本信息，判断升级包里的版本，和最新版本比较
                        MonitorVersionDTO version = MonitorVersionUtils.getVersion();
                        String latestVersion = version.getLatestVersion();
                        uplogger.info("当前版本：" + curEmonitorVersion + "，升级包版本：" + upgEmonitorVersion + "，最新版本：" + latestVersion, true);
                        // 不使用线上最新版本，仅按升级包版本判断
                        latestVersion = "";
                        if (!StrUtil.isEmpty(latestVersion)) {
                            boolean curVerMoreThanOLVer = VersionUtil.compareVersion(curEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0;
                            boolean hasLocalVer = !StrUtil.isEmpty(upgEmonitorVersion);
                            boolean curVerMoreThanLocalVer = VersionUtil.compareVersion(curEmonitorVersion, upgEmonitorVersion) >= 0;
                            // 当前版本不低于最新版本，且升级包无版本或当前版本不低于升级包版本时，结束检测
                            if (curVerMoreThanOLVer && !hasLocalVer || curVerMoreThanOLVer && curVerMoreThanLocalVer) {
                                break;
                            }
                            if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                                boolean localVerMoreThanOLVer = VersionUtil.compareVersion(upgEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0;
                                if (localVerMoreThanOLVer) {
                                    emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false, false);
                                } else {
                                    emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true, false);
                                }
                            } else {
                                // 升级包无版本，直接进入线上更新
                                emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true, false);
                            }
                        } else if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                            // 只需要判断升级包版本是否高于当前版本
                            boolean localVerMoreThanCurVer = VersionUtil.compareVersion(upgEmonitorVersion, curEmonitorVersion) > 0;
                            // Only a strictly newer bundle prompts; when compareVersion(bundle,
                            // current) is zero or negative, only a "no upgrade needed" line is
                            // logged.
                            if (localVerMoreThanCurVer) {
                                // 强制升级版本号（monitor-info.json forceUpgradeVer），当前版本达到该版本即可跳过本次运维平台升级
                                String forceVer = upg.getForceUpgradeVer();
                                // Skipping is allowed only when forceUpgradeVer is known and the
                                // current version is at or above it; for example, with force
                                // version 2.0, current 2.1 and bundle 2.3, canSkip is true, while
                                // a blank force version always forces the upgrade.
                                boolean canSkip = !Util.isBlank(forceVer) && VersionUtil.compareVersion(curEmonitorVersion, forceVer) >= 0;

                                if (canSkip) {
                                    uplogger.info("检测到运维平台新版本V" + upgEmonitorVersion
                                            + "，当前版本V" + curEmonitorVersion
                                            + "，已达强制升级版本V" + forceVer + "之上，本次E10升级允许跳过运维平台升级", true);
                                } else if (!Util.isBlank(forceVer)) {
                                    uplogger.info("检测到运维平台新版本V" + upgEmonitorVersion
                                            + "，当前版本V" + curEmonitorVersion
                                            + "低于强制升级版本V" + forceVer
                                            + "，本次必须升级运维平台", true);
                                } else {
                                    uplogger.info("未获取到强制升级版本(forceUpgradeVer)，按强制升级处理", true);
                                }

                                // Called once for each package with a newer bundle; a later
                                // package overwrites the fields an earlier one put in resJson.
                                emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false, canSkip);
                            } else {
                                //升级包版本不高于当前运维平台版本，不进行操作
                                uplogger.info("当前运维平台版本V" + curEmonitorVersion + "不低于升级包版本V" + upgEmonitorVersion + "，无需升级运维平台", true);
                            }
                        }
                    }
                } else {
                    // The skip choice only removes the prompt; verification itself has already
                    // passed.
                    uplogger.info("用户选择跳过本次运维平台升级，后续可在运维平台升级中心单独升级", true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the version check replaces the success response with a failure,
                // even though the package check itself passed.
                resJson = failed("更新运维平台检测失败！");
            }
        }
        // data is added last so it is present on every response built here, including the
        // version-check failure.
        resJson.put("data", jsonArray);
        return resJson;
    }

    /**
     * Adds the operations-platform prompt fields to resJson. For a bundled package (isOnline
     * false) it empties targetPath, copies the zip there and reports its name, so emonitorPackage
     * must not be null on that path; for isOnline it only reports the version. needUpgradeEmonitor
     * is always set to "1".
     */
    private static void emonitorUpdate(JSONObject resJson, File emonitorPackage, String newEmonitorVersion, String curEmonitorVersion, String targetPath, boolean isOnline, boolean canSkip) throws Exception {
        if (!isOnline) {
            UpFileUtil.deleteFileWithForce(targetPath, false);
            UpFileUtil.copyFile(emonitorPackage, new File(targetPath + emonitorPackage.getName()));
            resJson.put("emonitorPackageName", emonitorPackage.getName());
        } else {
            resJson.put("version", newEmonitorVersion);
        }

        // canSkipEmonitor is set to "1" only when skipping is allowed and is otherwise removed, so
        // a value left by an earlier package in the same loop does not carry over.
        if (canSkip) {
            resJson.put("upgradeEmonitorVerifyMessage", "检测到运维平台新版本 V" + newEmonitorVersion + "（当前版本 V" + curEmonitorVersion + "）。本次新版本不影响当前 E10 升级，建议继续升级运维平台以获得最新功能与优化；如暂不需要，也可跳过本次升级，稍后在右上角“版本”页面单独手动升级。");
            resJson.put("canSkipEmonitor", "1");
        } else {
            resJson.put("upgradeEmonitorVerifyMessage", "当前运维平台版本为：V" + curEmonitorVersion + "，即将升级到运维平台新版本：V" + newEmonitorVersion + "。点击“确定”即跳转到运维平台自动升级页面。期间会自动重启运维平台，请知悉！");
            resJson.remove("canSkipEmonitor");
        }
        resJson.put("needUpgradeEmonitor", "1");

        // The menu permission comes from the first task returned by TaskManager.getAllTask(),
        // which must not be empty; getIsPreUpgrade() == 1 selects the pre-server upgrade page, any
        // other value the container upgrade page.
        UpTask upTask = new ArrayList<>(TaskManager.getAllTask()).get(0);
        int isPreUpgrade = upTask.getIsPreUpgrade();
        if (isPreUpgrade == 1) {
            resJson.put("monitorMenuPerms", "upgradeCenter:home:preServerUpgrade");
        } else {
            resJson.put("monitorMenuPerms", "upgradeCenter:home:containerUpgrade");
        }
    }

    /**
     * 针对微服务补丁进行解析和获取的重要版本信息
     */
    public synchronized void fillPackageFileInfoNew(UpPackageFile upg, String taskId) throws Exception {

        //保存服务信息和版本信息的集合
        Map<String, UpPackageFile.UpPackageVersion> packageVersionMap = new HashMap<>();
        //补丁包数据库操作类
        UpPackageFileMapper upgMapper = new UpPackageFileMapper();
        // 使用解密后的rsa压缩包
        String decryptPgPath = upg.getDecryptPgFullPath();
        //补丁包明细数据库操作类
        UpPackageFileDetailMapper upfdm = new UpPackageFileDetailMapper();

        // 判断是否需要重新解压，需要时清空解压临时目录
        try {
            // The method is synchronized on the shared instance, so only one fill runs at a time.
            // The unpacked tree in unzipVersionTempPath/ecology_<pgCode> is reused unless it is
            // missing, the package is SDK_UP or JVM_UP, or it holds a replaceRule json.
            boolean needDeleteUnzipTemp = false;
            // A missing directory for this package also clears the whole temp path, so trees left
            // by other packages are removed before unzipping.
            if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {
                needDeleteUnzipTemp = true;
            } else if (PackageTypeEnum.SDK_UP == upg.getPgType() || PackageTypeEnum.JVM_UP == upg.getPgType()) {
                // sdk升级包，jvm升级包需要重新解压
                uplogger.info("升级包类型为" + upg.getPgType().getInfo() + "，需要重新解压升级包");
                needDeleteUnzipTemp = true;
            } else { // 若升级包有配置替换规则的json文件，则需要重新解压升级包
                // Only checked when the tree already exists; any file path containing replaceRule
                // and ending in .json forces a fresh unzip.
                String replaceJsonDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "replace";
                List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");
                for (String s : replaces) {
                    if (s.contains("replaceRule") && s.endsWith(".json")) {
                        uplogger.info("有替换文件，需要重新解压升级包");
                        needDeleteUnzipTemp = true;
                        break;
                    }
                }
            }

            if (needDeleteUnzipTemp) {
                // The temp directory is renamed to its path plus the current milliseconds, so the
                // slow delete can run in a background thread while an empty directory is created
                // right away.
                String unzipVersionTempPath_waitDelete = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath) + System.currentTimeMillis();
                if (new File(GCONSTUClient.unzipVersionTempPath).exists()) {
                    UpFileUtil.renameFile(GCONSTUClient.unzipVersionTempPath, unzipVersionTempPath_waitDelete);
                    Thread deleteThread = new Thread(() -> {
                        try {
                            UpFileUtil.deleteFileWithForce(unzipVersionTempPath_waitDelete, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    // The delete thread is not joined; its failures are only printed and never
                    // reach this method.
                    deleteThread.start();
                }

                File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
                unzipVersionTemp.mkdirs();
                // After mkdirs the directory must be empty; if old content is still there, the
                // fill stops instead of unzipping over it.
                if (unzipVersionTemp.list().length > 0) {
                    throw new Exception("删除解析版本临时目录失败！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure in the clearing step is rethrown with one prefix plus the original
            // message.
            throw new Exception("删除解析版本临时目录异常！" + e.getMessage());
        }


        // 解压补丁包
        if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {  // 重新解压后，目录将不不存在 ecology_**， 此时需要重新解压到对应的路径。
            // USE_JAVA_UNZIP set to "1" skips the command-line unzip and starts with the zip4j
            // fallback.
            boolean forceJavaUnzip = UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1");

            uplogger.info("开始解压补丁包：" + upg.getPgFileName());
            Path unzipVersionTempPath = Paths.get(GCONSTUClient.unzipVersionTempPath);
            // The archive extracts to a folder named ecology, which is then moved to
            // ecology_<pgCode>; the rest of the method reads the moved folder.
            Path ecologySrc = unzipVersionTempPath.resolve("ecology");
            Path ecologyDst = unzipVersionTempPath.resolve("ecology_" + upg.getPgCode());
            File unzipDir = unzipVersionTempPath.toFile();

            // Each fill makes its own executors: the unzip runs on one so this thread can wait on
            // its Future, while the other reports progress on a schedule.
            ExecutorService unzipExecutor = Executors.newSingleThreadExecutor();
            ScheduledExecutorService statExecutor = Executors.newSingleThreadScheduledExecutor();

            // Flags shared by the unzip worker and the size task; once either is set, the size
            // task stops logging.
            AtomicBoolean isUnzipComplete = new AtomicBoolean(false);
            AtomicBoolean unzipError = new AtomicBoolean(false);
            // Counts size scans in progress, so the shutdown below can wait for a scan that has
            // already started.
            AtomicInteger activeScans = new AtomicInteger(0);

            ScheduledFuture<?> statFuture = null;

            try {
                // 解压任务
                Future<?> unzipFuture = unzipExecutor.submit(() -> {
                    // 记录当前解压线程，便于“取消升级”时中断
                    currentUnzipThread = Thread.currentThread();
                    // 每次解压前重置取消标记，避免历史状态影响当前任务
                    unzipCancelRequested.set(false);

                    // Integer division in MB: 157286400 bytes shows 150MB, and anything under 1 MB
                    // shows 0MB.
                    String sizeInfo = "大小：" + upg.getPglength() / 1024 / 1024 + "MB";
                    try {
                        // Throwing here enters the same catch as a failed command, so the forced
                        // Java path reuses the zip4j and ZipUtils fallbacks.
                        if (forceJavaUnzip) throw new Exception("配置文件强制要求使用非命令来解压");

                        uplogger.info("开始解压（command）补丁包：" + upg.getPgFileName(), true);
                        new ZipLinuxUtil();
                        ZipLinuxUtil.unzip(decryptPgPath, unzipVersionTempPath.toString());
                        isUnzipComplete.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 若是用户取消升级导致的解压失败：直接终止流程，不要触发兜底解压
                        if (ZipLinuxUtil.isUnzipCancelled(unzipCancelRequested, e)) {
                            uplogger.info("解压已被取消（取消升级），跳过兜底直接终止", true);
                            // Setting unzipError stops the size task; the thrown exception makes
                            // unzipFuture.get() fail.
                            unzipError.set(true);
                            throw new RuntimeException("解压已被取消", e);
                        }
                        uplogger.info("解压（command）抛出异常，将回退到 zip4j。原因：" + e.getMessage());
                        // Fallback order is command, then zip4j, then ZipUtils; each later method
                        // runs only after the one before it throws.
                        try (ZipFile zf = new ZipFile(decryptPgPath)) {
                            uplogger.info("开始解压（zip4j）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                            zf.extractAll(unzipVersionTempPath.toString());
                            isUnzipComplete.set(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            uplogger.info("解压（zip4j）抛出异常，将回退到 ZipUtils。原因：" + ex.getMessage());
                            try {
                                uplogger.info("开始解压（ZipUtils）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                                ZipUtils.unzip(new File(decryptPgPath), unzipVersionTempPath.toString());
                                isUnzipComplete.set(true);
                            } catch (Exception exx) {
                                exx.printStackTrace();
                                uplogger.info("解压（ZipUtils）抛出异常，异常信息：" + exx.getMessage(), true);
                                unzipError.set(true);
                                // Thrown only when all three methods have failed; get() then
                                // throws ExecutionException, which the general catch below wraps
                                // as a parse failure.
                                throw new RuntimeException("所有解压方式均失败", exx);
                            }
                        }
                    }
                    uplogger.info("解压补丁包已完成");
                    // 解压完毕后修改权限
                    UpFileUtil.addRChmod(unzipVersionTempPath.toString(), "775");
                });
                // 提供给“取消升级”使用
                currentUnzipFuture = unzipFuture;

                // 统计任务状态
                AtomicBoolean skipFullStat = new AtomicBoolean(false);
                // 上一次打印“超过阈值后仍在解压”的时间戳（毫秒），用于限制该提示的输出频率
                AtomicLong lastOverThresholdLogTime = new AtomicLong(0L);
                // 超过该解压大小后不再统计目录大小：Windows 3500MB，其它 8000MB
                long THRESHOLD_SIZE_MB = Util.isWin() ? 3500L : 8000L;
                // Minimum gap between "still unzipping" lines once the detailed count has stopped.
                long OVER_THRESHOLD_LOG_INTERVAL_MS = 30000  // 30 秒
                        ;
                Runnable statTask = () -> {
                    // Early returns keep the size task quiet once it has been cancelled, once the
                    // unzip has finished or failed, and before the directory exists.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (isUnzipComplete.get() || unzipError.get()) {
                        return;
                    }

                    if (!unzipDir.exists()) return;

                    // 解压大小超过阈值后不再统计，降低服务器负载，仅定时提示仍在解压
                    if (skipFullStat.get()) {
                        long currentTime = System.currentTimeMillis();
                        long lastLogTime = lastOverThresholdLogTime.get();
                        if (currentTime - lastLogTime >= OVER_THRESHOLD_LOG_INTERVAL_MS) {
                            // 原子更新lastLogTime，确保多线程环境下只有一个线程能成功更新并输出日志
                            if (lastOverThresholdLogTime.compareAndSet(lastLogTime, currentTime)) {
                                uplogger.info("解压中（程序正常运行）：无需操作，耐心等待完成即可...");
                            }
                        }
                        return;
                    }

                    // Incremented before the walk and decremented in finally, so the wait loop
                    // below sees every scan that has started.
                    activeScans.incrementAndGet();
                    try {
                        // sizeOfDirectory walks the whole tree on each run, which is why the walk
                        // stops once the threshold is passed.
                        long directorySize = FileUtils.sizeOfDirectory(unzipDir);
                        long sizeInMB = directorySize / 1024 / 1024;

                        // Strictly greater than the threshold: exactly 3500 MB on Windows still
                        // gets a detailed count, and 3501 MB switches to the periodic notice.
                        if (sizeInMB > THRESHOLD_SIZE_MB) {
                            skipFullStat.set(true);
                            // 初始化上一次提示时间，避免第一次进入 skipFullStat 后立刻就打提示
                            lastOverThresholdLogTime.set(System.currentTimeMillis());
                            uplogger.info("已解压出：" + String.format("%.2f", directorySize / 1048576.0) + "MB" +
                                    "，当前解压大小已超过" + THRESHOLD_SIZE_MB + "MB，不再继续详细统计，避免影响性能，解压仍在进行...");
                            return;
                        }
                        uplogger.info("已解压出：" + String.format("%.2f", directorySize / 1048576.0) + "MB");
                    } catch (Throwable t) {
                        t.printStackTrace();
                        uplogger.info("统计目录大小异常：" + t.getMessage());
                    } finally {
                        activeScans.decrementAndGet();
                    }
                };

                // First run at once, then every 5 seconds until cancelled or the executor shuts
                // down.
                statFuture = statExecutor.scheduleAtFixedRate(statTask, 0, 5, TimeUnit.SECONDS);

                // 等待解压完毕
                unzipFuture.get();

                if (unzipError.get()) {
                    throw new Exception("解压补丁包失败");
                }

                // cancel(false) stops future runs without interrupting a scan already under way;
                // the loop below waits for that scan.
                statFuture.cancel(false);

                // 等待统计线程中当前扫描结束（最多等待一段时间）
                final int maxWaitRounds = 120; // 最多等待 60s (120 * 500ms)
                final long waitIntervalMs = 500L;
                int rounds = 0;
                // The loop also ends early when this thread is interrupted, keeping the interrupt
                // flag set.
                while (activeScans.get() > 0 && rounds++ < maxWaitRounds) {
                    try {
                        Thread.sleep(waitIntervalMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                uplogger.info("统计线程活跃计数清零等待轮次：" + rounds);

                // Orderly shutdown with up to 5 seconds for the last run to finish before the
                // folder is moved.
                statExecutor.shutdown();
                statExecutor.awaitTermination(5, TimeUnit.SECONDS);

                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                // 检查并重命名目录
                if (!Files.exists(ecologySrc)) {
                    throw new IOException("未找到解压后的目录：" + ecologySrc);
                }
                if (!Files.isDirectory(ecologySrc)) {
                    throw new IOException("未找到解压后的目录或不是目录：" + ecologySrc);
                }
                if (Files.exists(ecologyDst)) {
                    throw new IOException("目标目录已存在：" + ecologyDst);
                }

                // Up to 60 attempts 3000 ms apart, so the move can keep retrying for about three
                // minutes before failing.
                moveWithRetry(ecologySrc, ecologyDst, 60, 3000L);
                uplogger.info("补丁包解压完成");
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                uplogger.info("线程被中断：" + ie.getMessage());
                throw new RuntimeException("解析补丁包失败（线程被中断）", ie);
            } catch (CancellationException ce) {
                uplogger.info("补丁包解压已取消（取消升级触发）");
                // 用户主动取消：不再走兜底解压方案，直接退出
                throw new RuntimeException("补丁包解压已取消", ce);
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("解压/重命名流程失败：" + upg.getPgFileName() + " " + e.getMessage());
                throw new RuntimeException("解析补丁包失败", e);
            } finally {
                // 清理“取消升级”用的上下文，避免引用泄漏
                currentUnzipFuture = null;
                currentUnzipThread = null;
                unzipCancelRequested.set(false);

                // The unzip executor gets 10 seconds to finish and is then forced down; an
                // interrupt while waiting forces it down at once.
                unzipExecutor.shutdown();
                try {
                    if (!unzipExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                        unzipExecutor.shutdownNow();
                    }
                } catch (InterruptedException ie) {
                    unzipExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                // The size executor is forced down here too, which also covers the paths that
                // failed before its orderly shutdown.
                statExecutor.shutdownNow();
                try {
                    statExecutor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            // An existing tree that the clearing step kept is used as it is, without unzipping.
            uplogger.info("目标解压目录 ecology_" + upg.getPgCode() + " 已存在，跳过解压");
        }

        try {
            // 校验补丁包中是否存在emonitorPackage目录，若存在则更新版本信息
            String emonitorPackageDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "emonitorPackage";
            List<String> emPgs = UpFileUtil.getAllFilePath(emonitorPackageDir, ".zip");
            for (String s : emPgs) {
                // When several zips match, the last one listed becomes emonitorUpgPath.
                if (s.contains("e-monitor-update-V") && s.endsWith(".zip")) {
                    upg.setEmonitorUpgPath(s);
                }
            }
            
            // 从monitor-info.json读取forceUpgradeVer
            String monitorInfoPath = emonitorPackageDir + File.separator + "monitor-info.json";
            File monitorInfoFile = new File(monitorInfoPath);
            // monitor-info.json is optional; if it is missing or cannot be parsed, forceUpgradeVer
            // stays unset and verifyCheckCode then forces the upgrade.
            if (monitorInfoFile.exists()) {
                try {
                    String monitorInfoContent = FileUtils.readFileToString(monitorInfoFile, "UTF-8");
                    JSONObject monitorInfoJson = JSON.parseObject(monitorInfoContent);

                    // 读取forceUpgradeVer
                    String jsonForceVer = Util.null2String(monitorInfoJson.getString("forceUpgradeVer"));
                    if (!Util.isBlank(jsonForceVer)) {
                        // Only the version part picked out by pickUpVersionStr is stored, and
                        // verifyCheckCode compares against that.
                        String extractedVer = VersionUtil.pickUpVersionStr(jsonForceVer);
                        upg.setForceUpgradeVer(extractedVer);
                        uplogger.info("从monitor-info.json获取forceUpgradeVer：" + jsonForceVer + "，提取后：" + extractedVer, true);
                    }

                    // currentMonitorVer is only logged next to the version taken from the update
                    // file name; it does not affect any decision.
                    String jsonCurVer = Util.null2String(monitorInfoJson.getString("currentMonitorVer"));
                    uplogger.info("monitor-info.json currentMonitorVer：" + jsonCurVer + "，升级包文件名版本：" + VersionUtil.pickUpVersionStr(upg.getEmonitorUpgPath() == null ? "" : new File(upg.getEmonitorUpgPath()).getName()), true);
                } catch (Exception e) {
                    logger.error("解析monitor-info.json失败", e);
                    uplogger.info("解析monitor-info.json失败，按强制升级处理", true);
                }
            }

            // 更新e10-allinone-tools
            if (!UpSettingEnum.DONT_UPDATE_E10_ALLINONE_TOOLS.encryptEquals("1")) {
                File sdkDir = new File(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "allinoneTools");
                if (sdkDir.exists()
                        && sdkDir.isDirectory()
                        && sdkDir.list() != null
                        && sdkDir.list().length > 0) {
                    // 复制工具目录
                    try {
                        // The Linux copy is tried first, and any exception falls back to the Java
                        // directory copy into the same target.
                        UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sdkDir.getAbsolutePath(), GCONSTUClient.allinoneToolsPath, null);
                    } catch (Exception e) {
                        UpFileUtil.copyDirectoryToDirectory(sdkDir, new File(GCONSTUClient.allinoneToolsPath));
                    }
                    JSONObject updateE10AllinoneToolsRes = UpHelper.updateE10AllinoneTools(GCONSTUClient.allinoneToolsPath);
                    // A null result is logged as a failure, but the fill still goes on.
                    if (updateE10AllinoneToolsRes != null) {
                        uplogger.info("更新e10-allinone-tools-latest工具结果：" + updateE10AllinoneToolsRes.getString("message"));
                    } else {
                        uplogger.info("更新e10-allinone-tools-latest工具失败！");
                    }
                }
            }

            // 识别并校验升级包类型，校验不通过时失败
            JSONObject validateRes = packageUtil.identifyAndValidatePackageType(upg);
            if (validateRes != null) {
                throw new Exception(validateRes.getString("message"));
            }
            // 复制envConfig文件到热更新目录
            String envConfig = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "extra" + File.separator + "envConfig";
            if (new File(envConfig).exists()) {
                // envConfig is copied to HOT_SWAP_PATH only when the package contains it.
                FileUtil.copyContent(new File(envConfig), new File(ConfigPath.HOT_SWAP_PATH), true);
                uplogger.info("复制envConfig文件成功");
            }
            
            // 检测是否存在未完成的升级任务，保证同一时刻只有一个升级任务
            try {
                // DONT_CHECK_INCOMPLETE_TASK set to "1" turns off this check; otherwise only tasks
                // newer than the last successful one are inspected.
                if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    //查询上个成功任务之后的任务
                    List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                    UpTaskDo oneTask = null;
                    if (!Util.isEmpty(upTaskDoList)) {
                        for (UpTaskDo upTaskDo : upTaskDoList) {
                            // Status strings are compared by their numeric Status values.
                            double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                            // 停在覆盖文件、执行sql、制作镜像状态，或多批次且未升级成功的任务视为未完成
                            if (statusValue == Status.OVERWRITE_FILE.getValue()
                                    || statusValue == Status.EXECUTE_SQL.getValue()
                                    || statusValue == Status.PRODUCT_IMAGE.getValue()
                                    || (upTaskDo.getCurrentBatch() > 1
                                    && statusValue != Status.UPGRADE_SUCCESS.getValue())) {
                                String pgCodes = upTaskDo.getPgCodes();
                                if (!Util.isBlank(pgCodes)) {
                                    // Only the first package code of the comma-separated list is
                                    // looked up.
                                    String pgCode = pgCodes.split(",")[0];
                                    UpPackageFile pg = upgMapper.getByPgCodeInEm(pgCode);
                                    // An unfinished SDK_UP task does not block; a task whose
                                    // package record is missing does, and the loop stops at the
                                    // first blocking task.
                                    if (pg == null || pg.getPgType() != PackageTypeEnum.SDK_UP) {
                                        oneTask = upTaskDo;
                                        break;
                                    }
                                } else {
                                    oneTask = upTaskDo;
                                    break;
                                }
                            }
                            
                        }
                        // An error can only be raised for a blocking task that has package codes;
                        // one with blank codes leaves the check passing.
                        if (oneTask != null && !Util.isBlank(oneTask.getPgCodes())) {
                            String pgCodeTmp = oneTask.getPgCodes().split(",")[0];
                            UpPackageFile upgTmp = upgMapper.getByPgCodeInEm(pgCodeTmp);
                            String message;
                            // When the old package record is gone the interrupted task cannot be
                            // matched to this package, so the upgrade is always refused.
                            if (upgTmp == null) {
                                message = "检测到上次升级过程发生中断，任务ID：" + oneTask.getTaskId() + "，历史升级包记录已被自动清理，包编码：" + pgCodeTmp +
                                        "，当前正在升级的包号：" + upg.getLable() + "。请先确认并处理上次未完成的升级任务；如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
                                throw new Exception(message);
                            }
                            String pgName = upgTmp.getPgFileName();
                            String pgLable = Util.null2String(upgTmp.getLable());

                            // Equal MD5 means the interrupted task was for this same package, and
                            // the check passes; any other package is refused until that task is
                            // finished.
                            if (!upg.getMd5Code().equals(upgTmp.getMd5Code())) {
                                message = "上次升级过程发生中断，任务ID：" + oneTask.getTaskId() + "，升级包名称：" + pgName + "，升级包号：" + (Util.isBlank(pgLable) ? "无" : pgLable) +
                                        "，当前正在升级的包号：" + upg.getLable() + "。请先完成上次升级任务！如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
                                throw new Exception(message);
                            }
                        }
                    } else {
                        logger.info("没有未完成的任务,可以往下升级。");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Every failure here, including the refusals above, reaches the caller with one
                // prefix.
                throw new Exception("检测到异常项：" + e.getMessage());
            }

            //sdk升级包：根据替换规则生成jar清单和删除清单，并将处理好的升级包重新压缩
            if (PackageTypeEnum.SDK_UP == upg.getPgType()) {
                try {
                    // 解析sdk替换文件
                    String replaceJsonDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "replace";
                    List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");
                    // 获取对应的容器服务信息
                    List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
                    // Keyed by server name, so nodes of the same service share one generated jar
                    // list and deletion list.
                    Map<String, Boolean> serviceGeneratedMap = new HashMap<>(); // 用于保证单类型服务只处理一遍
                    for (UpServerInfo usi : serverInfos) {
                        String serverName = usi.getServerName();
                        // weaver-im, build and special servers are left out of the SDK jar
                        // processing.
                        if (serverName.equals("weaver-im") || serverName.equals("build") || usi.isSpecial()) {
                            continue;
                        }

                        // Only a node that finished without error marks its name, so after a
                        // failed node the next node of the same service tries again.
                        if (serviceGeneratedMap.getOrDefault(serverName, false)) {
                            uplogger.info(usi.getMainInfoMsg() + "同类型服务 [" + serverName + "] 已有节点生成清单，跳过当前节点");
                            continue;
                        }

                        try {
                            ServerParentEnum spe = ServerParentEnum.typeOf(usi.getServerParentType());

                            //判断特殊服务，获取父类服务名称
                            String projectName = "";
                            // EB and SECONDEV servers write their files under the parent enum's
                            // project name, while other servers use their own project name.
                            if (spe.getType() == ServerParentEnum.EB.getType() || spe.getType() == ServerParentEnum.SECONDEV.getType()) {
                                projectName = spe.getProjectName();
                            } else {
                                projectName = usi.getProjectName();
                            }
                            //初始化jar包列表信息
                            List<String> sourceJarList = JarHandler.getOneServerJars(usi.getServerId(), true);
                            // A node with no jar list is skipped without marking its service as
                            // done.
                            if (Util.isEmpty(sourceJarList)) {
                                uplogger.info("获取节点：" + usi.getMachineInfo().getIp() + "服务：" + usi.getServerName() + "中的jar包列表为空，跳过当前服务节点升级");
                                continue; // 直接继续下一个节点
                            }
                            List<String> executeJarList = new ArrayList<>(sourceJarList);
                            uplogger.info(usi.getMainInfoMsg() + "开始根据jar批量升级包规则，扫描服务中的jar包");
                            //根据升级包中替换文件的规则进行jar列表处理
                            for (String s : replaces) {
                                if (s.contains("replaceRule") && s.endsWith(".json")) {
                                    // Each rule works on the list as changed by the rules before
                                    // it; a copy is passed, so the util's own changes to that list
                                    // do not reach executeJarList.
                                    JSONObject result = JarUpgradeSemanticUtil.getExeJars(new ArrayList<>(executeJarList), s);
                                    // A null result or a status other than 1 fails this node, and
                                    // the catch below moves on to the next node.
                                    if (result == null || result.getIntValue("status") != 1) {
                                        String errorMsg = result == null ? "" : Util.null2String(result.getString("message"));
                                        String msg = usi.getMainInfoMsg() + "sdk升级包处理规则" + new File(s).getName() + "失败：" + (Util.isEmpty(errorMsg) ? "未知错误" : errorMsg);
                                        uplogger.info(msg);
                                        throw new Exception(msg);
                                    }
                                    // The result must hold Sets under these three keys; each may
                                    // be empty or missing.
                                    Set<String> addJarSet = (Set<String>) result.get("addJarSet");
                                    Set<String> deleteJarSet = (Set<String>) result.get("deleteJarSet");
                                    Set<String> duplicateJarSet = (Set<String>) result.get("duplicateJarSet");
                                    if (!Util.isEmpty(addJarSet)) {
                                        for (String jarName : addJarSet) {
                                            executeJarList.add(jarName);
                                        }
                                    }
                                    if (!Util.isEmpty(deleteJarSet)) {
                                        for (String jarName : deleteJarSet) {
                                            executeJarList.remove(jarName);
                                        }
                                    }
                                    if (!Util.isEmpty(duplicateJarSet)) {
                                        String msg = usi.getMainInfoMsg() + "sdk升级包处理规则检测到冲突jar包，自动做进升级包处理，冲突jar包：" + duplicateJarSet;
                                        uplogger.info(msg);
                                        // Conflicting jars are taken out of the list, so a
                                        // conflicting jar already in the source ends up in the
                                        // deletion list.
                                        for (String jarName : duplicateJarSet) {
                                            executeJarList.remove(jarName);
                                        }
                                    }
                                }
                            }
                            uplogger.info(usi.getMainInfoMsg() + "根据jar批量升级包规则处理完毕!\n");

                            //将处理后的描述文件进行保存
                            //保存添加的文件信息（增量更新包标识文件）
                            List<String> addJarFinal = executeJarList.stream().filter(item -> !sourceJarList.contains(item)).collect(Collectors.toList());
                            if (!Util.isEmpty(addJarFinal)) {
                                // Written into the project's WEB-INF/lib under a jarList- name
                                // with the date and the file name minus .wes, which the
                                // server-detail loop below reads back.
                                String jarListFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + projectName + "/webapps/ROOT/WEB-INF/lib/" + "jarList-" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName().replace(".wes", "") + ".txt";
                                File jarListFile = new File(jarListFilePath);
                                for (String s : addJarFinal) {
                                    weaver.monitor.rule.common.upgrade.util.FileUtils.writeStringToFile(jarListFile, s + "\n", "utf-8", true);
                                }
                            }

                            //保存删除的信息（辅助信息文件）
                            List<String> deleteJarFinal = sourceJarList.stream().filter(item -> !executeJarList.contains(item)).collect(Collectors.toList());
                            if (!Util.isEmpty(deleteJarFinal)) {
                                String delHisFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + projectName + File.separator + "change-info/del_his-sdk" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName() + ".txt";
                                File delHisFile = new File(delHisFilePath);
                                for (String s : deleteJarFinal) {
                                    // Lines carry a /WEB-INF/lib/ prefix, and the detail loop
                                    // later keeps only the lines ending in .jar.
                                    weaver.monitor.rule.common.upgrade.util.FileUtils.writeStringToFile(delHisFile, "/WEB-INF/lib/" + s + "\n", "utf-8", true);
                                }
                            }

                            // 标记当前类型服务已处理，同类型服务无需重新处理
                            serviceGeneratedMap.put(serverName, true);

                        } catch (Exception e) {
                            // A node failure is logged and the loop goes on; the package is
                            // re-zipped even when no node succeeded.
                            uplogger.info(usi.getMainInfoMsg() + "处理失败，将继续尝试下一个节点：" + e.getMessage());
                        }
                    }
                    //sdk升级包处理完之后重新压缩
                    File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
                    // Renamed to ecology so the re-zipped archive has the same top folder the
                    // unzip step expects; it is renamed back at the end.
                    File temp_t = new File(GCONSTUClient.unzipVersionTempPath + "ecology");
                    temp_s.renameTo(temp_t);
                    //压缩到之前的路径
                    if (new File(decryptPgPath).exists()) {
                        // The old decrypted archive is deleted first, so zipFolder writes a new
                        // file at the same path and the existence check below proves it was made.
                        UpFileUtil.deleteFileWithForce(decryptPgPath, true);
                    }
                    Zip4jUtil.zipFolder(temp_t.getAbsolutePath(), decryptPgPath);
                    if (!new File(decryptPgPath).exists()) {
                        throw new Exception("处理sdk升级包失败!");
                    }
                    try {
                        //留存jar包升级处理后的升级包
                        File jarUpgradeRelPackage = new File(GCONSTUClient.jarupgradePackage_master + upg.getPgFileName().replace(".wes", "_" + taskId + ".zip"));
                        if (jarUpgradeRelPackage.exists()) {
                            UpFileUtil.deleteFileWithForce(jarUpgradeRelPackage.getAbsolutePath(), true);
                        }
                        //拷贝jar包升级处理后的升级包
                        UpFileUtil.copyFile(new File(decryptPgPath), jarUpgradeRelPackage);
                    } catch (Exception e) {
                        uplogger.info("留存jar包升级包失败：" + e.getMessage());
                    }
                    //重命名回去
                    temp_t.renameTo(temp_s);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any SDK processing failure ends the fill with the exception text appended.
                    throw new Exception("处理sdk升级包失败:" + e);
                }

            }

            //获取升级包的 更新label，以及设置补丁包的类型
            String labelDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "packageDesc" + File.separator;
            List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");
            if (!Util.isEmpty(labels)) {
                String label_t = labels.get(0);
                // The label is the first properties file name without its extension, cut after the
                // last '/', so .../packageDesc/abc.v1.properties gives abc.v1.
                upg.setLable(label_t.substring(label_t.lastIndexOf("/") + 1).replaceAll("\\.[^.]+$", ""));
                // upgradeType is read only when no type is known yet; a missing or non-numeric
                // value falls back to the DEFAULT_TYPE code.
                if (upg.getPgType() == null) { // 已识别出类型时不用 properties 覆盖
                    int pgType = Util.getIntValue(PropUtil.getProperties(label_t, "upgradeType"), PackageTypeEnum.DEFAULT_TYPE.getCode());
                    upg.setPgType(PackageTypeEnum.parse(pgType));
                }
                // 获取基线版本号
                String sysVersion = Util.null2String(PropUtil.getProperties(label_t, "baseLineVersion"), "");
                upg.setSysVersion(sysVersion);
            }

            // 对jvm升级包进行规则处理
            if (PackageTypeEnum.JVM_UP == upg.getPgType()) {
                // The JVM handling gets the task from taskManager again by taskId.
                packageUtil.handleJvmConfig(taskManager.getUpTaskByTaskId(taskId), upg, taskId, true);
            }

            // 匹配服务名称
            List<String> serverDirNames = UpFileUtil.getDirsNameUnderDirectory(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode(), true);
            upg.setServerDirNames(new ArrayList<>(serverDirNames));
            for (String serverDir : serverDirNames) {
                Set<String> serverNames = new HashSet<>();

                // public is never a server; build maps to e10-front and weaver-im to itself; other
                // folder names go through the helper's lookup, which may return several names.
                if (serverDir.equalsIgnoreCase("public")) {
                    continue;
                } else if (serverDir.equalsIgnoreCase("build")) {
                    serverNames.add("e10-front");
                } else if (serverDir.equalsIgnoreCase("weaver-im")) {
                    serverNames.add("weaver-im");
                } else {
                    // 根据服务目录名解析服务名称
                    serverNames = helper.findServerNameWithServerDir(serverDir);
                }

                // A folder with no matching server name gets no detail rows and no version data.
                if (Util.isEmpty(serverNames)) {
                    uplogger.info("根据" + serverDir + "解析服务名失败！", true);
                    continue;
                }
                uplogger.info("根据" + serverDir + "解析服务名成功，服务名为：" + serverNames, true);

                for (String serverName : serverNames) {
                    // One detail row per server name, all pointing at the same project folder.
                    UpPackageFileDetail upfd = new UpPackageFileDetail();
                    upfd.setPgCode(upg.getPgCode());
                    upfd.setServerName(serverName);
                    upfd.setProjectname(serverDir);
                    // 替换包标识文件
                    List<String> jarListFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/webapps/ROOT/WEB-INF/lib/", "jarList-");
                    if (!Util.isEmpty(jarListFiles)) {
                        //获取读取文件之后的jarlist内容
                        for (String jarListFile : jarListFiles) {
                            if (jarListFile.contains("jarList-") && jarListFile.endsWith(".txt")) {
                                List<String> jarList = UpFileUtil.readTxtFileContent(jarListFile, true);
                                if (Util.isEmpty(jarList)) {
                                    continue;
                                }
                                upfd.setJarList(jarList);
                                break;
                            }
                        }
                    }
                    // 删除文件标识文件
                    List<String> delHisFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/change-info/", "del_his-");
                    if (!Util.isEmpty(delHisFiles)) {
                        for (String delHisFile : delHisFiles) {
                            if (delHisFile.contains("del_his-") && delHisFile.endsWith(".txt")) {
                                List<String> delHis = UpFileUtil.readTxtFileContent(delHisFile, true);
                                if (Util.isEmpty(delHis)) {
                                    continue;
                                }
                                List<String> delHisFilter = new ArrayList<>();
                                for (String ss : delHis) {
                                    // 去掉冒号及其后的内容
                                    ss = ss.contains(":") ? ss.substring(0, ss.indexOf(":")) : ss;
                                    delHisFilter.add(ss);
                                }

                                // 只保留 .jar 文件
                                delHisFilter = delHisFilter.stream()
                                        .filter(item -> item.endsWith(".jar"))
                                        .collect(Collectors.toList());

                                // Only the first non-empty del_his-*.txt file is used, and only
                                // its .jar entries are kept.
                                upfd.setDelHis(delHisFilter);
                                break;
                            }
                        }
                    }

                    uplogger.info("开始填充服务版本信息（" + serverDir + "）", true);
                    // build holds several front-end services, each with its own version folder;
                    // every other server folder has one version folder.
                    if (serverDir.equalsIgnoreCase("build")) {
                        String buildPath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator;
                        if (new File(buildPath).exists()) {
                            File[] frontServices = new File(buildPath).listFiles();
                            // listFiles is called on a path that exists; an empty build folder
                            // adds no versions.
                            if (frontServices.length > 0) {
                                for (File frontService : frontServices) {
                                    if (frontService.isDirectory()) {
                                        String versionDir = frontService.getAbsolutePath() + File.separator + "version" + File.separator;
                                        fillServiceVersion(packageVersionMap, versionDir);
                                    }
                                }
                            }
                        }
                    } else {
                        String versionDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator + "version" + File.separator;
                        fillServiceVersion(packageVersionMap, versionDir);
                    }
                    // 往中间表中插入补丁包信息纪录
                    upfdm.insertOrUpdateInEm(upfd);
                    // 往对象中放入信息，方便返回前台展示
                    upg.setPackageVersionMap(packageVersionMap);
                }
                // 保存补丁包信息
                upPackageFileRepository.insertOrUpdateInEm(upg);
            }


            // 补全 EB、二开类服务的版本信息
            List<UpServerInfo> allServerInfos = upServerInfoManager.getAllServerInfos();
            for (UpServerInfo usi : allServerInfos) {
                String serverName = usi.getServerName();
                // An EB child server without its own version entry gets a copy of the EB parent's
                // entry renamed to the child; the SECONDEV branch does the same for SECONDEV
                // servers.
                if (usi.getServerParentType() == ServerParentEnum.EB.getType() && (packageVersionMap.get(serverName) == null) && packageVersionMap.get(ServerParentEnum.EB.getServerName()) != null) {
                    UpPackageFile.UpPackageVersion ebServerVersion = new UpPackageFile.UpPackageVersion();
                    // BeanUtils.copyProperties copies the parent's fields into the new object
                    // before the server name is changed.
                    BeanUtils.copyProperties(packageVersionMap.get(ServerParentEnum.EB.getServerName()), ebServerVersion);
                    ebServerVersion.setServerName(serverName);
                    packageVersionMap.put(serverName, ebServerVersion);
                } else if (usi.getServerParentType() == ServerParentEnum.SECONDEV.getType() && (packageVersionMap.get(serverName) == null) && packageVersionMap.get(ServerParentEnum.SECONDEV.getServerName()) != null) {
                    UpPackageFile.UpPackageVersion secServerVersion = new UpPackageFile.UpPackageVersion();
                    BeanUtils.copyProperties(packageVersionMap.get(ServerParentEnum.SECONDEV.getServerName()), secServerVersion);
                    secServerVersion.setServerName(serverName);
                    packageVersionMap.put(serverName, secServerVersion);
                }
            }


        } catch (Exception e) {
            // Logged here, then rethrown unchanged to the caller.
            logger.error("", e);
            throw e;
        }
    }

    /**
     * 根据 version 目录下的版本文件填充服务版本信息
     */
    public void fillServiceVersion(Map<String, UpPackageFile.UpPackageVersion> packageVersionMap, String versionDir) {
        // A missing or empty folder is logged and skipped, so a service without version files
        // simply gets no entry.
        try {
            if (!new File(versionDir).exists() || new File(versionDir).listFiles().length == 0) {
                logger.info("=======================填充版本失败：目录" + versionDir + "不存在或缺少版本文件");
                return;
            }

            File[] versionFileNames = new File(versionDir).listFiles();
            for (File f : versionFileNames) {
                String fileName = f.getName();
                //version文件
                if (fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                    // The name between version_ and .properties loses its last _ part:
                    // version_workflow_2.3.1.properties gives workflow, and
                    // version_a_b_1.0.properties gives a_b.
                    String singleServiceName = fileName.substring("version_".length(), fileName.indexOf(".properties")).replaceAll("\\_[^_]+$", "");
                    UpPackageFile.UpPackageVersion upgVersion = null;
                    // The entry is created on first sight and reused after that, so several
                    // version files of one service add several versions to the same list.
                    if (packageVersionMap.get(singleServiceName) == null) {
                        packageVersionMap.put(singleServiceName, new UpPackageFile.UpPackageVersion());
                    }
                    upgVersion = packageVersionMap.get(singleServiceName);
                    upgVersion.setServerName(singleServiceName);
                    // The version picked from the file name is appended, so repeated calls can add
                    // the same version more than once.
                    upgVersion.getCurServiceVer().add(VersionUtil.pickUpVersionStr(f.getName()));
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the map keeps whatever was added before the failure.
            logger.error("", e);
        }
    }


    /**
     * 带重试的目录移动
     */
    private static void moveWithRetry(Path src, Path dst, int maxAttempts, long sleepMillis)
            throws IOException, InterruptedException {
        // Moves src to dst with Files.move, retrying after each IOException; FileSystemException
        // is handled the same way as any other IOException.
        int attempt = 0;
        IOException last = null;
        // With 60 attempts and 3000 ms it sleeps after every failure, including the last, so it
        // takes about 180 seconds before giving up.
        while (attempt++ < maxAttempts) {
            try {
                Files.move(src, dst);
                return;
            } catch (FileSystemException fse) {
                last = fse;
                // An interrupt during the sleep ends the retries by throwing InterruptedException
                // to the caller.
                Thread.sleep(sleepMillis);
            } catch (IOException ioe) {
                last = ioe;
                Thread.sleep(sleepMillis);
            }
        }
        // The final error names both paths and the last failure's message, and keeps that failure
        // as its cause.
        throw new IOException("重命名目录失败（重试 " + maxAttempts + " 次后仍失败）: " + src + " -> " + dst +
                "。最后一次异常：" + (last == null ? "未知" : last.getMessage()), last);
    }

    /**
     * From here on the state's remaining operations do nothing and return null.
     */
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }

}
