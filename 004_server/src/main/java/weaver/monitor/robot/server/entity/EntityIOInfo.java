package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Read and write speed of one device, with the I/O wait share.
 */
@Data
public class EntityIOInfo {
    private long time;
    private String device;
    private double read;
    private double write;
    private double wa;
}
