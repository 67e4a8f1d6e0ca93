package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.common.Const;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * The monitor with rule-server loaded and a robot with the server plugin: the handle counts that
 * the robot's JobCollectServer sends every 10 seconds land in server_handle_info under its ip, and
 * what its other collect jobs send in their tables.
 */
class RuleServerIT extends LaidOutMonitor {

    private String ip;

    private String robot() throws Exception {
        if (ip == null) {
            ip = startRobot();
        }
        return ip;
    }

    @Test
    void theRobotsHandleCountsAreStored() throws Exception {
        String ip = robot();
        await(() -> !jdbcTemplate.queryForList("select * from server_handle_info where ip = ?", ip).isEmpty(), 60, "no handle counts stored");
        Map<String, Object> row = jdbcTemplate.queryForMap("select current_handles, max_handles from server_handle_info where ip = ? limit 1", ip);
        long current = ((Number) row.get("CURRENT_HANDLES")).longValue();
        assertTrue(current > 0 && current <= ((Number) row.get("MAX_HANDLES")).longValue(), row::toString);
    }

    @Test
    void diskSpaceGoesThroughTheClustersOwnMapper() throws Exception {
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-server") != null, 60, "rule-server not loaded");
        DataPacket packet = new DataPacket();
        packet.setAction("DiskSpacePacketHandler");
        packet.setSign("10.0.0.9");
        packet.setBody(JSON.parseArray("[{\"shellPath\":\"/\",\"total\":3,\"used\":1,\"unused\":2}]"));
        ReceiveMsgListener.getInstance().handler(packet);
        assertEquals(0.3333, jdbcTemplate.queryForObject("select percentage from disk_info where ip = ?", Double.class, "10.0.0.9"));

        // a disk of no size leaves the other disks of its packet stored
        packet.setSign("10.0.0.10");
        packet.setBody(JSON.parseArray("[{\"shellPath\":\"/\",\"total\":4,\"used\":1,\"unused\":3},{\"shellPath\":\"/none\",\"total\":0,\"used\":0,\"unused\":0}]"));
        ReceiveMsgListener.getInstance().handler(packet);
        assertEquals(List.of(0.25, 0.0), jdbcTemplate.queryForList("select percentage from disk_info where ip = ? order by shell_path", Double.class, "10.0.0.10"));
    }

    @Test
    void theRobotsCollectJobsFillTheirTablesAndTheTopThreads() throws Exception {
        String ip = robot();
        // JobCollectServer every 10 seconds, JobCheckServer (iostat, sar and the counts) every minute
        for (String table : List.of("CPU_INFO", "MEM_INFO", "LOADAVG_INFO", "SYSTEM_INFO", "THREAD_INFO", "USER_INFO", "PORT_INFO", "NET_INFO", "IO_INFO")) {
            await(() -> jdbcTemplate.queryForObject("select count(*) from " + table + " where IP = ?", Integer.class, ip) > 0, 150, table + " empty");
        }
        float cpu = jdbcTemplate.queryForObject("select max(TOTAL_CPU) from CPU_INFO where IP = ?", Float.class, ip);
        assertTrue(cpu >= 0 && cpu <= 1, String.valueOf(cpu));
        assertTrue(jdbcTemplate.queryForObject("select max(THREADS) from THREAD_INFO where IP = ?", Integer.class, ip) > 0);
        assertTrue(jdbcTemplate.queryForList("select IFACE from NET_INFO where IP = ?", String.class, ip).contains("lo"));
        // the top -H output every 40 seconds, kept where the log export takes it from
        File toph = HOME.resolve("app/data/toph/" + ip).toFile();
        await(() -> toph.isDirectory() && FileUtils.listFiles(toph, null, true).stream().anyMatch(f -> read(f).contains("PID")), 60, "no top -H");
    }

    @Test
    void theExamineRuleReadsTheCpuSamplesAsTheRobotSendsThem() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        for (int i = 5; i > 0; i--) {
            DataPacket packet = new DataPacket();
            packet.setAction("CpuPacketHandler");
            packet.setSign("10.0.0.8");
            packet.setBody(JSON.parseObject("{\"time\":" + (now - i * 10) + ",\"cpuUsage\":0.9,\"maxUsePid\":\"1\"}"));
            ReceiveMsgListener.getInstance().handler(packet);
        }
        List<Map<String, String>> spans = (List<Map<String, String>>) examine("rule-serverPerformance",
                "weaver.monitor.rule.examine.serverPerformance.ServerPerformanceRule").getData();
        assertEquals(List.of(Const.SIMPLE_DATE_FORMAT.format((now - 50) * 1000) + " ~ " + Const.SIMPLE_DATE_FORMAT.format((now - 10) * 1000)),
                spans.stream().filter(span -> "10.0.0.8".equals(span.get("ip"))).map(span -> span.get("time")).collect(Collectors.toList()));
    }

    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
