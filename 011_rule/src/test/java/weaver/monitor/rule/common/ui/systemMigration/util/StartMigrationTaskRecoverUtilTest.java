package weaver.monitor.rule.common.ui.systemMigration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A migration resumed after a restart replays the last five messages of its page's log,
 * "### [time] message:text//type:n" lines; other lines are dropped, a missing log gives none.
 */
class StartMigrationTaskRecoverUtilTest {

    @Test
    void theLastFiveMessagesOfTheLogAreReplayed(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("migration.log");
        Files.writeString(log, "### [10:00] message:packed//type:0\n\n### [10:01] message:copied//type:0\nnot a message\n"
                + "### [10:02] message:installed//type:0\n### [10:03] message:nacos [ok]//type:0\n\n### [10:04] message:failed//type:1\n");
        List<String> replayed = StartMigrationTaskRecoverUtil.parseLastFiveLogs(log.toString()).stream()
                .map(entry -> entry.message + "/" + entry.type).collect(Collectors.toList());
        assertEquals(List.of("copied/0", "installed/0", "nacos [ok]/0", "failed/1"), replayed);
        assertEquals(List.of(), StartMigrationTaskRecoverUtil.parseLastFiveLogs(dir.resolve("none.log").toString()));
    }
}
