package weaver.monitor.robot.core.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The machine a server runs on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MachineInfo {
    private String ip;
}
