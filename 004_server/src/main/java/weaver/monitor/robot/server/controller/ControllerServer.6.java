package weaver.monitor.robot.server.controller;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.ZipUtils;

public class ControllerServer implements PluginController {
    /**
     * This same list drives both replacement and rollback, so adding an entry changes what gets
     * overwritten and what gets restored.
     */
    private static final List<String> WINDOWS_TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");

    private File backupWindowsTomcatDir(String installPath, String backupTimestamp, String logPrefix, String targetId) {
        File installDir = new File(installPath);
        String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
        String dirName = installDir.getName();
        // Layout is <parent>/tomcat-update-bak/<timestamp>/<install dir name>. For example,
        // D:\app\tomcat is backed up to D:\app\tomcat-update-bak\<timestamp>\tomcat, so it sits
        // outside the directory being replaced.
        File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
        File backupDir = new File(backupTimestampDir, dirName);
        try {
            cn.hutool.core.io.FileUtil.mkdir(backupDir);
            cn.hutool.core.io.FileUtil.copyContent(installDir, backupDir, true);
            LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + backupDir.getAbsolutePath());
            return backupDir;
        } catch (Exception e) {
            String errorMsg = logPrefix + "服务备份失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private File extractWindowsTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");
        try {
            // The whole work directory is removed before unpacking, so leftovers from an earlier
            // run cannot be mistaken for the new package.
            cn.hutool.core.io.FileUtil.del(workDirFile);
            cn.hutool.core.io.FileUtil.mkdir(packageRoot);
            ZipUtils.unpack(new File(tomcatFile), packageRoot);
            LoggerUtil.writeInfoLog(logPrefix + "解压 Windows Tomcat 包完成，目录: " + packageRoot.getAbsolutePath());
            return packageRoot;
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 Windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private File resolveWindowsTomcatSource(File packageRoot, String logPrefix, String targetId) {
        File tomcatHome = findWindowsTomcatHome(packageRoot);
        if (tomcatHome == null) {
            String errorMsg = logPrefix + "未找到有效 Tomcat 目录，缺少 bin/service.bat 或 conf/server.xml";
            LoggerUtil.writeInfoLog(errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 模板目录: " + tomcatHome.getAbsolutePath());
        return tomcatHome;
    }

    private File findWindowsTomcatHome(File root) {
        if (root == null || !root.exists()) {
            return null;
        }
        if (isWindowsTomcatHome(root)) {
            return root;
        }
        // Only subdirectories are listed. listFiles returns null on an I/O error, and that is
        // treated as not found.
        File[] children = root.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        // 优先查找 apache-tomcat* 目录，再递归查找其他子目录
        for (File child : children) {
            // Direct apache-tomcat* children are checked before any recursion. After that the
            // search is depth-first in listing order, and the first match is returned.
            if (StrUtil.startWithIgnoreCase(child.getName(), "apache-tomcat") && isWindowsTomcatHome(child)) {
                return child;
            }
        }
        for (File child : children) {
            File found = findWindowsTomcatHome(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * All three markers must be present. A directory with only bin/service.bat does not qualify.
     */
    private boolean isWindowsTomcatHome(File dir) {
        return new File(dir, "bin" + File.separator + "service.bat").exists()
            && new File(dir, "conf" + File.separator + "server.xml").exists()
            && new File(dir, "lib").isDirectory();
    }

    private void copyWindowsTomcatSource(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
        cn.hutool.core.io.FileUtil.mkdir(installDir);
        for (String dirName : WINDOWS_TOMCAT_REPLACE_DIRS) {
            File source = new File(tomcatSourceDir, dirName);
            File target = new File(installDir, dirName);
            // A missing entry aborts the upgrade, but entries earlier in the list may already have
            // been replaced.
            if (!source.exists() || !source.isDirectory()) {
                String errorMsg = logPrefix + "Tomcat 模板目录缺少 " + dirName + ": " + source.getAbsolutePath();
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg);
            }
            try {
                // The old directory is deleted first so that files missing from the new package do
                // not linger. copy then places the source directory under installDir with the same
                // name. A failure on a later entry leaves earlier entries already replaced, and
                // only the backup can restore them.
                cn.hutool.core.io.FileUtil.del(target);
                cn.hutool.core.io.FileUtil.copy(source, installDir, true);
                LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg, e);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 目录替换完成: " + String.join(", ", WINDOWS_TOMCAT_REPLACE_DIRS));
    }

    private void rollbackWindowsTomcatUpgrade(String installPath, File backupDir, String serviceName,
        String logPrefix, String targetId, Exception upgradeException) {
        // Without a backup nothing is restored. The failure is only logged and is not sent to the
        // target.
        if (backupDir == null || !backupDir.exists()) {
            LoggerUtil.writeInfoLog(logPrefix + "未生成有效备份，无法执行回滚: "
                + (upgradeException == null ? "" : upgradeException.getMessage()));
            return;
        }
        String rollbackMsg = logPrefix + "升级失败，开始按备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(rollbackMsg);
        UpgradeNettyHandler.sendMsgToWSHandler(targetId, rollbackMsg);

        restoreWindowsTomcatDirs(installPath, backupDir, logPrefix);
        restoreWindowsServiceIfNeeded(serviceName, installPath, logPrefix, targetId);

        String successMsg = logPrefix + "回滚完成";
        LoggerUtil.writeInfoLog(successMsg);
        UpgradeNettyHandler.sendMsgToWSHandler(targetId, successMsg);
    }

    private void restoreWindowsTomcatDirs(String installPath, File backupDir, String logPrefix) {
        File installDir = new File(installPath);
        cn.hutool.core.io.FileUtil.mkdir(installDir);
        for (String dirName : WINDOWS_TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            File targetItem = new File(installDir, dirName);
            // The target is deleted even when the backup lacks that directory, so after rollback
            // it stays absent rather than keeping upgraded content.
            cn.hutool.core.io.FileUtil.del(targetItem);
            if (backupItem.exists()) {
                cn.hutool.core.io.FileUtil.copy(backupItem, installDir, true);
                LoggerUtil.writeInfoLog(logPrefix + "回滚 Tomcat 目录完成: " + dirName);
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "备份中不存在目录，回滚后保持缺失: " + dirName);
            }
        }
    }

    private void restoreWindowsServiceIfNeeded(String serviceName, String installPath, String logPrefix, String targetId) {
        // If the service is gone it is registered again. Otherwise its executable path and startup
        // settings are pointed back at the restored bin directory.
        if (!windowsServiceExists(serviceName, installPath)) {
            registerWindowsService(serviceName, installPath, logPrefix, targetId);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务缺失，已重新注册: " + serviceName);
            return;
        }
        File binDir = new File(installPath, "bin");
        updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
        updateWindowsServiceStartup(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务存在，已恢复服务可执行路径: " + serviceName);
    }

    private void cleanWindowsUpgradeWorkDir(String workDir, String logPrefix) {
        if (StrUtil.isBlank(workDir)) {
            return;
        }
        try {
            File workDirFile = new File(workDir);
            // The parent directory is removed only if deleting the work directory left it empty.
            File workRoot = workDirFile.getParentFile();
            cn.hutool.core.io.FileUtil.del(workDirFile);
            if (workRoot != null && workRoot.isDirectory()) {
                File[] files = workRoot.listFiles();
                if (files == null || files.length == 0) {
                    cn.hutool.core.io.FileUtil.del(workRoot);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已清理 Windows Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理 Windows Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    /**
     * An empty string is returned when no conf backup or server.xml exists.
     * replaceWindowsServerXmlPort treats a blank port as fatal.
     */
    private String readWindowsServerPort(File confBackupDir) {
        if (confBackupDir == null) {
            return "";
        }
        File serverXml = new File(confBackupDir, "server.xml");
        if (!serverXml.exists()) {
            return "";
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                // Only Connectors that carry URIEncoding are considered. The first one whose port
                // passes the range check wins.
                if (connector.hasAttribute("URIEncoding") && connector.hasAttribute("port")) {
                    String port = connector.getAttribute("port");
                    if (isValidWindowsServicePort(port)) {
                        LoggerUtil.writeInfoLog("从备份 server.xml 读取端口: " + port);
                        return port;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("解析备份 server.xml 端口失败: " + e.getMessage());
        }
        // The text scan runs both when no DOM Connector qualified and when parsing threw. Because
        // DOCTYPE is disallowed, a server.xml with a DOCTYPE always ends up here.
        return readWindowsServerPortByText(serverXml);
    }

    private String readWindowsServerPortByText(File serverXml) {
        try {
            String content = new String(Files.readAllBytes(serverXml.toPath()), Charset.defaultCharset());
            // Two patterns cover both attribute orders. [^>]* stops at the first '>', so port and
            // URIEncoding must sit in the same tag.
            Pattern portBeforeEncoding = Pattern.compile(
                "<Connector[^>]*port\\s*=\\s*\"(\\d+)\"[^>]*URIEncoding",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = portBeforeEncoding.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
            Pattern encodingBeforePort = Pattern.compile(
                "<Connector[^>]*URIEncoding[^>]*port\\s*=\\s*\"(\\d+)\"",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            matcher = encodingBeforePort.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("按文本解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    private boolean isValidWindowsServicePort(String port) {
        if (StrUtil.isBlank(port) || !port.matches("\\d+")) {
            return false;
        }
        try {
            int portNum = Integer.parseInt(port);
            // Ports below 20000 fail, for example 8080 is rejected and 20080 is accepted. A digit
            // string too long for an int fails in parseInt and also counts as invalid.
            return portNum >= 20000 && portNum <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The checks run before any write, so a bad port or a missing file leaves server.xml
     * untouched.
     */
    private void replaceWindowsServerXmlPort(File serverXml, String port, String logPrefix) {
        if (StrUtil.isBlank(port)) {
            throw new RuntimeException(logPrefix + "未获取到有效端口，停止 Windows Tomcat 升级");
        }
        if (!isValidWindowsServicePort(port)) {
            throw new RuntimeException(logPrefix + "端口不满足 Windows 升级脚本规则，停止 Windows Tomcat 升级: " + port);
        }
        if (!serverXml.exists()) {
            throw new RuntimeException(logPrefix + "新的 server.xml 不存在，停止 Windows Tomcat 升级: " + serverXml.getAbsolutePath());
        }

        try {
            Charset charset = Charset.defaultCharset();
            String content = new String(Files.readAllBytes(serverXml.toPath()), charset);
            String replaced = replaceWindowsConnectorPort(content, port);
            // An unchanged string means no Connector pattern matched, so the upgrade stops here.
            // This also happens when the matched port already equals the target port, because the
            // replacement then leaves the text identical.
            if (content.equals(replaced)) {
                throw new RuntimeException(logPrefix + "未找到可替换的 Connector 端口，停止 Windows Tomcat 升级");
            }
            Files.write(serverXml.toPath(), replaced.getBytes(charset));
            LoggerUtil.writeInfoLog(logPrefix + "server.xml 端口替换完成，目标端口: " + port);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "替换 server.xml 端口失败: " + e.getMessage(), e);
        }
    }

    /**
     * Each step is tried only if the previous one changed nothing, and at most one port is
     * rewritten. For example, with port="85" and port="8443" and no URIEncoding, only 85 becomes
     * the target port. If neither 85 nor 6666 is present, the first Connector's port is rewritten.
     */
    private String replaceWindowsConnectorPort(String content, String port) {
        // 优先替换带 URIEncoding 的 Connector 端口，其次依次尝试端口 85、6666，最后替换第一个 Connector 端口
        String replaced = replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b(?=[^>]*\\bURIEncoding\\b)[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
            port);
        if (!content.equals(replaced)) {
            return replaced;
        }

        replaced = replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")85(\")"),
            port);
        if (!content.equals(replaced)) {
            return replaced;
        }

        replaced = replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")6666(\")"),
            port);
        if (!content.equals(replaced)) {
            return replaced;
        }

        return replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
            port);
    }

    private String replaceFirstRegex(String content, Pattern pattern, String port) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        StringBuffer buffer = new StringBuffer();
        // quoteReplacement keeps any "$" or "\" in the captured text from being read as group
        // references. Only the first match is replaced, and the rest of the text is appended
        // unchanged.
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1) + port + matcher.group(2)));
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void updateWindowsServiceBat(File installDir, File binBackupDir, String serviceName, String logPrefix, String targetId) {
        if (binBackupDir == null) {
            String errorMsg = logPrefix + "未找到 bin 备份目录，停止 Windows Tomcat 升级";
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        File oldServiceBat = new File(binBackupDir, "service.bat");
        File newServiceBat = new File(installDir, "bin" + File.separator + "service.bat");
        if (!oldServiceBat.exists()) {
            String errorMsg = logPrefix + "旧 service.bat 不存在，停止 Windows Tomcat 升级: " + oldServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        if (!newServiceBat.exists()) {
            String errorMsg = logPrefix + "新 service.bat 不存在: " + newServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        try {
            // Order matters here. Old values come from the backed-up service.bat, registry values
            // are then merged into them, the result is inserted after echo off, and
            // applyWindowsServiceBatOptions9 runs last on the combined lines.
            Map<String, String> oldConfig = parseWindowsServiceBat(oldServiceBat);
            Map<String, Object> registryConfig = queryRegJavaConfig(serviceName);
            mergeWindowsRegistryConfig(oldConfig, registryConfig);
            List<String> configLines = buildWindowsServiceBatConfigLines(oldConfig);
            List<String> newLines = Files.readAllLines(newServiceBat.toPath(), Charset.defaultCharset());
            List<String> finalLines = insertAfterEchoOff(newLines, configLines);
            finalLines = applyWindowsServiceBatOptions9(finalLines, registryConfig);
            // This overwrites the new service.bat in place using the platform default charset, the
            // same charset it was read with.
            Files.write(newServiceBat.toPath(), finalLines, Charset.defaultCharset());
            LoggerUtil.writeInfoLog(logPrefix + "service.bat 参数迁移完成，JAVA_HOME="
                + StrUtil.emptyToDefault(oldConfig.get("JAVA_HOME"), "未设置"));
        } catch (Exception e) {
            String errorMsg = logPrefix + "更新 service.bat 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

}
