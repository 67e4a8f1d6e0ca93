package weaver.monitor.robot.server.controller;

import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.LoggerUtil;

public class ControllerServer implements PluginController {

    /**
     * Canonical spelling of every service.bat key this class reads, writes or strips; keys are
     * matched case-insensitively and stored under the spelling listed here.
     */
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
            "JvmMx",
            "JvmMs",
            "CATALINA_BASE",
            "CATALINA_HOME",
            "JAVA_HOME",
            "JvmArgs");

    /**
     * 保留 service.bat 原始配置行，只用注册表采集到的配置补缺或覆盖对应键。
     */
    private void mergeWindowsRegistryConfig(Map<String, String> oldConfig, Map<String, Object> registryConfig) {
        // Blank registry values never clear an existing bat value.
        putConfigIfNotBlank(oldConfig, "JAVA_HOME", (String) registryConfig.get("javaHome"));
        putConfigIfNotBlank(oldConfig, "JvmMs", (String) registryConfig.get("xms"));
        putConfigIfNotBlank(oldConfig, "JvmMx", (String) registryConfig.get("xmx"));
        List<String> options = (List<String>) registryConfig.get("options");
        if (options != null && !options.isEmpty()) {
            // A non-empty option list replaces JvmArgs entirely, joined with ';'. A null or empty
            // list leaves the old value.
            oldConfig.put("JvmArgs", String.join(";", options));
        }
    }

    private void putConfigIfNotBlank(Map<String, String> config, String key, String value) {
        if (StrUtil.isNotBlank(value)) {
            config.put(key, value);
        }
    }

    /**
     * 从 service.bat 的 @echo off 后配置块提取环境变量，缺失的回退键再从全文补取。
     */
    private Map<String, String> parseWindowsServiceBat(File serviceBat) throws IOException {
        Map<String, String> config = new HashMap<>();
        // The file is read with the platform default charset, the same as in
        // parseWindowsServiceInstallParameters.
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());

        boolean headerConfigBlock = false;
        for (String line : lines) {
            if (!headerConfigBlock) {
                if (line.trim().matches("(?i)@echo\\s+off")) {
                    headerConfigBlock = true;
                }
                continue;
            }
            if (StrUtil.isBlank(line)) {
                continue;
            }
            String key = readBatSetName(line);
            if (!isWindowsServiceBatConfigKey(key)) {
                // The header block ends at the first non-blank line that is not a set of a known
                // key, so later sets are reached only by the fallback pass below.
                break;
            }
            putSetValue(config, line, key);
        }

        // The fallback pass scans the whole file and fills only keys still missing, so the first
        // match wins. CATALINA_BASE and CATALINA_HOME are not fallback keys and come only from the
        // header block.
        for (String line : lines) {
            String key = readBatSetName(line);
            if (isFallbackWindowsServiceBatConfigKey(key) && !containsWindowsServiceBatConfigKey(config, key)) {
                putSetValue(config, line, key);
            }
        }
        return config;
    }

    private boolean isWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return false;
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFallbackWindowsServiceBatConfigKey(String key) {
        return "JvmMx".equalsIgnoreCase(key)
                || "JvmMs".equalsIgnoreCase(key)
                || "JAVA_HOME".equalsIgnoreCase(key)
                || "JvmArgs".equalsIgnoreCase(key);
    }

    private boolean containsWindowsServiceBatConfigKey(Map<String, String> config, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        return StrUtil.isNotBlank(canonicalKey) && config.containsKey(canonicalKey);
    }

    private String canonicalWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return configKey;
            }
        }
        return key;
    }

    private void ensureWindowsServiceRegistered(String serviceName, String installPath, boolean serviceExisted,
            String logPrefix, String targetId) {
        File binDir = new File(installPath, "bin");
        // Both the caller's flag and a live check must hold. Otherwise the service is registered
        // from scratch.
        if (serviceExisted && windowsServiceExists(serviceName, installPath)) {
            try {
                // Path, then template parameters, then start type. Any failure is logged, sent to
                // targetId and rethrown, and there is no fallback to re-registration.
                updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
                syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
                updateWindowsServiceStartup(serviceName, binDir, logPrefix);
                LoggerUtil.writeInfoLog(logPrefix + "保留原 Windows 服务对象和运行账号，已更新可执行路径、模板参数和启动类型: " + serviceName);
                return;
            } catch (Exception e) {
                String errorMsg = logPrefix + "更新 Windows 服务配置失败: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg, e);
            }
        }
        registerWindowsService(serviceName, installPath, logPrefix, targetId);
    }

    /**
     * 只更新服务的 ImagePath，不删除服务对象。
     */
    private void updateWindowsServiceExecutablePath(String serviceName, File binDir, String logPrefix) {
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        // The executable is quoted so spaces in the path survive, for example
        // "C:\app\bin\tomcat9.exe" //RS//Tomcat9.
        String imagePath = "\"" + serviceExecutable.getAbsolutePath() + "\" //RS//" + serviceName;
        // sc.exe expects a space after "binPath=", so the option and its value are passed as
        // separate arguments.
        CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "config", serviceName, "binPath=", imagePath });
        verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径已更新: " + imagePath);
    }

    /**
     * 按 sc qc 输出反查服务实际路径。
     */
    private void verifyWindowsServiceExecutablePath(String serviceName, File serviceExecutable, File binDir,
            String logPrefix) {
        List<String> outputLines = CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "qc", serviceName });
        String expectedExecutable = normalizeWindowsPathForCompare(serviceExecutable.getAbsolutePath());
        String expectedServiceArg = normalizeWindowsPathForCompare("//RS//" + serviceName);
        for (String line : outputLines) {
            String normalizedLine = normalizeWindowsPathForCompare(line);
            // The same sc qc line must contain both the executable and the //RS// argument.
            if (normalizedLine.contains(expectedExecutable) && normalizedLine.contains(expectedServiceArg)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务可执行路径更新后反查不匹配，期望: "
                + serviceExecutable.getAbsolutePath() + " //RS//" + serviceName
                + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * Preference order is serviceName.exe, then tomcatN.exe, then the first other .exe not ending
     * in w.exe. listFiles order is unspecified, so that last choice depends on the file system.
     */
    private File resolveWindowsServiceExecutable(File binDir, String serviceName) {
        File serviceNameExecutable = new File(binDir, serviceName + ".exe");
        if (serviceNameExecutable.isFile()) {
            return serviceNameExecutable;
        }
        File[] files = binDir.listFiles();
        if (files == null) {
            return null;
        }
        File fallback = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Names are lower-cased, so .EXE also counts.
            if (!file.isFile() || !name.endsWith(".exe") || name.endsWith("w.exe")) {
                continue;
            }
            if (name.matches("tomcat\\d+\\.exe")) {
                return file;
            }
            if (fallback == null) {
                fallback = file;
            }
        }
        return fallback;
    }

    /**
     * 确保 Windows 服务按系统启动流程自动启动。
     */
    private void updateWindowsServiceStartup(String serviceName, File binDir, String logPrefix) {
        CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "config", serviceName, "start=", "auto" });
        verifyWindowsServiceStartupAuto(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型已更新为自动: " + serviceName);
    }

    private void verifyWindowsServiceStartupAuto(String serviceName, File binDir, String logPrefix) {
        List<String> outputLines = CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "qc", serviceName });
        for (String line : outputLines) {
            String normalizedLine = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
            // sc qc reports automatic start as START_TYPE 2 with AUTO_START. Delayed automatic
            // start also matches.
            if (normalizedLine.contains("AUTO_START") || normalizedLine.matches(".*START_TYPE\\s*:\\s*2\\b.*")) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务启动类型更新后反查不匹配，期望: AUTO_START，实际: "
                + String.join(" | ", outputLines));
    }

    private void putSetValue(Map<String, String> config, String line, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        String value = readBatSetValue(line, canonicalKey);
        if (value != null) {
            config.put(canonicalKey, value);
        }
    }

    private String readBatSetValue(String line, String key) {
        String name = readBatSetName(line);
        if (!key.equalsIgnoreCase(StrUtil.emptyToDefault(name, ""))) {
            return null;
        }
        String body = normalizeBatSetBody(line);
        // eqIndex is never negative here, because a non-null name means the body contains '='. The
        // value is everything after the first '=', so "set \"JvmArgs=-Da=b\"" yields "-Da=b".
        int eqIndex = body.indexOf('=');
        return body.substring(eqIndex + 1).trim();
    }

    private String readBatSetName(String line) {
        String body = normalizeBatSetBody(line);
        if (body == null) {
            return null;
        }
        int eqIndex = body.indexOf('=');
        if (eqIndex < 0) {
            return null;
        }
        return body.substring(0, eqIndex).trim();
    }

    /**
     * 兼容 service.bat 中 set "KEY=value" 的引号写法，返回 KEY=value 主体。
     */
    private String normalizeBatSetBody(String line) {
        String trimmed = line == null ? "" : line.trim();
        // Requires a space after "set". A tab or a bare "set" line is not treated as an
        // assignment.
        if (!StrUtil.startWithIgnoreCase(trimmed, "set ")) {
            return null;
        }
        // Drops "set" and the spaces after it. Quotes are removed only when both ends have one, so
        // set "JAVA_HOME=C:\jdk" becomes JAVA_HOME=C:\jdk.
        String body = trimmed.substring(3).trim();
        if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) {
            body = body.substring(1, body.length() - 1);
        }
        return body;
    }

    /**
     * 按固定顺序输出配置行。
     */
    private List<String> buildWindowsServiceBatConfigLines(Map<String, String> oldConfig) {
        // Blank values produce no line.
        List<String> configLines = new ArrayList<>();
        addBatConfigLine(configLines, "JvmMx", oldConfig.get("JvmMx"));
        addBatConfigLine(configLines, "JvmMs", oldConfig.get("JvmMs"));
        addBatConfigLine(configLines, "CATALINA_BASE", oldConfig.get("CATALINA_BASE"));
        addBatConfigLine(configLines, "CATALINA_HOME", oldConfig.get("CATALINA_HOME"));
        addBatConfigLine(configLines, "JAVA_HOME", oldConfig.get("JAVA_HOME"));
        addBatConfigLine(configLines, "JvmArgs", oldConfig.get("JvmArgs"));
        return configLines;
    }

    private void addBatConfigLine(List<String> lines, String key, String value) {
        if (StrUtil.isNotBlank(value)) {
            lines.add("set " + key + "=" + value);
        }
    }

    /**
     * 在 @echo off 后插入配置（没有时插到开头），并移除旧值以避免重复覆盖。
     */
    private List<String> insertAfterEchoOff(List<String> originalLines, List<String> configLines) {
        List<String> finalLines = new ArrayList<>();
        Set<String> overrideKeys = collectBatConfigKeys(configLines);
        boolean inserted = false;
        for (String line : originalLines) {
            // Config is inserted only after the first @echo off line.
            if (!inserted && line.trim().matches("(?i)@echo\\s+off")) {
                finalLines.add(line);
                finalLines.addAll(configLines);
                inserted = true;
                continue;
            }
            // Only set lines for keys that configLines actually writes are dropped, wherever they
            // appear. A key whose value was blank keeps its old line.
            if (isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                continue;
            }
            finalLines.add(line);
        }

        // With no @echo off line, the partly built list is replaced: config lines go first, then
        // every original line except managed ones.
        if (!inserted) {
            finalLines = new ArrayList<>(configLines);
            for (String line : originalLines) {
                if (!isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                    finalLines.add(line);
                }
            }
        }
        return finalLines;
    }

    private Set<String> collectBatConfigKeys(List<String> configLines) {
        Set<String> keys = new HashSet<>();
        for (String line : configLines) {
            String name = readBatSetName(line);
            if (StrUtil.isNotBlank(name)) {
                keys.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return keys;
    }

    private boolean isManagedWindowsServiceBatConfigLine(String line, Set<String> overrideKeys) {
        // With nothing to write, no original line is removed.
        if (overrideKeys == null || overrideKeys.isEmpty()) {
            return false;
        }
        for (String key : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (overrideKeys.contains(key.toLowerCase(Locale.ROOT))
                    && readBatSetValue(line, key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将 service.bat 安装命令中的模板参数通过 //US// 同步到服务配置。
     */
    private void syncWindowsServiceTemplateParameters(String serviceName, File binDir, String logPrefix) {
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            throw new RuntimeException("service.bat 不存在，无法同步 Windows 服务模板参数: " + serviceBat.getAbsolutePath());
        }
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        try {
            Map<String, String> parameters = parseWindowsServiceInstallParameters(serviceBat, serviceName, binDir,
                    serviceExecutable);
            if (parameters.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未解析到可同步的 Windows 服务模板参数，跳过: " + serviceName);
                return;
            }
            List<String> args = new ArrayList<>();
            args.add("//US//" + serviceName);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A blank value becomes a single "--Key=" argument. Otherwise key and value go as
                // two arguments, so a value with spaces stays one argument.
                if (StrUtil.isBlank(entry.getValue())) {
                    args.add("--" + entry.getKey() + "=");
                } else {
                    args.add("--" + entry.getKey());
                    args.add(entry.getValue());
                }
            }
            execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(),
                    args.toArray(new String[0]));
            verifyWindowsServiceTemplateParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数同步完成: " + String.join(", ", parameters.keySet())
                    + "；已保留服务账号、JAVA_HOME、JvmOptions、JvmOptions9、JvmMs、JvmMx");
        } catch (Exception e) {
            String errorMsg = logPrefix + "同步 Windows 服务模板参数失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private Map<String, String> parseWindowsServiceInstallParameters(File serviceBat, String serviceName, File binDir,
            File serviceExecutable) throws IOException {
        Map<String, String> batConfig = parseWindowsServiceBat(serviceBat);
        Map<String, String> variables = buildWindowsServiceTemplateVariables(serviceName, binDir, serviceExecutable,
                batConfig);
        Map<String, String> parameters = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean inInstallCommand = false;
        for (String line : lines) {
            String trimmed = StrUtil.emptyToDefault(line, "").trim();
            if (!inInstallCommand) {
                // The install command starts at the line containing //IS//. That line is skipped,
                // so options written on it are not read.
                if (trimmed.contains("//IS//")) {
                    inInstallCommand = true;
                }
                continue;
            }

            boolean continued = trimmed.endsWith("^");
            String optionLine = stripWindowsBatchContinuation(trimmed);
            if (StrUtil.startWith(optionLine, "--")) {
                Map.Entry<String, String> parameter = parseWindowsServiceParameterLine(optionLine);
                if (parameter != null) {
                    String canonicalKey = canonicalWindowsServiceTemplateSyncKey(parameter.getKey());
                    if (StrUtil.isNotBlank(canonicalKey)) {
                        // Keys with no canonical sync key are dropped. A repeated key keeps its
                        // last value but its first position in the map.
                        parameters.put(canonicalKey, expandWindowsServiceVariables(parameter.getValue(), variables));
                    }
                }
            }
            // Each line ending in ^ continues the command. The first line without ^ is still
            // parsed and then ends the scan.
            if (!continued) {
                break;
            }
        }
        return parameters;
    }

    private Map<String, String> buildWindowsServiceTemplateVariables(String serviceName, File binDir,
            File serviceExecutable, Map<String, String> batConfig) {
        Map<String, String> variables = new HashMap<>();
        // The install path is the parent of bin. CATALINA_HOME defaults to it, and CATALINA_BASE
        // defaults to CATALINA_HOME.
        String installPath = binDir.getParentFile().getAbsolutePath();
        String catalinaHome = StrUtil.emptyToDefault(batConfig.get("CATALINA_HOME"), installPath);
        String catalinaBase = StrUtil.emptyToDefault(batConfig.get("CATALINA_BASE"), catalinaHome);
        variables.put("SERVICE_NAME", serviceName);
        variables.put("CATALINA_HOME", catalinaHome);
        variables.put("CATALINA_BASE", catalinaBase);
        variables.put("EXECUTABLE", serviceExecutable.getAbsolutePath());
        variables.put("CLASSPATH", buildWindowsServiceClasspath(catalinaHome, catalinaBase));
        // Kept as auto so template parameters agree with the start type set by sc config.
        variables.put("SERVICE_STARTUP_MODE", "auto");
        return variables;
    }

    private String buildWindowsServiceClasspath(String catalinaHome, String catalinaBase) {
        // For home C:\t and base C:\b this gives
        // C:\t\bin\bootstrap.jar;C:\b\bin\tomcat-juli.jar;C:\t\bin\tomcat-juli.jar. When home
        // equals base, only the first two entries appear.
        String classpath = catalinaHome + File.separator + "bin" + File.separator + "bootstrap.jar;"
                + catalinaBase + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!normalizeWindowsPathForCompare(catalinaHome).equals(normalizeWindowsPathForCompare(catalinaBase))) {
            classpath += ";" + catalinaHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        }
        return classpath;
    }

    private String stripWindowsBatchContinuation(String line) {
        String trimmed = StrUtil.emptyToDefault(line, "").trim();
        // Only one trailing caret is removed.
        if (trimmed.endsWith("^")) {
            return trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

}
