package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * The last work of a container upgrade: the packages transferred into the work directory, the
 * services' unzip directories and the task's scripts are removed.
 */
public class DockerLastWorkState extends DockerState {

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        upTask.setCurrentOperation("收尾工作");
        try {
            for (UpPackageFile upg : upTask.getUpgradePackages()) {
                UpFileUtil.deleteFileWithForce(DockerTransferPackageState.transferred(upg).getPath(), true);
            }
            for (String serverId : upTask.getAllSelectServerIds()) {
                UpFileUtil.deleteFileWithForce(GCONSTUClient.getUnzipTempPath(serverId), true);
            }
            UpFileUtil.deleteFileWithForce(GCONSTUClient.sqlExecuteRootPath + taskId, true);
        } catch (Exception e) {
            return failed("收尾工作失败：" + e.getMessage());
        }
        upTask.setPercent(100);
        return successed("收尾工作完成");
    }
}
