package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Received and sent kB per second of one network interface.
 */
@Data
public class EntityNetInfo {
    private long time;
    private String ifFace;
    private double rxkB;
    private double txkB;
}
