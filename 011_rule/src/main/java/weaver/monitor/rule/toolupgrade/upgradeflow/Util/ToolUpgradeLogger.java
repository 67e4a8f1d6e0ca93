package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import weaver.monitor.rule.common.ui.util.LogUtil;

public class ToolUpgradeLogger {

    private static final String MARK = "toolUpgrade";

    public static void info(String msg) {
        LogUtil.writeLog(MARK, "", msg);
    }
}
