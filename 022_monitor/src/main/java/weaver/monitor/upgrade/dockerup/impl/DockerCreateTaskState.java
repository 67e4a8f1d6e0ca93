package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.impl.CreateTaskState;

/**
 * Creates the container upgrade task as the micro-service chain creates its task (one at a time,
 * rehearsal, policy), marked as a container upgrade.
 */
public class DockerCreateTaskState extends DockerState {
    private final CreateTaskState createTaskState = new CreateTaskState();

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        JSONObject obj = createTaskState.createTask(request);
        if (obj.getIntValue("status") == 1) {
            taskManager.getUpTaskByTaskId(obj.getString("taskId")).setContainerType(ContainerTypeEnum.DOCKER);
        }
        return obj;
    }
}
