package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A logging level set for a key of a Nacos config (data id): NacosListenerRule leaves such keys
 * as they are.
 */
@Data
@TableName("logging_level_config")
public class LoggingLevelConfig {
    private String id;
    private String dataId;
    private String configKey;
    private String configValue;
}
