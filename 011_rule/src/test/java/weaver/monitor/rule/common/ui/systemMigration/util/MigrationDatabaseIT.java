package weaver.monitor.rule.common.ui.systemMigration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The migration's database work in rule-ui's cluster. The migration's clean-up SQL (MigrationSqlAutoExecute.executeDeleteRes of rule-ui's
 * cluster) backs up and clears the message service's tables and the common database's settings,
 * both on the real MariaDB as their configs in the Nacos stand-in name them; it refuses a sharded
 * database. The migration's records (MigrationServerMpper): only the newest migration's server rows stay
 * live, and the database address change moves connection_db and binds the services to it. The
 * packed configs' ELK addresses point at the ELK here and their other ELK settings stay.
 */
class MigrationDatabaseIT extends UiMonitor {

    @Test
    void theCleanupBacksUpThenClearsTheMessageAndCommonTables() throws Exception {
        e10ServiceOnMariaDb("weaver-em-msg-service", "127.0.0.1");
        mysql("create database mig_msg; create database mig_common;"
                + "create table mig_msg.em_msg_gcid_setting(id int); insert into mig_msg.em_msg_gcid_setting values(1);"
                + "create table mig_msg.em_msg_access_setting(id int); insert into mig_msg.em_msg_access_setting values(1);"
                + "create table mig_msg.em_msg_access_detail(id int); insert into mig_msg.em_msg_access_detail values(1);"
                + "create table mig_msg.em_msg_init_task(task_name varchar(20)); insert into mig_msg.em_msg_init_task values('init_gcorp'),('other');"
                + "create table mig_common.custom_login_page(login_redirect_url varchar(99)); insert into mig_common.custom_login_page values('http://old');"
                + "create table mig_common.application_config(tenant_key varchar(20), config_key varchar(50));"
                + "insert into mig_common.application_config values('all_teams','custom_domains_config'),('all_teams','kept')");
        // the message database is sharded (weaver.sharding.type 1): in a cluster deploy it is left to be done by hand
        nacosPublish("weaver-em-msg-service.properties", datasource("spring.datasource.", "mig_msg") + "weaver.sharding.type=1\n");
        nacosPublish("weaver.properties", datasource("commondb.spring.datasource.", "mig_common"));
        jdbcTemplate.update("insert into server_install_task(id, task_id, status, deleted, deploy) values('t1', 't1', 4, 0, 'micro')");
        assertEquals("分库分表环境，需手动执行sql，请联系张三，李四协助", run("executeDeleteRes"));

        // on a single machine it is not sharded
        jdbcTemplate.update("delete from server_install_task");
        assertEquals("success", run("executeDeleteRes"));
        assertEquals("0 0 0 other 1 NULL kept 2", mysql("select (select count(*) from mig_msg.em_msg_gcid_setting),"
                + "(select count(*) from mig_msg.em_msg_access_setting),(select count(*) from mig_msg.em_msg_access_detail),"
                + "(select group_concat(task_name) from mig_msg.em_msg_init_task),"
                + "(select count(*) from information_schema.tables where table_schema = 'mig_msg' and table_name like 'em_msg_init_task_backup_%'),"
                + "(select login_redirect_url from mig_common.custom_login_page),(select group_concat(config_key) from mig_common.application_config),"
                + "(select count(*) from information_schema.tables where table_schema = 'mig_common' and table_name like '%_backup_%')"));
    }

