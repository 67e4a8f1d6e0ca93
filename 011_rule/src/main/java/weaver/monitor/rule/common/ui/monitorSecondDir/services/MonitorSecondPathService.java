package weaver.monitor.rule.common.ui.monitorSecondDir.services;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.mapper.MonitorSecondPathMapper;

/**
 * Whether the monitor is served under a second path.
 */
public class MonitorSecondPathService {

    /**
     * "1" when a second path is set, else "0".
     */
    public String querySecondPathStatus() {
        return StringUtils.isBlank(new MonitorSecondPathMapper().acquireEnableSecondPath().getString("secondPath")) ? "0" : "1";
    }
}
