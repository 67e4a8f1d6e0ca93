package weaver.monitor.util;

import java.io.File;
import java.io.IOException;

/**
 * 文件复制：目录整体复制，文件复制到目标文件
 */
public class FileUtils {

    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            org.apache.commons.io.FileUtils.copyDirectory(source, target);
        } else {
            org.apache.commons.io.FileUtils.copyFile(source, target);
        }
    }
}
