package weaver.monitor.rule.netty.handler;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取线程总数: one count per packet into THREAD_INFO, under the sender's sign as its ip.
 */
public class ThreadsPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        insertCount(message, "THREAD_INFO", "THREADS", "threads");
        return null;
    }
}
