package weaver.monitor.robot.core;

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
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

import weaver.monitor.netty.codec.DeserializeDecoder;
import weaver.monitor.netty.codec.SerializeEncoder;
import weaver.monitor.netty.protocol.Packet;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.robot.core.plugin.PluginController;

/**
 * One robot home per test JVM (monitor.home is read once): the shipped conf/, a test plugin under
 * the id of the e10 plugin, crontab steps marked done, and a stand-in of the monitor's netty
 * server with its codec that records what the robot sends.
 */
final class RobotTestHome {

    static final String SALT = "test-salt";
    static final String PLUGIN_ID = "e-monitor-robot-e10";
    /** everything the tests write, removed when the JVM ends */
    static final File ROOT;
    static final File HOME;
    static final File PLUGIN_JAR;
    static final int NETTY_PORT;
    static final List<Packet> RECEIVED = new CopyOnWriteArrayList<>();
    private static boolean monitorStarted;

    static {
        try {
            ROOT = Files.createTempDirectory("robot-test").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(ROOT)));
            HOME = new File(ROOT, "robot");
            FileUtils.copyDirectory(new File("src/main/home"), HOME);
            try (ServerSocket socket = new ServerSocket(0)) {
                NETTY_PORT = socket.getLocalPort();
            }
            File conf = new File(HOME, "conf");
            FileUtils.writeStringToFile(new File(conf, "robot.properties"), "weaver.monitor.robot.salt=" + SALT
                    + "\nnetty.host=127.0.0.1\nnetty.port=" + NETTY_PORT + "\nmidType=tomcat\n", StandardCharsets.UTF_8);
            // DockerConfig's /etc/crontab steps count as done, so the test leaves the machine's crontab alone
            FileUtils.writeStringToFile(new File(conf, "systemSetting.properties"), "restart=1\nsplitConcatenatedReboot=1\n"
                    + "correctCrontabDuplicates=1\ncorrectStartupNohup=1\ncorrectCrontabAppPath=1\n", StandardCharsets.UTF_8);
            File pluginDir = new File(HOME, "plugins/e10-test");
            FileUtils.writeStringToFile(new File(pluginDir, "plugin.properties"), "monitor.robot.plugin.id=" + PLUGIN_ID
                    + "\nmonitor.robot.plugin.init.class=robottest.TestPlugin\nmonitor.robot.plugin.execute.class=robottest.TestPlugin\n",
                    StandardCharsets.UTF_8);
            PLUGIN_JAR = new File(pluginDir, "plugin.jar");
            writePluginJar("1");
            // relative to the working directory, as README's command gives it
            System.setProperty("monitor.home", new File("").getAbsoluteFile().toPath().relativize(HOME.toPath()).toString());
            System.setProperty("webapp.root", HOME.getAbsolutePath());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private RobotTestHome() {
    }

    /**
     * Compiles the test plugin answering with this version into PLUGIN_JAR; its init and clear
     * set robottest.init.&lt;version&gt; / robottest.clear.&lt;version&gt;.
     */
    static void writePluginJar(String version) throws Exception {
        Path src = Files.createTempDirectory(ROOT.toPath(), "plugin-src");
        Path java = src.resolve("robottest/TestPlugin.java");
        Files.createDirectories(java.getParent());
        Files.writeString(java, ("package robottest;\n"
                + "public class TestPlugin implements weaver.monitor.robot.core.plugin.PluginController {\n"
                + "  public void init() { System.setProperty(\"robottest.init.$V\", \"1\"); }\n"
                + "  public void clear() { System.setProperty(\"robottest.clear.$V\", \"1\"); }\n"
                + "  public java.util.Map<String, Object> execute(Object req) {\n"
                + "    java.util.Map<String, Object> data = new java.util.HashMap<>();\n"
                + "    data.put(\"action\", ((java.util.Map<?, ?>) req).get(\"action\"));\n"
                + "    data.put(\"version\", \"$V\");\n"
                + "    java.util.Map<String, Object> result = new java.util.HashMap<>();\n"
                + "    result.put(\"status\", 1);\n"
                + "    result.put(\"data\", data);\n"
                + "    return result;\n"
                + "  }\n"
                + "}\n").replace("$V", version));
        String classes = Paths.get(PluginController.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", src.toString(), java.toString()) != 0) {
            throw new IllegalStateException("plugin does not compile");
        }
        long before = PLUGIN_JAR.lastModified();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(PLUGIN_JAR))) {
            jar.putNextEntry(new ZipEntry("robottest/TestPlugin.class"));
            jar.write(Files.readAllBytes(src.resolve("robottest/TestPlugin.class")));
        }
        // a new time even within the file system's clock granularity
        PLUGIN_JAR.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
    }

    /**
     * The monitor's AES of a request field, as AESCoder decrypts it.
     */
    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(SALT.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Starts the stand-in monitor on NETTY_PORT (after the robot, which keeps retrying) and waits
     * for the robot's login.
     */
    static synchronized LoginPacket monitorLogin() throws Exception {
        if (!monitorStarted) {
            new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(), new LengthFieldBasedFrameDecoder(16 * 1024 * 1024, 0, 4, 0, 4),
                                    new LengthFieldPrepender(4), new DeserializeDecoder(), new SerializeEncoder(), new SimpleChannelInboundHandler<Packet>() {
                                        @Override
                                        protected void messageReceived(ChannelHandlerContext ctx, Packet packet) {
                                            RECEIVED.add(packet);
                                            if (packet instanceof LoginPacket) {
                                                ctx.writeAndFlush(new LoginResponsePacket(ctx.channel().id().asLongText(), ((LoginPacket) packet).getMonitorName()));
                                            }
                                        }
                                    });
                        }
                    }).bind(NETTY_PORT).sync();
            monitorStarted = true;
        }
        return await(LoginPacket.class, p -> true);
    }

    /**
     * The first packet of the type the monitor got that passes the test, waiting up to 20s.
     */
    static <T extends Packet> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Packet packet : RECEIVED) {
                if (type.isInstance(packet) && test.test(type.cast(packet))) {
                    return type.cast(packet);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("monitor got no " + type.getSimpleName());
    }

    /**
     * A process that the shipped tomcat rule takes for a tomcat installed in dir; it waits on its
     * stdin, without children.
     */
    static Process startFakeTomcat(File dir) throws Exception {
        return new ProcessBuilder("sh", "-c", "read line", "-Dcatalina.base=" + dir.getAbsolutePath(),
                "org.apache.catalina.startup.Bootstrap", "start").start();
    }
}
