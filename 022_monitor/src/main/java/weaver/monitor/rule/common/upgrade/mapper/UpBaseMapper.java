package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * What the upgrade's record mappers share: the database a service's records belong to, and the
 * ids of new records.
 */
public class UpBaseMapper {
    private static final AtomicLong lastId = new AtomicLong();

    /**
     * The service's main database (its micro_server registration), else the database its data
     * source's url names; "" when neither is known.
     */
    public String getDbNameByServerId(String serverId) {
        List<UpServerInfo> servers = new UpServerInfoManager().getServerInfosByID(serverId);
        if (servers.isEmpty()) {
            return "";
        }
        if (StringUtils.isNotBlank(servers.get(0).getMainDb())) {
            return servers.get(0).getMainDb();
        }
        String url = StringUtils.defaultString(UpDBUtils.getNacosDbConfigOrEmpty(serverId).get("url"));
        return StringUtils.substringBefore(StringUtils.substringAfterLast(StringUtils.substringBefore(url, "?"), "/"), ";");
    }

    /**
     * A new record id: the current millisecond times 1000 and a count, rising over all calls.
     */
    public long generateId() {
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
    }
}
