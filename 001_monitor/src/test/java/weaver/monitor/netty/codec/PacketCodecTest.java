package weaver.monitor.netty.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.util.ObjConverUtil;

class PacketCodecTest {

    private static EmbeddedChannel channel() {
        return new EmbeddedChannel(new LengthFieldBasedFrameDecoder(16 * 1024 * 1024, 0, 4, 0, 4),
                new LengthFieldPrepender(4), new DeserializeDecoder(), new SerializeEncoder());
    }

    @Test
    void packetWrittenOnOneSideIsReadBackAsTheSameTypeOnTheOther() {
        DataPacket sent = new DataPacket();
        sent.setIp("127.0.0.1");
        sent.setRule("server");
        sent.setAction("CpuDetailPacketHandler");
        sent.setBody(Collections.singletonMap("cpu", 42));
        sent.setCallBackByte(new byte[]{1, 2, 3});

        EmbeddedChannel writer = channel();
        writer.writeOutbound(sent);
        ByteBuf frame = Unpooled.buffer();
        for (ByteBuf part = writer.readOutbound(); part != null; part = writer.readOutbound()) {
            frame.writeBytes(part);
        }

        EmbeddedChannel reader = channel();
        // split in two to check the frame is put together again
        reader.writeInbound(frame.readBytes(5), frame);
        DataPacket received = reader.readInbound();

        assertEquals("CpuDetailPacketHandler", received.getAction());
        assertEquals("server", received.getRule());
        assertEquals("127.0.0.1", received.getIp());
        assertEquals(42, ((JSONObject) received.getBody()).getIntValue("cpu"));
        assertArrayEquals(new byte[]{1, 2, 3}, received.getCallBackByte());
        assertNull(reader.readInbound());
    }

    @Test
    void jsonWrittenAsBytesIsDecodedByItsCommandAndUnknownCommandsAreDropped() {
        CallBackPacket packet = new CallBackPacket();
        packet.setTaskId("t-1");
        packet.setResult("SUCCESS");
        EmbeddedChannel reader = channel();
        reader.writeInbound(frameOf(weaver.monitor.util.JsonUtil.toJson(packet)));
        CallBackPacket received = reader.readInbound();
        assertEquals("t-1", received.getTaskId());
        assertEquals("SUCCESS", received.getResult());

        reader.writeInbound(frameOf("{\"command\":99}"));
        assertNull(reader.readInbound());
    }

    @Test
    void callBackBytesAreReadBackAsTheCallBackAndAsNothingElse() throws Exception {
        NettyCallBackBase callBack = new NettyCallBackBase();
        callBack.setAction("weaver.monitor.rule.demo.DemoCallBack");
        callBack.setSign("server-1");
        assertEquals(callBack, ObjConverUtil.binary2javaObj(ObjConverUtil.javaObj2binary(callBack)));
        assertThrows(InvalidClassException.class, () -> ObjConverUtil.binary2javaObj(ObjConverUtil.javaObj2binary(new Date())));
    }

    private static ByteBuf frameOf(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
        return buf;
    }
}
