package weaver.monitor.rule.common.ui.imservice.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.imservice.common.constant.ImServerIdEnum;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.UtilShell;

/**
 * What the install and IM config services share: their log (package/logs/install.log), the
 * responses of their steps (a step returns null to go on, failed(msg) to stop), the one-time steps
 * of a task (recorded in the task's install config, see InstallConfigUtil), files and commands on
 * the machines (the monitor's own machine locally, the others through their robots), and the
 * fillers of the IM settings map.
 */
public abstract class AbstractFileService {

    protected static final String LOG_MARK = "install";

    public void writeLog(String msg) {
        LogUtil.writeLog(LOG_MARK, "", msg);
    }

    public void writeLog(String mark, String title, String msg) {
        LogUtil.writeLog(mark, title, msg);
    }

    public void writeErrorLog(String msg, Exception e) {
        LogUtil.writeErrorLog(LOG_MARK, msg, e);
    }

    public void writeErrorLog(String mark, String msg, Exception e) {
        LogUtil.writeErrorLog(mark, msg, e);
    }

    /** a failed step: code -1 with the message as data */
    public JsonResponse failed(String msg) {
        writeLog(msg);
        return new JsonResponse(false, msg);
    }

    /** a finished step: code 0 with the data */
    public JsonResponse successed(Object data) {
        JsonResponse response = new JsonResponse(true, "");
        response.setData(data);
        return response;
    }

    /** true when the step of the task was already done */
    public boolean checkSkip(String step, String taskId) {
        return "1".equals(InstallConfigUtil.getConfig(taskId, step));
    }

    /** true when the step of the task was already done on that machine */
    public boolean checkSkip(String step, String taskId, String machineId) {
        return checkSkip(step + "." + machineId, taskId);
    }

    public void updateSuccessStep(String step, String taskId) {
        InstallConfigUtil.updateConfig(taskId, step, "1");
    }

    public void updateSuccessStep(String step, String taskId, String machineId) {
        updateSuccessStep(step + "." + machineId, taskId);
    }

    /** the monitor runs on Windows */
    public boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    /** the task adds services to a finished install */
    public boolean isAdd(String taskId) {
        return ServiceUtil.isAdd(taskId);
    }

