package weaver.monitor.rule.common.ui.services.split.server;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerService;

/**
 * After a service is split out: its upgrade SQL follows the new service and database.
 */
public class SplitServerUpgradeService {

    private static final SplitServerUpgradeService INSTANCE = new SplitServerUpgradeService();

    public static SplitServerUpgradeService getInstance() {
        return INSTANCE;
    }

    public void afterUpgradeData(String oldDbName, String targetDbName, String oldServiceName, String targetServiceName) {
        RemergeServerService.updateUpgradeData(new File(RuntimeUtil.getWebAppRootPath(), "upgradeCenter/sqlexecute/ecology"),
                oldServiceName, targetServiceName, oldDbName, targetDbName);
    }
}
