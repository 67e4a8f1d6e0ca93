package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;
import weaver.monitor.util.IPUtil;

/**
 * ScanAutoRestartRobot restarts a robot whose netty link is lost (stop, then
 * MonitorAgentService's start of the robot of the monitor's own machine, from its folder's
 * bin/startup.sh), and within the next 15 minutes leaves it alone. The robot here is the one of the
 * monitor's own machine: both are on this host's intranet address.
 */
class AutoRestartRobotIT extends UiMonitor {

    @Override
    protected String monitorIp() {
        return IPUtil.getInnerIp();
    }

    @Test
    void aLostRobotIsRestartedAtMostOnceInFifteenMinutes() throws Exception {
        String ip = startRobot();
        stopRobot();
        try {
            runRule("weaver.monitor.rule.common.scanRobot.ScanAutoRestartRobot");
            await(() -> joined(ip), 60, "robot not back");
            // not normal again on a run inside the window (as while it starts): it is left running;
            // its folder as the monitor keeps it at its first join
            jdbcTemplate.update("update monitoragent set monitorstatus = 0 where ip = ?", ip);
            jdbcTemplate.update("update machine_info set monitor_dir = ? where ip = ?", robotHome.toString(), ip);
            ProcessHandle restarted = ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("-Dmonitor.home=" + robotHome)).findFirst().orElseThrow();
            runRule("weaver.monitor.rule.common.scanRobot.ScanAutoRestartRobot");
            assertNull(restarted.onExit().completeOnTimeout(null, 10, TimeUnit.SECONDS).join(), "robot stopped inside its window");
            stopRestarted();
            await(() -> !joined(ip), 60, "robot still joined");
            runRule("weaver.monitor.rule.common.scanRobot.ScanAutoRestartRobot");
        } finally {
            stopRestarted();
        }
        String log = Files.readString(HOME.resolve("package/logs/robot.log"));
        assertEquals(1, StringUtils.countMatches(log, ip + " 节点下次重启时间"), log);
        assertEquals(1, StringUtils.countMatches(log, ip + "netty失联"), log);
        assertTrue(log.contains(ip + " 节点未到重启时间"), log);
    }

    private boolean joined(String ip) {
        return jdbcTemplate.queryForObject("select count(*) from monitoragent where ip = ? and monitorstatus = 1", Integer.class, ip) > 0;
    }

    /** Stops the robot the monitor started from the robot's folder. */
    private void stopRestarted() {
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("-Dmonitor.home=" + robotHome)).forEach(p -> {
            p.destroy();
            p.onExit().orTimeout(10, TimeUnit.SECONDS).join();
        });
    }
}
