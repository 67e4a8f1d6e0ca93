package weaver.monitor.rule.common.clearCloudUpgrade;

import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The log of the cloud upgrade tooling: package/logs/cloudUpgrade.log of the monitor's root.
 */
public class CloudUpgradeLogger {

    private static final String MARK = "cloudUpgrade";

    public static void info(String msg) {
        LogUtil.writeLog(MARK, "", msg);
    }
}
