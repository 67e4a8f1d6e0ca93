package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Over HTTP from the monitor's start: the database monitors on MariaDB, the Redis monitors
 * on Redis, the TOTP second factor, the network segments and the tools_* diagnostics.
 */
class ToolControlIT extends UiMonitor {

    private String token;

    @BeforeAll
    void signIn() throws Exception {
        ruleUiLoaded();
        token = signIn("admin", "Monitor@2026");
    }

    private JSONObject post(String op, Map<String, Object> body) {
        return post("/cp/" + op, body, token);
    }

    @Test
    void theDatabaseMonitorsReadMariaDb() {
        // a monitored database as the database monitor rule records it
        jdbcTemplate.update("insert into dbSetting(id, db_type, url, name, paw, db_name, sourceIP, isNow) values('it-db', 'mysql', ?, 'test', 'test', 'mysql-127.0.0.1-3306', '127.0.0.1', '1')",
                "jdbc:mysql://127.0.0.1:3306/mysql");
        assertEquals("it-db", post("getDBMonitorList.json", Map.of("dbType", "mysql")).getJSONArray("data").getJSONObject(0).getString("ID"));
        assertTrue(post("getMysqlData.json", Map.of("dbName", "mysql-127.0.0.1-3306")).getJSONObject("data").getLongValue("Uptime") > 0);
        assertTrue(post("getDbData.json", Map.of("dbType", "mysql", "dbName", "mysql-127.0.0.1-3306")).getJSONObject("data").getLongValue("Uptime") > 0);
        assertEquals("1", post("delMysqlMonitor.json", Map.of("id", "it-db", "mysqlName", "")).getString("data"));
        assertTrue(post("getMysqlMonitorList.json", Map.of()).getJSONArray("data").isEmpty());
        // an address no database monitor has: no statements, and no error
        JSONObject none = post("queryMysqlSqlResult.json", Map.of("ip", "127.0.0.9"));
        assertEquals("200", none.getString("code"), none::toJSONString);
        assertNull(none.get("data"));
    }

    @Test
    void theRedisMonitorsReadRedis() {
        Map<String, Object> redis = Map.of("redidName", "it-redis", "ip", "127.0.0.1", "port", "6379", "paw", "");
        assertEquals(1, post("testRedisConnection.json", redis).getIntValue("data"));
        assertEquals(0, post("testRedisConnection.json", Map.of("ip", "127.0.0.1", "port", "9", "paw", "")).getIntValue("data"));
        assertEquals(1, post("addRedisMonitor.json", redis).getIntValue("data"));
        assertEquals(-2, post("addRedisMonitor.json", redis).getIntValue("data"));
        assertEquals(List.of("it-redis"), post("getRedisNames.json", Map.of()).getJSONArray("data").toJavaList(String.class));
        assertTrue(post("getRedisData.json", Map.of("redisName", "it-redis")).getJSONObject("data").containsKey("redis_version"));
        assertEquals(1, post("delRedisMonitor.json", Map.of("id", "", "redisName", "it-redis")).getIntValue("data"));
    }

    @Test
    void theSecondFactorVerifiesTheCodeOfTheSecret() throws Exception {
        JSONObject secret = post("getSecret.json", Map.of()).getJSONObject("data");
        assertTrue(secret.getString("url").startsWith("otpauth://totp/admin?secret="));
        Method code = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass("weaver.monitor.util.TotpUtils").getDeclaredMethod("generateCode", String.class, long.class);
        code.setAccessible(true);
        String now = (String) code.invoke(null, secret.getString("secretKey"), System.currentTimeMillis() / 30000);
        assertTrue(post("secretVerify.json", Map.of("username", "admin", "code", now)).getBoolean("data"));
        assertFalse(post("secretVerify.json", Map.of("username", "admin", "code", now.equals("000000") ? "111111" : "000000")).getBoolean("data"));
    }

