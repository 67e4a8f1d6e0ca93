package weaver.monitor.rule.common.jmxConnPool.detail.util;

import lombok.Data;

/**
 * Where a Redis node is reached (ip, port, password), as AroundServerAction lists the nodes.
 */
@Data
public class RedisClientInfo {
    private String ip;
    private String port;
    private String password;
}
