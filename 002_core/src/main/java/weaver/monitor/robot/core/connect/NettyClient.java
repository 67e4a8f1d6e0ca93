package weaver.monitor.robot.core.connect;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.codec.DeserializeDecoder;
import weaver.monitor.netty.codec.SerializeEncoder;
import weaver.monitor.netty.constant.FileTaskStatusConstant;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.netty.server.handler.FileReciveServerHandler;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * The robot's netty link to the monitor, framed as the monitor's ObjectProtocolInitalizer reads
 * it. Once connected it logs in with a LoginPacket and hands the channel to SendMsgProcessor; a
 * failed or lost connection is tried again after RETRY_SECONDS. The monitor's answers to files the
 * robot sent record each task's status for SendMsgProcessor's wait; files the monitor sends are
 * written where their packet names.
 */
public class NettyClient {

    private static final Logger logger = LogManager.getLogger(NettyClient.class);

    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    private static final long RETRY_SECONDS = 5;

    private final EventLoopGroup group = new NioEventLoopGroup(1);

    private final Bootstrap bootstrap = new Bootstrap();

    private final String host;

    private final int port;

    /** port of the robot's HTTP endpoints, which the monitor calls back */
    private final int robotPort;

    public NettyClient(String host, int port, int robotPort) {
        this.host = host;
        this.port = port;
        this.robotPort = robotPort;
        bootstrap.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender());
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
                ch.pipeline().addLast(new LengthFieldPrepender(4));
                ch.pipeline().addLast(new DeserializeDecoder());
                ch.pipeline().addLast(new SerializeEncoder());
                ch.pipeline().addLast(new LoginHandler());
                ch.pipeline().addLast(new CallBackHandler());
                ch.pipeline().addLast(new FileReciveServerHandler());
            }
        });
    }

    /**
     * The monitor named by netty.host (default 127.0.0.1) and netty.port of robot.properties.
     */
    public static NettyClient fromSettings(int robotPort) {
        UtilProperties properties = UtilProperties.getInstance();
        return new NettyClient((String) properties.get("netty.host", "127.0.0.1"),
                Integer.parseInt((String) properties.get("netty.port", "9082")), robotPort);
    }

    public void connect() {
        bootstrap.connect(host, port).addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                logger.warn("connect monitor {}:{} failed, retry in {}s: {}", host, port, RETRY_SECONDS, future.cause().toString());
                group.schedule(this::connect, RETRY_SECONDS, TimeUnit.SECONDS);
            }
        });
    }

    private LoginPacket buildLoginPacket() {
        String ip = IPUtil.getInnerIp();
        LoginPacket loginPacket = new LoginPacket();
        loginPacket.setIp(ip);
        loginPacket.setMonitorName(ip);
        loginPacket.setMonitorId(ip + ":" + robotPort + "/robot");
        loginPacket.setMachineKey((String) UtilProperties.getInstance().get("machine.key"));
        loginPacket.setSererType(System.getProperty("os.name"));
        loginPacket.setRobotPath(new File(RuntimeUtil.getAppPath()).getAbsolutePath());
        return loginPacket;
    }

    private class LoginHandler extends SimpleChannelInboundHandler<LoginResponsePacket> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            LoginPacket loginPacket = buildLoginPacket();
            ctx.writeAndFlush(loginPacket);
            SendMsgProcessor.setServerChannel(ctx.channel(), loginPacket.getIp());
            logger.info("connected to monitor {}:{}, login as {}", host, port, loginPacket.getMonitorId());
            super.channelActive(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            logger.warn("connection to monitor {}:{} lost, retry in {}s", host, port, RETRY_SECONDS);
            ctx.channel().eventLoop().schedule(NettyClient.this::connect, RETRY_SECONDS, TimeUnit.SECONDS);
            super.channelInactive(ctx);
        }

        @Override
        protected void messageReceived(ChannelHandlerContext ctx, LoginResponsePacket packet) {
            logger.info("joined monitor {}:{} with client id {}", host, port, packet.getClientId());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error("netty link to monitor error", cause);
            ctx.close();
        }
    }

    private static class CallBackHandler extends SimpleChannelInboundHandler<CallBackPacket> {

        @Override
        protected void messageReceived(ChannelHandlerContext ctx, CallBackPacket packet) {
            if (StringUtil.hasText(packet.getTaskId())) {
                FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(packet.getTaskId(), String.valueOf(packet.getResult()));
            }
        }
    }
}
