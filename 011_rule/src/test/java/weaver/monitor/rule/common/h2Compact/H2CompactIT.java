package weaver.monitor.rule.common.h2Compact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.UIController;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * H2ShutdownCompactRule compacts the monitor's H2 database once it is past h2.compact.size
 * gigabytes (0 here) and gives the monitor a new pool.
 */
class H2CompactIT extends UiMonitor {

    static {
        everyTwoSeconds("weaver.monitor.rule.common.h2Compact.H2ShutdownCompactRule");
    }

    @Test
    void theDatabasePastItsSizeIsCompactedAndThePoolRenewed() throws Exception {
        ruleUiLoaded();
        DataSource before = jdbcTemplate.getDataSource();
        bloatDatabase();
        SystemSetting.setProperty("h2.compact.size", "0");
        await(() -> jdbcTemplate.getDataSource() != before && !UIController.isShutDown, 120, "not compacted");
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from monitor_user where user_name = 'admin'", Integer.class));
    }
}
