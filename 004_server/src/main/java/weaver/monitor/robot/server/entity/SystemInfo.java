package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Snapshot of the host: operating system, processor, memory and uptime.
 */
@Data
public class SystemInfo {
    private long time;
    private String hostName;
    private String osName;
    private String osVersion;
    private String osArch;
    private String cpuModel;
    private int physicalCores;
    private int logicalCores;
    private long totalMemory;
    private long totalSwap;
    private long bootTime;
    private long upTime;
}
