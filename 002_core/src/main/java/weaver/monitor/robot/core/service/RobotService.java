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
        return Arrays.stream(files).map(File::getName).max(RobotService::compareVersions).get();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.substring(1).split("\\D+");
        String[] y = b.substring(1).split("\\D+");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            String p = x[i].replaceFirst("^0+", "");
            String q = y[i].replaceFirst("^0+", "");
            int c = Integer.compare(p.length(), q.length());
            if (c == 0) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        int c = Integer.compare(x.length, y.length);
        return c != 0 ? c : a.compareTo(b);
    }
}
