/*
 * Installs ebuilder runtime services as separately deployed groups on top of an existing install,
 * as one task-driven sequence. autoInstall first renames each ebuilder runtime server record to
 * the name in its detail row and re-registers its service entry, then creates the JDK and writes
 * the grouped configuration. It then hands database init, install, version update, start and image
 * building to InstallMicroService and InstallContainerService, and stops at the first step that
 * reports a failure. Configuration files are staged under PACKAGE_PATH/nacos/<taskId> in source,
 * change and target folders, and are pushed to Nacos unless the install config sets nacos.push to
 * 0. After success, the task's records are moved to the ID from getSuccessTaskId and the task's
 * own rows are deleted.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.PropUtil;

/**
 * Uses the inherited logging, response, step-skip, user/password and pushConfig helpers of
 * InstallBaseService.
 */
public class InstallEbuilderNewService extends InstallBaseService {

    /**
     * Returns the first failure response a step produces, or successed(true) once every step and
     * the task-ID cleanup have run. Any exception, checked or not, is logged and turned into a
     * generic failed response. The rename runs before config generation so that the renamed server
     * records and the re-saved service entries exist when updateEBConfig looks them up by the same
     * detail server name.
     */
    public JsonResponse autoInstall(String taskId) {
        try {
            writeLog("开始安装eb服务");

            // 更新eb服务服务名
            if (!updateEbMicroServerName(taskId)) {
                writeLog("updateEbMicroServerName处理失败");
                return failed("更新eb服务名失败");
            }
            // 创建jdk版本
            JsonResponse jdkByTid = createJdkByTid(taskId);
            // createJdkByTid signals success with null, so any non-null response is already a
            // failure and is passed back unchanged.
            if (jdkByTid != null) {
                return jdkByTid;
            }

            boolean b = updateEBConfig(taskId);
            if (!b) {
                writeLog("updateEBConfig处理失败");
                return failed("配置处理失败");
            }
            InstallMicroService installMicroService = new InstallMicroService();
            // The InstallMicroService steps follow the same null-means-success rule and must run
            // in this order: database, install, version record, start.
            JsonResponse initDBResult = installMicroService.incrementInitDB(taskId);
            if (initDBResult!= null) {
                return initDBResult;
            }
            JsonResponse microResult = installMicroService.incrementInstallMicroServer(taskId);
            if (microResult!= null) {
                return microResult;
            }
            JsonResponse VersionResult = installMicroService.updateInstallVersion(taskId);
            if (VersionResult != null) {
                // Only the version step also sends an install message before returning its
                // failure.
                SendInstallMsg.sendInstallMsg("EC10补充安装 [-/-] 更新服务版本信息失败");
                return VersionResult;
            }
            JsonResponse jsonResponse = installMicroService.incrementStartServer(taskId);
            if (jsonResponse!= null) {
                return jsonResponse;
            }
            JsonResponse imagesResult = new InstallContainerService().makingImages(taskId);
            // Unlike the earlier steps, a non-null response here is only a failure when it is not
            // successful, so a successful image response lets the install continue.
            if (imagesResult != null && !imagesResult.isSuccess()) {
                return imagesResult;
            }

            // The records are re-pointed to the newest task ID before the current task row is
            // deleted, so machine and SQL log data survive under successTaskId.
            writeLog("安装完成，进行数据处理");
            // 查找最新的任务ID
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // 更新服务器管理信息中的taskid为最新的任务id
            ServerMachineManager.getInstance().updateTaskId(taskId, successTaskId);
            // 更新日志中的task_id
            SqlFileLogInfoManager.getInstance().updateTaskId(taskId, successTaskId);
            // 删除该taskid对应的任务信息
            ServerInstallTaskManager.getInstance().deleteTask(taskId);
            // 删除中间表的数据
            MicroServerManager.getInstance().deleteMicroServerByTid(taskId);

            writeLog("数据处理完成");
        } catch (Exception e) {
            // Any exception thrown at any step lands here. Steps that already completed are not
            // rolled back.
            writeErrorLog("补充安装eb服务发生异常，原因：", e);
            return failed("补充安装eb服务发生异常");
        }
        writeLog("eb服务安装完成");
        return successed(true);
    }


