package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

/**
 * Creates the upgrade task of the requester: one task at a time, unless the switch
 * dontCheckIncompleteTask holds the code issued for the running task; isPreUpgrade 1 makes it a
 * rehearsal, upPolicy its policy (default or half).
 */
public class CreateTaskState extends State {

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        if (!TaskManager.getAllTask().isEmpty() && !UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {
            UpTask running = TaskManager.getAllTask().iterator().next();
            return failed("已有升级任务(" + running.getTaskId() + ")正在进行，发起人：" + running.getIp());
        }
        UpTask upTask = new UpTask();
        upTask.setIp(UpHelper.getRequestIp(request));
        upTask.setIsPreUpgrade("1".equals(Util.null2String(request.getAttribute("isPreUpgrade"))) ? 1 : 0);
        upTask.setUpPolicy(UpPolicyEnum.keyOf(Util.null2String(request.getAttribute("upPolicy"))));
        upTask.setContainerType(ContainerTypeEnum.NO_CONTAINER);
        taskManager.addUpTask(upTask);
        uplogger.info("创建升级任务" + upTask.getTaskId() + "，发起人：" + upTask.getIp(), true);
        JSONObject res = successed("创建升级任务成功");
        res.put("taskId", upTask.getTaskId());
        return res;
    }
}
