package weaver.monitor.rule.common.request;

import java.util.List;

import lombok.Data;

/**
 * An upgrade: the package fileName, the agents (ipList) to upgrade with it and the page
 * (targetPage) told the progress, which reaches percentMax when all are done. updateStatus 1 also
 * keeps monitorMenuPerms and ipAddress as settings.
 */
@Data
public class BatchUpdateReq {
    private String fileName;
    private List<String> ipList;
    private String targetPage;
    private Float percentMax;
    private Integer updateStatus;
    private String monitorMenuPerms;
    private String ipAddress;
}
