package weaver.monitor.rule.common.warnCenter.manager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.dfault.warn.WarnData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * Reads a warn data source: its className "rule-id/full.class.Name" names the rule cluster whose
 * class loader holds the WarnData class. Each read has an instance of its own (the options' tasks
 * run at once, and a data source keeps what it must carry between reads in static fields).
 */
public class MonitorDataSourceOperating {

    private MonitorDataSourceOperating() {
    }

    public static WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String className = monitorDataSource.getClassName();
        ClassLoader loader = RuleRecorder.getInstance().getLatestRule(StringUtils.substringBefore(className, "/")).getRuleClassloader();
        WarnData warnData;
        try {
            warnData = (WarnData) loader.loadClass(StringUtils.substringAfter(className, "/")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("告警数据源类无法加载：" + className, e);
        }
        return warnData.getData(monitorDataSource, conditions);
    }
}
