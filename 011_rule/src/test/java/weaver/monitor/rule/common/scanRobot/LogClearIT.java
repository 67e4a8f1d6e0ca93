package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Year;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * ScanLogClear and ScanPackageLogClear on their schedules: update zips older than
 * yesterday, this year's download folders, migration node copies older than 20 days and the
 * package logs go (the files; their folders stay); recent ones stay. Once there is a migration
 * folder, each robot deletes its own async-profiler library (DELETE_OS).
 */
class LogClearIT extends UiMonitor {

    static {
        everyTwoSeconds("weaver.monitor.rule.common.scanRobot.ScanLogClear");
        everyTwoSeconds("weaver.monitor.rule.common.scanRobot.ScanPackageLogClear");
    }

    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-e10"};
    }

    private static Path file(String path, int daysOld) throws IOException {
        Path file = HOME.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "x");
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return file;
    }

    @Test
    void oldZipsDownloadsNodeCopiesAndPackageLogsGoRecentOnesStay() throws Exception {
        // the robot joins before the migration folder is there
        startRobot();
        Path library = Files.createDirectories(robotHome.resolve("app/async-profiler/lib")).resolve("libasyncProfiler.so");
        Files.writeString(library, "x");
        Path oldZip = file("app/updateMaster/old.zip", 3);
        Path newZip = file("app/updateMasterAndAgent/new.zip", 0);
        Path download = file("app/download/" + Year.now().getValue() + "0101/a.txt", 0);
        Path oldYearDownload = file("app/download/20010101/a.txt", 0);
        Path oldCopy = file("migration/node_copy_1/a.txt", 0);
        Files.setLastModifiedTime(oldCopy.getParent(), FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
        Path newCopy = file("migration/node_copy_2/a.txt", 0);
        Path robotLog = file("package/logs/robot.log", 0);
        Path otherLog = file("package/logs/other.log", 0);
        ruleUiLoaded();

        await(() -> !Files.exists(oldZip) && !Files.exists(download) && !Files.exists(oldCopy) && robotLog.toFile().length() == 0, 60,
                "old files not cleared");
        assertTrue(Files.exists(newZip) && Files.exists(oldYearDownload) && Files.exists(newCopy));
        assertTrue(otherLog.toFile().length() > 0);
        await(() -> !Files.exists(library), 60, "the robot's async-profiler library not deleted");
    }
}
