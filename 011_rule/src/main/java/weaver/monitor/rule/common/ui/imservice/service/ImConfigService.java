/*
 * Configures the weaver-im messaging service and its weaver-im-leveldb storage nodes during
 * install, node addition and upgrade. Settings are gathered into a key/value map, written into
 * property files on the local machine or on remote ones, and then pushed either to Nacos or into
 * each node's config-center folder. Most per-machine code branches on
 * MachineInfoManager.isMasterMonitor: the monitor's own machine is handled with java.io, Hutool
 * and PropUtil, and other machines through RemoteFileUtil or HttpClient by ip or machine id.
 * upgradeImConfig runs the upgrade steps in a fixed order, and later steps read files that earlier
 * ones produce. One-time steps are guarded by the inherited checkSkip/updateSuccessStep pair,
 * keyed by step name, task id and sometimes machine id, and are marked only after success, so a
 * skipped or failed step is tried again on the next run.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.imservice.common.constant.ImServerIdEnum;
import weaver.monitor.rule.common.ui.imservice.common.util.FileUtils;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.NacosLocalPasswordCodec;
import weaver.monitor.util.PropUtil;

public class ImConfigService extends AbstractFileService{


    private Logger logger = Logger.getLogger(ImConfigService.class);

    /**
     * Base name of the IM config file; setImConfigAndPush and updateImProp build the file name as
     * fileConfigName + "." + fileConfigType, so those two methods need the two-argument
     * constructor.
     */
    private String fileConfigName;

    /**
     * Extension placed after the dot in that file name.
     */
    private String fileConfigType;

    /**
     * Leaves both file-name fields null; the upgrade methods name their files directly and do not
     * read them.
     */
    public ImConfigService() {
    }

    /**
     *@param fileConfigName 配置文件名称
     * @param fileConfigType 配置文件类型
     */
    public ImConfigService(String fileConfigName, String fileConfigType) {
        this.fileConfigName = fileConfigName;
        this.fileConfigType = fileConfigType;
    }

    /**
     * Collects every IM setting into one map, writes it into configPath/<name>.<type>, and hands
     * that file together with the bundled weaver-im.properties template to
     * ImUtil.getImConfigAndPushNacos. taskId selects this task's weaver-im records, and a blank
     * path falls back to the installPath of the first record. The returned flag reflects only the
     * file write; any exception, including an empty record list when path is blank, is logged and
     * turns the result into false.
     */
    public boolean setImConfigAndPush(String taskId, String configPath, String path) {
        logger.info("开始替换" + fileConfigName + "." + fileConfigType + "文件");
        boolean safeProperties = false;
        try {
            // Records of this task's weaver-im instances; the same list feeds the leveldb, port
            // and cluster-host fillers below.
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
            Map<String, Object> propMap = new HashMap<>();
            if (StringUtils.isBlank(path)) {
                path = (String) maps.get(0).get("installPath");
            }
            // The fillers add keys to propMap one after another, so a later filler overwrites any
            // key an earlier one also set.
            setLevelDB(maps, propMap, taskId);
            // setIMPort is given the target file path as well as the records, unlike the other
            // fillers.
            setIMPort(configPath + File.separator + fileConfigName + "." + fileConfigType, maps, propMap, taskId);

            // Returns the install path that initDriver needs below, so this call must come before
            // it.
            String installPath = setJdkAndInstallPath(taskId, propMap, path);

            setRabbit(propMap);
            setRedis(propMap);

            initDriver(taskId, propMap, installPath);
            initIMMongo(taskId, propMap);
            setIMHost(taskId, propMap);
            setES(propMap, taskId);
            setToken(propMap, taskId);
            setClusterHost(maps, propMap);
            // The map is written before the push below, so the push reads a file that already
            // holds the new values.
            safeProperties = PropUtil.putSafeObjectProperties(configPath + File.separator + fileConfigName + "." + fileConfigType, propMap);

            // Template path under the monitor root; it is passed to ImUtil alongside the freshly
            // written task file.
            String templateIMFile = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "ecology/install/service" + File.separator + "weaver-im.properties";
            String IMConfigFile = configPath + File.separator + fileConfigName + "." + fileConfigType;
            ImUtil.getImConfigAndPushNacos(templateIMFile, IMConfigFile, taskId);
        } catch (Exception e) {
            // A failure of either the write or the push ends here, and the method reports false.
            LogUtil.writeErrorLog("weaver-im", "imConfig.txt文件替换异常或推送IM的NACOS操作异常：", e);
            safeProperties = false;
        }
        return safeProperties;
    }

    /**
     * 升级时使用im的相关处理
     */
    public void upgradeImConfig() {
        // Runs the upgrade steps in a fixed order and only logs each result: a step returning
        // false does not stop later steps, while an exception from any step ends the run at that
        // point. copyImportantConfig supplies the importantConfig copies of imConfig.txt that
        // syncPropConfig, createFixProp and updateLeveldbInstallPath read. createBaseConfig writes
        // the weaver-im-base.properties files that updateBaseNacosConfig and updateToken later
        // patch.
        try {
            LogUtil.writeLog("weaver-im", "", "************************开始处理leveldb的db路径配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Reads each leveldb machine's importantConfig/imConfig.txt; a machine whose copy does
            // not exist yet is left unmarked and is checked again on a later run.
            boolean leveldbResult = updateLeveldb();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************leveldb的db路径配置处理完成,结果：" + leveldbResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始复制imConfig.txt***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Copies never overwrite an existing importantConfig file, so a copy made on an
            // earlier run is kept.
            boolean copyConfigResult = copyImportantConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************复制imConfig.txt完成，结果：" + copyConfigResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始同步imConfig.txt到weaver-im.properties***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Acts only when local configuration is used instead of Nacos.
            boolean syncPropResult = syncPropConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************同步配置完成，结果：" + syncPropResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成weaver-im-base.properties***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Builds the base file under the first successful install task and writes it to every
            // im and leveldb node.
            boolean baseConfig = createBaseConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + baseConfig + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始更新weaver-im-base.properties的nacos账号密码***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Acts only when Nacos is used, which is the opposite condition to syncPropConfig.
            boolean nacosConfig = updateBaseNacosConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置更新完成，结果：" + nacosConfig + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成weaver-im-fix.properties***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Builds weaver-im-fix.properties once per successful task from the template and
            // imConfig.txt, then pushes it.
            boolean fixPropResult = createFixProp();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + fixPropResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成leveldb的installPath配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Adds the leveldb install and log paths to imConfig.txt only where they are missing.
            boolean installPathResult = updateLeveldbInstallPath();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + installPathResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成leveldb的weaver-im.properties配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Copies weaver-im.properties from Nacos to leveldb nodes that lack it, and only with
            // local configuration.
            boolean createResult = createLeveldbImProp();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + createResult + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始生成leveldb的split配置***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Skipped on Windows; writes the leveldbAlone flag for every im machine.
            boolean addSplitImConfig = addSplitImConfig();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************配置生成完成，结果：" + addSplitImConfig + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始处理updateImUseRegister***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Needs local configuration and useSecret; otherwise it returns true without changing
            // anything.
            boolean updateImUseRegister = updateImUseRegister();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************updateImUseRegister处理完成，结果：" + updateImUseRegister + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始处理im的token***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Returns false whenever the register flag in Nacos is not "0", so a false logged here
            // can mean nothing needed doing.
            boolean updateToken = updateToken();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************im的token处理完成，结果：" + updateToken + "***************************");
            LogUtil.writeLog("weaver-im", "", "");

            LogUtil.writeLog("weaver-im", "", "************************开始处理windows的weaver-emonitor-deployment.properties***************************");
            LogUtil.writeLog("weaver-im", "", "");
            // Does nothing off Windows.
            boolean addDeployFile = addDeployFile();
            LogUtil.writeLog("weaver-im", "", "");
            LogUtil.writeLog("weaver-im", "", "************************windows的weaver-emonitor-deployment.properties处理完成，结果：" + addDeployFile + "***************************");
            LogUtil.writeLog("weaver-im", "", "");
        } catch (Exception e) {
            // Catches exceptions from any step above; the steps after the failing one do not run.
            writeErrorLog("更新im配置失败，原因：", e);
        }
    }

    /**
     * 设置sid
     *@param i 实例序号
     */
    private void setSid(int i, Map<String, Object> propMap) {
        ImServerIdEnum[] values = ImServerIdEnum.values();
        for (ImServerIdEnum value : values) {
            String newSid = value.getId() + i * 1000 + "";
            propMap.put(value.getName(), newSid);
        }
    }



    /**
     * Puts the config-center proxy token into WEAVER_IM_CENTER_TOKEN. For an added-node task the
     * lookup switches to the first successful install task, because getToken finds the token by
     * task id.
     */
    public void setToken(Map<String, Object> propMap, String taskId) {
        if (isAdd(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        String token = getToken(taskId);
        propMap.put("WEAVER_IM_CENTER_TOKEN", token);
    }

    /**
     * 获取token
    */
    private String getToken(String taskId) {
        // Reads weaver.framework.configcenter.proxy.token from
        // weaver-framework-configcenter-proxy-service.properties. When the install config's
        // nacos.push is "0", it reads the local copy under PACKAGE_PATH/nacos/<taskId>/target;
        // otherwise it asks Nacos by data id. Any exception is rethrown unchecked, so callers
        // without their own catch stop there. A null or blank token is returned as an empty
        // string, which createBaseConfig then writes as an empty value.
        String token = null;
        try {
            String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
            if ("0".equals(properties)) {
                // The path joins PACKAGE_PATH directly to "nacos", so it relies on PACKAGE_PATH
                // ending in a separator.
                String filePath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator +taskId+File.separator+"target"+File.separator+"weaver-framework-configcenter-proxy-service.properties";
                token = PropUtil.getProperties(filePath, "weaver.framework.configcenter.proxy.token");
            }else{
                token = NacosUtil.getSingleConfigByDataId("weaver-framework-configcenter-proxy-service.properties","weaver.framework.configcenter.proxy.token",taskId);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (StringUtils.isBlank(token)) {
            token = "";
        }
        return token;
    }

    /**
     * Builds WEAVER_IM_ES_ADDR from the elasticsearch hosts of type E10_ELK. A normal task uses
     * its own records; an empty task id or an added-node task uses the records matching status
     * value 4. Each host becomes a single-quoted ip:port and the hosts are comma-joined, so hosts
     * A:9200 and B:9200 give 'A:9200','B:9200'. With no hosts the key is set to an empty string,
     * so it is always present in the map.
     */
    public void setES(Map<String, Object> propMap, String taskId) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        //非新增任务按taskId查询ES，否则按状态查询
        if (!StringUtils.isEmpty(taskId) && !isAdd(taskId)) {
            // A blank taskId takes the else branch because isEmpty is checked first.
            mapList =  ServerMachineManager.getInstance().queryHostByTypeAndName("E10_ELK", "elasticsearch", taskId);
        } else {
            mapList =  ServerMachineManager.getInstance().queryHostByTypeAndName("E10_ELK", "elasticsearch", 4);
        }
        if (ObjectUtils.isNotEmpty(mapList)) {
            List<String> hosts = new ArrayList<>();
            for (Map<String, Object> map : mapList) {
                String ip = (String) map.get("ip");
                String port = (String)map.get("server_port");
                hosts.add("'"+ip+":"+port+"'");
            }
            propMap.put("WEAVER_IM_ES_ADDR", String.join(",", hosts));
        } else {
            propMap.put("WEAVER_IM_ES_ADDR", "");
        }
    }


    /**
     * Writes WEAVER_IM_CLUSTER_IPS only when the task has more than one weaver-im instance, as a
     * comma-joined ip list such as A,B,C. With one instance or none, the key is not added to
     * propMap.
     */
    public void setClusterHost(List<Map<String, Object>> maps, Map<String, Object> propMap) {
        if (!ObjectUtils.isEmpty(maps) && maps.size() > 1) {
            List<String> ips = new ArrayList<>();
            for (Map<String, Object> map : maps) {
                String ip = (String) map.get("ip");
                ips.add(ip);
            }
            propMap.put("WEAVER_IM_CLUSTER_IPS",String.join(",",ips));
        }
    }


    /**
     * 复制im的配置和leveldb的配置到importantConfig目录下
     * @return
     */
    public boolean copyImportantConfig() {
        // Both copies run even when the first one fails, and the result is their conjunction. The
        // im copy runs first, and copyConfigFile never replaces an existing target, so on a
        // machine that hosts both services the importantConfig files come from weaver-im rather
        // than from leveldb.
        LogUtil.writeLog("weaver-im", "", "开始复制weaver-im的配置文件");
        boolean imResult = copyImConfig();
        LogUtil.writeLog("weaver-im", "", "复制weaver-im的配置文件完成，结果:" + imResult);
        LogUtil.writeLog("weaver-im", "", "");


        LogUtil.writeLog("weaver-im", "", "开始复制weaver-im-leveldb的配置文件");
        boolean leveldbResult = copyLeveldbConfig();
        LogUtil.writeLog("weaver-im", "", "复制weaver-im的配置文件完成，结果:" + leveldbResult);
        return imResult && leveldbResult;
    }


    /**
     * Walks every weaver-im record of every task. It stops with false at the first machine id that
     * has no MachineInfo or whose copy fails, and an empty record list counts as success.
     */
    public boolean copyImConfig() {
        List<Map<String, Object>> imList = ServerMachineManager.getInstance().queryByServerName("weaver-im");
        if (org.springframework.util.ObjectUtils.isEmpty(imList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到weaver-im的安装记录，无需处理");
            return true;
        }
        for (Map<String, Object> map : imList) {
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                return false;
            }
            //复制im的配置
            boolean b = copyImConfig(machineId, machineInfoById.getIp());
            if (!b) {
                return false;
            }
        }
        return true;
    }


    /**
     * Copies fileConfig.properties and imConfig.txt from <packagePath>weaver-im-install/config/
     * into app/importantConfig of the machine's monitor folder. On the monitor's own machine plain
     * files are used. On other machines the target sits under the path that
     * XcUtils.transToDomainsPath derives from the monitor path, and the existence check and copy
     * go through RemoteFileUtil by ip. A missing source folder means there is nothing to copy and
     * returns true.
     */
    public boolean copyImConfig(String machineId, String ip) {
        String monitorPath = getMonitorPath(machineId);
        //1：获取weaver-im的配置文件路径
        String packagePath = getPackagePath(machineId);
        String weaverImPath = packagePath + "weaver-im-install/config/";
        // Turns the slashes into the platform separator so that the local File check and the
        // copies below work on Windows too.
        weaverImPath = weaverImPath.replace("/", File.separator);
        writeLog("weaver-im", "", "获取到的ip为：" + ip);
        writeLog("weaver-im", "", "获取到的im的配置路径为：" + weaverImPath);

        //2：获取app目录下的importantConfig目录路径
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // The monitor's own machine keeps importantConfig directly under its monitor path.
        if (masterMonitor) {
            String configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;
            File configFile = new File(weaverImPath);
            if (!configFile.exists()) {
                LogUtil.writeLog("weaver-im", "", "im的配置文件不存在，路径：" + weaverImPath);
                return true;
            }
            // fileConfig.properties goes first; imConfig.txt is tried only if that copy succeeded.
            boolean propResult = copyConfigFile(weaverImPath + "fileConfig.properties", configPath + "fileConfig.properties", "");
            if (!propResult) {
                return false;
            }
            boolean txtResult = copyConfigFile(weaverImPath + "imConfig.txt", configPath + "imConfig.txt","");

            if (!txtResult) {
                return false;
            }
        } else {
           // Other machines keep importantConfig under the derived domains path rather than under
           // the monitor path itself.
           String domainsPath =  XcUtils.transToDomainsPath(monitorPath);
            LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",domainsPath=" + domainsPath);
            String configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;
            boolean exists = RemoteFileUtil.exists(weaverImPath, ip);
            if (!exists) {
                LogUtil.writeLog("weaver-im", "", "im的配置文件不存在，路径：" + weaverImPath);
                return true;
            }
            boolean propResult = copyConfigFile(weaverImPath + "fileConfig.properties", configPath + "fileConfig.properties", ip);
            if (!propResult) {
                return false;
            }
            boolean txtResult = copyConfigFile(weaverImPath + "imConfig.txt", configPath + "imConfig.txt", ip);
            if (!txtResult) {
                return false;
            }

        }
        return true;
    }


    /**
     * Performs the same copy as copyImConfig for every weaver-im-leveldb record, deriving the
     * source folder from the record's install_path. A record whose source folder is missing is
     * skipped, and the remaining leveldb records are still visited. A missing MachineInfo or a
     * failed copy returns false.
     */
    public boolean copyLeveldbConfig() {
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");
        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理");
            return true;
        }
        for (Map<String, Object> map : mapList) {
            String path = (String)map.get("install_path");
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                writeLog("weaver-im", "", "machineId=" + machineId + "未查到对应的服务器");
                return false;
            }
            String ip = machineInfoById.getIp();
            writeLog("weaver-im", "", "获取到的ip为：" + ip);
            // Splitting at the package folder name keeps the part in front of it: install_path
            // /opt/a/weaver-im-leveldb-install/weaver-im-leveldb gives
            // /opt/a/weaver-im-leveldb-install/config/. A path without that name keeps the whole
            // path, and weaver-im-leveldb-install/config/ is appended to it with no separator
            // added.
            String[] split = path.split("weaver-im-leveldb-install");
            String leveldbconfigPath = split[0] + "weaver-im-leveldb-install/config/";
            writeLog("weaver-im", "", "获取到的leveldb的配置路径为：" + leveldbconfigPath);
            String monitorPath = getMonitorPath(machineId);
            // The branch decides whether the existence check and the copies run on this machine or
            // through RemoteFileUtil by ip.
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                String configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;
                File configFile = new File(leveldbconfigPath);
                if (!configFile.exists()) {
                    LogUtil.writeLog("weaver-im", "", "im的配置文件不存在，路径：" + leveldbconfigPath);
                    continue;
                }
                boolean propResult = copyConfigFile(leveldbconfigPath  + "fileConfig.properties", configPath + "fileConfig.properties", "");
                if (!propResult) {
                    return false;
                }
                boolean txtResult = copyConfigFile(leveldbconfigPath + "imConfig.txt", configPath + "imConfig.txt","");
                if (!txtResult) {
                    return false;
                }
            } else {
                String domainsPath = XcUtils.transToDomainsPath(monitorPath);
                LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",domainsPath=" + domainsPath);
                String configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator;

                boolean exists = RemoteFileUtil.exists(leveldbconfigPath, ip);
                if (!exists) {
                    LogUtil.writeLog("weaver-im", "", "leveldb的配置文件不存在，路径：" + leveldbconfigPath);
                    continue;
                }
                boolean propResult = copyConfigFile(leveldbconfigPath + "fileConfig.properties", configPath + "fileConfig.properties", ip);
                if (!propResult) {
                    return false;
                }
                boolean txtResult = copyConfigFile(leveldbconfigPath + "imConfig.txt", configPath + "imConfig.txt", ip);
                if (!txtResult) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Copies one file, locally when ip is empty and on the machine with that ip otherwise. An
     * existing target is never overwritten and counts as success, so repeated runs keep the first
     * copy. A local copy is judged by whether the target exists afterwards, and an IOException
     * gives false; a remote copy reports whatever RemoteFileUtil.copyFile returns.
     */
    public boolean copyConfigFile(String sourcePath, String targetPath,String ip) {
        LogUtil.writeLog("weaver-im", "", "");
        LogUtil.writeLog("weaver-im", "", "开始复制文件");
        LogUtil.writeLog("weaver-im", "", "source=" + sourcePath);
        LogUtil.writeLog("weaver-im", "", "target=" + targetPath);
        boolean result = true;
        if (StringUtils.isEmpty(ip)) {
            File file = new File(targetPath);
            // Checking the target first makes the copy a no-op on reruns.
            if (file.exists()) {
                LogUtil.writeLog("weaver-im", "", targetPath + "已存在，无需复制");
                return true;
            }
            try {
                FileUtils.copy(new File(sourcePath), new File(targetPath));
                result = new File(targetPath).exists();
            } catch (IOException e) {
                LogUtil.writeErrorLog("weaver-im", "source:" + sourcePath + ",target:" + targetPath + "复制异常，原因：", e);
                return false;
            }
        } else {
            boolean fileExist = RemoteFileUtil.exists(targetPath, ip);
            if (fileExist) {
                LogUtil.writeLog("weaver-im", "", targetPath + "已存在，无需复制");
                return true;
            }
            result = RemoteFileUtil.copyFile(sourcePath, targetPath, ip);
        }
        LogUtil.writeLog("weaver-im", "", "复制结果：" + result);
        return result;
    }

    public void setAci(Map<String, Object> propMap, String installPath, String machineId) {
        // Two search-path entries separated by a colon; both %s placeholders take installPath.
        String libPath = "%s/bin/oracle/centos/instantclient_19_15:%s/bin/aci";
        // The arch name picks a subfolder of bin/aci that may or may not exist on the machine.
        String arch = SystemUtil.getOs(machineId);
        // The two replaces first turn slashes into the platform separator and then every backslash
        // into a slash, so the checked path ends up with forward slashes on any platform.
        String aciPath = (installPath + "/bin/aci/" + arch).replace("/", File.separator).replace("\\", "/");
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        boolean exsits = false;
        // The existence check runs locally on the monitor's machine and through RemoteFileUtil by
        // ip elsewhere.
        if (masterMonitor) {
            exsits = FileUtil.exist(aciPath);
        } else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            exsits = RemoteFileUtil.exists(aciPath, machineInfoById.getIp());
        }

        if (exsits) {
            // Rewrites the template before formatting, so only the literal bin/aci changes and
            // installPath is inserted afterwards untouched. With installPath /opt/im, arch x and
            // the folder present, the result is
            // /opt/im/bin/oracle/centos/instantclient_19_15:/opt/im/bin/aci/x.
            libPath = libPath.replace("bin/aci", "bin/aci/" + arch);
        }
        if (isWindows()) {
            // On Windows the instant-client folder in the template switches to the windows one.
            libPath = libPath.replace("oracle/centos/instantclient_19_15", "oracle/windows/instantclient_21_9");
        }

        // The same slash normalising is applied to the template before String.format inserts
        // installPath twice, so installPath keeps its own separators.
        propMap.put("DBPROXYLDLIBRARYPATH", String.format(libPath.replace("/", File.separator).replace("\\", "/"), installPath, installPath));
    }

    /**
     * 处理leveldb的相关配置（包含安装路径和路径中的weaver-im-leveldb-install/db）
     * @return
     */
    public static boolean updateLeveldb() throws IOException {
        //1：查到所有IM中leveldb的机器节点
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");
        // For every weaver-im-leveldb record, the loop first strips weaver-im-leveldb from every
        // im node's include.sh and then relocates that record's db folder. updateInclude walks all
        // im records on each pass, but its per-machine step guard turns repeats into no-ops. The
        // method returns true when it gets through; an IOException from the relocation propagates
        // and stops the remaining records.
        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理");
            return true;
        }
        //2：逐个节点处理include.sh和db路径
        for (Map<String, Object> map : mapList) {
            String path = (String)map.get("install_path");
            String machineId = (String) map.get("machine_id");
            // The record's task id keys the step guards of both calls below.
            String taskId = (String)map.get("task_id");
            //处理include.sh
            updateInclude(taskId);
            // Runs after include.sh is cleaned, and ends by restarting the leveldb service.
            updateLeveldbPath(taskId, machineId, path);
        }
        return true;
    }


    /**
     * Moves the leveldb data so that WEAVER_IM_LEVELDB_PATH in the machine's
     * importantConfig/imConfig.txt points under weaver-im-leveldb-install/db, then stops and
     * starts the service. The "updateLeveldbPath" step for this task and machine is marked only
     * after the property is rewritten, so every early return leaves the step open. Example: the
     * value /opt/a/weaver-im-leveldb-install/weaver-im-leveldb/leveldb makes
     * /opt/a/weaver-im-leveldb-install/weaver-im-leveldb be copied to
     * /opt/a/weaver-im-leveldb-install/db, and the value becomes
     * /opt/a/weaver-im-leveldb-install/db/leveldb.
     */
    private static void updateLeveldbPath(String taskId,String machineId, String installPath) throws IOException {
        InstallBaseService installBaseService = new InstallBaseService();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        // Skips the whole move, including the restart, once the step has been recorded for this
        // task and machine.
        boolean updateLeveldbPath = installBaseService.checkSkip("updateLeveldbPath", taskId, machineId);
        if (updateLeveldbPath) {
            LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",已处理过leveldb的db路径，无需处理");
            return;
        }

        //获取imConfig的配置路径
        String monitorPath = installBaseService.getMonitorPath(machineId);
        String domainsPath = XcUtils.transToDomainsPath(monitorPath);
        String configPath = "";

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (masterMonitor) {
            // The monitor's own machine is handled with java.io and Files; the else branch does
            // the same work remotely.
            configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            File file = new File(configPath);
            if (!file.exists()) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return;
            }
            String properties = PropUtil.getProperties(configPath, "WEAVER_IM_LEVELDB_PATH");
            if (StringUtils.isBlank(properties)) {
                LogUtil.writeLog("weaver-im", "", configPath + "中未获取到leveldb的配置，无需处理");
                return;
            }
            LogUtil.writeLog("weaver-im", "", "获取到的leveldb的db路径为："+properties);
            File dbFile = new File(properties);
            // A path that already contains weaver-im-leveldb-install/db counts as moved, and the
            // method returns without marking the step.
            if (dbFile.getAbsolutePath().contains("weaver-im-leveldb-install/db")) {
                LogUtil.writeLog("weaver-im", "", "leveldb的db路径中不包含weaver-im-leveldb-install/db，无需处理");
                return;
            }
            // Keeps the text in front of the package folder name and appends the fixed db folder
            // to it.
            if (!properties.contains("weaver-im-leveldb-install")) {
                LogUtil.writeLog("weaver-im", "", "leveldb的db路径中不包含weaver-im-leveldb-install，无需处理");
                return;
            }
            String[] split = properties.split("weaver-im-leveldb-install");
            String newPath = split[0] + "weaver-im-leveldb-install/db";
            LogUtil.writeLog("weaver-im", "", "处理后的leveldb的db路径为："+newPath);
            LogUtil.writeLog("weaver-im", "", "将" + dbFile.getParentFile().getAbsolutePath() + "复制到" + newPath);
            // The folder copied is the parent of the configured path, not the path itself.
            if (dbFile.getParentFile().exists()) {
                File newDbFile = new File(newPath);
                if (newDbFile.exists()) {
                    LogUtil.writeLog("weaver-im", "", newPath + "已存在，将这个目录备份");
                    // An existing target is renamed with a 14-digit timestamp appended directly to
                    // its name, so older data is kept and the copy lands in a fresh folder.
                    Files.move(Paths.get(newPath),Paths.get(newPath + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss")), StandardCopyOption.REPLACE_EXISTING);
                    LogUtil.writeLog("weaver-im", "", newPath + "目录备份完成");
                }
                org.apache.commons.io.FileUtils.copyDirectory(dbFile.getParentFile(), newDbFile);
                LogUtil.writeLog("weaver-im", "", "复制完成，结果：" + new File(newPath).exists());
            } else {
                LogUtil.writeLog("weaver-im", "", dbFile.getParentFile().getAbsolutePath() + "不存在无需复制");
            }

            // The property is rewritten even when there was no source folder to copy.
            boolean b = PropUtil.putSafeProperties(configPath, "WEAVER_IM_LEVELDB_PATH", newPath + "/leveldb");
            LogUtil.writeLog("weaver-im", "", "修改leveldb的path路径为" + newPath + "/leveldb，结果："+b);
        } else  {
            // Remote machines read and write the copy of imConfig.txt under the derived domains
            // path.
            configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);
            boolean exists = RemoteFileUtil.exists(configPath, ip);
            if (!exists) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return;
            }
            // The remote value is read by key through RemoteFileUtil by ip.
            String propValue = RemoteFileUtil.getPropValue(configPath, "WEAVER_IM_LEVELDB_PATH", ip);
            if (StringUtils.isBlank(propValue)) {
                LogUtil.writeLog("weaver-im", "", configPath + "中未获取到leveldb的配置，无需处理");
                return;
            }
            LogUtil.writeLog("weaver-im", "", "获取到的leveldb的db路径为："+propValue);

            File dbFile = new File(propValue);
            if (dbFile.getAbsolutePath().contains("weaver-im-leveldb-install/db")) {
                LogUtil.writeLog("weaver-im", "", "leveldb的db路径中不包含weaver-im-leveldb-install/db，无需处理");
                return;
            }
            if (!propValue.contains("weaver-im-leveldb-install")) {
                LogUtil.writeLog("weaver-im", "", "leveldb的db路径中不包含weaver-im-leveldb-install，无需处理");
                return;
            }
            String[] split = propValue.split("weaver-im-leveldb-install");
            String newPath = split[0] + "weaver-im-leveldb-install/db";
            LogUtil.writeLog("weaver-im", "", "处理后的leveldb的db路径为："+newPath);
            LogUtil.writeLog("weaver-im", "", "将" + dbFile.getParentFile().getAbsolutePath() + "复制到" + newPath);
            // Remote version of the same move: existence, rename and copy all go through
            // RemoteFileUtil by ip.
            if (RemoteFileUtil.exists(dbFile.getParentFile().getAbsolutePath(),ip)) {
                boolean newPathExsits = RemoteFileUtil.exists(newPath, ip);
                if (newPathExsits) {
                    LogUtil.writeLog("weaver-im", "", newPath + "已存在，将这个目录备份");
                    RemoteFileUtil.moveDirectory(newPath,newPath + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss") , ip);
                    LogUtil.writeLog("weaver-im", "", newPath + "目录备份完成");
                }
                boolean copyResult = RemoteFileUtil.copyDirectory(dbFile.getParentFile().getAbsolutePath(), newPath ,ip)
                        && RemoteFileUtil.exists(newPath, ip);
                LogUtil.writeLog("weaver-im", "", "复制完成，结果：" + copyResult);
                if (!copyResult) {
                    return;
                }
            } else {
                LogUtil.writeLog("weaver-im", "", dbFile.getParentFile().getAbsolutePath() + "不存在无需复制");
            }

            Map<String, Object> propMap = new HashMap<>();
            propMap.put("WEAVER_IM_LEVELDB_PATH", newPath + "/leveldb");
            // The remote property file is updated from a map that carries only this one key.
            boolean b = RemoteFileUtil.updatePropFileObject(configPath, propMap, ip);
            LogUtil.writeLog("weaver-im", "", "修改leveldb的path路径为" + newPath + "/leveldb" + "ip=" + ip + "，结果："+b);
        }
        // The step is marked before the restart, so a failed restart is not retried by this step.
        installBaseService.updateSuccessStep("updateLeveldbPath", taskId, machineId);

        //重启
        LogUtil.writeLog("weaver-im", "", "开始停止weaver-im-leveldb");
        // Restarts by running stop.sh and then start.sh in the record's install path, only after
        // the data has moved and the property has changed.
        new InstallBaseService().exShellByStrings(machineId, machineId, "msg", "sh stop.sh", "weaver-im", installPath);
        LogUtil.writeLog("weaver-im", "", "停止weaver-im-leveldb完成");

        LogUtil.writeLog("weaver-im", "", "开始启动weaver-im-leveldb");
        new InstallBaseService().exShellByStrings(machineId, machineId, "msg", "sh start.sh", "weaver-im", installPath);
        LogUtil.writeLog("weaver-im", "", "weaver-im-leveldb启动命令执行完成");
    }

    /**
     * 将imConfig.txt的配置同步到各节点的weaver-im.properties
     * @return
     */
    public boolean syncPropConfig() {
       // Returns true without changes when Nacos is used. Otherwise it syncs every weaver-im
       // record, keeps going after a failure, and returns false if any node failed.
       LogUtil.writeLog("weaver-im", "", "开始同步weaver-im.properties的配置");
       if(!weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig()) {
           LogUtil.writeLog("weaver-im", "", "使用的不是本地配置，无需处理");
           return true;
       }

       List<Map<String, Object>> imList = ServerMachineManager.getInstance().queryByServerName("weaver-im");

        if (org.springframework.util.ObjectUtils.isEmpty(imList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到weaver-im的安装记录，无需处理");
            return true;
        }
        boolean result = true;
        // Each record carries its own task id, which keys the per-machine step guard in
        // syncImConfig.
        for (Map<String, Object> map : imList) {
            String machineId = (String)map.get("machine_id");
            String installPath = (String)map.get("install_path");
            String taskId = (String)map.get("task_id");
            boolean b = syncImConfig(machineId, installPath, taskId);
            if (!b) {
                result = false;
            }
        }
       LogUtil.writeLog("weaver-im", "", "weaver-im.properties的配置同步完成，结果：" + result);
        return result;
    }


    /**
     * Rewrites the node's webapp weaver-im.properties from the settings in its
     * importantConfig/imConfig.txt, passed through ImUtil.setPushNacosIMConfig into a map. The
     * "syncImConfig" step for the task and machine is marked only after a successful write. The
     * no-op returns (im already reading weaver-im.properties according to im_comm.yml, or either
     * file missing) give true without marking. The original file is saved as
     * weaver-im.properties.bak only once, so later runs keep that first backup.
     */
    public boolean syncImConfig(String machineId, String installPath, String taskId) {
        if (checkSkip("syncImConfig", taskId, machineId)) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",已同步过im配置，无需再处理");
            return true;
        }
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (ObjectUtils.isEmpty(machineInfoById)) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",未查到对应的服务器信息");
            return false;
        }
        String ip = machineInfoById.getIp();

        //判断im是否已在使用weaver-im.properties
        if (hasUseIMprop(installPath, machineId, ip)) {
            // hasUseIMprop reads im_comm.yml under the same install path; a non-blank
            // weaverImProperties value means the file is left alone.
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",检测到im已经在使用weaver-im.properties，无需同步");
            return true;
        }

        LogUtil.writeLog("weaver-im", "", "获取的ip为：" + ip);
        // A forward-slash path under the install folder, used as is for both the local File and
        // the remote checks.
        String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im.properties";
        LogUtil.writeLog("weaver-im", "", "获取到的配置路径为：" + propPath + ",ip=" + ip);

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String monitorPath = new InstallBaseService().getMonitorPath(machineId);
        String domainsPath = XcUtils.transToDomainsPath(monitorPath);

        String configPath = "";
        if (masterMonitor) {
            File file = new File(propPath);
            if (!file.exists()) {
                LogUtil.writeLog("weaver-im", "", "weaver-im,properties配置文件不存在，无需处理，ip=" + ip);
                return true;
            }
            // The monitor's own machine reads its importantConfig copy directly under the monitor
            // path.
            configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "获取到的imConfig.txt配置路径为：" + configPath + ",ip=" + ip);

            File configFile = new File(configPath);
            if (!configFile.exists()) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return true;
            }
            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            Map<String, Object> propMap = new HashMap<>();
            Properties properties = PropUtil.getProperties(configFile);
            // setPushNacosIMConfig fills propMap from the parsed imConfig.txt; only the keys it
            // puts there are written below.
            ImUtil.setPushNacosIMConfig(propMap, properties);
            LogUtil.writeLog("weaver-im", "", "解析im的配置完成，开始备份原先的weaver-im.properties文件,propPath=" + propPath);
            File backFile = new File(propPath + ".bak");
            // Hutool copy without overwrite, guarded by the existence check, so the first backup
            // survives every rerun.
            if (!backFile.exists()) {
                FileUtil.copy(propPath, propPath + ".bak", false);
            }
            LogUtil.writeLog("weaver-im", "", "备份完成，开始更新配置");
            boolean b = PropUtil.putSafeObjectProperties(propPath, propMap);
            LogUtil.writeLog("weaver-im", "", "更新配置结果：" + b );
            if (!b) {
                LogUtil.writeLog("weaver-im", "", "配置文件处理失败");
                return false;
            }
        } else {
            boolean exists = RemoteFileUtil.exists(propPath, ip);
            if (!exists) {
                LogUtil.writeLog("weaver-im", "", "weaver-im,properties配置文件不存在，无需处理，ip=" + ip);
                return true;
            }

            configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);

            boolean configExsits = RemoteFileUtil.exists(configPath, ip);
            if (!configExsits) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return true;
            }
            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            Map<String, Object> propMap = new HashMap<>();
            // Remote values come back as a map and are copied into a Properties object, so the
            // same ImUtil call can be used as on the local machine; every value goes through
            // toString.
            Map<String, Object> propertiesMap = RemoteFileUtil.getPropAll(configPath, ip);
            Properties properties = new Properties();
            for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue().toString());
            }
            LogUtil.writeLog("weaver-im", "", "解析im的配置完成，开始备份原先的weaver-im.properties文件,propPath=" + propPath);
            // The same one-time backup rule, done remotely.
            boolean backExists = RemoteFileUtil.exists(propPath + ".bak", ip);
            if (!backExists) {
                RemoteFileUtil.copyFile(propPath, propPath + ".bak", ip);
            }
            ImUtil.setPushNacosIMConfig(propMap, properties);

            LogUtil.writeLog("weaver-im", "", "备份完成，开始更新配置");
            boolean b = RemoteFileUtil.updatePropFileObject(propPath, propMap, ip);
            LogUtil.writeLog("weaver-im", "", "更新配置结果：" + b );
            if (!b) {
                LogUtil.writeLog("weaver-im", "", "配置文件处理失败");
                return false;
            }
        }
        // Reached only after a successful write on either branch.
        updateSuccessStep("syncImConfig", taskId, machineId);
        return true;
    }


    /**
     * 已安装im的节点若 include.sh 中存在 weaver-im-leveldb ，需要删除
     * @return
     */
    public static boolean updateInclude(String taskId) {
        //1：查到所有IM的机器节点
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im");
        // Removes the line weaver-im-leveldb from every im node's bin/include.sh and renames the
        // node's weaver-im-leveldb folder to weaver-im-leveldb.bak. A machine without MachineInfo
        // is skipped. An empty or unreadable include.sh, or a write error, returns false at once
        // and leaves later machines untouched. Each machine is guarded by the "updateInclude" step
        // of the given task, not of the record's own task.
        if (ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到im的安装记录，无需处理");
            return true;
        }
        LogUtil.writeLog("weaver-im", "", "开始处理include.sh");
        InstallBaseService installBaseService = new InstallBaseService();
        for (Map<String, Object> map : mapList) {
            String imPath = (String) map.get("install_path");
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",未查到对应的服务器信息");
                continue;
            }
            String ip = machineInfoById.getIp();
            boolean deleteLeveldb = installBaseService.checkSkip("updateInclude", taskId, machineId);
            if (deleteLeveldb) {
                LogUtil.writeLog("weaver-im", "", "ip=" + ip + "已处理过include.sh，跳过");
                continue;
            }

            // The folder is renamed before include.sh is rewritten, and a failure in either leaves
            // the step unmarked.
            String levedbPath = imPath + File.separator + "weaver-im-leveldb";
            String includeSh = imPath + "/bin/include.sh";
            // Converted to the platform separator because the local branch opens it as a File.
            includeSh = includeSh.replace("/", File.separator);
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                //获取include中的内容
                List<String> lineContend = weaver.monitor.rule.common.util.FileUtil.getLineContendByChart(new File(includeSh), "utf-8");
                if (ObjectUtils.isEmpty(lineContend)) {
                    LogUtil.writeLog("weaver-im", "", includeSh +"内如是空的，修改失败");
                    return false;
                }
                // A line is removed only when it equals the name after trimming, so the lines
                // server_list=(, weaver-im-leveldb and ) become server_list=( and ). A line
                // holding other text around the name is kept.
                List<String> collect = lineContend.stream().filter(s -> !s.trim().equals("weaver-im-leveldb")).collect(Collectors.toList());

                //写回原先的文件
                try {
                    File file = new File(levedbPath);
                    if (file.exists()) {
                        // Hutool move with overwrite on, so an older .bak folder is replaced.
                        FileUtil.move(new File(levedbPath), new File(levedbPath + ".bak"), true);
                    }
                    weaver.monitor.rule.common.util.FileUtil.writeToFile(includeSh, collect);
                } catch (IOException e) {
                    LogUtil.writeErrorLog("weaver-im", "修改include.sh异常,includeSh=" + includeSh +",原因：", e);
                    return false;
                }
            } else {
                //获取include中的内容
                List<String> lineContend = RemoteFileUtil.getLineContendForMachineId(includeSh, machineId);
                if (ObjectUtils.isEmpty(lineContend)) {
                    LogUtil.writeLog("weaver-im", "",includeSh +"内如是空的，修改失败");
                    return false;
                }
                List<String> collect = lineContend.stream().filter(s -> !s.trim().equals("weaver-im-leveldb")).collect(Collectors.toList());

                //写回原先的文件
                try {
                    if (RemoteFileUtil.exists(levedbPath, ip)) {
                        RemoteFileUtil.moveDirectory(levedbPath, levedbPath + ".bak", ip);
                    }
                    // The remote lines are joined with the monitor JVM's line separator before
                    // being written back.
                    RemoteFileUtil.writeToFile(includeSh, String.join(System.lineSeparator(), collect), machineId);
                } catch (Exception e) {
                    LogUtil.writeErrorLog("weaver-im", "修改include.sh异常,includeSh=" + includeSh +",原因：", e);
                    return false;
                }
            }
            // Marked only when both the rename and the rewrite got through.
            installBaseService.updateSuccessStep("updateInclude", taskId, machineId);
        }
        LogUtil.writeLog("weaver-im", "", "include.sh处理完毕");
        return true;
    }

    /**
     * 更新im的配置并推送
     * @param taskId
     * @return
     */
    public boolean updateImProp(String taskId) {
        // Regenerates and pushes the IM settings for a task, once per task under the
        // "updateImProp" step. It builds the same propMap as setImConfigAndPush except for
        // setIMPort, which updateFixProp calls itself. It then writes weaver-im-base.properties,
        // updates weaver-im-fix.properties, writes the map to
        // PACKAGE_PATH/weaver-im-config/<name>.<type> and pushes. Any false or exception returns
        // false before the step is marked, so the whole sequence runs again next time.
        if (checkSkip("updateImProp", taskId)) {
            return true;
        }
        try {
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
            Map<String, Object> propMap = new HashMap<>();
            // Needs at least one weaver-im record; with none the lookup throws and the catch below
            // returns false.
            String path = (String) maps.get(0).get("installPath");
            setLevelDB(maps, propMap, taskId);

            String installPath = setJdkAndInstallPath(taskId, propMap, path);

            setRabbit(propMap);
            setRedis(propMap);

            initDriver(taskId, propMap, installPath);
            initIMMongo(taskId, propMap);
            setIMHost(taskId, propMap);
            setES(propMap, taskId);
            setToken(propMap, taskId);
            setClusterHost(maps, propMap);
            String templateIMFile = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "ecology/install/service" + File.separator + "weaver-im.properties";
            // Unlike setImConfigAndPush, the task file lives under PACKAGE_PATH/weaver-im-config
            // rather than a caller-given folder.
            String IMConfigFile = InstallConstant.PACKAGE_PATH + File.separator + "weaver-im-config" + File.separator + fileConfigName + "." + fileConfigType;
            // Reads WEAVER_IM_CENTER_TOKEN, which setToken put into propMap above, and
            // HTTPS_WEAPP_ENV from the same map.
            boolean baseConfig = createBaseConfig(taskId, propMap);
            if (!baseConfig) {
                return false;
            }

            // Uses the same propMap, after adding the port keys to it.
            boolean b = updateFixProp(taskId, propMap);
            if (!b) {
                return false;
            }

            // The task file is written only after the base and fix files succeeded, and the push
            // below reads it.
            PropUtil.putSafeObjectProperties(IMConfigFile, propMap);
            ImUtil.getImConfigAndPushNacos(templateIMFile, IMConfigFile, taskId);
        } catch (Exception e) {
            LogUtil.writeErrorLog("weaver-im","更新im的配置文件发生异常，原因：", e);
            return false;
        }

        // Marked only after the push returned without throwing.
        updateSuccessStep("updateImProp", taskId);
        return true;
    }


    /**
     * Upgrade entry. It builds the token and HTTPS_WEAPP_ENV under the first successful install
     * task, taking the address from the first im node's im_comm.yml through getE10InnerUrl, and
     * delegates to the two-argument form. No successful task or a blank address returns false
     * before anything is written.
     */
    public boolean createBaseConfig() {
        //获取第一个成功的taskId
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (StringUtils.isBlank(successTaskId)) {
            writeLog("weaver-im", "", "没有查到安装完成的任务");
            return false;
        }

        Map<String, Object> propMap = new HashMap<>();
        // A task id that does not count as an added-node task is used for the token lookup as is.
        setToken(propMap, successTaskId);
        //获取E10的访问地址
        String webUrl = getE10InnerUrl();
        writeLog("weaver-im", "", "通过im本身配置获取到的E10访问地址为："+webUrl);
        if (StringUtils.isBlank(webUrl)) {
            writeLog("weaver-im", "", "通过im本身配置没有获取到的E10访问地址");
            return false;
        }
        // Stored in propMap so that the two-argument form can read it back.
        propMap.put("HTTPS_WEAPP_ENV", webUrl);
        return createBaseConfig(successTaskId, propMap);
    }

    /**
     * Writes weaver-im-base.properties locally under NACOS_FILE_PATH/imBaseConfig and into the
     * config-center folder of every weaver-im and weaver-im-leveldb node of the task. Every
     * setting is preceded by a '# { "type" : "env", ... }' line, like the other generated files.
     * Completion is recorded in the task config as createBaseConfig=1, and the flag is set only
     * after every node got through without a missing machine or an exception.
     */
    public boolean createBaseConfig(String taskId, Map<String, Object> propMap) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }
        // Leveldb nodes receive the same file, so their records join the list walked at the end.
        List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im-leveldb", taskId);
        if (ObjectUtils.isNotEmpty(leveldbMaps)) {
            maps.addAll(leveldbMaps);
        }

        String createBaseConfig = InstallConfigUtil.getConfig(taskId,"createBaseConfig");

        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        // Skips only when this task's own flag is "1", a successful task exists and it is a
        // different task. The successful task itself therefore always regenerates, and so does any
        // task whose flag is not yet set.
        if ("1".equals(createBaseConfig) && StringUtils.isNotBlank(successTaskId) && !taskId.equals(successTaskId)) {
            writeLog("weaver-im", "", "查到已执行过createBaseConfig，无需处理");
            return true;
        }


        writeLog("weaver-im", "", "开始生成weaver-im-base.properties文件");
        String token = (String)propMap.get("WEAVER_IM_CENTER_TOKEN");
        // The token is masked in the log; only its presence shows.
        writeLog("weaver-im", "", "获取到的token=" + (StringUtils.isBlank(token) ? "" : "******"));
        String webUrl = (String)propMap.get("HTTPS_WEAPP_ENV");
        writeLog("weaver-im", "", "获取到的E10访问地址为"+ webUrl);
        List<String> contents = new ArrayList<>();
        contents.add("### e10登录地址");
        contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
        contents.add("HTTPS_WEAPP_ENV=" + webUrl);
        contents.add("### token验证");
        contents.add("# { \"type\" : \"env\", \"value\" : \"YOUR_IM_CENTER_TOKEN\"}");
        contents.add("WEAVER_IM_CENTER_TOKEN=" + token);


        // Credentials from the monitor's parameter file are added only when both the name and the
        // decoded password are non-blank.
        String username = PropUtil.getProperties(ConfigPath.PARAM_PATH, "username");
        String password = PropUtil.getProperties(ConfigPath.PARAM_PATH, "password");
        password = NacosLocalPasswordCodec.decodeForRead(password);
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            contents.add("weaver.middle.name=" + username);
            contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            contents.add("weaver.middle.pwd=" + password);
        }

        String leveldbDeployMode = ServiceUtil.getLeveldbDeployMode(taskId);
        // A sharded leveldb layout adds a slice count of 2, and only when the task has leveldb
        // records.
        if ("sharded".equals(leveldbDeployMode)) {
            if (ObjectUtils.isNotEmpty(leveldbMaps)) {
                contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
                contents.add("weaver.im.default.slice.num=2");
            }
        }

        //E10版本不低于10.0.2605.01且使用本地配置时启用secret
        String e10Version = ServiceUtil.getE10Version();
        // Compared with ContainerUtil against 10.0.2605.01; the secret flag is added only when
        // that holds and the relevant task uses local configuration.
        if (ContainerUtil.isVersionGreaterThanOrEqual(e10Version, "10.0.2605.01")) {
            // For an added-node task, taskId switches to the successful task here, and that
            // changed id is also where the flag is stored at the end.
            if (isAdd(taskId)) {
                taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            }
            if (weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig(taskId)) {
                contents.add("# { \"type\" : \"env\", \"value\" : \"\"}");
                contents.add("weaver.im.use.secret=1");
            }
        }

        // The local copy is written first; a failure here returns false before any node is
        // touched.
        String target = InstallConstant.NACOS_FILE_PATH + File.separator + "imBaseConfig" + File.separator + "weaver-im-base.properties";
        try {
            weaver.monitor.rule.common.util.FileUtil.writeToFile(target, contents);
        } catch (Exception e) {
            LogUtil.writeErrorLog("生成weaver-im-base.properties发生异常，原因：",e);
            return false;
        }

        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machineId");
            String installPath = (String) map.get("installPath");
            String serverName = (String)map.get("serverName");
            // Leveldb records may hold either the service folder or its parent.
            // /opt/a/weaver-im-leveldb-install/weaver-im-leveldb first becomes
            // /opt/a/weaver-im-leveldb-install, which then becomes
            // /opt/a/weaver-im-leveldb-install/weaver-im, and that folder's config-center path
            // receives the file.
            if ("weaver-im-leveldb".equals(serverName)) {
                //leveldb需要变更安装路径
               if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith("weaver-im-leveldb" + File.separator)) {
                   installPath = new File(installPath).getParentFile().getAbsolutePath();
               }
                // The second check also catches parents stored directly in the record, with or
                // without a trailing slash.
                if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith("weaver-im-leveldb-install/")) {
                    installPath = installPath + File.separator + "weaver-im";
                }
            }
            String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-base.properties";
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                writeLog("weaver-im", "", "machineId=" + machineId + "未查到相关服务器信息");
                return false;
            }
            try {
                writeLog("weaver-im", "", "开始生成weaver-im-base.properties文件，configPath=" + configPath + ",token=******" + ",webUrl=" + webUrl);
                // The same lines are written to each node, joined with the monitor JVM's line
                // separator.
                boolean b = RemoteFileUtil.writeToFile(configPath, String.join(System.lineSeparator(), contents), machineId);
                // A failed write, a missing MachineInfo or an exception ends the method with false
                // and leaves the flag unset.
                if (!b) {
                    writeLog("weaver-im", "", "weaver-im-base.properties文件生成失败");
                    return false;
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im","写入weaver-im-base.properties文件异常，原因：",e);
                return false;
            }
        }

        writeLog("weaver-im", "", "weaver-im-base.properties文件生成完成");
        // taskId may hold the successful task's id at this point (see above), so the flag is
        // recorded under whichever id the version check left.
        InstallConfigUtil.updateConfig(taskId, "createBaseConfig", "1");
        return true;
    }

    /**
     * 更新weaver-im-base.properties文件的nacos账号密码
     * @return
     */
    public boolean updateBaseNacosConfig() {
        //获取第一个成功的taskId
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        //使用本地配置时无需处理
        if (weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig(taskId)) {
            // Local configuration means the base file carries no Nacos credentials to refresh.
            writeLog("weaver-im", "", "不使用配置中心，无需处理");
            return true;
        }

        // Overwrites weaver.middle.name and weaver.middle.pwd in the existing
        // weaver-im-base.properties of every im and leveldb node of the first successful task,
        // skipping nodes where the file is missing. A failed write makes the result false while
        // the other nodes are still tried. A missing MachineInfo or an exception stops the method
        // with false.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }
        List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im-leveldb", taskId);
        if (ObjectUtils.isNotEmpty(leveldbMaps)) {
            maps.addAll(leveldbMaps);
        }

        String username = PropUtil.getProperties(ConfigPath.PARAM_PATH, "username");
        String password = PropUtil.getProperties(ConfigPath.PARAM_PATH, "password");
        // The stored password passes through NacosLocalPasswordCodec.decodeForRead before it is
        // written into the files.
        password = NacosLocalPasswordCodec.decodeForRead(password);
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            writeLog("weaver-im", "", "没有获取到nacos的账号密码，不做处理");
            return false;
        }

        Map<String, Object> propMap = new HashMap<>();
        propMap.put("weaver.middle.name", username);
        propMap.put("weaver.middle.pwd", password);

        boolean finalResult = true;

        for (Map<String, Object> map : maps) {

            String machineId = (String) map.get("machineId");
            String installPath = (String) map.get("installPath");
            String serverName = (String)map.get("serverName");
            // Uses the same leveldb path derivation as createBaseConfig, so the file is looked for
            // where that method wrote it.
            if ("weaver-im-leveldb".equals(serverName)) {
                //leveldb需要变更安装路径
                if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith("weaver-im-leveldb" + File.separator)) {
                    installPath = new File(installPath).getParentFile().getAbsolutePath();
                }
                if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith("weaver-im-leveldb-install/")) {
                    installPath = installPath + File.separator + "weaver-im";
                }
            }
            String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-base.properties";
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                writeLog("weaver-im", "", "machineId=" + machineId + "未查到相关服务器信息");
                return false;
            }
            try {
                writeLog("weaver-im", "", "开始更新weaver-im-base.properties文件的nacos账号密码，configPath=" + configPath + ",username=" + username +",password=******");
                // Nodes whose base file was never created are skipped rather than given a new
                // file.
                boolean exists = RemoteFileUtil.existsForMachineId(configPath, machineId);
                if (!exists) {
                    writeLog("weaver-im", "", configPath + "不存在，无需处理");
                    continue;
                }

                // Local files are merged with PropUtil and remote ones with RemoteFileUtil by ip;
                // both receive only the two keys.
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                boolean result = true;
                if (masterMonitor) {
                    result = PropUtil.putSafeObjectProperties(configPath, propMap);
                } else {
                    result = RemoteFileUtil.updatePropFileObject(configPath, propMap, machineInfoById.getIp());
                }
                if (!result) {
                    writeLog("weaver-im", "", "weaver-im-base.properties文件更新nacos账号密码失败");
                    finalResult = false;
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im","weaver-im-base.properties文件更新nacos账号密码发生异常，原因：",e);
                return false;
            }
        }
        return finalResult;
    }


    /**
     * 处理weaver-im-fix.properties文件并推送到nacos上
     * @param taskId
     * @param propMap
     * @return
     */
    public boolean updateFixProp(String taskId, Map<String, Object> propMap) {
        // Prepares the task's weaver-im-fix.properties under NACOS_FILE_PATH/<taskId>/target and
        // pushes it, once per task under the "updateFixProp" step, which is marked only after a
        // successful push. Only keys already in the file are written, each with propMap's value;
        // keys with no value in propMap are not written. Example: a file with keys A and B and a
        // propMap holding only A=1 writes A=1.
        if (checkSkip("updateFixProp", taskId)) {
            return true;
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }

        // NACOS_FILE_PATH is joined to taskId with no separator in between.
        String propPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-im-fix.properties";

        LogUtil.writeLog("weaver-im", "", "开始处理weaver-im-fix.properties，路径：" + propPath);
        //新增的时候设置默认值
        if (ServiceUtil.isAdd(taskId)) {
            // For an added-node task the bundled template is copied over the file first, so the
            // task starts from the template's keys.
            String source = InstallConstant.ECOLOGY_SERVICE +  "weaver-im-fix.properties";
            FileUtil.copy(source, propPath, true);
        }

        File file = new File(propPath);
        // With no file after the optional template copy there is nothing to prepare, and true is
        // returned without marking the step.
        if (!file.exists()) {
            LogUtil.writeLog("weaver-im", "", propPath + "文件不存在，无需处理");
            return true;
        }

        // Adds the port settings to propMap with this file as the target path, before the key
        // matching below reads propMap.
        setIMPort(propPath, maps, propMap, taskId);

        Properties properties = PropUtil.getProperties(file);
        Map<String, Object> needMap = new HashMap<>();
        // Walks the file's own keys, so keys in propMap that the file lacks are never added.
        for (Object o : properties.keySet()) {
            String key = (String)o;
            Object value = propMap.get(key);
            if (value == null) {
                LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key +"，在propMap中未获取到值");
                continue;
            } else {
                LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key +"，在propMap中获取到值为："+value);
            }
            needMap.put(key, value);
        }
        PropUtil.putSafeObjectProperties(propPath, needMap);

        //处理leveldb的集群或分片配置
        String levelDeployMode = ServiceUtil.getLeveldbDeployMode(taskId);
        // A cluster or sharded layout rewrites its block in the same file after the key update, so
        // the push below carries both changes.
        if (StringUtils.isNotBlank(levelDeployMode)) {
            boolean result = true;
            // Only "cluster" and "sharded" lead to a rewrite; any other non-blank mode leaves
            // result true.
            if ("cluster".equals(levelDeployMode)) {
                result = updateLeveldbClusterConfig(taskId);
            }
            if ("sharded".equals(levelDeployMode)) {
                result = updateLeveldbShardConfig(taskId);
            }
            if (!result) {
                writeLog("weaver-im", "", "levledb集群配置失败");
                return false;
            }
        }

        //处理完推送到nacos或者配置文件
        boolean finalResult = pushFixProp(taskId, maps, propPath);
        // A failed push leaves the step unmarked, so the whole preparation runs again next time.
        if (finalResult) {
            updateSuccessStep("updateFixProp", taskId);
        }
        return finalResult;
    }

    /**
     * Delivers a prepared fix file. With local configuration it copies the file into the
     * config-center folder of each im and leveldb node of the task, or, when ImUtil.useSecret
     * holds, of each "E10" node instead. Every node is tried, and any failure makes the result
     * false. Otherwise the file is pushed to Nacos under the data id weaver-im-fix.properties.
     */
    private boolean pushFixProp(String taskId, List<Map<String, Object>> maps, String propPath) {
        boolean finalResult = true;
        if (weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig(taskId)) {
            LogUtil.writeLog("weaver-im", "", "开始将配置文件推送到目标服务器");
            List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im-leveldb", taskId);
            if (ObjectUtils.isNotEmpty(leveldbMaps)) {
                // addAll appends to the list the caller passed in, so the caller sees the leveldb
                // records too.
                maps.addAll(leveldbMaps);
            }

            //useSecret为1将数据推送到E10下边
            if (ImUtil.useSecret(taskId)) {
                // With the secret flag, the node list is replaced rather than extended, so im and
                // leveldb nodes receive nothing here.
                LogUtil.writeLog("weaver-im", "", "useSecret=1，将配置推送到E10下边");

                //新增任务使用成功任务的taskId
                if (isAdd(taskId)) {
                   // An added-node task looks up the servers of the first successful install task
                   // instead.
                   taskId =  ServerInstallTaskManager.getInstance().getSuccessTaskId();
                }

                maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
            }
            for (Map<String, Object> map : maps) {
                String machineId = (String) map.get("machineId");
                String installPath = (String) map.get("installPath");
                String serverName = (String)map.get("serverName");
                // The leveldb path adjustment runs on every record whatever its serverName; only
                // paths ending in the leveldb folder names change.
                if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith("weaver-im-leveldb" + File.separator)) {
                    //leveldb需要变更安装路径
                    installPath = new File(installPath).getParentFile().getAbsolutePath();
                }
                if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith("weaver-im-leveldb-install/")) {
                    //leveldb需要变更安装路径
                    installPath = installPath + File.separator + "weaver-im";
                }
                String fixPropPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + "weaver-im-fix.properties";
                writeLog("weaver-im", "", "serverName=" + serverName + ",machineId="+machineId+",fixPropPath="+fixPropPath);
                //判断是否主节点
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                // A node without MachineInfo counts as a failure but does not stop the loop.
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if (org.springframework.util.ObjectUtils.isEmpty(machineInfoById)) {
                    LogUtil.writeLog("weaver-im", "","machineId=" + machineId + "，没有查到相关服务器信息");
                    finalResult = false;
                    continue;
                }

                boolean result = true;
                if (masterMonitor) {
                    //复制到目标的路径下
                    try {
                        // The local copy overwrites any earlier fix file and is judged by the
                        // target existing afterwards.
                        FileUtil.copy(propPath, fixPropPath, true);
                        File fixFile = new File(fixPropPath);
                        result = fixFile.exists();
                    } catch (Exception e) {
                        writeErrorLog("weaver-im","复制文件发生异常，原因：",e);
                        result = false;
                    }
                } else {
                    List<String> sendFiles = new ArrayList<>();
                    sendFiles.add(propPath);
                    // Uploads the local file to the parent folder of fixPropPath on the node's ip;
                    // a blank reply counts as a failure.
                    String s = HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, new File(fixPropPath).getParentFile().getAbsolutePath(), sendFiles);
                    LogUtil.writeLog("weaver-im", "","发送文件结果："+s);
                    if (StringUtils.isBlank(s)) {
                        result = false;
                    }
                }
                LogUtil.writeLog("weaver-im","","配置文件推送到目标服务器完成，ip=" + machineInfoById.getIp() +",结果："+ result);
                if (!result) {
                    finalResult = false;
                }
            }
            LogUtil.writeLog("weaver-im", "", "所有节点的配置文件已推送完成");
        } else {
            LogUtil.writeLog("weaver-im", "", "开始将配置文件推送到配置中心");
            // With Nacos, a single push replaces the per-node copies.
            finalResult = NacosUtil.pushNew("weaver-im-fix.properties", propPath);
            LogUtil.writeLog("weaver-im", "", "配置文件推送完成,结果：" + finalResult);
        }
        return finalResult;
    }


    /**
     * 根据成功任务中im节点的imConfig.txt生成weaver-im-fix.properties文件并推送
     * @return
     */
    public boolean createFixProp() {
        // Upgrade entry. It builds the successful task's weaver-im-fix.properties from the
        // template and the first im node's imConfig.txt, then pushes it. An existing file means it
        // was built earlier, and the method returns true without pushing again.
        LogUtil.writeLog("weaver-im", "", "开始处理weaver-im-fix.properties");
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();



        // The existence of this file is the only thing checked to decide that the work is already
        // done.
        String fixPropPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-im-fix.properties";
        File file = new File(fixPropPath);
        if (file.exists()) {
            LogUtil.writeLog("weaver-im", "", fixPropPath + "已存在，无需处理");
            return true;
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }
        // Only the first weaver-im record supplies the imConfig.txt values.
        String machineId = (String) maps.get(0).get("machineId");
        String installPath = (String) maps.get(0).get("installPath");

        try {
            boolean fixProp = createFixProp(machineId, installPath, taskId, fixPropPath);
            if (!fixProp) {
                LogUtil.writeLog("weaver-im", "", "生成" + fixPropPath + "文件失败");
                return false;
            }
        } catch (Exception e) {
            writeErrorLog("生成weaver-im-fix.properties异常，原因：", e);
            // A partly written file is deleted after an exception, so the existence check above
            // does not block the next attempt.
            if (file.exists()) {
                writeLog("weaver-im", "", "删除掉" + file.getAbsolutePath());
                file.delete();
            }
            return false;
        }

        // The same maps list is passed on, and pushFixProp may append leveldb records to it.
        boolean b = pushFixProp(taskId, maps, fixPropPath);
        if (!b) {
            LogUtil.writeLog("weaver-im", "", "发送weaver-im-fix.properties文件失败");
            return false;
        }
        LogUtil.writeLog("weaver-im", "", "处理weaver-im-fix.properties完成");
        return true;
    }

    /**
     * Copies the template PACKAGE_PATH/config/weaver-im-fix.properties to propPath and writes into
     * it each template key that imConfig.txt on the given machine also defines. The work runs once
     * per task under the "createFixProp" step. A missing template or MachineInfo returns false. A
     * missing imConfig.txt returns true without creating propPath or marking the step. Example:
     * template keys A=x and B=y with imConfig.txt holding A=1 write A=1 over the copy, and B is
     * not written by this step.
     */
    public boolean createFixProp(String machineId, String installPath, String taskId, String propPath) throws IOException {
        if (checkSkip("createFixProp", taskId)) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",已同创建过" + "weaver-im-fix.properties" + "，无需再处理");
            return true;
        }

        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (ObjectUtils.isEmpty(machineInfoById)) {
            LogUtil.writeLog("weaver-im", "", "machineId=" + machineId + ",未查到对应的服务器信息");
            return false;
        }
        // PACKAGE_PATH is joined to "config" directly, so it relies on PACKAGE_PATH ending in a
        // separator.
        String weaverFixProp = InstallConstant.PACKAGE_PATH + "config" + File.separator + "weaver-im-fix.properties";
        File fixFile = new File(weaverFixProp);
        if (!fixFile.exists()) {
            LogUtil.writeLog("weaver-im", "", weaverFixProp+"文件不存在，需要确认一下");
            return false;
        }

        String ip = machineInfoById.getIp();
        LogUtil.writeLog("weaver-im", "", "获取的ip为：" + ip);

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String monitorPath = new InstallBaseService().getMonitorPath(machineId);
        String domainsPath = XcUtils.transToDomainsPath(monitorPath);

        String configPath = "";
        Map<String, Object> configMap = new HashMap<>();
        // On the monitor's own machine the values are read from the local importantConfig copy;
        // elsewhere RemoteFileUtil.getPropAll reads them by ip.
        if (masterMonitor) {
            configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "获取到的imConfig.txt配置路径为：" + configPath + ",ip=" + ip);

            File configFile = new File(configPath);
            if (!configFile.exists()) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return true;
            }
            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            Properties configProp = PropUtil.getProperties(configFile);
            // stringPropertyNames keeps only String keys and values, so the map matches what the
            // remote branch returns.
            for (String key : configProp.stringPropertyNames()) {
                configMap.put(key, configProp.getProperty(key));
            }
            LogUtil.writeLog("weaver-im", "", "已获取到configMap");
        } else {
            configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);
            boolean configExsits = RemoteFileUtil.exists(configPath, ip);
            if (!configExsits) {
                LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                return true;
            }
            LogUtil.writeLog("weaver-im", "", "开始解析im的配置");
            configMap = RemoteFileUtil.getPropAll(configPath,ip);
            LogUtil.writeLog("weaver-im", "", "已获取到configMap");
        }

        // The template's keys decide which values are taken; keys that only imConfig.txt has are
        // ignored.
        Properties properties = PropUtil.getProperties(fixFile);
        Map<String, Object> needMap = new HashMap<>();
        for (Object o : properties.keySet()) {
            String key = (String)o;
            Object value = configMap.get(key);
            if (value == null) {
                LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key +"，在imConfig.txt中未获取到值");
                continue;
            } else {
                LogUtil.writeLog("weaver-im", "", "weaver-im-fix.properties中的key=" + key +"，在propMap中获取到值为："+value);
            }
            needMap.put(key, value);
        }
        File file = new File(propPath);
        // commons-io copyFile replaces an existing target, so any earlier file at propPath is
        // overwritten before the values are applied.
        org.apache.commons.io.FileUtils.copyFile(fixFile, file);
        if (!file.exists()) {
            LogUtil.writeLog("weaver-im", "", "文件复制失败，source=" + fixFile.getAbsolutePath() + ",target=" + file.getAbsolutePath());
            return false;
        }

        boolean b = PropUtil.putSafeObjectProperties(propPath, needMap);
        LogUtil.writeLog("weaver-im", "", "新增配置结果：" + b );
        if (!b) {
            LogUtil.writeLog("weaver-im", "", "配置文件处理失败");
            return false;
        }

        // Marked only after the copy and the property write both succeeded.
        updateSuccessStep("createFixProp", taskId);
        return true;
    }



    /**
     *  配置nginx中im使用的5222端口、7070端口等转发
     */
    public JsonResponse updateImNginxConfigLinux(String taskId) {
        // Adds IM forwarding to every nginx around-server of the first successful task. It returns
        // null when done, when no nginx record exists or when a MachineInfo is missing, and a
        // failed(...) response at the first failing step. For each nginx it sets the nginx.yml
        // variables, generates the forwarding files and sends them to conf.d, and adds an
        // emessage7000 upstream to e10.conf. It also adds /ws and /appws locations to weapp.conf
        // and weaver_ssl.conf, backing each file up once as .imbak, and finally tests and reloads.
        String nginxPath = InstallConstant.PACKAGE_PATH + "ansible-" + "nginx";
        // Unpacks the ansible-nginx tool package into PACKAGE_PATH so that nginx.yml and the
        // generator output folders used below exist.
        unzipPackageLocal(InstallConstant.ECOLOGY_TOOLS, "ansible-nginx", InstallConstant.PACKAGE_PATH);

        //查到nginx的机器
        String nginxTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        // The nginx lookup uses the successful task, while the im node list for e10.conf below
        // uses the taskId argument.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(nginxTaskId, "around_server","nginx");
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("weaver-im", "", "没有查到nginx的信息，无需处理");
            return null;
        }
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                writeLog("weaver-im", "", "machineId=" + machineId + "，没有查到对应服务器的信息");
                return null;
            }
            InstallAroundService installAroundService = new InstallAroundService();
            //替换nginx.yml中的变量
            LinkedHashMap<String,Object> propMap = new LinkedHashMap<>();
            // The LinkedHashMap keeps insertion order, so IS_INSTALL_NGINX and INSTALL_DIR come
            // before the keys setIMconfig adds for this nginx's ip.
            propMap.put("IS_INSTALL_NGINX", false);
            propMap.put("INSTALL_DIR",installPath);
            installAroundService.setIMconfig(taskId, machineInfoById.getIp(), propMap);
            String nginxYml = nginxPath + File.separator + "nginx.yml";
            PropUtil.putSafeObjectProperties(nginxYml, propMap);
            //生成5222，7070的nginx的配置
            writeLog("weaver-im", "", "开始生成nginx的配置");
            // Produces the files sent below, in a per-machine result folder.
            boolean b = installAroundService.setNginxConfigByJava(machineId);
            writeLog("weaver-im", "", "nginx的配置生成完成，结果：" + b);
            if (!b) {
                return failed("nginx的配置生成失败");
            }

            //复制配置文件
            String confdPath = installPath + File.separator + "conf.d";
            // Three files are always sent; the two SSL variants are added only when the nginx
            // folder has ssl_file.
            List<String> fileList = new ArrayList<>();
            fileList.add("im.conf");
            fileList.add("7070.conf");
            fileList.add("5222.streamconf");
            String sslPath = installPath + File.separator + "ssl_file";
            boolean exsitsSSl = RemoteFileUtil.existsForMachineId(sslPath, machineId);
            if (exsitsSSl) {
                fileList.add("5222-ssl.streamconf");
                fileList.add("7070-ssl.conf");
            }
            // Files are first looked for in the ansible-nginx result folder. When one is missing
            // there, the around_config folder is tried, and if the file is found there resultPath
            // switches for this file and every later one.
            String resultPath = InstallConstant.PACKAGE_PATH + "ansible-nginx" + File.separator + "weaver.nginx" +  File.separator + "result" + File.separator + machineId + File.separator;
            boolean sendResult = true;
            for (String s : fileList) {
                File configFile = new File(resultPath + s);
                if (!configFile.exists()) {
                    String newResultPath = InstallConstant.PACKAGE_PATH + "/around_config/nginx/result/" + machineId + File.separator;
                    File newConfigFile = new File(newResultPath + s);
                    if (!newConfigFile.exists()) {
                        return failed("nginx配置文件没有找到");
                    } else {
                        resultPath = newResultPath;
                    }
                }
                // Every file is attempted; any failed send fails the whole nginx after the loop.
                boolean result = sendFile(machineId, s, resultPath, confdPath);
                if (!result) {
                    writeLog("weaver-im", "", "nginx配置文件" + s + "发送失败");
                    sendResult = false;
                }
            }

            if (!sendResult) {
                return failed("nginx配置文件发送失败");
            }

            //配置e10.conf和weapp.conf
            String ws = "location /ws {\n" +
                    "                root html;\n" +
                    "                index index.html index.htm index.jsp;\n" +
                    "                proxy_pass http://emessage7070;\n" +
                    "                proxy_read_timeout 3600;\n" +
                    "                proxy_send_timeout 3600;\n" +
                    "                proxy_redirect off;\n" +
                    "                proxy_http_version 1.1;\n" +
                    "                proxy_set_header Upgrade $http_upgrade;\n" +
                    "                proxy_set_header Connection \"upgrade\";\n" +
                    "                proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
                    "                proxy_set_header X-Real-IP $remote_addr;\n" +
                    "                proxy_set_header Host $http_host;\n" +
                    "                access_log off;\n" +
                    "        }location /appws { \n" +
                    "                root html; \n" +
                    "                index index.html index.htm index.jsp; \n" +
                    "                proxy_pass http://emessage7000; \n" +
                    "                proxy_read_timeout 3600; \n" +
                    "                proxy_send_timeout 3600; \n" +
                    "                proxy_redirect off; \n" +
                    "                proxy_http_version 1.1; \n" +
                    "                proxy_set_header Upgrade $http_upgrade; \n" +
                    "                proxy_set_header Connection \"upgrade\"; \n" +
                    "                proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for; \n" +
                    "                proxy_set_header X-Real-IP $remote_addr; \n" +
                    "                proxy_set_header Host $http_host; \n" +
                    "                access_log off; \n" +
                    "        }\n";

            String e10Conf = confdPath + File.separator + "e10.conf";
            List<String> e10Content = RemoteFileUtil.getLineContendForMachineId(e10Conf, machineId);
            // The change is detected by the text emessage7000 anywhere in the joined lines, so a
            // file that already mentions it is left alone.
            if (!String.join(",", e10Content).contains("emessage7000")) {
                List<Map<String, Object>> imMapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
                if (ObjectUtils.isNotEmpty(imMapList)) {
                    // The port on every upstream line is WEAVER_IM_CONNECT2_WS_PORT from Nacos,
                    // defaulting to 27000, and each weaver-im node of the given task adds one
                    // 'server ip:port;' line.
                    String wsPort = NacosUtil.getSingleConfigByDataId("weaver-im-fix.properties", "WEAVER_IM_CONNECT2_WS_PORT");
                    if (StringUtils.isBlank(wsPort)) {
                        wsPort = "27000";
                    }
                    e10Content.add("");
                    e10Content.add("upstream emessage7000 {");
                    e10Content.add("");
                    for (Map<String, Object> imMap : imMapList) {
                        String imMachineId = (String) imMap.get("machine_id");
                        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(imMachineId);
                        e10Content.add("        server " + machineInfo.getIp() + ":"+ wsPort + ";");
                    }
                    e10Content.add("");
                    e10Content.add("}");

                    writeLog("weaver-im", "", "开始备份原先的e10.conf");
                    // A .imbak is taken only when none exists, so repeated runs keep the first
                    // copy, which uploadImNginxConfigForLinux restores after a failed test.
                    boolean exists = RemoteFileUtil.existsForMachineId(e10Conf + ".imbak", machineId);
                    if (exists) {
                        writeLog("weaver-im", "", "检测到备份已存在，无需再次备份");
                    } else {
                        boolean copyResult = RemoteFileUtil.copyFileForMachineId(e10Conf, e10Conf + ".imbak", machineId);
                        writeLog("weaver-im", "", "备份完成，结果：" + copyResult);
                        if (!copyResult) {
                            return failed("备份e10.conf失败");
                        }
                    }
                    writeLog("weaver-im", "", "开始生成新的e10.conf");
                    // The whole file is rewritten with the upstream appended after the original
                    // lines.
                    boolean writeResult = RemoteFileUtil.writeToFile(e10Conf, String.join(System.lineSeparator(), e10Content), machineId);
                    writeLog("weaver-im", "", "新的e10.conf生成完成，结果：" + writeResult);
                    if (!writeResult) {
                        return failed("新的e10.conff生成完成失败");
                    }
                }
            }

            // Both files get the same treatment, each with its own .imbak.
            String[] weappConfigs = {"weapp.conf", "weaver_ssl.conf"};
            for (String config : weappConfigs) {
                String weappConf = confdPath + File.separator + config;
                List<String> contend = RemoteFileUtil.getLineContendForMachineId(weappConf, machineId);
                // The ws block goes before the last line of the file, which keeps it inside a
                // closing brace when the file ends with one: lines 'server {', 'listen 80;', '}'
                // become 'server {', 'listen 80;', the block, '}'.
                if (!String.join(",", contend).contains("http://emessage7070")) {
                    List<String> newlist = new ArrayList<>();
                    for (int j = 0; j < contend.size(); j++) {
                        if (j != contend.size() - 1) {
                            newlist.add(contend.get(j));
                        } else {
                            newlist.add(ws);
                            newlist.add(contend.get(j));
                        }
                    }

                    writeLog("weaver-im", "", "开始备份原先的weapp.conf");
                    boolean exists = RemoteFileUtil.existsForMachineId(weappConf + ".imbak", machineId);
                    if (exists) {
                        writeLog("weaver-im", "", "检测到备份已存在，无需再次备份");
                    } else {
                        boolean copyResult = RemoteFileUtil.copyFileForMachineId(weappConf, weappConf + ".imbak", machineId);
                        writeLog("weaver-im", "", "备份完成，结果：" + copyResult);
                        if (!copyResult) {
                            return failed("备份weapp.conf失败");
                        }
                    }

                    writeLog("weaver-im", "", "开始生成新的weapp.conf");
                    boolean writeResult = RemoteFileUtil.writeToFile(weappConf, String.join(System.lineSeparator(), newlist), machineId);
                    writeLog("weaver-im", "", "新的weapp.conf生成完成，结果：" + writeResult);
                    if (!writeResult) {
                        return failed("新的weapp.conf生成完成失败");
                    }
                }
            }
            // A non-null response from the test-and-reload step is returned at once, leaving later
            // nginx records unprocessed.
            JsonResponse jsonResponse = uploadImNginxConfigForLinux(machineId, installPath);
            if (jsonResponse != null) {
                return jsonResponse;
            }
        }
        return null;
    }



    /**
     * Runs nginx -t and reloads only when the output contains 'test is successful'; null means the
     * reload path was taken. Any old .error copies of the five IM files are deleted first. When
     * the test fails, the IM files are renamed to .error, and e10.conf, weapp.conf and
     * weaver_ssl.conf are saved as
     * .error and then restored from their .imbak copies before a failed response is returned.
     */
    public JsonResponse uploadImNginxConfigForLinux(String machineId, String installPath) {
        String s = doNginxCmd(machineId, installPath, "nginx -t");
        //判断是否本地
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String[] imConfig = {"5222.streamconf","5222-ssl.streamconf","7070.conf","7070-ssl.conf","im.conf"};
        for (String conf : imConfig) {
            conf = installPath + File.separator + "conf.d" + File.separator + conf;
            // Clears .error copies from an earlier failed run before this test.
            RemoteFileUtil.deleteFileForMachineId(conf + ".error", machineId);
        }
        if (!StringUtils.isBlank(s) && s.contains("test is successful")) {
            doNginxCmd(machineId, installPath, "nginx -s reload");
        } else {
            writeLog("nginx配置检测未通过,将配置还原，且不做upload处理");
            //还原所有差异文件
            for (String conf : imConfig) {
                conf = installPath + File.separator + "conf.d" + File.separator + conf;
                // Renaming moves the generated IM files out of conf.d.
                RemoteFileUtil.moveFile(conf, conf + ".error", machineId);
            }
            String[] e10Config = {"e10.conf","weapp.conf","weaver_ssl.conf"};
            for (String conf : e10Config) {
                 conf = installPath + File.separator + "conf.d" + File.separator + conf;
                // The restore copies the current file to .error before overwriting it from .imbak,
                // so the rejected version is kept for inspection.
                if (masterMonitor) {
                    weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(conf, conf + ".error");
                    weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(conf + ".imbak", conf);
                } else {
                    RemoteFileUtil.copyFile(conf, conf + ".error", machineInfoById.getIp());
                    RemoteFileUtil.copyFile(conf + ".imbak", conf, machineInfoById.getIp());
                }
            }
            return failed("nginx配置检测未通过，不做upload处理");
        }
        return null;
    }

    private JsonResponse updateE10ImConfig(String confdPath, String machineId,String taskId) {
        String e10Conf = confdPath + File.separator + "e10.conf";
        List<String> contend = RemoteFileUtil.getLineContendForMachineId(e10Conf, machineId);
        if (!String.join(",", contend).contains("10.12.253.57:27000")) {
            writeLog("weaver-im", "", "e10.conf中不包含10.12.253.57:27000，无需处理");
            return null;
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            return failed("没有查到weaver-im的相关信息，taskId=" + taskId);
        }


        List<String> newlist = new ArrayList<>();
        for (int i = 0; i < contend.size(); i++) {
            if (!contend.get(i).contains("10.12.253.57:27000")) {
                newlist.add(contend.get(i));
            } else {
                for (Map<String, Object> map : maps) {
                    String ip = (String)map.get("ip");
                    newlist.add(ip +":" + "27000");
                }
            }
        }
        return null;
    }




    /**
     * Reads e10LoginHttp from config/etc/im_comm.yml of the first weaver-im record of the first
     * successful task, locally or by ip. An empty string means there is no task, no record or no
     * value.
     */
    public String getE10InnerUrl() {
        //获取第一个成功的taskId
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (StringUtils.isBlank(taskId)) {
            writeLog("weaver-im", "", "没有查到安装完成的任务");
            return "";
        }

        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return "";
        }
        Map<String, Object> map = maps.get(0);

        String path = (String)map.get("installPath");
        String ip = (String)map.get("ip");
        String machineId = (String)map.get("machineId");
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        // The same file is read with PropUtil locally and RemoteFileUtil remotely, by key.
        String commYml = path + "/config/etc/im_comm.yml";
        String e10Url = "";

        if (masterMonitor) {
            e10Url = PropUtil.getProperties(commYml,"e10LoginHttp");
        } else {
            e10Url = RemoteFileUtil.getPropValue(commYml, "e10LoginHttp",ip);
        }

        // Side effect: im_comm.yml is copied to im_comm.yml.bak once, only when no backup exists
        // yet.
        if (!RemoteFileUtil.existsForMachineId(commYml + ".bak", machineId)) {
            writeLog("weaver-im", "", "备份一下" + commYml);
            boolean b = RemoteFileUtil.copyFileForMachineId(commYml, commYml + ".bak", machineId);
            writeLog("weaver-im", "", "备份完成，结果：" +b);
        }

        writeLog("weaver-im", "", "通过im的" + commYml +"配置获取到的E10访问地址为："+e10Url);
        return e10Url;
    }

    /**
     * Returns true when im_comm.yml under installPath has a non-blank weaverImProperties value;
     * syncImConfig then leaves weaver-im.properties alone.
     */
    public boolean hasUseIMprop(String installPath, String machineId, String ip) {
        //判断是否本地
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String commYml = installPath + "/config/etc/im_comm.yml";
        String weaverImProperties = "";

        if (masterMonitor) {
            weaverImProperties = PropUtil.getProperties(commYml,"weaverImProperties");
        } else {
            weaverImProperties = RemoteFileUtil.getPropValue(commYml, "weaverImProperties",ip);
        }

        writeLog("weaver-im", "", "通过im的" + commYml +"配置获取到的E10访问地址为："+weaverImProperties);
        return StringUtils.isNotBlank(weaverImProperties);
    }



    /**
     * 添加leveldb的安装路径
     * @return
     */
    public boolean updateLeveldbInstallPath() {
        // Adds WEAVER_IM_LEVELDB_INSTALL and WEAVER_IM_LEVELDB_LOG to each leveldb machine's
        // importantConfig/imConfig.txt when the first key is missing. A record whose config file
        // is missing or already holds the value is skipped, and the walk goes on to the remaining
        // records. A missing MachineInfo or a failed write returns false.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");
        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理安装路径");
            return true;
        }
        InstallBaseService installBaseService = new InstallBaseService();
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String)map.get("install_path");

            String monitorPath = installBaseService.getMonitorPath(machineId);
            String domainsPath = XcUtils.transToDomainsPath(monitorPath);
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                LogUtil.writeLog("weaver-im", "", "没有查到machineId=" + machineId + "的相关信息");
                return false;
            }
            String ip = machineInfoById.getIp();
            String configPath = "";
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
                File file = new File(configPath);
                if (!file.exists()) {
                    LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                    continue;
                }

                // Only the install key is checked; the log key is written or skipped together with
                // it.
                String properties = PropUtil.getProperties(configPath, "WEAVER_IM_LEVELDB_INSTALL");
                LogUtil.writeLog("weaver-im", "", "获取到的leveldb的installPath路径为："+properties);
                if (StringUtils.isNotBlank(properties)) {
                    LogUtil.writeLog("weaver-im", "", configPath + "中已存在leveldb的installPath配置，无需处理");
                    continue;
                }

                // The parent of install_path is used:
                // /opt/a/weaver-im-leveldb-install/weaver-im-leveldb gives
                // /opt/a/weaver-im-leveldb-install and the log path
                // /opt/a/weaver-im-leveldb-install/log.
                String leveldbInstallPath = new File(installPath).getParentFile().getAbsolutePath();
                Map<String, Object> leveldbMap = new HashMap<>();
                leveldbMap.put("WEAVER_IM_LEVELDB_INSTALL",leveldbInstallPath);
                leveldbMap.put("WEAVER_IM_LEVELDB_LOG",leveldbInstallPath + "/log");
                boolean b = PropUtil.putSafeObjectProperties(configPath, leveldbMap);
                LogUtil.writeLog("weaver-im", "", "新增leveldb的installPath路径为"+ leveldbInstallPath +"，结果："+b);
                if (!b) {
                    return false;
                }
            } else {
                configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
                LogUtil.writeLog("weaver-im", "", "配置文件路径：" + configPath + ",ip:" + ip);
                boolean exists = RemoteFileUtil.exists(configPath, ip);
                if (!exists) {
                    LogUtil.writeLog("weaver-im", "", configPath + "不存在，无需处理");
                    continue;
                }

                String propValue = RemoteFileUtil.getPropValue(configPath, "WEAVER_IM_LEVELDB_INSTALL", ip);
                LogUtil.writeLog("weaver-im", "", "获取到的leveldb的installPath路径为："+propValue);
                if (StringUtils.isNotBlank(propValue)) {
                    LogUtil.writeLog("weaver-im", "", configPath + "中已存在leveldb的installPath配置，无需处理");
                    continue;
                }
                String leveldbInstallPath = new File(installPath).getParentFile().getAbsolutePath();
                Map<String, Object> leveldbMap = new HashMap<>();
                leveldbMap.put("WEAVER_IM_LEVELDB_INSTALL",leveldbInstallPath);
                leveldbMap.put("WEAVER_IM_LEVELDB_LOG",leveldbInstallPath + "/log");

                boolean b = RemoteFileUtil.updatePropFileObject(configPath, leveldbMap, ip);
                LogUtil.writeLog("weaver-im", "", "新增leveldb的installPath路径为"+ leveldbInstallPath +"，结果："+b);
                if (!b) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 1：修改installPath
     * 2：将leveldb使用的include.sh、start-all.sh、stop-all.sh复制到bin目录下
     * @return
     */
    public boolean updatePathAndAddInclude() {
        // Generates the leveldb shell scripts into PACKAGE_PATH/imShell, but only when that folder
        // is absent. Then, for each leveldb record whose install path ends in weaver-im-leveldb,
        // it sends every script missing from the parent's bin folder and changes the record's
        // install path to that parent. A missing MachineInfo, a failed script copy or a record
        // that cannot be read back returns false.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");
        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理安装路径");
            return true;
        }
        //1：创建leveldb使用的启动等脚本
        String imShell = InstallConstant.PACKAGE_PATH + "imShell";
        // When the folder exists, its content is used as is and not regenerated.
        File file =  new File(imShell);
        if (!file.exists()) {
            boolean leveldbShell = createLeveldbShell(imShell);
            if (!leveldbShell) {
                LogUtil.writeLog("weaver-im", "", "imShell下边的文件生成失败，path=" + imShell);
                return false;
            }
        }

        //2：修改路径并将脚本复制到im/bin下

        InstallBaseService installBaseService = new InstallBaseService();
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String)map.get("install_path");
            File imFile = new File(installPath);
            // Records already pointing at the parent folder are skipped, so a rerun does not move
            // the path up again.
            if (!imFile.getAbsolutePath().endsWith("weaver-im-leveldb")) {
                LogUtil.writeLog("weaver-im", "", "installPath=" + imFile.getAbsolutePath() +",不是以weaver-im-leveldb结尾，无需处理");
                continue;
            }
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                LogUtil.writeLog("weaver-im", "", "没有查到machineId=" + machineId + "的相关信息");
                return false;
            }
            String ip = machineInfoById.getIp();
            File leveldbFile = new File(installPath);
            // Scripts go to the bin folder beside the weaver-im-leveldb folder, where include.sh
            // expects to be run from.
            String binPath = leveldbFile.getParentFile().getAbsolutePath() + File.separator + "bin";

            for (String s : file.list()) {
                boolean exists = RemoteFileUtil.existsForMachineId(binPath + File.separator + s, machineId);
                if (exists) {
                    LogUtil.writeLog("weaver-im", "", "文件" + binPath + File.separator + s + "已存在，无需复制");
                } else {
                    // The send result is not used; success is judged by checking the target
                    // afterwards.
                    sendFile(machineId, s, file.getAbsolutePath(), binPath);
                    boolean b = RemoteFileUtil.existsForMachineId(binPath + File.separator + s, machineId);
                    if (!b) {
                        LogUtil.writeLog("weaver-im", "",
                                "leveldb启动脚本复制失败，source=" + file.getAbsolutePath() + File.separator + s + ",target=" + binPath+ File.separator + s);
                        return false;
                    }
                }

            }

            // The record id is used both to update the install path and to read it back for the
            // check below.
            String id = (String)map.get("id");
            LogUtil.writeLog("weaver-im", "", "修改id="+ id+"的leveldb的安装路径为："+ leveldbFile.getParentFile().getAbsolutePath());
            MicroServerManager.getInstance().updateInstallPath(id ,leveldbFile.getParentFile().getAbsolutePath());


            Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(id);
            if (ObjectUtils.isNotEmpty(byServerId)) {
                LogUtil.writeLog("weaver-im", "", "路径修改完成，修改后的路径为："+ byServerId.get("install_path"));
            } else {
                LogUtil.writeLog("weaver-im", "", "id=" + id + ",未查到其相关信息");
                return false;
            }
        }
        return true;
    }

    /**
     * 生成leveldb所需脚本
     * @param shellPath
     * @return
     */
    public boolean createLeveldbShell(String shellPath) {
        //1：创建include.sh
        String incluedContent = "#!/bin/bash\n" +
                "\n" +
                "# im服务的根目录路径\n" +
                "pathPwd=$(pwd)\n" +
                "cd ..\n" +
                "im_root_path=$(pwd)\n" +
                "cd $pathPwd\n" +
                "\n" +
                "# 完整的服务名列表\n" +
                "server_list=(\n" +
                "    weaver-im-leveldb\n" +
                ")";
        // Writes three bash scripts into shellPath with Hutool. include.sh sets im_root_path to
        // the parent of the current folder and lists weaver-im-leveldb as the only server.
        // start-all.sh sources it, runs rm_old_cfg.sh from the same folder, calls stop-all.sh,
        // waits 5 seconds and runs each server's start.sh. stop-all.sh runs each server's stop.sh.
        // Each file is checked only for being non-empty, and the first empty one returns false.
        String includePath = shellPath + File.separator + "include.sh";
        FileUtil.writeString(incluedContent, includePath,"utf-8");
        boolean notEmpty = FileUtil.isNotEmpty(new File(includePath));
        if (!notEmpty) {
            LogUtil.writeLog("weaver-im", "", "include.sh生成失败，内容是空的");
            return false;
        }
        //2：创建start-all.sh
        String startShell = "#!/bin/bash\n" +
                "\n" +
                "currDirPath=$(cd $(dirname $0); pwd)\n" +
                "cd $currDirPath\n" +
                "source $currDirPath/include.sh\n" +
                "sh $currDirPath/rm_old_cfg.sh\n" +
                "\n" +
                "echo \"正在停止服务\"\n" +
                "sh $im_root_path/bin/stop-all.sh\n" +
                "echo \"停止服务完成\"\n" +
                "\n" +
                "sleep 5\n" +
                "\n" +
                "for server in ${server_list[@]}\n" +
                "do\n" +
                "  sh $im_root_path/$server/start.sh\n" +
                "  echo \"server is starting : \"$server\n" +
                "done\n" +
                "\n" +
                "echo \"IM服务启动完成\"";
        String startPath = shellPath + File.separator + "start-all.sh";
        FileUtil.writeString(startShell, startPath,"utf-8");
        boolean startNotEmpty = FileUtil.isNotEmpty(new File(startPath));
        if (!startNotEmpty) {
            LogUtil.writeLog("weaver-im", "", "start-all.sh生成失败，内容是空的");
            return false;
        }

        //3：创建stop-all.sh
        String stopShell = "#!/bin/bash\n" +
                "\n" +
                "currDirPath=$(cd $(dirname $0); pwd)\n" +
                "cd $currDirPath\n" +
                "source $currDirPath/include.sh\n" +
                "\n" +
                "echo \"正在停止IM服务...\"\n" +
                "for server in ${server_list[@]}\n" +
                "do\n" +
                "  sh $im_root_path/$server/stop.sh\n" +
                "  echo \"server is stoping : \"$server\n" +
                "done\n" +
                "\n" +
                "echo \"IM服务已停止\"";
        String stopPath = shellPath + File.separator + "stop-all.sh";
        FileUtil.writeString(stopShell, stopPath,"utf-8");
        boolean stopNotEmpty = FileUtil.isNotEmpty(new File(stopPath));
        if (!stopNotEmpty) {
            LogUtil.writeLog("weaver-im", "", "stop-all.sh生成失败，内容是空的");
            return false;
        }
        return true;
    }



    /**
     * With local configuration only, downloads weaver-im.properties from Nacos into
     * PACKAGE_PATH/imConfigTemp and sends it to the config-center folder of each leveldb node's
     * weaver-im webapp where the file is missing. A download that leaves no file returns true. A
     * failed send makes the result false while the other nodes are still tried.
     */
    public boolean createLeveldbImProp() throws Exception {
        //判断是否需要生成
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");
        if (org.springframework.util.ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("weaver-im", "", "没有查到leveldb的安装记录，无需处理leveldb下边的weaver-im.properties");
            return true;
        }
        if (!weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig()) {
            LogUtil.writeLog("weaver-im", "", "不使用本地配置，无需处理leveldb下边的weaver-im.properties");
            return true;
        }

        String localImPropPath = InstallConstant.PACKAGE_PATH + "imConfigTemp";
        // Exceptions from the download propagate out of the method, which declares throws
        // Exception.
        NacosUtil.getPropFile("weaver-im.properties", localImPropPath);
        File file = new File(localImPropPath + File.separator + "weaver-im.properties");
        if (!file.exists()) {
            LogUtil.writeLog("weaver-im", "", "没有获取到weaver-im.properties，无需处理leveldb下边的weaver-im.properties");
            return true;
        }
        boolean finalResult = true;

        //生成
        for (Map<String, Object> map : mapList) {
            String installPath = (String)map.get("install_path");
            String machineId = (String) map.get("machine_id");
            // Uses the same path derivation as createBaseConfig, so the file lands beside the base
            // file in the same folder.
            if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith("weaver-im-leveldb" + File.separator)) {
                //leveldb需要变更安装路径
                installPath = new File(installPath).getParentFile().getAbsolutePath();
            }
            if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith("weaver-im-leveldb-install/")) {
                installPath = installPath + File.separator + "weaver-im";
            }
            String imPropPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + "weaver-im.properties";
            boolean exists = RemoteFileUtil.existsForMachineId(imPropPath, machineId);
            // Existing files are never replaced, so a leveldb node keeps whatever
            // weaver-im.properties it already has.
            if (exists) {
                LogUtil.writeLog("weaver-im", "", "leveldb下边的weaver-im.properties已存在，无需处理,路径="+imPropPath);
            } else {
                writeLog("weaver-im", "", "开始复制weaver-im.properties，machineId=" + machineId + ",source=" + localImPropPath+",target="+imPropPath);
                boolean b = sendFile(machineId, "weaver-im.properties", localImPropPath, new File(imPropPath).getParent());
                writeLog("weaver-im", "", "weaver-im.properties复制结果："+b);
                if (!b) {
                    finalResult = false;
                }
            }
        }
        return finalResult;
    }


    /**
     * leveldb的集群部署（判断leveldb不少于3个的）
     * @return
     */
    public boolean updateLeveldbClusterConfig(String taskId) {
        //没有im时不做处理
        if (!ServiceUtil.haveIm(taskId)) {
            return true;
        }
        //获取leveldb的机器节点
      List<Map<String, Object>> mapList =  ServerMachineManager.getInstance().queryByTypeAndName(taskId,"E10_MICRO","weaver-im-leveldb");
        // Cluster mode needs an IM service and at least three leveldb nodes in the task. It writes
        // four groups (ppchat1, ppchat2, group1, group2), each listing every node as a JSON entry,
        // and swaps that block into weaver-im-fix.properties. Nodes without MachineInfo are
        // skipped, which leaves a gap in the node numbers, for example node1 then node3.
        if (ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("taskId=" + taskId +",没有查到leveldb的信息，updateLeveldbConfig跳过");
            return true;
        }

        if (mapList.size() < 3) {
            LogUtil.writeLog("leveldb的节点数为" + mapList.size() +",小于3,非集群部署，无需处理集群配置");
            return true;
        }

        // The machine ids go to the inherited getSamePorts with base 29800 and count 12, three
        // ports per group, so every node of a group gets the same three port numbers and differs
        // only by ip. An empty result fails the step.
        List<String> machineIdList = mapList.stream().map(map -> (String)map.get("machine_id")).collect(Collectors.toList());

        //获取可用的端口号
        List<Integer> samePorts = getSamePorts(29800, 12, machineIdList);
        if (ObjectUtils.isEmpty(samePorts)) {
            writeLog("leveldb没有获取到可用的12个端口号");
            return false;
        }

        String fixPropPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-im-fix.properties";
        List<String> configList = new ArrayList<>();

        //ppchat1的分片配置
        for (int i = 0; i < mapList.size(); i++) {
            String machineId = (String)mapList.get(i).get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                continue;
            }
            String ip = machineInfoById.getIp();
            configList.add("### weaver-im-leveldb服务集群配置 ppchat分片1的节点"+(i+1)+"信息");
            configList.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            // Sort 0 picks ports at indexes 0 to 2; ppchat2, group1 and group2 pass 1, 2 and 3 and
            // so take indexes 3 to 5, 6 to 8 and 9 to 11.
            configList.add("weaver.im.leveldb.cluster.ppchat1.node" + (i+1) +"=" + createNodeConfig(ip, 0, samePorts));
        }
        configList.add("");

        //ppchat2的分片配置
        for (int i = 0; i < mapList.size(); i++) {
            String machineId = (String)mapList.get(i).get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                continue;
            }
            String ip = machineInfoById.getIp();
            configList.add("### weaver-im-leveldb服务集群配置 ppchat分片2的节点"+(i+1)+"信息");
            configList.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            configList.add("weaver.im.leveldb.cluster.ppchat2.node" + (i+1) +"=" + createNodeConfig(ip, 1,samePorts));
        }
        configList.add("");

        //group1的分片配置
        for (int i = 0; i < mapList.size(); i++) {
            String machineId = (String)mapList.get(i).get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                continue;
            }
            String ip = machineInfoById.getIp();
            configList.add("### weaver-im-leveldb服务集群配置 group分片1的节点"+(i+1)+"信息");
            configList.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            configList.add("weaver.im.leveldb.cluster.group1.node" + (i+1) +"=" + createNodeConfig(ip, 2,samePorts));
        }
        configList.add("");

        //group2的分片配置
        for (int i = 0; i < mapList.size(); i++) {
            String machineId = (String)mapList.get(i).get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                continue;
            }
            String ip = machineInfoById.getIp();
            configList.add("### weaver-im-leveldb服务集群配置 group分片2的节点"+(i+1)+"信息");
            configList.add("# { \"type\" : \"env\", \"value\" : \"\"}");
            configList.add("weaver.im.leveldb.cluster.group2.node" + (i+1) +"=" + createNodeConfig(ip, 3,samePorts));
        }
        configList.add("");
        configList.add("");


        //处理写入内容时去掉已存在的同样配置
        List<String> lineContend = weaver.monitor.rule.common.util.FileUtil.getLineContend(new File(fixPropPath), "utf-8");
        // Rebuilds the file line by line. From the line holding the first cluster node's header
        // (itself dropped) up to, but not including, the sharded marker line "ppchat1 tcp ip", old
        // lines are skipped, and the new block is inserted right before that marker. The marker
        // must be in the file or the block is never written; if the start header is absent,
        // nothing is removed and the block is still inserted.
        List<String> newList = new ArrayList<>();
        boolean skip = false;
        for (String s : lineContend) {
            if (s.contains("weaver-im-leveldb服务集群配置 ppchat分片1的节点1信息")) {
                skip = true;
                continue;
            }
            if (s.contains("### 消息服务weaver-im-leveldb ppchat1 tcp ip")) {
                skip = false;
                newList.addAll(configList);
            }
            if (skip) {
                continue;
            }
            newList.add(s);
        }
        // Reports only whether the rewrite succeeded.
        boolean write = weaver.monitor.rule.common.util.FileUtil.write(fixPropPath, String.join(System.lineSeparator(), newList));
        if (!write) {
            return false;
        }
        return true;
    }

    /**
     * Builds a JSON object backed by a LinkedHashMap, so it prints its keys in the order ip, port,
     * raftPort, httpPort. With a port list p0 to p11 and sort 1 it takes p3, p4 and p5.
     * availablePorts needs at least sort*3+3 entries.
     */
    public  JSONObject createNodeConfig(String ip, int sort, List<Integer> availablePorts) {
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        jsonObject.put("ip",ip);
        jsonObject.put("port",availablePorts.get(sort * 3));
        jsonObject.put("raftPort",availablePorts.get(sort * 3 + 1));
        jsonObject.put("httpPort",availablePorts.get(sort * 3 + 2));

        return jsonObject;
    }

    /**
     * leveldb的分片部署（判断leveldb大于等于2个的）
     * @return
     */
    public boolean updateLeveldbShardConfig(String taskId) {
        // Sharded mode needs an IM service, a known deploy mode and at least two leveldb nodes in
        // the task. Node i owns the shards ppchat(2i+1), ppchat(2i+2), group(2i+1) and
        // group(2i+2). Only node 0's block carries master, slave-connect and slave ports, taken in
        // order from twelve shared ports; the other nodes' blocks carry only their master ip. The
        // blocks replace the old sharded section of weaver-im-fix.properties.
        if (!ServiceUtil.haveIm(taskId)) {
            return true;
        }

        String levelDeployMode = ServiceUtil.getLeveldbDeployMode(taskId);
        if (StringUtils.isBlank(levelDeployMode)) {
            LogUtil.writeLog("taskId=" + taskId +"没查到leveldb的部署类型，不做处理");
            return true;
        }
        List<Map<String, Object>> mapList =  ServerMachineManager.getInstance().queryByTypeAndName(taskId,"E10_MICRO","weaver-im-leveldb");
        if (ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("taskId=" + taskId +",没有查到leveldb的信息，updateLeveldbShardConfig跳过");
            return true;
        }

        if (mapList.size() < 2) {
            LogUtil.writeLog("leveldb的节点数为" + mapList.size() +",小于2,非分片部署，无需处理分片配置");
            return true;
        }

        // Port lookup uses the same base 29800 and count 12 as cluster mode.
        List<String> machineIdList = mapList.stream().map(map -> (String)map.get("machine_id")).collect(Collectors.toList());

        //获取可用的端口号
        List<Integer> samePorts = getSamePorts(29800, 12, machineIdList);
        if (ObjectUtils.isEmpty(samePorts)) {
            writeLog("leveldb没有获取到可用的12个端口号");
            return false;
        }
        String fixPropPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-im-fix.properties";
        List<String> configList = new ArrayList<>();
        for (int i = 0; i < mapList.size(); i++) {
            String machineId = (String)mapList.get(i).get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                continue;
            }
            String ip = machineInfoById.getIp();
            // Template for node 0: four shards, each with an ip line and three port lines filled
            // from samePorts indexes 0 to 11 in order.
            String baseConfig = "### 消息服务weaver-im-leveldb ppchat1 tcp ip\n" +
                    "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP=#{ip}\n" +
                    "### 消息服务weaver-im-leveldb ppchat1 master port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29800\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT1_MASTER_PORT=" +samePorts.get(0)+ "\n" +
                    "### 消息服务weaver-im-leveldb ppchat1 slave connect port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29801\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT1_SPORT=" +samePorts.get(1)+ "\n" +
                    "### 消息服务weaver-im-leveldb ppchat1 slave port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29802\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT1_SLAVE_PORT=" +samePorts.get(2)+ "\n" +
                    "### 消息服务weaver-im-leveldb ppchat2 tcp ip\n" +
                    "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP=#{ip}\n" +
                    "### 消息服务weaver-im-leveldb ppchat2 master port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29820\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT2_MASTER_PORT=" +samePorts.get(3)+ "\n" +
                    "### 消息服务weaver-im-leveldb ppchat2 slave connect port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29821\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT2_SPORT=" +samePorts.get(4)+ "\n" +
                    "### 消息服务weaver-im-leveldb ppchat2 slave port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29822\"}\n" +
                    "WEAVER_IM_LEVELDB_PPCHAT2_SLAVE_PORT=" +samePorts.get(5)+ "\n" +
                    "### 消息服务weaver-im-leveldb group1 tcp ip\n" +
                    "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP1_MASTER_IP=#{ip}\n" +
                    "### 消息服务weaver-im-leveldb group1 master port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29840\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP1_MASTER_PORT=" +samePorts.get(6)+ "\n" +
                    "### 消息服务weaver-im-leveldb group1 slave connect port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29841\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP1_SPORT=" +samePorts.get(7)+ "\n" +
                    "### 消息服务weaver-im-leveldb group1 slave port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29842\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP1_SLAVE_PORT=" +samePorts.get(8)+ "\n" +
                    "### 消息服务weaver-im-leveldb group2 tcp ip\n" +
                    "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP2_MASTER_IP=#{ip}\n" +
                    "### 消息服务weaver-im-leveldb group2 master port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29860\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP2_MASTER_PORT=" +samePorts.get(9)+ "\n" +
                    "### 消息服务weaver-im-leveldb group2 slave connect port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29861\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP2_SPORT=" +samePorts.get(10)+ "\n" +
                    "### 消息服务weaver-im-leveldb group2 slave port\n" +
                    "# { \"type\" : \"env\", \"value\" : \"29862\"}\n" +
                    "WEAVER_IM_LEVELDB_GROUP2_SLAVE_PORT=" +samePorts.get(11);
            // For every node after the first, the block keeps only the four ip entries.
            if (i != 0) {
                baseConfig = "### 消息服务weaver-im-leveldb ppchat1 tcp ip\n" +
                        "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                        "WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP=#{ip}\n" +
                        "### 消息服务weaver-im-leveldb ppchat2 tcp ip\n" +
                        "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                        "WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP=#{ip}\n" +
                        "### 消息服务weaver-im-leveldb group1 tcp ip\n" +
                        "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                        "WEAVER_IM_LEVELDB_GROUP1_MASTER_IP=#{ip}\n" +
                        "### 消息服务weaver-im-leveldb group2 tcp ip\n" +
                        "# { \"type\" : \"env\", \"value\" : \"127.0.0.1\"}\n" +
                        "WEAVER_IM_LEVELDB_GROUP2_MASTER_IP=#{ip}";
            }
            // Renumbers the template: for i=1, PPCHAT1 becomes PPCHAT3 and PPCHAT2 becomes
            // PPCHAT4, group names likewise, and #{ip} takes the node's ip; for i=0 the names stay
            // 1 and 2.
            String replace = baseConfig
                    .replace("PPCHAT1","PPCHAT" + (2 * i+1)).replace("ppchat1","ppchat" + (2 * i+1))
                    .replace("PPCHAT2","PPCHAT" + (2 * i+2)).replace("ppchat2","ppchat" + (2 * i+2))
                    .replace("GROUP1","GROUP" + (2 * i+1)).replace("group1","group" + (2 * i+1))
                    .replace("GROUP2","GROUP" + (2 * i+2)).replace("group2","group" + (2 * i+2))
                    .replace("#{ip}",ip);
            configList.add(replace);
            configList.add("");
        }

        //处理写入内容时去掉已存在的同样配置
        List<String> lineContend = weaver.monitor.rule.common.util.FileUtil.getLineContend(new File(fixPropPath), "utf-8");
        // Drops everything from the line holding "ppchat1 tcp ip" up to the line holding "ppchat1
        // slave tcp ip" and inserts the new blocks before the latter, so that end marker must be
        // in the file for anything to be written. The start marker is the same line that
        // updateLeveldbClusterConfig uses as its end, so the two rewrites work on neighbouring
        // sections.
        List<String> newList = new ArrayList<>();
        boolean skip = false;
        for (String s : lineContend) {
            if (s.contains("### 消息服务weaver-im-leveldb ppchat1 tcp ip")) {
                skip = true;
                continue;
            }
            if (s.contains("### 消息服务weaver-im-leveldb ppchat1 slave tcp ip")) {
                skip = false;
                newList.addAll(configList);
            }
            if (skip) {
                continue;
            }
            newList.add(s);
        }
        boolean write = weaver.monitor.rule.common.util.FileUtil.write(fixPropPath, String.join(System.lineSeparator(), newList));
        if (!write) {
            return false;
        }
        return true;
    }


    /**
     * 生成leveldb.conf，用于判断各节点的im是否需要删除leveldb目录
     * @return
     */
    public boolean addSplitImConfig() {
        // Linux only. Writes leveldbAlone to leveldb.conf under each im machine's package/config
        // folder: "1" by default, and "0" when the node's ip equals the leveldb ip, when that ip
        // is the loopback literal, or when the node's include.sh still lists weaver-im-leveldb.
        // When leveldb records exist, the ip stays empty, so only the include.sh check applies.
        if (isWindows()) {
            return true;
        }
        writeLog("weaver-im", "", "开始生成leveldb.conf，用于判断当前节点的im是否需要删除leveldb目录");
        //若没有leveldb的机器节点则取nacos上的ppchat1的第一个ip为使用的leveldb的ip
        String leveldbIp = "";
        if (!ServiceUtil.haveLeveldb()) {
            // Without leveldb records, the ip comes from WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP in
            // Nacos' fix file, and a blank value returns false before any node is written.
            leveldbIp = NacosUtil.getSingleConfigByDataId("weaver-im-fix.properties", "WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP");
            if (StringUtils.isBlank(leveldbIp)) {
                writeLog("weaver-im", "", "没有获取到leveldb使用的ip");
                return false;
            }
        }
        List<Map<String, Object>> imMapList = ServerMachineManager.getInstance().queryByServerName("weaver-im");
        for (Map<String, Object> map : imMapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String monitorPath = getMonitorPath(machineId);
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            writeLog("weaver-im", "", "节点ip="+ip +",leveldbIp=" + leveldbIp);

            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            String leveldbAlone = "1";
            // An empty leveldbIp never matches, because the non-blank check comes first.
            if (StringUtils.isNotBlank(leveldbIp) && leveldbIp.equals(ip)) {
                writeLog("weaver-im", "", "节点ip跟leveldbip一致，无需删除leveldb");
                leveldbAlone = "0";
            }
            if ("127.0.0.1".equals(leveldbIp)) {
                writeLog("weaver-im", "", "leveldbip=127.0.0.1，无需删除leveldb");
                leveldbAlone = "0";
            }
            String includePath = installPath + File.separator + "/bin/include.sh";
            List<String> contend = RemoteFileUtil.getLineContendForMachineId(includePath, machineId);
            // The check is a substring match over the joined lines, so any line mentioning the
            // name counts.
            if (ObjectUtils.isNotEmpty(contend) && String.join(",", contend).contains("weaver-im-leveldb")) {
                writeLog("weaver-im", "", "include.sh中包含leveldb，无需删除leveldb");
                leveldbAlone = "0";
            }

            if (masterMonitor) {
                String leveldbConfig = monitorPath + File.separator + "package" + File.separator + "config" + File.separator +"leveldb.conf";
                // Locally the key is merged into the file; remotely the whole file is replaced by
                // the single line leveldbAlone=<value>.
                PropUtil.putSafeProperties(leveldbConfig,"leveldbAlone", leveldbAlone);
            } else {
                String domainsPath = XcUtils.transToDomainsPath(monitorPath);
                LogUtil.writeLog("weaver-im", "", "ip=" + ip + ",domainsPath=" + domainsPath);
                String leveldbConfig = domainsPath + File.separator + "package" + File.separator + "config" + File.separator +"leveldb.conf";
                RemoteFileUtil.writeToFile(leveldbConfig, "leveldbAlone=" + leveldbAlone, machineId);
            }
            writeLog("weaver-im", "","节点ip="+ip +"，配置处理完成");
        }
        return true;
    }



    /**
     * 使用本地配置且useSecret=1时，将weaver-im.properties中的weaver.im.e10.use.register置为0并推送到E10下边
     * @return
     */
    public boolean updateImUseRegister() {
        // With local configuration and ImUtil.useSecret only, fetches weaver-im.properties from
        // Nacos into NACOS_FILE_PATH/updateImUseRegister, with that literal passed as the task
        // folder. It sets weaver.im.e10.use.register to 0 in the target copy and pushes it into
        // the config-center folder of every "E10" node of the first successful task. The first
        // failed push returns false, and any exception returns false without logging.
        try {
            if (!weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig()) {
                writeLog("weaver-im", "", "未使用本地配置，无需处理ImUseRegister");
                return true;
            }

            boolean useSecret = ImUtil.useSecret();
            if (!useSecret) {
                writeLog("weaver-im", "", "useSecret=0，无需处理");
                return true;
            }
            boolean updateImUseRegister = getPropByTid("updateImUseRegister", "weaver-im.properties");
            if (!updateImUseRegister) {
                return false;
            }

            String targetPath = InstallConstant.NACOS_FILE_PATH + "updateImUseRegister" + File.separator + "target" + File.separator +  "weaver-im.properties";
            // Only the target copy is edited; the source copy stays as downloaded.
            PropUtil.putSafeProperties(targetPath, "weaver.im.e10.use.register", "0");

            //获取成功任务的taskId
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            //推送到E10下边
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", successTaskId);
            // Pushes stop at the first failure, leaving later nodes with their old file.
            for (Map<String, Object> map : maps) {
                String machineId = (String) map.get("machineId");
                String installPath = (String) map.get("installPath");
                String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                propPath = propPath.replace("/", File.separator);
                boolean b = NacosUtil.pushLocalConfig(machineId,targetPath,propPath);
                if (!b) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Downloads dataId from Nacos into NACOS_FILE_PATH/<taskId>/source/ and copies it,
     * overwriting, to the matching target folder. It returns false on a failed download, an
     * exception or a null copy result. taskId is used only as a folder name.
     */
    private boolean getPropByTid(String taskId, String dataId) {
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator;
        String propPath = source +dataId;
        try {
            writeLog("weaver-im", "","开始获取" + dataId);
            boolean propFile = NacosUtil.getPropFile(dataId, source);
            writeLog("weaver-im", "", dataId + "获取结果："+ propFile);
            if (!propFile) {
                return false;
            }
        } catch (Exception e) {
            writeErrorLog("weaver-im","获取配置发生异常，path=" + propPath +",原因：",e);
            return false;
        }
        //复制
        String targetPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        // Hutool copy with overwrite on, so a stale target from an earlier run is replaced.
        File copy = FileUtil.copy(propPath, targetPath, true);
        if (copy == null) {
            writeLog("weaver-im", "", "source文件复制失败");
            return false;
        }
        return true;
    }

    /**
     * 获取im的token，并更新到im和leveldb节点中token为空的weaver-im-base.properties
     * @return
     */
    public boolean updateToken() {
        // Fills WEAVER_IM_CENTER_TOKEN into weaver-im-base.properties of the successful task's im
        // and leveldb nodes whose current token is blank; files that already have a token are left
        // alone. It first requires weaver.im.e10.use.register in Nacos' weaver-im.properties to be
        // "0", and returns false otherwise.
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        //处理本地配置：若useRegister!=0，不处理，使用原先的配置
        String useRegister = NacosUtil.getSingleConfigByDataId("weaver-im.properties", "weaver.im.e10.use.register");
        if (!"0".equals(useRegister)){
            writeLog("weaver-im", "", "useRegister!=0,不做token更新");
            return false;
        }
        // getToken runs before the configuration check, so a token lookup error escapes as an
        // unchecked exception even when the method would otherwise return true.
        String token = getToken(taskId);
        //不使用本地配置直接return
        if (!weaver.monitor.rule.common.ui.services.NacosService.useLocalConfig(taskId)) {
            // With Nacos rather than local configuration, nothing is written.
            writeLog("weaver-im", "", "不使用本地配置，无需处理");
            return true;
        }

        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到IM的相关信息，taskId=" + taskId);
            return false;
        }
        List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im-leveldb", taskId);
        if (ObjectUtils.isNotEmpty(leveldbMaps)) {
            maps.addAll(leveldbMaps);
        }

        Map<String, Object> propMap = new HashMap<>();
        propMap.put("WEAVER_IM_CENTER_TOKEN", token);
        boolean finalResult = true;
        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machineId");
            String installPath = (String) map.get("installPath");
            String serverName = (String)map.get("serverName");
            // Uses the same leveldb path derivation as createBaseConfig.
            if ("weaver-im-leveldb".equals(serverName)) {
                //leveldb需要变更安装路径
                if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith("weaver-im-leveldb" + File.separator)) {
                    installPath = new File(installPath).getParentFile().getAbsolutePath();
                }
                if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith("weaver-im-leveldb-install/")) {
                    installPath = installPath + File.separator + "weaver-im";
                }
            }
            String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-base.properties";
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (ObjectUtils.isEmpty(machineInfoById)) {
                writeLog("weaver-im", "", "machineId=" + machineId + "未查到相关服务器信息");
                return false;
            }
            try {

                // Nodes without a base file are skipped rather than given one.
                boolean exists = RemoteFileUtil.existsForMachineId(configPath, machineId);
                if (!exists) {
                    writeLog("weaver-im", "", configPath + "不存在，无需处理");
                    continue;
                }

                //若原先存在token则不处理
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                boolean result = true;
                if (masterMonitor) {
                    // A blank or missing current token is the only case that leads to a write.
                    String oldToken = PropUtil.getProperties(configPath, "WEAVER_IM_CENTER_TOKEN");
                    if (StringUtils.isNotBlank(oldToken)) {
                        writeLog("weaver-im", "", "im的token=******,不为空，无需处理");
                        continue;
                    }
                    result = PropUtil.putSafeObjectProperties(configPath, propMap);
                } else {
                    String oldToken = RemoteFileUtil.getPropValue(configPath, "WEAVER_IM_CENTER_TOKEN", machineInfoById.getIp());
                    if (StringUtils.isNotBlank(oldToken)) {
                        writeLog("weaver-im", "", "ip=" + machineInfoById.getIp()+",im的token=******,不为空，无需处理");
                        continue;
                    }
                    result = RemoteFileUtil.updatePropFileObject(configPath, propMap, machineInfoById.getIp());
                }
                if (!result) {
                    writeLog("weaver-im", "", "weaver-im-base.properties文件更新token失败");
                    finalResult = false;
                }
            } catch (Exception e) {
                writeErrorLog("weaver-im","weaver-im-base.properties文件更新token发生异常，原因：",e);
                return false;
            }
        }
        return finalResult;
    }


    /**
     * 若为windows环境且E10下不存在deploy文件，则生成deploy配置
     * @return
     */
    public boolean addDeployFile() {
        // Windows only. For each "E10" node of the successful task that lacks
        // weaver-emonitor-deployment.properties in its config-center folder, it calls
        // InstallBaseService.updateDeploymentConfig for the whole task, and a non-null response
        // returns false.
        if (!isWindows()) {
            return true;
        }
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        // An empty node list returns false, unlike most steps here, which treat missing records as
        // nothing to do.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            writeLog("weaver-im", "", "没有查到E10的相关信息，taskId=" + taskId);
            return false;
        }

        //判断deploy文件是否已存在
        String depolyFile = "weaver-emonitor-deployment.properties";
        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machineId");
            String installPath = (String) map.get("installPath");
            String deployPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + depolyFile;
            boolean exists = RemoteFileUtil.existsForMachineId(deployPath, machineId);
            if (exists) {
                continue;
            }
            //生成deploy配置
            InstallBaseService installBaseService = new InstallBaseService();
           // The call takes only the task id, so with several nodes missing the file it runs once
           // per such node.
           JsonResponse jsonResponse =  installBaseService.updateDeploymentConfig(taskId);
            if (jsonResponse != null) {
                return false;
            }
        }
        return true;
    }


}
