package weaver.monitor.netty.codec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.protocol.Command;
import weaver.monitor.netty.protocol.Packet;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;

/**
 * Turns one frame of UTF-8 JSON back into the packet its "command" names. A frame with an
 * unknown command is logged and dropped.
 */
public class DeserializeDecoder extends ByteToMessageDecoder {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    private static final Map<Byte, Class<? extends Packet>> PACKET_TYPES = new HashMap<>();

    static {
        PACKET_TYPES.put(Command.LOGIN_REQUEST, LoginPacket.class);
        PACKET_TYPES.put(Command.LOGIN_RESPONSE, LoginResponsePacket.class);
        PACKET_TYPES.put(Command.DATA, DataPacket.class);
        PACKET_TYPES.put(Command.FILE, FilePacket.class);
        PACKET_TYPES.put(Command.CALL_BACK, CallBackPacket.class);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // called once more with nothing left when the channel closes
        if (!in.isReadable()) {
            return;
        }
        byte[] bytes = new byte[in.readableBytes()];
        in.readBytes(bytes);
        JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        Class<? extends Packet> type = PACKET_TYPES.get(json.getByte("command"));
        if (type == null) {
            logger.warn("未知的netty数据包类型, command:{}", json.get("command"));
            return;
        }
        out.add(json.toJavaObject(type));
    }
}
