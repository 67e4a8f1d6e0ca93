/*
 * Runs a one-time hotfix upgrade after installation, which first decides whether this environment
 * qualifies. It then asks a remote service for a matching baseline hotfix package, downloads and
 * verifies it, records it in the package table and flags it for the upgrade page. Shared state
 * lives in static fields: the singleton, the settings object persisted as a JSON file (a
 * per-environment tag plus a close flag), the running and finished flags, and the page that
 * WebSocket progress goes to. The usual order is checkNeedUpgradeAfterInstallSilent, then
 * runUpgradeAfterInstallProcess to start run() asynchronously, then repeated
 * getUpgradeAfterInstallStatus polls until they report finished or failed. Cancelling, postponing
 * or a failed poll all write the close flag, so later checks stop early.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.MD5Coder;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.EnvInfoVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.EcologyUpListMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 安装后升级
 */
public class UpgradeAfterInstall {

    /**
     * Every log() call goes through this one logger under the key "hotfixUpgradeAfterInstall", so
     * all messages from this class share one log.
     */
    private static final UpgradeLogger uplogger = new UpgradeLogger();
    /**
     * Volatile is needed for the double-checked locking in getInstance: without it another thread
     * could see a non-null reference before construction and loading have finished.
     */
    private static volatile UpgradeAfterInstall upgradeAfterInstall = null;
    private static WebSocketSender webSocket = new WebSocketSender();
    /**
     * Shared by every caller and every thread. loadUpgradeAfterInstallJson replaces it whenever
     * the file parses. The need check and closeUpgradeAfterInstall mutate it in place.
     */
    public static UpgradeAfterInstallJson upgradeAfterInstallJson = null;
    /**
     * Set before the async run is scheduled and cleared in run's finally block. downloadFile also
     * reads it to abort a transfer once a cancel has cleared it.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false); // 是否正在运行
    /**
     * Becomes true only at the very end of a successful run. Once isRunning is false, this is what
     * lets a status poll tell success apart from failure.
     */
    private static AtomicBoolean isRunningFinish = new AtomicBoolean(false); // 是否运行完成

    /**
     * The persisted settings file (tag, close flag, close reason, write time) under the config
     * folder of the upgrade center path.
     */
    private static String hotfixUpgradeAfterInstallJsonPath = GCONSTUClient.upgradeCenterPath + "config" + File.separator + "hotfixUpgradeAfterInstall.json";
    /**
     * Static, so the value last stored by runUpgradeAfterInstallProcess is the target for every
     * sendWsMsg call. That includes calls from the async run thread and from status polls.
     */
    private static String targetPage = "";
    /**
     * Written only by the async callback when run returns status 0, and read by
     * getUpgradeAfterInstallStatus. The class is a singleton, so every request shares this field.
     */
    private String runErrorMsg = ""; // 记录运行过程中的错误信息
    /**
     * Counts status polls answered with "waiting" while runErrorMsg is still blank. It is reset to
     * 0 after a failure has been reported.
     */
    private int waitCount = 0; // 等待异常信息的次数
    /**
     * When the IS_TEST setting is on, this baseline replaces the real sysVersion in
     * checkHasNewHotfixOnline and geneBaseLineHotfixPatch.
     */
    private static final String testKBVersion = "10.0.2504.01"; // 测试环境下使用的基线版本号

    /**
     * Instances come only from getInstance.
     */
    private UpgradeAfterInstall() {
    }

