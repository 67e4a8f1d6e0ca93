package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * An EB/secondev node split off a parent service (micro_server_detail).
 */
@Data
public class UpMicroServerDetail {
    private String serverId;
    private String serverName;
    private String mainDb;
    private String serverNameParent;
    private int serverParentType;
}
