package weaver.monitor.rule.common.ui.services;

import java.util.List;
import java.util.Map;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;

/**
 * The standalone install: the single service E10 (or weaver-allinone) with its around services,
 * installed as the micro services are.
 */
public class InstallAloneService extends InstallMicroService {

    /** the around services of the standalone install, as InstallAroundService lists them */
    public List<Map<String, Object>> getAroundServiceList(String taskId) {
        return new InstallAroundService().getAroundServiceList(taskId);
    }

    /** the added services of a standalone install, installed and started */
    @Override
    public JsonResponse incrementInstall(String taskId) throws InterruptedException {
        JsonResponse response = autoInstall(taskId, 0, 0);
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("安装被中断");
        }
        return response;
    }

    /**
     * After services were split off the standalone install: the task's rows and SQL log move to
     * the finished task, and the task is removed.
     */
    public void SplitServerUpdateTaskId(String taskId) {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (successTaskId == null || successTaskId.equals(taskId)) {
            return;
        }
        ServerMachineManager.getInstance().updateTaskId(taskId, successTaskId);
        SqlFileLogInfoManager.getInstance().updateTaskId(taskId, successTaskId);
        ServerInstallTaskManager.getInstance().deleteTask(taskId);
        MicroServerManager.getInstance().deleteMicroServerByTid(taskId);
    }
}
