package weaver.monitor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.MonitorTestHome;
import weaver.monitor.common.MidType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.es.EsClientPoolFactory;
import weaver.monitor.manager.MonitorKeyValueManager;
import weaver.monitor.security.MySecurityManager;
import weaver.monitor.util.PropUtil;

class StartupTest extends MonitorTestBase {

    @Test
    void initEnvPreparesTheHostOnStart() throws Exception {
        Path app = MonitorTestHome.app();
        assertEquals("echo 1 > /tmp/start.log", read(app.resolve("cmd/restartStatus.sh")));
        assertEquals("echo 1 > " + app + "/restart.log", read(app.resolve("cmd/restartLog.sh")));
        assertTrue(new File(app.resolve("cmd/restartStatus.sh").toString()).canExecute());
        // the first start made the machine key and recorded it
        String machineKey = SystemSetting.getRealProperty(InitEnv.MACHINE_KEY);
        assertNotNull(machineKey);
        assertEquals(machineKey, PropUtil.getProperties(app.resolve("config/configChangeTime").toFile()).getProperty("value"));
        // the work once after a restart: nginx leftovers cleared, the old second path moved to the store
        assertEquals("0", SystemSetting.getRealProperty("restart"));
        assertEquals("1", SystemSetting.getProperty("clearDirtyNginxDir"));
        assertFalse(Files.exists(app.resolve("proxy_temp")));
        assertEquals("/em", MonitorKeyValueManager.getInstance().getValue("secondPath"));
        // upgrade zips left in the master's app/updateMaster are set aside
        assertTrue(Files.exists(app.resolve("updateMaster/old.zip_1")));
        assertTrue(System.getSecurityManager() instanceof MySecurityManager);
    }

    @Test
    void platformConfigIsReadFromTheHomesSettings() {
        assertEquals(MonitorTestHome.root().toString(), AnsibleConfig.E_MONITOR_ROOT_PATH);
        assertTrue(new File(MonitorTestHome.app().toFile(), "config/ansible").isDirectory());
        assertEquals("tomcat", PlatformConfigHelper.midType);
        assertEquals(MidType.TOMCAT, PlatformConfigHelper.midTypeEnum);
        assertEquals("tomcat", PlatformConfigHelper.robotMidType());
        assertEquals("jdk17", PlatformConfigHelper.usejdk);
        assertEquals("0", PlatformConfigHelper.useipv6);
        assertFalse(PlatformConfigHelper.isXC());
        assertTrue(PlatformConfigHelper.withAnsible);
        // the embedded Tomcat is the middleware the monitor runs in
        assertEquals(new File(System.getProperty("catalina.base")).getAbsolutePath() + File.separator, PlatformConfigHelper.monitorMidPath);

        File appProperties = MonitorTestHome.root().resolve("app.properties").toFile();
        PlatformConfigHelper.refreshWithAnsible(0);
        assertFalse(PlatformConfigHelper.withAnsible);
        assertEquals("0", PropUtil.getProperties(appProperties).getProperty("withAnsible"));
        PlatformConfigHelper.refreshWithAnsible(1);
        Properties properties = PropUtil.getProperties(appProperties);
        assertEquals("1", properties.getProperty("withAnsible"));
        assertEquals("tomcat", properties.getProperty("midType"));
    }

    @Test
    void elasticsearchPoolTakesItsAddressFromEsPoolProperties() throws Exception {
        RestHighLevelClient client = ElasticSearchPoolUtil.getClient();
        try {
            assertNotNull(client);
            assertEquals("127.0.0.1", EsClientPoolFactory.ES_IP);
        } finally {
            ElasticSearchPoolUtil.returnClient(client);
        }
        assertTrue(ElasticSearchPoolUtil.getPoolStats().contains("numIdle=1"));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
