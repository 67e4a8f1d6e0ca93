package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * Starts the created task: only its creator (the same address) starts it; then the packages
 * may be uploaded.
 */
public class StartUpgradeState extends State {

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        if (!UpHelper.getRequestIp(request).equals(upTask.getIp())) {
            return failed("升级任务由" + upTask.getIp() + "发起，当前地址不能开始该任务");
        }
        return successed("开始升级");
    }
}
