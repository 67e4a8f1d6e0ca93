/*
 * Declares the one lookup the Redis detail endpoint delegates to, returning a WeaResult.
 */
package weaver.monitor.rule.redis.detail.service;

import weaver.monitor.rule.redis.detail.entity.WeaResult;

public interface RedisConfigService {
    public WeaResult getConfigInfo();
}