    @Test
    void theNewestMigrationsRecordsStayLiveAndTheDatabaseAddressChanges() throws Exception {
        Object mapper = ruleUi("mapper.MigrationServerMpper").getDeclaredConstructor().newInstance();
        for (String uuid : new String[]{"old-uuid", "new-uuid"}) {
            Object message = ruleUi("entity.MigrationServerMessage").getDeclaredConstructor().newInstance();
            for (String field : new String[]{"TaskId", "Migration_uuid", "Ip", "InstallPath", "Deleted"}) {
                message.getClass().getMethod("set" + field, String.class).invoke(message, "Deleted".equals(field) ? "0" : uuid);
            }
            assertEquals(true, mapper.getClass().getMethod("insertData", message.getClass()).invoke(mapper, message));
        }
        assertEquals("new-uuid", mapper.getClass().getMethod("getMigrationUuid").invoke(mapper));

        jdbcTemplate.update("insert into connection_db(id, ip, port, enable) values('db1', '10.0.0.9', '3306', 1), ('db2', '10.0.0.8', '3306', 0)");
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, status, deleted) values('sm1', 'E10_MICRO', 'weaver-base', 4, 0)");
        ruleUi("mapper.MigrationServerMpper").getMethod("updateConnectionDb", String.class, String.class).invoke(null, "127.0.0.1", "10.0.0.9");
        ruleUi("mapper.MigrationServerMpper").getMethod("handlerDBID").invoke(null);
        assertEquals("127.0.0.1 db1", jdbcTemplate.queryForObject("select c.ip || ' ' || s.db_id from connection_db c, server_machine s where c.enable = 1 and s.id = 'sm1'", String.class));
    }

    @Test
    void thePackedConfigsKeepALongerDatabaseAddress() throws Exception {
        Path packed = Files.createDirectories(HOME.resolve("migration/it-db/nacosData"));
        Files.writeString(packed.resolve("it-db.properties"), "a=10.0.0.1:3306\nb=110.0.0.1:3306\n");
        try {
            assertEquals("success", ruleUi("services.NacosBakProperties").getMethod("updateNacosDbMsg", String.class, String.class, String.class)
                    .invoke(null, "it-db", "10.0.0.1:3306", "127.0.0.1:3306"));
            assertEquals("a=127.0.0.1:3306\nb=110.0.0.1:3306\n", nacos("GET", "group=DEFAULT_GROUP&dataId=it-db.properties"));
        } finally {
            FileUtils.deleteQuietly(HOME.resolve("migration/it-db").toFile());
        }
    }

    @Test
    void thePackedConfigsPointTheirElkAddressesHereAndKeepTheOtherElkSettings() throws Exception {
        Path packed = Files.createDirectories(HOME.resolve("migration/it-elk/nacosData"));
        Files.writeString(packed.resolve("it-elk.properties"), "elk.enable=true\nelk.hosts=10.0.0.1:9200\n");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable, server_port) values ('it-elk', 'elasticsearch', 'E10_ELK', ?, '1', '9200')",
                MachineInfoManager.MASTER_MACHINE_ID);
        try {
            assertEquals(true, ruleUi("services.NacosBakProperties").getMethod("handleELKConfig", String.class).invoke(null, "it-elk"));
            Properties published = new Properties();
            published.load(new StringReader(nacos("GET", "group=DEFAULT_GROUP&dataId=it-elk.properties")));
            assertEquals("true", published.getProperty("elk.enable"));
            assertEquals(MachineInfoManager.getInstance().getLocalMachine().getIp() + ":9200", published.getProperty("elk.hosts"));
        } finally {
            jdbcTemplate.update("delete from server_info where id = 'it-elk'");
            FileUtils.deleteQuietly(HOME.resolve("migration/it-elk").toFile());
        }
    }

    @AfterEach
    void dropDatabases() throws Exception {
        mysql("drop database if exists mig_msg; drop database if exists mig_common");
    }

    private static String datasource(String prefix, String db) {
        return prefix + "url=jdbc:mysql://127.0.0.1:3306/" + db + "\n" + prefix + "username=test\n" + prefix + "password=test\n";
    }

    private static Object run(String method) throws Exception {
        return ruleUi("util.MigrationSqlAutoExecute").getMethod(method).invoke(null);
    }

    private static Class<?> ruleUi(String migrationClass) throws Exception {
        ruleUiLoaded();
        return RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass("weaver.monitor.rule.common.ui.systemMigration." + migrationClass);
    }

    private static String mysql(String sql) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("mysql", "-utest", "-ptest", "-h127.0.0.1", "-N", "-B", "-e", sql).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim().replaceAll("\\s+", " ");
        assertEquals(0, process.waitFor(), out);
        return out;
    }
}
