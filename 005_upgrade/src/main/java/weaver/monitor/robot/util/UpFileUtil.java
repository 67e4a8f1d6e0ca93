package weaver.monitor.robot.util;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.robot.core.util.FileUtils;

/**
 * 升级用的文件工具，复制、移动沿用FileUtils
 */
public class UpFileUtil extends FileUtils {

    /**
     * 分隔符统一为/，并合并连续的/
     */
    public static String formatLinuxPath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace("\\", "/").replaceAll("/{2,}", "/");
    }

    /**
     * 删除文件或整个目录；throwOnFail为false时删除失败不抛异常
     */
    public static void deleteFileWithForce(String path, boolean throwOnFail) throws IOException {
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        try {
            forceDelete(f);
        } catch (IOException e) {
            if (throwOnFail) {
                throw e;
            }
        }
    }

    /**
     * 目录下（含子目录）路径以fileType结尾的文件，fileType为null时取全部文件
     *
     * @param ignoreCase 比较fileType时忽略大小写
     * @param justName   只返回文件名，否则返回/分隔的绝对路径
     */
    public static List<String> getAllFilePath(String dir, String fileType, boolean ignoreCase, boolean justName) {
        List<String> rs = new ArrayList<>();
        File root = new File(dir);
        if (!root.isDirectory()) {
            return rs;
        }
        for (File f : listFiles(root, null, true)) {
            String path = formatLinuxPath(f.getAbsolutePath());
            if (fileType == null || (ignoreCase ? path.toLowerCase().endsWith(fileType.toLowerCase()) : path.endsWith(fileType))) {
                rs.add(justName ? f.getName() : path);
            }
        }
        return rs;
    }

    /**
     * 目录下一层的子目录
     *
     * @param justName 只返回目录名，否则返回/分隔的绝对路径
     */
    public static List<String> getDirsNameUnderDirectory(String dir, boolean justName) {
        List<String> rs = new ArrayList<>();
        File[] dirs = new File(dir).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                rs.add(justName ? d.getName() : formatLinuxPath(d.getAbsolutePath()));
            }
        }
        return rs;
    }

    /**
     * 按UTF-8读取文本的各行
     *
     * @param ignoreBlank 去掉首尾空白并跳过空行
     */
    public static List<String> readTxtFileContent(String filePath, boolean ignoreBlank) {
        List<String> rs = new ArrayList<>();
        for (String line : FileUtil.readUtf8Lines(filePath)) {
            if (ignoreBlank) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
            }
            rs.add(line);
        }
        return rs;
    }
}
