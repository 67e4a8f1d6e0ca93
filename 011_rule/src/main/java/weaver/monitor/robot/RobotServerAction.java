package weaver.monitor.robot;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The services the robots reported, read afresh before a service list is shown.
 */
public class RobotServerAction {

    private static final RobotServerAction INSTANCE = new RobotServerAction();

    public static RobotServerAction getInstance() {
        return INSTANCE;
    }

    public List<ServerInfo> getServerlist() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
    }
}
