package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * The package transferred to each server's machine is unzipped into the server's unzip directory
 * (ecology/&lt;project&gt;/… under GCONSTUClient.getUnzipTempPath), which the backup and the
 * overwrite read; on another machine by its robot (UNZIP_PACKAGE).
 */
public class UnzipPackageState extends State {

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return forEachServer(request, Status.UNZIP_PACKAGE, (upTask, upProcess) -> {
            String unzipTempPath = GCONSTUClient.getUnzipTempPath(upProcess.getUpServerInfo().getServerId());
            String pgPath = upProcess.getUploadDirPath() + new File(upTask.getUpgradePackages().get(0).getDecryptPgFullPath()).getName();
            if (upProcess.getInMonitorMaster() != 1) {
                Map<String, Object> params = new HashMap<>();
                params.put("pgPath", pgPath);
                params.put("unzipTempPath", unzipTempPath);
                return robot(Status.UNZIP_PACKAGE.getKey(), upTask, upProcess, params);
            }
            UpFileUtil.deleteFileWithForce(unzipTempPath, true);
            try (ZipFile zip = new ZipFile(pgPath)) {
                zip.extractAll(unzipTempPath);
            }
            return successed("解压补丁包成功");
        });
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return unzipPackage(request);
    }
}
