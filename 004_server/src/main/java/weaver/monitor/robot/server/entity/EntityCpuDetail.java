/*
 * Plain Lombok data holder for a long timestamp and eight named float readings.
 */
package weaver.monitor.robot.server.entity;

import lombok.Data;

@Data
public class EntityCpuDetail {
    private long time;
    private float us;
    private float sy;
    private float ni;
    private float idVal;
    private float wa;
    private float hi;
    private float si;
    private float st;
}
