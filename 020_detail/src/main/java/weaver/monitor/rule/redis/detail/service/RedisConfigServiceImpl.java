package weaver.monitor.rule.redis.detail.service;

import org.springframework.stereotype.Service;

import weaver.monitor.rule.redis.detail.entity.WeaResult;

@Service
public class RedisConfigServiceImpl implements RedisConfigService{
    @Override
    public WeaResult getConfigInfo() {
        return null;
    }
}
