package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.JdkInstallHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.imservice.service.AbstractFileService;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * What the install services share about a task: its deploy and type, its services on the machines
 * (server_machine) and split-off services (micro_server_detail), the JDK on the machines, the
 * configs it pushes and the commands it runs in the services' folders.
 */
public class InstallBaseService extends AbstractFileService {

    protected final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * "add" for a task that adds to a finished install (DeployEnum add, split, fusion), else
     * "normal"; null for an unknown task.
     */
    public String getInstallTypeByTaskId(String taskId) {
        ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        if (task == null) {
            return null;
        }
        String type = task.getInstallType();
        boolean add = DeployEnum.ADD.getType().equals(type) || DeployEnum.SPLIT.getType().equals(type) || DeployEnum.FUSION.getType().equals(type);
        return add ? "add" : "normal";
    }

    /** the task deploys standalone (neither merged nor micro services) */
    public boolean isStandAlone(String taskId) {
        ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        return task != null && !DeployEnum.MERGE.getType().equals(task.getDeploy()) && !DeployEnum.MICRO.getType().equals(task.getDeploy());
    }

    /** the installed system is standalone */
    public boolean isStandAlone() {
        return NacosService.isStandAlone();
    }

    /** a placement of the service is installed (status 4) and in use */
    public boolean isServerHadInstall(String serverName) {
        return ServerMachineManager.getInstance().queryByServerName(serverName).stream().anyMatch(m -> "4".equals(String.valueOf(m.get("status"))));
    }

    /** the task places secondev services beside the ones of a finished install */
    public boolean isInstallExtendSecdev(String taskId) {
        return isAdd(taskId) && !ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-secondev-service").isEmpty();
    }

    /** the task places ebuilder runtime services */
    public boolean isInstallEb(String taskId) {
        return !ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-ebuilder-runtime-service").isEmpty();
    }

    /**
     * Runs the command in dir on the machine (the service's folder), its output written to the log
     * of mark; the output.
     */
    public String exShellByStrings(String machineId, String logMachineId, String mark, String cmd, String serverName, String dir) {
        String out = exShell(machineId, "cd " + shellQuote(dir) + " && " + cmd);
        writeLog(mark, serverName, "[" + logMachineId + "] " + cmd + ": " + out);
        return out;
    }

    /** the value as one word of a shell command line */
    public static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * The JDK of the install (jdk_dir of install.properties, else the platform's) on each machine
     * of the task; null when it is there, failed when a machine lacks it.
     */
    public JsonResponse createJdkByTid(String taskId) {
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            String machineId = (String) row.get("machine_id");
            if (!createJdk(machineId)) {
                return failed("机器" + row.get("ip") + "上的jdk创建失败");
            }
        }
        return null;
    }

