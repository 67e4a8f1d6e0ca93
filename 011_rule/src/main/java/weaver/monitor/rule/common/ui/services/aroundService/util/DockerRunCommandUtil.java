package weaver.monitor.rule.common.ui.services.aroundService.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and rewrites the docker run scripts the middleware was started with (run.txt,
 * dockerInstall.log, runlike output): commands separated by ';' or new lines, a trailing '\' going
 * on to the next line, arguments in shell quotes.
 */
public final class DockerRunCommandUtil {

    /** docker run options that stand alone; every other option given without '=' takes the next word */
    private static final Set<String> FLAGS = new HashSet<>(Arrays.asList("-d", "-i", "-t", "-it", "-ti", "-di", "-dit", "--rm",
            "-id", "-td", "-dt", "-idt", "-itd", "-tid", "-tdi", "-dti",
            "--detach", "--interactive", "--tty", "--privileged", "--init", "--read-only", "-P", "--publish-all",
            "--no-healthcheck", "--oom-kill-disable", "--sig-proxy", "-q", "--quiet"));
    private static final Pattern LOADED_IMAGE = Pattern.compile("Loaded image(?: ID)?:\\s*(\\S+)");
    private static final Pattern SENSITIVE_ENV = Pattern.compile("(?i)((?:-e|--env)[ =]['\"]?[^=\\s'\"]*(?:pass|pwd|secret|token|key)[^=\\s'\"]*=)([^\\s'\"]*)");

    private DockerRunCommandUtil() {
    }

    /**
     * The commands of a script, each on one line: line continuations joined, split at ';' and new
     * lines outside quotes, blank ones dropped.
     */
    public static List<String> splitToCommands(String script) {
        List<String> commands = new ArrayList<>();
        if (script == null) {
            return commands;
        }
        String joined = script.replaceAll("\\\\\\r?\\n", " ");
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (char c : joined.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ';' || c == '\n' || c == '\r') {
                addCommand(commands, current);
                continue;
            }
            current.append(c);
        }
        addCommand(commands, current);
        return commands;
    }

    public static boolean isDockerRunCommand(String command) {
        if (command == null) {
            return false;
        }
        String trimmed = command.trim().replaceAll("\\s+", " ");
        return trimmed.startsWith("docker run ") || trimmed.startsWith("sudo docker run ");
    }

    /**
     * The --name of each docker run command of the script, in order.
     */
    public static List<String> extractContainerNames(String script) {
        List<String> names = new ArrayList<>();
        for (String command : splitToCommands(script)) {
            if (!isDockerRunCommand(command)) {
                continue;
            }
            List<Token> tokens = tokenize(command);
            for (int i = 0; i < tokens.size(); i++) {
                String word = tokens.get(i).value;
                if (word.startsWith("--name=")) {
                    names.add(word.substring("--name=".length()));
                } else if (word.equals("--name") && i + 1 < tokens.size()) {
                    names.add(tokens.get(i + 1).value);
                }
            }
        }
        return names;
    }

    /**
     * The image of each docker run command of the script, in order.
     */
    public static List<String> extractImageNames(String script) {
        List<String> images = new ArrayList<>();
        for (String command : splitToCommands(script)) {
            Token image = imageToken(command);
            if (image != null) {
                images.add(image.value);
            }
        }
        return images;
    }

    /**
     * The image docker load reports ("Loaded image: name:tag", or "Loaded image ID: sha256:…").
     */
    public static String extractImageNameFromDockerLoadOutput(String loadOutput) {
        String image = null;
        if (loadOutput != null) {
            Matcher matcher = LOADED_IMAGE.matcher(loadOutput);
            while (matcher.find()) {
                image = matcher.group(1);
            }
        }
        return image;
    }

    /**
     * The script with the image of every docker run command replaced by the one docker load
     * reported; the commands joined with ";\n".
     */
    public static String updateScriptDockerRunImages(String script, String loadOutput) throws Exception {
        String newImage = extractImageNameFromDockerLoadOutput(loadOutput);
        if (newImage == null) {
            throw new Exception("docker load未返回镜像名称: " + loadOutput);
        }
        List<String> commands = new ArrayList<>();
        for (String command : splitToCommands(script)) {
            if (!isDockerRunCommand(command)) {
                commands.add(command);
                continue;
            }
            Token image = imageToken(command);
            if (image == null) {
                throw new Exception("无法解析docker run命令的镜像: " + maskSensitiveDockerRunCommand(command));
            }
            commands.add(command.substring(0, image.start) + newImage + command.substring(image.end));
        }
        return String.join(";\n", commands);
    }

    /**
     * The command with the values of its password, secret, token and key environment variables
     * masked, for logs and messages.
     */
    public static String maskSensitiveDockerRunCommand(String command) {
        return command == null ? null : SENSITIVE_ENV.matcher(command).replaceAll("$1******");
    }

    private static void addCommand(List<String> commands, StringBuilder current) {
        String command = current.toString().trim();
        if (!command.isEmpty()) {
            commands.add(command);
        }
        current.setLength(0);
    }

    /**
     * The first word after "docker run" and its options.
     */
    private static Token imageToken(String command) {
        if (!isDockerRunCommand(command)) {
            return null;
        }
        List<Token> tokens = tokenize(command);
        int i = tokens.get(0).value.equals("sudo") ? 3 : 2;
        while (i < tokens.size()) {
            String word = tokens.get(i).value;
            if (!word.startsWith("-")) {
                return tokens.get(i);
            }
            i += FLAGS.contains(word) || word.contains("=") ? 1 : 2;
        }
        return null;
    }

    /**
     * The shell words of a command with their places in it, quotes removed from the values.
     */
    private static List<Token> tokenize(String command) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < command.length()) {
            while (i < command.length() && Character.isWhitespace(command.charAt(i))) {
                i++;
            }
            if (i >= command.length()) {
                break;
            }
            int start = i;
            StringBuilder value = new StringBuilder();
            char quote = 0;
            while (i < command.length() && (quote != 0 || !Character.isWhitespace(command.charAt(i)))) {
                char c = command.charAt(i);
                if (quote != 0 && c == quote) {
                    quote = 0;
                } else if (quote == 0 && (c == '\'' || c == '"')) {
                    quote = c;
                } else {
                    value.append(c);
                }
                i++;
            }
            tokens.add(new Token(value.toString(), start, i));
        }
        return tokens;
    }

    private static final class Token {
        private final String value;
        private final int start;
        private final int end;

        private Token(String value, int start, int end) {
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }
}
