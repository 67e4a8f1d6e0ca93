package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * ScanMysqlSqlLog, through SqlUtils.processMysqlSqlLog, records the long running and the
 * frequent statements of the real MariaDB that a dbSetting row names (rows as 008's
 * MysqlMonitorRule keeps them), in the monitor's tables and in data/db/&lt;ip&gt;/&lt;day&gt;/.
 */
class MysqlSqlLogIT extends UiMonitor {

    static {
        everyTwoSeconds("weaver.monitor.rule.common.scanRobot.ScanMysqlSqlLog");
    }

    @Test
    void theRunningStatementsOfTheDatabaseAreRecorded() throws Exception {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS dbSetting (id varchar(50) PRIMARY KEY, isNow varchar(50), db_type varchar(50), url VARCHAR(255),"
                + " sourceIP VARCHAR(50), db_name VARCHAR(100) UNIQUE, paw VARCHAR(500), name VARCHAR(500), major VARCHAR(500))");
        jdbcTemplate.update("insert into dbSetting(id, db_type, url, name, paw, db_name, sourceIP, isNow) values ('d1', 'mysql', ?, 'test', 'test', ?, '127.0.0.1', 1)",
                "jdbc:mysql://127.0.0.1:3306/mysql", "mysql-127.0.0.1-3306");
        Process slow = new ProcessBuilder("mysql", "-utest", "-ptest", "-h127.0.0.1", "-e", "select sleep(40) as slow_statement").start();
        try {
            ruleUiLoaded();
            // the frequent statements are stored right after the slow ones, in the same run
            await(() -> jdbcTemplate.queryForObject("select count(*) from mysql_runtime_data where info like '%slow_statement%'", Integer.class) > 0
                    && jdbcTemplate.queryForObject("select count(*) from mysql_frequency_data where sql_count >= 1", Integer.class) > 0,
                    60, "slow or frequent statements not recorded");
        } finally {
            slow.destroy();
        }
        File day = HOME.resolve("app/data/db/127.0.0.1/" + new SimpleDateFormat("yyyyMMdd").format(new Date())).toFile();
        assertTrue(day.list().length > 0, "no archive file");
        // the first run's file, complete before its rows were stored, is JSON with notes
        File first = Arrays.stream(day.listFiles()).sorted().findFirst().get();
        assertTrue(JSON.parseObject(Files.readString(first.toPath())).getJSONArray("runtimeTop") != null);
    }
}
