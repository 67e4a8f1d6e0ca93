package weaver.monitor.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * Removes the temp directories nginx leaves in the webapp root when it was started there with
 * the wrong prefix; the monitor's own files never have these names.
 */
public class DirtyFileUtils {

    private static final Logger logger = Logger.getLogger(DirtyFileUtils.class);

    private static final String[] NGINX_TEMP_DIRS = {"client_body_temp", "proxy_temp", "fastcgi_temp", "uwsgi_temp", "scgi_temp"};

    public static void clearDirtyDir() {
        for (String name : NGINX_TEMP_DIRS) {
            File dir = new File(RuntimeUtil.getWebAppRootPath(), name);
            if (dir.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(dir);
                    logger.info("已清理nginx残留目录: " + dir.getAbsolutePath());
                } catch (Exception e) {
                    logger.error("清理nginx残留目录失败: " + dir.getAbsolutePath(), e);
                }
            }
        }
    }
}
