package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * The monitor with rule-server loaded and a robot with the server plugin: the handle counts that
 * the robot's JobCollectServer sends every 10 seconds land in server_handle_info under its ip.
 */
class RuleServerIT extends LaidOutMonitor {

    @Test
    void theRobotsHandleCountsAreStored() throws Exception {
        String ip = startRobot();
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
    }
}
