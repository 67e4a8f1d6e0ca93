package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

/**
 * A step of the micro-service upgrade chain: UpBatchStateHandler hands each operation to the
 * state of the task's current step. A state answers the operations of its step; the others are
 * refused as not matching the task's step.
 */
public abstract class State {
    protected TaskManager taskManager = TaskManager.getInstance();
    protected UpgradeLogger uplogger = new UpgradeLogger();
    protected UpPackageFileUtil packageUtil = new UpPackageFileUtil();
    protected UpHelper helper = new UpHelper();
    protected FileUtils fileUtils = new FileUtils();
    protected UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
    /** how far the step is, for the progress sent to the page */
    protected float percent;
    /** starts and stops the servers of a task */
    protected ServerAction action = ServerAction.getInstance();
    protected UpCheckServerUtil upCheckServerUtil = new UpCheckServerUtil();

    /** A progress message about the server upServerInfo. */
    protected WSMsgBody buildWsMsg(UpServerInfo upServerInfo) {
        return new WSMsgBody().addServerInfo(upServerInfo);
    }

    protected JSONObject failed(String message) {
        return UpHelper.failed(message);
    }

    protected JSONObject successed(String message) {
        return UpHelper.successed(message);
    }

    /** The work of a step on one server of the task. */
    protected interface ServerStep {
        JSONObject run(UpTask upTask, UpProcess upProcess) throws Exception;
    }

    /**
     * Runs the step on each server of the running batch not yet done with it, in turn, each
     * marked done after; stops at the first server that fails (a retry or continue begins there).
     */
    protected JSONObject forEachServer(HttpServletRequest request, Status step, ServerStep work) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        upTask.setCurrentOperation(step.getName());
        for (String serverId : new ArrayList<>(upTask.getRunningSelectServerIds())) {
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            if (upProcess.getCurrentStep(step) == 1) {
                continue;
            }
            UpServerInfo usi = upProcess.getUpServerInfo();
            JSONObject res;
            try {
                res = work.run(upTask, upProcess);
            } catch (Exception e) {
                res = failed(step.getName() + "出现异常：" + e);
            }
            res.put("message", usi.getMainInfoMsg() + Util.null2String(res.getString("message")));
            uplogger.info(res.getString("message"), true);
            upTask.webSocket.send(buildWsMsg(usi).change(step.getName(), res.getString("message")), UpTask.targetPage, 20L);
            if (res.getIntValue("status") != 1) {
                return res;
            }
            upProcess.putCurrentStep(step, 1);
        }
        return successed(step.getName() + "成功！");
    }

    /**
     * An action of the upgrade plugin of the server's robot (taskId, serverId and upServerInfo
     * sent with params); its answer.
     */
    protected JSONObject robot(String action, UpTask upTask, UpProcess upProcess, Map<String, Object> params) {
        UpServerInfo usi = upProcess.getUpServerInfo();
        Map<String, Object> request = new HashMap<>(params);
        request.put("taskId", upTask.getTaskId());
        request.put("serverId", usi.getServerId());
        request.put("targetPage", UpTask.targetPage);
        request.put("upServerInfo", usi.toJSONObject());
        String ip = usi.getMachineInfo().getIp();
        String resp = HttpClient.doPostSecurity(action, "e-monitor-robot-upgrade", ip, request, 889032704, 86400000);
        return Util.isBlank(resp) ? failed("未获取到代理" + ip + "的" + action + "结果,请检查代理是否正常！") : JSON.parseObject(resp);
    }

    private JSONObject notMatching(String operation) {
        return failed(getClass().getName() + "执行" + operation + "方法失败，状态不匹配！");
    }

    public JSONObject createTask(HttpServletRequest request) { return notMatching("createTask"); }
    public JSONObject startUpgrade(HttpServletRequest request) { return notMatching("startUpgrade"); }
    public JSONObject stopUpgrade(HttpServletRequest request) { return notMatching("stopUpgrade"); }
    public JSONObject uploadPackage(HttpServletRequest request) { return notMatching("uploadPackage"); }
    public JSONObject weaverPackageUpNext(HttpServletRequest request) { return notMatching("weaverPackageUpNext"); }
    public JSONObject verifyCheckCode(HttpServletRequest request) { return notMatching("verifyCheckCode"); }
    public JSONObject getAllServers(HttpServletRequest request) { return notMatching("getAllServers"); }
    public JSONObject selectServers(HttpServletRequest request) { return notMatching("selectServers"); }
    public JSONObject transferPackage(HttpServletRequest request) { return notMatching("transferPackage"); }
    public JSONObject checkDB(HttpServletRequest request) { return notMatching("checkDB"); }
    public JSONObject customerVerifyDbBak(HttpServletRequest request) { return notMatching("customerVerifyDbBak"); }
    public JSONObject bakFiles(HttpServletRequest request) { return notMatching("bakFiles"); }
    public JSONObject bakDB(HttpServletRequest request) { return notMatching("bakDB"); }
    public JSONObject unzipPackage(HttpServletRequest request) { return notMatching("unzipPackage"); }
    public JSONObject overwriteFile(HttpServletRequest request) { return notMatching("overwriteFile"); }
    public JSONObject executeSql(HttpServletRequest request) { return notMatching("executeSql"); }
    public JSONObject stopServer(HttpServletRequest request) { return notMatching("stopServer"); }
    public JSONObject restartServer(HttpServletRequest request) { return notMatching("restartServer"); }
    public JSONObject continueExecute(HttpServletRequest request) { return notMatching("continueExecute"); }
    public JSONObject upgradeSuccess(HttpServletRequest request) { return notMatching("upgradeSuccess"); }
    public JSONObject lastWork(HttpServletRequest request) { return notMatching("lastWork"); }
}
