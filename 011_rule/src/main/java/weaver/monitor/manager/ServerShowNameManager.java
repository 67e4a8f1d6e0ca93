package weaver.monitor.manager;

import weaver.monitor.common.SystemSetting;

/**
 * The names the pages show for services: one set in the settings (serverShowName.&lt;id&gt;), else
 * the service's own name.
 */
public class ServerShowNameManager {

    public static String getServerShowName(String serverId, String serverName) {
        return SystemSetting.getProperty("serverShowName." + serverId, serverName);
    }
}
