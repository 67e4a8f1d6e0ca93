package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * A warn data source: a row of warn_center_datasource names its class ("rule-id/full.class.Name").
 * For the target in conditions (its ip, machine_id or SERVERID under the source's conditionFields,
 * and the option's highLimitValue, middleLimitValue, lowLimitValue) it returns the raw values that
 * WarningRule compares with the option's thresholds, or null when there is nothing to judge.
 */
public interface WarnData {

    WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions);
}
