package weaver.monitor.rule.redis.detail.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.redis.detail.entity.WeaResult;
import weaver.monitor.util.SpringContextUtil;

/**
 * The monitored Redis instances (redisSeting) with what RedisDetailMonitorRule stored of each:
 * its latest INFO sample, the big keys of its latest scan (a scan takes at most 30 seconds, its
 * rows lie within a minute of its last one) and its newest slow log entries, one row a slow_id.
 */
@Service
public class RedisConfigServiceImpl implements RedisConfigService{
    @Override
    public WeaResult getConfigInfo() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> redisList = jdbcTemplate.queryForList("select id, ip, port, redisname, sourceIP, isNow from redisSeting order by redisname, port");
        for (Map<String, Object> redis : redisList) {
            Object id = redis.get("id");
            List<Map<String, Object>> info = jdbcTemplate.queryForList("select * from redisinfo where redisId = ? order by create_time desc limit 1", id);
            redis.put("info", info.isEmpty() ? null : info.get(0));
            Timestamp lastScan = jdbcTemplate.queryForObject("select max(create_time) from redisbigkeys where redisId = ?", Timestamp.class, id);
            redis.put("bigKeys", lastScan == null ? new ArrayList<>() : jdbcTemplate.queryForList("select rediskey, type, keySize, create_time from redisbigkeys "
                    + "where redisId = ? and create_time > ? order by type, rediskey", id, new Timestamp(lastScan.getTime() - 60_000)));
            redis.put("slowLogs", jdbcTemplate.queryForList("select slow_id, max(execution_time) as execution_time, max(args) as args, max(timestamp) as timestamp "
                    + "from redisslowlog where redisName = ? group by slow_id order by slow_id desc limit 100", redis.get("redisname")));
        }
        return WeaResult.success(redisList);
    }
}
