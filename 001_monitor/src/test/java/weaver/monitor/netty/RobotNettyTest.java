package weaver.monitor.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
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

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorApplication;
import weaver.monitor.MonitorTestBase;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MachineKeyErrorManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.codec.DeserializeDecoder;
import weaver.monitor.netty.codec.SerializeEncoder;
import weaver.monitor.netty.constant.AppTypeConstant;
import weaver.monitor.netty.protocol.Packet;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.netty.util.ObjConverUtil;
import weaver.monitor.netty.util.SessionUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * A robot on the monitor's netty server, with the robot's codec: varint and 4-byte length out,
 * 4-byte length in, JSON packets.
 */
class RobotNettyTest extends MonitorTestBase {

    private static final String ROBOT_IP = "127.0.0.5";
    private static final String MONITOR_ID = ROBOT_IP + ":9091/robot";

    private final EventLoopGroup group = new NioEventLoopGroup(1);

    @BeforeAll
    void dropDemoRules() throws Exception {
        demoRulesLoaded();
    }

    @AfterAll
    void stop() {
        group.shutdownGracefully();
    }

    private Channel connect(BlockingQueue<Packet> received) throws InterruptedException {
        return new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender(), new LengthFieldPrepender(4),
                        new LengthFieldBasedFrameDecoder(16 * 1024 * 1024, 0, 4, 0, 4), new DeserializeDecoder(), new SerializeEncoder(),
                        new SimpleChannelInboundHandler<Packet>() {
                            @Override
                            protected void messageReceived(ChannelHandlerContext ctx, Packet packet) {
                                received.add(packet);
                            }
                        });
            }
        }).connect("127.0.0.1", Integer.getInteger("core.netty.port")).sync().channel();
    }

    private static LoginPacket loginPacket(String machineKey) {
        LoginPacket login = new LoginPacket();
        login.setIp(ROBOT_IP);
        login.setMonitorName("robot-5");
        login.setMonitorId(MONITOR_ID);
        login.setMachineKey(machineKey);
        login.setSererType("Linux");
        login.setRobotPath("/opt/robot");
        return login;
    }

    @SuppressWarnings("unchecked")
    private static <T> T next(BlockingQueue<Packet> received) throws InterruptedException {
        return (T) received.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void aRobotJoinsSendsDataToItsHandlerAndReceivesTheMonitorsData() throws Exception {
        BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        Channel channel = connect(received);
        channel.writeAndFlush(loginPacket(null));
        LoginResponsePacket response = next(received);
        String clientId = response.getClientId();
        assertEquals("robot-5", response.getMonitorName());
        assertTrue(SessionUtil.CLIENT_ID_CHANNEL_MAP.containsKey(clientId));

        Map<String, Object> machine = jdbcTemplate.queryForMap("select id, monitor_dir, machine_type, enable from machine_info where ip=?", ROBOT_IP);
        assertEquals("/opt/robot", machine.get("monitor_dir"));
        assertEquals("Linux", machine.get("machine_type"));
        Map<String, Object> agent = jdbcTemplate.queryForMap("select machine_id, port, code from monitoragent where ID=?", MONITOR_ID);
        assertEquals(machine.get("id"), agent.get("machine_id"));
        assertEquals("9091", agent.get("port"));
        assertEquals(clientId, agent.get("code"));

        // data for the handler of its action, from the loaded rule-demo, answered to the callback
        DataPacket data = new DataPacket();
        data.setIp(ROBOT_IP);
        data.setRule("demo");
        data.setAction("DemoPacketHandler");
        data.setBody("cpu");
        data.setCallBackByte(ObjConverUtil.javaObj2binary(new NettyCallBackBase()));
        channel.writeAndFlush(data);
        CallBackPacket callBack = next(received);
        assertEquals("base:cpu", callBack.getResult());
        assertEquals(1, jdbcTemplate.queryForObject("select monitorstatus from monitoragent where ID=?", Integer.class, MONITOR_ID));

        // data sent in the name of another agent, the monitor's own, is not taken from this robot
        DataPacket other = new DataPacket();
        other.setIp((String) MonitorAgentManager.getInstance().getLocalAgent().get("ip"));
        other.setRule("demo");
        other.setAction("DemoPacketHandler");
        other.setBody("other");
        other.setCallBackByte(data.getCallBackByte());
        channel.writeAndFlush(other);
        channel.writeAndFlush(data);
        assertEquals("base:cpu", ((CallBackPacket) next(received)).getResult());
        assertNull(received.poll(1, TimeUnit.SECONDS));

        // an action without a handler answers null
        data.setAction("NoSuchHandler");
        channel.writeAndFlush(data);
        assertNull(((CallBackPacket) next(received)).getResult());

        // the monitor's data to this robot, and to every robot
        assertTrue(SendMsgProcessor.getInstance().sendDataToClient(clientId, "server", "collect", Collections.singletonMap("cpu", 1)));
        DataPacket toRobot = next(received);
        assertEquals("collect", toRobot.getAction());
        assertEquals("server", toRobot.getRule());
        assertEquals(1, ((JSONObject) toRobot.getBody()).getIntValue("cpu"));
        assertTrue(SendMsgProcessor.getInstance().sendDataToClient(AppTypeConstant.ROBOT, "ping", "all"));
        assertEquals("ping", ((DataPacket) next(received)).getAction());
        assertTrue(!SendMsgProcessor.getInstance().sendDataToClient("unknown-client", "server", "collect", "x"));

        // leaving marks the agent offline
        channel.close().sync();
        await(() -> jdbcTemplate.queryForObject("select monitorstatus from monitoragent where ID=?", Integer.class, MONITOR_ID) == 0);
    }

    /**
     * The robot of the monitor's own machine: its first join makes its home the machine's monitor_dir
     * and takes the machine's agent row, which stays the one agent of that ip when the monitor starts again.
     */
    @Test
    void theRobotOfTheMonitorsMachineKeepsItsMachineAndItsAgentOverARestart() throws Exception {
        MachineInfo master = MachineInfoManager.getInstance().getLocalMachine();
        String monitorId = master.getIp() + ":9093/robot";
        LoginPacket login = loginPacket(null);
        login.setIp(master.getIp());
        login.setMonitorId(monitorId);
        login.setRobotPath("/opt/master-robot");
        BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        Channel channel = connect(received);
        try {
            channel.writeAndFlush(login);
            assertEquals("robot-5", ((LoginResponsePacket) next(received)).getMonitorName());
            assertEquals("/opt/master-robot", MachineInfoManager.getInstance().getMonitorDir(master.getIp()));
            MachineInfoManager.getInstance().resetLocalCache();
            SpringContextUtil.getBean(MonitorApplication.class).registerMaster();
            assertEquals(monitorId, MonitorAgentManager.getInstance().getAgentByIp(master.getIp()).get("ID"));
        } finally {
            channel.close().sync();
            jdbcTemplate.update("delete from monitoragent where ip=?", master.getIp());
            MonitorAgentManager.getInstance().setLocalAgent();
            jdbcTemplate.update("update machine_info set monitor_dir=?, machine_type=? where id=?", master.getMonitorDir(), master.getMachineType(), master.getId());
            MachineInfoManager.getInstance().resetLocalCache();
        }
    }

    @Test
    void withMachineCheckOnOnlyRobotsWithTheMachineKeyJoin() throws Exception {
        BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        Channel channel = connect(received);
        SystemSetting.setProperty("machine.check", "1");
        try {
            channel.writeAndFlush(loginPacket("wrong-key"));
            await(() -> MachineKeyErrorManager.getInstance().isErrorIp(ROBOT_IP));
            // the monitor drops a robot with a wrong key; the robot connects again to log in anew
            assertTrue(channel.closeFuture().await(10, TimeUnit.SECONDS));
            channel = connect(received);
            channel.writeAndFlush(loginPacket(SystemSetting.getProperty("machine.key")));
            assertEquals("robot-5", ((LoginResponsePacket) next(received)).getMonitorName());
            assertTrue(!MachineKeyErrorManager.getInstance().isErrorIp(ROBOT_IP));
        } finally {
            SystemSetting.setProperty("machine.check", "0");
            channel.close().sync();
        }
    }
}
