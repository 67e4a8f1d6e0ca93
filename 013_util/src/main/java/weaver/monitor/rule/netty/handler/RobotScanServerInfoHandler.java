package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The services a robot's scan (ScanAppRule) discovered on its machine: each is stored in
 * server_info under the robot's machine, by the id the robot gave it.
 */
public class RobotScanServerInfoHandler implements BasePacketHandler {

    private static final Logger logger = Logger.getLogger(RobotScanServerInfoHandler.class);

    @Override
    public Object run(DataPacket message) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(message.getSign());
        if (machineId == null) {
            logger.warn("扫描服务的机器未加入, ip:{}", message.getSign());
            return null;
        }
        List<ServerInfo> serverInfos = JSONArray.parseArray(message.getBody().toString(), ServerInfo.class);
        for (ServerInfo serverInfo : serverInfos) {
            serverInfo.setMachineId(machineId);
            ServerInfoManager.getInstance(ActionType.OTHER).saveServerInfo(serverInfo);
        }
        return null;
    }
}
