package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * Brings the task's packages, decrypted, into the container chain's work directory (dockertemp):
 * the container services' files lie on the monitor's machine, where the later steps unzip them.
 */
public class DockerTransferPackageState extends DockerState {

    /** where a package of the task lies once transferred */
    static File transferred(UpPackageFile upg) {
        return new File(GCONSTUClient.dockerTemp + upg.getPgCode() + ".zip");
    }

    /**
     * Writes the files of the transferred package under prefix (e.g. ecology/public/config/) into
     * targetDir, keeping their paths below prefix; the files written, by name.
     */
    static List<File> extract(UpPackageFile upg, String prefix, File targetDir) throws Exception {
        List<File> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(transferred(upg))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.isDirectory() || !entry.getName().startsWith(prefix) || entry.getName().contains("..")) {
                    continue;
                }
                File target = new File(targetDir, entry.getName().substring(prefix.length()));
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                files.add(target);
            }
        }
        files.sort(null);
        return files;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        for (UpPackageFile upg : upTask.getUpgradePackages()) {
            JSONObject decrypted = packageUtil.decryptUpg(upg);
            if (decrypted.getIntValue("status") != 1) {
                return decrypted;
            }
            try {
                UpFileUtil.copyFile(new File(upg.getDecryptPgFullPath()), transferred(upg));
            } catch (Exception e) {
                return failed("传输补丁包" + upg.getPgFileName() + "失败：" + e.getMessage());
            }
            uplogger.info("已传输补丁包：" + upg.getPgFileName(), true);
        }
        return successed("传输补丁包成功");
    }
}
