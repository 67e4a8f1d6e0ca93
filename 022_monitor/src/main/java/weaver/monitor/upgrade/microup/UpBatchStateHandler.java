package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.filter.UpBakFileFilterRuleManager;
import weaver.monitor.upgrade.microup.filter.UpBakFileFilterRuleProvider;
import weaver.monitor.upgrade.microup.filter.UpBakFileRules;
import weaver.monitor.upgrade.microup.impl.BakDBState;
import weaver.monitor.upgrade.microup.impl.BakFileState;
import weaver.monitor.upgrade.microup.impl.CheckDBState;
import weaver.monitor.upgrade.microup.impl.CreateTaskState;
import weaver.monitor.upgrade.microup.impl.ExecuteSqlState;
import weaver.monitor.upgrade.microup.impl.OverWriteFileState;
import weaver.monitor.upgrade.microup.impl.RestartServerState;
import weaver.monitor.upgrade.microup.impl.SelectServersState;
import weaver.monitor.upgrade.microup.impl.StartUpgradeState;
import weaver.monitor.upgrade.microup.impl.StopServerState;
import weaver.monitor.upgrade.microup.impl.TransferPackageState;
import weaver.monitor.upgrade.microup.impl.UnzipPackageState;
import weaver.monitor.upgrade.microup.impl.UpgradeSuccess;
import weaver.monitor.upgrade.microup.impl.UploadPackageState;
import weaver.monitor.upgrade.microup.impl.VerifyCheckCodeState;
import weaver.monitor.util.Util;

/**
 * The entry of the micro-service upgrade (/cp/emonitorUp_upcenter_&lt;method&gt;.json): each
 * operation goes to the State of the task's current step; an answer of status 1 moves the task
 * on to the next step through TaskManager.changeStatus. After the servers are chosen the steps run
 * in the order of NEXT: transfer the package, check the databases, unzip, back up the files and the
 * database tables, overwrite, execute the SQL, stop and restart the servers, finish.
 */
public class UpBatchStateHandler {
    private static final UpgradeLogger uplogger = new UpgradeLogger();
    private final TaskManager taskManager = TaskManager.getInstance();
    private final Map<Status, State> stateMap = new ConcurrentHashMap<>();
    /** the step each step of the chain moves on to when it succeeds */
    private static final Map<Status, Status> NEXT = new EnumMap<>(Status.class);

    static {
        Status[] chain = {Status.TRANSFER_PACKAGE, Status.CHECK_DB, Status.UNZIP_PACKAGE, Status.BAK_FILES, Status.BAK_DB,
                Status.OVERWRITE_FILE, Status.EXECUTE_SQL, Status.STOP_SERVER, Status.RESTART_SERVER, Status.UPGRADE_SUCCESS};
        for (int i = 0; i + 1 < chain.length; i++) {
            NEXT.put(chain[i], chain[i + 1]);
        }
    }

    private static final UpBatchStateHandler instance = new UpBatchStateHandler();

    private UpBatchStateHandler() {
        stateMap.put(Status.CREATE_TASK, new CreateTaskState());
        stateMap.put(Status.START_UPGRADE, new StartUpgradeState());
        stateMap.put(Status.UPLOAD_PACKAGE, new UploadPackageState());
        stateMap.put(Status.VERIFY_CHECKCODE, VerifyCheckCodeState.getInstance());
        stateMap.put(Status.SELECT_SERVERS, new SelectServersState());
        stateMap.put(Status.TRANSFER_PACKAGE, new TransferPackageState());
        stateMap.put(Status.CHECK_DB, new CheckDBState());
        stateMap.put(Status.UNZIP_PACKAGE, new UnzipPackageState());
        stateMap.put(Status.BAK_FILES, BakFileState.getInstance());
        stateMap.put(Status.BAK_DB, new BakDBState());
        stateMap.put(Status.OVERWRITE_FILE, new OverWriteFileState());
        stateMap.put(Status.EXECUTE_SQL, new ExecuteSqlState());
        stateMap.put(Status.STOP_SERVER, new StopServerState());
        stateMap.put(Status.RESTART_SERVER, RestartServerState.getInstance());
        stateMap.put(Status.UPGRADE_SUCCESS, UpgradeSuccess.getInstance());
    }

    public static UpBatchStateHandler getInstance() {
        return instance;
    }

    /**
     * The state of the request's task (attribute taskId); null for no such task.
     */
    private State stateOf(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        return upTask == null ? null : stateMap.get(upTask.getStatus());
    }

    private static JSONObject noTask() {
        return UpHelper.failed("后台未找到本次升级的进程,请重新升级!");
    }

