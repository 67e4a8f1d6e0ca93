package weaver.monitor.rule.examine.serverPerformance;

import lombok.Data;

/**
 * One span of high CPU samples of a server: the INFO_TIME of its first and last sample.
 */
@Data
public class VOCpuTime {
    private ErrorType type;
    private String startTime;
    private String endTime;
}
