package weaver.monitor.rule.common.env;

import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;

/**
 * How the environment being migrated is deployed.
 */
public class EnvHelper {

    /**
     * True when the around services (nginx …) run in containers: aroundContainer=1 in
     * install.properties, as the migration's config fix writes it.
     */
    public static boolean isAroundContainer() {
        return "1".equals(PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer"));
    }

    /**
     * True when every service runs as a container (allContainer=true in app.properties).
     */
    public static boolean isAllContainer() {
        return ContainerUtil.isNewContainerDeploy();
    }
}
