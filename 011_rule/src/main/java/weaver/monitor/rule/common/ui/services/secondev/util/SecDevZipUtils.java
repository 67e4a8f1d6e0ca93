package weaver.monitor.rule.common.ui.services.secondev.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the secondev lib and classes folders into the archives pushed to the ecode share.
 */
public class SecDevZipUtils {

    /**
     * Writes files (folders with everything under them) into zipFile, their entries under
     * basePath ("" for the archive's root).
     */
    public static void zipFiles(File zipFile, String basePath, File[] files) throws IOException {
        File parent = zipFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (files != null) {
                for (File file : files) {
                    add(out, basePath, file);
                }
            }
        }
    }

    private static void add(ZipOutputStream out, String basePath, File file) throws IOException {
        String name = basePath.isEmpty() ? file.getName() : basePath + "/" + file.getName();
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, name, child);
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }
}
