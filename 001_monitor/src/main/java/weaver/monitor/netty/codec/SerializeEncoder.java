package weaver.monitor.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

import weaver.monitor.netty.protocol.Packet;
import weaver.monitor.util.JsonUtil;

/**
 * Writes a packet as its UTF-8 JSON, "command" included. Bytes already encoded pass by.
 */
public class SerializeEncoder extends MessageToByteEncoder<Packet> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) throws Exception {
        out.writeBytes(JsonUtil.toJson(packet).getBytes(StandardCharsets.UTF_8));
    }
}
