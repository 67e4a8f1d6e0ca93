package weaver.monitor.robot.server.entity;

import lombok.Data;

@Data
public class EntityLoginUsers {
    private long time;
    private int loginUsers;
}
