/*
 * Builds the Netty pipeline for each accepted socket. Inbound bytes are cut into length-prefixed
 * frames, turned into packet objects, and offered to the request handlers in the order they were
 * added. Outgoing objects are serialized and given a 4-byte length prefix.
 */
package weaver.monitor.netty.config;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;

import org.springframework.stereotype.Component;

import weaver.monitor.netty.codec.DeserializeDecoder;
import weaver.monitor.netty.codec.SerializeEncoder;
import weaver.monitor.netty.server.handler.CallBackToServerHandler;
import weaver.monitor.netty.server.handler.DataReciveServerHanlder;
import weaver.monitor.netty.server.handler.FileReciveServerHandler;
import weaver.monitor.netty.server.handler.JoinClusterRequestHandler;

@Component
public class ObjectProtocolInitalizer extends ChannelInitializer<SocketChannel> {


    //处理粘包
    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;
    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Strips a varint32 length prefix, and the frame it emits then goes to the fixed 4-byte
        // length decoder below.
        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder());
        // The length field sits at offset 0 and is 4 bytes long with no adjustment, and those 4
        // bytes are stripped; a declared length above 16 MiB fails the frame.
        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
        // This handler acts only on outbound data, and Netty runs outbound handlers in reverse
        // order, so bytes written by SerializeEncoder reach this prepender last.
        ch.pipeline().addLast(new LengthFieldPrepender(4));
        ch.pipeline().addLast(new DeserializeDecoder());
        ch.pipeline().addLast(new SerializeEncoder());
        ch.pipeline().addLast(new JoinClusterRequestHandler());
        ch.pipeline().addLast(new DataReciveServerHanlder());
        ch.pipeline().addLast(new CallBackToServerHandler());
        ch.pipeline().addLast(new FileReciveServerHandler());
    }
}
