package weaver.monitor.robot.server.entity;

import lombok.Data;

@Data
public class EntityThreads {
    private long time;
    private int threads;
}
