package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JDK version an E10 service runs on, with its machine.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JdkServiceVersionVO {
    private String serverId;
    private String serverName;
    private String machineId;
    private String javaVersion;
}
