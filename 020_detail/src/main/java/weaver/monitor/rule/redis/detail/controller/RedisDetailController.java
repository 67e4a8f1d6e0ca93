/*
 * Exposes a single GET endpoint, /redis/getConfigInfo, which passes each request straight to the
 * injected RedisConfigService and returns its WeaResult unchanged.
 */
package weaver.monitor.rule.redis.detail.controller;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import weaver.monitor.rule.redis.detail.entity.WeaResult;
import weaver.monitor.rule.redis.detail.service.RedisConfigService;

/**
 * 获取redis的配置信息
 */
@RestController
@RequestMapping("/redis")
public class RedisDetailController {
    /**
     * Filled in by the container at startup; the handler calls it without a null check.
     */
    @Resource
    private RedisConfigService redisConfigService;

    @GetMapping("/getConfigInfo")
    public WeaResult getCurrentMemInfo(){
        return redisConfigService.getConfigInfo();
    }
}
