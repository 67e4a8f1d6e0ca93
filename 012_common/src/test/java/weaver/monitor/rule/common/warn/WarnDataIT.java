package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.http.HttpRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The seeded warn data sources judge the data a test stores (the monitor's
 * samples, the Elasticsearch stand-in's documents).
 */
class WarnDataIT extends WarningMonitor {

    private static final String AGENT_LOSE = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0101";
    private static final String METASPACE = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0102";
    private static final String PROCESS_HANDLE = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0104";
    private static final String ES_HEALTH = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0106";
    private static final String PN_RESPONSE = "d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0107";

    private List<String> loggedFor(String optionId, String ip) {
        return jdbcTemplate.queryForList("select title from warning_message where msg_type = ? and ip = ?", String.class, optionId, ip);
    }

    @Test
    void aLostRobotAndAProcessNearItsHandleLimitWarn() throws Exception {
        awaitCluster();
        machine("m-lost", "127.0.0.33");
        machine("m-joined", "127.0.0.34");
        jdbcTemplate.update("insert into monitoragent(ID, ip, port, machine_id, monitorstatus) values('a-joined', '127.0.0.34', '1', 'm-joined', 1)");
        server("s-ph", "weaver-demo-service", "E10_MICRO", "m-joined");
        jdbcTemplate.update("insert into process_handle_info(info_time, server_id, current_handles, max_handles) values(now(), 's-ph', 950, 1000)");

        await(() -> !loggedFor(AGENT_LOSE, "127.0.0.33").isEmpty() && !logged(PROCESS_HANDLE).isEmpty(), 60, "no warnings");
        assertEquals(List.of("代理丢失"), loggedFor(AGENT_LOSE, "127.0.0.33"));
        assertTrue(loggedFor(AGENT_LOSE, "127.0.0.34").isEmpty());
        assertEquals("进程句柄使用率,weaver-demo-service(127.0.0.34:8080)进程句柄使用率(95.00),超高危阈值90", logged(PROCESS_HANDLE).get(0));
    }

    @Test
    void elasticsearchRedForFiveMinutesAndSlowResponsesWarn() throws Exception {
        awaitCluster();
        machine("m-es", "127.0.0.35");
        server("s-es", "elasticsearch", "around_server", "m-es");
        for (int minutes : new int[]{4, 2, 1}) {
            jdbcTemplate.update("insert into es_data(id, ip, status, create_time) values(?, '127.0.0.35', 'red', ?)",
                    "es-" + minutes, new Date(System.currentTimeMillis() - minutes * 60_000L));
        }
        server("s-pn", "weaver-slow-service", "E10_MICRO", "m-es");
        String index = ES + "/filebeat-sys-http-" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + "/_doc";
        for (int ms : new int[]{1000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000}) {
            HttpRequest.post(index).body("{\"app_name\":\"weaver-slow-service\",\"responseTime\":" + ms
                    + ",\"@timestamp\":" + (System.currentTimeMillis() - 20_000) + "}").execute().close();
        }

        await(() -> !logged(ES_HEALTH).isEmpty() && !logged(PN_RESPONSE).isEmpty(), 60, "no warnings");
        assertEquals("elasticsearch(127.0.0.35:8080)业务ES健康状态异常,持续5分钟red,当前red", logged(ES_HEALTH).get(0));
        assertEquals("接口响应时间,weaver-slow-service(127.0.0.35:8080)接口响应时间(4000.00),超中危阈值3000", logged(PN_RESPONSE).get(0));
    }

    @Test
    void aServiceNearItsMaxMetaspaceWarns() throws Exception {
        awaitCluster();
        Path main = Files.writeString(Files.createTempDirectory("metaspace").resolve("Sleep.java"),
                "class Sleep { public static void main(String[] a) throws Exception { Thread.sleep(300_000); } }");
        Process jvm = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-XX:MaxMetaspaceSize=100m",
                main.toString()).start();
        try {
            reportedServer("s-meta", "weaver-meta-service", jvm.pid());
            // 97.5 % of 100m (in KB)
            jdbcTemplate.update("insert into JVM_MEM_INFO(INFO_TIME, SERVERID, P_USED) values(now(), 's-meta', 99840)");

            await(() -> !logged(METASPACE).isEmpty(), 60, "no warning");
            String title = logged(METASPACE).get(0);
            assertTrue(title.matches("JVM元空间使用率,weaver-meta-service\\(.+:8080\\)JVM元空间使用率\\(97\\.50\\),超高危阈值95"), title);
        } finally {
            jvm.destroy();
        }
    }
}
