package weaver.monitor.rule.netty.handler;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取已用端口数: one count per packet into PORT_INFO, under the sender's sign as its ip.
 */
public class PortsPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        insertCount(message, "PORT_INFO", "PORTS", "usePorts");
        return null;
    }
}
