package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

import weaver.monitor.common.MidType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;

/**
 * createShell as the master monitor's upgrade (011_rule MasterMonitorService) runs it, on the web
 * root the build gives the tests (webapp.root = target/test-webapp/app).
 */
@DisabledOnOs(OS.WINDOWS)
class MonitorUpgradeUtilsTest {

    private File webRoot;
    private File script;
    private File updateMasterDir;

    @BeforeEach
    void setUp() throws Exception {
        webRoot = new File(RuntimeUtil.getWebAppRootPath());
        FileUtils.deleteDirectory(webRoot.getParentFile());
        new File(webRoot, "cmd").mkdirs();
        updateMasterDir = new File(webRoot, "updateMaster");
        updateMasterDir.mkdirs();
        new AnsibleConfig().init();
        script = new File(webRoot, "cmd/updateMaster.sh");
        PlatformConfigHelper.monitorMidPath = "bin/";
        PlatformConfigHelper.midType = null;
        SystemSetting.setProperty("tomcatUpgrade3", "0");
    }

    @Test
    void tomcatFirstUpgradeWritesLibTomcatScriptAndStoresTheSetting() throws Exception {
        PlatformConfigHelper.midType = MidType.TOMCAT.getMidType();
        File oldMaster = touch("e-monitor-master-1.0.zip");
        File other = touch("other.zip");

        MonitorUpgradeUtils.createShell();

        String text = read(script);
        assertTrue(text.startsWith("#!/bin/bash\n"));
        assertTrue(text.contains("unzip -o lib_tomcat.zip"));
        assertTrue(text.matches("(?s).*mv " + webRoot.getPath() + "/scanned/rules " + webRoot.getPath() + "/scanned/rules_back_\\d{14}\n.*"));
        assertSyntaxOk(script);
        assertFalse(oldMaster.exists());
        assertTrue(other.exists());
        assertEquals("1", SystemSetting.getProperty("tomcatUpgrade3"));
    }

    @Test
    void tomcatLaterUpgradeLeavesOutLibTomcat() throws Exception {
        PlatformConfigHelper.midType = MidType.TOMCAT.getMidType();
        SystemSetting.setProperty("tomcatUpgrade3", "1");

        MonitorUpgradeUtils.createShell();

        String text = read(script);
        assertFalse(text.contains("lib_tomcat.zip"));
        assertTrue(text.contains("mkdir " + webRoot.getPath() + "/scanned/rules\n"));
        assertSyntaxOk(script);
    }

    @Test
    void tomcatCleanupFailureKeepsScriptButNotTheSetting() throws Exception {
        PlatformConfigHelper.midType = MidType.TOMCAT.getMidType();
        FileUtils.deleteDirectory(updateMasterDir);

        MonitorUpgradeUtils.createShell();

        assertTrue(read(script).contains("unzip -o lib_tomcat.zip"));
        assertEquals("0", SystemSetting.getProperty("tomcatUpgrade3"));
    }

    @Test
    void otherLayoutUsesMonitorScriptsUnderTheRootPath() throws Exception {
        File oldMaster = touch("e-monitor-master.zip");

        MonitorUpgradeUtils.createShell();

        String text = read(script);
        String root = AnsibleConfig.E_MONITOR_ROOT_PATH;
        assertTrue(text.contains("( bin/stopMonitor.sh >> " + root + "/logs/upgrade.log 2>&1 & )"));
        assertTrue(text.contains("( bin/startMonitor.sh  )"));
        assertTrue(text.contains("chmod 755 -R " + root + "/app/cmd\n"));
        assertSyntaxOk(script);
        assertFalse(oldMaster.exists());
    }

    @Test
    void rootPathWithWhitespaceIsRefusedAndOldScriptKept() throws Exception {
        File root = new File(webRoot.getParentFile(), "bad root");
        File oldScript = new File(root, "app/cmd/updateMaster.sh");
        FileUtils.writeStringToFile(oldScript, "old", StandardCharsets.UTF_8);
        AnsibleConfig.E_MONITOR_ROOT_PATH = root.getPath();

        assertThrows(IllegalStateException.class, MonitorUpgradeUtils::createShell);

        assertEquals("old", read(oldScript));
    }

    private File touch(String name) throws Exception {
        File file = new File(updateMasterDir, name);
        FileUtils.touch(file);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * bash -n parses the script without running it.
     */
    private static void assertSyntaxOk(File file) throws Exception {
        Process process = new ProcessBuilder("bash", "-n", file.getAbsolutePath()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }
}
