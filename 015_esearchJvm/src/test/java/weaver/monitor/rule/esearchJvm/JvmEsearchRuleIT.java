package weaver.monitor.rule.esearchJvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;

/**
 * The monitor with rule-esearchJvm loaded and a robot with the plugin monitor-robot-esearch, whose
 * searchPid is this test's JVM: jvmEsearchRule's MEM answer (jstat -gcutil) lands in
 * JVM_MEM_INFO_JSTATE under the robot's ip.
 */
class JvmEsearchRuleIT extends LaidOutMonitor {

    static {
        replaceInRuleProperties("rule-esearchJvm", "jvmEsearchRule.cron=0 */1 * * * ?", "jvmEsearchRule.cron=*/2 * * * * ?");
    }

    @Test
    void theSearchEnginesJvmFiguresFromTheRobotAreStored() throws Exception {
        startRobot();
        stopRobot();
        // the robot again, with the esearch plugin laid out by the build and the search engine's pid
        FileUtils.copyDirectory(new File("../002_core/target/robot/plugins/monitor-robot-esearch"), robotHome.resolve("plugins/monitor-robot-esearch").toFile());
        Files.writeString(robotHome.resolve("conf/robot.properties"), "\nsearchPid=" + ProcessHandle.current().pid() + "\n", StandardOpenOption.APPEND);
        String ip = startRobot();
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable) select 'es', 'esearch', 'around_server', machine_id, '1' from monitoragent where ip = ?", ip);
        await(() -> !jdbcTemplate.queryForList("select * from JVM_MEM_INFO_JSTATE where IP = ?", ip).isEmpty(), 60, "no jvm figures stored");
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from JVM_MEM_INFO_JSTATE where IP = ? limit 1", ip);
        assertEquals("esearch", row.get("SERVERNAME"));
        double eden = ((Number) row.get("E")).doubleValue();
        assertTrue(eden >= 0 && eden <= 100 && ((Number) row.get("O")).doubleValue() > 0 && ((Number) row.get("GCT")).doubleValue() >= 0, row::toString);
        assertTrue(Math.abs(((Timestamp) row.get("INFO_TIME")).getTime() - System.currentTimeMillis()) < 60_000, row::toString);
    }
}
