package weaver.monitor.rule.common.bus.complexOpe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The LevelDB nodes of the IM service: the leveldb services on the machine of the IM service.
 */
public class ImLevelDBServerAction {

    private static final ImLevelDBServerAction INSTANCE = new ImLevelDBServerAction();

    public static ImLevelDBServerAction getInstance() {
        return INSTANCE;
    }

    public List<ServerInfo> getLeveldbServersByServerId(String serverId) {
        List<ServerInfo> nodes = new ArrayList<>();
        for (ServerInfo im : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId)) {
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByMachineId(im.getMachineId())) {
                if (StringUtils.containsIgnoreCase(serverInfo.getServerName(), "leveldb")) {
                    nodes.add(serverInfo);
                }
            }
        }
        return nodes;
    }
}
