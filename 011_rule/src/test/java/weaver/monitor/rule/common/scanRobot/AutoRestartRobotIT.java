package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Job 2: ScanAutoRestartRobot takes a robot whose netty link is lost through a restart (stop,
 * then start; the start itself is MonitorAgentService's, for robots on the monitor's own machine), and
 * within the next 15 minutes leaves it alone.
 */
class AutoRestartRobotIT extends UiMonitor {

    @Test
    void aLostRobotIsTakenThroughARestartAtMostOnceInFifteenMinutes() throws Exception {
        String ip = startRobot();
        stopRobot();
        runRule("weaver.monitor.rule.common.scanRobot.ScanAutoRestartRobot");
        runRule("weaver.monitor.rule.common.scanRobot.ScanAutoRestartRobot");
        String log = Files.readString(HOME.resolve("package/logs/robot.log"));
        assertEquals(1, StringUtils.countMatches(log, ip + " 节点下次重启时间"), log);
        assertEquals(1, StringUtils.countMatches(log, ip + "netty失联"), log);
        assertTrue(log.contains(ip + " 节点未到重启时间"), log);
    }
}
