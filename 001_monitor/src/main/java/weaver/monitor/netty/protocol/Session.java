package weaver.monitor.netty.protocol;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A robot's connection: the channel id the monitor gave it and the robot's name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Session {
    private String clientId;
    private String monitorName;
}
