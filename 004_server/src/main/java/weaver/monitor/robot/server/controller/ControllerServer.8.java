package weaver.monitor.robot.server.controller;

import cn.hutool.core.util.StrUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.UtilShell;

public class ControllerServer implements PluginController {

    private Map.Entry<String, String> parseWindowsServiceParameterLine(String line) {
        // 将以 `--` 开头的参数行解析成键值对，键名不含横杠前缀。
        String body = StrUtil.emptyToDefault(line, "").trim();
        // A null or empty line becomes "", so it is rejected here like any line without `--`.
        if (!StrUtil.startWith(body, "--")) {
            return null;
        }
        body = body.substring(2).trim();
        if (StrUtil.isBlank(body)) {
            return null;
        }
        int whitespaceIndex = firstWhitespaceIndex(body);
        int equalsIndex = body.indexOf('=');
        String key;
        String value;
        // The form is chosen by whichever comes first. For example, `--Classpath=a b` gives key
        // Classpath and value "a b", while `--StartParams start;x=y` splits at the space first,
        // giving key StartParams and value "start;x=y".
        if (equalsIndex >= 0 && (whitespaceIndex < 0 || equalsIndex < whitespaceIndex)) {
            // 同时支持 `--Key=Value` 和 `--Key value` 两种格式。
            key = body.substring(0, equalsIndex).trim();
            value = body.substring(equalsIndex + 1).trim();
        } else if (whitespaceIndex >= 0) {
            key = body.substring(0, whitespaceIndex).trim();
            value = body.substring(whitespaceIndex + 1).trim();
        } else {
            key = body.trim();
            value = "";
        }
        if (StrUtil.isBlank(key)) {
            return null;
        }
        return new AbstractMap.SimpleEntry<String, String>(key, stripOuterQuotes(value));
    }

    private int firstWhitespaceIndex(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private String stripOuterQuotes(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        int length = trimmed.length();
        // Quotes are removed only when both ends have one. A lone `"` is returned as is.
        if (length >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, length - 1);
        }
        return trimmed;
    }

    private String canonicalWindowsServiceTemplateSyncKey(String key) {
        // 只识别需要同步的模板参数键，忽略大小写并返回标准写法。
        if (StrUtil.isBlank(key)) {
            return "";
        }
        // Matching ignores case and returns the spelling from the list. For example, "startmode"
        // gives "StartMode". Unknown keys give "", which callers treat as skip.
        for (String syncKey : WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS) {
            if (syncKey.equalsIgnoreCase(key)) {
                return syncKey;
            }
        }
        return "";
    }

    private String expandWindowsServiceVariables(String value, Map<String, String> variables) {
        // 替换 %NAME% 形式的变量（按大写名称查找），未知变量保持原样。
        Matcher matcher = Pattern.compile("%([^%]+)%").matcher(StrUtil.emptyToDefault(value, ""));
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String variableName = matcher.group(1).toUpperCase(Locale.ROOT);
            String replacement = variables.get(variableName);
            if (replacement == null) {
                replacement = matcher.group(0);
            }
            // Replacement values are quoted because Windows paths hold backslashes and may hold
            // `$`. appendReplacement would otherwise read these as escapes or group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void verifyWindowsServiceTemplateParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> parameters, String logPrefix) {
        // 任一反查不通过即抛出异常。
        if (parameters.containsKey("Install")) {
            verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        }
        verifyWindowsServicePrintParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
        String description = parameters.get("Description");
        // Description is also checked through sc.exe, but only when it is not blank.
        if (StrUtil.isNotBlank(description)) {
            verifyWindowsServiceDescription(serviceName, description, binDir, logPrefix);
        }
    }

    private void verifyWindowsServicePrintParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> expectedParameters, String logPrefix) {
        // 通过 //PS// 打印服务参数，逐项与期望值比对。
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), "//PS//" + serviceName);
        Map<String, String> actualParameters = parseWindowsServicePrintParameters(outputLines);
        for (Map.Entry<String, String> entry : expectedParameters.entrySet()) {
            // Install is not compared here. When present, it is checked through the executable
            // path in verifyWindowsServiceTemplateParameters.
            if ("Install".equals(entry.getKey())) {
                continue;
            }
            String actualValue = actualParameters.get(entry.getKey());
            // A key missing from the print output is a failure, and the whole output is included
            // in the message.
            if (actualValue == null) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查缺失: " + entry.getKey() + "，实际: " + String.join(" | ", outputLines));
            }
            if (!windowsServiceParameterEquals(entry.getValue(), actualValue)) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查不匹配: " + entry.getKey()
                        + "，期望: " + entry.getValue()
                        + "，实际: " + actualValue);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数反查通过: " + String.join(", ", expectedParameters.keySet()));
    }

    private Map<String, String> parseWindowsServicePrintParameters(List<String> outputLines) {
        // 解析 //PS// 输出中的 `--Key` 参数，只保留需要同步的键。
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String line : outputLines) {
            String optionLine = stripWindowsBatchContinuation(StrUtil.emptyToDefault(line, "").trim());
            int optionStart = findWindowsServiceOptionStart(optionLine);
            if (optionStart < 0) {
                continue;
            }
            // Tokens are read only from the first option onward, so text before it on the line is
            // ignored.
            List<String> tokens = splitWindowsCommandLine(optionLine.substring(optionStart));
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (!StrUtil.startWith(token, "--")) {
                    continue;
                }
                String body = token.substring(2).trim();
                if (StrUtil.isBlank(body)) {
                    continue;
                }
                String key;
                String value = "";
                int equalsIndex = body.indexOf('=');
                if (equalsIndex >= 0) {
                    key = body.substring(0, equalsIndex).trim();
                    value = body.substring(equalsIndex + 1).trim();
                } else {
                    key = body;
                    // A key with no `=` takes the next token as its value unless that token is
                    // itself an option. In that case the value stays "".
                    if (i + 1 < tokens.size() && !StrUtil.startWith(tokens.get(i + 1), "--")) {
                        value = tokens.get(i + 1);
                        i++;
                    }
                }
                String canonicalKey = canonicalWindowsServiceTemplateSyncKey(key);
                if (StrUtil.isNotBlank(canonicalKey)) {
                    // A repeated key keeps its first position in the map but takes the later
                    // value.
                    parameters.put(canonicalKey, stripOuterQuotes(value));
                }
            }
        }
        return parameters;
    }

    private int findWindowsServiceOptionStart(String line) {
        String value = StrUtil.emptyToDefault(line, "");
        // The bound stops at length - 2 so that charAt(i + 2) stays in range. A match needs `--`
        // at line start or after whitespace, followed by a letter. So "  --Classpath x" gives 2,
        // while "a--b" and "-- x" are skipped.
        for (int i = 0; i < value.length() - 2; i++) {
            if (value.charAt(i) != '-' || value.charAt(i + 1) != '-') {
                continue;
            }
            if (i > 0 && !Character.isWhitespace(value.charAt(i - 1))) {
                continue;
            }
            if (Character.isLetter(value.charAt(i + 2))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Quotes toggle quoting and are dropped from the token. For example, `--Description "My
     * Service" --StartMode jvm` gives [--Description, My Service, --StartMode, jvm]. An empty `""`
     * yields no token, and an unclosed quote runs to the end of the line.
     */
    private List<String> splitWindowsCommandLine(String commandLine) {
        // 输出里带双引号和空格时不能简单 split(" ")，引号内的空格不作为分隔符。
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        String value = StrUtil.emptyToDefault(commandLine, "");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (Character.isWhitespace(ch) && !inQuotes) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                continue;
            }
            current.append(ch);
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private boolean windowsServiceParameterEquals(String expected, String actual) {
        // 比较前统一规范化两侧取值。
        return normalizeWindowsPathForCompare(expected).equals(normalizeWindowsPathForCompare(actual));
    }

    private void verifyWindowsServiceDescription(String serviceName, String expectedDescription, File binDir, String logPrefix) {
        // 通过 sc.exe qdescription 反查服务描述。
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qdescription", serviceName);
        for (String line : outputLines) {
            // This is a substring match, not equality. The first line containing the expected text
            // passes.
            if (StrUtil.emptyToDefault(line, "").contains(expectedDescription)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务描述反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务描述更新后反查不匹配，期望: " + expectedDescription + "，实际: " + String.join(" | ", outputLines));
    }

    private List<String> execWindowsDirectCommandChecked(File workDir, String executable, String... args) {
        // 以参数列表直接启动进程，退出码非 0 时抛出异常。
        List<String> command = new ArrayList<String>();
        command.add(executable);
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        Process process = null;
        try {
            LoggerUtil.writeInfoLog("直接执行命令(检查退出码): " + String.join(" ", command));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            if (workDir != null) {
                processBuilder.directory(workDir);
            }
            // Stderr is merged into stdout so that one read drains all output. The read runs to
            // end of stream before waitFor, so the child cannot block on a full pipe.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            byte[] outputBytes = readProcessOutput(process.getInputStream());
            int exitCode = process.waitFor();
            List<String> outputLines = decodeProcessOutput(outputBytes);
            if (exitCode != 0) {
                throw new RuntimeException("命令执行失败，exit=" + exitCode + "，cmd=" + String.join(" ", command) + "，输出: " + String.join(" | ", outputLines));
            }
            return outputLines;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("命令执行异常，cmd=" + String.join(" ", command) + "，原因: " + e.getMessage(), e);
        } finally {
            // The process is destroyed in every case, including after a normal exit.
            if (process != null) {
                process.destroy();
            }
        }
    }

    private byte[] readProcessOutput(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    private List<String> decodeProcessOutput(byte[] bytes) {
        // Output is decoded with the platform default charset. Blank output gives an empty list,
        // and split drops trailing empty lines.
        String output = new String(bytes, Charset.defaultCharset());
        if (StrUtil.isBlank(output)) {
            return Collections.emptyList();
        }
        return Arrays.asList(output.split("\\r?\\n"));
    }

    private List<String> applyWindowsServiceBatOptions9(List<String> lines, Map<String, Object> registryConfig) {
        // 只替换第一处 --JvmOptions9 为注册表中的 Options9，其余行保持不变。
        List<String> options9 = (List<String>) registryConfig.get("options9");
        List<String> cleaned = new ArrayList<String>();
        if (options9 != null) {
            for (String option : options9) {
                if (StrUtil.isNotBlank(option)) {
                    cleaned.add(option.trim());
                }
            }
        }
        // When there are no non-blank options, the input list itself is returned unchanged.
        if (cleaned.isEmpty()) {
            return lines;
        }

        // For example, ["-Xss1m", "-Dx=1"] becomes `--JvmOptions9 "-Xss1m#-Dx=1"`.
        String joinedOptions9 = String.join("#", cleaned);
        List<String> finalLines = new ArrayList<String>();
        boolean replaced = false;
        for (String line : lines) {
            if (!replaced && line.contains("--JvmOptions9")) {
                // A trailing caret continuation is kept and text before the option is kept.
                // Anything after `--JvmOptions9` on that line is dropped.
                String suffix = line.trim().endsWith("^") ? " ^" : "";
                String prefix = line.substring(0, line.indexOf("--JvmOptions9"));
                finalLines.add(prefix + "--JvmOptions9 \"" + joinedOptions9 + "\"" + suffix);
                replaced = true;
            } else {
                finalLines.add(line);
            }
        }
        return finalLines;
    }

    private void waitWindowsServiceExists(String serviceName, String workDir, String logPrefix) {
        // 最多轮询 30 次，每次间隔 1 秒，仍未注册则超时失败。
        for (int i = 1; i <= 30; i++) {
            if (windowsServiceExists(serviceName, workDir)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已注册: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "等待 Windows 服务注册完成: " + serviceName + " attempt=" + i);
            sleepQuietly(1000L);
        }
        throw new RuntimeException("等待 Windows 服务注册超时: " + serviceName);
    }

    private void registerWindowsService(String serviceName, String installPath, String logPrefix, String targetId) {
        // 执行 service.bat install 注册服务，并等待注册生效。
        File binDir = new File(installPath, "bin");
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            String errorMsg = logPrefix + "service.bat 不存在，无法注册服务: " + serviceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        try {
            // A batch file is run through cmd.exe /c, with bin as the working directory.
            execWindowsDirectCommandChecked(binDir, "cmd.exe", "/c", "service.bat", "install", serviceName);
            waitWindowsServiceExists(serviceName, binDir.getAbsolutePath(), logPrefix);
            // The startup update runs only after the service is seen as registered.
            updateWindowsServiceStartup(serviceName, binDir, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务注册完成，未修改服务运行账号: " + serviceName);
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "注册 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private Map<String, Object> queryRegJavaConfig(String serviceName) {
        // The first registry path that yields any value wins, and the native view is tried before
        // WOW6432Node. If both are empty, the result is an empty map.
        for (String regPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            Map<String, Object> map = new HashMap<>();
            List<String> opts = queryRegMulti(regPath, "Options");
            List<String> opts9 = queryRegMulti(regPath, "Options9");
            if (opts != null && !opts.isEmpty()) {
                map.put("options", opts);
            }
            if (opts9 != null && !opts9.isEmpty()) {
                map.put("options9", opts9);
            }

            String javaHome = queryRegSingle(regPath, "JavaHome");
            if (StrUtil.isNotBlank(javaHome)) {
                map.put("javaHome", javaHome);
            }
            String jvmMs = queryRegSingle(regPath, "JvmMs");
            if (StrUtil.isNotBlank(jvmMs)) {
                map.put("xms", jvmMs);
            }
            String jvmMx = queryRegSingle(regPath, "JvmMx");
            if (StrUtil.isNotBlank(jvmMx)) {
                map.put("xmx", jvmMx);
            }
            if (!map.isEmpty()) {
                LoggerUtil.writeInfoLog("读取注册表 JVM 参数成功: " + regPath);
                return map;
            }
        }
        return new HashMap<>();
    }

    private List<String> buildWindowsServiceJavaRegistryPaths(String serviceName) {
        List<String> paths = new ArrayList<String>();
        String suffix = "\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
        paths.add("HKLM\\SOFTWARE" + suffix);
        paths.add("HKLM\\SOFTWARE\\WOW6432Node" + suffix);
        return paths;
    }

    private List<String> queryRegMulti(String regPath, String key) {
        List<String> options = new ArrayList<>();
        try {
            String cmd = "reg query \"" + regPath + "\" /v " + key;
            // Output is decoded as GBK with a 60 second timeout. Failures are logged and give an
            // empty list.
            String rs = UtilShell.getInstance().doWindowsCmd(Arrays.asList("cmd", "/c", cmd), null, "\n", 60000L, "reg_query", "GBK");
            if (StrUtil.isBlank(rs)) {
                return options;
            }
            String[] arr = rs.split("\\n");
            for (String line : arr) {
                if (line.contains("REG_MULTI_SZ") || line.contains("REG_EXPAND_SZ") || line.contains("REG_SZ")) {
                    // Name, type and data are separated by runs of spaces, so the split needs two
                    // or more spaces. Single spaces inside the data stay, and the last part is the
                    // data.
                    String[] parts = line.trim().split("\\s{2,}");
                    if (parts.length >= 3) {
                        String val = parts[parts.length - 1];
                        // reg query prints REG_MULTI_SZ entries joined by a literal
                        // backslash-zero. For example, `-Xss1m\0-Dx=1` becomes ["-Xss1m",
                        // "-Dx=1"]. Only the first value line found is used.
                        options.addAll(Arrays.asList(val.split("\\\\0")));
                        return options;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("读取注册表 " + key + " 失败: " + e.getMessage());
        }
        return options;
    }

    private String queryRegSingle(String regPath, String key) {
        try {
            String cmd = "reg query \"" + regPath + "\" /v " + key;
            String rs = UtilShell.getInstance().doWindowsCmd(Arrays.asList("cmd", "/c", cmd), null, "\n", 60000L, "reg_query", "GBK");
            if (StrUtil.isBlank(rs)) {
                return "";
            }
            String[] arr = rs.split("\\n");
            for (String line : arr) {
                // Any REG_ type is accepted. The first line with at least three columns is
                // returned.
                if (line.contains("REG_")) {
                    String[] parts = line.trim().split("\\s{2,}");
                    if (parts.length >= 3) {
                        return parts[parts.length - 1];
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("读取注册表 " + key + " 失败: " + e.getMessage());
        }
        return "";
    }

    @FunctionalInterface
    private interface FileDeleteStrategy {
        boolean delete() throws Exception;
    }

    private static final List<String> WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS = Arrays.asList(
            "Description",
            "Install",
            "Classpath",
            "StartMode",
            "StopMode",
            "StartPath",
            "StopPath",
            "StartClass",
            "StopClass",
            "StartParams",
            "StopParams",
            "StopTimeout"
    );
}
