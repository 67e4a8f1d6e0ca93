package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * Step logs of the platform's operations (install, migration, scans...): each mark writes its own
 * file package/logs/&lt;mark&gt;.log of the monitor's root; lines without a mark go to install.log.
 */
public class LogUtil {
    private static final Logger logger = Logger.getLogger(LogUtil.class);
    private static final String DEFAULT_MARK = "install";

    public static void writeLog(String msg) {
        writeLog(DEFAULT_MARK, "", msg);
    }

    public static void writeLog(String mark, String title, String msg) {
        writeLog(mark, title, msg, 0);
    }

    /**
     * With keepLines above 0 the file keeps only its last keepLines lines.
     */
    public static void writeLog(String mark, String title, String msg, int keepLines) {
        logger.info("[" + mark + "] " + title + msg);
        append(mark, title + msg, keepLines);
    }

    public static void writeErrorLog(String msg, Throwable e) {
        writeErrorLog(DEFAULT_MARK, msg, e);
    }

    public static void writeErrorLog(String mark, String msg, Throwable e) {
        logger.error("[" + mark + "] " + msg, e);
        StringWriter trace = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(trace));
        }
        append(mark, msg + System.lineSeparator() + trace, 0);
    }

    private static synchronized void append(String mark, String text, int keepLines) {
        File file = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "logs", mark + ".log");
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text;
        try {
            FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), Collections.singletonList(line), true);
            if (keepLines > 0) {
                List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
                if (lines.size() > keepLines) {
                    FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), lines.subList(lines.size() - keepLines, lines.size()));
                }
            }
        } catch (Exception ex) {
            logger.error("写日志文件失败: " + file.getAbsolutePath(), ex);
        }
    }
}
