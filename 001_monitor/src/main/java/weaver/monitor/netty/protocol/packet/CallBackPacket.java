package weaver.monitor.netty.protocol.packet;

import lombok.Data;
import lombok.EqualsAndHashCode;

import weaver.monitor.netty.protocol.Command;
import weaver.monitor.netty.protocol.Packet;

/**
 * The answer to a DataPacket or FilePacket: the handler's result, the callback to run with it,
 * and for a file the taskId the result is the status of.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class CallBackPacket extends Packet {
    private Object result;
    private byte[] callBackByte;
    private String taskId;

    @Override
    public Byte getCommand() {
        return Command.CALL_BACK;
    }
}
