package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Installs the micro services of a task on their machines (server_machine rows of the task): the
 * service's package (package/micro/&lt;service&gt;.zip) is sent into its install path and its
 * install.sh run there (it prints true on success), the row's status becomes 4 (5 when it fails);
 * then its init SQL runs, its version is recorded and it is started.
 */
public class InstallMicroService extends InstallBaseService {

    public static final int INSTALLED = 4;
    public static final int FAILED = 5;

    /** the folder of the services' packages */
    public static String getMicroPackagePath() {
        return InstallConstant.PACKAGE_PATH + "micro" + File.separator;
    }

    /**
     * Installs every service of the task not installed yet, from the start-th on, each tried
     * retry + 1 times, then starts them; code 0 when all run.
     */
    public JsonResponse autoInstall(String taskId, int start, int retry) {
        List<Map<String, Object>> rows = ServerMachineManager.getInstance().getServerMachineList(taskId);
        for (int i = Math.max(start, 0); i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            if ("around_server".equals(row.get("server_type")) || isInstalled(row)) {
                continue;
            }
            boolean ok = false;
            for (int t = 0; t <= retry && !ok; t++) {
                ok = installServer(row);
            }
            if (!ok) {
                return failed("服务" + row.get("server_name") + "在" + row.get("ip") + "上安装失败");
            }
        }
        JsonResponse started = incrementStartServer(taskId);
        return started != null ? started : successed(true);
    }

    /**
     * The added install: init SQL, services, version, start; code 0 when all run.
     */
    public JsonResponse incrementInstall(String taskId) throws InterruptedException {
        JsonResponse response = incrementInitDB(taskId);
        if (response == null) {
            response = incrementInstallMicroServer(taskId);
        }
        if (response == null) {
            response = updateInstallVersion(taskId);
        }
        if (response == null) {
            response = incrementStartServer(taskId);
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("安装被中断");
        }
        return response == null ? successed(true) : response;
    }

    /** the added secondev services: their own install */
    public JsonResponse incrementInstallSecondev(String taskId) {
        return new InstallSecdevService().autoInstall(taskId);
    }

