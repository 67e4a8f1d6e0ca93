package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Files on the monitor's machine for the rules; line reading and writeToFile come from the
 * monitor's FileUtil. Text is UTF-8.
 */
public class FileUtil extends weaver.monitor.util.FileUtil {

    private static final Logger logger = Logger.getLogger(FileUtil.class);

    /**
     * The file's lines in the charset; an unreadable file gives an empty list.
     */
    public static List<String> getLineContendByChart(File file, String charset) {
        return getLineContend(file, charset);
    }

    /**
     * The whole file as text; "" when it cannot be read.
     */
    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("读取文件失败: " + path, e);
            return "";
        }
    }

    /**
     * Replaces the file's content with the text, creating its directory; false when it fails.
     */
    public static boolean write(String path, String content) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            logger.error("写入文件失败: " + path, e);
            return false;
        }
    }

    /**
     * Separators become the platform's and repeated ones are merged.
     */
    public static String formatPath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace("\\", "/").replaceAll("/{2,}", "/").replace("/", File.separator);
    }

    /**
     * Writes the rows of the query on the monitor's database to filePath, one JSON object a line.
     */
    public static boolean writeDBToFile(String sql, Object[] params, String filePath) {
        try {
            List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(sql, params);
            return write(filePath, rows.stream().map(row -> JSON.toJSONStringWithDateFormat(row, "yyyy-MM-dd HH:mm:ss")).collect(Collectors.joining(System.lineSeparator())));
        } catch (Exception e) {
            logger.error("导出数据失败: " + filePath, e);
            return false;
        }
    }
}