    /**
     * Pulls the group part out of an ebuilder runtime service name with a non-greedy match. For
     * example, "weaver-ebuilder-runtime-crm-service" gives "crm". The plain
     * "weaver-ebuilder-runtime-service" has nothing between the prefix and "-service", so it gives
     * "".
     */
    public String getGroup(String input) {
        Pattern pattern = Pattern.compile("weaver-ebuilder-runtime-(.+?)-service");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Writes serverName as spring.application.name into
     * installPath/webapps/ROOT/WEB-INF/classes/application.properties and reads it back to verify.
     * It returns true without touching anything when the task does not install eb. It returns
     * false when the file is missing or the value read back differs.
     */
    public boolean updateEBServiceName(String serverName, String installPath, String machineId, String taskId) {
        if (!isInstallEb(taskId)) {
            return true;
        }

        // 获取是否是主机
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // 根据机器ID获取机器信息
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        // 获取机器IP
        String ip = machineInfoById.getIp();
        String applicationPath = installPath + "/webapps/ROOT/WEB-INF/classes/application.properties";
        writeLog("ebuilder", "", "开始处理独立eb的服务名，serverName=" + serverName + ",installPath=" + installPath + ",ip=" + ip);
        // The existence check goes through the machine ID for both master and slave machines,
        // before the write path is chosen.
        boolean exists = RemoteFileUtil.existsForMachineId(applicationPath, machineId);
        if (!exists) {
            writeLog("ebuilder", "", "applicationPath=" + applicationPath + ",ip=" + ip + ",不存在，更新服务名失败");
            return false;
        }
        // On the master the file is edited through local PropUtil calls; on other machines it is
        // edited and read remotely by IP.
        if (masterMonitor) {
            // 主机
            PropUtil.putSafeProperties(applicationPath, "spring.application.name", serverName);
            String name = PropUtil.getProperties(applicationPath, "spring.application.name");
            if (!serverName.equals(name)) {
                return false;
            }
        } else {
            // 从机
            RemoteFileUtil.updatePropFile(applicationPath, "spring.application.name", serverName, ip);
            // The remote read-back is the only proof that the remote update took effect.
            String name = RemoteFileUtil.getPropValue(applicationPath, "spring.application.name", ip);
            if (!serverName.equals(name)) {
                return false;
            }
        }
        writeLog("ebuilder", "", "服务名处理完成");
        return true;
    }

    /**
     * Handles one server per ebuilder group. For each, it builds datasource entries plus three
     * fixed entries, writes them to the change and target files, and pushes target to Nacos. It
     * then rebuilds the shared publish file and turns on sync. The step is marked successful only
     * at the very end, so a failure anywhere makes a rerun repeat the whole step, and files
     * already written or pushed stay in place.
     */
    public boolean updateEBConfig(String taskId) {
        // 检查步骤是否执行过
        boolean updateEBConfig = checkSkip("updateEBConfig", taskId);
        if (updateEBConfig) {
            return true;
        }

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        Map<String, Object> groupMap = new HashMap<>();
        // 第一步： 处理propertis文件 ，组装weaver-publish-runtime-api.properties文件
        for (Map<String, Object> map : serverMachineList) {

            String id = (String) map.get("id");
            MicroServerDetail detail = detailService.selectByServerId(id);
            if (detail == null) {
                // 不需要处理的微服会查不到数据
                continue;
            }
            String groupName = detail.getGroupName();
            // Detail rows with group "0" are not tied to an ebuilder group.
            if ("0".equals(groupName)) {
                // 未关联eb组，无需处理
                continue;
            }
            // Only the first server seen for a group is processed. Later servers of the same group
            // get no files, no push and no entry in groupMap.
            Object groupObj = groupMap.get(groupName);
            if (groupObj != null) {
                continue;
            }
            String dbId = (String) map.get("db_id");
            Map<String, Object> propMap = new HashMap<>();
            // 第一步，配置数据库相关
            setDBProp(detail.getDataId(), dbId, detail.getMainDb(), taskId, propMap);
            // setDBProp leaves the map empty when the connection info is missing, and this aborts
            // the whole step.
            if (ObjectUtils.isEmpty(propMap)) {
                writeLog("nacos_push", "", "数据库相关信息没有获取到");
                return false;
            }
            // These values are stored as literal ${...} text. They are not expanded here.
            propMap.put("file.storage.host", "${weaver.dataMap[primary.domain]}");
            propMap.put("weaver.batch.module", "${spring.application.name}");
            propMap.put("weaver.publishkit.groupModule", groupName);
            // For example, taskId t1 and data id a.properties give nacos/t1/change/a.properties
            // and nacos/t1/target/a.properties under PACKAGE_PATH.
            String nacosPath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId;
            String changePath = nacosPath + File.separator + "change" + File.separator + detail.getDataId();
            String targetPath = nacosPath + File.separator + "target" + File.separator + detail.getDataId();
            // 第二步，如果不需为子微服对应的配置文件增加额外配置信息。
            Map<String, Object> microMap = MicroServerManager.getInstance().queryAllMicroByServerName(detail.getServerName());
            Integer isMerge = (Integer) microMap.get("is_merge");
            // When is_merge is missing or 0, the parent service's data file under ECOLOGY_SERVICE
            // seeds both the source copy and the target. The entries below are then merged into
            // that copy. When is_merge is set, nothing is copied and the entries go to the target
            // path as it stands.
            if (isMerge == null || isMerge == 0) {
                //写入source目录
                try {
                    Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(detail.getServerNameParent());
                    String dataId = (String) micro.get("data_id");
                    String sourcePath = nacosPath + File.separator + "source" + File.separator + detail.getDataId();
                    String sourceFilePath = InstallConstant.ECOLOGY_SERVICE + dataId;
                    FileUtils.copyFile(new File(sourceFilePath), new File(sourcePath));
                    // 将目录源文件也copy到targetPath
                    FileUtils.copyFile(new File(sourceFilePath), new File(targetPath));
                } catch (Exception e) {
                    writeErrorLog("复制文件异常，原因：", e);
                    return false;
                }
            }
            // Change and target receive the same entries, and only target is pushed.
            PropUtil.putSafeObjectProperties(changePath, propMap);
            PropUtil.putSafeObjectProperties(targetPath, propMap);
            // 第三步，收集数据
            propMap.put("serviceName", detail.getServerName());
            groupMap.put(groupName, propMap);

            // Setting nacos.push to 0 skips only the push. The group is still collected, and the
            // publish and sync steps still run.
            String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
            if (StringUtils.isNotBlank(push) && "0".equals(push)) {
                LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
                continue;
            }
            // 第四步，推送nacos
            boolean result = NacosUtil.pushConfig("DEFAULT_GROUP", detail.getDataId(), targetPath);
            if (!result) {
                LogUtil.writeLog("nacos_push", "", "文件路径：" + targetPath + "推送失败");
                return result;
            }
        }
        // 第二步，组装weaver-publish-runtime-api.properties文件
        boolean b = updatePublishConfig(groupMap, taskId);
        if (!b) {
            writeLog("weaver-publish-runtime-api.properties文件处理失败");
            return false;
        }

        // 第三步，配置开启同步
        boolean updataSync = updateSyncConfig(taskId);
        if (!updataSync) {
            writeLog("updateSyncConfig处理失败");
            return false;
        }
        updateSuccessStep("updateEBConfig", taskId);
        return true;
    }

    /**
     * Fetches the current weaver-publish-runtime-api.properties from Nacos into the source folder
     * and rebuilds its lines. It then appends one groupList block per new group, writes the result
     * to the target folder, and pushes it unless nacos.push is 0. It returns false on a fetch,
     * write or push failure.
     */
    public boolean updatePublishConfig(Map<String, Object> groupMap, String taskId) {
        List<String> propList = new ArrayList<>();
        String dataId = "weaver-publish-runtime-api.properties";
        // 第一步，初始化变量
        String source = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "source" + File.separator;
        // 第二步，从nacos获取weaver-publish-runtime-api.properties文件
        try {
            NacosUtil.getPropFile(dataId, source);
        } catch (Exception e) {
            writeErrorLog("获取配置异常，原因：", e);
            return false;
        }
        String sourcePath = source + File.separator + dataId;
        File sourceFile = new File(sourcePath);
        // If the fetch left no file, a fresh file is started with header comments and the new
        // group list.
        if (sourceFile.exists()) {
            // 追加数据
           List<String> lineContend = FileUtil.getLineContend(sourceFile, "utf-8");
           for (String s : lineContend) {
               if (s.contains("weaver.publishkit.groupModules")){
                   String properties = PropUtil.getProperties(sourcePath,"weaver.publishkit.groupModules");
                   // Existing and new group names are merged and deduplicated. For example,
                   // "crm,project" plus keys {crm, ebapps} gives "crm,project,crm,ebapps", which
                   // reduces to {crm, project, ebapps}.
                   String groups = properties + "," + String.join(",",groupMap.keySet());
                   String[] split = groups.split(",");
                   Set<String> groupSet = new HashSet<>();
                   for (String group : split) {
                       groupSet.add(group);
                   }
                   // A HashSet is used, so the joined order is not predictable.
                   propList.add("weaver.publishkit.groupModules=" + String.join(",",groupSet));
                   continue;
               }
               propList.add(s);
           }
            propList.add("");
        } else {
            //配置当前系统中所有的独立部署分组
            propList.add("# 1. 当前系统中所有的独立部署分组，多个以逗号隔开，比如crm,project,fna");
            propList.add("weaver.publishkit.groupModules=" + String.join(",",groupMap.keySet()));
            propList.add("");
            propList.add("# 2. 分组列表信息，每个分组有一个uuid的唯一Key，需要写入如下信息");
        }

        for (String groupName : groupMap.keySet()) {
            Map<String, Object> propMap = (Map<String, Object>) groupMap.get(groupName);
            // 服务名
            String serviceName = (String) propMap.get("serviceName");
            // The skip is a substring test over every line collected so far, comment lines
            // included. So a group is not re-added when its service name already appears anywhere
            // in the text.
            if (String.join(",", propList).contains(serviceName)) {
                continue;
            }
            // 新增分组
            String id = UUID.randomUUID().toString();
            // 日期
            String createTime = DateUtil.format(new Date(), "yyyy/MM/dd");
            propList.add("weaver.publishkit.groupList[" + id + "].createTime=" + createTime);
            // 服务名
            propList.add("# 当前分组含有哪些服务的运行功能");
            // Every group lists the same eight ebuilder service names.
            propList.add("weaver.publishkit.groupList[" + id + "].serverName=weaver-ebuilder-designer-service,weaver-ebuilder-coms-service,weaver-ebuilder-page-service,weaver-ebuilder-flow-service,weaver-edcreport-service,weaver-ebuilder-app-service,weaver-ebuilder-task-service,weaver-ebuilder-form-runtime-service");
            // 独立部署分组名分组
            propList.add("# 独立部署分组名");
            propList.add("weaver.publishkit.groupList[" + id + "].groupModule=" + groupName);
            // 实际部署的服务名
            propList.add("# 实际部署的服务名，比如weaver-ebuilder-runtime-crm-service");
            propList.add("weaver.publishkit.groupList[" + id + "].realServiceName=" + serviceName);
            // DB信息用户名
            propList.add("# DB信息用户名");
            // The username, driver, password and URL come from the datasource entries that
            // setDBProp put in the group's map.
            propList.add("weaver.publishkit.groupList[" + id + "].username=" + propMap.get("spring.datasource.username"));
            // DB 驱动名称
            propList.add("# DB信息驱动名称");
            propList.add("weaver.publishkit.groupList[" + id + "].driver-class-name=" + propMap.get("spring.datasource.driver-class-name"));
            // DB 密码
            propList.add("# DB密码");
            propList.add("weaver.publishkit.groupList[" + id + "].password=" + propMap.get("spring.datasource.password"));
            // DB url链接
            propList.add("# DB的url链接");
            propList.add("weaver.publishkit.groupList[" + id + "].url=" + propMap.get("spring.datasource.url"));
            propList.add("");
        }
        // The file is always written to the target folder, even when the push below is skipped.
        String targetPath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "target" + File.separator;
        try {
            FileUtil.writeToFile(targetPath + dataId, propList);
        } catch (IOException e) {
            writeErrorLog("写入文件" + targetPath + dataId + "发生异常，原因：", e);
            return false;
        }
        String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
        if (StringUtils.isNotBlank(push) && "0".equals(push)) {
            LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
            return true;
        }
        boolean result = NacosUtil.pushConfig("DEFAULT_GROUP", dataId, targetPath + dataId);
        if (!result) {
            LogUtil.writeLog("nacos_push", "", "文件路径：" + targetPath + dataId + "推送失败");
            return result;
        }
        return true;
    }

    /**
     * Sets weaver.sync.common.enable=true for five fixed ebuilder data IDs through the inherited
     * pushConfig. It stops at the first failure, and the pushes that already succeeded are kept.
     */
    public boolean updateSyncConfig(String taskId) {
        // 1.初始化 dataId数组
        String[] props = {
            "weaver-ebuilder-app-service.properties",
            "weaver-ebuilder-designer-service.properties",
            "weaver-ebuilder-page-service.properties",
            "weaver-ebuilder-coms-service.properties",
            "weaver-edcreport-service.properties"
        };
        // The nacos/<taskId>/ base folder is passed to pushConfig, which works out where each data
        // ID's file goes.
        String path = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator;
        // 2. 循环推送
        for (int i = 0; i < props.length; i++) {
            String dataId = props[i];
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("weaver.sync.common.enable", 	"true");
            boolean b = pushConfig(path, dataId, propMap);
            if (!b) {
                writeLog("【updateSyncConfig】dataId=" + dataId + "处理失败");
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the connection by dbId and fills five spring.datasource entries for database
     * dbName. It returns false and leaves propMap unchanged when no connection info is found.
     * updateEBConfig detects that case by the empty map.
     */
    public boolean setDBProp(String dataId, String dbId, String dbName, String taskId, Map<String,Object> propMap) {
        // 获取连接信息
        Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
        if (connInfoById != null && connInfoById.size() !=0) {
            String ip = (String) connInfoById.get("ip");
            Integer port = (Integer) connInfoById.get("port");
            String driver = (String) connInfoById.get("driver");
            String dbType = (String) connInfoById.get("db_type");
            String dbInstance = (String) connInfoById.get("db_instance");
            // DBTypeEnum builds the URL, driver and type label from the database type, host, port,
            // database name and instance.
            Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(dbType, ip, String.valueOf(port), dbName, dbInstance);
            propMap.put("spring.datasource.dbType", urlAndDriver.get("dbtype"));
            propMap.put("spring.datasource.url", urlAndDriver.get("url"));
            propMap.put("spring.datasource.driver-class-name",urlAndDriver.get("driver"));
            // The username comes from getUserName with the flag set to true. The password is
            // looked up by database name and task.
            propMap.put("spring.datasource.username", getUserName(dbName, taskId, dbType, true));
            propMap.put("spring.datasource.password", getPassWordByDB(dbName, taskId));
        } else {
            LogUtil.writeLog("db_util", "", "dataId=" + dataId +",dbId="+ dbId +",没有获取到连接信息");
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the ebuilder runtime detail rows from scratch. Groups are named by list position:
     * index 0 gets "ebapps" and index 2 gets "ebapps2". Because of this, the names depend on the
     * order the query returns.
     */
    public void updateEbMicroDetail(String taskId) {
        if (!isInstallEb(taskId)) {
            return;
        }
        // 将已经存在的数据删除，后面重新生成
        deleteMicroDetail("weaver-ebuilder-runtime-service", taskId);
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-ebuilder-runtime-service");
        for (int i = 0; i < mapList.size(); i++) {
            String groupName = "ebapps";
            if (i>0) {
                groupName = groupName + i;
            }
            Map<String, Object> map = mapList.get(i);
            // For example, group ebapps1 gives weaver-ebuilder-runtime-ebapps1-service.
            String subServiceName = "weaver-ebuilder-runtime-service".replace("runtime", "runtime-" + groupName);
            saveMicroDetail((String) map.get("id"),"weaver-ebuilder-runtime-service", subServiceName, groupName, taskId);
        }
    }

    /**
     * Renames each ebuilder runtime server record of the task to its detail server name, then
     * replaces its service entry with one built for a separately deployed ebuilder service. It
     * returns false as soon as a record has no detail row. Records renamed before that point stay
     * renamed.
     */
    public boolean updateEbMicroServerName(String taskId) {
        // 第一步，重置系统中的eb服务为非独立的
        MicroServerManager.getInstance().updateEBAlone();
        // 第二步，获取eb服务
        List<Map<String,Object>> serverMachineList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId,"E10_MICRO","weaver-ebuilder-runtime-service");
        // A task without ebuilder runtime servers counts as success, so the install continues.
        if (ObjectUtils.isEmpty(serverMachineList)) {
            writeLog("taskId=" + taskId + "没有查到eb服务信息");
            return true;
        }
        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        // 第三步，循环处理每一条eb服务
        for (Map<String, Object> map : serverMachineList) {
            String id = (String) map.get("id");
            MicroServerDetail detail = detailService.selectByServerId(id);
            if (ObjectUtils.isEmpty(detail)) {
                writeLog("id=" + id + "，在micro_server_detail中未查到数据，阻断安装");
                return false;
            }
            // This name, for example weaver-ebuilder-runtime-ebapps-service, becomes the server,
            // project, package and data-ID base.
            String newName = detail.getServerName();
            // 更新服务名
            ServerMachineManager.getInstance().updateServerName(id, newName);
            // 删除原来逻辑生成的服务配置信息
            MicroServerManager.getInstance().deleteByServicName(taskId, newName);
            // 生成并保存新的服务配置信息
            ServerRelation serverRelation = new ServerRelation();
            serverRelation.setTaskId(taskId);
            serverRelation.setServerName(newName);
            serverRelation.setProjectName(newName);
            serverRelation.setPackageName(newName+".war");
            serverRelation.setModuleName("");
            serverRelation.setChineseName("");
            // Each service gets a fixed 4096 initial heap value, its detail's main database as the
            // only main DB, and all-in-one flags "Y" and "N".
            serverRelation.setInitXmx(4096L);
            serverRelation.setDesc("");
            serverRelation.setIsEBAlone("1");
            List<String> dbs = new ArrayList<>();
            dbs.add(detail.getMainDb());
            serverRelation.setMainDBName(dbs);
            serverRelation.setIfAllinone("Y");
            serverRelation.setAllinoneInstallationMode("N");
            serverRelation.setFrontModule(new ArrayList<>());
            List<String> dataIds = new ArrayList<>();
            dataIds.add(newName + ".properties");
            serverRelation.setDataId(dataIds);
            serverRelation.setRelianceOnOptionalServices(new ArrayList<>());
            MicroServerManager.getInstance().saveMicroServer(serverRelation, 0);

            // 更新EB字段
            MicroServerManager.getInstance().updateEB(newName);
        }
        return true;
    }

}
