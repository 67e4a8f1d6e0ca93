package weaver.monitor.robot.outrefer.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.robot.outrefer.domain.UpServerInfo;

/**
 * 本机记下的监控端服务信息，key为serverId
 */
public class UpServerInfoManager {

    private static final Map<String, UpServerInfo> serverInfos = new ConcurrentHashMap<>();

    public void putServerInfo(UpServerInfo serverInfo) {
        if (serverInfo.getServerId() != null) {
            serverInfos.put(serverInfo.getServerId(), serverInfo);
        }
    }

    public List<UpServerInfo> getServerInfosByID(String serverId) {
        List<UpServerInfo> rs = new ArrayList<>();
        UpServerInfo serverInfo = serverId == null ? null : serverInfos.get(serverId);
        if (serverInfo != null) {
            rs.add(serverInfo);
        }
        return rs;
    }
}
