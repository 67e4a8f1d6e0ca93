/*
 * Maps a server name to its parent category, trying a static name mapping first and falling back
 * to the stored server record.
 */
package weaver.monitor.upgrade.microup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.constant.ServerParentEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;

public class ServerParentResolver {
    private static Logger logger = LogManager.getLogger(ServerParentResolver.class);

    /**
     * A failure in the fallback, including no record for the name, is logged and yields DEFAULT
     * instead of an exception.
     */
    public static ServerParentEnum resolveByServerName(String serverName) {
        ServerParentEnum result = ServerParentEnum.serverNameOfStatic(serverName);
        if (result != ServerParentEnum.DEFAULT) {
            return result;
        }
        try {
            UpServerInfo usi = new UpServerInfoManager().getServerInfosByServerName(serverName).get(0);
            return ServerParentEnum.typeOf(usi.getServerParentType());
        } catch (Exception e) {
            logger.error("根据服务名" + serverName + "获取服务信息异常", e);
            return ServerParentEnum.DEFAULT;
        }
    }

    public static int getServerParentType(String serverName) {
        ServerParentEnum enumValue = resolveByServerName(serverName);
        // A null from typeOf becomes DEFAULT's type code.
        return enumValue != null ? enumValue.getType() : ServerParentEnum.DEFAULT.getType();
    }
}