    /**
     * 获取实例
     *
     * @return
     */
    public static UpgradeAfterInstall getInstance() {
        // Double-checked locking: the unsynchronized test avoids taking the lock on every call,
        // and the second test inside the lock stops two threads from each creating an instance.
        if (upgradeAfterInstall == null) {
            synchronized (UpgradeAfterInstall.class) {
                if (upgradeAfterInstall == null) {
                    upgradeAfterInstall = new UpgradeAfterInstall();
                    try {
                        // A failed load is only logged and the instance is still returned, so
                        // upgradeAfterInstallJson can stay null until a later load succeeds.
                        upgradeAfterInstall.loadUpgradeAfterInstallJson();
                    } catch (Exception e) {
                        log("加载升级后安装配置失败：" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        return upgradeAfterInstall;
    }

    /**
     * 检查是否需要进行安装后升级
     *
     * @param request
     * @return
     */
    public JSONObject checkNeedUpgradeAfterInstallSilent(HttpServletRequest request) {
        // 如果是测试环境，不允许安装后升级
        if (UpSettingEnum.CLOSE_UPGRADEAFTERINSTALL.getPropVal("0").equals("1")) {
            // Returns before any environment check or network call when the
            // CLOSE_UPGRADEAFTERINSTALL property is "1"; its default is "0".
            JSONObject resJsonTmp = UpHelper.failed("测试环境不允许安装后升级");
            resJsonTmp.put("showUpgradePage", "0");
            return resJsonTmp;
        }

        // The inner check adds needUpgrade and isNetConnected only when it gets past every gate.
        // Early failures return without these keys.
        JSONObject resJson = checkNeedUpgradeAfterInstall(request);

        // A missing key defaults to "0", so any early failed return from the inner check counts as
        // "do not upgrade" and "no hotfix online".
        String needUpgrade = Util.null2String(resJson.getString("needUpgrade"), "0");
        String isNetConnected = Util.null2String(resJson.getString("isNetConnected"), "0");

        log("检查是否需要进行安装后升级结果为：" + JSON.toJSONString(resJson, true));
        String description = "";
        // 满足升级条件，但有正在升级中的upTask任务时，不进行安装后升级
        if (needUpgrade.equals("1") && upTaskIsRunning()) {
            // Only the local needUpgrade is changed. The needUpgrade key in resJson keeps "1", and
            // only showUpgradePage reflects this downgrade.
            description = "虽然当前环境可以进行安装后升级,也满足升级条件，但当前有正在升级中的upTask任务，因此当前环境不进行安装后升级。";
            log(description);
            needUpgrade = "0"; // 不升级，重新赋值
        }

        // 当前环境可以进行安装后升级且满足升级条件，并且网络连通，进行升级
        if (needUpgrade.equals("1") && isNetConnected.equals("1")) {
            // The page is shown only when both flags are "1". For example, needUpgrade "1" with
            // isNetConnected "0" (no newer hotfix found online) gives showUpgradePage "0".
            resJson.put("showUpgradePage", "1"); // 显示升级页面

            String message = "";
            // In this branch description is always empty before the HTML prompt is appended,
            // because a running upTask would already have forced needUpgrade to "0".
            message += " <h2 style='text-align: center; color: #007BFF; margin-bottom: 15px;'>检测到总部已发布新的 Hotfix 版本</h2>";
            message += "<p style='font-weight:Medium; margin-left: 50px; margin-bottom: 10px;'>请确认是否需要现在升级：</p>";
            message += "<div style='font-size: 14px; color: #444; line-height: 1.8; margin-left: 50px;'> ";
            message += "<p>1. 您可以选择稍后升级，通过《E10功能及版本升级申请流程》流程，申请“基线hotfix全量升级包”，在首页点击“去升级”进行升级操作。</p> ";
            message += "<p>2. 您也可以选择现在升级，整个升级过程会有一定耗时，请知悉。</p></div>";

            description += message;
        } else {
            resJson.put("showUpgradePage", "0");
        }
        // Always present. It holds the HTML prompt, the upTask notice, or an empty string when
        // neither applies.
        resJson.put("description", description);
        // These tip keys are always returned, and always empty from this method.
        resJson.put("upgradeAfterInstallLaterTips", "");
        resJson.put("closePageTips", "");

        return resJson;
    }

    /**
     * 提交安装后升级任务（异步执行）
     *
     * @param request
     */
    public synchronized JSONObject runUpgradeAfterInstallProcess(HttpServletRequest request) {
        // Read on every call and copied to the static field even when a run is already in
        // progress. An absent attribute stores null.
        String targetPage = (String) request.getAttribute("targetPage");
        // 设置链接对象
        UpgradeAfterInstall.targetPage = targetPage;

        // The method is synchronized and tests this flag, so two submissions through this method
        // cannot both start a run.
        if (isRunning.get()) {
            return UpHelper.successed("升级程序正在进行，请勿重复提交。");
        }

        // 有正在升级中的upTask任务时，不进行安装后升级
        if (upTaskIsRunning()) {
            // No run is started in this branch and isRunning stays false. A later status poll
            // therefore goes down the failure or waiting path.
            log("虽然当前环境可以进行安装后升级,也满足升级条件，但当前有正在升级中的upTask任务，因此当前环境不进行安装后升级。");
        } else {
            // 异步升级
            isRunning.set(true);
            // isRunning is set before scheduling so that a second submission arriving before run()
            // begins is still rejected. runAsync with no executor runs on the common ForkJoinPool.
            CompletableFuture.runAsync(() -> {
                JSONObject result = run();
                log(result.toString());
                // Only a failed result leaves a message for the status poll. A success leaves
                // runErrorMsg as run() reset it, which is blank.
                if (result.getIntValue("status") == 0) {
                    runErrorMsg = result.getString("message");
                }
            });
        }

        // The same reply and closePageTips are returned whether a run was started, refused because
        // one is running, or skipped because an upTask is active.
        JSONObject result = UpHelper.successed("升级任务已提交，请耐心等待。");
        result.put("closePageTips", "是否确定取消升级？取消升级并不会对系统产生任何不良影响，后续可在首页点击“去升级”进行升级操作。");
        return result;
    }

    /**
     * 测试安装后升级的进度推送
     *
     * @param targetPage
     * @return
     */
    public JSONObject runTest(String targetPage) {
        // Sends 1%, then 2% through 99% at 100 ms intervals, about ten seconds in all, reusing one
        // mutable message body through change().
        WSMsgBody wsMsgBody = new WSMsgBody("安装后升级主程序开始", 1.0f, targetPage);
        sendWsMsg(wsMsgBody);
        // The loop counter is the progress value, widened from int to float.
        for (int i = 2; i < 100; i++) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendWsMsg(wsMsgBody.change("正在执行升级任务（test:" + i + "）...", i));
        }
        return UpHelper.successed("升级任务已完成。");
    }

    /**
     * 安装后升级核心逻辑
     *
     * @return
     */
    public JSONObject run() {
        // Resets state at the start, so a poll during this run cannot show the previous run's
        // error or finished flag.
        isRunning.set(true);
        isRunningFinish.set(false);
        runErrorMsg = "";
        try {
            // 加载升级标识信息（环境唯一标识）
            loadUpgradeAfterInstallJson();

            /* 中间逻辑使用的变量 */
            String upgradeAfterInstallTag = upgradeAfterInstallJson.getUpgradeAfterInstallTag();
            // One message body is mutated through the whole run. Its percent goes 1, 2, 3, 4, 5,
            // 10, 15, then rises during the download toward 75, then 85, 90 and 100.
            WSMsgBody wsMsgBody = new WSMsgBody("安装后升级主程序开始", 1.0f, targetPage);
            sendWsMsg(wsMsgBody);

            /* 获取版本信息 */
            VersionExprotUtil versionExprotUtil = new VersionExprotUtil();
            String versionJsonStr = "";
            sendWsMsg(wsMsgBody.change("正在获取E10版本信息...", 2f));
            // Exports a version snapshot; status 1 means success, and any other status aborts the
            // run.
            JSONObject exportVersionJson = versionExprotUtil.exprotSysVersionSnapWithCF(null, false);
            if (exportVersionJson.getIntValue("status") != 1) {
                String message = "获取E10版本信息失败，" + exportVersionJson.getString("message");
                return UpHelper.failed(message);
            }
            String versionTxtFullPath = "";
            // In test mode a fixed local file replaces the exported file path.
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
                // 测试环境使用本地版本信息文件
                versionTxtFullPath = GCONSTUClient.upgradeCenterPath + File.separator + "config" + File.separator + "test_version.txt";
            } else {
                versionTxtFullPath = exportVersionJson.getString("fullpath");
            }
            // If the file is absent, versionJsonStr stays empty and the blank check below fails
            // with the "data为空" message.
            if (new File(versionTxtFullPath).exists()) {
                versionJsonStr = UpFileUtil.readJsonFile(new File(versionTxtFullPath));
                if (Util.isBlank(versionJsonStr)) {
                    return UpHelper.failed("获取E10版本信息失败，json为空");
                }
            }

            if (Util.isBlank(versionJsonStr)) {
                return UpHelper.failed("获取E10版本信息失败，data为空");
            }
            sendWsMsg(wsMsgBody.change("正在获取E10版本信息已完成，开始解析版本信息...", 3f));
            // Parses the version content read from the file. A null result still aborts with its
            // own message.
            JSONObject versionJson = JSONObject.parseObject(versionJsonStr);
            if (versionJson == null) {
                return UpHelper.failed("获取E10版本信息失败，导出的版本信息内容为空。");
            }
            // The tag is also placed inside envInfo, so the server receives it both at the top
            // level and within versionJson. If data or envInfo is missing, the null dereference
            // ends in the outer catch.
            versionJson.getJSONObject("data").getJSONObject("envInfo").put("upgradeAfterInstallTag", upgradeAfterInstallTag);

            /* 联网检查是否有合适的hotfix安装包 */
            // post请求远程接口查看是否有新的更新，并获取版本信息
            sendWsMsg(wsMsgBody.change("联网获取基线版本hotfix升级包信息,此过程需要数分钟时间，请耐心等待...", 4f));
            // A blocking call whose HTTP timeout is three hours. The progress message sent just
            // before it is the last one until the call returns.
            JSONObject geneBaseLineHotfixPatchResult = geneBaseLineHotfixPatch(upgradeAfterInstallTag, versionJson);
            log("联网获取基线版本hotfix升级包信息结果：" + JSONObject.toJSONString(geneBaseLineHotfixPatchResult, true) + "\n");

            if (geneBaseLineHotfixPatchResult.getIntValue("status") != 1) {
                String message = "获取基线版本升级hotfix失败，" + geneBaseLineHotfixPatchResult.getString("message");
                return UpHelper.failed(message);
            }
            // geneBaseLineHotfixPatch stores the whole server response under "data", so
            // upAttachment is a key of that response.
            JSONObject upAttachment = geneBaseLineHotfixPatchResult.getJSONObject("data").getJSONObject("upAttachment");
            // The package download URL. codeFileTmpUrl is only checked for being non-blank; the
            // check code itself comes from upgradeCheckCode.
            String hotfixPatchUrl = upAttachment.getString("entryptFileTmpUrl");
            String codeFileTmpUrl = upAttachment.getString("codeFileTmpUrl");
            String entryptFileName = upAttachment.getString("entryptFileName"); // 加密包文件名
            String upgradeCheckCode = upAttachment.getString("upgradeCheckCode"); // 升级包校验码
            if (Util.isBlank(hotfixPatchUrl)) {
                return UpHelper.failed("获取基线版本升级hotfix失败，entryptFileTmpUrl为空。");
            }

            if (Util.isBlank(codeFileTmpUrl)) {
                return UpHelper.failed("获取基线版本升级hotfix失败，codeFileTmpUrl为空。");
            }

            if (Util.isBlank(upgradeCheckCode)) {
                return UpHelper.failed("获取基线版本hotfix升级包校验码失败，upgradeCheckCode为空。");
            }

            /* 下载hotfix升级包 */
            try {
                // 下载前清理本地文件
                sendWsMsg(wsMsgBody.change("开始清理本地已有文件...", 5f));
                // 强制清理localPackage_master 目录下的文件
                UpFileUtil.deleteFileWithForce(GCONSTUClient.localPackage_master, false);

                sendWsMsg(wsMsgBody.change("清理本地历史文件...", 10f));

                // 联网获取基线版本hotfix升级包信息成功，开始下载基线版本hotfix升级包
                sendWsMsg(wsMsgBody.change("尝试联网获取基线版本hotfix升级包信息成功，开始下载基线版本hotfix升级包...", 15f));
                // 判断本地是否已经存在指定hotfix升级包,如果存在并且校验通过，不会从网络下载
                if (hotfixPackageAlreadyExist(entryptFileName, upgradeCheckCode)) {
                    // hotfixPackageAlreadyExist copies a matching history copy into
                    // localPackage_master, so the existence check below also finds a reused
                    // package.
                    log("本地已存在hotfix升级包:" + entryptFileName + "，无需下载。");
                } else {
                    // 下载
                    downloadFile(hotfixPatchUrl, entryptFileName, GCONSTUClient.localPackage_master, wsMsgBody, 60, 0);
                }
                // 下载完成，检查是否存在entryptFileName
                File hotfixPatchFile = new File(GCONSTUClient.localPackage_master + entryptFileName);
                // 若升级包文件不存在，升级失败
                if (!hotfixPatchFile.exists()) {
                    // Reached when the download threw nothing yet left no file under the expected
                    // name, or when the reuse check returned true without a local copy.
                    return UpHelper.failed("下载基线版本hotfix升级包失败，未能正常联网获取到完整的升级包文件。");
                }
                // 升级包校验码校验
                if (!packageMatchesCheckCode(hotfixPatchFile, upgradeCheckCode)) {
                    // A file that fails the check is deleted, so a later run will not accept it
                    // through hotfixPackageAlreadyExist.
                    UpFileUtil.deleteFileWithForce(hotfixPatchFile.getAbsolutePath(), false);
                    return UpHelper.failed("下载基线版本hotfix升级包失败，升级包与校验码不一致。");
                }

                // 75 continues the download range: the download started at 15 with basePercent 60,
                // so a complete file ends near 75.
                sendWsMsg(wsMsgBody.change("下载基线版本hotfix升级包成功，开始下载基线版本校验码文件...", 75f));
                // 将校验码写入本地校验码文件
                FileUtils.writeStringToFile(
                        new File(GCONSTUClient.localPackage_master + entryptFileName.replace(".wes", ".txt")),
                        upgradeCheckCode, "utf-8", false);
                // The check-code file sits beside the package and is named by replacing ".wes"
                // with ".txt". It is written from the server's upgradeCheckCode, not downloaded.
                File codeFile = new File(GCONSTUClient.localPackage_master + entryptFileName.replace(".wes", ".txt"));
                // 若校验码文件不存在，升级失败
                if (!codeFile.exists()) {
                    return UpHelper.failed("下载基线版本校验码文件失败，未能正常联网获取到完整的校验码文件。");
                }
                sendWsMsg(wsMsgBody.change("下载基线版本校验码文件成功", 85f));

            } catch (Exception e) {
                // Every failure in the download phase ends the run here with a failed result. That
                // covers URL or file-name security checks, size and type checks, and the abort
                // downloadFile throws after a cancel.
                log("下载基线版本hotfix升级包失败：" + e.getMessage());
                return UpHelper.failed("下载基线版本hotfix升级包失败：" + e.getMessage());
            }

            /* 解析升级包信息 解析可用的更新。 */
            sendWsMsg(wsMsgBody.change("开始解析基线版本hotfix升级包...", 90f));
            UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();

            MD5Coder md5Coder = new MD5Coder();
            // pgCode is the MD5 of the file's MD5 string. The lookup below searches for exactly
            // this value after the directory scan.
            String pgCode = md5Coder
                    .getMD5ofStr(MD5Coder.fileMD5(new File(GCONSTUClient.localPackage_master + entryptFileName)));

            // 解析升级包目录，将升级包信息入库
            UpPackageFileUtil upPackageFileUtil = new UpPackageFileUtil();
            // Scans the package directory and records the packages it finds. The lookup then uses
            // pgCode to find the row for this file.
            upPackageFileUtil.getPackagesWithDir(GCONSTUClient.localPackage_master);
            UpPackageFile upg = upPackageFileMapper.getByPgCodeInEm(pgCode);
            // Null means the scan did not store a row with this pgCode, so nothing can be flagged
            // for the upgrade page.
            if (upg == null) {
                String msg = "解析基线版本hotfix升级包失败，包数据未能正常入库，根据pgCode=" + pgCode + "未能找到升级包信息。";
                log(msg);
                return UpHelper.failed(msg);
            }

            // 检查本地文件是否写入成功
            try {
                // The properties file is created if missing, then given the pgCode, then checked
                // again and read back, so a write that silently failed is caught.
                File config = new File(GCONSTUClient.hotfixUpgradeAfterInstallConfig);
                if (!config.exists()) {
                    UpFileUtil.createNewFile(config);
                }
                PropUtil.writeProperties(GCONSTUClient.hotfixUpgradeAfterInstallConfig, "pgCode", pgCode);

                if (!config.exists()) {
                    return UpHelper.failed("写入hotfix升级包信息失败，请检查权限。");
                }
                // 校验本地文件数据是否正常
                String pgCodeTemp = PropUtil.getProperties(GCONSTUClient.hotfixUpgradeAfterInstallConfig, "pgCode");
                if (Util.isBlank(pgCodeTemp)) {
                    return UpHelper.failed("校验hotfix升级包配置信息文件失败！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return UpHelper.failed("写入hotfix升级包配置信息文件异常，异常信息：" + e.getMessage());
            }

            // 数据库数据更新
            upg.setUpgradeAfterInstall(1); // 标记为安装后升级
            // Persists the flag upgradeAfterInstall=1 on the package row. This write happens only
            // after the properties file has been verified.
            upPackageFileMapper.insertOrUpdateInEm(upg);

            sendWsMsg(wsMsgBody.change("开始跳转升级页面...", 100f));
            // The finished flag becomes visible to polls only three seconds after the 100% message
            // has been sent.
            Thread.sleep(3000);
            // The only place this flag is set to true. Every early return leaves it false.
            isRunningFinish.set(true);
        } catch (Exception e) {
            e.printStackTrace();
            // Catches everything not handled by the inner catches, such as the null dereferences
            // of missing JSON levels or a failed version export.
            String message = "获取基线版本升级hotfix失败，但不影响当前系统。后续可以通过导出版本申请流程获取升级包，进行升级系统。[异常信息：" + e.getMessage() + "]";
            log(message);
            return UpHelper.failed(message);
        } finally {
            // Runs on every return path, including early failures. A poll then sees isRunning
            // false and isRunningFinish false, and treats the run as failed.
            isRunning.set(false);
        }
        // Reached only when the try block completes without returning.
        return UpHelper.successed("升级任务已完成。");
    }

    /**
     * 判断本地是否已经存在指定hotfix升级包
     *
     * @param packageName      hotfix升级包名称
     * @param upgradeCheckCode 服务器返回的升级包校验码
     * @return 是否已经存在指定hotfix升级包
     */
    private boolean hotfixPackageAlreadyExist(String packageName, String upgradeCheckCode) {
        // A blank code gives nothing to verify against, so the package is always downloaded.
        if (Util.isBlank(upgradeCheckCode)) {
            return false;
        }

        // Two candidate copies: the history directory and the working local directory that run()
        // reads from.
        File his = new File(GCONSTUClient.historyPackage_master + packageName);
        File local = new File(GCONSTUClient.localPackage_master + packageName);

        // 兼容升级包文件校验码的老规则。
        if (upgradeCheckCode.contains("##")) {
            try {
                // Old check-code format. The first segment before "##" is compared with an
                // encryption of the file MD5, keyed by a fixed prefix joined with the file's byte
                // length.
                String[] codes = upgradeCheckCode.split("##");
                // String.split drops trailing empty strings, so a code made only of separators,
                // such as "##", yields zero elements.
                if (codes.length == 0) {
                    return false;
                }
                // 校验local下的文件
                if (local.exists()) {
                    String packageMd5 = SecurityHelper.geneMd5(local);
                    String filecode_wes = SecurityHelper.encrypt("PACKAGE_CHECK_KEY_PLACEHOLDER" + local.length(),
                            packageMd5);
                    // A matching local copy is reused as is. A mismatching one is deleted so that
                    // it cannot be picked up later.
                    if (codes[0].equals(filecode_wes)) {
                        return true;
                    }
                    // 校验失败直接删除
                    UpFileUtil.deleteFileWithForce(local.getAbsolutePath(), false);
                }

                // Falls back to the history copy, verified in the same way.
                if (!his.exists()) {
                    return false;
                }
                // 升级包校验码校验：MD5值
                String packageMd5 = SecurityHelper.geneMd5(his);
                String filecode_wes = SecurityHelper.encrypt("PACKAGE_CHECK_KEY_PLACEHOLDER" + his.length(), packageMd5);
                if (!codes[0].equals(filecode_wes)) {
                    return false;
                }
                // 更新到本地目录
                UpFileUtil.deleteFileWithForce(GCONSTUClient.localPackage_master, false);
                UpFileUtil.copyFile(his, local);
                // The result depends on the copy having produced the local file.
                return local.exists();
            } catch (Exception e) {
                // Any exception while hashing or copying counts as "not present", so run() goes on
                // to download.
                e.printStackTrace();
            }
            return false;
        }


        try {
            // New format: the check code is parsed into JSON, and its "md5" field is compared with
            // the plain file MD5.
            JSONObject checkCodeJson = UpPackageFileUtil.parseCheckCodeToJson(upgradeCheckCode);
            String md5_inCode = checkCodeJson.getString("md5");
            if (Util.isBlank(md5_inCode)) {
                return false;
            }

            File checkFile = null;
            // The local copy is preferred. If it exists but does not match, false is returned
            // without trying the history copy.
            if (local.exists()) {
                checkFile = local;
            } else if (his.exists()) {
                checkFile = his;
            } else {
                return false;
            }

            String packageMd5 = SecurityHelper.geneMd5(checkFile);
            if (!md5_inCode.equals(packageMd5)) {
                return false;
            }
            // 更新到本地目录
            if (checkFile == his) {
                // A copy is needed only when the match came from the history directory.
                UpFileUtil.copyFile(his, local);
            }
            return local.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 校验升级包文件与校验码是否一致
     *
     * @param packageFile      升级包文件
     * @param upgradeCheckCode 服务器返回的升级包校验码
     * @return 是否一致
     */
    private boolean packageMatchesCheckCode(File packageFile, String upgradeCheckCode) throws Exception {
        // Verifies the same two check-code formats as hotfixPackageAlreadyExist, without copying
        // or deleting anything. Exceptions propagate to run's download catch.
        if (Util.isBlank(upgradeCheckCode) || !packageFile.exists()) {
            return false;
        }
        // 兼容升级包文件校验码的老规则。
        if (upgradeCheckCode.contains("##")) {
            String[] codes = upgradeCheckCode.split("##");
            if (codes.length == 0) {
                return false;
            }
            String packageMd5 = SecurityHelper.geneMd5(packageFile);
            String filecode_wes = SecurityHelper.encrypt("PACKAGE_CHECK_KEY_PLACEHOLDER" + packageFile.length(), packageMd5);
            // Only the first segment is compared; for "A##B", only "A" must match.
            return codes[0].equals(filecode_wes);
        }
        JSONObject checkCodeJson = UpPackageFileUtil.parseCheckCodeToJson(upgradeCheckCode);
        String md5_inCode = checkCodeJson.getString("md5");
        if (Util.isBlank(md5_inCode)) {
            return false;
        }
        return md5_inCode.equals(SecurityHelper.geneMd5(packageFile));
    }

    /**
     * 获取基线版本升级hotfix包信息
     *
     * @param upgradeAfterInstallTag 环境标识码
     * @param versionJson
     * @return
     */
    public JSONObject geneBaseLineHotfixPatch(String upgradeAfterInstallTag, JSONObject versionJson) {
        // 根据版本和客户ID 联网请求是否有符合条件的hotfix升级包
        TaskManager.getInstance();
        // Reads the static envInfo that the need check has already reloaded. getInstance is called
        // only for its side effect.
        String sysVersion = TaskManager.envInfo.getSysVersion();
        String customerId = TaskManager.envInfo.getCustomerId();

        if (Util.isBlank(sysVersion) || Util.isBlank(customerId)) {
            String message = "获取E10系统版本失败，没有足够条件去联网检查是否有hotfix版本(customerId=" + customerId + ",sysVersion=" + sysVersion
                    + ")";
            log(message);
            return UpHelper.failed(message);
        }

        // Test mode replaces sysVersion both in the request and inside versionJson, and blanks
        // maxLabel there.
        if (UpSettingEnum.IS_TEST.encryptEquals("1")) {// 是测试的话，基线版本换为真实的版本，方便测试。
            log("当前环境为测试环境，sysVersion=" + sysVersion + ",此次模拟测试，改为：" + testKBVersion);
            sysVersion = testKBVersion;
            versionJson.getJSONObject("data").getJSONObject("envInfo").put("sysVersion", sysVersion);
            versionJson.getJSONObject("data").getJSONObject("envInfo").put("maxLabel", "");
        }


        // 中央服务器OA项目路径
        String fileUrl = UpSettingEnum.UPGRADE_AFTER_INSTALL_URL.getPropVal("https://updates.example:8880/apply/cs/E10/EMonitorOperation.jsp");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("customerId", customerId);
        jsonObject.put("sysVersion", sysVersion);
        jsonObject.put("upgradeAfterInstallTag", upgradeAfterInstallTag);
        jsonObject.put("operation", "geneBaseLineHotfixPatch");
        // versionJson is sent as a string field inside the JSON body, not as a nested object.
        jsonObject.put("versionJson", versionJson.toJSONString());

        try {
            log("请求hasBaseLineHotfixPatch，参数：" + JSON.toJSONString(jsonObject, true) + "\n");
            // 3 * 60 * 60 * 1000 = 10,800,000 ms, which still fits in an int.
            HttpResponse httpResponse = HttpUtil.createPost(fileUrl)
                    .timeout(3 * 60 * 60 * 1000) // 设置超时时间为180分钟
                    .body(jsonObject.toJSONString(), "application/json") // 设置请求体为 JSON 格式
                    .execute();
            // hotfix升级包信息在返回的body里的upAttachment中
            String responseBody = httpResponse.body();
            // This parse only serves the log. A body that is not JSON is logged and does not stop
            // processing here.
            if (responseBody != null) {
                try {
                    JSONObject responseBodyJSON = JSON.parseObject(responseBody);
                    log("请求hasBaseLineHotfixPatch成功，返回结果：" + JSON.toJSONString(responseBodyJSON, true) + "\n");
                } catch (Exception e) {
                    // 不是JSON格式
                    log("请求hasBaseLineHotfixPatch成功，但返回结果不是有效的JSON：" + responseBody);
                }
            } else {
                log("请求hasBaseLineHotfixPatch成功，但返回结果为空");
            }

            if (httpResponse.isOk()) {
                // 将请求的到的json信息返回给前端页面
                if (responseBody == null) {
                    String msg = "该环境无法连接外网（请求的到返回信息为：null），如需升级当前基线的hotfix，可通过导出版本申请流程获取升级包，进行升级系统。";
                    log(msg);
                    return UpHelper.failed(msg);
                }
                // The second parse is the one that matters. A body that is not JSON throws here
                // and reaches the catch below, which reports that the network is unreachable.
                JSONObject responseBodyJson = JSON.parseObject(responseBody);
                if (responseBodyJson.containsKey("upAttachment")) {
                    // entryptFileTmpUrl 不能为空
                    if (!Util.isEmpty(responseBodyJson.getJSONObject("upAttachment")
                            .getString("entryptFileTmpUrl"))) {
                        // Success requires an upAttachment holding a non-empty entryptFileTmpUrl.
                        // The whole response is returned under "data" for run() to read.
                        JSONObject resJson = UpHelper.successed("联网获取基线版本hotfix升级包成功，有新的hotfix版本，可以进行升级。");
                        resJson.put("data", responseBodyJson);
                        return resJson;
                    }
                }
                // Otherwise the server's "msg" field is passed on to the caller.
                String msg = "可以访问外网，但获取结果失败。返回的信息为：" + responseBodyJson.getString("msg");
                log(msg);
                return UpHelper.failed(msg);
            } else {
                String msg = "可以访问外网，但获取结果失败。httpResponse.isOk()为false";
                log(msg);
                return UpHelper.failed(msg);
            }
        } catch (Exception e) {
            // Every exception gives the same user-facing message; the details go only to the log.
            String message = "请求hasBaseLineHotfixPatch过程中发生异常:" + e.getMessage();
            log(message);
            String defaultMsg = "该环境无法连接外网，如需升级当前基线的hotfix，可通过导出版本申请流程获取升级包，进行升级系统。";
            log(defaultMsg);
            return UpHelper.failed(defaultMsg);
        }
    }

    /**
     * 加载 hotfixUpgradeAfterInstall.json文件内容
     *
     * @return
     * @throws Exception
     */
    public UpgradeAfterInstallJson loadUpgradeAfterInstallJson() throws Exception {
        try {
            File upgradeAfterInstallJsonFile = new File(hotfixUpgradeAfterInstallJsonPath);
            // Three cases: a file that exists is parsed; no file but a tagged object in memory is
            // written back; otherwise a new tag is generated.
            if (upgradeAfterInstallJsonFile.exists()) {
                String jsonText = UpFileUtil.readJsonFile(upgradeAfterInstallJsonFile);
                // An empty file leaves whatever object is already in memory.
                if (!Util.isEmpty(jsonText)) {
                    // A generic parse comes before binding to the class. Either parse throwing
                    // reaches the catch and is rethrown.
                    JSONObject.parseObject(jsonText);
                    upgradeAfterInstallJson = JSON.parseObject(jsonText, UpgradeAfterInstallJson.class);
                }
            } else {
                // 没有文件,检查是否为空
                if (upgradeAfterInstallJson != null && !Util.isBlank(upgradeAfterInstallJson.getUpgradeAfterInstallTag())) {
                    // 属于人为删除，需要写入文件
                    log("未检测到hotfixUpgradeAfterInstallJson,但内存中对象有值，可能是人为删除导致，先写入一次");
                    // Recreates the file from memory. The check below then returns that same
                    // object.
                    writeFile(upgradeAfterInstallJson);
                }
            }

            // 正常情况下， upgradeAfterInstallJson 已经有值
            if (upgradeAfterInstallJson != null && !Util.isBlank(upgradeAfterInstallJson.getUpgradeAfterInstallTag())) {
                log("获取环境唯一标识upgradeAfterInstallTag成功:" + JSON.toJSONString(upgradeAfterInstallJson, true) + "\n");
                return upgradeAfterInstallJson;
            }

            // 需要首次写入，先初始化并写入
            upgradeAfterInstallJson = new UpgradeAfterInstallJson();
            upgradeAfterInstallJson.setUpgradeAfterInstallTag(Util.getUUID());
            upgradeAfterInstallJson.setCloseUpgradeAfterInstall(0); // 默认不关闭

            log("首次写入环境唯一标识upgradeAfterInstallTag成功");
            // 写入到文件中
            writeFile(upgradeAfterInstallJson);
            return upgradeAfterInstallJson;
        } catch (Exception e) {
            e.printStackTrace();
            log("获取环境唯一标识upgradeAfterInstallTag失败：" + e.getMessage());
            // Rethrown so that getInstance, run() and the need check all see the failure.
            throw e;
        }
    }

    /**
     * 检查是否需要进行安装后升级
     * 安装后升级主要考虑同一个基线的hotfix将补丁包安装到现有的环境
     *
     * @return
     */
    private JSONObject checkNeedUpgradeAfterInstall(HttpServletRequest request) {
        // Starts as a success. needUpgrade and isNetConnected are added only after every gate has
        // been passed.
        JSONObject resJson = UpHelper.successed("需要升级！");
        try {
            logln("#####################开始获取环境唯一标识upgradeAfterInstallTag#####################");
            // 先看使用过程中是否已经关闭升级
            loadUpgradeAfterInstallJson();
            // The close flag is persisted by closeUpgradeAfterInstall, so a cancel, a postponement
            // or a failed poll stops every later check here.
            if (upgradeAfterInstallJson.getCloseUpgradeAfterInstall() == 1) {
                return UpHelper.failed("安装后升级hotfix包功能已关闭，通过导出版本申请流程获取升级包，进行E10升级。历史记录信息为："
                        + upgradeAfterInstallJson.getCloseUpgradeAfterInstallMessage());
            }

            // 检查是否为容器环境
            try {
                // Container environments are rejected before any version information is read.
                if (ServiceUtil.isContainer()) {
                    String message = String.format("容器化环境不支持安装后升级hotfix。");
                    log(message);
                    return UpHelper.failed(message);
                }

                // 检查license是否已提交
                if (!ServiceUtil.isLoadLicense()) {
                    String message = String.format("license未提交，无法进行hotfix升级，需要提交license后，才能进行hotfix升级。");
                    log(message);
                    return UpHelper.failed(message);
                }

                // The environment info is reloaded once unconditionally, again if it is null, and
                // once more if the version or customer id is blank.
                TaskManager taskManager = TaskManager.getInstance();
                taskManager.reloadEnvInfo();

                EnvInfoVO envInfo = taskManager.envInfo;
                // A null envInfo after the first reload gets one more try. A second null leads to
                // a dereference caught below.
                if (envInfo == null) {
                    taskManager.reloadEnvInfo();
                    envInfo = taskManager.envInfo;
                }

                // 本次升级包的基线版本，如10.0.2212.01
                String sysVersion = envInfo.getSysVersion();
                String customerId = envInfo.getCustomerId();
                if (Util.isBlank(sysVersion) || Util.isBlank(customerId)) {
                    // A final reload. If the values are still blank, the check fails with both
                    // values shown in the message.
                    taskManager.reloadEnvInfo();
                    envInfo = taskManager.envInfo;
                    sysVersion = envInfo.getSysVersion();
                    customerId = envInfo.getCustomerId();
                    if (Util.isBlank(sysVersion) || Util.isBlank(customerId)) {
                        String message = String.format("获取E10系统版本失败，没有足够条件去联网检查是否有hotfix版本(customerId=%s, sysVersion=%s)", customerId, sysVersion);
                        log(message);
                        return UpHelper.failed(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String message = "获取E10系统版本和客户信息异常，没有足够条件去联网检查是否有hotfix版本，错误信息：" + e;
                return UpHelper.failed(message);
            }

            // 安装后升级逻辑检查
            JSONObject selfCheckNeedUpgradeRes = selfCheckNeedUpgrade();
            // 检查自身是否需要进行安装后升级
            resJson.put("message", selfCheckNeedUpgradeRes.getString("message"));
            // Status 0 sets the close flag only on the in-memory object; nothing is written to the
            // file here. The next loadUpgradeAfterInstallJson, which reads an existing file,
            // replaces the object and discards that flag.
            if (selfCheckNeedUpgradeRes.getIntValue("status") == 0) {
                // 标记不需要升级，更新内存中的标识
                resJson.put("needUpgrade", "0");
                upgradeAfterInstallJson.setCloseUpgradeAfterInstall(1);
                upgradeAfterInstallJson.setCloseUpgradeAfterInstallMessage(selfCheckNeedUpgradeRes.getString("message"));
            } else {
                resJson.put("needUpgrade", "1");
            }

            // The online probe runs only after the self-check passes.
            if (resJson.getString("needUpgrade").equals("1")) {
                // 查看是否有合适的hotfix可以安装
                JSONObject checkHasNewHotfixOnlineRes = checkHasNewHotfixOnline();
                resJson.put("message", checkHasNewHotfixOnlineRes.get("message"));

                // "1" means the server reported a newer hotfix, not merely that the network is up.
                if (checkHasNewHotfixOnlineRes.getIntValue("status") == 1) {
                    // 检测到有符合条件hotfix可以安装
                    resJson.put("isNetConnected", "1");
                } else {
                    resJson.put("isNetConnected", "0");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The exception path keeps status success but lacks needUpgrade, so the silent
            // caller's default of "0" applies.
            resJson.put("message", "获取基线版本升级hotfix失败，但不影响当前系统。后续可以通过导出版本申请流程获取升级包，进行升级系统。");
            return resJson;
        }
        return resJson;
    }

    /**
     * 检查当前基线版本是否有新的hotfix可以安装
     *
     * @return
     */
    private JSONObject checkHasNewHotfixOnline() {
        // These lines are outside the try block, so a null envInfo throws to the caller's outer
        // catch.
        TaskManager taskManager = TaskManager.getInstance();
        String sysVersion = taskManager.envInfo.getSysVersion();
        String customerId = taskManager.envInfo.getCustomerId();

        if (UpSettingEnum.IS_TEST.encryptEquals("1")) {// 是测试的话，基线版本换为真实的版本，方便测试。
            log("当前环境为测试环境，sysVersion=" + sysVersion + ",此次模拟测试，改为：" + testKBVersion);
            sysVersion = testKBVersion;
        }

        // Checked after the test substitution: in test mode a blank sysVersion passes, but a blank
        // customerId still fails.
        if (Util.isBlank(sysVersion) || Util.isBlank(customerId)) {
            String message = "获取系统版本失败，没有足够条件去联网检查是否有hotfix版本(customerId=" + customerId + ",sysVersion=" + sysVersion
                    + ")";
            log(message);
            return UpHelper.failed(message);
        }

        // 中央服务器OA项目路径
        String fileUrl = UpSettingEnum.UPGRADE_AFTER_INSTALL_URL.getPropVal("https://updates.example:8880/apply/cs/E10/EMonitorOperation.jsp");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("customerId", customerId);
        jsonObject.put("sysVersion", sysVersion);
        jsonObject.put("operation", "hasBaseLineHotfixPatch");
        try {
            log(">>>根据基线版本" + sysVersion + "（客户ID：" + customerId + "）连外网检查是否有更新的hotfix版本，开始请求外网接口<<<");
            // A five-second probe, unlike the three-hour timeout of the package-generation
            // request.
            HttpResponse httpResponse = HttpUtil.createPost(fileUrl)
                    .timeout(5 * 1000) // 5秒超时
                    .body(jsonObject.toJSONString(), "application/json") // 设置请求体为 JSON 格式
                    .execute();

            String responseBody = httpResponse.body();
            log("联网检查是否有hotfix版本结果：" + responseBody);
            if (httpResponse.isOk()) {
                if (Util.isBlank(responseBody)) {
                    String message = "该环境可以连接外网，但获取结果失败。";
                    log(message);
                    return UpHelper.failed(message);
                }
                JSONObject resJson = JSON.parseObject(responseBody);
                // 查找是否有此属性
                if (!resJson.containsKey("hasBaseLineHotfixPatch")) {
                    String message = "该环境根据基线版本" + sysVersion + "连外网检查是否有更新的hotfix版本成功，但获取hasBaseLineHotfixPatch结果失败。";
                    log(message);
                    return UpHelper.failed(message);
                }
                // 查看是否有合适的hotfix可以安装
                if (resJson.getBoolean("hasBaseLineHotfixPatch")) {
                    String message = "该环境根据系统版本" + sysVersion + "连外网检查是否有更新的hotfix版本成功，检查结果：该环境有新的hotfix版本，可以立即升级。";
                    log(message);
                    return UpHelper.successed(message);
                } else {
                    String message = "该环境根据基线版本" + sysVersion + "连外网检查是否有更新的hotfix版本成功，检查结果：没有新的hotfix版本，不需要升级。";
                    log(message);
                    return UpHelper.failed(message);
                }
            } else {
                String message = "可以访问外网，但获取结果失败。";
                log(message);
                return UpHelper.failed(message);
            }
        } catch (Exception e) {
            String message = "请求hasBaseLineHotfixPatch过程中发生异常:" + e.getMessage();
            log(message);
            return UpHelper.failed(message);
        }
    }

    /**
     * 自身检查是否需要进行安装后升级
     * 安装后升级主要考虑同一个基线的hotfix将补丁包安装到现有的环境
     *
     * @return
     */
    public JSONObject selfCheckNeedUpgrade() throws Exception {
        // 本次升级包的基线版本，如10.0.2212.01
        String sysVersion = "";
        try {
            new ServiceUtil();
            // 检查是否为容器环境
            if (ServiceUtil.isContainer()) {
                String message = "当前环境为容器环境，不允许做安装后升级";
                log(message);
                return UpHelper.failed(message);
            }

            TaskManager taskManager = TaskManager.getInstance();
            sysVersion = taskManager.envInfo.getSysVersion();
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {// 是测试的话，基线版本换为真实的版本，方便测试。
                log("当前环境为测试环境，不需要做安装后升级,此次模拟测试，改为10.0.2504.01");
                // Test mode substitutes a fixed baseline so the checks below can pass.
                sysVersion = "10.0.2504.01";
            }

            // 读取环境信息中的最大包号
            int maxLabel = Integer.parseInt(Util.null2String(taskManager.envInfo.getMaxLabel(), "0"));
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
                maxLabel = 0;
            }

            /* 安装后升级逻辑 1、首先检查当前环境是否升级过 */
            if (maxLabel > 1) {
                String message = "检测到当前环境已经升级过，最大包号为：" + maxLabel + ",不需要做安装后升级";
                log(message);
                return UpHelper.failed(message);
            }

            // 2、检查sysVersion 版本是否符合安装后升级条件
            if (Util.isBlank(sysVersion)) {
                String message = "获取系统版本失败，没有足够条件去联网检查是否有hotfix版本";
                log(message);
                return UpHelper.failed(message);
            }
            // A negative comparison means sysVersion is earlier than the threshold, which rejects
            // the environment.
            if (VersionUtil.compareVersion(sysVersion, "10.0.2409.01") < 0) {
                String message = "当前系统版本为" + sysVersion + ",不需要做安装后升级";
                log(message);
                return UpHelper.failed(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = "获取基线版本升级hotfix失败异常：" + e.getMessage();
            log(message);
            return UpHelper.failed(message);
        }

        // 3、查找ecologyUpList表是否有记录
        EcologyUpListMapper ecologyUpListMapper = new EcologyUpListMapper();

        // From here on there is no local catch. Mapper failures propagate through the throws
        // clause to the caller's outer catch.
        Long ecologyUpListCount = ecologyUpListMapper.countAll();
        if (UpSettingEnum.IS_TEST.encryptEquals("1")) {// 是测试的话，记录数视为0，方便测试。
            log("ecologyUpList表中存在记录ecologyUpListCount=" + ecologyUpListCount + "，不需要做hotfix升级，此次模拟测试，改为0");
            ecologyUpListCount = 0L;
        }

        // 存在记录，说明曾经升级过
        if (ecologyUpListCount > 0) {
            String message = "ecologyUpList表中存在记录ecologyUpListCount=" + ecologyUpListCount + "，不需要做hotfix升级";
            log(message);
            return UpHelper.failed(message);
        }

        // 4、查看 步骤 upTask 历史记录
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        List<UpTaskDo> upTask = upTaskMapper.getAllInEm();
        // 如果为空，不存在历史记录
        if (Util.isEmpty(upTask)) {
            String message = "历史升级记录为空，未做过升级，符合安装后hotfix升级条件，继续执行后续逻辑";
            log(message);
            return UpHelper.successed(message);
        }

        if (UpSettingEnum.IS_TEST.encryptEquals("1")) {// 是测试的话，历史记录视为空，方便测试。
            log("历史升级记录upTask不为空，此次模拟测试，改为:记录为空");
            // In test mode the cleared list makes the loop below do nothing, so the method returns
            // success.
            upTask.clear();
        }

        // 5、遍历历史记录，若存在状态高于已上传升级包的记录，说明已经有过前置的操作。
        for (UpTaskDo upTaskDo : upTask) {
            // Any task whose status ranks above TRANSFER_PACKAGE rejects the environment. Tasks at
            // or below it, such as those that only uploaded a package, are allowed.
            if (Status.keyOf(upTaskDo.getStatus()).getValue() > Status.TRANSFER_PACKAGE.getValue()) {
                String message = "存在历史升级记录，不符合安装后hotfix升级条件，不满足安装后hotfix升级条件";
                log(message);
                return UpHelper.failed(message);
            }
        }
        String message = "存在历史升级记录，但未执行到关键步骤，符合安装后hotfix升级条件，继续执行后续逻辑";
        log(message);
        return UpHelper.successed(message);
    }


    /**
     * 写入 hotfixUpgradeAfterInstall.json文件内容
     *
     * @param jsonObject
     * @throws Exception
     */
    public void writeFile(UpgradeAfterInstallJson jsonObject) throws Exception {
        // 检查文件是否存在，如果不存在则创建新文件
        File file = new File(hotfixUpgradeAfterInstallJsonPath);
        // A missing file is created; an existing one has its old content logged before it is
        // overwritten.
        if (!file.exists()) {
            try {
                UpFileUtil.createNewFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("创建hotfixUpgradeAfterInstall.json文件出现异常！" + e.getMessage());
            }
        } else {
            // 读取文件内容并输出到日志
            String existingContent = UpFileUtil.readJsonFile(file);
            log("hotfixUpgradeAfterInstall.json文件存在，写入前，原内容为：" + existingContent);
        }

        // Checked again because creation may return without producing the file.
        if (!file.exists()) {
            String msg = "hotfixUpgradeAfterInstall.json文件创建失败，请检查具体原因！";
            log(msg);
            throw new Exception(msg);
        }

        // Refuses to write without a tag, so every file this method writes carries a tag.
        if (jsonObject != null && !Util.isBlank(jsonObject.getUpgradeAfterInstallTag())) {
            try {
                // 将对象转换为 JSONString
                jsonObject.setWriteFileTime(Util.getCurrentTimeString());
                String resultString = JSON.toJSONString(jsonObject, true);
                // 使用 FileUtils.write() 将字符串写入文件
                FileUtils.write(file, resultString, "UTF-8");
                log("hotfixUpgradeAfterInstall.json文件写入成功，内容为：" + resultString);
            } catch (IOException e) {
                throw new Exception("写入hotfixUpgradeAfterInstall.json文件出现异常！" + e.getMessage());
            }
        } else {
            String msg = "hotfixUpgradeAfterInstall.json文件写入失败，写入的内容为空或upgradeAfterInstallTag为空！";
            log(msg);
            throw new Exception(msg);
        }
    }


    /**
     * 日志操作 控制台，写入文件
     *
     * @param message
     */
    public static void log(String message) {
        uplogger.writeLog("hotfixUpgradeAfterInstall", message);
    }

    public static void logln(String message) {
        // Writes a separator entry followed by the message, as two separate log entries.
        log("=================分隔符===================\n\n\n");
        log(message);
    }

    /**
     * 发送 WebSocket 消息
     *
     * @param wsMsgBody 消息体 Msg
     */
    public static ResponseEntity<String> sendWsMsg(WSMsgBody wsMsgBody) {
        try {
            // Logs every progress step before sending it, so the log holds the full progress trail
            // even when sending fails.
            log(wsMsgBody.getCurrentContent() + " 进度：" + wsMsgBody.getPercent() + "%");
            // Sends to the static targetPage. Send errors are swallowed, and the method returns
            // the same OK response whatever the outcome.
            webSocket.send(wsMsgBody, targetPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.ok("MSG SEND SUCCESS");
    }

    /**
     * 获取升级状态
     *
     * @return
     */
    public JSONObject getUpgradeAfterInstallStatus(HttpServletRequest request) {
        JSONObject jsonObject = new JSONObject();
        // Three states: running, finished successfully, or stopped without finishing. The last one
        // is also reached before any run has started.
        if (isRunning.get()) {
            jsonObject = UpHelper.successed("升级中...");
            jsonObject.put("finishedAndSkipUpgradePage", "0");
        } else if (isRunningFinish.get()) {
            jsonObject = UpHelper.successed("升级完成，可跳转到升级页面进行升级！");
            jsonObject.put("finishedAndSkipUpgradePage", "1");
        } else {
            // 如果 runErrorMsg 为空，最多等待 10 次
            if (Util.isBlank(runErrorMsg) && waitCount < 10) {
                waitCount++;
                JSONObject waitResult = UpHelper.successed("升级过程中出现异常，等待异常信息中...");
                return waitResult;
            }
            // Includes runErrorMsg in brackets when there is one, otherwise a generic failure
            // text.
            String message = "升级过程中出现异常" + (Util.isBlank(runErrorMsg) ? "" : ("【" + runErrorMsg) + "】") + "，已自动取消升级！取消升级并不会对系统有任何影响，后续通过“导出版本”拿到准确的版本文件，走流程申请的方式，更为规范的获取hotfix升级包进行升级。当前页面可直接关闭。";
            // Reporting a failure also cancels, which persists the close flag, so the prompt is
            // not shown again later.
            jsonObject = UpHelper.failed(message);
            jsonObject.put("finishedAndSkipUpgradePage", "0");

            // 取消升级
            cancelUpgradeAfterInstall(request);

            // 同时推送一条异常消息
            sendWsMsg(new WSMsgBody(message, 0f, targetPage));

            // Reset so that the next failure report waits again.
            waitCount = 0;
        }
        return jsonObject;
    }

    /**
     * 取消安装后升级
     *
     * @param request
     * @return
     */
    public JSONObject cancelUpgradeAfterInstall(HttpServletRequest request) {
        // Only the download loop checks this flag. A cancel stops an in-progress transfer; other
        // steps of run() continue until they return.
        isRunning.set(false);
        isRunningFinish.set(false);
        // Persists the close flag with a cancellation reason.
        return closeUpgradeAfterInstall("用户已关闭升级窗口，升级进程已停止！");
    }

    /**
     * 关闭安装后升级hotfix包功能
     *
     * @return
     */
    public JSONObject closeUpgradeAfterInstall(String closeReasonMessage) {
        try {
            // 仅设置标识，下次不进页面
            upgradeAfterInstallJson = loadUpgradeAfterInstallJson();
            upgradeAfterInstallJson.setCloseUpgradeAfterInstall(1);
            upgradeAfterInstallJson.setCloseUpgradeAfterInstallMessage(closeReasonMessage);
            writeFile(upgradeAfterInstallJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String message = "已关闭安装后升级hotfix的功能，下次进入页面不再提示升级hotfix。关闭原因：" + closeReasonMessage;
        log(message);
        return UpHelper.successed(message);
    }

    /**
     * 文件下载安全校验：协议、文件名、文件类型、保存路径
     *
     * @param fileUrl  下载链接
     * @param fileName 文件名
     * @param saveDir  保存目录
     * @throws Exception 如果存在安全风险或参数非法，抛出具体异常信息
     */
    private void securityCheck(String fileUrl, String fileName, String saveDir) throws Exception {
        // 协议验证：必须使用 HTTPS 协议
        if (Util.isBlank(fileUrl)) {
            // A blank URL is rejected before any other check.
            throw new IllegalArgumentException("下载链接不能为空");
        }

        // 子防线：检查协议
        if (!fileUrl.startsWith("https://")) {
            throw new SecurityException("只允许使用 HTTPS 协议下载，当前 URL: " + fileUrl);
        }

        // 文件名校验
        if (Util.isBlank(fileName)) {
            throw new IllegalArgumentException("文件名不能为空");
        }
        // 子防线：检查文件名是否包含非法字符
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            // Any separator or ".." is rejected; for example, "a/b.wes" and "..wes" both fail.
            throw new SecurityException("非法的文件名：" + fileName);
        }
        // 子防线：检查文件类型
        if (!(fileName.endsWith(".zip") || fileName.endsWith(".wes"))) {
            // Only names ending in .zip or .wes are accepted.
            throw new SecurityException("不允许的文件类型：" + fileName);
        }

        // 子防线：防止路径遍历攻击
        File saveDirectory = new File(saveDir);
        if (!saveDirectory.exists()) {
            // Creates the save directory as a side effect. A failed mkdirs is reported as a
            // security error.
            boolean created = saveDirectory.mkdirs(); // 尝试创建目录
            if (!created) {
                throw new SecurityException("无法创建下载目录：" + saveDir);
            }
        }
        // Canonical paths resolve links and relative parts. The separator appended in the
        // comparison stops a sibling such as "/pkg2" from matching the prefix "/pkg".
        saveDirectory = saveDirectory.getCanonicalFile(); // 获取绝对路径
        File destFile = new File(saveDirectory, fileName);
        String destPath = destFile.getCanonicalPath(); // 目标文件绝对路径
        String savePath = saveDirectory.getCanonicalPath(); // 下载目录绝对路径
        if (!destPath.startsWith(savePath + File.separator)) {
            throw new SecurityException("文件路径超出允许范围！ 目标路径：" + destPath + ", 允许路径：" + savePath);
        }

        // 子防线：检测目录穿越字符串
        if (fileName.contains("..")) {
            throw new SecurityException("非法的文件名，包含目录穿越字符：" + fileName);
        }
    }

    /**
     * Used only around the isRunning read in the download loop.
     */
    private static final Object DOWNLOAD_LOCK = new Object(); // 创建锁对象
    /**
     * The initial call passes 0 and the check throws only above 5, so at most five redirects are
     * followed; a call with count 6 throws.
     */
    private static final int MAX_REDIRECT = 5; // 最大重定向次数，防止无限重定向

    /**
     * 下载文件方法（带安全校验与 WebSocket 通知进度）
     *
     * @param fileUrl     下载链接
     * @param fileName    文件名
     * @param saveDir     保存目录
     * @param wsMsgBody   WebSocket 消息体
     * @param basePercent 下载任务占总进度的百分比
     * @param redirectCount 重定向次数
     * @return 下载完成后的文件名
     * @throws Exception 下载失败或安全检查失败时抛出异常
     */
    public String downloadFile(String fileUrl, String fileName, String saveDir, WSMsgBody wsMsgBody, float basePercent, int redirectCount) throws Exception {
        // 进行安全校验
        securityCheck(fileUrl, fileName, saveDir);

        // 重定向次数检查，防护重定向攻击
        if (redirectCount > MAX_REDIRECT) {
            throw new Exception("重定向次数超过限制，当前重定向次数：" + redirectCount);
        }

        HttpsURLConnection conn = null;
        try {
            URL url = new URL(fileUrl);
            conn = (HttpsURLConnection) url.openConnection();

            // 使用默认的域名校验
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Sets the platform default hostname verifier explicitly on this connection.
            conn.setHostnameVerifier(verifier);

            // 设置超时，防护资源耗尽攻击
            conn.setConnectTimeout(30000); // 30秒连接超时
            // Reads get up to ten minutes of inactivity each; the total download time is not
            // limited.
            conn.setReadTimeout(600000); // 10分钟读取超时

            // 发起请求
            conn.setRequestMethod("GET");
            conn.connect();

            // Only 301 and 302 are handled. Any other 3xx code fails the 2xx check below.
            int responseCode = conn.getResponseCode();
            // 301 或 302 重定向
            if (responseCode == HttpsURLConnection.HTTP_MOVED_PERM || responseCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                // 获取重定向URL
                String newUrl = conn.getHeaderField("Location");
                // A redirect without a Location header cannot be followed.
                if (newUrl == null) {
                    throw new Exception("重定向URL为空");
                }
                // 安全检查重定向 URL
                securityCheck(newUrl, fileName, saveDir);
                // 递归调用，次数加1
                return downloadFile(newUrl, fileName, saveDir, wsMsgBody, basePercent, redirectCount + 1);
            }
            // 检查是正常响应码 2xx
            if (responseCode < 200 || responseCode >= 300) {
                throw new Exception("下载文件失败，响应码：" + responseCode);
            }

            // Content-Type 验证，防护恶意文件下载
            String contentType = conn.getContentType();
            // The type must contain "application" or "octet-stream": "application/zip" passes,
            // "text/html" is rejected.
            if (contentType == null || (!contentType.contains("application") && !contentType.contains("octet-stream"))) {
                throw new SecurityException("非法的Content-Type：" + contentType);
            }
            // 文件大小的合理性，防护 DOS 攻击
            long contentLength = conn.getContentLengthLong();
            // 文件大小校验标识
            boolean isContentLengthUnknown = contentLength <= 0;
            if (!isContentLengthUnknown) {
                // 允许最大文件大小
                long MAX_FILE_SIZE = 10L * 1024 * 1024 * 1024; // 10GB
                if (contentLength > MAX_FILE_SIZE) {
                    throw new SecurityException("文件过大：" + contentLength + " bytes (" + (contentLength / 1024.0 / 1024.0 / 1024.0) + " GB)，无法使用在线下载的方式获取，通过上传升级包的方式进行升级！");
                }
            }

            // 下载前清理
            UpFileUtil.deleteFileWithForce(saveDir, false);
            // The save directory is wiped before writing, so it holds only the file from this
            // download and its temporary copy.
            File outDir = new File(saveDir); // 确保存储目录存在
            if (!outDir.exists() && !outDir.mkdirs()) {
                throw new IOException("无法创建下载目录：" + saveDir);
            }
            File outFile = new File(outDir, fileName);
            // A leftover final file is removed first so that the rename at the end does not fail
            // on an existing target.
            if (outFile.exists() && !outFile.delete()) {
                throw new IOException("无法删除旧文件：" + outFile.getAbsolutePath());
            }
            // 临时文件
            File tmpFile = new File(outDir, fileName + ".tmp");

            // 文件下载
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmpFile)) {
                // A 32 KiB buffer. The progress logic runs every 50 reads, about 1.6 MB when each
                // read fills the buffer.
                byte[] buffer = new byte[8192 * 4];
                int bytesRead;
                long totalRead = 0;
                int updateInterval = 50; // 每向前端推送进度的间隔
                int currentUpdateCount = 0;
                // The base percent is captured before the loop; with 15 at the start and
                // basePercent 60, progress runs from 15 to 75.
                float currentPercent = wsMsgBody.getPercent();
                long startTime = System.currentTimeMillis();
                // Starts at 0, so the first check after the ten-second window always sends an
                // update.
                long lastUpdateTime = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    // 防护文件大小异常
                    if (!isContentLengthUnknown && totalRead > contentLength * 1.05) {
                        throw new SecurityException("下载的文件大小超出预期，可能已被篡改！预期：" + contentLength + ", 实际：" + totalRead);
                    }
                    // 更新WebSocket进度
                    if (++currentUpdateCount >= updateInterval) {
                        currentUpdateCount = 0;
                        // 检查是否已终止
                        synchronized (DOWNLOAD_LOCK) {
                            // A cancel is noticed only at these periodic checks, so up to about 50
                            // more reads may complete after it.
                            if (!isRunning.get()) {
                                throw new Exception("升级进程已停止，但升级未完成！下载已终止！。");
                            }
                        }

                        long currentTime = System.currentTimeMillis();
                        boolean shouldUpdate = false;

                        // Updates are sent at every check during the first ten seconds, then at
                        // most once every three seconds.
                        if ((currentTime - startTime) <= 10 * 1000) {
                            // 前10秒内每次都更新
                            shouldUpdate = true;
                        } else if ((currentTime - lastUpdateTime) >= 3 * 1000) {
                            // 之后每3秒更新一次
                            shouldUpdate = true;
                        }

                        if (shouldUpdate) {
                            float percent;
                            if (!isContentLengthUnknown && contentLength > 0) {
                                double fileProgress = (double) totalRead / contentLength;
                                // Example: base 15, basePercent 60 and half the file read gives 15
                                // + 0.5 * 60 = 45.
                                percent = MathUtil.floatFormat((float) (currentPercent + fileProgress * basePercent), 2);
                            } else {
                                // With an unknown size the value is always the base plus 1, for
                                // example 16, and does not grow with the bytes read.
                                percent = MathUtil.floatFormat(currentPercent + 1F, 2); // 文件大小未知时，每次更新给一个较小的值作为进度提示
                            }
                            sendWsMsg(wsMsgBody.change("正在下载：" + fileName, percent));
                            lastUpdateTime = currentTime;
                        }
                    }
                }
                out.flush();
                // The streams are closed before the length check below reads tmpFile, so every
                // written byte is counted.
                in.close();
                out.close();
                // 校验下载后的文件大小是否与预期一致
                long savedFileSize = tmpFile.length();
                if (contentLength > 0) {
                    // 允许5%误差
                    long tolerance = Math.max(contentLength / 20, 1024);
                    if (Math.abs(savedFileSize - contentLength) > tolerance) {
                        throw new SecurityException("下载的文件大小与预期不符！预期：" + contentLength + ", 实际：" + savedFileSize);
                    }
                } else {
                    // 若 contentLength 未知，文件为空则视为异常
                    if (savedFileSize == 0) {
                        throw new SecurityException("下载的文件大小为 0，文件可能已损坏！");
                    }
                }

                // 重命名临时文件，失败时改为复制后删除
                try {
                    Thread.sleep(1000); // 等待文件系统完成写入

                    // renameTo can fail, for example across file systems, so the fallback copies
                    // and then deletes the temporary file.
                    if (!tmpFile.renameTo(outFile)) {
                        Files.copy(tmpFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Files.delete(tmpFile.toPath());
                    }
                } catch (IOException ioe) {
                    throw new IOException("无法将临时文件重命名为正式文件：" + tmpFile.getAbsolutePath(), ioe);
                } catch (InterruptedException ie) {
                    // 必须保留中断状态
                    Thread.currentThread().interrupt();
                    throw new IOException("文件操作被中断：" + tmpFile.getAbsolutePath(), ie);
                }

                log("文件已下载到 " + outFile.getAbsolutePath());
                return fileName;
            }
        } catch (SecurityException e) {
            // Each catch only logs by category and rethrows the same exception, so callers see the
            // original type.
            log("下载出现安全问题：" + e.getMessage());
            throw e;
        } catch (IOException e) {
            log("下载出现 IO 异常：" + e.getMessage());
            throw e;
        } catch (Exception e) {
            log("下载异常：" + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw e;
        } finally {
            if (conn != null) {
                // Disconnects on every path, including after a redirect has returned through the
                // recursive call.
                conn.disconnect();
            }
        }
    }

    /**
     * 稍后升级，关闭安装后升级提示
     *
     * @param request
     */
    public JSONObject upgradeAfterInstallLater(HttpServletRequest request) {
        // Postponing uses the same persisted close flag as cancelling, only with a different
        // reason.
        return closeUpgradeAfterInstall("用户选择稍后升级，下次进入页面不再提示升级hotfix。");
    }

    /**
     * 内部类
     * WebSocket 信息封装实体类
     */
    public class WSMsgBody {

        /**
         * 当前消息内容
         */
        private String currentContent;

        /**
         * 当前升级内容 百分比
         */
        private float percent;

        /**
         * 构造消息体，targetPage 参数不保存
         *
         * @param content
         * @param percent
         * @param targetPage
         */
        public WSMsgBody(String content, float percent, String targetPage) {
            // The third argument is not stored; sendWsMsg sends to the static targetPage instead.
            this.currentContent = content;
            this.percent = percent;
        }

        /**
         * Returns the same object, so a caller can mutate the body and pass it to sendWsMsg in one
         * expression. Every holder of this body sees the new text and percent.
         */
        public WSMsgBody change(String content, float percent) {
            this.currentContent = content;
            this.percent = percent;
            return this;
        }

        public String getCurrentContent() {
            return currentContent;
        }

        public void setCurrentContent(String currentContent) {
            this.currentContent = currentContent;
        }

        public float getPercent() {
            return percent;
        }

        public void setPercent(float percent) {
            this.percent = percent;
        }

        /**
         * 转换为JSON字符串 调试使用
         *
         * @return JSON字符串
         */
        public String toJsonString() {
            // fastjson serializes through the getters, so the output holds only currentContent and
            // percent.
            return JSON.toJSONString(this);
        }
    }

    /**
     * 静态内部类
     * hotfixUpgradeAfterInstall json对象
     */
    public static class UpgradeAfterInstallJson {
        /**
         * 环境唯一标识
         */
        private String upgradeAfterInstallTag;
        /**
         * 关闭安装后升级（0 为不关闭，1 为关闭）
         */
        private int closeUpgradeAfterInstall = -1;

        /**
         * 任务ID
         */
        private String taskId;

        /**
         * hotfix包的pgCode
         */
        private String pgCode;

        /**
         * hotfix包的fileName
         */
        private String pgFileName;

        /**
         * 关闭安装后升级的原因
         */
        private String closeUpgradeAfterInstallMessage;

        /**
         * 写入文件时间
         */
        private String writeFileTime;

        public String getUpgradeAfterInstallTag() {
            return upgradeAfterInstallTag;
        }

        public void setUpgradeAfterInstallTag(String upgradeAfterInstallTag) {
            this.upgradeAfterInstallTag = upgradeAfterInstallTag;
        }

        /**
         * Defaults to -1 when neither the file nor the code sets it. Only 1 is treated as closed,
         * so -1 and 0 both leave the feature open.
         */
        public int getCloseUpgradeAfterInstall() {
            return closeUpgradeAfterInstall;
        }

        public void setCloseUpgradeAfterInstall(int closeUpgradeAfterInstall) {
            this.closeUpgradeAfterInstall = closeUpgradeAfterInstall;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getPgCode() {
            return pgCode;
        }

        public void setPgCode(String pgCode) {
            this.pgCode = pgCode;
        }

        public String getPgFileName() {
            return pgFileName;
        }

        public void setPgFileName(String pgFileName) {
            this.pgFileName = pgFileName;
        }

        public String getCloseUpgradeAfterInstallMessage() {
            return closeUpgradeAfterInstallMessage;
        }

        public void setCloseUpgradeAfterInstallMessage(String closeUpgradeAfterInstallMessage) {
            this.closeUpgradeAfterInstallMessage = closeUpgradeAfterInstallMessage;
        }

        public String getWriteFileTime() {
            return writeFileTime;
        }

        public void setWriteFileTime(String writeFileTime) {
            this.writeFileTime = writeFileTime;
        }

        /**
         * Serialized through the getters, so every field with a getter appears in the output.
         */
        public String toJSONString() {
            return JSON.toJSONString(this);
        }
    }

    public static boolean upTaskIsRunning() {
        TaskManager.getInstance();
        // Fetches the task manager's task set with a null type filter.
        Set<UpTask> taskSet = TaskManager.getAllTaskByType(null);
        // 当前只允许处理一个upTask
        if (taskSet.size() > 0) {
            // Only the first task in the set's iteration order is examined. It counts as running
            // when its status ranks at or above START_UPGRADE.
            UpTask upTask = new ArrayList<>(taskSet).get(0);
            if (upTask.getStatus().getValue() >= Status.START_UPGRADE.getValue()) {
                return true;
            }
        }
        return false;
    }

}
