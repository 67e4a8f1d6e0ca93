package weaver.monitor.robot.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 文件复制与删除
 */
public class FileManage {

    /**
     * 复制文件或目录到目标路径，目标的上级目录不存在时会创建
     */
    public static void copy(String fromFile, String toFile) throws IOException {
        File from = new File(fromFile);
        if (from.isDirectory()) {
            FileUtils.copyDirectory(from, new File(toFile));
        } else {
            FileUtils.copyFile(from, new File(toFile));
        }
    }

    public static boolean DeleteFile(String filePath) {
        return FileUtils.deleteQuietly(new File(filePath));
    }
}
