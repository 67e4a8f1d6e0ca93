package weaver.monitor.rule.common.jmxConnPool.detail.entity;

import lombok.Data;
import lombok.ToString;

import redis.clients.jedis.Jedis;

/**
 * One monitored Redis (a redisSeting row) with the connection the detail checks share in a run.
 */
@Data
public class RedisConfigBean {
    private String id;
    private String redisIp;
    private int redisPort;
    @ToString.Exclude
    private String redisPassword;
    private String redisName;
    @ToString.Exclude
    private Jedis jedis;
}
