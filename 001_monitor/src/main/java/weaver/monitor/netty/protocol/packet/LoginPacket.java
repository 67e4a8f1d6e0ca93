package weaver.monitor.netty.protocol.packet;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import weaver.monitor.netty.protocol.Command;
import weaver.monitor.netty.protocol.Packet;

/**
 * Sent by a robot right after it connects, to join the monitor's cluster.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class LoginPacket extends Packet {
    /** ip the robot is registered under */
    private String ip;
    private String monitorName;
    /** the robot's address id, "ip:port/..." */
    private String monitorId;
    /** must equal the monitor's machine.key when machine.check is 1 */
    private String machineKey;
    @ToString.Exclude
    private String passWord;
    private String sererType;
    /** the robot's install directory */
    private String robotPath;
    private String masterIP;
    private String rightMasterIP;
    private String serverName;

    @Override
    public Byte getCommand() {
        return Command.LOGIN_REQUEST;
    }
}
