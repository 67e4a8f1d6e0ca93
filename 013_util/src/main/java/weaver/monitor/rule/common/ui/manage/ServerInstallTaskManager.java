package weaver.monitor.rule.common.ui.manage;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.List;

import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.mapper.ServerInstallTaskMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The install tasks of server_install_task. Status 4 is a finished install, 5 a failed one; a
 * deleted task (deleted 1) is no longer looked at.
 */
public class ServerInstallTaskManager {

    private static final int FAILED = 5;

    private final ServerInstallTaskMapper serverInstallTaskMapper = SpringContextUtil.getBean(ServerInstallTaskMapper.class);

    private static class ServerInstallTaskManagerHolder {
        private static final ServerInstallTaskManager INSTANCE = new ServerInstallTaskManager();
    }

    public static ServerInstallTaskManager getInstance() {
        return ServerInstallTaskManagerHolder.INSTANCE;
    }

    /**
     * The task id of the finished install, null when there is none.
     */
    public String getSuccessTaskId() {
        List<String> taskIds = serverInstallTaskMapper.selectTaskIds();
        return taskIds.isEmpty() ? null : taskIds.get(0);
    }

    /**
     * The task id of the last failed install (the greatest id), null when there is none.
     */
    public String getLastFailedTaskId() {
        List<ServerInstallTask> tasks = serverInstallTaskMapper.selectList(query(FAILED).orderByDesc(ServerInstallTask::getId));
        return tasks.isEmpty() ? null : tasks.get(0).getTaskId();
    }

    public List<ServerInstallTask> queryByStatus(int status) {
        return serverInstallTaskMapper.selectList(query(status));
    }

    /**
     * The task of that id, null when there is none.
     */
    public ServerInstallTask queryByTid(String taskId) {
        List<ServerInstallTask> tasks = serverInstallTaskMapper.selectList(new LambdaQueryWrapper<ServerInstallTask>()
                .eq(ServerInstallTask::getTaskId, taskId).eq(ServerInstallTask::getDeleted, 0));
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public void updateTask(String taskId, int status) {
        serverInstallTaskMapper.update(null, new LambdaUpdateWrapper<ServerInstallTask>()
                .set(ServerInstallTask::getStatus, status).eq(ServerInstallTask::getTaskId, taskId));
    }

    /**
     * Marks the task deleted, e.g. an added install once its servers belong to the finished task.
     */
    public void deleteTask(String taskId) {
        serverInstallTaskMapper.update(null, new LambdaUpdateWrapper<ServerInstallTask>()
                .set(ServerInstallTask::getDeleted, 1).eq(ServerInstallTask::getTaskId, taskId));
    }

    private LambdaQueryWrapper<ServerInstallTask> query(int status) {
        return new LambdaQueryWrapper<ServerInstallTask>().eq(ServerInstallTask::getStatus, status).eq(ServerInstallTask::getDeleted, 0);
    }
}
