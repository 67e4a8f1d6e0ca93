package weaver.monitor.rule.common.jmxConnPool.detail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.jmxConnPool.detail.entity.RedisConfigBean;
import weaver.monitor.util.SpringContextUtil;

/**
 * Samples one Redis instance's INFO (version, role, clients, memory, commands, keyspace hits) and
 * its key count into a new redisinfo row per run.
 */
public class RedisInfo {

    private static Logger log = Logger.getLogger(RedisInfo.class);

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final String INSERT_SQL = "insert into redisinfo(redisName, redisId, redis_version, role, uptime_in_seconds, connected_clients, "
            + "blocked_clients, used_memory, used_memory_peak, maxmemory, instantaneous_ops_per_sec, total_commands_processed, keyspace_hits, "
            + "keyspace_misses, db_keys, create_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public void process(RedisConfigBean redisConfigBean) {
        try {
            if (redisConfigBean == null || redisConfigBean.getJedis() == null) {
                log.errorOneDay("redisInfoMonitor redisConfigBean == {}", "redisInfoMonitor1", redisConfigBean);
                return;
            }
            Jedis jedis = redisConfigBean.getJedis();
            Map<String, String> info = parse(jedis.info());
            jdbcTemplate.update(INSERT_SQL, redisConfigBean.getRedisName(), redisConfigBean.getId(), info.get("redis_version"), info.get("role"),
                    number(info, "uptime_in_seconds"), number(info, "connected_clients"), number(info, "blocked_clients"),
                    number(info, "used_memory"), number(info, "used_memory_peak"), number(info, "maxmemory"),
                    number(info, "instantaneous_ops_per_sec"), number(info, "total_commands_processed"), number(info, "keyspace_hits"),
                    number(info, "keyspace_misses"), jedis.dbSize(), new Date());
        } catch (Exception e) {
            log.errorOneDay("redisInfoMonitor error ", "redisInfoMonitor2", e);
        }
    }

    /**
     * The "name:value" lines of an INFO reply; section headers (# ...) are left out.
     */
    private static Map<String, String> parse(String info) {
        Map<String, String> rs = new HashMap<>();
        for (String line : info.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (!line.startsWith("#") && colon > 0) {
                rs.put(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        }
        return rs;
    }

    private static Long number(Map<String, String> info, String key) {
        String value = info.get(key);
        return value == null || !value.matches("\\d+") ? null : Long.valueOf(value);
    }
}
