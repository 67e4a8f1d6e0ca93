/*
 * Lombok data holder pairing a long timestamp with current and maximum handle counts.
 */
package weaver.monitor.robot.server.entity;

import lombok.Data;

@Data
public class EntityServerHandle {
    private long time;

    private long currentHandles;

    private long maxHandles;
}
