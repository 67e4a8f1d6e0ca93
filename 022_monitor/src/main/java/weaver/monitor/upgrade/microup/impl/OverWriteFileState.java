package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.FileOperation;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * The unzipped package's files of each server's project (ecology/&lt;project&gt;/) are copied over
 * its install directory (FileOperation; on another machine through its robot's file copy), and the
 * server is marked as upgrading. A server the package brings nothing for is left as it is and not
 * restarted.
 */
public class OverWriteFileState extends State {

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return forEachServer(request, Status.OVERWRITE_FILE, (upTask, upProcess) -> {
            UpServerInfo usi = upProcess.getUpServerInfo();
            String source = GCONSTUClient.getUnzipTempPath(usi.getServerId()) + "ecology" + File.separator + usi.getProjectName();
            String ip = usi.getMachineInfo().getIp();
            boolean master = upProcess.getInMonitorMaster() == 1;
            if (master ? !new File(source).isDirectory() : !RemoteFileUtil.exists(source, ip)) {
                upProcess.setNeedRestartServer(false);
                return successed("补丁包中没有该服务的文件，无需覆盖");
            }
            if (master) {
                new FileOperation(usi.getServerId()).copyDirectory(source, usi.getInstallPath(), upTask.webSocket, UpTask.targetPage);
            } else if (!RemoteFileUtil.copyDirectory(source, usi.getInstallPath(), ip)) {
                return failed("覆盖文件失败");
            }
            upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADING);
            new UpProcessRepositoryImpl().updateProcessStatus(usi.getServerId(), upTask.getTaskId(), UpProcess.ProcessStatusEnum.UPGRADING);
            return successed("覆盖文件成功");
        });
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return overwriteFile(request);
    }
}
