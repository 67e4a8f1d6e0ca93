package weaver.monitor.rule.netty.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * A starting robot's scan asks for the ids the monitor holds for the services of its machine: they
 * are sent as the robot's conf/syncServerId.properties (&lt;ipPortServerName&gt;-&lt;absolute server
 * dir&gt;=&lt;id&gt;, the keys SyncServerId looks up), so its next scan keeps them.
 */
public class TriggerSyncServerInfoHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(message.getSign());
        if (machineInfo == null || StringUtils.isEmpty(machineInfo.getMonitorDir())) {
            return null;
        }
        Properties ids = new Properties();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByMachineId(machineInfo.getId())) {
            if (StringUtils.isNotEmpty(serverInfo.getServerDir())) {
                ids.setProperty(serverInfo.getIpPortServerName() + "-" + new File(serverInfo.getServerDir()).getAbsolutePath(), serverInfo.getId());
            }
        }
        File dir = null;
        try {
            dir = Files.createTempDirectory("syncServerId").toFile();
            File file = new File(dir, "syncServerId.properties");
            try (OutputStream out = new FileOutputStream(file)) {
                ids.store(out, null);
            }
            String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(machineInfo.getId());
            SendMsgProcessor.getInstance().sendFileToClient(clientId, file.getAbsolutePath(), new File(machineInfo.getMonitorDir(), "conf").getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("同步服务ID失败: " + message.getSign(), e);
        } finally {
            // the packet holds the file's bytes once built
            FileUtils.deleteQuietly(dir);
        }
        return null;
    }
}
