package weaver.monitor.rule.common.ui.util;

import weaver.monitor.util.ContainerUtil;

/**
 * How the platform and its services are deployed.
 */
public class ServiceUtil {

    /**
     * True when the services run in containers (Kubernetes pods).
     */
    public static boolean isContainer() {
        return ContainerUtil.isNewContainerDeploy();
    }

    /**
     * An ipv6 address, e.g. fe80::1 or [fe80::1]; ipv4 addresses have no colon.
     */
    public static boolean isIpv6(String ip) {
        return ip != null && ip.contains(":");
    }
}
