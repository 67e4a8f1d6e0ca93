package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Frees Windows file handles that keep a directory from being renamed, with the Sysinternals
 * handle tool kept in the robot's tools directory.
 */
public class WindowsHandleUtil {

    private static final Logger logger = LogManager.getLogger(WindowsHandleUtil.class.getName());

    /**
     * handle.exe output line: "java.exe  pid: 1234  type: File  1A4: D:\tomcat\lib\a.jar".
     */
    private static final Pattern HANDLE_LINE = Pattern.compile("pid:\\s*(\\d+)\\s+type:\\s*\\S+\\s+([0-9A-Fa-f]+):");

    /**
     * Closes every handle that a process holds under dirPath; false when the tool is missing or
     * a handle could not be closed.
     */
    public static boolean forceReleaseDirectory(String dirPath) throws IOException, InterruptedException {
        File handleExe = new File(RuntimeUtil.getAppPath(), "tools" + File.separator + "handle.exe");
        if (!handleExe.exists()) {
            logger.warn("handle tool not found : {}", handleExe.getAbsolutePath());
            return false;
        }
        List<String> lines = run(handleExe.getAbsolutePath(), "-accepteula", "-nobanner", dirPath);
        boolean released = true;
        for (String line : lines) {
            Matcher matcher = HANDLE_LINE.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            List<String> out = run(handleExe.getAbsolutePath(), "-accepteula", "-nobanner", "-c", matcher.group(2), "-p", matcher.group(1), "-y");
            logger.info("close handle {} of pid {} : {}", matcher.group(2), matcher.group(1), out);
            if (out.stream().noneMatch(l -> l.toLowerCase().contains("closed"))) {
                released = false;
            }
        }
        return released;
    }

    /**
     * Moves sourcePath to targetPath; after a failed try the handles under sourcePath are
     * released and the move is tried again, up to maxRetries tries in all.
     */
    public static void safeRenameDirectory(String sourcePath, String targetPath, int maxRetries) throws Exception {
        Exception last = null;
        for (int i = 1; i <= maxRetries; i++) {
            try {
                Files.move(Paths.get(sourcePath), Paths.get(targetPath));
                logger.info("rename {} to {} on try {}", sourcePath, targetPath, i);
                return;
            } catch (IOException e) {
                last = e;
                logger.warn("rename {} to {} failed on try {} : {}", sourcePath, targetPath, i, e.getMessage());
                forceReleaseDirectory(sourcePath);
                Thread.sleep(1000L * i);
            }
        }
        throw new IOException("rename " + sourcePath + " to " + targetPath + " failed after " + maxRetries + " tries", last);
    }

    private static List<String> run(String... cmd) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>(IOUtils.readLines(process.getInputStream(), Charset.defaultCharset()));
        process.waitFor();
        return lines;
    }
}
