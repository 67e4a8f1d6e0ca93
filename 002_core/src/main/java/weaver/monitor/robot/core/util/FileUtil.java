package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;

/**
 * Hutool's FileUtil plus the robot's own file helpers. Text is UTF-8 unless a charset is given.
 */
public class FileUtil extends cn.hutool.core.io.FileUtil {

    public static String read(String path) {
        return readString(new File(path), StandardCharsets.UTF_8);
    }

    public static void write(String path, String content) {
        writeString(content, new File(path), StandardCharsets.UTF_8);
    }

    public static String getContend(File file, String charset) {
        return readString(file, Charset.forName(charset));
    }

    /**
     * The file's lines; a null charset means UTF-8.
     */
    public static List<String> getLineContend(File file, String charset) {
        return readLines(file, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
    }

    public static List<String> getLineContendByChart(File file, String charset) {
        return getLineContend(file, charset);
    }

    /**
     * Writes the entries as lines, replacing the file.
     */
    public static void writeToFile(String filePath, List<String> lines) throws IOException {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Like writeToFile, in the given charset, and the file keeps its POSIX permissions.
     */
    public static void writeToFilePreservePermissions(String filePath, String charset, List<String> lines) throws IOException {
        File file = new File(filePath);
        boolean posix = file.exists() && FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
        Set<PosixFilePermission> permissions = posix ? Files.getPosixFilePermissions(file.toPath()) : null;
        Files.write(file.toPath(), lines, Charset.forName(charset));
        if (posix) {
            Files.setPosixFilePermissions(file.toPath(), permissions);
        }
    }

    /**
     * Copies src to dest through file channels, creating dest's directory; false on failure.
     */
    public static boolean copyFileUsingFileChannels(String src, String dest) {
        File destFile = new File(dest);
        if (destFile.getParentFile() != null) {
            destFile.getParentFile().mkdirs();
        }
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(destFile).getChannel()) {
            long position = 0;
            long size = in.size();
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Grants rwxr-xr-x (755); a no-op where the file system has no POSIX permissions.
     */
    public static void power(File file) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        }
    }
}
