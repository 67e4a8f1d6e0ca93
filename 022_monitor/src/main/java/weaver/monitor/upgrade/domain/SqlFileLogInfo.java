package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A SQL file an upgrade (or install) executed on a service's database: a row of UP_SQLFILELOGINFO.
 */
@Data
public class SqlFileLogInfo {
    private String id;
    private String serverId;
    private String taskId;
    private String pgcode;
    /** the service's directory under ecology/ in the package, e.g. weaver-allinone-base */
    private String mergeServiceName;
    private String dbName;
    private String sqlFileName;
    /** how long the file took, in ms */
    private long expendTime;
    private String execTime;
    /** where the file ran: EC (the service's database) or EM */
    private String destLocation;

    public SqlFileLogInfo(String serverId) {
        this.serverId = serverId;
    }
}
