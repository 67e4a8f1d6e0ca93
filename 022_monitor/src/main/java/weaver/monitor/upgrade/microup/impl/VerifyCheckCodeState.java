/*
 * Verifies an uploaded patch package's check code, decrypts the package, unpacks it once into a
 * shared temporary tree and derives per-service metadata from the extracted files. verifyCheckCode
 * is the entry point: it checks the request, runs the RSA check or the exempt path, and decrypts.
 * While the package's checkpass flag is 0 it calls fillPackageFileInfoNew, then decides whether a
 * bundled emonitor package must be installed first. The unpack runs on a worker thread whose
 * Future and Thread are published in fields, so stopUpgrade, called from another request, can
 * cancel it. uploadPackage and weaverPackageUpNext delegate to the batch handler; most other state
 * operations return null here.
 */
package weaver.monitor.upgrade.microup.impl;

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
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpBatchStateHandler;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Singleton state object; because one instance serves every request, the unzip-tracking fields
 * below always describe the most recent unpack started through it.
 */
public class VerifyCheckCodeState extends State {

    // 采用饿汉式单例
    private VerifyCheckCodeState() {
    }

    /**
     * getInstance always returns this one object, so its volatile fields and the lock of the
     * synchronized method are shared by all tasks reaching this state.
     */
    private static VerifyCheckCodeState instance = new VerifyCheckCodeState();
    /**
     * Shared repository that persists the package record, once after a successful check code and
     * again after each server directory is parsed.
     */
    private static UpPackageFileRepository upPackageFileRepository = new UpPackageFileRepositoryImpl();

    public static VerifyCheckCodeState getInstance() {
        return VerifyCheckCodeState.instance;
    }

    private static Logger logger = LogManager.getLogger(VerifyCheckCodeState.class);
    private UpMicroServerManager umsm = new UpMicroServerManager();

