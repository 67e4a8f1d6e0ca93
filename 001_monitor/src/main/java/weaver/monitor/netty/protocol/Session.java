package weaver.monitor.netty.protocol;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A robot's connection: the channel id the monitor gave it, the robot's name and the ip it logged
 * in with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Session {
    private String clientId;
    private String monitorName;
    private String ip;
}
