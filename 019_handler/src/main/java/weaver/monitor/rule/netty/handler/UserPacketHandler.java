package weaver.monitor.rule.netty.handler;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取登录用户数: one count per packet into USER_INFO, under the sender's sign as its ip.
 */
public class UserPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        insertCount(message, "USER_INFO", "USERS", "loginUsers");
        return null;
    }
}
