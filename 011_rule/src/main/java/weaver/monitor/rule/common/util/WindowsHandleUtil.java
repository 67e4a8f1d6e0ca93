package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.RuntimeUtil;

/**
 * Frees a Windows folder held open by processes, with the Sysinternals handle tool of the
 * monitor's PSTools folder.
 */
public class WindowsHandleUtil {

    private static final Pattern HOLDER_PID = Pattern.compile("pid:\\s*(\\d+)");

    /**
     * Ends every process that holds a file under dirPath open; false when the tool is missing or
     * a process could not be ended.
     */
    public static boolean forceReleaseDirectory(String dirPath) throws IOException, InterruptedException {
        File handle = new File(RuntimeUtil.getPstoolsPath(), "handle.exe");
        if (!handle.isFile()) {
            LoggerUtil.writeInfoLog("handle.exe not found: " + handle.getAbsolutePath());
            return false;
        }
        Set<String> pids = new LinkedHashSet<>();
        Matcher matcher = HOLDER_PID.matcher(output(handle.getAbsolutePath(), "-accepteula", "-nobanner", dirPath).text);
        while (matcher.find()) {
            pids.add(matcher.group(1));
        }
        boolean released = true;
        for (String pid : pids) {
            Output kill = output("taskkill", "/F", "/PID", pid);
            LoggerUtil.writeInfoLog("release " + dirPath + ": taskkill " + pid + " -> " + kill.text.trim());
            released &= kill.exitCode == 0;
        }
        return released;
    }

    private static Output output(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            String text = new String(in.readAllBytes(), Charset.defaultCharset());
            return new Output(text, process.waitFor());
        }
    }

    private static final class Output {
        private final String text;
        private final int exitCode;

        private Output(String text, int exitCode) {
            this.text = text;
            this.exitCode = exitCode;
        }
    }
}
