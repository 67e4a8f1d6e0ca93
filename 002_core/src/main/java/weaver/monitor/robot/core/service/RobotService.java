package weaver.monitor.robot.core.service;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.robot.core.util.RuntimeUtil;

@Service
public class RobotService {

    private static final Logger logger = LogManager.getLogger(RobotService.class);

    /**
     * Saves the uploaded package (request attribute "file") into &lt;robot home&gt;/upgrade and
     * tells how it went.
     */
    public String updatePackage(HttpServletRequest request) {
        MultipartFile file = (MultipartFile) request.getAttribute("file");
        File dir = new File(RuntimeUtil.getAppPath(), "upgrade");
        File dest = new File(dir, new File(file.getOriginalFilename()).getName());
        try {
            dir.mkdirs();
            file.transferTo(dest);
            logger.info("upload package {}", dest.getAbsolutePath());
            return "success";
        } catch (Exception e) {
            logger.error("upload package error", e);
            return "failed: " + e.getMessage();
        }
    }

    /**
     * The version the install carries as the name of a file conf/version/V...; "" when there is
     * none.
     */
    public String getVersion() {
        File[] files = new File(RuntimeUtil.getAppConfPath(), "version").listFiles((dir, name) -> name.startsWith("V"));
        if (files == null || files.length == 0) {
            return "";
        }
        return Arrays.stream(files).map(File::getName).max(Comparator.naturalOrder()).get();
    }
}
