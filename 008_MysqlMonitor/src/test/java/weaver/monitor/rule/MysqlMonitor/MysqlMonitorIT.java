package weaver.monitor.rule.MysqlMonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;

/**
 * The monitor loads rule-MysqlMonitor, copies the services' datasources from
 * Nacos into dbSetting and polls the real MariaDB (into Mysql_date) and PostgreSQL (into
 * db_monitor_data); an Oracle datasource is registered and its poll, without a driver here, fails
 * alone. The monitor runs in a time zone where it is 2 a.m., the hour the rule purges old data.
 */
class MysqlMonitorIT extends LaidOutMonitor {

    private static final long DAY = 86_400_000L;

    static {
        int minutes = 2 * 60 + 5 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
        minutes = minutes > 14 * 60 ? minutes - 1440 : minutes < -12 * 60 ? minutes + 1440 : minutes;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        replaceInRuleProperties("rule-MysqlMonitor", "MysqlMonitorRule.cron=0 */1 * * * ?", "MysqlMonitorRule.cron=*/2 * * * * ?");
        holdBackCluster("rule-MysqlMonitor");
        startNacos();
    }

    @BeforeAll
    void datasourcesThenCluster() throws Exception {
        datasource("weaver-a", "jdbc:mysql://127.0.0.1:3306/mysql?useSSL=false&allowPublicKeyRetrieval=true", "test", "test");
        datasource("weaver-b", "jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
        datasource("weaver-c", "jdbc:oracle:thin:@127.0.0.1:1521/orcl", "system", "oracle");
        jdbcTemplate.update("insert into Mysql_date(mysqlName, Questions, times) values ('mysql-old', 1, ?), ('mysql-recent', 1, ?)",
                System.currentTimeMillis() - 4 * DAY, System.currentTimeMillis() - DAY);
        File oldAnalysis = new File(HOME.toFile(), "app/data/mysqlMonitor/old-analysis");
        Files.createDirectories(oldAnalysis.getParentFile().toPath());
        Files.writeString(oldAnalysis.toPath(), "x");
        assertTrue(oldAnalysis.setLastModified(System.currentTimeMillis() - 2 * DAY));
        File oldDir = new File(HOME.toFile(), "app/data/mysqlMonitor/old-dir");
        Files.createDirectories(oldDir.toPath());
        Files.writeString(oldDir.toPath().resolve("a.txt"), "x");
        assertTrue(oldDir.setLastModified(System.currentTimeMillis() - 2 * DAY));
        dropInCluster("rule-MysqlMonitor");
    }

    @Test
    void datasourcesFromNacosArePolledAndOldDataPurged() throws Exception {
        await(() -> jdbcTemplate.queryForObject("select count(*) from Mysql_date where mysqlName = 'mysql-127.0.0.1-3306'", Integer.class) > 0
                && jdbcTemplate.queryForObject("select count(*) from db_monitor_data where db_name = 'pg-127.0.0.1-5432'", Integer.class) > 0, 60,
                "no database samples");
        assertEquals(List.of("PG:pg-127.0.0.1-5432", "mysql:mysql-127.0.0.1-3306", "oracle:oracle-127.0.0.1-1521"),
                jdbcTemplate.queryForList("select concat(db_type, ':', db_name) from dbSetting order by db_type", String.class));
        assertTrue(jdbcTemplate.queryForObject("select max(Questions) from Mysql_date where mysqlName = 'mysql-127.0.0.1-3306'", Long.class) > 0);
        assertTrue(jdbcTemplate.queryForObject("select max(metric_value) from db_monitor_data where db_name = 'pg-127.0.0.1-5432' and metric_name = 'connections'",
                Double.class) >= 1);
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from db_monitor_data where db_type = 'oracle'", Integer.class));
        assertEquals(List.of("mysql-recent"), jdbcTemplate.queryForList("select mysqlName from Mysql_date where mysqlName in ('mysql-old', 'mysql-recent')", String.class));
        assertFalse(new File(HOME.toFile(), "app/data/mysqlMonitor/old-analysis").exists());
        assertFalse(new File(HOME.toFile(), "app/data/mysqlMonitor/old-dir").exists());
    }

    private void datasource(String service, String url, String user, String password) {
        nacosPublish(service + ".properties", "spring.datasource.url=" + url + "\nspring.datasource.username=" + user + "\nspring.datasource.password=" + password + "\n");
        jdbcTemplate.update("insert into micro_server(id, server_name, deleted) values (?, ?, 0)", service, service);
    }
}
