package weaver.monitor.rule.common.h2Compact;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * H2StableDiskRule, switched on, past its compact threshold (0 GB) and under its stop
 * threshold (the default 60 GB), compacts the database and keeps the monitor running; its
 * watchdog scripts are written at load. In a JVM of its own (failsafe forks one per class).
 */
class H2StableDiskIT extends UiMonitor {

    static {
        everyTwoSeconds("weaver.monitor.rule.common.h2Compact.H2StableDiskRule");
    }

    @Test
    void pastTheCompactThresholdTheDatabaseIsCompacted() throws Exception {
        ruleUiLoaded();
        DataSource before = jdbcTemplate.getDataSource();
        bloatDatabase();
        SystemSetting.setProperty("h2.stable.threshold.compact", "0");
        SystemSetting.setProperty("h2.stable.enable", "1");
        await(() -> jdbcTemplate.getDataSource() != before, 120, "not compacted");
        assertTrue(Files.exists(HOME.resolve("startWatchdog.sh")) && Files.exists(HOME.resolve("stopWatchdog.sh")));
    }
}
