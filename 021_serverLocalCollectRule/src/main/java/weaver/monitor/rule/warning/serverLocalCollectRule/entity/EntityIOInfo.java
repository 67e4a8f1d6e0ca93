package weaver.monitor.rule.warning.serverLocalCollectRule.entity;

import lombok.Data;

/**
 * One device's read and write speed (KB/s) of a sample, with the sample's I/O wait share; time
 * in seconds.
 */
@Data
public class EntityIOInfo {
    private long time;
    private String device;
    private double read;
    private double write;
    private double wa;
}
