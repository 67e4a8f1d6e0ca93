package weaver.monitor.rule.common.service;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorKeyValueManager;

/**
 * The monitor's second path: the URL path prefix it is served under behind nginx.
 */
public class MonitorSecondPathCoreService {

    private static final Logger logger = Logger.getLogger(MonitorSecondPathCoreService.class);

    public static final String SECOND_PATH_KEY = "secondPath";

    /**
     * After an upgrade, moves a second path older versions kept in systemSetting.properties into
     * the key/value store, unless the store already has one.
     */
    public void initHistoryMonitorSecondPathByUpgrade() {
        String historyPath = SystemSetting.getProperty(SECOND_PATH_KEY);
        if (StringUtils.isBlank(historyPath)) {
            return;
        }
        MonitorKeyValueManager keyValueManager = MonitorKeyValueManager.getInstance();
        if (StringUtils.isBlank(keyValueManager.getValue(SECOND_PATH_KEY))) {
            keyValueManager.updateKeyValue(SECOND_PATH_KEY, historyPath.trim());
            logger.info("升级后初始化二级路径: " + historyPath.trim());
        }
    }
}
