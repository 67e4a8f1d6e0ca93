package weaver.monitor.rule.examine.diskFreeSpace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.ExamineResult;

/**
 * DiskFreeSpaceRule, loaded at the monitor's start, measures a service's disk
 * locally on the master and through the robot's DiskCapacity action elsewhere, and warns above
 * 90 %. Both measure the root file system, so the robot runs chrooted (in a mount namespace of its
 * own) on a 10 GiB ext4 disk that the test fills; the master's disk is this host's.
 */
class DiskFreeSpaceIT extends LaidOutMonitor {

    private static final String RULE = "weaver.monitor.rule.examine.diskFreeSpace.DiskFreeSpaceRule";
    private static final long GIB = 1L << 30;
    private static final String CHROOT = "r=$1; for d in /bin /sbin /lib /lib64 /usr /etc /dev /proc /sys $2 $3; do"
            + " [ -e $d ] && mkdir -p $r$d && mount --rbind $d $r$d; done; shift 3; exec chroot $r \"$@\"";

    private Path dir;
    private Path disk;
    private String ip;

    @BeforeAll
    void robotOnATenGibDisk() throws Exception {
        dir = Files.createTempDirectory("robot-disk");
        disk = Files.createDirectory(dir.resolve("root"));
        try (RandomAccessFile image = new RandomAccessFile(dir.resolve("disk.img").toFile(), "rw")) {
            image.setLength(10 * GIB);
        }
        run("mkfs.ext4", "-q", "-F", "-m", "0", dir.resolve("disk.img"));
        // minixdf: the whole 10 GiB count as the disk's size
        run("mount", "-o", "loop,minixdf", dir.resolve("disk.img"), disk);
        ip = startRobot("unshare", "-m", "sh", "-c", CHROOT, "sh", disk.toString(), System.getProperty("java.home"), System.getProperty("java.io.tmpdir"));
        jdbcTemplate.update("insert into server_info(id, server_name, machine_id, enable, server_dir) values('master', 'master', ?, '1', ?)",
                MachineInfoManager.MASTER_MACHINE_ID, HOME.toString());
        jdbcTemplate.update("insert into server_info(id, server_name, machine_id, enable, server_dir) values('robot', 'robot', ?, '1', '/opt/app')",
                MachineInfoManager.getInstance().getMachineIdByIp(ip));
    }

    @AfterAll
    void unmount() throws Exception {
        stopRobot();
        run("umount", disk);
        FileUtils.deleteQuietly(dir.toFile());
    }

    @Test
    void aWarningForTheRobotsDiskOver90PercentNoneAt90() throws Exception {
        // 10 GiB with 1.5 GiB free is 85.00 %, with 0.5 GiB free 95.00 %
        run("fallocate", "-l", disk.toFile().getFreeSpace() - GIB - GIB / 2, disk.resolve("fill"));
        run("fallocate", "-l", GIB, disk.resolve("more"));
        ExamineResult full = examine("rule-diskFreeSpace", RULE);
        assertTrue(full.isWarning(), this::robotLog);
        List<Map<String, String>> rows = (List<Map<String, String>>) full.getData();
        assertEquals(List.of(ip), rows.stream().map(row -> row.get("ip")).toList());
        assertTrue(rows.get(0).get("data").startsWith("服务器:" + ip + ",所在磁盘使用率高(已使用超90%)"));

        Files.delete(disk.resolve("more"));
        ExamineResult at90 = examine("rule-diskFreeSpace", RULE);
        assertFalse(at90.isWarning());
        assertEquals(List.of(), at90.getData());
    }

    private static void run(Object... command) throws Exception {
        Process process = new ProcessBuilder(Arrays.stream(command).map(String::valueOf).toArray(String[]::new)).inheritIO().start();
        assertEquals(0, process.waitFor(), Arrays.toString(command));
    }
}