    /**
     * On success the new task moves straight to START_UPGRADE; a refusal answers ErrorTaskId.
     */
    public JSONObject createTask(HttpServletRequest request) {
        JSONObject obj = stateMap.get(Status.CREATE_TASK).createTask(request);
        if (obj.getIntValue("status") == 1) {
            String taskId = obj.getString("taskId");
            TaskManager.changeStatus(taskId, Status.CREATE_TASK, Status.START_UPGRADE);
            obj.put("upgradeMonitorRestart", taskManager.getUpTaskByTaskId(taskId).getUpgradeMonitorRestart());
        } else {
            obj.put("taskId", TaskManager.ErrorTaskId);
        }
        return obj;
    }

    public JSONObject startUpgrade(HttpServletRequest request) {
        State state = stateOf(request);
        if (state == null) {
            return noTask();
        }
        JSONObject obj = state.startUpgrade(request);
        if (obj.getIntValue("status") == 1) {
            String taskId = (String) request.getAttribute("taskId");
            uplogger.info("############################微服务升级任务开始(" + taskId + ")v" + TaskManager.toolVersion + "############################", true);
            TaskManager.changeStatus(taskId, Status.START_UPGRADE, Status.UPLOAD_PACKAGE);
        }
        return obj;
    }

    /**
     * Ends the request's task at any step.
     */
    public JSONObject stopUpgrade(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        if (TaskManager.ErrorTaskId.equals(taskId)) {
            return UpHelper.successed("没有需要停止的任务");
        }
        State state = stateOf(request);
        if (state != null) {
            state.stopUpgrade(request);
        }
        return taskManager.removeUpTask(request);
    }

    /**
     * Takes in the request's package (its upload, or fileName in the upload directory).
     */
    public JSONObject uploadPackage(HttpServletRequest request) {
        State state = stateOf(request);
        return state == null ? noTask() : state.uploadPackage(request);
    }

