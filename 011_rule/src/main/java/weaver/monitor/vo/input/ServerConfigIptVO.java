package weaver.monitor.vo.input;

import java.util.List;

import lombok.Data;

/**
 * 批量改配置：给这些服务的配置（nacos 的 &lt;服务名&gt;.properties）设 configKey=configValue
 */
@Data
public class ServerConfigIptVO {
    private List<String> serverNames;
    private String configKey;
    private String configValue;
}
