package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;

/**
 * The package (decrypted to its zip) goes to each server's machine: a server on the monitor's
 * machine takes it where it lies; another's robot is checked (which opens its up-process), asked
 * whether it holds the package already, and else sent it into its upload directory.
 */
public class TransferPackageState extends State {

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        UpPackageFile upg = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId")).getUpgradePackages().get(0);
        JSONObject decrypted = packageUtil.decryptUpg(upg);
        if (decrypted.getIntValue("status") != 1) {
            return decrypted;
        }
        File pg = new File(upg.getDecryptPgFullPath());
        return forEachServer(request, Status.TRANSFER_PACKAGE, (upTask, upProcess) -> {
            if (upProcess.getInMonitorMaster() == 1) {
                upProcess.setUploadDirPath(pg.getParent() + File.separator);
                return successed("补丁包已在本机");
            }
            JSONObject robotStatus = robot("checkRobotStatus", upTask, upProcess, new HashMap<>());
            if (robotStatus.getIntValue("status") != 1) {
                return robotStatus;
            }
            String uploadPackagePath = robotStatus.getString("uploadPackagePath");
            Map<String, Object> params = new HashMap<>();
            params.put("pgName", pg.getName());
            params.put("pgLength", pg.length());
            JSONObject exists = robot("checkPgExsit", upTask, upProcess, params);
            if (exists.getIntValue("status") != 1) {
                return exists;
            }
            if (!"1".equals(exists.getString("pgExsit"))) {
                JSONObject sent = JSON.parseObject(HttpClient.postUpdateSecurity(upProcess.getUpServerInfo().getMachineInfo().getIp(),
                        false, uploadPackagePath, Collections.singletonList(pg.getAbsolutePath())));
                if (sent.getIntValue("status") != 1) {
                    return failed("传输补丁包失败：" + sent.getString("message"));
                }
            }
            upProcess.setUploadDirPath(uploadPackagePath);
            return successed("传输补丁包成功");
        });
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return transferPackage(request);
    }
}
