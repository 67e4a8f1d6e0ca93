package weaver.monitor.rule.common.warn.common;

import weaver.monitor.common.SystemSetting;

/**
 * Helpers of the warnings.
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * True when the around server of this name is installed outside the platform (setting
     * "&lt;serverName&gt;.outside.install" is "1"): the platform does not watch its status.
     */
    public static boolean isOutInstall(String serverName) {
        return "1".equals(SystemSetting.getProperty(serverName + ".outside.install", "0"));
    }
}
