package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

/**
 * The packages of the task: an upload (multipart, each file part) is written into the upload
 * directory and taken in as a history package (UpPackageFileUtil.uploadPackageHandler), as is a
 * package put there before (fileName); then the chosen packages (pgCodes, comma-separated) join
 * the task.
 */
public class UploadPackageState extends State {
    private final UpPackageFileRepository upPackageFileRepository = new UpPackageFileRepositoryImpl();

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        try {
            JSONObject res = null;
            String contentType = Util.null2String(request.getContentType());
            if (contentType.startsWith("multipart/")) {
                for (Part part : request.getParts()) {
                    String fileName = part.getSubmittedFileName();
                    if (Util.isBlank(fileName)) {
                        continue;
                    }
                    fileName = new File(fileName).getName();
                    new File(GCONSTUClient.uploadPackage_master).mkdirs();
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, new File(GCONSTUClient.uploadPackage_master, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    res = packageUtil.uploadPackageHandler(fileName);
                    if (res.getIntValue("status") != 1) {
                        return res;
                    }
                }
            } else if (!Util.isBlank(Util.null2String(request.getAttribute("fileName")))) {
                res = packageUtil.uploadPackageHandler(Util.null2String(request.getAttribute("fileName")));
            }
            return res == null ? failed("未上传补丁包!") : res;
        } catch (Exception e) {
            return failed("上传补丁包失败!" + e.getMessage());
        }
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        String pgCodes = Util.null2String(request.getAttribute("pgCodes"));
        if (Util.isBlank(pgCodes)) {
            return failed("请选择补丁包!");
        }
        upTask.getUpgradePackages().clear();
        for (String pgCode : pgCodes.split(",")) {
            UpPackageFile upg = upPackageFileRepository.getByPgCode(pgCode.trim());
            if (upg == null) {
                return failed("未找到补丁包：" + pgCode);
            }
            upTask.getUpgradePackages().add(upg);
        }
        taskManager.saveUpTask(upTask);
        return successed("已选择补丁包");
    }
}
