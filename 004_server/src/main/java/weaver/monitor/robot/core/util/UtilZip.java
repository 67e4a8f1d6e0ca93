package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.ZipFile;

/**
 * Zip and unzip of directories for the robot's file actions.
 */
public class UtilZip {

    /**
     * Zips a file or directory; with keepDirStructure the directory itself is the top entry,
     * otherwise only its content is stored.
     */
    public static void toZip(String srcPath, String zipPath, boolean keepDirStructure) throws IOException {
        File src = new File(srcPath);
        File target = new File(zipPath);
        if (target.exists() && target.length() == 0) {
            target.delete();
        }
        try (ZipFile zipFile = new ZipFile(target)) {
            if (src.isFile()) {
                zipFile.addFile(src);
            } else if (keepDirStructure) {
                zipFile.addFolder(src);
            } else {
                File[] children = src.listFiles();
                if (children == null) {
                    return;
                }
                for (File child : children) {
                    if (child.isDirectory()) {
                        zipFile.addFolder(child);
                    } else {
                        zipFile.addFile(child);
                    }
                }
            }
        }
    }

    public static void unzip(String srcPath, String destPath) throws IOException {
        try (ZipFile zipFile = new ZipFile(srcPath)) {
            zipFile.extractAll(destPath);
        }
    }

    /**
     * Extracts with the JDK's own zip support.
     */
    public static void unzipFileNatively(File zip, File dest) throws IOException {
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
