package weaver.monitor.util;

import weaver.monitor.core.PlatformConfigHelper;

/**
 * How the platform's services are deployed.
 */
public class ContainerUtil {

    /**
     * True when every service runs as a Kubernetes pod (allContainer=true in app.properties).
     */
    public static boolean isNewContainerDeploy() {
        return PlatformConfigHelper.allContainer;
    }
}
