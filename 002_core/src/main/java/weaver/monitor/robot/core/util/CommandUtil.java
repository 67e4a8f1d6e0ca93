package weaver.monitor.robot.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs commands and waits for them. A command whose exit code is not among the accepted ones
 * (0 when none are given) throws a RuntimeException carrying its output.
 */
public class CommandUtil {

    private static final Logger logger = LogManager.getLogger(CommandUtil.class);

    /**
     * Runs the command line through the system shell (cmd /c on Windows, /bin/sh -c elsewhere).
     */
    public static List<String> execSystemCommand(String command, int... acceptedCodes) {
        return execSystemCommand(command, null, acceptedCodes);
    }

    public static List<String> execSystemCommand(String command, String workDir, int... acceptedCodes) {
        File dir = workDir == null || workDir.isEmpty() ? null : new File(workDir);
        return run(dir, null, shell(command), acceptedCodes);
    }

    /**
     * As above; with returnOutput false the output is only logged and an empty list returned.
     */
    public static List<String> execSystemCommand(String command, boolean returnOutput) {
        return execSystemCommand(command, null, returnOutput);
    }

    public static List<String> execSystemCommand(String command, String workDir, boolean returnOutput) {
        List<String> lines = execSystemCommand(command, workDir);
        return returnOutput ? lines : new ArrayList<>();
    }

    /**
     * Runs the executable with its arguments as given, without a shell, in dir with the extra
     * environment variables env (may be null).
     */
    public static List<String> execDirectCommand(File dir, Map<String, String> env, String executable, String... args) {
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(Arrays.asList(args));
        return run(dir, env, command);
    }

    private static List<String> shell(String command) {
        return SystemUtils.IS_OS_WINDOWS ? Arrays.asList("cmd", "/c", command) : Arrays.asList("/bin/sh", "-c", command);
    }

    private static List<String> run(File dir, Map<String, String> env, List<String> command, int... acceptedCodes) {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (dir != null) {
            builder.directory(dir);
        }
        if (env != null) {
            builder.environment().putAll(env);
        }
        builder.redirectErrorStream(true);
        List<String> lines = new ArrayList<>();
        int exitCode;
        try {
            Process process = SecurityProcessProxy.processStart(builder);
            Charset charset = SystemUtils.IS_OS_WINDOWS ? Charset.forName("GBK") : Charset.defaultCharset();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            throw new RuntimeException("执行命令失败: " + command + ", " + e.getMessage(), e);
        }
        logger.info("执行命令: {}, 退出码: {}", command, exitCode);
        int[] accepted = acceptedCodes == null || acceptedCodes.length == 0 ? new int[]{0} : acceptedCodes;
        if (Arrays.stream(accepted).noneMatch(code -> code == exitCode)) {
            throw new RuntimeException("命令退出码 " + exitCode + ": " + command + System.lineSeparator() + String.join(System.lineSeparator(), lines));
        }
        return lines;
    }
}
