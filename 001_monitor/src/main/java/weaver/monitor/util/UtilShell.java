package weaver.monitor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.process.WatchProcessThread;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Runs shell commands on the monitor's machine and returns what they print. Every process is
 * watched by WatchProcessThread and killed when it outlives its time limit.
 */
public class UtilShell {

    private static final Logger logger = Logger.getLogger(UtilShell.class);

    private static final UtilShell INSTANCE = new UtilShell();

    private UtilShell() {
    }

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    /**
     * Runs cmds (a leading "sh" becomes "bash") in director and joins the output lines with
     * lineSeparator. Returns null when the process cannot be run.
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark) {
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        ProcessBuilder builder = new ProcessBuilder(cmds);
        if (director != null) {
            builder.directory(director);
        }
        builder.redirectErrorStream(true);
        try {
            return run(builder, lineSeparator, overTime, mark);
        } catch (Exception e) {
            logger.error("执行linuxShell error " + cmds, e);
            return null;
        }
    }

    /**
     * Runs one command line (a script path, for example) through "bash -c" in director.
     */
    public String doLinuxShell(String cmd, File director, String lineSeparator, long overTime, String mark) {
        return doLinuxShell(new ArrayList<>(Arrays.asList("bash", "-c", cmd)), director, lineSeparator, overTime, mark);
    }

    /**
     * Runs one command line through bash with the default time limit.
     */
    public String doLinuxShell_java(String cmd, String mark) {
        return doLinuxShellByJava(cmd, 0L, null, mark);
    }

    public static String doLinuxShellByJava(String cmd) {
        return doLinuxShellByJava(cmd, 0L, null, null);
    }

    public static String doLinuxShellByJava(String cmd, long overTime) {
        return doLinuxShellByJava(cmd, overTime, null, null);
    }

    /**
     * Runs one command line through "bash -c" in director (the working directory when null).
     * overTime -1 means no limit, any other value of 0 or less WatchProcessThread's default limit;
     * output lines are joined with "\n". Returns null when the process cannot be run.
     */
    public static String doLinuxShellByJava(String cmd, long overTime, File director, String mark) {
        List<String> cmds = new ArrayList<>();
        cmds.add("bash");
        cmds.add("-c");
        cmds.add(cmd);
        ProcessBuilder builder = new ProcessBuilder(cmds);
        if (director != null) {
            builder.directory(director);
        }
        builder.redirectErrorStream(true);
        try {
            return run(builder, "\n", overTime, mark == null ? cmd : mark);
        } catch (Exception e) {
            logger.error("执行linuxShell error " + cmd, e);
            return null;
        }
    }

    private static String run(ProcessBuilder builder, String lineSeparator, long overTime, String mark) throws Exception {
        Process p = builder.start();
        try {
            WatchProcessThread.watch(p, overTime, mark);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append(lineSeparator == null ? "" : lineSeparator);
                }
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", builder.command());
            }
            return sb.toString();
        } finally {
            p.destroy();
        }
    }

    /**
     * Windows only (null elsewhere): runs cmds in director, reads their output in charset (e.g. GBK)
     * and joins the lines with lineSeparator. Returns null when the process cannot be run.
     */
    public String doWindowsCmd(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        ProcessBuilder builder = new ProcessBuilder(cmds).redirectErrorStream(true);
        if (director != null) {
            builder.directory(director);
        }
        try {
            Process p = builder.start();
            try {
                WatchProcessThread.watch(p, overTime, mark);
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName(charset)))) {
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        sb.append(line).append(lineSeparator);
                    }
                }
                return sb.toString();
            } finally {
                p.destroy();
            }
        } catch (Exception e) {
            logger.error("执行WindowsCmd error " + cmds, e);
            return null;
        }
    }

    /**
     * Runs shell split at white space in director (at most 30 minutes) and, when targetPage is
     * given, shows its output on that page.
     */
    public String doLinuxShellScrollByStrings(String shell, File director, String targetPage) {
        String output = doLinuxShell(new ArrayList<>(Arrays.asList(shell.trim().split("\\s+"))), director, System.lineSeparator(), 1000 * 60 * 30, null);
        if (targetPage != null && !targetPage.isEmpty() && output != null) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, output);
        }
        return output;
    }
}
