package weaver.monitor.k8s.api;

import java.io.File;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * Services whose workload has another name than the service: containerInfoMap.properties in the
 * config directory maps service name to deployment or statefulset name. The file is read on each
 * lookup, so edits apply at once.
 */
public class ContainerInfoMap {

    private static Properties load() {
        return PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "containerInfoMap.properties"));
    }

    public static boolean containNameMap(String serverName) {
        return serverName != null && load().containsKey(serverName);
    }

    public static String getName(String serverName) {
        return load().getProperty(serverName);
    }
}
