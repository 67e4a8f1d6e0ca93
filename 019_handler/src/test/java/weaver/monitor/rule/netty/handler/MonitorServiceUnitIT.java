package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.util.PropUtil;

/**
 * The monitor's start on a home as the build lays it out, as on a first start (initService not
 * yet set): it writes the emonitor-master unit with the home's jdk_dir and copies it into
 * /etc/systemd/system. The machine's systemd files are put back afterwards.
 */
class MonitorServiceUnitIT extends LaidOutMonitor {

    @Autowired
    private PlatformConfigHelper platformConfigHelper;

    @Test
    void theFirstStartWritesTheEmonitorMasterUnit() throws Exception {
        File install = HOME.resolve("package/config/install.properties").toFile();
        Properties settings = PropUtil.getProperties(install);
        String jdk = settings.getProperty("jdk_dir");
        assertTrue(new File(jdk, "bin/java").canExecute(), jdk);
        settings.remove("initService");
        try (OutputStream out = Files.newOutputStream(install.toPath())) {
            settings.store(out, null);
        }
        Path unitFile = Paths.get("/etc/systemd/system/emonitor-master.service");
        Path enabled = Paths.get("/etc/systemd/system/multi-user.target.wants/emonitor-master.service");
        byte[] before = Files.exists(unitFile) ? Files.readAllBytes(unitFile) : null;
        boolean wasEnabled = Files.exists(enabled, LinkOption.NOFOLLOW_LINKS);
        try {
            platformConfigHelper.init();
            await(() -> "1".equals(PropUtil.getProperties(install).getProperty("initService")), 60, "the unit was not registered");
            String unit = Files.readString(HOME.resolve("package/self_start_script/127.0.0.1/emonitor-master.service"));
            assertTrue(unit.contains("Environment=\"JAVA_HOME=" + jdk + "\"\n") && unit.contains("ExecStart=" + PlatformConfigHelper.getMonitorScriptPath("start")), unit);
            assertEquals(unit, Files.readString(unitFile));
        } finally {
            if (before != null) {
                Files.write(unitFile, before);
            } else {
                Files.deleteIfExists(unitFile);
            }
            if (!wasEnabled) {
                Files.deleteIfExists(enabled);
            }
        }
    }
}
