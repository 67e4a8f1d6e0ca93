package weaver.monitor.rule.common.base.scan.manager;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * The databases of the E10 services, from each service's config data source.
 */
public class DatabaseServerInfoManager {

    private static final DatabaseServerInfoManager INSTANCE = new DatabaseServerInfoManager();

    public static DatabaseServerInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * The data source (url, username, password, driver, dbtype, dataId) of the service's config;
     * empty when it has none.
     */
    public Map<String, String> getServerDatabase(String serverId) {
        return UpDBUtils.getNacosDbConfig(Collections.singletonMap("serverId", serverId));
    }

    /**
     * Whether no service of that name has a data source in its config.
     */
    public boolean isNoDbServer(String serverName) {
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()) {
            if (StringUtils.equals(serverName, serverInfo.getServerName())
                    && StringUtils.isNotBlank(getServerDatabase(serverInfo.getId()).get("url"))) {
                return false;
            }
        }
        return true;
    }
}
