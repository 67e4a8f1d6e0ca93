package weaver.monitor.rule.common.cluster;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.util.IPUtil;

/**
 * Addresses of the monitor's own machine.
 */
public class AppClusterConfig {

    private static final AppClusterConfig INSTANCE = new AppClusterConfig();

    private AppClusterConfig() {
    }

    public static AppClusterConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The intranet ip set in the monitor's settings (setting-ip), else the machine's first
     * intranet ip.
     */
    public String getLOCAL_INTRANET_IP_USE() {
        String ip = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.IP_BEEN_SET);
        return StringUtils.isNotBlank(ip) ? ip : IPUtil.getInnerIp();
    }
}
