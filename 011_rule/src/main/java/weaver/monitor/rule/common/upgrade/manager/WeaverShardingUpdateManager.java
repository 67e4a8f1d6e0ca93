package weaver.monitor.rule.common.upgrade.manager;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * The sharding of a service's database, as its config sets it (weaver.sharding.type: 0 none,
 * 1 by database, 2 by table, 3 both).
 */
public class WeaverShardingUpdateManager {

    public int getShardingInfo(String serverName) {
        String type = NacosUtil.getSingleConfigByServerName(serverName, "weaver.sharding.type");
        return StringUtils.isNumeric(StringUtils.trimToEmpty(type)) && StringUtils.isNotBlank(type) ? Integer.parseInt(type.trim()) : 0;
    }
}
