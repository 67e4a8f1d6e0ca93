package weaver.monitor.rule.common.upgrade.util;

import java.io.File;

/**
 * Files and paths of the upgrade centre.
 */
public class UpFileUtil {

    /**
     * The path with the system's separator and without doubled separators; a trailing separator
     * stays.
     */
    public static String formatPath(String path) {
        if (path == null) {
            return null;
        }
        String formatted = path.replace('\\', '/').replaceAll("/{2,}", "/");
        return File.separatorChar == '/' ? formatted : formatted.replace('/', File.separatorChar);
    }

    /**
     * The parent directory of path.
     */
    public static String getParentPath(String path) {
        return new File(path).getAbsoluteFile().getParent();
    }

    /**
     * The path with forward slashes and without doubled ones, as on the Linux machines.
     */
    public static String formatLinuxPath(String path) {
        return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
