package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Job 3 over HTTP from the monitor's start: the robots' list, status, alias, agent upgrade, stop,
 * start (only the master's own robot can be started) and unregister.
 */
class MonitorAgentIT extends UiMonitor {

    @Test
    void theRobotsAreListedRenamedUpgradedStoppedAndUnregistered() throws Exception {
        ruleUiLoaded();
        String token = signIn("admin", "Monitor@2026");
        String ip = startRobot();
        Map<String, Object> robot = Map.of("ip", ip);
        assertTrue(post("/cp/checkAgentStartStatus.json", robot, token).getBoolean("data"));
        assertEquals("1", post("/cp/updateAlias.json", Map.of("ip", ip, "alias", "it-robot"), token).getString("data"));
        JSONObject agent = (JSONObject) post("/cp/getMonitorAgentList.json", Map.of(), token).getJSONArray("data").stream()
                .filter(a -> ip.equals(((JSONObject) a).getString("IP"))).findFirst().orElseThrow();
        assertEquals("it-robot", agent.getString("ALIAS"));
        assertTrue(post("/cp/getMonitorAgentPage.json", Map.of("currentPage", 1, "pageSize", 10, "targetPage", "it"), token).getJSONObject("data")
                .getJSONArray("content").stream().anyMatch(a -> ip.equals(((JSONObject) a).getString("ip"))));

        // the newest robot package goes to the robot's upgrade directory
        File zip = new File(RuntimeUtil.getWebAppRootPath(), "updateMaster/e-monitor-robot-it.zip");
        FileUtils.writeByteArrayToFile(zip, new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals("e-monitor-robot-it.zip", post("/cp/findAgentZip.json", Map.of(), token).getString("data"));
        String upgraded = post("/cp/updateAgent.json", robot, token).getString("data");
        assertTrue(upgraded.startsWith("1/1:" + ip) && !upgraded.contains("失败") && !upgraded.contains("未找到"), upgraded);

        assertTrue(post("/cp/stopAgent.json", robot, token).getBoolean("data"), this::robotLog);
        assertFalse(post("/cp/checkAgentStartStatus.json", robot, token).getBoolean("data"));
        // a robot off the master's machine that does not answer cannot be reached to start
        assertFalse(post("/cp/startAgent.json", robot, token).getBoolean("data"));
        assertEquals(List.of(), post("/cp/batchReStartAgent.json", Map.of("targetPage", "it", "server", List.of(robot)), token).getJSONArray("data"));

        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        assertEquals("true", post("/cp/unregister.json", robot, token).getString("data"));
        assertEquals(0, (int) jdbcTemplate.queryForObject("select count(*) from monitoragent where machine_id = ?", Integer.class, machineId));
    }
}