    /** the folder of the machine's robot (or of the monitor itself) */
    public String getMonitorPath(String machineId) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machine == null ? null : machine.getMonitorDir();
    }

    /** the package folder on the machine, ending with a separator */
    public String getPackagePath(String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return InstallConstant.PACKAGE_PATH;
        }
        return getMonitorPath(machineId) + File.separator + "package" + File.separator;
    }

    /** runs the command on the machine and gives its output */
    public String exShell(String machineId, String cmd) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return StringUtils.defaultString(UtilShell.doLinuxShellByJava(cmd));
        }
        return XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmd);
    }

    /**
     * Puts sourceDir/fileName into targetDir of the machine: a copy on the monitor's machine, sent
     * through the robot to another.
     */
    public boolean sendFile(String machineId, String fileName, String sourceDir, String targetDir) {
        File source = new File(sourceDir, fileName);
        if (!source.exists()) {
            writeLog("文件不存在：" + source.getAbsolutePath());
            return false;
        }
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try {
                File target = new File(targetDir, fileName);
                target.getParentFile().mkdirs();
                org.apache.commons.io.FileUtils.copyFile(source, target);
                return true;
            } catch (Exception e) {
                writeErrorLog("复制文件失败：" + source, e);
                return false;
            }
        }
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machine != null && XcShellUtils.sendFileRemote(machine.getIp(), source.getAbsolutePath(), targetDir);
    }

    /** unpacks dir/name.zip (a tool package) into targetDir of the monitor; true when done */
    public boolean unzipPackageLocal(String dir, String name, String targetDir) {
        File zip = new File(dir, name + ".zip");
        if (!zip.isFile()) {
            writeLog("安装包不存在：" + zip.getAbsolutePath());
            return false;
        }
        cn.hutool.core.util.ZipUtil.unzip(zip, new File(targetDir));
        return true;
    }

    /** runs an nginx command (nginx -t, nginx -s reload) with the nginx of the install path; its output with errors */
    public String doNginxCmd(String machineId, String installPath, String cmd) {
        return exShell(machineId, "cd " + installPath + " && PATH=" + installPath + "/sbin:$PATH " + cmd + " -p " + installPath + "/ 2>&1");
    }

    /**
     * count ports from base up that no machine of the list listens on, the same numbers for all;
     * empty when fewer are free below base + 1000.
     */
    public List<Integer> getSamePorts(int base, int count, List<String> machineIds) {
        StringBuilder listening = new StringBuilder();
        for (String machineId : machineIds) {
            listening.append(exShell(machineId, "ss -ltnH | awk '{print $4}' | awk -F: '{print $NF}'")).append('\n');
        }
        List<String> used = java.util.Arrays.asList(listening.toString().split("\\s+"));
        List<Integer> ports = new ArrayList<>();
        for (int port = base; port < base + 1000 && ports.size() < count; port++) {
            if (!used.contains(String.valueOf(port))) {
                ports.add(port);
            }
        }
        return ports.size() == count ? ports : new ArrayList<>();
    }

    /** the leveldb nodes of the task: WEAVER_IM_LEVELDB_HOSTS ip:port, comma-joined */
    public void setLevelDB(List<Map<String, Object>> imMaps, Map<String, Object> propMap, String taskId) {
        List<String> hosts = new ArrayList<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if ("weaver-im-leveldb".equals(row.get("server_name"))) {
                hosts.add(row.get("ip") + ":" + row.get("server_port"));
            }
        }
        propMap.put("WEAVER_IM_LEVELDB_HOSTS", String.join(",", hosts));
    }

    /**
     * The port of the first weaver-im instance (WEAVER_IM_PORT) and the server ids of each
     * instance (ImServerIdEnum, numbered by instance), unless the file already holds a port.
     */
    public void setIMPort(String filePath, List<Map<String, Object>> imMaps, Map<String, Object> propMap, String taskId) {
        String port = weaver.monitor.util.PropUtil.getProperties(filePath, "WEAVER_IM_PORT");
        if (StringUtils.isBlank(port) && imMaps != null && !imMaps.isEmpty()) {
            port = String.valueOf(imMaps.get(0).get("serverPort"));
        }
        propMap.put("WEAVER_IM_PORT", StringUtils.defaultString(port));
        int instances = imMaps == null ? 0 : imMaps.size();
        for (int i = 0; i < Math.max(instances, 1); i++) {
            for (ImServerIdEnum value : ImServerIdEnum.values()) {
                propMap.put(value.getName() + (i == 0 ? "" : "_" + i), String.valueOf(value.getId() + i * 1000));
            }
        }
    }

    /**
     * WEAVER_IM_INSTALL (the install path, that of the task's first weaver-im when path is blank) and
     * WEAVER_IM_JAVA_HOME (the install's jdk); gives the install path.
     */
    public String setJdkAndInstallPath(String taskId, Map<String, Object> propMap, String path) {
        if (StringUtils.isBlank(path)) {
            List<Map<String, Object>> ims = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-im");
            path = ims.isEmpty() ? "" : String.valueOf(ims.get(0).get("install_path"));
        }
        propMap.put("WEAVER_IM_INSTALL", path);
        propMap.put("WEAVER_IM_JAVA_HOME", StringUtils.defaultString(PlatformConfigHelper.jdkPath));
        return path;
    }

    /** the first rabbitmq of around_server: WEAVER_IM_RABBITMQ_HOST, _PORT, _PASSWORD */
    public void setRabbit(Map<String, Object> propMap) {
        putAround("rabbitmq", "WEAVER_IM_RABBITMQ", propMap);
    }

    /** the first redis of around_server: WEAVER_IM_REDIS_HOST, _PORT, _PASSWORD */
    public void setRedis(Map<String, Object> propMap) {
        putAround("redis", "WEAVER_IM_REDIS", propMap);
    }

    /** the mongodb of around_server for the IM's messages: WEAVER_IM_MONGO_HOST, _PORT, _PASSWORD */
    public void initIMMongo(String taskId, Map<String, Object> propMap) {
        putAround("mongodb", "WEAVER_IM_MONGO", propMap);
    }

    /** the JDBC driver folder of the install path (WEAVER_IM_DRIVER_PATH) */
    public void initDriver(String taskId, Map<String, Object> propMap, String installPath) {
        propMap.put("WEAVER_IM_DRIVER_PATH", StringUtils.isBlank(installPath) ? "" : installPath + File.separator + "lib" + File.separator + "driver");
    }

    /** the ips of the task's weaver-im machines (WEAVER_IM_HOSTS), comma-joined */
    public void setIMHost(String taskId, Map<String, Object> propMap) {
        List<String> ips = new ArrayList<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-im")) {
            ips.add(String.valueOf(row.get("ip")));
        }
        propMap.put("WEAVER_IM_HOSTS", String.join(",", ips));
    }

    private void putAround(String type, String prefix, Map<String, Object> propMap) {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().queryByType(type);
        Map<String, Object> row = rows.isEmpty() ? java.util.Collections.emptyMap() : rows.get(0);
        propMap.put(prefix + "_HOST", StringUtils.defaultString((String) row.get("ip")));
        propMap.put(prefix + "_PORT", StringUtils.defaultString((String) row.get("port")));
        propMap.put(prefix + "_PASSWORD", StringUtils.defaultString((String) row.get("password")));
    }
}
