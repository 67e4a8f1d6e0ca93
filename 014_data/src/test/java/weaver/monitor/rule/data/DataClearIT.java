package weaver.monitor.rule.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.common.Const;
import weaver.monitor.core.RuleRecorder;

/**
 * The monitor loads rule-data, and DataClear, on its cron, deletes the CPU
 * samples older than the default 30 retain days and keeps the others.
 */
class DataClearIT extends LaidOutMonitor {

    static {
        // the laid-out cluster with a schedule of every two seconds instead of 2 a.m.
        try {
            Path settings = HOME.resolve("rules/rule-data/rule.properties");
            Files.writeString(settings, Files.readString(settings).replace("DataClear.cron=0 0 2 * * ?", "DataClear.cron=*/2 * * * * ?"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void dataClearDeletesTheRowsPastTheRetainDaysOnItsSchedule() throws Exception {
        long day = 86_400_000L;
        for (int days : new int[]{31, 40, 29, 1}) {
            jdbcTemplate.update("insert into cpu_info(info_time, total_cpu, ip) values(?, 0.5, ?)",
                    Const.SIMPLE_DATE_FORMAT.format(System.currentTimeMillis() - days * day), "10.0.0." + days);
        }
        await(() -> jdbcTemplate.queryForList("select ip from cpu_info", String.class).size() == 2, 60, "old rows not cleared");
        List<String> kept = jdbcTemplate.queryForList("select ip from cpu_info order by ip", String.class);
        assertEquals(List.of("10.0.0.1", "10.0.0.29"), kept);
        // the pool whose url DataClear's H2 CHECKPOINT reads
        assertTrue(jdbcTemplate.getDataSource() instanceof DruidDataSource);
        assertEquals("rule-base", RuleRecorder.getInstance().getLatestRule("rule-data").getRuleDependencies().get(0).getClusterId());
    }
}
