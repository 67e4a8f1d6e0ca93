package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * Writes the unzipped package files of each service of the running batch (ecology/&lt;project&gt;/
 * of its unzip directory) over its install path, from which the image step then makes its image;
 * the service counts as upgrading from here.
 */
public class DockerOverWriteFileState extends DockerState {
    private static final DockerOverWriteFileState instance = new DockerOverWriteFileState();

    private DockerOverWriteFileState() {
    }

    public static DockerOverWriteFileState getInstance() {
        return instance;
    }

    @Override
    public synchronized JSONObject overwriteFile(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        upTask.setCurrentOperation("覆盖文件");
        for (String serverId : upTask.getRunningSelectServerIds()) {
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            UpServerInfo usi = upProcess.getUpServerInfo();
            try {
                File source = new File(GCONSTUClient.getUnzipTempPath(serverId) + "ecology" + File.separator + usi.getProjectName());
                if (source.isDirectory()) {
                    FileUtils.copyDirectory(source, new File(usi.getInstallPath()));
                    uplogger.info("已覆盖文件：" + usi.getServerName(), true);
                }
                upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADING);
                new UpProcessRepositoryImpl().updateProcessStatus(serverId, taskId, UpProcess.ProcessStatusEnum.UPGRADING);
            } catch (Exception e) {
                return failed(usi.getServerName() + "覆盖文件失败：" + e.getMessage());
            }
        }
        upTask.setPercent(upTask.getPercent() + upTask.getPercentBase());
        return successed("覆盖文件成功");
    }
}
