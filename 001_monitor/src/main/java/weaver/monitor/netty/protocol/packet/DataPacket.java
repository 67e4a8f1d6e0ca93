package weaver.monitor.netty.protocol.packet;

import lombok.Data;
import lombok.EqualsAndHashCode;

import weaver.monitor.netty.protocol.Command;
import weaver.monitor.netty.protocol.Packet;

/**
 * Data for a handler on the other side: action names the handler, rule the cluster it belongs
 * to. After decoding, body is a fastjson JSONObject or JSONArray (or a plain value).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class DataPacket extends Packet {
    /** ip of the sending robot */
    private String ip;
    private String rule;
    private String action;
    /** the sender's mark; a robot's own ip unless it names another */
    private String sign;
    private Object body;
    /** the serialized NettyCallBackBase to run with the handler's result, if any */
    private byte[] callBackByte;

    @Override
    public Byte getCommand() {
        return Command.DATA;
    }
}
