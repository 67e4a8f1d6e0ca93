package weaver.monitor.robot.upgrade.microup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.robot.entity.Status;

/**
 * robot上的升级进程，key为serverId；升级任务在检查robot状态时建立，清理任务时移除
 */
public class UpProcessManager {

    public static final Map<String, UpProcess> upProcessMap = new ConcurrentHashMap<>();

    private static final UpProcessManager instance = new UpProcessManager();

    private UpProcessManager() {
    }

    public static UpProcessManager getInstance() {
        return instance;
    }

    public UpProcess createUpProcess(Map<String, String> params) {
        return new UpProcess(params.get("taskId"), Status.CHECK_ROBOT_STATUS);
    }

    /**
     * 移除该任务的全部升级进程
     */
    public void removeTask(String taskId) {
        upProcessMap.values().removeIf(upProcess -> taskId.equals(upProcess.getTaskId()));
    }
}
