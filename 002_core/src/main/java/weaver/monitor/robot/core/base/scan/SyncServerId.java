package weaver.monitor.robot.core.base.scan;

import java.io.File;

import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * Ids the monitor gave the servers installed on this machine, kept in conf/syncServerId.properties
 * as &lt;ipPortServerName&gt;-&lt;absolute server dir&gt;=&lt;id&gt;. The file is read on every lookup, so
 * ids the monitor writes there count from the next scan on.
 */
public class SyncServerId {

    private static final File SYNC_FILE = new File(RuntimeUtil.getAppConfPath(), "syncServerId.properties");

    private SyncServerId() {
    }

    public static SyncServerId getInstance() {
        return SyncServerIdHolder.instance;
    }

    /**
     * The id stored under the key, or null.
     */
    public String getInstalledServerIdByIpPort(String key) {
        return PropUtil.getProperties(SYNC_FILE).getProperty(key);
    }

    private static class SyncServerIdHolder {
        private static final SyncServerId instance = new SyncServerId();
    }
}
