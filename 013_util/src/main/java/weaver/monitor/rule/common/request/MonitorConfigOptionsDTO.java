package weaver.monitor.rule.common.request;

import lombok.Data;

/**
 * A config option of monitor_config_options: configKey and configValue of a configType (e.g.
 * E10). cookieValue is the signed-in user's token and is not kept.
 */
@Data
public class MonitorConfigOptionsDTO {
    private String id;
    private String configType;
    private String configKey;
    private String configValue;
    private String cookieValue;
}
