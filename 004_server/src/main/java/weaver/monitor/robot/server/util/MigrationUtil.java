package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * File edits of node migration: start scripts (catalina.sh), nginx configuration and the
 * configuration of gateway services moved to another machine or path. Script settings are lines
 * "KEY=value", optionally led by "export ".
 */
public class MigrationUtil {

    private static final Logger logger = LogManager.getLogger(MigrationUtil.class.getName());

    /**
     * Migration's server list: conf/install.conf, one "serverName=serverPort" a line.
     */
    private static final String INSTALL_CONF = "install.conf";
    /**
     * Written for the environment check script beside the target install path.
     */
    private static final String CHECK_ENV_CONF = "check_env.conf";

    /**
     * Inserts the line value after the script's first line (the #! line) unless the script
     * already holds it.
     */
    public static boolean addConfig(String scriptPath, String value) {
        try {
            List<String> lines = read(scriptPath);
            if (!lines.contains(value)) {
                lines.add(lines.isEmpty() ? 0 : 1, value);
                write(scriptPath, lines);
            }
            return true;
        } catch (IOException e) {
            logger.error("addConfig {} to {} error", value, scriptPath, e);
            return false;
        }
    }

    /**
     * Replaces every line that sets the same key as value ("KEY=..."); adds value when no line
     * sets the key.
     */
    public static boolean updateConfig(String scriptPath, String value) {
        String key = keyOf(value);
        if (key == null) {
            return false;
        }
        try {
            List<String> lines = read(scriptPath);
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                if (key.equals(keyOf(lines.get(i)))) {
                    lines.set(i, value);
                    replaced = true;
                }
            }
            if (!replaced) {
                return addConfig(scriptPath, value);
            }
            write(scriptPath, lines);
            return true;
        } catch (IOException e) {
            logger.error("updateConfig {} in {} error", value, scriptPath, e);
            return false;
        }
    }

    /**
     * Removes every line that holds value.
     */
    public static boolean deleteConfig(String scriptPath, String value) {
        try {
            List<String> lines = read(scriptPath);
            lines.removeIf(line -> line.contains(value));
            write(scriptPath, lines);
            return true;
        } catch (IOException e) {
            logger.error("deleteConfig {} in {} error", value, scriptPath, e);
            return false;
        }
    }

    /**
     * Points CATALINA_HOME and CATALINA_BASE of a moved Tomcat's catalina.sh at the Tomcat
     * directory the script now stands in.
     */
    public static boolean updateConfigForTomcat(String catalinaPath) {
        File tomcatHome = new File(catalinaPath).getAbsoluteFile().getParentFile().getParentFile();
        return updateConfig(catalinaPath, "CATALINA_HOME=" + tomcatHome.getPath())
                && updateConfig(catalinaPath, "CATALINA_BASE=" + tomcatHome.getPath());
    }

    /**
     * In a stand-alone deployment ("1") every service runs on this machine, so the weapp nginx
     * configuration proxies to 127.0.0.1 instead of the addresses it was copied with.
     */
    public static boolean nginxFixweapp(String weappConfPath, String isStandAlone) {
        if (!"1".equals(isStandAlone)) {
            return true;
        }
        try {
            List<String> lines = read(weappConfPath);
            Pattern address = Pattern.compile("(proxy_pass\\s+https?://|server\\s+)(\\d{1,3}(?:\\.\\d{1,3}){3})(:\\d+)?");
            for (int i = 0; i < lines.size(); i++) {
                Matcher matcher = address.matcher(lines.get(i));
                if (matcher.find()) {
                    lines.set(i, matcher.replaceAll("$1127.0.0.1$3"));
                }
            }
            write(weappConfPath, lines);
            return true;
        } catch (IOException e) {
            logger.error("nginxFixweapp {} error", weappConfPath, e);
            return false;
        }
    }

    public static String getNginxConfig(String confPath) {
        try {
            return new String(Files.readAllBytes(new File(confPath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("getNginxConfig {} error", confPath, e);
            return null;
        }
    }

    /**
     * The value the script sets for key, without quotes; null when it sets none.
     */
    public static String getConfigValue(String scriptPath, String key) {
        try {
            String value = null;
            for (String line : read(scriptPath)) {
                if (key.equals(keyOf(line))) {
                    value = line.substring(line.indexOf('=') + 1).trim().replaceAll("^[\"']|[\"']$", "");
                }
            }
            return value;
        } catch (IOException e) {
            logger.error("getConfigValue {} of {} error", key, scriptPath, e);
            return null;
        }
    }

    /**
     * The servers of conf/install.conf, each with serverName and serverPort; empty when the file
     * is missing.
     */
    public static List<Map<String, String>> parseInstallConf() {
        List<Map<String, String>> result = new ArrayList<>();
        File conf = new File(RuntimeUtil.getAppConfPath(), INSTALL_CONF);
        if (!conf.isFile()) {
            return result;
        }
        try {
            for (String line : read(conf.getAbsolutePath())) {
                String trimmed = line.trim();
                int index = trimmed.indexOf('=');
                if (trimmed.isEmpty() || trimmed.startsWith("#") || index < 0) {
                    continue;
                }
                Map<String, String> server = new HashMap<>();
                server.put("serverName", trimmed.substring(0, index).trim());
                server.put("serverPort", trimmed.substring(index + 1).trim());
                result.add(server);
            }
        } catch (IOException e) {
            logger.error("parseInstallConf error", e);
        }
        return result;
    }

    /**
     * Writes the settings the environment check script reads into targetPath/check_env.conf.
     */
    public static boolean buidConfigForCheckEnv(String targetPath, String serverName, String serverPort, String ip, String javaHome) {
        List<String> lines = new ArrayList<>();
        lines.add("SERVER_NAME=" + serverName);
        lines.add("SERVER_PORT=" + serverPort);
        lines.add("SERVER_IP=" + (ip == null ? "" : ip));
        lines.add("JAVA_HOME=" + (javaHome == null ? "" : javaHome));
        try {
            new File(targetPath).mkdirs();
            write(new File(targetPath, CHECK_ENV_CONF).getAbsolutePath(), lines);
            return true;
        } catch (IOException e) {
            logger.error("buidConfigForCheckEnv {} error", targetPath, e);
            return false;
        }
    }

    /**
     * After a node moved, its catalina.sh names the new machine and path: sourceIp becomes
     * targetIp, sourceInstallPath becomes installPath, and JAVA_HOME is set to jdkPath when given.
     */
    public static boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp, String sourceInstallPath, String jdkPath) {
        String catalinaPath = installPath + File.separator + "bin" + File.separator + "catalina.sh";
        if (!new File(catalinaPath).isFile()) {
            logger.error("modifyServerCatalinaSh {} not exists", catalinaPath);
            return false;
        }
        try {
            replacePortInFile(new File(catalinaPath), sourceIp, targetIp);
            replaceInFile(new File(catalinaPath), sourceInstallPath, installPath);
        } catch (IOException e) {
            logger.error("modifyServerCatalinaSh {} error", catalinaPath, e);
            return false;
        }
        return jdkPath == null || jdkPath.trim().isEmpty() || updateConfig(catalinaPath, "export JAVA_HOME=" + jdkPath);
    }

    /**
     * A moved gateway keeps its old address, port and path in its configuration files
     * (.properties, .yml, .yaml, .sh, .service under installPath); they are replaced by the new
     * ones. Returns the number of files changed.
     */
    public static int handlerGateWay(String serverName, String lastPort, String targetPort, String lastIp, String newIp, String lastPath, String installPath) {
        int changed = 0;
        List<File> files = new ArrayList<>();
        collectConfigFiles(new File(installPath), files);
        for (File file : files) {
            try {
                boolean fileChanged = replacePortInFile(file, lastIp, newIp);
                fileChanged |= replacePortInFile(file, lastPort, targetPort);
                fileChanged |= replaceInFile(file, lastPath, installPath);
                if (fileChanged) {
                    changed++;
                }
            } catch (IOException e) {
                logger.error("handlerGateWay {} file {} error", serverName, file, e);
            }
        }
        logger.info("handlerGateWay {} changed {} files", serverName, changed);
        return changed;
    }

    private static void collectConfigFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                if (!"logs".equals(name) && !"log".equals(name) && !"lib".equals(name)) {
                    collectConfigFiles(child, files);
                }
            } else if (name.endsWith(".properties") || name.endsWith(".yml") || name.endsWith(".yaml")
                    || name.endsWith(".sh") || name.endsWith(".service")) {
                files.add(child);
            }
        }
    }

    /**
     * Replaces the port (or address) from only where it stands as a number of its own, not inside
     * other numbers or addresses.
     */
    private static boolean replacePortInFile(File file, String from, String to) throws IOException {
        if (from == null || from.isEmpty() || to == null || from.equals(to)) {
            return false;
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String replaced = content.replaceAll("(?<![\\d.])" + Pattern.quote(from) + "(?!\\d|\\.\\d)", Matcher.quoteReplacement(to));
        if (replaced.equals(content)) {
            return false;
        }
        Files.write(file.toPath(), replaced.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static boolean replaceInFile(File file, String from, String to) throws IOException {
        if (from == null || from.isEmpty() || to == null || from.equals(to)) {
            return false;
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (!content.contains(from)) {
            return false;
        }
        Files.write(file.toPath(), content.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * "export KEY=value" and "KEY=value" give KEY; other lines give null.
     */
    private static String keyOf(String line) {
        Matcher matcher = Pattern.compile("^\\s*(?:export\\s+)?([A-Za-z_][A-Za-z0-9_]*)=").matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static List<String> read(String path) throws IOException {
        return new ArrayList<>(Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8));
    }

    private static void write(String path, List<String> lines) throws IOException {
        Files.write(new File(path).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
