/*
 * Runs a containerised upgrade task through a fixed series of statuses. A single shared instance
 * maps each Status to a DockerState handler. Most entry points read the taskId request attribute,
 * find the UpTask through TaskManager, call the handler registered for the task's current status,
 * and move the task to the next status when the result carries status 1. The manual steps, from
 * task creation up to the customer's check of the database backup, each take one request; from
 * UNZIP_PACKAGE on, autoUpgrade runs the steps in a loop until it reaches AUTO_UPDATE_IMAGE, which
 * autoUpdateImage then finishes. The static flag UpTask.isAutoUpgradeRunning, upgradeLock and the
 * static UpTask.targetPage are shared by every request, and results use status 1 for success, 0
 * for failure, 2 for running or waiting and 3 for waiting on image confirmation.
 */
package weaver.monitor.upgrade.dockerup;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.exception.CommandException;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.dockerup.impl.DockerAutoUpdateImageState;
import weaver.monitor.upgrade.dockerup.impl.DockerBakDBState;
import weaver.monitor.upgrade.dockerup.impl.DockerBakFileState;
import weaver.monitor.upgrade.dockerup.impl.DockerCheckDBState;
import weaver.monitor.upgrade.dockerup.impl.DockerConfigFileProcessState;
import weaver.monitor.upgrade.dockerup.impl.DockerCreateTaskState;
import weaver.monitor.upgrade.dockerup.impl.DockerExecuteSqlState;
import weaver.monitor.upgrade.dockerup.impl.DockerLastWorkState;
import weaver.monitor.upgrade.dockerup.impl.DockerOverWriteFileState;
import weaver.monitor.upgrade.dockerup.impl.DockerProductImageState;
import weaver.monitor.upgrade.dockerup.impl.DockerSelectServersState;
import weaver.monitor.upgrade.dockerup.impl.DockerStartUpgradeState;
import weaver.monitor.upgrade.dockerup.impl.DockerTransferPackageState;
import weaver.monitor.upgrade.dockerup.impl.DockerUnzipPackageState;
import weaver.monitor.upgrade.dockerup.impl.DockerUpgradeSuccess;
import weaver.monitor.upgrade.dockerup.impl.DockerUploadPackageState;
import weaver.monitor.upgrade.dockerup.impl.DockerVerifyCheckCodeState;
import weaver.monitor.upgrade.dockerup.impl.XcDockerProductImageState;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;
import weaver.monitor.upgrade.microup.UpgradeReportUtil;
import weaver.monitor.upgrade.microup.VersionExprotUtil;
import weaver.monitor.util.Util;

public class UpDockerStateHandler {
    /**
     * Dispatch table from status to step handler. Only the statuses put in initParams have an
     * entry, so every dispatching method relies on the task's current status being one of them.
     */
    private Map<Enum<Status>, DockerState> stateMap ;

    /**
     * The shared TaskManager that holds the in-memory UpTask objects and performs every status
     * change made here.
     */
    private TaskManager taskManager = TaskManager.getInstance();
    private static Logger logger = LogManager.getLogger(UpDockerStateHandler.class);
    private static UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * Lock held by autoUpgrade around its check of isAutoUpgradeRunning and the whole synchronous
     * run that follows, so two requests cannot both start a run through that path.
     */
    private static final Object upgradeLock = new Object();

    /**
     * Private so that the static field below is the only instance, and its map is filled before
     * any caller can reach it.
     */
    private UpDockerStateHandler() {
        initParams();
    }

    /**
     * Created when the class is initialised, so PlatformConfigHelper.withJar is first read at that
     * moment. It is read again on each later initParams call.
     */
    private static final UpDockerStateHandler instance = new UpDockerStateHandler();

    public static UpDockerStateHandler getInstance() {
        return instance;
    }

    /**
     * Builds a new map of handlers and replaces the old one, which drops any state the previous
     * handler objects held. The VERIFY_CHECKCODE and OVERWRITE_FILE entries come from getInstance
     * instead of being constructed here. CHECK_DB and CUSTOMER_VERIFY_DBBAK get two separate
     * DockerCheckDBState objects.
     */
    public void initParams() {
        stateMap = new ConcurrentHashMap<>();
        stateMap.put(Status.CREATE_TASK, new DockerCreateTaskState());
        stateMap.put(Status.START_UPGRADE, new DockerStartUpgradeState());
        stateMap.put(Status.UPLOAD_PACKAGE, new DockerUploadPackageState());
        stateMap.put(Status.VERIFY_CHECKCODE, DockerVerifyCheckCodeState.getInstance());
        stateMap.put(Status.SELECT_SERVERS, new DockerSelectServersState());
        stateMap.put(Status.TRANSFER_PACKAGE, new DockerTransferPackageState());
        stateMap.put(Status.CHECK_DB, new DockerCheckDBState());
        stateMap.put(Status.CUSTOMER_VERIFY_DBBAK, new DockerCheckDBState());
        stateMap.put(Status.BAK_FILES, new DockerBakFileState());
        stateMap.put(Status.BAK_DB, new DockerBakDBState());
        stateMap.put(Status.UNZIP_PACKAGE, new DockerUnzipPackageState());
        stateMap.put(Status.OVERWRITE_FILE, DockerOverWriteFileState.getInstance());
        // Decides once per rebuild which handler builds images. A change to withJar only takes
        // effect at the next initParams call.
        if(PlatformConfigHelper.withJar){
            // withJar 部署模式
            stateMap.put(Status.PRODUCT_IMAGE, new XcDockerProductImageState());
        } else {
            // docker 部署
            stateMap.put(Status.PRODUCT_IMAGE, new DockerProductImageState());
        }
        stateMap.put(Status.EXECUTE_SQL, new DockerExecuteSqlState());
        stateMap.put(Status.CONFIG_FILE_PROCESS, new DockerConfigFileProcessState());
        stateMap.put(Status.AUTO_UPDATE_IMAGE, new DockerAutoUpdateImageState());
        stateMap.put(Status.UPGRADE_SUCCESS, new DockerUpgradeSuccess());
        stateMap.put(Status.LAST_WORK, new DockerLastWorkState());
    }

