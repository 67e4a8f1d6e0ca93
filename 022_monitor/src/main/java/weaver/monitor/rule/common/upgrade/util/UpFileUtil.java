package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;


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

    /**
     * Deletes the file or the directory with what it holds; quiet leaves a failure unlogged.
     */
    public static boolean deleteFileWithForce(String path, boolean quiet) {
        File file = new File(path);
        boolean deleted = !file.exists() || FileUtils.deleteQuietly(file);
        if (!deleted && !quiet) {
            org.apache.logging.log4j.LogManager.getLogger(UpFileUtil.class).warn("删除失败: " + path);
        }
        return deleted;
    }

    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }

    public static void copyDirectoryToDirectory(File source, File targetDir) throws IOException {
        FileUtils.copyDirectoryToDirectory(source, targetDir);
    }

    /**
     * Moves from to the path to (over nothing there yet).
     */
    public static void moveFileToDirectory(File source, File targetDir, boolean createDir) throws IOException {
        FileUtils.moveFileToDirectory(source, targetDir, createDir);
    }

    public static void moveDirectoryToDirectory(File source, File targetDir, boolean createDir) throws IOException {
        FileUtils.moveDirectoryToDirectory(source, targetDir, createDir);
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * Gives the path, and all below it, the mode (chmod -R); on Windows nothing is done.
     */
    public static void addRChmod(String path, String mode) {
        if (File.separatorChar == '/') {
            try {
                new ProcessBuilder("chmod", "-R", mode, path).inheritIO().start().waitFor();
            } catch (IOException e) {
                org.apache.logging.log4j.LogManager.getLogger(UpFileUtil.class).warn("chmod失败: " + path, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The paths of the files below dir (at any depth) whose names end with suffix (null: all).
     */
    public static List<String> getAllFilePath(String dir, String suffix) {
        return getAllFilePath(dir, suffix, true, false);
    }

    /**
     * The files in dir (with recursive at any depth) whose names end with suffix (null: all), as
     * paths or with onlyName as names; empty for no such directory.
     */
    public static List<String> getAllFilePath(String dir, String suffix, boolean recursive, boolean onlyName) {
        File directory = new File(dir);
        if (!directory.isDirectory()) {
            return new ArrayList<>();
        }
        Collection<File> files = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, recursive ? TrueFileFilter.INSTANCE : null);
        return files.stream().filter(f -> suffix == null || f.getName().endsWith(suffix))
                .map(f -> onlyName ? f.getName() : f.getAbsolutePath()).sorted().collect(Collectors.toList());
    }

    public static List<String> getAllFilePathUnderDirectory(String dir, boolean recursive) {
        return getAllFilePath(dir, null, recursive, false);
    }

    /**
     * The directories in dir, as names or (onlyName false) as paths.
     */
    public static List<String> getDirsNameUnderDirectory(String dir, boolean onlyName) {
        File[] dirs = new File(dir).listFiles(File::isDirectory);
        List<String> names = new ArrayList<>();
        if (dirs != null) {
            for (File d : dirs) {
                names.add(onlyName ? d.getName() : d.getAbsolutePath());
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * The file's lines, trimmed; with skipBlank without the empty ones; empty for no such file.
     */
    public static List<String> readTxtFileContent(String path, boolean skipBlank) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream().map(String::trim)
                .filter(line -> !skipBlank || !line.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Creates the file, empty, with its directories; an existing file stays.
     */
    public static boolean createNewFile(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        return file.createNewFile();
    }

    public static boolean createDirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The file's text (a JSON document), UTF-8.
     */
    public static String readJsonFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
