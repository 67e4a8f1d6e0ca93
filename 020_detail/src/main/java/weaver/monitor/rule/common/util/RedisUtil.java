package weaver.monitor.rule.common.util;

import redis.clients.jedis.Jedis;

import weaver.monitor.log.Logger;

/**
 * Redis connections of the rules.
 */
public class RedisUtil {
    private static final Logger logger = Logger.getLogger(RedisUtil.class);
    private static final RedisUtil INSTANCE = new RedisUtil();

    public static RedisUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Closes the connection; a failure to close is only logged.
     */
    public void closeJedis(Jedis jedis) {
        if (jedis == null) {
            return;
        }
        try {
            jedis.close();
        } catch (Exception e) {
            logger.error("close redis connection fail", e);
        }
    }
}
