package weaver.monitor.rule.common.entity.install;

import lombok.Data;

/**
 * A row of micro_server_detail: a service split off a parent service (secondev, EB) with its
 * databases, its config data id and group, and the install task that placed it.
 */
@Data
public class MicroServerDetail {
    private String serverId;
    private String serverName;
    private String mainDb;
    private String serverNameParent;
    private Integer serverParentType;
    private String taskId;
    private String dataId;
    private String groupName;
}
