package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;

/**
 * The database backup of a container upgrade is the customer's, confirmed at the database step
 * (CUSTOMER_VERIFY_DBBAK): the step records it and moves the progress on.
 */
public class DockerBakDBState extends DockerState {

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        upTask.setPercent(upTask.getPercent() + upTask.getPercentBase());
        uplogger.info("数据库已由客户备份并确认，任务：" + upTask.getTaskId(), true);
        return successed("数据库已由客户备份");
    }
}