    // 当前正在进行的解压任务：便于在 finally 里清理引用
    private volatile  Future<?> currentUnzipFuture;
    /**
     * Set by the unzip task itself when it starts running, because the executor's thread is only
     * known then; stopUpgrade passes it to ZipLinuxUtil.destroyUnzipProcess and the finally block
     * of fillPackageFileInfoNew clears it.
     */
    private volatile Thread currentUnzipThread;
    /**
     * Raised by stopUpgrade before cancelling; the unzip task passes it to
     * ZipLinuxUtil.isUnzipCancelled to tell a requested cancel from an ordinary command failure,
     * so a cancel skips the zip4j and ZipUtils fallbacks. Reset at task start and in the finally
     * block.
     */
    private final AtomicBoolean unzipCancelRequested = new AtomicBoolean(false);
    /**
     * 创建任务
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // This state does not create tasks; callers get null rather than a result object.
        return null;
    }

    /**
     * 开始升级
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    /**
     * Acts only on an unzip still in progress; if no unpack was started or it already finished,
     * nothing happens and null is returned either way.
     */
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // 取消升级：终止正在进行的补丁包解压（若存在）
        Future<?> unzipFuture = currentUnzipFuture;
        if (unzipFuture != null && !unzipFuture.isDone()) {
            // The flag is raised before the cancel so that, when the interrupt makes the running
            // extractor throw, the task recognises a requested cancel and does not try the next
            // extractor.
            unzipCancelRequested.set(true);
            uplogger.info("取消升级：终止正在进行的补丁包解压",true);
            // 优先通过 Future.cancel(true) 尝试中断线程
            unzipFuture.cancel(true);
            // The command extractor is also stopped through ZipLinuxUtil, given the thread that
            // ran it; the field can still be null if the task has not begun running.
            ZipLinuxUtil.destroyUnzipProcess(currentUnzipThread);
        }
        return null;
    }

    /**
     * 上传E10补丁包
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        // taskId comes from request attributes, so an earlier handler must have set it; a blank id
        // or an unknown task fails before any status change.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        //调用批量上传补丁函数
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
        UpBatchStateHandler handler = UpBatchStateHandler.getInstance();
        // The batch handler does the actual upload, and its JSON result is returned unchanged.
        return handler.uploadPackage(request);
    }

    /**
     * 下一个补丁
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        //调用批量上传补丁函数
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
        UpBatchStateHandler handler = UpBatchStateHandler.getInstance();
        return handler.weaverPackageUpNext(request);
    }


    /**
     * 校验E10补丁包
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        // Precondition: taskId names a task known to taskManager, since upTask is dereferenced
        // below without a null check.
        String taskId = (String) request.getAttribute("taskId");
        // Both flags default to "0" when the attribute is absent; only the exact string "1" turns
        // either of them on.
        String notNeedVerifyCheck = Util.null2String(request.getAttribute("notNeedVerifyCheck"), "0");
        String skipEmonitorUpgrade = Util.null2String(request.getAttribute("skipEmonitorUpgrade"), "0");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONArray jsonArray = new JSONArray();
        WebSocketUtil webSocket = upTask.webSocket;
        // checkPackageInfo is a JSON array string; only its first element is used, and an empty
        // array makes get(0) throw.
        JSONArray checkPackageArray = JSON.parseArray(Util.null2String(request.getAttribute("checkPackageInfo")));
        JSONObject o = JSON.parseObject(checkPackageArray.toJSONString(), new TypeReference<List<JSONObject>>() { }).get(0);
        boolean existCheckError = false;
        String pgCode = Util.null2String(o.getString("pgCode"));
        // All spaces are removed before the length limit applies, so a code of 352 characters
        // containing 10 spaces counts as 342 and passes the 350 limit.
        String checkCode = Util.null2String(o.getString("checkCode")).replaceAll(" ", "");
        if(checkCode.length()>350){
            return failed("校验码长度超过合法长度！");
        }
        // Only the task's first package is checked, decrypted and unpacked here; the emonitor loop
        // further down walks all of the task's packages.
        UpPackageFile upPackage = upTask.getUpgradePackages().get(0);
        String pgFileName = upPackage.getPgFileName();
        String verifyStepLog = "开始校验补丁包 " + pgFileName + "("+upPackage.getPgCode()+")";
        uplogger.info(verifyStepLog, true);
        WSMsgBody wsMsgBody = new WSMsgBody().change("校验补丁包", verifyStepLog, null, null, null);
        // Progress is reported twice: to the upgrade log and over the task's WebSocket to
        // UpTask.targetPage.
        webSocket.send(wsMsgBody, UpTask.targetPage, 20L, true);
        // An empty pgCode aborts before any RSA check; the message object built above is reused
        // with new text for the socket.
        if ("".equals(pgCode)) {
            webSocket.send(wsMsgBody.change("校验补丁包", "校验码或补丁包码为空，校验失败!"), UpTask.targetPage, 20L, true);
            return failed("校验码为空，校验失败!");
        }
        JSONObject json_check = new JSONObject();//检查补丁信息，status：此状态码为自定义
        json_check.put("pgCode", pgCode);
        JSONObject obj;
        // The exemption needs both the request flag "1" and the task's own notNeedVerifyCheck
        // flag; the request flag alone still leads to the RSA check.
        if (notNeedVerifyCheck.equals("1") && upTask.getNotNeedVerifyCheck()) {
            obj = successed("校验成功");
            uplogger.info("补丁包：" + pgFileName + "符合免校验的条件，直接通过，校验完成", true);
        } else {
            // checkCodeWithRsa returns a status object; when it also reports pgType, a recognised
            // code replaces the package type, while an unknown code (parse returning null) leaves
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
        File upgFile = new File(upPackage.getPgFullPath());
        // Length is taken from the file on disk only when not already known; it later feeds the MB
        // size printed in the unzip logs.
        if (upPackage.getPglength() <= 0 && upgFile.exists()) {
            upPackage.setPglength(upgFile.length());
        }
        // Status 0, which is also what getIntValue returns when the key is missing, marks a failed
        // check; any other value counts as passed.
        if (obj.getIntValue("status") == 0) {
            existCheckError = true;
            json_check.put("checkStatus", 0);
            json_check.put("info", obj.getString("message"));
        } else {
            json_check.put("checkStatus", 1);
            json_check.put("info", "校验通过");
            // The check code is stored only when it is non-blank and the CLOSE_VERIFY_CHECKCODE
            // setting is not "1"; a save error is printed and does not fail the verification.
            if (!Util.isBlank(checkCode) && !UpSettingEnum.CLOSE_VERIFY_CHECKCODE.encryptEquals("1")) {
                upPackage.setCheckCode(checkCode);
                try {
                    upPackageFileRepository.insertOrUpdateInEm(upPackage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 解密升级包
            JSONObject decryptUpgRes = packageUtil.decryptUpg(upPackage);
            // Any decryption status other than 1 is returned to the caller as is, skipping
            // metadata parsing and the emonitor checks.
            if (decryptUpgRes.getIntValue("status") != 1) {
                return decryptUpgRes;
            }
            // 如已经解析完毕不再进行二次解析
            if (upPackage.getCheckpass()==0) {
                // 校验完成后直接读取zip补丁信息
                long startTime1 = new Date().getTime();
                try {
                    uplogger.info("开始填充补丁包信息",true);
                    // Any exception from unpacking or parsing becomes a failed response carrying
                    // its message, and checkpass stays 0, so a retry parses again from the start.
                    fillPackageFileInfoNew(upPackage, taskId);
                    uplogger.info("填充补丁包信息完成",true);
                } catch (Exception e) {
                    logger.error("", e);
                    return failed(e.getMessage() + "");
                }
                logger.info("======================================================填充信息时间spendTime:" + (new Date().getTime()-startTime1) + "=====jdoe");
                // With checkpass at 1, later verify calls on the same package object skip the
                // costly unpack and parse.
                upPackage.setCheckpass(1);
            }
        }
        jsonArray.add(json_check);

        JSONObject resJson;
        if (existCheckError) {
            // The failure text carries the RSA check's own message, and the per-package
            // checkStatus entry is still attached as data below.
            resJson = failed( "补丁包校验失败，" + obj.getString("message"));
        } else {
            resJson = successed("补丁包校验成功!");
            //判断运维平台是否需要升级
            try {
                // Unless the user chose to skip, every package of the task is examined for a
                // bundled emonitor update package.
                if (!"1".equals(skipEmonitorUpgrade)) {
                    for (UpPackageFile upg : upTask.getUpgradePackages()) {
                        String emonitorUpgPath = upg.getEmonitorUpgPath();
                        // The current version comes from the monitor agent's newest version log,
                        // reduced by pickUpVersionStr to its bare version string.
                        String curEmonitorVersion = VersionUtil.pickUpVersionStr(MonitorAgentService.getMonitorNewVersionLog().getVersion());
                        String upgEmonitorVersion = "";
                        // Staging directory for the update package; emonitorUpdate empties it
                        // before copying, so at most the last staged package remains there.
                        String targetPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "updateMasterAndAgent" + File.separator;
                        File emonitorPackage = null;
                        // upgEmonitorVersion stays empty when the package has no emonitor zip path
                        // or the file is missing, and then the package is passed over without any
                        // update.
                        if (!Util.isBlank(emonitorUpgPath)) {
                            emonitorPackage = new File(emonitorUpgPath);
                            if (emonitorPackage.exists()) {
                                upgEmonitorVersion = VersionUtil.pickUpVersionStr(emonitorPackage.getName());
                            }
                        }
                        MonitorVersionDTO version = MonitorVersionUtils.getVersion();
                        String latestVersion = version.getLatestVersion();
                        uplogger.info("当前版本：" + curEmonitorVersion + "，升级包版本：" + upgEmonitorVersion + "，最新版本：" + latestVersion, true);
                        // 按离线场景处理
                        latestVersion = "";
                        if (StrUtil.isEmpty(latestVersion)) {
                            if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                                boolean localVerMoreThanCurVer = VersionUtil.compareVersion(upgEmonitorVersion, curEmonitorVersion) > 0; // 升级包版本>当前版本 才需要升级
                                if (localVerMoreThanCurVer) {
                                    // 升级包版本 > 当前版本：是否为强制升级（忽略升级）
                                    String forceVer = upg.getForceUpgradeVer();
                                    // Skipping is allowed only when a forced-upgrade version is
                                    // known and the current version has reached it: force 2.1 with
                                    // current 2.2 gives canSkip true, force 2.3 with current 2.2
                                    // gives false, and a blank forceVer always forces the update.
                                    boolean canSkip = !Util.isBlank(forceVer) && VersionUtil.compareVersion(curEmonitorVersion, forceVer) >= 0;
                                    if (canSkip) {
                                        uplogger.info("检测到运维平台新版本V" + upgEmonitorVersion
                                                + "，当前版本V" + curEmonitorVersion
                                                + "，已达强制升级版本V" + forceVer + "之上，本次E10升级允许跳过运维平台升级", true);
                                    } else if (!Util.isBlank(forceVer)) {
                                        uplogger.info("检测到运维平台新版本V" + upgEmonitorVersion
                                                + "，当前版本V" + curEmonitorVersion + "低于强制升级版本V" + forceVer
                                                + "，本次必须升级运维平台", true);
                                    } else {
                                        uplogger.info("未获取到强制升级版本(forceUpgradeVer)，按强制升级处理", true);
                                    }
                                    // Both the optional and the forced case stage the package and
                                    // set needUpgradeEmonitor; canSkip only changes the message
                                    // text and the canSkipEmonitor flag.
                                    emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false, canSkip);
                                } else {
                                    uplogger.info("当前运维平台版本V" + curEmonitorVersion
                                            + "不低于升级包版本V" + upgEmonitorVersion
                                            + "，无需升级运维平台", true);
                                }
                                continue;
                            }
                            continue;
                        }
                        boolean curVerMoreThanOLVer = VersionUtil.compareVersion(curEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0; // 当前版本 >= 线上最新版本 不需要升级
                        boolean hasLocalVer = !StrUtil.isEmpty(upgEmonitorVersion);
                        boolean curVerMoreThanLocalVer = VersionUtil.compareVersion(curEmonitorVersion, upgEmonitorVersion) >= 0; // 当前版本 >= 升级包版本 不需要升级
                        if (curVerMoreThanOLVer && !hasLocalVer || curVerMoreThanOLVer && curVerMoreThanLocalVer) {
                            break;
                        }
                        if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                            boolean localVerMoreThanOLVer = VersionUtil.compareVersion(upgEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0; // 升级包版本 >= 线上最新版本
                            if (localVerMoreThanOLVer) {
                                emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false, false);
                                continue;
                            }
                            emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true, false);
                            continue;
                        }
                        emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true, false);
                    }
                } else {
                    uplogger.info("用户选择跳过本次运维平台升级，后续可在运维平台升级中心单独升级", true);
                }
            }catch (Exception e) {
                e.printStackTrace();
                // Any exception while staging or checking turns the otherwise successful result
                // into a failure; the check-status data is still attached below.
                resJson = failed("更新运维平台检测失败！");
            }
        }
        // The data array always holds exactly one entry, for the first package, whatever the
        // outcome.
        resJson.put("data", jsonArray);
        return resJson;
    }

    /**
     * Writes the emonitor upgrade instructions into resJson. When isOnline is false, targetPath is
     * emptied, the package file is copied into it and its name reported, so emonitorPackage must
     * be non-null; otherwise only the new version is reported.
     */
    private static void emonitorUpdate(JSONObject resJson, File emonitorPackage, String newEmonitorVersion, String curEmonitorVersion, String targetPath, boolean isOnline, boolean canSkip) throws Exception {
        if (!isOnline) {
            // Emptying first leaves only the newly copied package in the staging directory.
            UpFileUtil.deleteFileWithForce(targetPath,false);
            UpFileUtil.copyFile(emonitorPackage, new File(targetPath + emonitorPackage.getName()));
            resJson.put("emonitorPackageName", emonitorPackage.getName());
        } else {
            resJson.put("version", newEmonitorVersion);
        }
        // 后端返回两种语义的提示：可选跳过 / 强制升级
        if (canSkip) {
            resJson.put("upgradeEmonitorVerifyMessage",
                    "检测到运维平台新版本 V" + newEmonitorVersion + "（当前版本 V" + curEmonitorVersion + "）。"
                    + "本次新版本不影响当前 E10 升级，建议继续升级运维平台以获得最新功能与优化；"
                    + "如暂不需要，也可跳过本次升级，稍后在右上角“版本”页面单独手动升级。");
            resJson.put("canSkipEmonitor", "1");
        } else {
            resJson.put("upgradeEmonitorVerifyMessage",
                    "当前运维平台版本为：V" + curEmonitorVersion + "，即将升级到运维平台新版本：V" + newEmonitorVersion + "。"
                            + "点击“确定”即跳转到运维平台自动升级页面。"
                            + "期间会自动重启运维平台，请知悉！");
            // 强制升级：必须升级后再继续；移除旧字段，避免前端误判可跳过
            resJson.remove("canSkipEmonitor");
        }
        // Set in both branches, so callers can test this single flag to decide whether an emonitor
        // upgrade must happen.
        resJson.put("needUpgradeEmonitor", "1");
        //为了升级完成时跳转到指定菜单权限
        UpTask upTask = new ArrayList<>(TaskManager.getAllTask()).get(0);
        // isPreUpgrade equal to 1 selects the pre-upgrade menu permission; any other value selects
        // the normal server-upgrade one.
        if (upTask.getIsPreUpgrade() == 1) {
            resJson.put("monitorMenuPerms", "upgradeCenter:home:preServerUpgrade");
        } else {
            resJson.put("monitorMenuPerms", "upgradeCenter:home:serverUpgrade");
        }
    }

    /**
     * Makes sure the decrypted package is unpacked as unzipVersionTempPath/ecology_<pgCode>,
     * copies side content (emonitor package, tools, envConfig), and blocks the run if an
     * interrupted earlier task is pending. It then rewrites SDK packages and records label, type,
     * per-service jar and delete lists and versions. It is synchronized on the singleton, so two
     * verifications never rebuild the shared temp directory at the same time. Failures propagate
     * so that verifyCheckCode keeps checkpass at 0.
     */
    public synchronized void fillPackageFileInfoNew(UpPackageFile upg, String taskId) throws Exception {
        // Maps service name to version entry across every version directory seen; it is attached
        // to upg and later extended with EB and SECONDEV copies.
        Map<String, UpPackageFile.UpPackageVersion> packageVersionMap = new HashMap<>();
        UpPackageFileMapper upgMapper = new UpPackageFileMapper();
        String decryptPgPath = upg.getDecryptPgFullPath();
        UpPackageFileDetailMapper upfdm = new UpPackageFileDetailMapper();
        try {
            boolean needDeleteUnzipTemp = false;
            // Decides whether the whole temp tree must be discarded: yes when this package was
            // never unpacked, when it is an SDK or JVM package, or when an earlier unpack left a
            // replaceRule JSON under public/replace.
            if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {         //如果unzipVersionTempPath+'ecology_'+pgCode存在则不删除临时目录unzipVersionTemp
                needDeleteUnzipTemp = true;
            } else if (PackageTypeEnum.SDK_UP == upg.getPgType() || PackageTypeEnum.JVM_UP == upg.getPgType()) {
                uplogger.info("升级包类型为" + upg.getPgType().getInfo() + "，需要重新解压升级包");
                needDeleteUnzipTemp = true;
            } else {
                //如果replace目录下有replaceRule替换文件，也应该删除临时目录unzipVersionTemp然后重新解压一份升级包
                String replaceJsonDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "replace";
                // Any listed path containing replaceRule and ending in .json counts; the first hit
                // ends the scan.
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
                // The old tree is renamed to a sibling with the current millisecond count
                // appended, so a fresh empty directory can be used at once while the old one is
                // deleted in the background.
                String unzipVersionTempPath_waitDelete = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath) + System.currentTimeMillis();
                if (new File(GCONSTUClient.unzipVersionTempPath).exists()) {
                    UpFileUtil.renameFile(GCONSTUClient.unzipVersionTempPath, unzipVersionTempPath_waitDelete);
                    // Failures in the background deletion are only printed; they do not affect
                    // this upgrade.
                    Thread deleteThread = new Thread(() -> {                       //启动删除线程
                        try {
                            UpFileUtil.deleteFileWithForce(unzipVersionTempPath_waitDelete, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    deleteThread.start();
                }
                File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
                unzipVersionTemp.mkdirs();
                // If the recreated directory still has entries, for example because the rename did
                // not happen, unpacking would mix old files in, so the method fails instead.
                if (unzipVersionTemp.list().length > 0) {
                    throw new Exception("删除解析版本临时目录失败！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every error in this cleanup phase, including the non-empty check above, is rethrown
            // with one common message prefix.
            throw new Exception("删除解析版本临时目录异常！" + e.getMessage());
        }

        // Unpacks only while ecology_<pgCode> is still missing; the archive must extract a
        // top-level ecology directory, which is afterwards moved to ecology_<pgCode>.
        if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {
            // With USE_JAVA_UNZIP set to "1", the command extractor is skipped by throwing at
            // once, which leads straight to the zip4j fallback.
            boolean forceJavaUnzip = UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1");
            uplogger.info("开始解压补丁包：" + upg.getPgFileName());
            Path unzipVersionTempPath = Paths.get(GCONSTUClient.unzipVersionTempPath);
            Path ecologySrc = unzipVersionTempPath.resolve("ecology");
            Path ecologyDst = unzipVersionTempPath.resolve("ecology_" + upg.getPgCode());

            File unzipDir = unzipVersionTempPath.toFile();
            // 单线程池：任务线程
            ExecutorService unzipExecutor = Executors.newSingleThreadExecutor();
            // 单线程池：监控线程
            ScheduledExecutorService statExecutor = Executors.newSingleThreadScheduledExecutor();
            // Written by the unzip task and read by the size monitor, which stops reporting as
            // soon as extraction has ended or failed.
            final AtomicBoolean isUnzipComplete = new AtomicBoolean(false);
            final AtomicBoolean unzipError = new AtomicBoolean(false);
            // 用于标记是否有并发统计在执行；等待这些统计完成
            final AtomicInteger activeScans = new AtomicInteger(0);
            try {
                // Extraction runs on its own thread so this thread only waits on the Future, and
                // so stopUpgrade can cancel through the published Future.
                Future<?> unzipFuture = unzipExecutor.submit(() -> {
                    currentUnzipThread = Thread.currentThread();
                    // Each run starts with no cancel requested.
                    unzipCancelRequested.set(false);
                    // Whole MB for the log text, e.g. 1610612736 bytes gives 1536MB; an unknown
                    // length of 0 shows 0MB.
                    String sizeInfo = "大小：" + (upg.getPglength() / 1024 / 1024) + "MB";
                    try {
                        if (forceJavaUnzip) {
                            throw new Exception("配置文件强制要求使用非命令来解压");
                        }
                        //通过命令解压
                        uplogger.info("开始解压（command）补丁包：" + upg.getPgFileName(), true);
                        new ZipLinuxUtil();
                        // First choice: the command extractor in ZipLinuxUtil, writing into the
                        // temp directory.
                        ZipLinuxUtil.unzip(decryptPgPath, unzipVersionTempPath.toString());
                        isUnzipComplete.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 取消升级触发的中断：不执行兜底，直接终止
                        if (ZipLinuxUtil.isUnzipCancelled(unzipCancelRequested, e)) {
                            uplogger.info("解压已被取消（取消升级），跳过兜底直接终止",true);
                            unzipError.set(true);
                            throw new RuntimeException("解压已被取消", e);
                        }
                        uplogger.info("解压（command）抛出异常，将回退到 zip4j。原因：" + e.getMessage());
                        try {
                            // Second choice: zip4j extracts everything into the same temp path,
                            // and try-with-resources closes the archive afterwards.
                            try (ZipFile zf = new ZipFile(decryptPgPath)) {
                                uplogger.info("开始解压（zip4j）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                                zf.extractAll(unzipVersionTempPath.toString());
                                isUnzipComplete.set(true);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            uplogger.info("解压（zip4j）抛出异常，将回退到 ZipUtils。原因：" + ex.getMessage());
                            try {
                                uplogger.info("开始解压（ZipUtils）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                                // Last choice: ZipUtils; if it also fails, the task ends with
                                // unzipError set and a RuntimeException that reaches get().
                                ZipUtils.unzip(new File(decryptPgPath), unzipVersionTempPath.toString());
                                isUnzipComplete.set(true);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                uplogger.info("解压（ZipUtils）抛出异常，异常信息：" + e1.getMessage(), true);
                                unzipError.set(true);
                                throw new RuntimeException("所有解压方式均失败", e1);
                            }
                        }
                    }
                    uplogger.info("解压补丁包已完成");
                    //将目录权限进行递归设置为775
                    UpFileUtil.addRChmod(unzipVersionTempPath.toString(), "775");
                });
                // 记录当前解压任务，供取消时中断
                currentUnzipFuture = unzipFuture;

                // 是否跳过详细统计（当大小超过阈值）
                final AtomicBoolean skipFullStat = new AtomicBoolean(false);
                final AtomicLong lastOverThresholdLogTime = new AtomicLong(0); // 上次提示“超过阈值”的时间
                long THRESHOLD_SIZE_MB = Util.isWin() ? 3500L : 8000L;  // 如果服务为windows则阈值为3500MB，否则为8000MB
                final long OVER_THRESHOLD_LOG_INTERVAL_MS = 30_000L; // 提示间隔 30 秒

                // Runs every 5 seconds on the monitor thread to log how much has been extracted.
                // It returns at once after extraction ends or fails, or while the directory is
                // missing. After the threshold has been crossed it only logs a waiting message, at
                // most once per 30 seconds.
                Runnable statTask = () -> {
                    // 快速跳过：任务被中断/已完成/已失败
                    if (Thread.currentThread().isInterrupted() || isUnzipComplete.get() || unzipError.get()) {
                        return;
                    }
                    if (!unzipDir.exists()) {
                        return;
                    }
                    // 已超过阈值，不再做递归统计，只提示
                    if (skipFullStat.get()) {
                        long currentTime = System.currentTimeMillis();
                        long lastLogTime = lastOverThresholdLogTime.get();

                        if (currentTime - lastLogTime >= OVER_THRESHOLD_LOG_INTERVAL_MS) {
                            // compareAndSet only succeeds if the timestamp has not changed since
                            // it was read, so one interval yields one message.
                            if (lastOverThresholdLogTime.compareAndSet(lastLogTime, currentTime)) {
                                uplogger.info("解压中（程序正常运行）：无需操作，耐心等待完成即可...");
                            }
                        }
                        return;
                    }
                    // 并发统计计数：进入
                    activeScans.incrementAndGet();
                    try {
                        // 大目录遍历可能抛异常，兜住不影响任务线程
                        long directorySize = FileUtils.sizeOfDirectory(unzipDir);
                        // Example: 9,000,000,000 bytes is 8583MB, above the non-Windows 8000MB
                        // limit, so full directory walks stop from then on.
                        long sizeInMB = directorySize / 1024 / 1024;
                        if (sizeInMB > THRESHOLD_SIZE_MB) {
                            skipFullStat.set(true);
                            lastOverThresholdLogTime.set(System.currentTimeMillis());
                            uplogger.info("已解压出："+ String.format("%.2f", directorySize / 1048576.0) + "MB，" +
                                    "当前解压大小已超过"+THRESHOLD_SIZE_MB + "MB，" +
                                    "不再继续详细统计，避免影响性能，解压仍在进行...");
                            return;
                        }
                        // The logged size keeps two decimals, e.g. 524288000 bytes prints
                        // 500.00MB.
                        uplogger.info("已解压出："+ String.format("%.2f", directorySize / 1048576.0) + "MB");
                    } catch (Throwable t) {
                        t.printStackTrace();
                        uplogger.info("统计目录大小异常：" + t.getMessage());
                    } finally {
                        // 并发统计计数：退出
                        activeScans.decrementAndGet();
                    }
                };
                // 启动定时统计：延迟0s，每5s一次
                ScheduledFuture<?> statFuture = statExecutor.scheduleAtFixedRate(statTask, 0, 5, TimeUnit.SECONDS);
                // 等待解压完成（或抛出异常）
                unzipFuture.get();
                // 检查解压是否出错
                if (unzipError.get()) {
                    throw new Exception("解压补丁包失败");
                }
                // 统计任务设置为不再<间隔>执行
                statFuture.cancel(false);
                // 轮询等待确保没有统计在运行
                int maxWaitRounds = 120;      // 最多 120 轮
                long waitIntervalMs = 500L;    // 每轮 500ms
                int rounds = 0;

                while (activeScans.get() > 0 && rounds++ < maxWaitRounds) {
                    try {
                        Thread.sleep(waitIntervalMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Logs 0 when no walk was active, k after k sleeps, and 121 when the 60-second
                // limit was reached.
                uplogger.info("统计线程活跃计数清零等待轮次：" + rounds);
                // 关闭统计线程池
                statExecutor.shutdown();

                // Bounded wait for the monitor thread; shutdownNow in the finally block follows in
                // every case.
                statExecutor.awaitTermination(5, TimeUnit.SECONDS);
                // 等待片刻，让文件系统稳定(小等待)
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                // 1. 确保存在，且已成为目录
                if (!Files.exists(ecologySrc)) {
                    // A missing ecology directory means the archive did not have the expected
                    // top-level directory.
                    throw new IOException("未找到解压后的目录：" + ecologySrc);
                }
                if (!Files.isDirectory(ecologySrc)) {
                    throw new IOException("未找到解压后的目录或不是目录：" + ecologySrc);
                }
                // 2. 确保目标路径不存在
                if (Files.exists(ecologyDst)) {
                    // Checked up front because Files.move without options refuses an existing
                    // target, which moveWithRetry would otherwise retry for up to three minutes.
                    throw new IOException("目标目录已存在：" + ecologyDst);
                }
                // 3. 重试 MOVE：最多 60 次，每次间隔 3 秒
                moveWithRetry(ecologySrc, ecologyDst, 60, 3000);
                uplogger.info("补丁包解压完成");
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                uplogger.info("线程被中断：" + ie.getMessage());
                throw new RuntimeException("解析补丁包失败（线程被中断）", ie);
            } catch (CancellationException ce) {
                uplogger.info("补丁包解压已取消（取消升级触发）");
                throw new RuntimeException("补丁包解压已取消", ce);
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("解压/重命名流程失败：" + upg.getPgFileName() + " " + e.getMessage());
                throw new RuntimeException("解析补丁包失败", e);
            } finally {
                // 清理当前解压任务引用，释放资源
                currentUnzipFuture = null;
                currentUnzipThread = null;
                unzipCancelRequested.set(false);
                // The task gets up to 10 seconds to end before it is forced to stop, since a
                // cancelled extractor may still be unwinding.
                unzipExecutor.shutdown();
                try {
                    if (!unzipExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                        unzipExecutor.shutdownNow();
                    }
                } catch (InterruptedException ie) {
                    unzipExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                // The monitor pool is always forced down here, whether or not extraction
                // succeeded.
                statExecutor.shutdownNow();
                try {
                    statExecutor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            // An existing ecology_<pgCode> is reused as is, with no extraction and no permission
            // change.
            uplogger.info("目标解压目录 ecology_" + upg.getPgCode() + " 已存在，跳过解压");
        }
        try {
            //处理运维平台补丁包（如果存在）
            String emonitorPackageDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "emonitorPackage";
            // Every zip whose path contains e-monitor-update-V is taken in turn, so the last one
            // listed becomes the package's emonitor path.
            List<String> emPgs = UpFileUtil.getAllFilePath(emonitorPackageDir, ".zip");
            for(String s : emPgs){
                if (s.contains("e-monitor-update-V") && s.endsWith(".zip")) {
                    upg.setEmonitorUpgPath(s);
                }
            }

            // 解析monitor-info.json中的forceUpgradeVer字段,并提取纯版本号
            String monitorInfoPath = emonitorPackageDir + File.separator + "monitor-info.json";
            File monitorInfoFile = new File(monitorInfoPath);
            if (monitorInfoFile.exists()) {
                try {
                    String monitorInfoContent = FileUtils.readFileToString(monitorInfoFile, "UTF-8");
                    JSONObject monitorInfoJson = JSON.parseObject(monitorInfoContent);
                    String jsonForceVer = Util.null2String(monitorInfoJson.getString("forceUpgradeVer"));
                    if (!Util.isBlank(jsonForceVer)) {
                        // 提取纯版本号
                        String extractedVer = VersionUtil.pickUpVersionStr(jsonForceVer);
                        upg.setForceUpgradeVer(extractedVer);
                        uplogger.info("从monitor-info.json获取forceUpgradeVer：" + jsonForceVer + "，提取后：" + extractedVer, true);
                    }
                    // 记录运维包声明的当前版本
                    String jsonCurVer = Util.null2String(monitorInfoJson.getString("currentMonitorVer"));
                    uplogger.info("monitor-info.json currentMonitorVer：" + jsonCurVer
                            + "，升级包文件名版本：" + VersionUtil.pickUpVersionStr(upg.getEmonitorUpgPath() == null ? "" : new File(upg.getEmonitorUpgPath()).getName()), true);
                } catch (Exception e) {
                    logger.error("解析monitor-info.json失败", e);
                    uplogger.info("解析monitor-info.json失败，按强制升级处理", true);
                }
            }
            // allinoneTools路径
            if(!UpSettingEnum.DONT_UPDATE_E10_ALLINONE_TOOLS.encryptEquals("1")) {
                File sdkDir = new File(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "allinoneTools");
                if (sdkDir.exists() && sdkDir.isDirectory()
                        && sdkDir.list() != null && sdkDir.list().length > 0) {
                    try {
                        // The Linux copy helper is tried first; any exception falls back to the
                        // generic directory copy.
                        UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sdkDir.getAbsolutePath(), GCONSTUClient.allinoneToolsPath, null);
                    } catch (Exception e) {
                        UpFileUtil.copyDirectoryToDirectory(sdkDir, new File(GCONSTUClient.allinoneToolsPath));
                    }
                    JSONObject updateE10AllinoneToolsRes = UpHelper.updateE10AllinoneTools(GCONSTUClient.allinoneToolsPath);
                    // A null result is only logged as a failure; the upgrade goes on.
                    if (updateE10AllinoneToolsRes != null){
                        uplogger.info("更新e10-allinone-tools-latest工具结果："+updateE10AllinoneToolsRes.getString("message"));
                    } else {
                        uplogger.info("更新e10-allinone-tools-latest工具失败！");
                    }
                }
            }
            // 识别并校验补丁类型
            JSONObject validateRes = packageUtil.identifyAndValidatePackageType(upg);
            if(validateRes!=null){
                throw new Exception(validateRes.getString("message"));
            }
            // 拷贝配置文件目录
            String envConfig = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "extra" + File.separator +"envConfig";
            // The envConfig content is copied onto ConfigPath.HOT_SWAP_PATH with overwriting
            // enabled.
            if (new File(envConfig).exists()) {
                FileUtil.copyContent(new File(envConfig), new File(ConfigPath.HOT_SWAP_PATH), true);
                uplogger.info("复制envConfig文件成功");
            }
            /**
             * 检测上次是否有未完成的任务
             */
            try {
                // Searches the tasks after the last successful one for an interrupted upgrade.
                // Such a task stopped in OVERWRITE_FILE, EXECUTE_SQL or PRODUCT_IMAGE, or on a
                // batch past the first without reaching UPGRADE_SUCCESS. Tasks whose first package
                // is an SDK package are ignored. The current upgrade may continue only if that
                // task's first package has the same MD5 as this one.
                if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                    UpTaskDo oneTask = null;
                    if (!Util.isEmpty(upTaskDoList)) {
                        for (UpTaskDo upTaskDo : upTaskDoList) {
                            // Status.keyOf maps the stored status string to its enum so stages can
                            // be compared by numeric value.
                            double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                            if (statusValue == Status.OVERWRITE_FILE.getValue()
                                    || statusValue == Status.EXECUTE_SQL.getValue()
                                    || statusValue == Status.PRODUCT_IMAGE.getValue()
                                    || (upTaskDo.getCurrentBatch()>1 && statusValue != Status.UPGRADE_SUCCESS.getValue())) {
                                String pgCodes = upTaskDo.getPgCodes();
                                if(!Util.isBlank(pgCodes)){
                                    // Only the first of the comma-separated package codes decides,
                                    // e.g. "A,B" looks up A.
                                    String pgCode = pgCodes.split(",")[0];
                                    UpPackageFile pg = upgMapper.getByPgCodeInEm(pgCode);
                                    if(pg!=null && pg.getPgType()==PackageTypeEnum.SDK_UP){
                                        continue;
                                    }
                                }
                                oneTask = upTaskDo;
                                break;
                            }
                        }
                        if (oneTask!=null && !Util.isBlank(oneTask.getPgCodes())) {
                            String pgCodeTmp = oneTask.getPgCodes().split(",")[0];
                            UpPackageFile upgTmp = upgMapper.getByPgCodeInEm(pgCodeTmp);
                            // Without a stored record for that code there is nothing to compare
                            // with, so the run is blocked.
                            if (upgTmp == null) {
                                String message = "检测到上次升级过程发生中断，任务ID：" + oneTask.getTaskId() + "，历史升级包记录已被自动清理，包编码：" + pgCodeTmp
                                        + "，当前正在升级的包号：" + upg.getLable()
                                        + "。请先确认并处理上次未完成的升级任务；如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
                                throw new Exception(message);
                            }
                            String pgName = upgTmp.getPgFileName();
                            String pgLable = Util.null2String(upgTmp.getLable());
                            // An equal MD5 means the interrupted task was for this very package,
                            // so continuing with it is allowed.
                            if (!upg.getMd5Code().equals(upgTmp.getMd5Code())) {
                                String message = "上次升级过程发生中断，任务ID：" + oneTask.getTaskId() + "，升级包名称：" + pgName
                                        + "，升级包号：" + (Util.isBlank(pgLable) ? "无" : pgLable)
                                        + "，当前正在升级的包号：" + upg.getLable()
                                        + "。请先完成上次升级任务！如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
                                throw new Exception(message);
                            }
                        }
                    } else {
                        logger.info("没有未完成的任务,可以往下升级。");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Every reason found here, including lookup errors, aborts with one common message
                // prefix.
                throw new Exception("检测到异常项：" + e.getMessage());
            }

            //处理sdk升级包
            if (PackageTypeEnum.SDK_UP == upg.getPgType()) {
                try {
                    String replaceJsonDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "replace";
                    List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");
                    List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
                    Map<String, Boolean> serviceGeneratedMap = new HashMap<>();
                    for (UpServerInfo usi : serverInfos) {
                        String serverName = usi.getServerName();
                        // weaver-im, build and special servers are never scanned for jars.
                        if (serverName.equals("weaver-im") || serverName.equals("build") || usi.isSpecial()) {
                            continue;
                        }
                        //对于同类型服务，只需要一个节点生成清单
                        if (serviceGeneratedMap.getOrDefault(serverName, false)) {
                            uplogger.info(usi.getMainInfoMsg() + "同类型服务 [" + serverName + "] 已有节点生成清单，跳过当前节点");
                            continue;
                        }
                        try {
                            ServerParentEnum spe = ServerParentEnum.typeOf(usi.getServerParentType());
                            String projectName = "";
                            // EB and SECONDEV servers use the project name fixed in
                            // ServerParentEnum; all others use their own project name.
                            if (spe.getType() == ServerParentEnum.EB.getType() || spe.getType() == ServerParentEnum.SECONDEV.getType()) {
                                projectName = spe.getProjectName();
                            } else {
                                projectName = usi.getProjectName();
                            }
                            List<String> sourceJarList = JarHandler.getOneServerJars(usi.getServerId(), true);
                            // An empty jar list skips the node without marking the service done,
                            // so another node of the same service can still produce the lists.
                            if (Util.isEmpty(sourceJarList)) {
                                uplogger.info("获取节点：" + usi.getMachineInfo().getIp() + "服务：" + usi.getServerName() + "中的jar包列表为空，跳过当前服务节点升级");
                                continue;
                            }
                            // A working copy, so sourceJarList keeps the before-state for the
                            // final comparison.
                            List<String> executeJarList = new ArrayList<>(sourceJarList);
                            uplogger.info(usi.getMainInfoMsg() + "开始根据jar批量升级包规则，扫描服务中的jar包");
                            for (String s : replaces) {
                                if (s.contains("replaceRule") && s.endsWith(".json")) {

                                    // Rules apply in file order, each to the list left by the
                                    // previous one; a copy is passed, so the working list changes
                                    // only through the add, delete and duplicate sets handled
                                    // here.
                                    JSONObject result = JarUpgradeSemanticUtil.getExeJars(new ArrayList<>(executeJarList), s);
                                    if (result != null && result.getIntValue("status") == 1) {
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
                                        // Conflicting jars are removed from the working list; if
                                        // they were in the source list they then appear in the
                                        // delete list below.
                                        if (!Util.isEmpty(duplicateJarSet)) {
                                            String msg = usi.getMainInfoMsg() + "sdk升级包处理规则检测到冲突jar包，自动做进升级包处理，冲突jar包：" + duplicateJarSet;
                                            uplogger.info(msg);
                                            for (String jarName : duplicateJarSet) {
                                                executeJarList.remove(jarName);
                                            }
                                        }
                                    } else {
                                        String errorMsg = result == null ? "" : Util.null2String(result.getString("message"));
                                        String msg = usi.getMainInfoMsg() + "sdk升级包处理规则" + new File(s).getName() + "失败：" + (Util.isEmpty(errorMsg) ? "未知错误" : errorMsg);
                                        uplogger.info(msg);
                                        // A failing rule aborts this node only; the catch below
                                        // logs it and the loop goes on to the next node.
                                        throw new Exception(msg);
                                    }
                                }
                            }
                            uplogger.info(usi.getMainInfoMsg() + "根据jar批量升级包规则处理完毕!\n");
                            //计算出本次升级需要执行的jar获取计算后的升级jar包实际会影响的升级jar包
                            List<String> addJarFinal = executeJarList.stream().filter(item -> !sourceJarList.contains(item)).collect(Collectors.toList());
                            if (!Util.isEmpty(addJarFinal)) {
                                String jarListFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + projectName + "/webapps/ROOT/WEB-INF/lib/" + "jarList-" + TimeUtil.getCurrentDateString() + "-" + (upg.getPgFileName().replace(".wes", "")) + ".txt";
                                File jarListFile = new File(jarListFilePath);
                                for (String s : addJarFinal) {
                                    weaver.monitor.rule.common.upgrade.util.FileUtils.writeStringToFile(jarListFile, s + "\n", "utf-8", true);
                                }
                            }
                            // Jars present before but not after are written as /WEB-INF/lib/<jar>
                            // lines to a del_his-sdk file under change-info, which the
                            // per-directory parsing below reads back.
                            List<String> deleteJarFinal = sourceJarList.stream().filter(item -> !executeJarList.contains(item)).collect(Collectors.toList());
                            if (!Util.isEmpty(deleteJarFinal)) {
                                String delHisFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + projectName + File.separator + "change-info/del_his-sdk" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName() + ".txt";
                                File delHisFile = new File(delHisFilePath);
                                for (String s : deleteJarFinal) {
                                    weaver.monitor.rule.common.upgrade.util.FileUtils.writeStringToFile(delHisFile, "/WEB-INF/lib/" + s + "\n", "utf-8", true);
                                }
                            }
                            //标记该服务类型已经处理过
                            serviceGeneratedMap.put(serverName, true);

                        } catch (Exception e) {
                            uplogger.info(usi.getMainInfoMsg() + "处理失败，将继续尝试下一个节点：" + e.getMessage());
                        }
                    }
                    // The tree is renamed to ecology so the zip gets the same top-level name the
                    // unpack step expects; it is renamed back afterwards.
                    File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
                    File temp_t = new File(GCONSTUClient.unzipVersionTempPath + "ecology");
                    temp_s.renameTo(temp_t);
                    if (new File(decryptPgPath).exists()) {
                        // The old decrypted file is removed first so the zip is written fresh; a
                        // file still absent after zipping counts as failure.
                        UpFileUtil.deleteFileWithForce(decryptPgPath,true);
                    }
                    Zip4jUtil.zipFolder(temp_t.getAbsolutePath(), decryptPgPath);
                    if (!new File(decryptPgPath).exists()) {
                        throw new Exception("处理sdk升级包失败!");
                    }

                    //sdk升级包备份
                    try {
                        // The backup name replaces .wes with _<taskId>.zip, e.g. p1.wes and task
                        // 42 give p1_42.zip; a failed backup is only logged.
                        File jarUpgradeRelPackage = new File(GCONSTUClient.jarupgradePackage_master + upg.getPgFileName().replace(".wes", "_" + taskId + ".zip"));

                        if (jarUpgradeRelPackage.exists()) {
                            UpFileUtil.deleteFileWithForce(jarUpgradeRelPackage.getAbsolutePath(),true);
                        }
                        UpFileUtil.copyFile(new File(decryptPgPath), jarUpgradeRelPackage);

                    } catch (Exception e) {
                        uplogger.info("留存jar包升级包失败："+e.getMessage());
                    }
                    // 恢复文件名
                    temp_t.renameTo(temp_s);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("处理sdk升级包失败:" + e);
                }
            }
            // The first .properties file under public/packageDesc supplies the label, the fallback
            // package type and the baseline version.
            String labelDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "packageDesc" + File.separator;
            List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");
            if (!Util.isEmpty(labels)) {
                String label_t = labels.get(0);
                // The label is the file name without its last extension, e.g.
                // .../packageDesc/pkg-01.properties gives pkg-01.
                upg.setLable(label_t.substring(label_t.lastIndexOf("/") + 1).replaceAll("\\.[^.]+$", ""));
                // upgradeType is read only when no type was set earlier; a missing value falls
                // back to DEFAULT_TYPE.
                if (upg.getPgType() == null) {
                    int pgType = Util.getIntValue(PropUtil.getProperties(label_t, "upgradeType"), PackageTypeEnum.DEFAULT_TYPE.getCode());
                    upg.setPgType(PackageTypeEnum.parse(pgType));
                }
                String sysVersion = Util.null2String(PropUtil.getProperties(label_t, "baseLineVersion"), "");
                upg.setSysVersion(sysVersion);
            }
            // 处理JVM升级包
            if (PackageTypeEnum.JVM_UP == upg.getPgType()) {
                // JVM packages additionally have their JVM configuration handled through
                // packageUtil, with the task looked up again by its id.
                packageUtil.handleJvmConfig(taskManager.getUpTaskByTaskId(taskId), upg, taskId, false);
            }

            // Each top-level directory of the unpacked tree is treated as a server directory,
            // except public, and the list is also kept on the package.
            List<String> serverDirNames = UpFileUtil.getDirsNameUnderDirectory(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode(), true);
            upg.setServerDirNames(new ArrayList<>(serverDirNames));
            for (String serverDir : serverDirNames) {
                Set<String> serverNames = new HashSet<>();
                // build maps to e10-front and weaver-im to itself; other names are resolved
                // through helper, and a directory with no resolvable service is logged and
                // skipped.
                if (serverDir.equalsIgnoreCase("public")) {
                    continue;
                } else if (serverDir.equalsIgnoreCase("build")) {
                    serverNames.add("e10-front");
                } else if (serverDir.equalsIgnoreCase("weaver-im")) {
                    serverNames.add("weaver-im");
                } else {
                    serverNames = helper.findServerNameWithServerDir(serverDir);
                }
                if (Util.isEmpty(serverNames)) {
                    uplogger.info("根据" + serverDir + "解析服务名失败！", true);
                    continue;
                }
                uplogger.info("根据" + serverDir + "解析服务名成功，服务名为：" + serverNames, true);
                // One detail record per resolved service name; all records of a directory share
                // its jar and delete lists.
                for (String serverName : serverNames) {

                    UpPackageFileDetail upfd = new UpPackageFileDetail();
                    upfd.setPgCode(upg.getPgCode());
                    upfd.setServerName(serverName);
                    upfd.setProjectname(serverDir);
                    // 获取本次升级包含jar包列表
                    List<String> jarListFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/webapps/ROOT/WEB-INF/lib/", "jarList-");
                    if (!Util.isEmpty(jarListFiles)) {
                        for (String jarListFile : jarListFiles) {
                            if (jarListFile.contains("jarList-") && jarListFile.endsWith(".txt")) {
                                List<String> jarList = UpFileUtil.readTxtFileContent(jarListFile, true);
                                if (!Util.isEmpty(jarList)) {
                                    upfd.setJarList(jarList);
                                    break;
                                }
                            }
                        }
                    }
                    // 获取本次升级需要删除的文件列表
                    List<String> delHisFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/change-info/", "del_his-");
                    if (!Util.isEmpty(delHisFiles)) {
                        for (String delHisFile : delHisFiles) {
                            if (delHisFile.contains("del_his-") && delHisFile.endsWith(".txt")) {
                                List<String> delHis = UpFileUtil.readTxtFileContent(delHisFile, true);
                                if (!Util.isEmpty(delHis)) {
                                    List<String> delHisFilter = new ArrayList<>();
                                    for (String fp : delHis) {
                                        // Text after a colon is cut off and only .jar paths are
                                        // kept, e.g. "/WEB-INF/lib/a.jar:x" becomes
                                        // "/WEB-INF/lib/a.jar".
                                        fp = fp.contains(":") ? fp.substring(0, fp.indexOf(":")) : fp;
                                        delHisFilter.add(fp);
                                    }
                                    delHisFilter = delHisFilter.stream().filter(item -> item.endsWith(".jar")).collect(Collectors.toList());
                                    upfd.setDelHis(delHisFilter);
                                    break;
                                }
                            }
                        }

                    }
                    uplogger.info("开始填充服务版本信息（" + serverDir + "）", true);
                    // build holds one subdirectory per front-end service, each with its own
                    // version directory; other server directories have a single version directory.
                    if (serverDir.equalsIgnoreCase("build")) {
                        String buildPath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator;
                        if (new File(buildPath).exists()) {
                            File[] frontServices = new File(buildPath).listFiles();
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
                    // Records are saved per service and per directory, so a failure midway leaves
                    // the earlier ones already stored.
                    upfdm.insertOrUpdateInEm(upfd);
                    upg.setPackageVersionMap(packageVersionMap);
                }
                upPackageFileRepository.insertOrUpdateInEm(upg);
            }

            //EB服务赋值(主后台映射的补丁版本赋值给扩展后台)
            List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
            for (UpServerInfo usi : serverInfos) {
                String serverName = usi.getServerName();
                if (usi.getServerParentType() == ServerParentEnum.EB.getType() && packageVersionMap.get(serverName) == null && packageVersionMap.get(ServerParentEnum.EB.getServerName()) != null) {
                    UpPackageFile.UpPackageVersion ebServerVersion = new UpPackageFile.UpPackageVersion();
                    // copyProperties fills a separate bean, so changing its serverName leaves the
                    // source entry untouched; list properties such as curServiceVer are shared by
                    // reference.
                    BeanUtils.copyProperties(packageVersionMap.get(ServerParentEnum.EB.getServerName()), ebServerVersion);
                    ebServerVersion.setServerName(serverName);
                    packageVersionMap.put(serverName, ebServerVersion);
                } else if (usi.getServerParentType() == ServerParentEnum.SECONDEV.getType() && packageVersionMap.get(serverName) == null && packageVersionMap.get(ServerParentEnum.SECONDEV.getServerName()) != null) {
                    UpPackageFile.UpPackageVersion secServerVersion = new UpPackageFile.UpPackageVersion();
                    BeanUtils.copyProperties(packageVersionMap.get(ServerParentEnum.SECONDEV.getServerName()), secServerVersion);
                    secServerVersion.setServerName(serverName);
                    packageVersionMap.put(serverName, secServerVersion);
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    /**
     * Adds one version string per version_*.properties file in versionDir to the entry of the
     * service named in the file. A missing or empty directory only logs, and any error is logged
     * and swallowed, so the caller always continues.
     */
    public void fillServiceVersion(Map<String, UpPackageFile.UpPackageVersion> packageVersionMap, String versionDir) {
        try {
            if (!new File(versionDir).exists() || new File(versionDir).listFiles().length == 0) {
                logger.info("=======================填充版本失败：目录" + versionDir + "不存在或缺少版本文件");
                return;
            }
            File[] versionFileNames = new File(versionDir).listFiles();
            for (File f : versionFileNames) {
                String fileName = f.getName();
                if (fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                    // The service name is the text between version_ and .properties minus its last
                    // _segment, e.g. version_svc-a_10.2.properties gives svc-a.
                    String singleServiceName = fileName.substring("version_".length(), fileName.indexOf(".properties")).replaceAll("\\_[^_]+$", "");
                    UpPackageFile.UpPackageVersion upgVersion = null;
                    if (packageVersionMap.get(singleServiceName) == null) {
                        packageVersionMap.put(singleServiceName, new UpPackageFile.UpPackageVersion());
                    }
                    upgVersion = packageVersionMap.get(singleServiceName);
                    upgVersion.setServerName(singleServiceName);
                    // Several files for one service add several versions to that service's single
                    // entry.
                    upgVersion.getCurServiceVer().add(VersionUtil.pickUpVersionStr(f.getName()));
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Tries Files.move up to maxAttempts times, sleeping after every failure including the last
     * one, so 60 attempts at 3000ms take about three minutes before an IOException carrying the
     * final cause is thrown. An interrupt during a sleep ends the retries with
     * InterruptedException.
     */
    private static void moveWithRetry(Path src, Path dst, int maxAttempts, long sleepMillis)
            throws IOException, InterruptedException {

        int attempt = 0;
        IOException last = null;

        while (attempt++ < maxAttempts) {
            try {
                Files.move(src, dst);
                return;
            } catch (FileSystemException fse) {
                last = fse;
                Thread.sleep(sleepMillis);
            } catch (IOException ioe) {
                last = ioe;
                Thread.sleep(sleepMillis);
            }
        }
        throw new IOException(
                "重命名目录失败（重试 " + maxAttempts + " 次后仍失败）: " + src + " -> " + dst
                        + "。最后一次异常：" + (last == null ? "未知" : last.getMessage()), last
        );
    }

    /**
     * 获取所有服务的升级信息
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        // This state does not list servers; callers get null.
        return null;
    }

    /**
     * 选中要升级的服务
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    /**
     * 上传并校验补丁包
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    /**
     * 校验数据库预备工作
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    /**
     * 关闭所有服务
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    /**
     * 解压到临时目录
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        // Unzip requests are not handled here; the unpack happens inside verifyCheckCode through
        // fillPackageFileInfoNew instead.
        return null;
    }

    /**
     * 备份原先的文件
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    /**
     * 备份原先的数据库
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    /**
     * 覆盖文件
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    /**
     * 执行sql
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    /**
     * 继续执行
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    /**
     * 重启所有服务
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    /**
     * 平台微服务升级后续工作
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    /**
     * 平台微服务升级成功
     *
     * @param request
     * @return
     */
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
