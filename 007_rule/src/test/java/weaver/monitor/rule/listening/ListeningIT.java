package weaver.monitor.rule.listening;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Tests with the monitor's rule-listening cluster, on a services middleware of
 * AAS (whose core config ServerCoreConfigListener follows). ListeningRule's first load starts the
 * listener on the servers known then, so the cluster is dropped into rules/ (where the scanner
 * loads it) once a server and the watch settings are there.
 */
class ListeningIT extends LaidOutMonitor {

    private static final String DATA_ID = "weaver-demo.properties";
    private static Path domainXml;

    static {
        replaceInRuleProperties("rule-listening", "ListeningRule.cron=0 */5 * * * ?", "ListeningRule.cron=*/2 * * * * ?");
        replaceInRuleProperties("rule-listening", "NacosListenerRule.cron=0 */10 * * * ?", "NacosListenerRule.cron=*/2 * * * * ?");
        try {
            Files.writeString(HOME.resolve("app.properties"), "\nServicesMidType=aas\n", StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        holdBackCluster("rule-listening");
        startNacos();
    }

    @BeforeAll
    void serverSettingsThenCluster() throws Exception {
        Path serverDir = Files.createTempDirectory(HOME, "weaver-test");
        domainXml = Files.createDirectories(serverDir.resolve("conf")).resolve("domain.xml");
        Files.writeString(domainXml, "<server>\n<kept-tag/>\n");
        jdbcTemplate.update("insert into server_info(id, server_name, machine_id, enable, server_dir) values (?, ?, ?, '1', ?)",
                "weaver-test-1", "weaver-test", MachineInfoManager.MASTER_MACHINE_ID, serverDir.toString());
        Files.writeString(HOME.resolve("app/config/config-listener.properties"),
                "watchAddOption=weaver-test|conf/domain.xml|<added-tag/>\nwatchDeleteOption=weaver-test|conf/domain.xml|<kept-tag/>\n");

        nacosPublish(DATA_ID, "pool.max= 5 \nremove.me=yes\nlog.level.root=INFO\nlog.level.app=DEBUG\nkept.key=old\n");
        jdbcTemplate.update("insert into micro_server(id, server_name, data_id, deleted) values ('m1', 'weaver-demo', ?, 0)", DATA_ID);
        jdbcTemplate.update("insert into logging_level_config(id, data_id, config_key, config_value) values ('l1', ?, 'kept.key', 'old'), ('l2', ?, 'log.level.app', 'DEBUG')",
                DATA_ID, DATA_ID);
        Files.writeString(HOME.resolve("app/config/nacos-listener.properties"), "autoModifyOption=pool.max=50$EMONITOR_SPLIT$kept.key=new\n"
                + "autoAddOption=added.key=1\nautoDeleteOption=remove.me=yes$EMONITOR_SPLIT$log.level.*\n");

        dropInCluster("rule-listening");
    }

    @Test
    void watchedTextAndCoreConfigChangesAreLogged() throws Exception {
        Thread.sleep(2000); // the listener has read the file's first content
        // appended in one write, so the listener sees the whole change at once
        Files.writeString(domainXml, "<added-tag/>\n", StandardOpenOption.APPEND);
        await(() -> changes("INSERT").contains("<added-tag/>|2"), 30, "no INSERT row");
        await(() -> changes("ADD").contains("<added-tag/>|null"), 30, "no ADD row");
        Files.writeString(domainXml, "<server>\n<added-tag/>\n");
        await(() -> changes("DELETE").contains("<kept-tag/>|null"), 30, "no DELETE row");
        // a line edited in place, over the same length, so the listener never sees the file cut short
        Files.writeString(domainXml, "<server>\n<moved-tag/>\n", StandardOpenOption.WRITE);
        await(() -> changes("INSERT").contains("<moved-tag/>|1"), 30, "no row of a line edited in place");
        assertEquals(List.of(MachineInfoManager.MASTER_MACHINE_ID), jdbcTemplate.queryForList("select distinct machine_id from server_core_config_file_log", String.class));
    }

    @Test
    void nacosConfigIsRepairedAndLoggedButLoggingLevelKeysStay() throws Exception {
        await(() -> {
            String content = nacos("GET", "group=DEFAULT_GROUP&dataId=" + DATA_ID);
            return content != null && content.contains("added.key") && !content.contains("log.level.root");
        }, 30, "nacos config not repaired");
        Properties config = new Properties();
        config.load(new StringReader(nacos("GET", "group=DEFAULT_GROUP&dataId=" + DATA_ID)));
        assertEquals(Map.of("pool.max", "50", "added.key", "1", "log.level.app", "DEBUG", "kept.key", "old"), config);
        await(() -> jdbcTemplate.queryForObject("select count(*) from operation_log where operation_type = 'autoRestoreNACOSConfig'", Integer.class) == 4,
                10, "operation logs missing");
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from server_config_info_history where data_id = ?", Integer.class, DATA_ID));
    }

    @Test
    void aReportedCoreConfigChangeIsStoredForItsMachine() {
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        DataPacket packet = new DataPacket();
        packet.setAction("ListeningServerConfigPacketHandler");
        packet.setSign(masterIp);
        packet.setBody(JSON.parseObject("{\"fileName\":\"server.xml\",\"filePath\":\"/opt/aas/server.xml\",\"changeType\":\"INSERT\","
                + "\"lineNums\":\"4\",\"changeContents\":\"<robot-tag/>\",\"changeTime\":1700000000000}"));
        ReceiveMsgListener.getInstance().handler(packet);
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from server_core_config_file_log where file_name = 'server.xml'");
        assertEquals(MachineInfoManager.MASTER_MACHINE_ID, row.get("MACHINE_ID"));
        assertEquals("<robot-tag/>", row.get("CHANGE_CONTENTS"));
        assertTrue(row.get("ID") != null);
    }

    /**
     * The logged changes of that type as "content|line".
     */
    private List<String> changes(String type) {
        return jdbcTemplate.queryForList("select concat(change_contents, '|', coalesce(line_nums, 'null')) from server_core_config_file_log where change_type = ?",
                String.class, type);
    }
}
