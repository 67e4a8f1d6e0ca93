package weaver.monitor.rule.e10DbConnectionPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.util.SessionUtil;

/**
 * The monitor with rule-e10DbConnectionPool loaded: the druid pool stats of an E10 service, read
 * by the rule from the application-server stand-in or sent on a robot's netty link, land in
 * e10druidpoolinfo and in the service's pool-info file.
 */
class E10DbConnectionPoolIT extends LaidOutMonitor {

    private static final String POOLS = "[{\"Name\":\"weaverDruidDataSource\",\"ActiveCount\":%d,\"InitialSize\":5,\"MaxActive\":100},"
            + "{\"Name\":\"otherDataSource\",\"ActiveCount\":1,\"InitialSize\":1,\"MaxActive\":10}]";

    private Process appServer;

    static {
        replaceInRuleProperties("rule-e10DbConnectionPool", "cron=0 */1 * * * ?", "cron=*/2 * * * * ?");
    }

    @AfterAll
    void stopAppServer() {
        if (appServer != null) {
            appServer.destroy();
        }
    }

    /** Only the weaverDruidDataSource entry of the default datasourceNum 1, and its pool-info file line. */
    private void assertStored(String serverId, int active, String ip, String serverName) throws Exception {
        await(() -> !jdbcTemplate.queryForList("select * from e10druidpoolinfo where SERVERID = ?", serverId).isEmpty(), 60, "no pool stats of " + serverId);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select NAME, ActiveCount, MaxActive from e10druidpoolinfo where SERVERID = ?", serverId);
        assertEquals(Map.of("NAME", "weaverDruidDataSource", "ACTIVECOUNT", active, "MAXACTIVE", 100), Map.copyOf(rows.get(0)));
        assertTrue(rows.stream().allMatch(row -> "weaverDruidDataSource".equals(row.get("NAME"))), rows::toString);
        Path file = HOME.resolve("app/data/poolinfo/" + ip + "/" + serverName + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        List<String> lines = Files.readAllLines(file);
        assertTrue(lines.get(0).startsWith("ALIAS\tINFO_TIME"), lines::toString);
        assertTrue(lines.get(1).startsWith("e10\t") && lines.get(1).endsWith("\t" + active + "\t5\t\t100\t" + serverName + "\tweaverDruidDataSource\t"), lines::toString);
    }

    @Test
    void theRuleReadsTheServicesDruidPoolPastTheMissingRuleUi() throws Exception {
        // 51 active connections: SqlUtils of rule-ui (not loaded) is asked first, and that failure is only logged
        Path figures = Files.writeString(Files.createTempFile("druid", ".json"), "{\"druid\":" + String.format(POOLS, 51) + "}");
        int port = freePort();
        appServer = new ProcessBuilder("../stubs/appserver/appserver", String.valueOf(port), figures.toString()).inheritIO().start();
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable, server_url) values('e10-base', 'weaver-base', 'E10_MICRO', ?, '1', ?)",
                MachineInfoManager.MASTER_MACHINE_ID, "http://127.0.0.1:" + port);
        String ip = jdbcTemplate.queryForObject("select ip from machine_info where id = ?", String.class, MachineInfoManager.MASTER_MACHINE_ID);
        assertStored("e10-base", 51, ip, "weaver-base");
    }

    @Test
    void aPacketOnTheRobotsNettyLinkIsStoredTheSameWay() throws Exception {
        String ip = startRobot();
        String machineId = jdbcTemplate.queryForObject("select machine_id from monitoragent where ip = ?", String.class, ip);
        DataPacket packet = new DataPacket();
        packet.setAction("E10DBConnPoolPacketHandler");
        packet.setIp(ip);
        packet.setSign("e10-hrm###weaver-hrm");
        packet.setBody("{\"data\":" + String.format(POOLS, 7) + "}");
        // as the monitor's pipeline takes it from the robot's channel
        SessionUtil.CLIENT_ID_CHANNEL_MAP.get(MonitorAgentManager.getInstance().getClientIdByMachineId(machineId)).pipeline().fireChannelRead(packet);
        assertStored("e10-hrm", 7, ip, "weaver-hrm");
    }
}
