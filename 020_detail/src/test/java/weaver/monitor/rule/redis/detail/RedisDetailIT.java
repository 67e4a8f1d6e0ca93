package weaver.monitor.rule.redis.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;

import redis.clients.jedis.Jedis;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.TestLogin;

/**
 * The monitor loads rule-redis-detail; RedisDetailMonitorRule registers the
 * Redis of around_server, then stores its big keys, slow log and INFO, and the cluster's
 * GET /redis/getConfigInfo answers from them. The Redis is Debian's redis-server, started with
 * the DEBUG OBJECT the big key scan reads and every command in its slow log.
 */
class RedisDetailIT extends LaidOutMonitor {

    private static final int REDIS_PORT;
    private static final Process REDIS;

    static {
        replaceInRuleProperties("rule-redis-detail", "RedisDetailMonitorRule.cron=0 */5 * * * ?", "RedisDetailMonitorRule.cron=*/2 * * * * ?");
        try {
            REDIS_PORT = freePort();
            REDIS = new ProcessBuilder("redis-server", "--port", String.valueOf(REDIS_PORT), "--bind", "127.0.0.1", "--save", "", "--appendonly", "no",
                    "--enable-debug-command", "local", "--slowlog-log-slower-than", "0").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @AfterAll
    void stopRedis() {
        REDIS.destroy();
    }

    @Test
    void bigKeysSlowLogAndInfoAreStoredAndServed() throws Exception {
        await(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", REDIS_PORT)) {
                return "PONG".equals(jedis.ping());
            } catch (Exception e) {
                return false;
            }
        }, 20, "redis not up");
        try (Jedis jedis = new Jedis("127.0.0.1", REDIS_PORT)) {
            jedis.set("small:string", "x");
            jedis.set("big:string", "x".repeat(100_000));
            for (int i = 0; i < 200; i++) {
                jedis.rpush("big:list", "item-" + i);
                jedis.hset("big:hash", "field-" + i, "value-" + i);
            }
            // a slow log entry longer than the 255 characters of redisslowlog.args
            jedis.exists("x".repeat(100), "y".repeat(100), "z".repeat(100));
        }
        jdbcTemplate.update("insert into around_server(id, type, ip, port, deleted) values (?, ?, ?, ?, 0)", "redis-it", "redis", "127.0.0.1", String.valueOf(REDIS_PORT));

        await(() -> !jdbcTemplate.queryForList("select id from redisinfo").isEmpty()
                && !jdbcTemplate.queryForList("select id from redisslowlog").isEmpty()
                && !jdbcTemplate.queryForList("select id from redisbigkeys").isEmpty(), 60, "no redis details stored");
        List<String> stringKeys = jdbcTemplate.queryForList("select distinct rediskey from redisbigkeys where type = 'string' order by rediskey", String.class);
        assertEquals(List.of("big:string", "small:string"), stringKeys);
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from redisSeting where port = ?", Integer.class, String.valueOf(REDIS_PORT)));

        // a GET request signs in with the token parameter
        String body = rest.getForObject("http://127.0.0.1:" + port + "/redis/getConfigInfo?token=" + TestLogin.login("admin"), String.class);
        assertTrue(body != null && body.startsWith("{"), body);
        JSONObject redis = JSON.parseObject(body).getJSONArray("data").getJSONObject(0);
        assertEquals("redis-127.0.0.1", redis.getString("REDISNAME"), body);
        assertTrue(redis.getJSONObject("info").getString("REDIS_VERSION").startsWith("7"), body);
        assertTrue(redis.getJSONArray("bigKeys").stream().anyMatch(k -> "big:list".equals(((JSONObject) k).getString("REDISKEY"))), body);
        assertTrue(redis.getJSONArray("slowLogs").stream().anyMatch(l -> ((JSONObject) l).getString("ARGS").startsWith("RPUSH big:list")), body);
        assertTrue(redis.getJSONArray("slowLogs").stream().anyMatch(l -> ((JSONObject) l).getString("ARGS").startsWith("EXISTS xxx")), body);
    }
}
