package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the collect rules' shell commands on the master; WatchProcessThread ends a command that
 * outlives its time.
 */
public class UtilShell {

    private static final Logger logger = LogManager.getLogger(UtilShell.class.getName());

    private static final UtilShell INSTANCE = new UtilShell();

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    /**
     * Runs cmds in director (this process's directory when null), its error output with the
     * standard output, and gives what it printed, each line followed by lineSeparator; null when
     * it cannot be started. overTime (milliseconds, 0 or less: WatchProcessThread's default) and
     * mark go to WatchProcessThread.
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark) {
        try {
            Process process = new ProcessBuilder(cmds).directory(director).redirectErrorStream(true).start();
            WatchProcessThread.watch(process, overTime, mark);
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    out.append(line).append(lineSeparator);
                }
            }
            return out.toString();
        } catch (Exception e) {
            logger.error("{} 执行shell异常 {}", mark, cmds, e);
            return null;
        }
    }
}
