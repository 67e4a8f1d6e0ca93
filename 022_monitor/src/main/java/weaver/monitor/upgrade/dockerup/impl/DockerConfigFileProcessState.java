package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * The packages' config folders (ecology/public/config/&lt;service name&gt;/) are put in the upgrade
 * centre's public/config/ and each written over the services of its name (ConfigProcess); a
 * folder done moves to public/configed/.
 */
public class DockerConfigFileProcessState extends DockerState {

    @Override
    public JSONObject configFileProcess(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        upTask.setCurrentOperation("处理配置文件");
        File configDir = new File(GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "config");
        File configedDir = new File(GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed");
        try {
            for (UpPackageFile upg : upTask.getUpgradePackages()) {
                DockerTransferPackageState.extract(upg, "ecology/public/config/", configDir);
            }
            File[] folders = configDir.listFiles(File::isDirectory);
            for (File folder : folders == null ? new File[0] : folders) {
                JSONObject res = ConfigProcess.getInstance().upgrade(folder.getAbsolutePath());
                if (res.getIntValue("status") != 1) {
                    return failed(res.getString("message"));
                }
                UpFileUtil.deleteFileWithForce(new File(configedDir, folder.getName()).getPath(), true);
                UpFileUtil.moveDirectoryToDirectory(folder, configedDir, true);
                uplogger.info(res.getString("message"), true);
            }
        } catch (Exception e) {
            return failed("处理配置文件失败：" + e.getMessage());
        }
        upTask.setPercent(upTask.getPercent() + upTask.getPercentBase());
        return successed("处理配置文件成功");
    }
}
