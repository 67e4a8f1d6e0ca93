/*
 * Captures one batch snapshot of per-thread top output on non-Windows hosts, trims it to a
 * configured number of thread rows, and pushes it with a timestamp in seconds to the server
 * through SendMsgProcessor. collectAndPush drives the flow, getMaxTaskLines supplies the limit,
 * and limitTaskLines, using isTaskLine, does the trimming; both public helpers can also be called
 * on their own.
 */
package weaver.monitor.robot.core.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

/**
 * top -H 命令采集上报工具。
 * 通过 monitor.log.toph.maxLines 配置最大保留行数（默认 {@link #DEFAULT_MAX_TASK_LINES}）。
 */
public class TopHCollectUtil {

    private static final Logger logger = LogManager.getLogger(TopHCollectUtil.class);

    /** 配置键：top -H 内容保留的最大线程（task）行数 */
    public static final String TOPH_MAX_LINES_KEY = "monitor.log.toph.maxLines";

    /** 默认最大保留行数 100，可通过配置覆盖 */
    public static final int DEFAULT_MAX_TASK_LINES = 100;

    /**
     * 采集 top -H 全量信息并推送到服务端
     */
    public static void collectAndPush() {
        // windows 判断系统，top 命令需要 linux
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        // 开关
        if ("0".equals(UtilProperties.getInstance().get("monitor.log.toph", "1"))) {
            return;
        }

        int maxTaskLines = getMaxTaskLines();
        try {
            // -b gives plain batch output, -H lists threads rather than processes and -n 1 takes a
            // single iteration so the command ends by itself; the shell call is allowed 60000 ms.
            List<String> cmds = new ArrayList<>();
            cmds.add("top");
            cmds.add("-b");
            cmds.add("-H");
            cmds.add("-n");
            cmds.add("1");
            String out = UtilShell.getInstance().doLinuxShell(cmds, null, System.lineSeparator(), 60000L, "topH", "utf-8");
            // Empty or whitespace-only output is dropped without sending anything.
            if (out == null || out.trim().isEmpty()) {
                return;
            }
            out = limitTaskLines(out, maxTaskLines);
            JSONObject data = new JSONObject();
            // time is in epoch seconds, not milliseconds.
            data.put("time", System.currentTimeMillis() / 1000L);
            data.put("content", out);
            SendMsgProcessor.getInstance().sendDataToServer("server", "TopHCollectHandler", data);
        } catch (Exception e) {
            logger.error("采集 top -H 日志异常: ", e);
        }
    }

    /**
     * 保留前 maxTaskLines 条线程（task）记录，其后的内容丢弃，并追加截断提示。
     * @param out         原始输出
     * @param maxTaskLines 最大保留线程数；<=0 时不限制，直接返回原文
     */
    public static String limitTaskLines(String out, int maxTaskLines) {
        if (out == null || out.isEmpty() || maxTaskLines <= 0) {
            return out;
        }
        // The -1 limit keeps trailing empty strings, and every kept line is rejoined with the
        // platform separator, so CRLF input comes back with the local line ending.
        String[] lines = out.split("\\r?\\n", -1);
        StringBuilder sb = new StringBuilder();
        int taskLines = 0;
        boolean truncated = false;
        for (String line : lines) {
            // Only thread rows count toward the limit; header and blank lines before the cut are
            // kept. With a limit of 2 and rows A, B, C after the header, A and B are kept, C sets
            // truncated and stops the loop, dropping C and everything after it, and the notice
            // reports 2.
            if (isTaskLine(line)) {
                if (taskLines >= maxTaskLines) {
                    truncated = true;
                    break;
                }
                taskLines++;
            }
            sb.append(line).append(System.lineSeparator());
        }
        if (truncated) {
            sb.append("... 仅保留前 ").append(taskLines)
                    .append(" 条线程记录（配置 ").append(TOPH_MAX_LINES_KEY)
                    .append(" 可调整）").append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * 判断是否为 top -H 的 task 线程记录：非空行且以数字（PID）开头（如 8488、123456）。
     */
    private static boolean isTaskLine(String line) {
        if (line == null) {
            return false;
        }
        String trim = line.trim();
        if (trim.isEmpty()) {
            return false;
        }
        // A line counts when its first non-blank character is an ASCII digit, the PID; lines
        // starting with a letter, such as a heading beginning with PID, do not.
        char c = trim.charAt(0);
        return c >= '0' && c <= '9';
    }

    /**
     * 读取配置 monitor.log.toph.maxLines；未配置、非法、或非正数时使用 {@link #DEFAULT_MAX_TASK_LINES}。
     */
    public static int getMaxTaskLines() {
        try {
            Object conf = UtilProperties.getInstance().get(TOPH_MAX_LINES_KEY);
            String val = conf == null ? null : String.valueOf(conf);
            // The \d+ check rejects signs, decimals and blank values; 0 passes it but is caught by
            // the next check.
            if (val == null || !val.trim().matches("\\d+")) {
                return DEFAULT_MAX_TASK_LINES;
            }
            int n = Integer.parseInt(val.trim());
            if (n <= 0) {
                return DEFAULT_MAX_TASK_LINES;
            }
            return n;
        } catch (Exception e) {
            logger.error("读取 " + TOPH_MAX_LINES_KEY + " 配置异常，使用默认值", e);
            return DEFAULT_MAX_TASK_LINES;
        }
    }
}
