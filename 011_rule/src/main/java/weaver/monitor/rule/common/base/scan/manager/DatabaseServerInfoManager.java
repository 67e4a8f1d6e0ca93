package weaver.monitor.rule.common.base.scan.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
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
        return UpDBUtils.getNacosDbConfigOrEmpty(serverId);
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

    /**
     * The database servers of the services' data sources, one per host and port (id host:port).
     */
    public List<DatabaseServerInfo> allDatabaseServerInfos() {
        Map<String, DatabaseServerInfo> servers = new LinkedHashMap<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()) {
            Map<String, String> db = getServerDatabase(serverInfo.getId());
            String url = db.get("url");
            java.util.regex.Matcher m = url == null ? null : java.util.regex.Pattern.compile("//([^:/;]+)(?::(\\d+))?").matcher(url);
            if (m != null && m.find()) {
                String id = m.group(1) + ":" + StringUtils.defaultString(m.group(2));
                servers.putIfAbsent(id, DatabaseServerInfo.builder().id(id).ip(m.group(1)).port(m.group(2)).url(url).dbType(db.get("dbtype")).build());
            }
        }
        return new ArrayList<>(servers.values());
    }

    /** The database names the services use (the path of their data sources' urls). */
    public List<String> showDBList() {
        List<String> names = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()) {
            String url = getServerDatabase(serverInfo.getId()).get("url");
            String name = url == null ? null : StringUtils.substringBefore(StringUtils.substringAfterLast(StringUtils.substringBefore(url, "?"), "/"), ";");
            java.util.regex.Matcher dm = url == null ? null : java.util.regex.Pattern.compile("(?i);\\s*(?:databaseName|database)\\s*=\\s*([^;]+)").matcher(url);
            if (dm != null && dm.find()) {
                name = dm.group(1).trim();
            }
            if (StringUtils.isNotBlank(name) && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
