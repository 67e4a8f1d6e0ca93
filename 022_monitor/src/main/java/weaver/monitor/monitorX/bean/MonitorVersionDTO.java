package weaver.monitor.monitorX.bean;

import lombok.Data;

/**
 * The monitor's version running here and the latest one known (empty offline).
 */
@Data
public class MonitorVersionDTO {
    private String currentVersion;
    private String latestVersion;
}
