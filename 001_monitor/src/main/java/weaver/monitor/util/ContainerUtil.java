package weaver.monitor.util;

import org.springframework.jdbc.core.JdbcTemplate;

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

    /**
     * True when the services run in containers: every service as a pod (allContainer), or robots
     * that joined from containers (monitoragent.is_container_deploy).
     */
    public static boolean isContainerDeploy() {
        if (PlatformConfigHelper.allContainer) {
            return true;
        }
        Integer count = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject(
                "select count(1) from monitoragent where is_container_deploy = ?", Integer.class, 1);
        return count != null && count > 0;
    }
}
