package weaver.monitor.rule.examine.serverTimeCheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.rule.ExamineResult;

/**
 * ServerTimeCheckRule, loaded at the monitor's start, asks a started robot for
 * its TIME and warns when it is more than 60 s off the monitor's clock. The robot runs on this
 * host's clock, then under faketime two minutes ahead.
 */
class ServerTimeCheckIT extends LaidOutMonitor {

    private static final String RULE = "weaver.monitor.rule.examine.serverTimeCheck.ServerTimeCheckRule";

    @Test
    void aWarningForARobotMoreThanAMinuteOffTheMonitorsClock() throws Exception {
        startRobot();
        ExamineResult inStep = examine("rule-serverTimeCheck", RULE);
        assertFalse(inStep.isWarning(), robotLog());
        assertEquals(List.of(), inStep.getData());

        stopRobot();
        String ip = startRobot("faketime", "-f", "+120s");
        ExamineResult ahead = examine("rule-serverTimeCheck", RULE);
        assertTrue(ahead.isWarning(), robotLog());
        List<Map<String, String>> rows = (List<Map<String, String>>) ahead.getData();
        assertEquals(1, rows.size(), robotLog());
        assertEquals(ip, rows.get(0).get("ip"));
        assertEquals("服务器:" + ip + ",服务器时间与主程序服务器时间差超过1分钟,请及时处理！", rows.get(0).get("data"));
    }
}
