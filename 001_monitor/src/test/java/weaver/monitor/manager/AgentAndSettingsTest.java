package weaver.monitor.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.MonitorTestHome;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.util.SpringContextUtil;

class AgentAndSettingsTest extends MonitorTestBase {

    @Test
    void agentStatusFollowsTheHeartbeatsWithTheStatusThreadRunning() {
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("checkMonitorStatus-thread")));
        MonitorAgentManager agents = MonitorAgentManager.getInstance();
        // the monitor's own agent, row '1', on its machine
        Map<String, Object> local = agents.getLocalAgent();
        assertEquals(MachineInfoManager.MASTER_MACHINE_ID, local.get("machine_id"));
        assertEquals("9081", local.get("port"));

        agents.register("127.0.0.7", "127.0.0.7:9091/robot", "m-7", "client-7");
        agents.updateStaus("127.0.0.7:9091/robot", 0);
        assertTrue(agents.isAgentExist("127.0.0.7"));
        assertFalse(agents.isAgentExist("127.0.0.8"));
        agents.updateStatus("127.0.0.7");
        assertEquals(1, agents.getAgentByIp("127.0.0.7").get("monitorstatus"));
        assertEquals("client-7", agents.getClientIdByMachineId("m-7"));
        agents.unRegister("m-7");
        assertFalse(agents.isAgentExist("127.0.0.7"));
    }

    @Test
    void aServiceIsLoadedWithTheDeletedStateOfItsMachine() {
        jdbcTemplate.update("insert into machine_info(id, ip, enable, isDeleted) values('m-del', '127.0.0.9', '0', 1)");
        jdbcTemplate.update("insert into server_info(id, server_name, machine_id, enable) values('s-del', 'weaver-del', 'm-del', '1')");
        try {
            assertEquals(1, SpringContextUtil.getBean(ServerInfoMapper.class).getServerInfoByName("weaver-del").get(0).getMachineDeleted());
        } finally {
            jdbcTemplate.update("delete from server_info where id='s-del'");
            jdbcTemplate.update("delete from machine_info where id='m-del'");
        }
    }

    @Test
    void settingsAreKeptAndTheLocalIpChangeReachesMachineAgentAndFiles() throws Exception {
        MonitorSettingManager settings = MonitorSettingManager.getInstance();
        assertNull(settings.getSetting(MonitorSettingsName.E10_VERSION));
        assertEquals("5", settings.getSetting(MonitorSettingsName.START_BATCH_MAX_NUM, "5"));
        assertTrue(settings.setSetting(MonitorSettingsName.E10_VERSION, "10.0.1"));
        assertTrue(settings.setSetting(MonitorSettingsName.E10_VERSION, "10.0.2"));
        assertEquals("10.0.2", settings.getSetting("e10Version"));
        assertTrue(settings.getAllSettings().stream().anyMatch(s -> "e10Version".equals(s.getSetName())));

        String oldIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        Path hosts = MonitorTestHome.app().resolve("config/ansible/connection_hosts");
        Files.write(hosts, (oldIp + " ansible_host='" + oldIp + "'\n").getBytes(StandardCharsets.UTF_8));
        try {
            assertTrue(settings.setLocalIp("127.0.0.2", false));
            assertEquals("127.0.0.2", settings.getSetting(MonitorSettingsName.IP_BEEN_SET));
            assertEquals("127.0.0.2", MachineInfoManager.getInstance().getLocalMachine().getIp());
            assertEquals("127.0.0.2", MonitorAgentManager.getInstance().getLocalAgent().get("ip"));
            assertEquals("127.0.0.2 ansible_host='127.0.0.2'", Files.readAllLines(hosts).get(0));
        } finally {
            settings.setLocalIp(oldIp, false);
        }
        assertEquals(oldIp, MachineInfoManager.getInstance().getLocalMachine().getIp());
    }
}
