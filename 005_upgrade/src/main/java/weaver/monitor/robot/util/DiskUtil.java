package weaver.monitor.robot.util;

import java.io.File;

/**
 * 磁盘空间
 */
public class DiskUtil {

    /**
     * 路径所在磁盘的可用空间（G，两位小数）；路径不存在时取最近的已存在上级目录
     */
    public static Double getFreeDiskSpace(String path) {
        File f = new File(Util.null2String(path)).getAbsoluteFile();
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        if (f == null) {
            return 0D;
        }
        return Math.round(f.getUsableSpace() * 100.0 / (1024L * 1024 * 1024)) / 100.0;
    }
}
