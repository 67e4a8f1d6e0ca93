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

    /**
     * A warn option that has no meaning when every service runs as a pod: WarningRule marks the
     * options of containerDeletedWarnOptions deleted in a new container deploy, and those of
     * containerCancelDeleteWarnOptions not deleted again.
     */
    public static class ContainerDeleteWarnOption {

        /** robot lost, self start check, system time: the pods have no robot, crontab or clock of their own */
        public static final java.util.List<ContainerDeleteWarnOption> containerDeletedWarnOptions = java.util.Arrays.asList(
                new ContainerDeleteWarnOption("d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0101", "代理丢失"),
                new ContainerDeleteWarnOption("d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0109", "服务器自启动检查"),
                new ContainerDeleteWarnOption("d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0110", "服务器时间偏差"));

        public static final java.util.List<ContainerDeleteWarnOption> containerCancelDeleteWarnOptions = java.util.Collections.emptyList();

        private final String id;

        private final String name;

        public ContainerDeleteWarnOption(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
