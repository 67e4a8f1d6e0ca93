package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Space of one root in MB; shellPath holds the device (drive) name.
 */
@Data
public class EntityDisk {
    private String shellPath;
    private int total;
    private int used;
    private int unused;
}
