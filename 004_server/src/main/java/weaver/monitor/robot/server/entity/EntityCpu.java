package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * CPU usage sample with the process that uses the most CPU; isOA is 1 when that process belongs
 * to a scanned server.
 */
@Data
public class EntityCpu {
    private long time;
    private float cpuUsage;
    private String maxUsePid;
    private String maxUseCpuUsage;
    private String maxUseName;
    private String maxUseServer;
    private String maxUseProcessPath;
    private int isOA;
}
