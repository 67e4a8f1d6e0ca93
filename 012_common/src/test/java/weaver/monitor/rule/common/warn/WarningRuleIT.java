package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * WarningRule on its schedule judges an option's data source against
 * its thresholds, and WarningDataPushConsumer pushes each warning by its ways.
 */
class WarningRuleIT extends WarningMonitor {

    private static final String HANDLE = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0103";
    private static final String DISK = "5d1f0a2e-6b3c-4e8a-9f01-0c1a2b3c4d03";

    private void handles(String ip, long current) {
        jdbcTemplate.update("insert into server_handle_info(info_time, current_handles, max_handles, ip) values(now(), ?, 1000, ?)", current, ip);
    }

    @Test
    void anOptionOverItsThresholdWarnsOnceByEachWayAndUnderItNone() throws Exception {
        awaitCluster();
        machine("m-hot", "127.0.0.21");
        machine("m-cool", "127.0.0.22");
        handles("127.0.0.21", 950);
        handles("127.0.0.22", 100);
        // the seeded handle option also pushes to the webhook; a silent one and the disk one on the same data
        jdbcTemplate.update("update warn_center_option set warnWayId = '1,6' where id = ?", HANDLE);
        option("silent-handles", "夜间句柄", 2, "wr-03", "6", "90", "80", "70");
        option(DISK, "磁盘空间使用率(%)", 2, "wr-03", "6", "90", "80", "70");

        await(() -> !logged(HANDLE).isEmpty() && !received(HANDLE).isEmpty(), 60, "no warning pushed");
        assertEquals("服务器句柄使用率,95.00,超高危阈值90", logged(HANDLE).get(0));
        assertEquals("服务器句柄使用率,95.00,超高危阈值90", received(HANDLE).get(0).getString("title"));
        Thread.sleep(6000);
        // three more runs within the throttle window: still one push, nothing for the machine under the threshold
        assertEquals(1, received(HANDLE).size());
        assertTrue(jdbcTemplate.queryForList("select ip from warning_message where msg_type = ? and ip <> '127.0.0.21'", HANDLE).isEmpty());
        // not in the silent window, not for the first disk alert held back
        assertTrue(received("silent-handles").isEmpty());
        assertTrue(received(DISK).isEmpty());
    }
}
