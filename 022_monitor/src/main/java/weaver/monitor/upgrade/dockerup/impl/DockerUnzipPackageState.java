package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Unzips (the unzip command, else Java) the transferred packages for each service of the running batch into the service's unzip
 * directory (versionupgrade/unziptemp/ under its install path, emptied first), where the backup,
 * overwrite and image steps find ecology/&lt;project&gt;/.
 */
public class DockerUnzipPackageState extends DockerState {

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        upTask.setCurrentOperation("解压补丁包");
        for (String serverId : upTask.getRunningSelectServerIds()) {
            UpServerInfo usi = upTask.getUpProcessById(serverId).getUpServerInfo();
            try {
                String unzipTempPath = GCONSTUClient.getUnzipTempPath(serverId);
                UpFileUtil.deleteFileWithForce(unzipTempPath, true);
                new File(unzipTempPath).mkdirs();
                for (UpPackageFile upg : upTask.getUpgradePackages()) {
                    File zip = DockerTransferPackageState.transferred(upg);
                    try {
                        ZipLinuxUtil.unzip(zip.getAbsolutePath(), unzipTempPath);
                    } catch (Exception e) {
                        // as the check-code step does: the command line unzip failing, Java unzips
                        uplogger.info("命令解压失败，改用java解压：" + e.getMessage(), true);
                        ZipUtils.unzip(zip, unzipTempPath);
                    }
                }
            } catch (Exception e) {
                return failed(usi.getServerName() + "解压补丁包失败：" + e.getMessage());
            }
            uplogger.info("已解压补丁包：" + usi.getServerName(), true);
        }
        upTask.setPercent(upTask.getPercent() + upTask.getPercentBase());
        return successed("解压补丁包成功");
    }
}
