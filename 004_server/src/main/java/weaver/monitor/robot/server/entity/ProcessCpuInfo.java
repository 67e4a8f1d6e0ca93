package weaver.monitor.robot.server.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCpuInfo {
    private int pid;
    private String processName;
    private double cpuPercent;
    private String memUsage;
}
