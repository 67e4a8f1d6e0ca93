package weaver.monitor.rule.common.util;

import java.io.File;

/**
 * Disk space on the monitor's machine.
 */
public class DiskUtil {

    /**
     * Usable space of the path's disk in GB, two decimals; a missing path is measured at its
     * nearest existing parent.
     */
    public static Double getFreeDiskSpace(String path) {
        File f = new File(path == null ? "" : path).getAbsoluteFile();
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        if (f == null) {
            return 0D;
        }
        return Math.round(f.getUsableSpace() * 100.0 / (1024L * 1024 * 1024)) / 100.0;
    }
}
