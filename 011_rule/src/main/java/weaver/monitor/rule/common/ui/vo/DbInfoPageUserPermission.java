package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database user of the services (main or read-only role) with its privileges and where it is deployed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbInfoPageUserPermission {
    private String roleType;
    private String userName;
    private String connectUrl;
    private String deployPath;
    private String privileges;
}
