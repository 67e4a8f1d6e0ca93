/*
 * Dispatches POST operations for system backup to a SystemBakupService. These cover switch status,
 * machine and service information, configuration, task progress, policy submission, environment
 * checks and environment detection. Most branches wrap the service result with
 * HttpResponse.createInstance. Only submission and environment detection catch exceptions and turn
 * them into a failed result, so exceptions from the other service calls reach the caller.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.systemBakup.services.SystemBakupService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.LoggerUtil;

public class SystemBakupController extends BaseControl {
    /**
     * Created along with the controller, so every request handled by one controller instance uses
     * this same service object.
     */
    SystemBakupService bakupService = new SystemBakupService();

    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("getSystemBakupSwitchStatus.json".equals(operation)) {
            // 获取系统备份开关状态
            JSONObject obj = bakupService.getSystemBakupSwitchStatus();
            return HttpResponse.createInstance(obj);
        } else if ("setSystemBakupSwitchStartOrStop.json".equals(operation)) {
            // 设置系统备份开关状态
            JSONObject obj = bakupService.setSystemBackupStatus(requestBody);
            return HttpResponse.createInstance(obj);
        } else if ("getSystemBakupMachineMsg.json".equals(operation)) {
            // 系统备份机器信息
            Object obj = bakupService.getSystemBakupMachineMsg();
            return HttpResponse.createInstance(obj);
        } else if ("getSystemBakupServerNames.json".equals(operation)) {
            // 系统备份机器下拉获取服务名
            JSONObject obj = bakupService.getSystemBakupServerNames();
            return HttpResponse.createInstance(obj);
        } else if ("submitSystemBakup.json".equals(operation)) {
            // 提交备份策略
            JSONObject obj = null;
            // Exceptions are logged and become a failed result carrying the exception message
            // under "error".
            try {
                obj = bakupService.submitSystemBakup(requestBody);
            } catch(Exception e){
                LoggerUtil.writeErrorLog(e,"提交备份策略接口异常");
                JSONObject data = new JSONObject();
                // The message joins a fixed label with e.getMessage(); string concatenation turns
                // a missing message into the text "null".
                data.put("error", "提交备份策略接口异常: " + e.getMessage());
                obj = SystemBakupService.failed(data);
            }
            return HttpResponse.createInstance(obj);
        } else if ("getSystemBakupConfig.json".equals(operation)) {
            // 获取系统备份配置
            JSONObject obj = bakupService.getSystemBakupConfig();
            return HttpResponse.createInstance(obj);
        }  else if ("getSystemBakupProgress.json".equals(operation)) {
            // 查看当前任务的执行进度
            JSONObject obj = bakupService.getSystemBakupProgressByTask(requestBody);
            return HttpResponse.createInstance(obj);
        } else if ("getSystemBakupServerInfo.json".equals(operation)) {
            // 获取服务信息
            JSONObject obj = bakupService.getSystemBakupServerInfo();
            return HttpResponse.createInstance(obj);
        } else if ("preCheck.json".equals(operation)) {
            // 预检查备份环境
            bakupService.timeCheck();
        } else if ("detectSystemBackupEnv.json".equals(operation)) {
            // 系统备份环境检测
            JSONObject obj = null;
            // As with submitSystemBakup, a failure here becomes a failed result carrying the
            // exception message under "error".
            try {
                obj = bakupService.detectSystemBackupEnv(requestBody);
            } catch (Exception e) {
                // 捕获异常并返回错误结果
                LoggerUtil.writeErrorLog(e, "系统备份环境检测接口异常");
                JSONObject data = new JSONObject();
                // As in submission, a missing exception message appears as the text "null" after
                // the label.
                data.put("error", "系统备份环境检测接口异常: " + e.getMessage());
                obj = SystemBakupService.failed(data);
            }
            return HttpResponse.createInstance(obj);
        }
        
        // Reached by unmatched operation names, and also after the preCheck.json branch, because
        // that branch does not return.
        return null;
    }
}
