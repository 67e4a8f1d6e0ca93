package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Job 6: the scans that work on each machine through its robot, run as their schedule runs them,
 * with a robot started on this machine; the host's files they change are put back.
 */
class RobotScansIT extends UiMonitor {

    private static final String SCANS = "weaver.monitor.rule.common.scanRobot.";

    private String robotIp;

    private String robotMachineId;

    @BeforeAll
    void robotJoined() throws Exception {
        robotIp = startRobot();
        robotMachineId = jdbcTemplate.queryForObject("select id from machine_info where ip = ?", String.class, robotIp);
    }

    @Test
    void theLegacySystemdServiceIsRemovedOnce() throws Exception {
        Path unit = Paths.get("/etc/systemd/system/emonitor.service");
        byte[] kept = Files.exists(unit) ? Files.readAllBytes(unit) : null;
        Files.createDirectories(unit.getParent());
        Files.writeString(unit, "[Service]\nExecStart=/bin/true\n");
        try {
            runRule(SCANS + "ScanSendServiceFile");
            assertFalse(Files.exists(unit));
            assertTrue(Files.readString(HOME.resolve("package/logs/uninstallLegacySystemd.log")).contains(robotIp + "已清理存量 systemd 自启动服务"));
        } finally {
            if (kept != null) {
                Files.write(unit, kept);
            } else {
                Files.deleteIfExists(unit);
            }
        }
    }

    @Test
    void theMissingRebootLinesOfTheRobotAreAddedToCrontab() throws Exception {
        Path crontab = Paths.get("/etc/crontab");
        byte[] kept = Files.exists(crontab) ? Files.readAllBytes(crontab) : null;
        try {
            runRule(SCANS + "ScanSelfStartCrontabFix");
            String lines = Files.readString(crontab);
            assertTrue(lines.contains("@reboot root nohup " + robotHome + "/bin/startup.sh &"), lines);
            assertTrue(lines.contains("@reboot root " + robotHome + "/app/cmd/restartLog.sh"), lines);
        } finally {
            if (kept != null) {
                Files.write(crontab, kept);
            } else {
                Files.deleteIfExists(crontab);
            }
        }
    }

    @Test
    void theServicesOfTheRobotsMachineAreLoggedWithTheirProcesses() throws Exception {
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable) values('p1', 'weaver-base', 'E10_MICRO', ?, '1')",
                robotMachineId);
        runRule(SCANS + "ScanServerProcessLog");
        Path log = HOME.resolve("app/data/serverProcess/" + robotIp + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        // no robot reports a pid of its services: the service is logged as not found
        assertTrue(Files.readString(log).contains("weaver-base(pid=空"), Files.readString(log));
    }
}
