package weaver.monitor.rule.common.warnCenter.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.dfault.warn.WarnData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * Reads a warn data source: its className "rule-id/full.class.Name" names the rule cluster whose
 * class loader holds the WarnData class. One instance per class name is made and kept.
 */
public class MonitorDataSourceOperating {

    private static final Map<String, WarnData> WARN_DATAS = new ConcurrentHashMap<>();

    private MonitorDataSourceOperating() {
    }

    public static WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String className = monitorDataSource.getClassName();
        WarnData warnData = WARN_DATAS.get(className);
        if (warnData == null) {
            String clusterId = StringUtils.substringBefore(className, "/");
            ClassLoader loader = RuleRecorder.getInstance().getLatestRule(clusterId).getRuleClassloader();
            try {
                warnData = (WarnData) loader.loadClass(StringUtils.substringAfter(className, "/")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("告警数据源类无法加载：" + className, e);
            }
            WARN_DATAS.put(className, warnData);
        }
        return warnData.getData(monitorDataSource, conditions);
    }
}
