package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * connection_db 表的一行：微服务使用的数据库地址
 */
@Data
public class ConnectionDb {
    private String id;
    private String ip;
    private String port;
    private Integer enable;
}