    /** installs the task's micro services not installed yet; null when all are */
    public JsonResponse incrementInstallMicroServer(String taskId) {
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if (!"E10_MICRO".equals(row.get("server_type")) || isInstalled(row)) {
                continue;
            }
            if (!installServer(row)) {
                return failed("服务" + row.get("server_name") + "在" + row.get("ip") + "上安装失败");
            }
        }
        return null;
    }

    /**
     * Runs the init SQL of the task's services (package/upgrade/sqlfile/&lt;service&gt;/*.sql, by
     * name) on their databases (the service's config data source), each file once: what ran is
     * logged in UP_SQLFILELOGINFO. null when all ran.
     */
    public JsonResponse incrementInitDB(String taskId) {
        for (Map<String, Object> micro : jdbcTemplate.queryForList("select * from micro_server where task_id = ? and deleted = 0", taskId)) {
            String serverName = (String) micro.get("server_name");
            File[] files = new File(InstallConstant.UP_SQLFILE_PATH, serverName).listFiles(f -> f.getName().endsWith(".sql"));
            if (files == null || files.length == 0) {
                continue;
            }
            java.util.Arrays.sort(files);
            String dataId = StringUtils.substringBefore(StringUtils.defaultString((String) micro.get("data_id")), ",");
            String dbName = StringUtils.substringBefore(StringUtils.defaultString((String) micro.get("main_db")), ",");
            try (Connection conn = DBUtil.getConnByDataId(dataId)) {
                if (conn == null) {
                    return failed(serverName + "的数据库连接失败");
                }
                for (File file : files) {
                    Integer ran = jdbcTemplate.queryForObject("select count(*) from UP_SQLFILELOGINFO where db_name = ? and sqlfilename = ? and deleted = 0",
                            Integer.class, dbName, file.getName());
                    if (ran != null && ran > 0) {
                        continue;
                    }
                    long begin = System.currentTimeMillis();
                    try (Statement st = conn.createStatement()) {
                        for (String sql : org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8").split(";\\s*(\\r?\\n|$)")) {
                            if (StringUtils.isNotBlank(sql)) {
                                st.execute(sql);
                            }
                        }
                    }
                    jdbcTemplate.update("insert into UP_SQLFILELOGINFO(id, server_id, task_id, merge_service_name, db_name, sqlfilename, expendtime, "
                            + "exectime, dest_location, deleted) values (?, ?, ?, ?, ?, ?, ?, ?, 'EC', 0)", System.nanoTime(), micro.get("id"), taskId,
                            serverName, dbName, file.getName(), (int) (System.currentTimeMillis() - begin), new Timestamp(begin));
                }
            } catch (Exception e) {
                writeErrorLog(serverName + "执行初始化sql失败：", e);
                return failed(serverName + "执行初始化sql失败");
            }
        }
        return null;
    }

    /** records the install's E10 version (the platform's e10Version) in each installed service's version.properties */
    public JsonResponse updateInstallVersion(String taskId) {
        String version = ServiceUtil.getE10Version();
        if (StringUtils.isBlank(version)) {
            return failed("未获取到E10版本信息");
        }
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if (!"around_server".equals(row.get("server_type")) && !RemoteFileUtil.updatePropFile(row.get("install_path") + File.separator
                    + "version.properties", "version", version, (String) row.get("ip"))) {
                return failed(row.get("server_name") + "版本信息更新失败");
            }
        }
        return null;
    }

    /** starts the task's services (start.sh in their folders); null when every one started */
    public JsonResponse incrementStartServer(String taskId) {
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if ("around_server".equals(row.get("server_type"))) {
                continue;
            }
            String out = exShellByStrings((String) row.get("machine_id"), (String) row.get("ip"), LOG_MARK, "sh start.sh; echo rc=$?",
                    (String) row.get("server_name"), (String) row.get("install_path"));
            if (!out.trim().endsWith("rc=0")) {
                return failed(row.get("server_name") + "在" + row.get("ip") + "上启动失败");
            }
        }
        return null;
    }

    /** the install adds only the front end (onlyFront=1 in install.properties) */
    public boolean onlyFront() {
        return "1".equals(PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "onlyFront"));
    }

    /**
     * Puts the front end (ecology/project/build.zip) into the html folder of each nginx in use;
     * true when every one took it.
     */
    public boolean incrementFrontOnly(String taskId) {
        File build = new File(InstallConstant.ECOLOGY_PROJECT, "build.zip");
        List<Map<String, Object>> nginxs = ServerMachineManager.getInstance().queryByServerName("nginx");
        if (!build.isFile() || nginxs.isEmpty()) {
            writeLog("前端包或nginx不存在：" + build);
            return false;
        }
        boolean ok = true;
        for (Map<String, Object> nginx : nginxs) {
            String machineId = (String) nginx.get("machine_id");
            String html = nginx.get("install_path") + File.separator + "html";
            ok &= sendFile(machineId, build.getName(), build.getParent(), html)
                    && exShell(machineId, "cd " + html + " && unzip -o -q build.zip && rm -f build.zip; echo rc=$?").trim().endsWith("rc=0");
        }
        return ok;
    }

    /** the task adds to a standalone install */
    public boolean isAddStandAlone(String taskId) {
        return isAdd(taskId) && isStandAlone();
    }

    /** the task adds nodes of services the finished install already has */
    public boolean isAllowAddExistServer(String taskId) {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        Integer count = jdbcTemplate.queryForObject("select count(*) from server_machine a where a.task_id = ? and a.deleted = 0 and exists "
                + "(select 1 from server_machine b where b.task_id = ? and b.server_name = a.server_name and b.deleted = 0)", Integer.class, taskId, successTaskId);
        return count != null && count > 0;
    }

    /**
     * The around services of the task run as containers: each one's folder holds run.txt (its
     * docker run), which re-creates the container; null when every container runs.
     */
    public JsonResponse installAround(String taskId) throws InterruptedException {
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if (!"around_server".equals(row.get("server_type"))) {
                continue;
            }
            String name = (String) row.get("server_name");
            String machineId = (String) row.get("machine_id");
            exShellByStrings(machineId, (String) row.get("ip"), LOG_MARK, "docker rm -f " + name + "; sh run.txt", name, (String) row.get("install_path"));
            boolean running = exShell(machineId, "docker ps --filter name=" + name + " --format '{{.Names}}'").contains(name);
            ServerMachineManager.getInstance().updateStatus((String) row.get("id"), running ? INSTALLED : FAILED);
            if (!running) {
                return failed(name + "容器启动失败");
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("周边安装被中断");
            }
        }
        return null;
    }

    /**
     * The config of an install on a machine (install.properties of workDir under its package
     * folder): install path, gateway ports, deploy, task, instance and service; sent to the
     * machine.
     */
    public boolean setConfig(String workDir, String machineId, String installPath, String gatewayPort, String openGatewayPort, String deploy,
                             String taskId, int instance, String serverName) {
        File local = new File(InstallConstant.PACKAGE_PATH + workDir, "install.properties");
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("installPath", installPath);
        config.put("gatewayPort", gatewayPort);
        config.put("openGatewayPort", openGatewayPort);
        config.put("deploy", deploy);
        config.put("taskId", taskId);
        config.put("instance", instance);
        config.put("serverName", serverName);
        config.put("jdkPath", getJdkPath());
        if (!PropUtil.putSafeObjectProperties(local.getAbsolutePath(), config)) {
            return false;
        }
        return MachineInfoManager.getInstance().isMasterMonitor(machineId)
                || sendFile(machineId, local.getName(), local.getParent(), getPackagePath(machineId) + workDir);
    }

    /** the install root of the services of that type in use (path), {} when none is installed */
    public Map<String, Object> getInstallPath(String serverType) {
        Map<String, Object> map = new HashMap<>();
        for (weaver.monitor.rule.common.entity.ServerMachine sm : ServerMachineManager.getInstance().getAllInUse()) {
            if (serverType.equals(sm.getServerType()) && StringUtils.isNotBlank(sm.getInstallPath())) {
                map.put("path", sm.getInstallPath().split(InstallConstant.SERVERPATH)[0]);
                map.put("jdkPath", getJdkPath());
                break;
            }
        }
        return map;
    }

    /**
     * Places count nodes of each service (serverName, count) on the machines with the fewest
     * services placed so far, each node on the port the service has in use, and saves each
     * placement as a server_machine row of the task, not yet in use (the node copy changes its
     * port by id and marks it installed); status 1 with the placements as data, 0 with msg when
     * there are not enough machines.
     */
    public JSONObject distributeMachine(List<Map> serverList, List<String> machineList, String taskId) {
        JSONObject result = new JSONObject();
        Map<String, Integer> load = new LinkedHashMap<>();
        machineList.forEach(m -> load.put(m, 0));
        List<ServerMachine> placements = new ArrayList<>();
        for (Map server : serverList) {
            String serverName = String.valueOf(server.get("serverName"));
            int count = Integer.parseInt(String.valueOf(server.get("count")));
            if (count > machineList.size()) {
                result.put("status", "0");
                result.put("msg", serverName + "需要" + count + "个节点，可选服务器只有" + machineList.size() + "台");
                return result;
            }
            Map<String, Object> inUse = ServerMachineManager.getInstance().getByServerName(serverName);
            List<String> machines = new ArrayList<>(load.keySet());
            machines.sort((a, b) -> load.get(a) - load.get(b));
            for (String machineId : machines.subList(0, count)) {
                ServerMachine sm = new ServerMachine();
                sm.setId(UUID.randomUUID().toString());
                sm.setTaskId(taskId);
                sm.setServerType("E10_MICRO");
                sm.setServerName(serverName);
                sm.setMachineId(machineId);
                sm.setServerPort(inUse == null ? null : (String) inUse.get("serverPort"));
                jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, deleted, enable, server_port, "
                        + "create_time) values (?, 'E10_MICRO', ?, ?, 0, ?, 0, 0, ?, ?)", sm.getId(), serverName, machineId, taskId, sm.getServerPort(),
                        new Timestamp(System.currentTimeMillis()));
                placements.add(sm);
                load.put(machineId, load.get(machineId) + 1);
            }
        }
        result.put("status", "1");
        result.put("data", placements);
        return result;
    }

    /**
     * Points the task's services at the config center again: the Nacos address of the install
     * (the nacos around server in use) in each service's nacos.properties; true when every one
     * took it.
     */
    public boolean updatenacos(String taskId) {
        List<Map<String, Object>> nacos = AroundServerManager.getInstance().queryByType("nacos");
        if (nacos.isEmpty()) {
            writeLog("没有nacos周边服务，无需更新");
            return true;
        }
        String addr = nacos.get(0).get("ip") + ":" + nacos.get(0).get("port");
        boolean ok = true;
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if ("around_server".equals(row.get("server_type"))) {
                continue;
            }
            ok &= RemoteFileUtil.updatePropFile(row.get("install_path") + File.separator + "nacos.properties", "serverAddr", addr, (String) row.get("ip"));
        }
        return ok;
    }

    private boolean isInstalled(Map<String, Object> row) {
        return String.valueOf(INSTALLED).equals(String.valueOf(row.get("status")));
    }

    /**
     * Sends the service's package into its install path on its machine and runs its install.sh
     * there; the row's status follows.
     */
    protected boolean installServer(Map<String, Object> row) {
        String serverName = (String) row.get("server_name");
        String machineId = (String) row.get("machine_id");
        String installPath = (String) row.get("install_path");
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        boolean ok = machine != null && StringUtils.isNotBlank(installPath)
                && sendFile(machineId, serverName + ".zip", getMicroPackagePath(), installPath);
        if (ok) {
            String out = exShellByStrings(machineId, machine.getIp(), LOG_MARK, "unzip -o -q " + serverName + ".zip && sh install.sh", serverName, installPath);
            ok = out.trim().endsWith("true");
        }
        ServerMachineManager.getInstance().updateStatus((String) row.get("id"), ok ? INSTALLED : FAILED);
        writeLog(serverName + "安装" + (ok ? "成功" : "失败") + "：" + row.get("ip") + " " + installPath);
        return ok;
    }
}
