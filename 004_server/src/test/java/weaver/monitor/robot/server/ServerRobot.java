package weaver.monitor.robot.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.boot.SpringApplication;

import weaver.monitor.netty.codec.DeserializeDecoder;
import weaver.monitor.netty.codec.SerializeEncoder;
import weaver.monitor.netty.protocol.Packet;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.robot.core.MonitorRobot;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * One robot per test JVM, started as MonitorRobot starts, in a temp home holding the shipped conf/
 * and the laid-out plugin directory of this module (its classes come only from there); a stand-in
 * of the monitor's netty server with its codec records what the robot sends.
 */
final class ServerRobot {

    static final String SALT = "test-salt";
    static final String PLUGIN = "e-monitor-robot-server";
    static final File ROOT;
    static final File HOME;
    static final int NETTY_PORT;
    static final int PORT;
    static final List<Packet> RECEIVED = new CopyOnWriteArrayList<>();

    static {
        try {
            ROOT = Files.createTempDirectory("server-robot").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(ROOT)));
            HOME = new File(ROOT, "robot");
            NETTY_PORT = freePort();
            layOut(HOME, NETTY_PORT);
            System.setProperty("monitor.home", HOME.getAbsolutePath());
            System.setProperty("webapp.root", HOME.getAbsolutePath());
            startMonitor(RECEIVED);
            SpringApplication application = new SpringApplication(MonitorRobot.class);
            application.setDefaultProperties(UtilProperties.getInstance());
            PORT = application.run("--server.port=0").getEnvironment().getProperty("local.server.port", Integer.class);
            await(LoginPacket.class, 0, p -> true);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ServerRobot() {
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A robot home: the built conf/, the settings the tests need and plugins/ with this plugin.
     */
    static void layOut(File home, int nettyPort) throws Exception {
        File robot = new File("../002_core/target/robot");
        FileUtils.copyDirectory(new File(robot, "conf"), new File(home, "conf"));
        FileUtils.copyDirectory(new File(robot, "plugins/" + PLUGIN), new File(home, "plugins/" + PLUGIN));
        FileUtils.writeStringToFile(new File(home, "conf/robot.properties"), "weaver.monitor.robot.salt=" + SALT
                + "\nnetty.host=127.0.0.1\nnetty.port=" + nettyPort + "\nmidType=tomcat\n", StandardCharsets.UTF_8);
        // a scanned nginx as the robot keeps its services, for the nginx log jobs
        File nginx = new File(home.getParentFile(), "nginx");
        FileUtils.writeStringToFile(new File(home, "conf/env.properties"), "serverInfo_nginx=" + JSON.toJSONString(Map.of("id", "nginx-1",
                "serverName", "nginx", "servertype", "around_server", "serverDir", nginx.getAbsolutePath(), "serverport", "80", "isMasterNode", 0,
                "machineInfo", Map.of("ip", IPUtil.getInnerIp()))).replace(":", "\\:") + "\n", StandardCharsets.UTF_8);
        // DockerConfig's /etc/crontab steps count as done
        FileUtils.writeStringToFile(new File(home, "conf/systemSetting.properties"), "restart=1\nsplitConcatenatedReboot=1\n"
                + "correctCrontabDuplicates=1\ncorrectStartupNohup=1\ncorrectCrontabAppPath=1\n", StandardCharsets.UTF_8);
    }

    /**
     * The stand-in monitor records into received (not a field: the netty thread must not wait for
     * this class's initialization, which waits for the login).
     */
    private static void startMonitor(List<Packet> received) throws InterruptedException {
        new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(), new LengthFieldBasedFrameDecoder(64 * 1024 * 1024, 0, 4, 0, 4),
                                new LengthFieldPrepender(4), new DeserializeDecoder(), new SerializeEncoder(), new SimpleChannelInboundHandler<Packet>() {
                                    @Override
                                    protected void messageReceived(ChannelHandlerContext ctx, Packet packet) {
                                        received.add(packet);
                                        if (packet instanceof LoginPacket) {
                                            ctx.writeAndFlush(new LoginResponsePacket(ctx.channel().id().asLongText(), ((LoginPacket) packet).getMonitorName()));
                                        }
                                    }
                                });
                    }
                }).bind(NETTY_PORT).sync();
    }

    /**
     * The monitor's AES of a request field.
     */
    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(SALT.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * POST robot to the robot on port as the monitor posts: pluginId, action and each parameter
     * (name, value pairs) encrypted; a name starting with "=" goes in plain.
     */
    static JSONObject post(int port, String action, String... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("pluginId", encrypt(PLUGIN));
        body.put("action", encrypt(action));
        for (int i = 0; i < params.length; i += 2) {
            boolean plain = params[i].startsWith("=");
            body.put(plain ? params[i].substring(1) : params[i], plain ? params[i + 1] : encrypt(params[i + 1]));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/robot"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).build(),
                HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(response.body());
    }

    static JSONObject post(String action, String... params) throws Exception {
        return post(PORT, action, params);
    }

    /**
     * Fires the plugin's job now through the robot's scheduler.
     */
    static void trigger(String jobId) throws Exception {
        new StdSchedulerFactory().getScheduler().triggerJob(new JobKey(jobId, PLUGIN));
    }

    /**
     * The first packet of the type, from index from of RECEIVED on, that passes the test, waiting
     * up to 30s.
     */
    static <T extends Packet> T await(Class<T> type, int from, Predicate<T> test) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Packet packet : RECEIVED.subList(from, RECEIVED.size())) {
                if (type.isInstance(packet) && test.test(type.cast(packet))) {
                    return type.cast(packet);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("monitor got no " + type.getSimpleName());
    }

    static DataPacket awaitData(int from, String action) throws InterruptedException {
        return await(DataPacket.class, from, p -> action.equals(p.getAction()));
    }
}
