package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;
import weaver.monitor.util.IPUtil;

/**
 * Over HTTP from the monitor's start: the robots' list, status, alias, agent upgrade, stop,
 * start (only the master's own robot can be started: the robot here is the one of the monitor's own
 * machine, both on this host's intranet address) and unregister.
 */
class MonitorAgentIT extends UiMonitor {

    @Override
    protected String monitorIp() {
        return IPUtil.getInnerIp();
    }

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
        try {
            // started again from its home's bin/startup.sh, the robot joins again without the mark of its stop
            BooleanSupplier joined = () -> jdbcTemplate.queryForObject("select count(*) from monitoragent where ip = ? and monitorstatus = 1",
                    Integer.class, ip) > 0;
            assertTrue(post("/cp/startAgent.json", robot, token).getBoolean("data"));
            await(joined, 60, "robot not back");
            String markOff = rest.getForObject("http://" + ip + ":" + robotPort + "/nettyMarkOff.json", String.class);
            assertEquals("", JSON.parseObject(markOff).getString("nettyMarkOff"));
            assertEquals(List.of(ip), post("/cp/batchReStartAgent.json", Map.of("targetPage", "it", "server", List.of(robot)), token).getJSONArray("data"));
            await(joined, 60, "robot not back after the restart");

            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
            assertEquals("true", post("/cp/unregister.json", robot, token).getString("data"));
            assertEquals(0, (int) jdbcTemplate.queryForObject("select count(*) from monitoragent where machine_id = ?", Integer.class, machineId));
            // the robot's home's stop.sh stopped it
            await(() -> robotProcesses().findAny().isEmpty(), 30, "robot still running");
        } finally {
            robotProcesses().forEach(ProcessHandle::destroy);
        }
    }

    /** The robots of the test's robot home, the one startAgent started included. */
    private Stream<ProcessHandle> robotProcesses() {
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("-Dmonitor.home=" + robotHome));
    }
}
