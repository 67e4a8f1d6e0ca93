package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One key of a config of the config centre: its config (dataId), key and value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigRecord {
    private String id;
    private String dataId;
    private String configKey;
    private String configValue;
}
