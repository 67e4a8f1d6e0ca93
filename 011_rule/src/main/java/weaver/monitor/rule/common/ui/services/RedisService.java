package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;
import weaver.monitor.util.SpringContextUtil;

/**
 * The Redis monitors of the tool page: the rows of redisSeting (the Redis detail rule reads them)
 * and each Redis's figures, read from its INFO.
 */
public class RedisService {

    private static final RedisService INSTANCE = new RedisService();

    public static RedisService getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public List<Map<String, Object>> getRedisMonitor() {
        return jdbc().queryForList("select id, ip, port, redisname, sourceIP, isNow from redisSeting");
    }

    /** How many monitors there are for this address. */
    public int check(String ip, String port) {
        return jdbc().queryForObject("select count(*) from redisSeting where ip = ? and port = ?", Integer.class, ip, port);
    }

    /** 1 when the Redis answers PING with the password, else 0. */
    public int testRedisConnection(String ip, String port, String paw) {
        try (Jedis jedis = connect(ip, port, paw)) {
            return "PONG".equals(jedis.ping()) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public int addRedisMonitor(String redisName, String ip, String port, String paw, int isNow) {
        return jdbc().update("insert into redisSeting(id, ip, port, paw, redisname, sourceIP, isNow) values (?,?,?,?,?,?,?)",
                UUID.randomUUID().toString(), ip, port, blankToNull(paw), redisName, ip, String.valueOf(isNow));
    }

    public int delRedisMonitor(String id, String redisName) {
        return jdbc().update("delete from redisSeting where id = ? or redisname = ?", id, redisName);
    }

    public List<String> getRedisNames(Map<String, Object> requestBody) {
        return jdbc().queryForList("select redisname from redisSeting order by redisname", String.class);
    }

    /**
     * The INFO figures of the monitor named redisName (or with id).
     */
    public Map<String, Object> getRedisdata(Map<String, Object> requestBody) {
        List<Map<String, Object>> rows = jdbc().queryForList("select * from redisSeting where redisname = ? or id = ?",
                String.valueOf(requestBody.get("redisName")), String.valueOf(requestBody.get("id")));
        Map<String, Object> data = new LinkedHashMap<>();
        if (rows.isEmpty()) {
            return data;
        }
        Map<String, Object> row = rows.get(0);
        try (Jedis jedis = connect(String.valueOf(row.get("ip")), String.valueOf(row.get("port")), (String) row.get("paw"))) {
            for (String line : jedis.info().split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith("#")) {
                    data.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        }
        return data;
    }

    private static Jedis connect(String ip, String port, String paw) {
        Jedis jedis = new Jedis(ip, Integer.parseInt(port), 2000, 2000);
        if (StringUtils.isNotBlank(blankToNull(paw))) {
            try {
                jedis.auth(paw);
            } catch (RuntimeException e) {
                jedis.close();
                throw e;
            }
        }
        return jedis;
    }

    private static String blankToNull(String value) {
        return StringUtils.isBlank(value) || "null".equals(value) ? null : value;
    }
}
