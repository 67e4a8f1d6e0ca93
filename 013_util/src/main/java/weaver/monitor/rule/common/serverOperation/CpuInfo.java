package weaver.monitor.rule.common.serverOperation;

import lombok.Data;

/**
 * A CPU sample of CPU_INFO: its time and the total CPU use as a fraction (0.8 is 80%).
 */
@Data
public class CpuInfo {
    private int id;
    private String infoTime;
    private float totalCpu;
}
