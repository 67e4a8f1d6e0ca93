package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * ScanDbPingCheck pings the database host of each E10 service's data source (127.0.0.2, a
 * host other than the service's) from the service's machine (here the monitor's own) and appends
 * the result (reached) to data/dbPing/&lt;ip&gt;/&lt;day&gt;.log.
 */
class DbPingIT extends UiMonitor {

    static {
        everyTwoSeconds("weaver.monitor.rule.common.scanRobot.ScanDbPingCheck");
    }

    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-e10"};
    }

    @Test
    void eachServicesDatabaseIsPingedFromItsMachine() throws Exception {
        String robotIp = startRobot();
        e10ServiceOnMariaDb("weaver-base", "127.0.0.2");
        jdbcTemplate.update("update server_info set machine_id = ? where id = ?", MachineInfoManager.getInstance().getMachineIdByIp(robotIp),
                e10ServiceOnMariaDb("weaver-workflow", "127.0.0.2"));
        ruleUiLoaded();
        for (String ip : new String[]{"127.0.0.1", robotIp}) {
            Path log = HOME.resolve("app/data/dbPing/" + ip + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
            await(() -> Files.exists(log), 60, "no ping log of " + ip);
            String line = Files.readString(log);
            // ping (Debian's iputils-ping) reached the database's host
            assertTrue(line.contains(ip + " -> 127.0.0.2:3306 | 数据库=mysql | 结果=通 |"), line);
        }
    }
}
