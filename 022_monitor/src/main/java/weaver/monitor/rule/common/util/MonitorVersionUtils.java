package weaver.monitor.rule.common.util;

import weaver.monitor.monitorX.bean.MonitorVersionDTO;

/**
 * The monitor's versions: the running one (its jar's Implementation-Version); no latest version
 * is known without the vendor's online service, so it stays empty and the upgrade takes the
 * offline path.
 */
public class MonitorVersionUtils {

    public static MonitorVersionDTO getVersion() {
        MonitorVersionDTO version = new MonitorVersionDTO();
        Package monitor = weaver.monitor.MonitorApplication.class.getPackage();
        version.setCurrentVersion(monitor == null || monitor.getImplementationVersion() == null ? "" : monitor.getImplementationVersion());
        version.setLatestVersion("");
        return version;
    }
}
