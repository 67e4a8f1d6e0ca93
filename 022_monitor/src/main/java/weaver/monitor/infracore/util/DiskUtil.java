package weaver.monitor.infracore.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Disk space in G (1024^3 bytes): what is free where a path lies, and what a path takes.
 */
public class DiskUtil {
    private static final double G = 1024d * 1024 * 1024;

    /**
     * The free space of the disk holding path (or its nearest existing parent).
     */
    public static Double getFreeDiskSpace(String path) {
        File file = new File(path).getAbsoluteFile();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0d : file.getUsableSpace() / G;
    }

    /**
     * The size of the file, or of all a directory holds.
     */
    public static Double getDiskCapacity(String path) {
        File file = new File(path);
        return file.exists() ? FileUtils.sizeOf(file) / G : 0d;
    }
}
