package weaver.monitor.netty.protocol.packet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import weaver.monitor.netty.protocol.Command;
import weaver.monitor.netty.protocol.Packet;

/**
 * The monitor's answer to a LoginPacket: the client id the robot's channel is known by.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class LoginResponsePacket extends Packet {
    private String clientId;
    private String monitorName;

    @Override
    public Byte getCommand() {
        return Command.LOGIN_RESPONSE;
    }
}
