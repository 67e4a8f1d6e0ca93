package weaver.monitor.rule.common.db;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A sample of CONCURRENT_INFO: the concurrent requests of a service at a time.
 */
@Data
public class ConcurrentInfo implements Serializable {
    private long id;
    private String serverId;
    private String ip;
    private Date infoTime;
    private int concurrent;
}
