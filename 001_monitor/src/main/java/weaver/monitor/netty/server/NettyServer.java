package weaver.monitor.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.config.ObjectProtocolInitalizer;

/**
 * The netty server the robots join, on core.netty.port, started once the monitor is up.
 */
@Component
public class NettyServer {

    private static final Logger logger = Logger.getLogger(NettyServer.class);

    @Value("${core.netty.port}")
    private int port;

    @Autowired
    private ObjectProtocolInitalizer objectProtocolInitalizer;

    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    @EventListener(ApplicationReadyEvent.class)
    public void start() throws InterruptedException {
        new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(objectProtocolInitalizer)
                .bind(port).sync();
        logger.info("netty server started, port: {}", port);
    }

    @PreDestroy
    public void stop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