    @Test
    void networkSegmentsAreKeptAndRemoved() {
        assertTrue(post("setNetworkSegment.json", Map.of("ipList", List.of("10.1.1.1"), "network", List.of("10.2.0.0/16"), "open", false)).getBoolean("data"));
        JSONObject list = post("getMonitorNetworkList.json", Map.of()).getJSONObject("data");
        assertFalse(list.getBoolean("open"));
        assertEquals(2, list.getJSONArray("monitorIpReqs").size());
        post("deleteMonitorNetwork.json", Map.of("ipList", List.of("10.1.1.1", "10.2.0.0/16")));
        assertTrue(post("getMonitorNetworkList.json", Map.of()).getJSONObject("data").getJSONArray("monitorIpReqs").isEmpty());
    }

    @Test
    void networkMonitoringOpensWithSegmentsOnly() {
        try {
            assertTrue(post("setNetworkSegment.json", Map.of("ipList", List.of(), "network", List.of("127.0.0.1"), "open", true)).getBoolean("data"));
            JSONObject list = post("getMonitorNetworkList.json", Map.of()).getJSONObject("data");
            assertTrue(list.getBoolean("open"));
            assertTrue(list.getJSONArray("monitorIpReqs").stream().anyMatch(r -> "127.0.0.1".equals(((Map<?, ?>) r).get("ip"))), list.toJSONString());
        } finally {
            post("setNetworkSegment.json", Map.of("ipList", List.of(), "network", List.of(), "open", false));
            post("deleteMonitorNetwork.json", Map.of("ipList", List.of("127.0.0.1")));
        }
    }

    @Test
    void theToolsDiagnose() throws Exception {
        Path dir = Files.createTempDirectory("it-large");
        FileUtils.writeByteArrayToFile(dir.resolve("big/file.bin").toFile(), new byte[2 * 1024 * 1024]);
        FileUtils.writeByteArrayToFile(dir.resolve("small/file.bin").toFile(), new byte[1024]);
        JSONArray large = post("tools_diskSpaceLarge.json", Map.of("path", dir.toString(), "threshold", "1")).getJSONArray("data");
        assertEquals(List.of(dir.resolve("big").toString()), large.stream().map(row -> ((JSONObject) row).getString("path")).toList());
        FileUtils.deleteQuietly(dir.toFile());

        // the upgrade SQL of a merged service follows its new name and database
        File sql = new File(RuntimeUtil.getWebAppRootPath(), "upgradeCenter/sqlexecute/ecology/weaver-old-service/1.sql");
        FileUtils.writeStringToFile(sql, "update old_db.t set a = 1;", StandardCharsets.UTF_8);
        post("tools_updateUpgradeData.json", Map.of("before_parent_name", "weaver-old-service", "new_server_name", "weaver-new-service", "before_db_name", "old_db", "new_db_name", "new_db"));
        assertEquals("update new_db.t set a = 1;", FileUtils.readFileToString(new File(sql.getParentFile().getParentFile(), "weaver-new-service/1.sql"), StandardCharsets.UTF_8));
        // and its init SQL names the tables in the new database
        File init = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "package/upgrade/sqlfile/weaver-old-service/1.sql");
        FileUtils.writeStringToFile(init, "insert into `weaver_old_service`.t values (1);", StandardCharsets.UTF_8);
        post("tools_updateInitSql.json", Map.of("server_name", "weaver-old-service", "after_db_name", "new_db"));
        assertEquals("insert into new_db.t values (1);", FileUtils.readFileToString(init, StandardCharsets.UTF_8));

        // no AI service is set up: the AI tools refuse
        assertEquals("未配置AI服务(ai.url)", post("tools_testAI.json", Map.of("input", "hi")).getString("msg"));
        assertTrue(post("updateSystemSetting.json", Map.of("datasourceNum", 3, "h2ConsoleEnable", false)).getBoolean("data"));
        assertEquals(3, post("getSystemSetting.json", Map.of()).getJSONObject("data").getIntValue("datasourceNum"));
    }
}