    /**
     * On status 1 the created task moves straight to START_UPGRADE, and its upgradeMonitorRestart
     * value is copied into the reply. On any other status the reply gets TaskManager.ErrorTaskId
     * as its taskId, which stopUpgrade recognises and answers without touching any task.
     */
    public JSONObject createTask(HttpServletRequest request) {
        JSONObject obj = stateMap.get(Status.CREATE_TASK).createTask(request);
        if(obj.getIntValue("status") == 1){
            String taskId = obj.getString("taskId");
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            // 改变状态机
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.START_UPGRADE);
            obj.put("upgradeMonitorRestart",upTask.getUpgradeMonitorRestart());
        } else {
            obj.put("taskId",TaskManager.ErrorTaskId);
        }
        return obj;
    }


    /**
     * 升级前验证接回码
     *
     * @param request
     * @return
     */
    public JSONObject verifyReconnectUpgradeCode(HttpServletRequest request) {

        // null2String turns a missing attribute into a string first, so the blank check below also
        // rejects an absent code and a code made only of spaces.
        String reconnectUpgradeCode = Util.null2String(request.getAttribute("reconnectUpgradeCode"));

        if (Util.isBlank(reconnectUpgradeCode.trim()))
            return UpHelper.failed("接回码不合法！");

        UpTaskMapper upTaskMapper = new UpTaskMapper();

        try {

            // Only the most recent task record is used. The expected code is
            // SecurityHelper.encrypt of that record's ip followed by its taskId, so a code issued
            // for any older task is reported as expired.
            UpTaskDo upTaskDo = upTaskMapper.getLastOne();
            String taskId = upTaskDo.getTaskId();
            String curCode = SecurityHelper.encrypt("<RECONNECT_CODE_KEY>", upTaskDo.getIp() + taskId);

            // 接回码已失效！
            if (!reconnectUpgradeCode.equals(curCode)) {
                return UpHelper.failed("接回码已失效！");
            }
            // A matching code runs the normal createTask with the same request. The reconnect
            // counts as a success only when the reply has a non-blank reconnectTaskId and
            // reconnectUpgradeFlag equal to 1, and then its status is forced to 1. Every other
            // outcome, and any exception, gives the generic reconnect failure.
            JSONObject obj = this.createTask(request);
            if (!Util.isBlank(obj.getString("reconnectTaskId")) && obj.getIntValue("reconnectUpgradeFlag") == 1) {
                obj.put("status", 1);
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UpHelper.failed("接回失败！");
    }

    /**
     * Dispatches to the handler of the task's current status, which is START_UPGRADE after a
     * successful createTask. If the steps after a successful reply throw, the error is only logged
     * and the reply still goes back with status 1.
     */
    public JSONObject startUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        JSONObject obj = stateMap.get(upTask.getStatus()).startUpgrade(request);

        if (obj.getIntValue("status") == 1) {
            uplogger.info("############################容器化升级任务开始("+taskId+")v"+TaskManager.toolVersion+"############################", true);
            try {
                // Rebuilds the handlers before the task is saved and moved on, so this run starts
                // with new handler objects.
                initParams();
                taskManager.saveUpTask(upTask);

                // 改变状态机
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);

            } catch (Exception e) {
                e.printStackTrace();
                logger.error("",e);
            }
        }
        return obj;
    }

    /**
     * The three package listings below pass the request straight to UpPackageFileUtil, with no
     * task lookup and no status check.
     */
    public JSONObject getUploadPackage(HttpServletRequest request) {
        return new UpPackageFileUtil().getUploadPackage(request);
    }

    public JSONObject getHistoryPackage(HttpServletRequest request) {
        return new UpPackageFileUtil().getHistoryPackageWithPage(request);
    }

    public JSONObject getLocalPackage(HttpServletRequest request) {
        return new UpPackageFileUtil().getLocalPackageWithPage(request);
    }

    /**
     * Passed straight to UpHelper; it does not read the task state.
     */
    public JSONObject fastDealConfig(HttpServletRequest request){

        return UpHelper.fastDealConfig(request);
    }

    /**
     * Returns two display lines, the task number and the customer id. The customer id stays empty
     * when TaskManager.envInfo is null.
     */
    public JSONObject fastDealInfo(HttpServletRequest request) {


        String useDate = Util.null2String(request.getAttribute("useDate"));
        String taskId = Util.null2String(request.getAttribute("taskId"));

        // With useDate equal to "1", the task-number line shows today's date in yyyy-MM-dd form in
        // place of the taskId attribute.
        if("1".equals(useDate)){
            taskId = DateUtil.format(new Date(),"yyyy-MM-dd");
        }
        JSONObject resJson = UpHelper.successed("获取快速处理信息成功！");

        JSONArray jsonArray = new JSONArray();

        try {
            String customId = "";
            if(null != TaskManager.envInfo) {
                customId = Util.null2String(TaskManager.envInfo.getCustomerId());
            }
            jsonArray.add("任务号：" + taskId);
            jsonArray.add("客户编号：" + customId);
            resJson.put("data", jsonArray);
        } catch (Exception e) {
            jsonArray.add("获取信息失败："+ e);
        }

        return resJson;
    }

    /**
     * Calls the current handler's upload without changing status. The task stays at UPLOAD_PACKAGE
     * until weaverPackageUpNext succeeds, so several uploads can happen before moving on.
     */
    public JSONObject uploadPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        request.setAttribute("taskId", taskId);

        return stateMap.get(upTask.getStatus()).uploadPackage(request);
    }

    /**
     * After a successful confirmation of the uploaded packages, the task moves to
     * VERIFY_CHECKCODE.
     */
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).weaverPackageUpNext(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.VERIFY_CHECKCODE);
        }
        return obj;
    }

    public JSONObject verifyCheckCode(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).verifyCheckCode(request);
        if (obj.getIntValue("status") == 1) {
            // 需要升级Emonitor时，保持在VERIFY_CHECKCODE状态
            if ("1".equals(Util.null2String(obj.getString("needUpgradeEmonitor")))) {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.VERIFY_CHECKCODE);
            } else {
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.SELECT_SERVERS);
            }
        }

        return obj;
    }

    /**
     * Sends the task back to UPLOAD_PACKAGE from whatever status it holds, without consulting any
     * handler, so the package can be chosen again.
     */
    public JSONObject reChoosePackage(HttpServletRequest request){
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);
        return UpHelper.successed("已将升级状态改为上传文件成功");
    }

    /**
     * A read-only query answered by the current handler; the status is not changed.
     */
    public JSONObject getAllServerByTaskId(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).getAllServers(request);

        return obj;
    }

    /**
     * After the servers are chosen successfully, the task moves to TRANSFER_PACKAGE.
     */
    public JSONObject selectServers(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).selectServers(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.TRANSFER_PACKAGE);
        }
        return obj;
    }

    /**
     * Builds a text log of the FILE_CHANGE report and places a copy under the web app's download
     * folder. A missing or empty report returns a failure before any file is touched.
     */
    public JSONObject downloadFileChangeLog(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        FileUtils fileUtils = new FileUtils();
        try {
            UpgradeReportUtil reportUtil = new UpgradeReportUtil();
            JSONObject jsonObj = reportUtil.loadReportByType(taskId, UpgradeReport.ReportEnum.FILE_CHANGE);
            if (jsonObj == null || jsonObj.isEmpty()) {
                return UpHelper.failed("未发现文件变动，无需下载！");
            }

            // The file name joins a TimeUtil.date(3) stamp and the taskId, for example
            // filechangeLog_<stamp>_<taskId>.txt. The same name is used both in fileChangeLogPath
            // and in the download folder.
            String fileChangeLogName = "filechangeLog_" + TimeUtil.date(3) + "_" + taskId + ".txt";
            String fileChangeLogPath = GCONSTUClient.fileChangeLogPath + fileChangeLogName;
            String downloadFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + fileChangeLogName;

            File file = new File(fileChangeLogPath);
            // The file is created only when missing; the writes below are made against the same
            // File object either way.
            if (!file.exists()) {
                try {
                    UpFileUtil.createNewFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    return UpHelper.failed("创建文件变动日志出现异常！" + e.getMessage());
                }
            }
            // The main report text is written first, then each detail entry in array order.
            String reportMain = jsonObj.getString("reportMain");
            fileUtils.writeStringToFile(file, reportMain + "\n", "utf-8", true);

            JSONArray reportDetail = jsonObj.getJSONArray("reportDetail");
            // Each detail entry adds four labelled lines (server name, ip, summary, change
            // details), and the last line is followed by two blank lines to separate entries.
            for (int i = 0; i < reportDetail.size(); i++) {
                JSONObject detailObj = reportDetail.getJSONObject(i);
                fileUtils.writeStringToFile(file, "服务名：" + detailObj.getString("serverName") + "\n", "utf-8", true);
                fileUtils.writeStringToFile(file, "ip：" + detailObj.getString("ip") + "\n", "utf-8", true);
                fileUtils.writeStringToFile(file, "概述：" + detailObj.getString("detailType") + "\n", "utf-8", true);
                fileUtils.writeStringToFile(file, "变动详情：" + detailObj.getString("content") + "\n\n\n", "utf-8", true);
            }

            // The log written under fileChangeLogPath is copied into the download folder. The
            // reply returns both the bare file name and the full download path.
            UpFileUtil.copyFile(new File(fileChangeLogPath), new File(downloadFilePath));
            JSONObject resJson = UpHelper.successed("获取文件变动报告成功！");
            resJson.put("filename", fileChangeLogName);
            resJson.put("fullpath", downloadFilePath);
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("下载文件变动日志失败！" + e.getMessage());
        }
    }

    /**
     * After a successful transfer, the task moves to CHECK_DB.
     */
    public JSONObject transferPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj =  stateMap.get(upTask.getStatus()).transferPackage(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.CHECK_DB);
        }

        return obj;
    }

    /**
     * After a successful check, the task moves to CUSTOMER_VERIFY_DBBAK so that the customer can
     * confirm the backup.
     */
    public JSONObject checkdb(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).checkDB(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.CUSTOMER_VERIFY_DBBAK);
        }

        // The download address is added to every reply, failed checks included. It is built from
        // the cluster's LOCAL_INTRANET_IP_USE value and a fixed port and path that request the
        // file upgrade-dbbak.
        obj.put("downloadUrl", "http://" + AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE() + ":9081/cd/downloadFile?fileName=upgrade-dbbak");
        return obj;
    }

    /**
     * Confirming the backup moves the task to UNZIP_PACKAGE, the first status that doAutoUpgrade
     * handles itself.
     */
    public JSONObject customerVerifyDbBak(HttpServletRequest request){
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).customerVerifyDbBak(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.UNZIP_PACKAGE);
        }
        return obj;
    }


    /**
     * Polled by the page to learn how a run is going. The order of checks matters: tasks missing
     * from memory, finished tasks, an IP takeover, the image-confirmation wait, a run in progress,
     * then any stored result.
     */
    public JSONObject getUpgradeMessage(HttpServletRequest request) {
        try {
            String taskId = (String) request.getAttribute("taskId");
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            // A task no longer in memory is looked up in the persisted records. Only the first
            // record with UPGRADE_SUCCESS is reported as finished; any other status, or no record
            // at all, is reported as cancelled.
            if (upTask == null) {
                List<UpTask> upTaskList = new UpTaskRepositoryImpl().getListInEm(taskId);
                if(upTaskList != null && !upTaskList.isEmpty()){
                    UpTask upTask1 = upTaskList.get(0);
                    if (upTask1.getStatus() == Status.UPGRADE_SUCCESS) {
                        return new JSONObject().fluentPut("status", 1).fluentPut("message", "自动升级已完成");
                    } else {
                        return UpHelper.failed("升级已取消");
                    }
                }else {
                    return UpHelper.failed("升级已取消");
                }
            }

            if (upTask.getStatus() == Status.UPGRADE_SUCCESS) {
                // A stored result with status 0 is returned even after success, so a failure
                // recorded by the last attempt is still shown.
                if (upTask.getUpgradeResultJson() != null && upTask.getUpgradeResultJson().getIntValue("status") == 0) {
                    return upTask.getUpgradeResultJson();
                }
                return new JSONObject().fluentPut("status", 1).fluentPut("message", "自动升级已完成");
            }

            // 判断IP是否发生改变，只要用户的IP在自动升级过程中发生改变，则返回升级失败
            if (!upTask.getIp().equals(UpHelper.getRequestIp(request)) && upTask.isIpChanged()) {
                upTask.setIpChanged(false);
                return UpHelper.failed("升级IP发生改变，升级已被IP为" + upTask.getIp() + "用户接回!");
            }

            // At the confirmation step a stored failure comes first. Otherwise the reply is status
            // 2 with the image settings while a run holds the flag, or status 3 asking the user to
            // confirm.
            if (upTask.getStatus() == Status.AUTO_UPDATE_IMAGE) {
                if (upTask.getUpgradeResultJson() != null && upTask.getUpgradeResultJson().getIntValue("status") == 0) {
                    return upTask.getUpgradeResultJson();
                }
                if (UpTask.isAutoUpgradeRunning.get()) {
                    return buildAutoUpdateImageRunning(upTask);
                }
                return buildAutoUpdateImageWait(upTask);
            }

            if (UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
            }

            // doAutoUpgrade sets the running flag to false at the end of each step, so between the
            // steps of one run the flag can read false for a moment. Checking again after one
            // second keeps a result left by an earlier attempt from being shown while the loop is
            // still going.
            if (upTask.getUpgradeResultJson() != null) {
                // 等待一秒后再次确认升级是否正在运行
                Thread.sleep(1000);
                if (UpTask.isAutoUpgradeRunning.get()) {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
                }

                return upTask.getUpgradeResultJson();
            }
            // Reached when nothing is running and no result has been stored. This also covers
            // successful runs, because autoUpgrade stores only failures.
            return new JSONObject().fluentPut("status", 2).fluentPut("message", "未升级，也未获取到信息");
        } catch (Exception e) {
            // Any exception is reported with status 2, the same code as work in progress, not with
            // 0.
            return new JSONObject().fluentPut("status", 2).fluentPut("message", "获取升级信息出现异常：" + e);
        }
    }

    /**
     * Starts or resumes the automatic part of the upgrade and runs it in the calling request
     * thread, so the reply comes only when the loop stops. operationType may be blank, retry,
     * continue or reconnect; any other value gets status 0.
     */
    public JSONObject autoUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);


        if (operationType.equals("reconnect")) {
            // The reconnect notice is pushed over the task's websocket before the lock is taken,
            // so it goes out even if another request holds the lock.
            upTask.webSocket.send(new WSMsgBody(taskId, "正在准备接回升级程序，请稍等..."), UpTask.targetPage, 20);
        }

        synchronized (upgradeLock) {
            if (UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");

            } else {
                // A non-blank targetPage from the request becomes the shared page id used by later
                // pushes and by stopUpgrade's page check.
                if (!Util.isBlank(targetPage)) {
                    UpTask.targetPage = targetPage;
                }

                boolean needAutoUpgrade = false;
                if (Util.isBlank(operationType)) {
                    needAutoUpgrade = true;
                } else if (operationType.equals("retry") || operationType.equals("continue")) {
                    needAutoUpgrade = true;
                } else if (operationType.equals("reconnect")) {
                    if (UpTask.isAutoUpgradeRunning.get()) {
                        return new JSONObject().fluentPut("status", 2).fluentPut("message", "接回成功！");
                    }

                    needAutoUpgrade = true;

                    // 接回时按重试处理
                    request.setAttribute("operationType", "retry");
                } else {
                    return new JSONObject().fluentPut("status", 0).fluentPut("message", "未识别的升级类型！");
                }

                JSONObject autoUpgradeResJson = null;

                if (needAutoUpgrade) {
                    // The flag is raised and the old result cleared before the run starts, so
                    // polls made meanwhile through getUpgradeMessage report progress and not an
                    // earlier failure.
                    UpTask.isAutoUpgradeRunning.set(true);
                    upTask.setUpgradeResultJson(null);
                    try {
                        autoUpgradeResJson = autoUpgradeMain(request);
                        UpTask.isAutoUpgradeRunning.set(false);
                        // Only failed results (status 0) are kept on the task for later polls. A
                        // successful run leaves upgradeResultJson as null.
                        if (autoUpgradeResJson.getIntValue("status") == 0) {
                            upTask.setUpgradeResultJson(autoUpgradeResJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        UpTask.isAutoUpgradeRunning.set(false);
                        uplogger.info("自动升级出现异常" + e, true);
                        logger.error("", e);

                        // An exception becomes a stored status-0 result carrying the exception
                        // message.
                        autoUpgradeResJson = UpHelper.failed("自动升级出现异常：" + e.getMessage());
                        upTask.setUpgradeResultJson(autoUpgradeResJson);
                    }
                }
                if (autoUpgradeResJson != null) {
                    return autoUpgradeResJson;
                }

                // The checks from here on only apply when no result object came back from the run.
                if (UpTask.isAutoUpgradeRunning.get()) {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
                }

                if (upTask.getUpgradeResultJson() != null && upTask.getUpgradeResultJson().getIntValue("status") == 1) {
                    return upTask.getUpgradeResultJson();
                }


                if (upTask.getUpgradeResultJson() == null) {
                    return new JSONObject().fluentPut("status", 2).fluentPut("message", "等待消息中。。。。");
                } else {
                    return new JSONObject().fluentPut("status", 0).fluentPut("message", "执行了升级动作，但是isAutoUpgradeRunning=false,信息为：" + (upTask.getUpgradeResultJson() == null ? "null" : upTask.getUpgradeResultJson().toJSONString()));
                }
            }
        }
    }

    /**
     * Synchronised on the instance, which is a separate monitor from upgradeLock. Each successful
     * step changes the task status inside the step method, so the next loop pass runs the next
     * step. For example, starting at BAK_DB, the loop runs bakDB, overwriteFile, productImage,
     * executeSql and configFileProcess. configFileProcess leaves the task at AUTO_UPDATE_IMAGE, so
     * the check below returns the status-3 wait reply.
     */
    public synchronized JSONObject autoUpgradeMain(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String targetPage = Util.null2String(request.getAttribute("targetPage"));

        JSONObject resObj = null;
        String operationType = Util.null2String(request.getAttribute("operationType"));

        if (operationType.equals("reconnect")) {
            // Sends a progress message that keeps the task's current percent while reconnecting.
            upTask.webSocket.send(new WSMsgBody().change("准备接回", "正在准备接回升级程序，请稍等...", upTask.getPercent(), 1, 1), UpTask.targetPage, 5);
            if (UpTask.isAutoUpgradeRunning.get()) {
                return UpHelper.failed("重复执行的升级进程");
            }
        }

        try {
            while (upTask.getStatus() != Status.UPGRADE_SUCCESS) {

                resObj = doAutoUpgrade(request);
                if (resObj.getIntValue("status") == 1) {
                    if (upTask.getStatus() == Status.AUTO_UPDATE_IMAGE) {
                        return buildAutoUpdateImageWait(upTask);
                    }
                    // 只有第一次执行的operationType可能是"retry", 后续执行都是从上步状态继续执行
                    request.setAttribute("operationType", "");
                    continue;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("自动升级过程出现异常！" + e);
            logger.error("", e);
            resObj = UpHelper.failed("自动升级过程出现异常！" + e);
        } catch (NoClassDefFoundError e) {
            // 依赖类未加载、执行行为也会被捕获的代码
            e.printStackTrace();
            uplogger.info("自动升级过程出现异常！" + e);
            logger.error("", e);
            resObj = UpHelper.failed("自动升级过程出现异常！检测到环境有问题！" + e);
        }

        // resObj is null only when the task was already at UPGRADE_SUCCESS, so the loop never ran.
        // Either that case or a loop ending in success goes on to the success handler.
        if (resObj == null || resObj.getIntValue("status") == 1) {
            return upgradeSuccess(request);
        }

        // Failures get the default continue and retry prompts unless the step supplied its own, as
        // executeSql does, or asked for no buttons with dontNeedRetryBtn equal to 1.
        if (!resObj.containsKey("continue") && resObj.getIntValue("dontNeedRetryBtn") != 1) {
            resObj.put("continue", "选择继续,系统将尝试跳过报错，继续执行!");
            resObj.put("retry", "选择重试,系统将重试本次当前步骤");
        }
        return resObj;
    }

    /**
     * Runs exactly one step, chosen by the task's current status, after setting that step's
     * progress values. For example, EXECUTE_SQL sets percent 80 and percentBase 15, and LAST_WORK
     * sets percent 95 and percentBase 3. Any status not listed here returns a status-lost failure.
     */
    public JSONObject doAutoUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // The flag is raised for the length of this step only and is lowered in the finally block,
        // whatever the outcome.
        UpTask.isAutoUpgradeRunning.set(true);
        JSONObject obj = null;
        try {
            if (upTask.getStatus() == Status.UNZIP_PACKAGE) {
                upTask.setPercentBase(20);
                upTask.setPercent(5);
                obj = unzipPackage(request);
            } else if (upTask.getStatus() == Status.BAK_FILES) {
                upTask.setPercentBase(15);
                upTask.setPercent(25);
                obj = bakFiles(request);
            } else if (upTask.getStatus() == Status.BAK_DB) {
                upTask.setPercentBase(10);
                upTask.setPercent(40);
                obj = bakDB(request);
            } else if (upTask.getStatus() == Status.OVERWRITE_FILE) {
                upTask.setPercentBase(15);
                upTask.setPercent(50);
                obj = overwriteFile(request);
            } else if (upTask.getStatus() == Status.PRODUCT_IMAGE) {
                upTask.setPercentBase(15);
                upTask.setPercent(65);
                obj = productImage(request);
            } else if (upTask.getStatus() == Status.EXECUTE_SQL) {
                upTask.setPercentBase(15);
                upTask.setPercent(80);
                obj = executeSql(request);
            } else if (upTask.getStatus() == Status.CONFIG_FILE_PROCESS) {
                upTask.setPercentBase(3);
                upTask.setPercent(90);
                obj = configFileProcess(request);
            } else if (upTask.getStatus() == Status.AUTO_UPDATE_IMAGE) {
                upTask.setPercentBase(5);
                upTask.setPercent(90);
                // 等待用户确认镜像更新
                obj = UpHelper.successed("等待镜像更新确认");
            } else if (upTask.getStatus() == Status.LAST_WORK) {
                upTask.setPercentBase(3);
                upTask.setPercent(95);
                obj = lastWork(request);
            } else {
                obj = UpHelper.failed("升级状态丢失!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpTask.isAutoUpgradeRunning.set(false);
            String message = "自动升级过程出现异常" + e;
            uplogger.write2File(message);
            obj = UpHelper.failed(message);
            return obj;
        } finally {
            UpTask.isAutoUpgradeRunning.set(false);
        }
        return obj;
    }

    /**
     * After unpacking succeeds, the task moves to BAK_FILES.
     */
    public JSONObject unzipPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).unzipPackage(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.BAK_FILES);
        }
        return obj;
    }

    /**
     * After the file backup succeeds, the task moves to BAK_DB.
     */
    public JSONObject bakFiles(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).bakFiles(request);

        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.BAK_DB);
        }

        return obj;
    }

    /**
     * After the database backup succeeds, the task moves to OVERWRITE_FILE.
     */
    public JSONObject bakDB(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).bakDB(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.OVERWRITE_FILE);
        }
        return obj;
    }

    /**
     * After the files are overwritten, the task moves to PRODUCT_IMAGE.
     */
    private JSONObject overwriteFile(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).overwriteFile(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.PRODUCT_IMAGE);
        }
        return obj;
    }

    /**
     * The image handler was chosen by withJar when the map was last built. Exceptions become
     * failure replies and the status is not changed, so a retry runs the same image step again.
     */
    public JSONObject productImage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = null;
        try {
            obj = stateMap.get(upTask.getStatus()).productImage(request);
        } catch (CommandException e) {
            // CommandException gets a fixed English message that points to the command log instead
            // of the exception text.
            return UpHelper.failed("Failed to execute command,please check command log");
        } catch (Exception e) {
            return UpHelper.failed("Failed to productImage:" + e.getMessage());
        }

        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.EXECUTE_SQL);
        }

        return obj;
    }

    /**
     * On success the task moves to CONFIG_FILE_PROCESS. On failure, script-specific continue and
     * retry texts are set; they take the place of the generic ones because autoUpgradeMain and
     * continueExecute only add defaults when "continue" is absent.
     */
    private JSONObject executeSql(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).executeSql(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.CONFIG_FILE_PROCESS);
        } else {
            obj.put("continue", "选择继续,系统将跳过该脚本!");
            obj.put("retry", "选择重试,系统将尝试再次执行报错脚本");
        }
        // specialCommonTip is set to an empty string in every reply, success or failure.
        obj.put("specialCommonTip", "");

        return obj;
    }

    /**
     * Moving to UPGRADE_SUCCESS here is what ends autoUpgradeMain's while loop.
     */
    public JSONObject lastWork(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).lastWork(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPGRADE_SUCCESS);
        }
        return obj;
    }

    /**
     * Dispatches to whichever handler matches the current status, normally the UPGRADE_SUCCESS
     * handler after lastWork. On success it sets that same status again.
     */
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        JSONObject obj = stateMap.get(upTask.getStatus()).upgradeSuccess(request);

        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.UPGRADE_SUCCESS);
        }

        return obj;
    }

    /**
     * Handles the continue and retry buttons, and refuses outright while a run holds the flag. The
     * image-confirmation status goes to autoUpdateImage, and the automatic statuses go to
     * autoUpgrade with the button's operationType. Any other status clears the stored result and
     * asks the handler itself.
     */
    public JSONObject continueExecute(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String operationType = Util.null2String(request.getAttribute("operationType"));
        uplogger.info("已点击[继续/重试]按钮:" + operationType + "当前任务所处状态：" + upTask.getStatus().getKey());


        if (UpTask.isAutoUpgradeRunning.get()) {
            return UpHelper.failed("当前升级任务已存在进程正在执行中，本次操作不生效，你可以选择新建浏览器页面，通过升级入口来接回升级程序。");
        }
        JSONObject obj;
        // STOP_SERVER is in the list of automatic statuses even though initParams registers no
        // handler for it.
        if (upTask.getStatus() == Status.AUTO_UPDATE_IMAGE) {
            obj = autoUpdateImage(request);
        } else if (upTask.getStatus() == Status.STOP_SERVER
                || upTask.getStatus() == Status.UNZIP_PACKAGE
                || upTask.getStatus() == Status.BAK_FILES
                || upTask.getStatus() == Status.BAK_DB
                || upTask.getStatus() == Status.OVERWRITE_FILE
                || upTask.getStatus() == Status.PRODUCT_IMAGE
                || upTask.getStatus() == Status.EXECUTE_SQL
                || upTask.getStatus() == Status.CONFIG_FILE_PROCESS
                || upTask.getStatus() == Status.LAST_WORK) {
            obj = autoUpgrade(request);
        } else {
            upTask.setUpgradeResultJson(null);
            obj = stateMap.get(upTask.getStatus()).continueExecute(request);
        }


        // Success replies and null replies are returned as they are. Only failures get the default
        // button texts added.
        if (obj == null || obj.getIntValue("status") == 1) {
            return obj;
        }

        if (!obj.containsKey("continue") && obj.getIntValue("dontNeedRetryBtn") != 1) {
            // 返回 dontNeedRetryBtn=1 时不提供继续、重试按钮
            obj.put("continue", "选择继续,系统将尝试跳过报错，继续执行!");
            obj.put("retry", "选择重试,系统将重试本次当前步骤");
        }
        return obj;
    }


    /**
     * taskId is optional here. Without a task, or outside AUTO_UPDATE_IMAGE,
     * buildUpgradeSettingsConfig receives upTask, which may be null.
     */
    public JSONObject getUpgradeSettings(HttpServletRequest request) {
        JSONObject res = UpHelper.successed("获取升级配置成功");

        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = null;
        if (!Util.isBlank(taskId)) {
            upTask = taskManager.getUpTaskByTaskId(taskId);
        }

        DockerAutoUpdateImageState state = new DockerAutoUpdateImageState();
        if (upTask != null && upTask.getStatus() == Status.AUTO_UPDATE_IMAGE) {
            res.put("autoUpdateImage", state.buildAutoUpdateImageConfig(upTask));
        } else {
            res.put("autoUpdateImage", state.buildUpgradeSettingsConfig(upTask));
        }
        return res;
    }

    /**
     * Saves the image-update mode for the current task and, if the parsed choice asks for it,
     * stores it for later tasks too.
     */
    public JSONObject saveUpgradeSettings(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return UpHelper.failed("未找到要升级的任务!");
        }

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return UpHelper.failed("后台未找到本次升级的进程,请重新升级!");
        }

        // A direct autoUpdateImageMode attribute takes priority. Only when it is blank is the
        // settings attribute read, either as a JSONObject or as JSON text.
        String selection = Util.null2String(request.getAttribute("autoUpdateImageMode"));
        Object settingsObj = request.getAttribute("settings");
        if (Util.isBlank(selection) && settingsObj != null) {
            try {
                JSONObject settings;
                if (settingsObj instanceof JSONObject) {
                    settings = (JSONObject) settingsObj;
                } else {
                    settings = JSONObject.parseObject(Util.null2String(settingsObj));
                }
                // Inside settings, autoUpdateImage.autoUpdateImageMode is used first and
                // autoUpdateImage.mode second. For example, {"autoUpdateImage":{"mode":"m"}} gives
                // the selection "m".
                JSONObject autoUpdate = settings.getJSONObject("autoUpdateImage");
                if (autoUpdate != null) {
                    selection = Util.null2String(autoUpdate.getString("autoUpdateImageMode"));
                    if (Util.isBlank(selection)) {
                        selection = Util.null2String(autoUpdate.getString("mode"));
                    }
                }
            } catch (Exception e) {
                // ignore parse errors
            }
        }

        // A parse error leaves the selection blank. parseSettingSelection's answer then decides
        // the reply, and a null answer means failure.
        DockerAutoUpdateImageState.SettingSelection parsed = DockerAutoUpdateImageState.parseSettingSelection(selection);
        if (parsed == null) {
            return UpHelper.failed("未选择有效的镜像更新方式");
        }

        upTask.setAutoUpdateImageMode(parsed.getMode());
        if (parsed.isPersist()) {
            DockerAutoUpdateImageState.persistMode(parsed.getMode());
        }

        return UpHelper.successed("保存升级配置成功");
    }

    /**
     * Unlike the other step methods, this one checks the task and its status itself. On success it
     * moves the task to AUTO_UPDATE_IMAGE, where autoUpgradeMain stops and waits.
     */
    public JSONObject configFileProcess(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) {
            return UpHelper.failed("后台未找到本次升级的进程,请重新升级!");
        }

        if (upTask.getStatus() != Status.CONFIG_FILE_PROCESS) {
            return UpHelper.failed("状态不匹配，当前状态为：" + upTask.getStatus().getName());
        }

        JSONObject obj = stateMap.get(upTask.getStatus()).configFileProcess(request);

        if (obj.getIntValue("status") == 1) {
            taskManager.changeStatus(taskId, upTask.getStatus(), Status.AUTO_UPDATE_IMAGE);
        }

        return obj;
    }

    /**
     * Runs the confirmed image update and then, within the same call, LAST_WORK and the success
     * handler. It claims the running flag with compareAndSet and not through upgradeLock.
     */
    public JSONObject autoUpdateImage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) {
            return UpHelper.failed("后台未找到本次升级的进程,请重新升级!");
        }

        if (upTask.getStatus() != Status.AUTO_UPDATE_IMAGE) {
            // At LAST_WORK with the flag raised, another call of this method is already past the
            // image step and finishing, so the reply is progress and not a mismatch.
            if (upTask.getStatus() == Status.LAST_WORK && UpTask.isAutoUpgradeRunning.get()) {
                return new JSONObject().fluentPut("status", 2).fluentPut("message", "升级中...");
            }
            return UpHelper.failed("状态不匹配，当前状态为：" + upTask.getStatus().getName());
        }

        // compareAndSet raises the flag only if it is false, so of two concurrent confirmations
        // only one runs and the other gets the running reply.
        if (!UpTask.isAutoUpgradeRunning.compareAndSet(false, true)) {
            return buildAutoUpdateImageRunning(upTask);
        }

        try {
            upTask.setUpgradeResultJson(null);
            JSONObject obj = stateMap.get(upTask.getStatus()).autoUpdateImage(request);

            if (obj.getIntValue("status") == 1) {
                // The move to LAST_WORK comes before lastWork is called, because lastWork
                // dispatches on the task's current status.
                taskManager.changeStatus(taskId, upTask.getStatus(), Status.LAST_WORK);
                obj = lastWork(request);
                if (obj.getIntValue("status") == 1) {
                    obj = upgradeSuccess(request);
                }
            }

            // Failures are stored with buttons for getUpgradeMessage. Any other reply clears the
            // stored result.
            if (obj.getIntValue("status") == 0) {
                fillContinueAndRetryIfNeeded(obj);
                upTask.setUpgradeResultJson(obj);
            } else {
                upTask.setUpgradeResultJson(null);
            }

            return obj;
        } catch (Exception e) {
            logger.error("自动更新镜像流程异常", e);
            JSONObject obj = UpHelper.failed("自动更新镜像流程异常：" + e.getMessage());
            fillContinueAndRetryIfNeeded(obj);
            upTask.setUpgradeResultJson(obj);
            return obj;
        } finally {
            // The flag is released however the method exits, including after an exception.
            UpTask.isAutoUpgradeRunning.set(false);
        }
    }


    /**
     * Prepares a takeover from another page. A new random targetPage means a stop request from the
     * old page, which still sends the old id, no longer removes the task.
     */
    public JSONObject reconnectUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // 生成新的targetPage，使旧页面失效
        UpTask.targetPage = Util.getUUID();
        String requestIp = Util.null2String(UpHelper.getRequestIp(request));
        if (!Util.null2String(upTask.getIp()).equals(requestIp)) {
            upTask.setIp(requestIp);
            // ipChanged is set only once the task is at UNZIP_PACKAGE or later, the automatic
            // phase. Polls from the previous address then get the takeover message from
            // getUpgradeMessage.
            if (upTask.getStatus().getValue() >= Status.UNZIP_PACKAGE.getValue()) {
                upTask.setIpChanged(true);
            }
        }
        return UpHelper.successed("接回预备动作已完成");
    }

    /**
     * Status 3 marks a wait for the user's image confirmation, and the reply includes the current
     * image-update settings.
     */
    private JSONObject buildAutoUpdateImageWait(UpTask upTask) {
        JSONObject res = new JSONObject().fluentPut("status", 3).fluentPut("message", "等待镜像更新确认");
        JSONObject autoUpdateImage = new DockerAutoUpdateImageState().buildAutoUpdateImageConfig(upTask);
        res.put("autoUpdateImage", autoUpdateImage);
        return res;
    }

    /**
     * Same shape as the wait reply but with status 2, used while an image update is running.
     */
    private JSONObject buildAutoUpdateImageRunning(UpTask upTask) {
        JSONObject res = new JSONObject().fluentPut("status", 2).fluentPut("message", "镜像更新中...");
        JSONObject autoUpdateImage = new DockerAutoUpdateImageState().buildAutoUpdateImageConfig(upTask);
        res.put("autoUpdateImage", autoUpdateImage);
        return res;
    }

    /**
     * Adds the default prompts only to status-0 replies that set no continue text of their own and
     * do not set dontNeedRetryBtn to 1, the same rule autoUpgradeMain and continueExecute apply
     * inline.
     */
    private void fillContinueAndRetryIfNeeded(JSONObject obj) {
        if (obj == null || obj.getIntValue("status") != 0) {
            return;
        }
        if (!obj.containsKey("continue") && obj.getIntValue("dontNeedRetryBtn") != 1) {
            obj.put("continue", "选择继续,系统将尝试跳过报错，继续执行!");
            obj.put("retry", "选择重试,系统将重试本次当前步骤");
        }
    }

    /**
     * Cancels a task from the page. An ErrorTaskId from a failed createTask is answered with
     * success and nothing else is done.
     */
    public JSONObject stopUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String targetPage = Util.null2String(request.getAttribute("targetPage"));

        if (TaskManager.ErrorTaskId.equals(taskId)) {
            return UpHelper.successed("已取消页面操作！不影响已有升级进程！");
        }

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) { // 因为进程中有可能已经升级成功，后台不存在升级的任务了，需要前端处理
            try {
                if (!Util.isBlank(taskId)) {
                    List<UpTask> upTaskFromDb = new UpTaskRepositoryImpl().getListInEm(taskId);
                    // Only the first persisted record is checked. Both this branch and the
                    // fallback reply use successed, so the page treats either answer as a success.
                    if (upTaskFromDb.size() > 0 && upTaskFromDb.get(0).getStatus() == Status.UPGRADE_SUCCESS) {
                        return UpHelper.successed("升级完成");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return UpHelper.successed("已取消");
        }

        String upTaskStatus = upTask.getStatus().getKey();

        // 将当前状态的线程置空
        stateMap.get(upTask.getStatus()).refreshThread(null);

        JSONObject obj = stateMap.get(upTask.getStatus()).stopUpgrade(request);
        // Only a null or status-0 reply from the handler leads to removing the task. Even then, a
        // request whose non-blank targetPage differs from the current shared one, such as a page
        // replaced by reconnectUpgrade, leaves the task in place.
        if (obj == null || obj.getIntValue("status") == 0) {
            if (!Util.isBlank(targetPage) && !Util.isBlank(UpTask.targetPage) && !targetPage.equals(UpTask.targetPage)) {
                uplogger.info("当前页已失效，不做任务关闭操作", true);
                return UpHelper.successed("当前页已失效，不做任务关闭操作");
            } else {
                obj = taskManager.removeUpTask(taskId);
            }
        }

        // Logged for every request that reaches this point, including those where the handler's
        // non-zero reply was returned without removing the task.
        uplogger.info("已关闭任务：" + taskId + "，关闭前任务状态为：" + upTaskStatus, true);
        uplogger.info("############################升级任务结束(" + taskId + ")############################", true);
        return obj;
    }

    /**
     * Goes through the normal stop first. Only when that reply has status 1 does it also call
     * removeUpTask with the extra true argument and replace the message.
     */
    public JSONObject forceStopUpgrade(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        uplogger.info("已从升级历史处强制取消升级！，任务号为：" + taskId, true);
        JSONObject obj = stopUpgrade(request);
        if (obj.getIntValue("status") == 1) {
            TaskManager.getInstance().removeUpTask(taskId, true);
            obj.put("message", "强制取消升级成功！");
        }
        return obj;
    }

    // 显示成功提示信息，如果其中包含升级报告，则需要显示在成功提示中
    public JSONObject showSuccessInfo(HttpServletRequest request) {
        // Filters the upgrade report before showing it. Failures while loading it are logged, and
        // the reply is still the success message.
        String taskId = (String) request.getAttribute("taskId");

        JSONArray resData = new JSONArray();
        try {
            UpgradeReportUtil upgradeReportUtil = new UpgradeReportUtil();
            JSONObject reportJson = upgradeReportUtil.loadUpgradeReport(taskId);
            resData = reportJson.getJSONArray("upgradeReport");

            if (resData != null && resData.size() > 0) {
                uplogger.info("获取升级报告成功：" + resData, true);

                // The loop runs backwards so that removing entry i does not shift the entries not
                // yet visited.
                for (int i = resData.size() - 1; i >= 0; i--) {
                    JSONObject obj = resData.getJSONObject(i);
                    if (obj.getString("reportEnum").equals(UpgradeReport.ReportEnum.FILE_LIST.getKey())) {

                        // File-list entries with a count below 5 are dropped. For example, a count
                        // of 3 is removed and a count of 5 is kept.
                        if (obj.getIntValue("count") < 5) {
                            uplogger.info("文件列表数量小于5个，不提示,报告数据：" + obj, true);
                            resData.remove(i);
                        }
                    } else if (obj.getString("reportEnum").equals(UpgradeReport.ReportEnum.JAR_DUPLICATE.getKey())) {

                        // Duplicate-jar entries are always removed from the shown report.
                        uplogger.info("存在重复jar包，不提示,报告数据：" + obj, true);
                        resData.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            uplogger.info("获取升级报告出现异常：" + e, true);
            e.printStackTrace();
        }

        JSONObject resJson = UpHelper.successed("升级成功");

        // The risk title and the report are added only when entries remain after filtering.
        if (!Util.isEmpty(resData)) {
            resJson.put("reportMainTitle", "本次升级存在如下风险：");
            resJson.put("upgradeReport", resData);
        }

        try {
            UpPackageFileMapper upgMapper = new UpPackageFileMapper();
            UpTaskMapper uptmapper = new UpTaskMapper();
            // Only the first persisted record for the taskId is read, and its pgCodes value is
            // split on commas.
            List<UpTaskDo> tasks = uptmapper.getListInEm(taskId);
            UpTaskDo upTaskDo = tasks.get(0);

            String pgCodes = upTaskDo.getPgCodes();
            if (!Util.isBlank(pgCodes)) {
                String[] pgCodeArr = pgCodes.split(",");
                for (String pgCode : pgCodeArr) {
                    UpPackageFile pg = upgMapper.getByPgCodeInEm(pgCode);
                    // The first package of type BASE_LINE adds the baseline note and returns at
                    // once, so later codes are not checked.
                    if (pg != null && pg.getPgType() != null && pg.getPgType() == PackageTypeEnum.BASE_LINE) {
                        resJson.put("preUpgradeDes", "<div style='font-size:16px;padding-left: 31px;padding-right: 14px;padding-top: 12px;'>基线升级完成后，如果发现导致功能异常的紧急问题，可首先联系李明协调人员处理！</div>");
                        return resJson;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return resJson;
    }

    /**
     * Exports a snapshot of the system version only when no upgrade is under way.
     */
    public JSONObject exportVersion(HttpServletRequest request) {

        Set<UpTask> upTasks = TaskManager.getAllTask();
        for (UpTask upTask : upTasks) {
            // Any task in memory whose status value is at SELECT_SERVERS or later blocks the
            // export.
            if (upTask.getStatus().getValue() >= Status.SELECT_SERVERS.getValue()) {
                return UpHelper.failed("当前有升级任务正在进行，请等待升级完成后再导出版本信息！详情请查看“历史升级”菜单。");
            }
        }

        // 验证近期是否存在已执行到关键步骤但未完成的任务
        try {
            // 除非配置了不检测未完成任务，否则默认执行检测
            if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
                UpTaskMapper upTaskMapper = new UpTaskMapper();
                List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                if (!Util.isEmpty(upTaskDoList)) {
                    for (UpTaskDo upTaskDo : upTaskDoList) {
                        double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                        // A task stuck at OVERWRITE_FILE, EXECUTE_SQL or PRODUCT_IMAGE, or with
                        // currentBatch above 1, counts as stopped at a critical step and blocks
                        // the export.
                        if (statusValue == Status.OVERWRITE_FILE.getValue()
                                || statusValue == Status.EXECUTE_SQL.getValue()
                                || statusValue == Status.PRODUCT_IMAGE.getValue() // 容器化
                                || upTaskDo.getCurrentBatch() > 1) {
                            return UpHelper.failed("检测近期升级任务中存在未完成的任务，并且已经执行到关键步骤[任务号：" + upTaskDo.getTaskId() + "]，请将升级任务完成后再导出版本信息，详情请查看“历史升级”菜单！");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error in this check is only printed, and the export still goes ahead.
            e.printStackTrace();
        }
        return new VersionExprotUtil().exprotSysVersionSnap();
    }


    /**
     * 获取镜像仓库配置数据
     *
     * @param request
     * @return
     */
    public JSONObject getImageRepositories(HttpServletRequest request) {
        // This and the two repository methods below pass the request to DockerConfigureImageUtil
        // without any task or status check.
        return DockerConfigureImageUtil.getImageRepositories(request);
    }

    /**
     * 设置主要镜像仓库
     *
     * @param request
     * @return
     */
    public JSONObject setMainRepository(HttpServletRequest request) {
        return DockerConfigureImageUtil.setMainRepository(request);
    }

    /**
     * 新增镜像仓库配置
     *
     * @param request
     * @return
     */
    public JSONObject addImageRepository(HttpServletRequest request) {
        return DockerConfigureImageUtil.addImageRepository(request);
    }

}
