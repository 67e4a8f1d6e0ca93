package weaver.monitor.rule.api.sharding;

import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;

/**
 * The sharding type of a service's database (getShardingInfo: 0 none, 1 by database, 2 by table,
 * 3 both), as the upgrade reads it.
 */
public class ShardingManager extends WeaverShardingUpdateManager {
}
