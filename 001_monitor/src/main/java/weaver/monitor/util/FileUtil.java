package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.log.Logger;

/**
 * Line based file reading and writing.
 */
public class FileUtil {

    private static final Logger logger = Logger.getLogger(FileUtil.class);

    /**
     * The file's lines in the given charset; an unreadable file gives an empty list.
     */
    public static List<String> getLineContend(File file, String charset) {
        try {
            return new ArrayList<>(Files.readAllLines(file.toPath(), Charset.forName(charset)));
        } catch (IOException e) {
            logger.error("读取文件失败: " + file.getAbsolutePath(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the file's content with the lines, as UTF-8.
     */
    public static void writeToFile(String filePath, List<String> lines) throws IOException {
        Files.write(new File(filePath).toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Lets everyone read the file, and its owner write and run it (mode 755).
     */
    public static void power(File file) {
        file.setReadable(true, false);
        file.setExecutable(true, false);
        file.setWritable(true, true);
    }

    /**
     * Copies source over target (its directory is created) through file channels.
     */
    public static boolean copyFileUsingFileChannels(String source, String target) {
        File targetFile = new File(target);
        if (targetFile.getParentFile() != null) {
            targetFile.getParentFile().mkdirs();
        }
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(targetFile).getChannel()) {
            long position = 0;
            long size = in.size();
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
            return true;
        } catch (IOException e) {
            logger.error("复制文件失败: " + source + " -> " + target, e);
            return false;
        }
    }
}