    /** sends the install's JDK to the machine when it lacks it */
    public boolean createJdk(String machineId) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machine != null && new JdkInstallHelper().sendJdk(machine.getIp(), getJdkPath());
    }

    public String getJdkPath() {
        String jdk = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        return StringUtils.isBlank(jdk) ? PlatformConfigHelper.jdkPath : jdk;
    }

    /** the split-off service of the parent in the task on that machine, null when there is none */
    public MicroServerDetail getDetail(String taskId, String serverNameParent, String machineId) {
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", serverNameParent)) {
            if (machineId.equals(row.get("machine_id"))) {
                return new MicroServerDetailServiceImpl().selectByServerId((String) row.get("id"));
            }
        }
        return null;
    }

    /** records the placement serverId as the split-off service serverName of the parent, in its group */
    public void saveMicroDetail(String serverId, String serverNameParent, String serverName, String groupName, String taskId) {
        MicroServerDetail detail = new MicroServerDetail();
        detail.setServerId(serverId);
        detail.setServerNameParent(serverNameParent);
        detail.setServerName(serverName);
        detail.setGroupName(groupName);
        detail.setTaskId(taskId);
        detail.setDataId(serverName + ".properties");
        detail.setMainDb(jdbcTemplate.queryForList("select main_db from micro_server where server_name = ? and deleted = 0", String.class,
                serverNameParent).stream().findFirst().orElse(null));
        new MicroServerDetailServiceImpl().save(detail);
    }

    /** removes the split-off services of the parent the task recorded */
    public void deleteMicroDetail(String serverNameParent, String taskId) {
        jdbcTemplate.update("delete from micro_server_detail where server_name_parent = ? and task_id = ?", serverNameParent, taskId);
    }

    /**
     * Writes the entries into the config dataId as the config center holds it (the copy under
     * path/target) and pushes it back unless the install keeps its configs local (nacos.push 0).
     */
    public boolean pushConfig(String path, String dataId, Map<String, Object> propMap) {
        File target = new File(path + "target", dataId);
        target.getParentFile().mkdirs();
        String content = NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, dataId);
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(target, StringUtils.defaultString(content), "UTF-8");
        } catch (Exception e) {
            writeErrorLog("写入配置失败：" + target, e);
            return false;
        }
        if (!PropUtil.putSafeObjectProperties(target.getAbsolutePath(), propMap)) {
            return false;
        }
        if ("0".equals(PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push"))) {
            return true;
        }
        return NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, dataId, target.getAbsolutePath());
    }

    /**
     * The value of the service's JVM option that starts with prefix (the middleware's listJvm.sh),
     * "" when it has none.
     */
    public String getJvmargs(String serverName, String prefix) {
        ServerInfo server = getServer(serverName);
        if (server == null) {
            return "";
        }
        return MiddlewareContext.getServerJvms(MachineInfoManager.getInstance().getMachineInfoById(server.getMachineId()).getIp(), serverName)
                .stream().filter(o -> o.startsWith(prefix)).map(o -> o.substring(prefix.length())).findFirst().orElse("");
    }

    /** replaces the service's JVM option (the middleware's updateJvm.sh prints true) */
    public boolean updateJvmargs(String serverName, String value) {
        ServerInfo server = getServer(serverName);
        if (server == null) {
            return false;
        }
        String root = new File(server.getInstallPath()).getParentFile().getParent();
        return exShell(server.getMachineId(), MiddlewareContext.getServerUpdateJvmSh(root, serverName, value)).trim().endsWith("true");
    }

    private ServerInfo getServer(String serverName) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        return servers == null || servers.isEmpty() ? null : servers.get(0);
    }

    /**
     * The account of the service database dbName: the common database's (weaver.properties
     * commondb.*); on Oracle and DM, where a database is a user, dbName itself when asked.
     */
    public String getUserName(String dbName, String taskId, String dbType, boolean userIsDb) {
        if (userIsDb && ("oracle".equalsIgnoreCase(dbType) || "dm".equalsIgnoreCase(dbType))) {
            return DBUtil.getFinalDB(dbName);
        }
        return NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.username", taskId);
    }

    public String getPassWordByDB(String dbName, String taskId) {
        return NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.password", taskId);
    }

    /**
     * After the around services of the task are installed: each installed around service is
     * started again through its own start script, and the mongodb ones get the indexes of their
     * install folder's index script; true when every script ran.
     */
    public boolean afterAroundInstall(String taskId) {
        boolean ok = true;
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if (!"around_server".equals(row.get("server_type")) || !"4".equals(String.valueOf(row.get("status")))) {
                continue;
            }
            String installPath = (String) row.get("install_path");
            String machineId = (String) row.get("machine_id");
            String script = "mongodb".equals(row.get("server_name")) ? "sh createIndex.sh" : "sh restart.sh";
            String out = exShellByStrings(machineId, machineId, LOG_MARK, "(test ! -f " + script.substring(3) + " || " + script + ") ; echo rc=$?",
                    (String) row.get("server_name"), installPath);
            ok &= out.trim().endsWith("rc=0");
        }
        return ok;
    }

    /**
     * Writes weaver-emonitor-deployment.properties (the deploy and the monitor's address) into
     * the config-center folder of each E10 of the task; null when done.
     */
    public JsonResponse updateDeploymentConfig(String taskId) {
        ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10", "E10")) {
            String dir = row.get("install_path") + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
            String content = "weaver.emonitor.deploy=" + (task == null ? "" : StringUtils.defaultString(task.getDeploy())) + "\n"
                    + "weaver.emonitor.ip=" + (local == null ? "" : local.getIp()) + "\n";
            if (!weaver.monitor.rule.common.util.RemoteFileUtil.writeToFile(dir + "weaver-emonitor-deployment.properties", content,
                    (String) row.get("machine_id"))) {
                return failed("deploy配置写入失败：" + dir);
            }
        }
        return null;
    }
}
