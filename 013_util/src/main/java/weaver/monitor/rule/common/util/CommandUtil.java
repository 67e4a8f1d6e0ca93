package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * Runs commands on the monitor's machine and waits for them, and commands on a robot's machine.
 * A local command whose exit code is not among the accepted ones (0 when none are given) throws a
 * RuntimeException carrying its output.
 */
public class CommandUtil {
    private static final Logger logger = Logger.getLogger(CommandUtil.class);
    private static final String SPLIT = "##monitor-split##";
    private static final long REMOTE_TIMEOUT = 10 * 60 * 1000L;
    private static final int TAIL_LENGTH = 4000;

    /**
     * Outcome of a command: exit code, its output lines and their last characters for messages.
     */
    public static class CommandExecutionResult {
        private final boolean success;
        private final int exitCode;
        private final List<String> outputLines;
        private final String outputTail;

        public CommandExecutionResult(boolean success, int exitCode, List<String> outputLines, String outputTail) {
            this.success = success;
            this.exitCode = exitCode;
            this.outputLines = outputLines;
            this.outputTail = outputTail;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getExitCode() {
            return exitCode;
        }

        public List<String> getOutputLines() {
            return outputLines;
        }

        public String getOutputTail() {
            return outputTail;
        }
    }

    /**
     * Runs the command line through the system shell (cmd /c on Windows, /bin/sh -c elsewhere).
     */
    public static List<String> execSystemCommand(String command, int... acceptedCodes) {
        return execSystemCommand(command, null, acceptedCodes);
    }

    public static List<String> execSystemCommand(String command, String workDir, int... acceptedCodes) {
        CommandExecutionResult result = run(dir(workDir), null, shell(command));
        int[] accepted = acceptedCodes == null || acceptedCodes.length == 0 ? new int[]{0} : acceptedCodes;
        if (Arrays.stream(accepted).noneMatch(code -> code == result.getExitCode())) {
            throw new RuntimeException("命令退出码 " + result.getExitCode() + ": " + command + System.lineSeparator() + result.getOutputTail());
        }
        return result.getOutputLines();
    }

    /**
     * With returnOutput false the output is only logged and an empty list returned.
     */
    public static List<String> execSystemCommand(String command, String workDir, boolean returnOutput) {
        List<String> lines = execSystemCommand(command, workDir);
        return returnOutput ? lines : new ArrayList<>();
    }

    /**
     * Runs the command line through the shell and reports its exit instead of throwing.
     */
    public static CommandExecutionResult execSystemCommandWithResult(String command) {
        return execSystemCommandWithResult(command, null);
    }

    public static CommandExecutionResult execSystemCommandWithResult(String command, String workDir) {
        return run(dir(workDir), null, shell(command));
    }

    /**
     * Runs the executable with its arguments as given, without a shell, in dir with the extra
     * environment variables env (may be null). A non-zero exit throws.
     */
    public static List<String> execDirectCommand(File dir, Map<String, String> env, String executable, String... args) {
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(Arrays.asList(args));
        CommandExecutionResult result = run(dir, env, command);
        if (!result.isSuccess()) {
            throw new RuntimeException("命令退出码 " + result.getExitCode() + ": " + command + System.lineSeparator() + result.getOutputTail());
        }
        return result.getOutputLines();
    }

    /**
     * Runs the command line through the shell of the machine's robot (server plugin's
     * EXEC_SCRIPT_NORMAL, in the robot's directory) and returns its output lines; null when the
     * robot does not answer or reports a failure.
     */
    public static List<String> executeRemoteCommand(String machineId, String command) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            logger.error("机器不存在, machineId: {}", machineId);
            return null;
        }
        boolean windows = StringUtils.containsIgnoreCase(machine.getMachineType(), "windows");
        Map<String, Object> params = new HashMap<>();
        params.put("shellPath", (windows ? "cmd" + SPLIT + "/c" : "sh" + SPLIT + "-c") + SPLIT + command);
        params.put("execPath", machine.getMonitorDir());
        params.put("overTime", String.valueOf(REMOTE_TIMEOUT));
        params.put("mark", "command");
        String resp = HttpClient.doPostSecurity("EXEC_SCRIPT_NORMAL", HttpClient.SERVER_PLUGIN, machine.getIp(), params, (int) REMOTE_TIMEOUT, 15000);
        if (!HttpClient.parseRs(resp)) {
            logger.error("远程命令执行失败, ip: {}, resp: {}", machine.getIp(), resp);
            return null;
        }
        String output = JSON.parseObject(resp).getString("data");
        return output == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(output.split("\r?\n")));
    }

    private static File dir(String workDir) {
        return StringUtils.isEmpty(workDir) ? null : new File(workDir);
    }

    private static List<String> shell(String command) {
        return SystemUtils.IS_OS_WINDOWS ? Arrays.asList("cmd", "/c", command) : Arrays.asList("/bin/sh", "-c", command);
    }

    private static CommandExecutionResult run(File dir, Map<String, String> env, List<String> command) {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null) {
            builder.directory(dir);
        }
        if (env != null) {
            builder.environment().putAll(env);
        }
        List<String> lines = new ArrayList<>();
        int exitCode;
        try {
            Process process = builder.start();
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
        String tail = String.join("\n", lines);
        tail = tail.length() > TAIL_LENGTH ? tail.substring(tail.length() - TAIL_LENGTH) : tail;
        return new CommandExecutionResult(exitCode == 0, exitCode, lines, tail);
    }
}
