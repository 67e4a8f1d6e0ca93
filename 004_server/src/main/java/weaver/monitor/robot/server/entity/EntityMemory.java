package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Memory and swap usage sample with the process that uses the most memory.
 */
@Data
public class EntityMemory {
    private long time;
    private double memUsage;
    private double swapUsage;
    private String maxPid;
    private String maxUsage;
    private String maxProcessName;
    private String maxProcessPath;
    private String maxServer;
    private int isOA;
}
