/*
 * Restarts Kafka on the host that sent the packet: run looks up every E10_ELK server known to the
 * ServerInfoManager and hands each one named kafka whose machine ip equals the packet's sign to
 * KafkaUtils.restartKafka.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.KafkaUtils;

public class KafkaRestartHandler extends BaseServerHandler implements BasePacketHandler{
    private static final Logger logger = Logger.getLogger(KafkaRestartHandler.class);

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER)  //获取其他所有的服务器
                .getServerInfosByType("E10_ELK");
        for (ServerInfo serverInfo : around_server) {
            // Both comparisons are exact and case-sensitive; if several entries match, each is
            // restarted, and if none match nothing happens.
            if (serverInfo.getServerName().equals("kafka") && serverInfo.getMachineInfo().getIp().equals(message.getSign())) {
                KafkaUtils.restartKafka(serverInfo);
            }
        }
        return null;
    }
}
