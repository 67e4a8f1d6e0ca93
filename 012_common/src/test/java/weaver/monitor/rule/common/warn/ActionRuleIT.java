package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;

/**
 * ActionRuleWatchRule (every ten seconds) finds the active connections of a
 * service's druid pool above 30 for 30 seconds, and HighActiveConnJstackRule takes three jstacks
 * of the process the robot's scan reported.
 */
class ActionRuleIT extends WarningMonitor {

    private static File[] dumps() {
        File[] files = new File(RuntimeUtil.getThreadInfoPath()).listFiles((dir, name) -> name.startsWith("jstack_weaver-pool-service_8080_"));
        return files == null ? new File[0] : files;
    }

    @Test
    void activeConnectionsAboveThirtyForThirtySecondsTakeThreeJstacks() throws Exception {
        awaitCluster();
        reportedServer("s-pool", "weaver-pool-service", ProcessHandle.current().pid());
        jdbcTemplate.update("insert into e10druidpoolinfo(SERVERID, INFO_TIME, NAME, ActiveCount) values('s-pool', now(), 'master', 31)");

        // not before the 30 seconds
        Thread.sleep(20_000);
        assertEquals(0, dumps().length);
        await(() -> dumps().length == 3, 60, "no three jstacks");
        for (File dump : dumps()) {
            assertTrue(Files.readString(dump.toPath()).contains("Full thread dump"), Arrays.toString(dumps()));
        }
    }
}
