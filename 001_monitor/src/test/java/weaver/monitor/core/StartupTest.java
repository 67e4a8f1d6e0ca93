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

import javax.sql.DataSource;

import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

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

    @Autowired
    private DataSource dataSource;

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
        // the home is the middleware the monitor runs in: the scripts of its emonitor-master unit and @reboot line lie there
        assertEquals(MonitorTestHome.root() + File.separator, PlatformConfigHelper.monitorMidPath);
        for (String action : new String[]{"start", "restart", "stop"}) {
            assertTrue(new File(PlatformConfigHelper.getMonitorScriptPath(action)).canExecute(), action);
        }
        assertTrue(MonitorTestHome.root().resolve("start_all.sh").toFile().canExecute());

        File appProperties = MonitorTestHome.root().resolve("app.properties").toFile();
        PlatformConfigHelper.refreshWithAnsible(0);
        assertFalse(PlatformConfigHelper.withAnsible);
        assertEquals("0", PropUtil.getProperties(appProperties).getProperty("withAnsible"));
        PlatformConfigHelper.refreshWithAnsible(1);
        Properties properties = PropUtil.getProperties(appProperties);
        assertEquals("1", properties.getProperty("withAnsible"));
        assertEquals("tomcat", properties.getProperty("midType"));
    }

    /**
     * The schema runs at each start: it seeds only what is missing and keeps the user's changes to the seeds.
     */
    @Test
    void theSchemaRunAgainAtAStartKeepsTheChangedSeeds() {
        String option = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0103";
        jdbcTemplate.update("update warn_center_option set warnWayId = '1,5', high = '95', enable = 0 where id = ?", option);
        jdbcTemplate.update("delete from warn_center_way where id = '6'");
        try {
            new ResourceDatabasePopulator(false, false, "UTF-8", new ClassPathResource("monitor-schema.sql")).execute(dataSource);
            assertEquals("1,5 95 0", jdbcTemplate.queryForObject("select warnWayId || ' ' || high || ' ' || enable from warn_center_option where id = ?",
                    String.class, option));
            assertEquals("webHook", jdbcTemplate.queryForObject("select name from warn_center_way where id = '6'", String.class));
        } finally {
            jdbcTemplate.update("update warn_center_option set warnWayId = '1', high = '90', enable = 1 where id = ?", option);
        }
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
