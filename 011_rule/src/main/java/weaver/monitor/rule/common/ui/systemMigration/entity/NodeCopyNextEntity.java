package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.Data;

/**
 * 节点复制页面勾选的一个服务：服务名与其源节点 IP
 */
@Data
public class NodeCopyNextEntity {
    private String taskId;
    private String serverName;
    private String ip;
}
