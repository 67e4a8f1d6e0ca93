package weaver.monitor.infracore.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

/**
 * Zips with zip4j.
 */
public class Zip4jUtil {

    /**
     * Zips what the folder holds (not the folder itself) into zipPath, over an older zip.
     */
    public static void zipFolder(String folder, String zipPath) throws Exception {
        File zip = new File(zipPath);
        if (zip.exists() && !zip.delete()) {
            throw new IllegalStateException("无法删除旧的压缩包: " + zipPath);
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            File[] files = new File(folder).listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    zipFile.addFolder(file, new ZipParameters());
                } else {
                    zipFile.addFile(file, new ZipParameters());
                }
            }
        }
    }
}
