package weaver.monitor.rule.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.ScheduleExecutable;
import weaver.monitor.util.PropUtil;

/**
 * Checks that rule-emonitorBackup, loaded at the monitor's start, backs up the monitor
 * itself in the minute of backup.time once an install task has finished (status 4): the backup
 * tables as CSV (H2), the listed files zipped, both sent to a started robot, old backups pruned
 * here and there.
 */
class EmonitorBackupRuleIT extends LaidOutMonitor {

    private Path dir;

    @AfterAll
    void removeTask() {
        jdbcTemplate.update("delete from server_install_task where id = 'it-task'");
        FileUtils.deleteQuietly(dir.toFile());
    }

    @Test
    void afterAnInstallTheDatabaseAndFilesAreBackedUpSentToARobotAndPruned() throws Exception {
        String robotIp = startRobot();
        Path robotBackups = Files.createDirectories(Path.of(MachineInfoManager.getInstance().getMonitorDir(robotIp), "e-monitor-backup"));
        Files.writeString(robotBackups.resolve("E_MONITOR_BAK_2020-01-01 02:00:00.zip"), "old");
        dir = Files.createTempDirectory("emonitor-backup-it");
        Path files = Files.createDirectories(dir.resolve("files"));
        Files.writeString(files.resolve("a.properties"), "a=1\n");
        Files.writeString(files.resolve("run.log"), "left out\n");
        Path backups = dir.resolve("backups");
        Files.createDirectories(backups.resolve("mybak/2020-01-01"));
        Files.writeString(backups.resolve("E_MONITOR_BAK_2020-01-01 02:00:00.zip"), "old");
        // the whole run within one minute, after the rule's own run at its second 0
        while (LocalTime.now().getSecond() > 55 || LocalTime.now().getSecond() < 2) {
            Thread.sleep(500);
        }
        // over the defaults the rule wrote at its load
        Path settings = HOME.resolve("app/config/backup.properties");
        Files.writeString(settings, "\nbackup.time=" + new SimpleDateFormat("HH:mm").format(new Date()) + "\nbackup.path=" + backups
                + "\nbackup.otherMachine.enable=true\nbackup.db.num=1\nbackup.file.num=1\nbackup.file.list=" + files + "\n", StandardOpenOption.APPEND);

        run();
        assertFalse(Files.exists(backups.resolve("mybak.zip")), "backed up without a finished install");

        jdbcTemplate.update("insert into server_install_task(id, task_id, status, deleted) values('it-task', 'it-task', 4, 0)");
        run();
        String time = PropUtil.getProperties(settings.toFile()).getProperty("backup.last.time");
        String day = time.substring(0, 10);
        assertEquals(Set.of(day), names(backups.resolve("mybak")));
        assertTrue(Files.readString(backups.resolve("mybak/" + day + "/machine_info.csv")).contains(robotIp));
        String zip = "E_MONITOR_BAK_" + time + ".zip";
        assertEquals(Set.of("mybak", "mybak.zip", zip), names(backups));
        assertEquals(Set.of("files/", "files/a.properties"), entries(backups.resolve(zip)));
        assertEquals(Set.of("mybak.zip", zip), names(robotBackups), this::robotLog);
        assertArrayEquals(Files.readAllBytes(backups.resolve(zip)), Files.readAllBytes(robotBackups.resolve(zip)));
    }

    private void run() {
        ((ScheduleExecutable) RuleRecorder.getInstance().getLatestRule("rule-emonitorBackup").getRuleInfos().get(0).getInstance()).process();
    }

    private static Set<String> names(Path folder) {
        Set<String> names = new HashSet<>();
        for (String name : folder.toFile().list()) {
            names.add(name);
        }
        return names;
    }

    private static Set<String> entries(Path zip) throws Exception {
        Set<String> entries = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        return entries;
    }
}
