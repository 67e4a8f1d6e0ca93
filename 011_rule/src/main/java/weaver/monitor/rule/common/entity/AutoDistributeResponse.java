package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 节点复制自动分配后返回页面的一行：服务分到哪台机器（IP）的哪个端口
 */
@Data
public class AutoDistributeResponse {
    private String id;
    private String ip;
    private String serverName;
    private String serverPort;
}
