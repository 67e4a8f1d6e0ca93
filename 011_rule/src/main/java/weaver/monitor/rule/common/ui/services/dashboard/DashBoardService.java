package weaver.monitor.rule.common.ui.services.dashboard;

import weaver.monitor.rule.common.ui.util.ServiceUtil;

/**
 * The figures of the dashboard page.
 */
public class DashBoardService {

    /**
     * The E10 version of the managed system, e.g. 10.0.2410.29.
     */
    public String getVersion() {
        return ServiceUtil.getE10Version();
    }
}
