/*
 * Builds a shell script of docker run commands that would recreate running containers chosen by a
 * caller-supplied matcher, running each step through a caller-supplied executor.
 * resolveDockerRunScript lists running containers with docker ps and filters them by name and
 * image. It then pulls the runlike image under a shell-level timeout and runs runlike once per
 * matched container. From each output it keeps the lines from the first docker run line onward.
 * The result is returned only when every matched container yields a command; otherwise all failure
 * messages are joined into one exception.
 */
package weaver.monitor.rule.common.ui.services.aroundService.util;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public final class RunlikeCommandUtil {

    public static final String RUNLIKE_IMAGE = "swr.cn-north-4.myhuaweicloud.com/ddn-k8s/docker.io/assaflavie/runlike:latest";
    /**
     * Passed to withTimeout: after this many one-second polls the pull is killed and the subshell
     * exits with 124.
     */
    private static final int RUNLIKE_PULL_TIMEOUT_SECONDS = 300;

    private RunlikeCommandUtil() {
    }

    /**
     * Throws when nothing matches, when the pull fails (as RunlikeUnavailableException), or when
     * any container fails. For example, with two matches where one succeeds and one gives blank
     * output, nothing is returned and the message uses the partial-result prefix.
     */
    public static String resolveDockerRunScript(CommandExecutor executor, ContainerMatcher matcher) throws Exception {
        if (executor == null) {
            throw new IllegalArgumentException("命令执行器不能为空");
        }
        if (matcher == null) {
            throw new IllegalArgumentException("容器匹配器不能为空");
        }

        List<String> containerNames = findContainerNames(executor, matcher);
        if (containerNames.isEmpty()) {
            throw new Exception("未发现匹配的运行中容器");
        }

        // The pull runs only after at least one container has matched, so no pull happens when
        // there is nothing to process.
        ensureRunlikeImageAvailable(executor);

        List<String> runCommands = new ArrayList<>();
        List<String> failureMessages = new ArrayList<>();
        for (String containerName : containerNames) {
            // Each container has its own try, so one failure does not stop the rest from running
            // and every message is collected.
            try {
                String runlikeOutput = executor.execute(buildRunlikeCommand(containerName));
                String dockerRunCommand = extractDockerRunCommand(runlikeOutput);
                if (StrUtil.isBlank(dockerRunCommand)) {
                    failureMessages.add(containerName + ": runlike未输出docker run命令");
                    continue;
                }
                runCommands.add(dockerRunCommand);
            } catch (Exception e) {
                failureMessages.add(containerName + ": " + e.getMessage());
            }
        }

        // Partial successes are discarded; the prefix only tells whether none or some of the
        // containers produced a command.
        if (!failureMessages.isEmpty()) {
            String prefix = runCommands.isEmpty()
                    ? "runlike未获取到可用docker run命令: "
                    : "runlike部分容器未获取到可用docker run命令，已中止兜底: ";
            throw new Exception(prefix + String.join("; ", failureMessages));
        }
        return String.join(";\n", runCommands);
    }

    /**
     * The host Docker socket is mounted so runlike, running in its own container, can inspect the
     * host's containers. For container web this yields docker run --rm -v
     * /var/run/docker.sock:/var/run/docker.sock 'IMAGE' 'web'.
     */
    public static String buildRunlikeCommand(String containerName) {
        return "docker run --rm -v /var/run/docker.sock:/var/run/docker.sock "
                + quote(RUNLIKE_IMAGE) + " "
                + quote(containerName);
    }

    /**
     * Returns null for blank input or when no line starts with docker run or sudo docker run. Text
     * before that line is dropped, and every later non-blank line is trimmed and kept, joined by
     * newlines.
     */
    public static String extractDockerRunCommand(String runlikeOutput) {
        if (StrUtil.isBlank(runlikeOutput)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        boolean collecting = false;
        for (String line : runlikeOutput.split("\\r?\\n")) {
            String trimmed = StrUtil.trim(line);
            if (StrUtil.isBlank(trimmed)) {
                continue;
            }
            // Once collecting turns on it never turns off, so continuation lines after the first
            // command line are kept too.
            if (!collecting && (trimmed.startsWith("docker run") || trimmed.startsWith("sudo docker run"))) {
                collecting = true;
            }
            if (collecting) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(trimmed);
            }
        }
        String command = builder.toString();
        return StrUtil.isBlank(command) ? null : command;
    }

    /**
     * Any executor failure, including the timeout exit status 124, is rethrown as
     * RunlikeUnavailableException with the cause attached.
     */
    private static void ensureRunlikeImageAvailable(CommandExecutor executor) throws RunlikeUnavailableException {
        try {
            executor.execute(withTimeout("docker pull " + quote(RUNLIKE_IMAGE), RUNLIKE_PULL_TIMEOUT_SECONDS));
        } catch (Exception e) {
            throw new RunlikeUnavailableException("runlike镜像拉取失败，已跳过兜底: " + e.getMessage(), e);
        }
    }

    private static List<String> findContainerNames(CommandExecutor executor, ContainerMatcher matcher) throws Exception {
        // The Java string places a literal tab between the name and image fields; the single
        // quotes stop the shell from touching the braces.
        String output = executor.execute("docker ps --format '{{.Names}}\t{{.Image}}'");
        List<String> containerNames = new ArrayList<>();
        for (String line : output.split("\\r?\\n")) {
            String trimmed = StrUtil.trim(line);
            if (StrUtil.isBlank(trimmed)) {
                continue;
            }
            // The limit of 2 keeps any further tabs inside the image part. A line with no tab
            // gives an empty image name.
            String[] parts = trimmed.split("\\t", 2);
            String containerName = StrUtil.trim(parts[0]);
            String imageName = parts.length > 1 ? StrUtil.trim(parts[1]) : "";
            if (matcher.matches(containerName, imageName)) {
                containerNames.add(containerName);
            }
        }
        return containerNames;
    }

    /**
     * Applies POSIX single-quote escaping: each quote closes the string, emits a double-quoted
     * quote, and reopens it. For example, it's becomes 'it'"'"'s', and null becomes ''.
     */
    private static String quote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Runs the command in the background inside a subshell and polls it once a second with kill
     * -0. When the limit is reached it echoes the message, kills and reaps the process, and exits
     * 124. Otherwise the final wait returns the command's own exit status.
     */
    private static String withTimeout(String command, int timeoutSeconds) {
        String timeoutMessage = "runlike镜像拉取超过" + timeoutSeconds + "秒，已跳过兜底";
        return "( " + command
                + " & __emonitor_runlike_pid=$!; "
                + "__emonitor_runlike_elapsed=0; __emonitor_runlike_timeout=0; "
                + "while kill -0 \"$__emonitor_runlike_pid\" 2>/dev/null; do "
                + "if [ \"$__emonitor_runlike_elapsed\" -ge " + timeoutSeconds + " ]; then "
                + "echo " + quote(timeoutMessage) + "; kill \"$__emonitor_runlike_pid\" 2>/dev/null; "
                + "wait \"$__emonitor_runlike_pid\" 2>/dev/null; __emonitor_runlike_timeout=1; break; fi; "
                + "sleep 1; __emonitor_runlike_elapsed=$((__emonitor_runlike_elapsed + 1)); done; "
                + "if [ \"$__emonitor_runlike_timeout\" -eq 1 ]; then exit 124; fi; "
                + "wait \"$__emonitor_runlike_pid\" )";
    }

    public interface CommandExecutor {

        /**
         * Returned text is parsed as the command's standard output; a thrown exception is treated
         * as that step failing.
         */
        String execute(String command) throws Exception;
    }

    public interface ContainerMatcher {

        /**
         * Both values arrive trimmed; imageName is empty when docker ps printed no image field.
         */
        boolean matches(String containerName, String imageName);
    }

    public static class RunlikeUnavailableException extends Exception {

        public RunlikeUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
