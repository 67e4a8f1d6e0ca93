package weaver.monitor.rule.common.ui.util;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * How the platform and its services are deployed. The install facts come from the install tasks
 * (server_install_task, status 4 when done) and their services (server_machine), the rows not
 * deleted.
 */
public class ServiceUtil {
    public static final int INSTALL_SUCCESS = 4;
    private static final String NOT_DELETED = " (deleted is null or deleted = 0)";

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

    /**
     * The E10 version the monitor's settings hold (e10Version), e.g. 10.0.2605.01.
     */
    public static String getE10Version() {
        return MonitorSettingManager.getInstance().getSetting(MonitorSettingsName.E10_VERSION);
    }

    /**
     * The highest status of the install tasks, -1 when there is none.
     */
    public static int getInstallStatus() {
        Integer status = jdbc().queryForObject("select max(status) from server_install_task where" + NOT_DELETED, Integer.class);
        return status == null ? -1 : status;
    }

    /**
     * True when the task adds to an install that another task finished.
     */
    public static boolean isAdd(String taskId) {
        return count("select count(*) from server_install_task where task_id <> ? and status = ? and" + NOT_DELETED, taskId, INSTALL_SUCCESS) > 0;
    }

    /**
     * True when the task installs weaver-im.
     */
    public static boolean haveIm(String taskId) {
        return count("select count(*) from server_machine where task_id = ? and server_name = 'weaver-im' and" + NOT_DELETED, taskId) > 0;
    }

    /**
     * True when a task installs weaver-im-leveldb.
     */
    public static boolean haveLeveldb() {
        return count("select count(*) from server_machine where server_name = 'weaver-im-leveldb' and" + NOT_DELETED) > 0;
    }

    /**
     * How the task deploys weaver-im-leveldb: "cluster" on three nodes or more, "sharded" on two,
     * "" on one or none.
     */
    public static String getLeveldbDeployMode(String taskId) {
        int nodes = count("select count(*) from server_machine where task_id = ? and server_name = 'weaver-im-leveldb' and" + NOT_DELETED, taskId);
        return nodes >= 3 ? "cluster" : nodes == 2 ? "sharded" : "";
    }

    /**
     * True when the task installed the single service E10 on one machine.
     */
    public static boolean isQuickSingleAlone(String taskId) {
        int machines = count("select count(distinct machine_id) from server_machine where task_id = ? and" + NOT_DELETED, taskId);
        return machines == 1 && count("select count(*) from server_machine where task_id = ? and server_name = 'E10' and" + NOT_DELETED, taskId) > 0;
    }

    /**
     * True when the service is an ebuilder runtime installed on its own under a name of its own
     * (its product is a weaver-ebuilder- one).
     */
    public static boolean isEbService(String serverName) {
        return count("select count(*) from server_machine where server_name = ? and product_name like 'weaver-ebuilder-%' and" + NOT_DELETED, serverName) > 0;
    }

    /**
     * How the service of that name is deployed: "k8s" in a container deploy, "docker" when its
     * machine's robot runs in a container, else "normal"; "" when no such service is in use.
     */
    public static String getServerDeployType(String serverName) {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (serverInfos.isEmpty()) {
            return "";
        }
        if (ContainerUtil.isNewContainerDeploy()) {
            return "k8s";
        }
        Integer containerDeploy = serverInfos.get(0).getMachineInfo().getIsContainerDeploy();
        return containerDeploy != null && containerDeploy == 1 ? "docker" : "normal";
    }

    public static boolean isDockerDeploy(String serverName) {
        return "docker".equals(getServerDeployType(serverName));
    }

    public static boolean isK8sDeploy(String serverName) {
        return "k8s".equals(getServerDeployType(serverName));
    }

    /**
     * True when the service of that name runs in a container (docker or k8s).
     */
    public static boolean isContainerServer(String serverName) {
        return isDockerDeploy(serverName) || isK8sDeploy(serverName);
    }

    private static int count(String sql, Object... args) {
        Integer count = jdbc().queryForObject(sql, Integer.class, args);
        return count == null ? 0 : count;
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * True when the E10 licence has been submitted (LicenseService holds one).
     */
    public static boolean isLoadLicense() {
        return new LicenseService().exportLicenseMsgForWec().getIntValue("status") == 1;
    }

    /**
     * A supplementary install's config for the config center: each file of the unpacked package's
     * public/nacos/&lt;group&gt;/&lt;dataId&gt; (package pgCode) is published; true when all were.
     */
    public static boolean updateAddConfig(String upPackageFilePath, String pgCode) {
        java.io.File[] groups = new java.io.File(upPackageFilePath, "public/nacos").listFiles(java.io.File::isDirectory);
        boolean ok = true;
        for (java.io.File group : groups == null ? new java.io.File[0] : groups) {
            java.io.File[] configs = group.listFiles(java.io.File::isFile);
            for (java.io.File config : configs == null ? new java.io.File[0] : configs) {
                ok &= NacosUtil.pushConfig(group.getName(), config.getName(), config.getAbsolutePath());
            }
        }
        return ok;
    }
}
