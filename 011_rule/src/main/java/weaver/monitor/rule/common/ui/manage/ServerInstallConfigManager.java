package weaver.monitor.rule.common.ui.manage;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * The settings of the E10 install (package/config's install parameters) the console reads.
 */
public class ServerInstallConfigManager {

    private static final ServerInstallConfigManager INSTANCE = new ServerInstallConfigManager();

    public static ServerInstallConfigManager getInstance() {
        return INSTANCE;
    }

    /** The key the configs are encrypted with (configSecretkey of the install parameters). */
    public String getConfigSecretkey() {
        return SharedUtility.getSetting(ConfigPath.PARAM_PATH, "configSecretkey");
    }
}