    /**
     * The packages chosen (pgCodes) join the task, whose check codes are verified next.
     */
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        State state = stateOf(request);
        if (state == null) {
            return noTask();
        }
        JSONObject obj = state.weaverPackageUpNext(request);
        if (obj.getIntValue("status") == 1) {
            TaskManager.changeStatus((String) request.getAttribute("taskId"), Status.UPLOAD_PACKAGE, Status.VERIFY_CHECKCODE);
        }
        return obj;
    }

    /**
     * Verifies the check code of the task's package; on success the servers are chosen next, or,
     * where the package brings a newer monitor to install first, the check is asked again.
     */
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        State state = stateOf(request);
        if (state == null) {
            return noTask();
        }
        JSONObject obj = state.verifyCheckCode(request);
        if (obj.getIntValue("status") == 1 && !"1".equals(Util.null2String(obj.getString("needUpgradeEmonitor")))) {
            TaskManager.changeStatus((String) request.getAttribute("taskId"), Status.VERIFY_CHECKCODE, Status.SELECT_SERVERS);
        }
        return obj;
    }

    public JSONObject getAllServers(HttpServletRequest request) {
        State state = stateOf(request);
        return state == null ? noTask() : state.getAllServers(request);
    }

    /**
     * The chosen servers become the task's batches; the package goes to them next.
     */
    public JSONObject selectServers(HttpServletRequest request) {
        State state = stateOf(request);
        if (state == null) {
            return noTask();
        }
        JSONObject obj = state.selectServers(request);
        if (obj.getIntValue("status") == 1) {
            TaskManager.changeStatus((String) request.getAttribute("taskId"), Status.SELECT_SERVERS, Status.TRANSFER_PACKAGE);
        }
        return obj;
    }

    /**
     * Runs the operation of a step of the chain on the request's task, which moves on to the
     * step's NEXT when it succeeds.
     */
    private JSONObject step(HttpServletRequest request, Status step, BiFunction<State, HttpServletRequest, JSONObject> operation) {
        State state = stateOf(request);
        if (state == null) {
            return noTask();
        }
        JSONObject obj = operation.apply(state, request);
        if (obj.getIntValue("status") == 1) {
            TaskManager.changeStatus((String) request.getAttribute("taskId"), step, NEXT.get(step));
        }
        return obj;
    }

    /**
     * Sends the package (decrypted) to each server's machine.
     */
    public JSONObject transferPackage(HttpServletRequest request) {
        return step(request, Status.TRANSFER_PACKAGE, State::transferPackage);
    }

    /**
     * Reaches each server's database.
     */
    public JSONObject checkDB(HttpServletRequest request) {
        return step(request, Status.CHECK_DB, State::checkDB);
    }

    /**
     * Unzips the package into each server's unzip directory.
     */
    public JSONObject unzipPackage(HttpServletRequest request) {
        return step(request, Status.UNZIP_PACKAGE, State::unzipPackage);
    }

    /**
     * Backs up the running batch's servers' files before they are overwritten (on this machine, or
     * through each server's robot).
     */
    public JSONObject bakFiles(HttpServletRequest request) {
        return step(request, Status.BAK_FILES, State::bakFiles);
    }

    /**
     * Backs up the tables the package's SQL changes.
     */
    public JSONObject bakDB(HttpServletRequest request) {
        return step(request, Status.BAK_DB, State::bakDB);
    }

    /**
     * Copies the package's files over the servers' install directories.
     */
    public JSONObject overwriteFile(HttpServletRequest request) {
        return step(request, Status.OVERWRITE_FILE, State::overwriteFile);
    }

    /**
     * Executes the package's SQL files on the servers' databases.
     */
    public JSONObject executeSql(HttpServletRequest request) {
        return step(request, Status.EXECUTE_SQL, State::executeSql);
    }

    /**
     * Stops the upgraded servers that run.
     */
    public JSONObject stopServer(HttpServletRequest request) {
        return step(request, Status.STOP_SERVER, State::stopServer);
    }

    /**
     * Restarts the running batch's upgraded servers (finish flag, JVM config, and on the first
     * server config files and the before-restart hooks); the task then finishes.
     */
    public JSONObject restartServer(HttpServletRequest request) {
        return step(request, Status.RESTART_SERVER, State::restartServer);
    }

    /**
     * Resumes the step that failed (operationType names how, e.g. skipping a failed hook); the
     * task moves on as the step would.
     */
    public JSONObject continueExecute(HttpServletRequest request) {
        State state = stateOf(request);
        if (state == null) {
            return noTask();
        }
        Status status = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId")).getStatus();
        JSONObject obj = state.continueExecute(request);
        if (obj != null && obj.getIntValue("status") == 1 && NEXT.containsKey(status)) {
            TaskManager.changeStatus((String) request.getAttribute("taskId"), status, NEXT.get(status));
        }
        return obj;
    }

    /**
     * Finishes the task: its servers' upgrades are recorded (a rehearsal's as PRE_FINISH), the
     * task ends, and after a real upgrade the monitor's data are backed up.
     */
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        State state = stateOf(request);
        return state == null ? noTask() : state.upgradeSuccess(request);
    }

    /**
     * The backup filter rules: the rules file as it stands, and for each server type the rsync
     * exclude list built from its rules.
     */
    public JSONObject getBakFileFilterRules(HttpServletRequest request) {
        UpBakFileFilterRuleManager.initialize();
        JSONObject res = UpHelper.successed("获取备份过滤规则成功");
        res.put("content", UpBakFileFilterRuleManager.getConfigFileContent());
        JSONObject rsyncExclude = new JSONObject();
        for (UpBakFileRules.ServerType serverType : UpBakFileRules.ServerType.values()) {
            UpBakFileFilterRuleProvider provider = UpBakFileFilterRuleManager.getRuleProvider(serverType);
            if (provider != null) {
                rsyncExclude.put(serverType.name(), provider.buildRsyncExcludeStr());
            }
        }
        res.put("rsyncExclude", rsyncExclude);
        return res;
    }

    /**
     * Adds a rule (rule.{custom|include}.{serverType}.{index}=pattern) to the rules file.
     */
    public JSONObject addBakFileFilterRule(HttpServletRequest request) {
        UpBakFileFilterRuleManager.initialize();
        String rule = Util.null2String(request.getAttribute("rule"));
        return UpBakFileFilterRuleManager.addCustomRuleToConfigFile(rule) ? UpHelper.successed("备份过滤规则已添加")
                : UpHelper.failed("备份过滤规则格式错误：" + rule);
    }

    /**
     * Puts back a rules file as it was (content, e.g. as a backup kept it) and loads it.
     */
    public JSONObject restoreBakFileFilterRules(HttpServletRequest request) {
        if (!UpBakFileFilterRuleManager.restoreConfigFromFileContent(Util.null2String(request.getAttribute("content")), GCONSTUClient.bakFileFilterRules)) {
            return UpHelper.failed("备份过滤规则内容为空");
        }
        UpBakFileFilterRuleManager.initialize();
        return UpHelper.successed("备份过滤规则已还原");
    }

    public JSONObject fastDealConfig(HttpServletRequest request) {
        return UpHelper.fastDealConfig(request);
    }

    /**
     * The version snapshot (a zip of the env, the services' versions and the MD5 scans, under
     * webapp/download), refused while a task has got to selecting its servers or further.
     */
    public JSONObject exportVersion(HttpServletRequest request) {
        for (UpTask upTask : TaskManager.getAllTask()) {
            if (upTask.getStatus().getValue() >= Status.SELECT_SERVERS.getValue()) {
                return UpHelper.failed("当前有升级任务正在进行，请等待升级完成后再导出版本信息！详情请查看“历史升级”菜单。");
            }
        }
        return new VersionExprotUtil().exprotSysVersionSnap();
    }
}
