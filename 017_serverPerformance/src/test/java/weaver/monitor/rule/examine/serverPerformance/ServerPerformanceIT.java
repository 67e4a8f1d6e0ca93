package weaver.monitor.rule.examine.serverPerformance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.common.Const;
import weaver.monitor.rule.ExamineResult;

/**
 * ServerPerformanceRule, loaded at the monitor's start, reports each run of at
 * least five CPU samples at 80 % or more within the last seven days of CPU_INFO.
 */
class ServerPerformanceIT extends LaidOutMonitor {

    private static final String RULE = "weaver.monitor.rule.examine.serverPerformance.ServerPerformanceRule";

    @Test
    void theSpansOfFiveOrMoreSamplesAtEightyPercentInTheLastSevenDays() throws Exception {
        long start = System.currentTimeMillis() - 3 * 86_400_000L;
        // a run of five closed by a low sample, four highs, then a run still open at the end
        double[] busy = {0.85, 0.9, 0.8, 0.95, 0.88, 0.7, 0.9, 0.9, 0.9, 0.9, 0.2, 0.81, 0.82, 0.83, 0.84, 0.85};
        for (int i = 0; i < busy.length; i++) {
            sample("10.0.0.1", start + i * 60_000L, busy[i]);
        }
        // six high samples eight days ago and four now: no span
        for (int i = 0; i < 6; i++) {
            sample("10.0.0.2", start - 5 * 86_400_000L + i * 60_000L, 0.99);
        }
        for (int i = 0; i < 4; i++) {
            sample("10.0.0.2", start + i * 60_000L, 0.99);
        }

        ExamineResult result = examine("rule-serverPerformance", RULE);
        assertTrue(result.isWarning());
        List<Map<String, String>> spans = (List<Map<String, String>>) result.getData();
        assertEquals(List.of(span(start, 0, 4), span(start, 11, 15)), spans);
    }

    private void sample(String ip, long time, double cpu) {
        jdbcTemplate.update("insert into cpu_info(info_time, total_cpu, ip) values(?, ?, ?)", Const.SIMPLE_DATE_FORMAT.format(time), cpu, ip);
    }

    private static Map<String, String> span(long start, int first, int last) {
        return Map.of("ip", "10.0.0.1", "data", "CPU使用率持续高于80%",
                "time", Const.SIMPLE_DATE_FORMAT.format(start + first * 60_000L) + " ~ " + Const.SIMPLE_DATE_FORMAT.format(start + last * 60_000L));
    }
}
