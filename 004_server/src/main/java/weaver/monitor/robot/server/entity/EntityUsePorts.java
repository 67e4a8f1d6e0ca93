package weaver.monitor.robot.server.entity;

import lombok.Data;

@Data
public class EntityUsePorts {
    private long time;
    private int usePorts;
}
