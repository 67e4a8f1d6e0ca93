package weaver.monitor.netty.handler;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Handles the DataPackets whose action is the handler's simple class name; handlers live in
 * weaver.monitor.rule.netty.handler of a rule cluster. The result goes back to a sender that
 * attached a callback.
 */
public interface BasePacketHandler {

    Object run(DataPacket message);
}
