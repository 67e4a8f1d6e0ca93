package weaver.monitor.rule.common.license;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The names services run under in this install: a service may run alone under its own name or
 * inside a combined service whose name contains it.
 */
public class LicenseUtil {

    /**
     * The name of the service that serves serverName: serverName itself when such a service is
     * known, else the first known service whose name contains it; null when there is none.
     */
    public static String getFinalSecurityServiceName(String serverName) {
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude(serverName);
        if (infos == null || infos.isEmpty()) {
            return null;
        }
        return infos.stream().map(ServerInfo::getServerName).filter(name -> StringUtils.equals(name, serverName))
                .findFirst().orElse(infos.get(0).getServerName());
    }
}
