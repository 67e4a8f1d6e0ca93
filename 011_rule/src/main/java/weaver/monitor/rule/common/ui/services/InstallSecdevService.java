/*
 * Installs extra extension ("secondev") instances of weaver-secondev-service next to the one
 * already installed, all driven by a task id. autoInstall runs a fixed chain of steps: it rebuilds
 * a war from the installed base service and registers the renamed instances. It then writes
 * weaver.properties, gateway-route and per-group property files under the package "nacos/<taskId>"
 * folder, installs and starts the instances through InstallMicroService, and updates local config
 * copies, JVM discovery addresses, an ecode system-table row, nginx files and md5 manifests. Each
 * step returns null to continue, or a failure response (or false) that ends the chain at once.
 * Per-instance server names, group names and data ids come from MicroServerDetail rows looked up
 * by task id or server-machine id. Most file steps branch on whether the target machine is the
 * master monitor, which uses local file access, or a remote machine reached through RemoteFileUtil
 * and HttpClient.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.WinRegUtil;
import weaver.monitor.util.PropUtil;

/**
 * 二开扩展服务的安装
 */
public class InstallSecdevService extends InstallBaseService{
    /**
     * 主方法----扩展二开项目
     *
     * @return
     */
    public JsonResponse autoInstall(String taskId) {
        //判断当前部署模式
        try {
            //获取weaver-secondev-service.war包----和container安装且增量安装共用
            JsonResponse secondevWar = getSecondevWar();
            // The war rebuild runs before the container check, so both the container path and the
            // full path need the base service's installed files. A non-null result is already a
            // failure response and is handed straight back.
            if (secondevWar != null) {
                return secondevWar;
            }
            //如果为container模式，只需要把配置和ecode同步信息处理就行
            writeLog("开始安装二开扩展服务");
            // Container mode ends here through its own short path, which skips registration, the
            // JDK link, config files, install, JVM options, nginx, md5 and start.
            if (ServiceUtil.isContainer()) {
                return installContainerSecondev(taskId);
            }

            //更新微服务登记表
            boolean updated = updateSecdevMicroServerName(taskId);
            // updateSecdevMicroServerName returns true when the task has no secondev rows, so a
            // task with nothing to rename still passes this check.
            if (!updated) {
                writeLog("更新扩展二开服务的microserver信息失败");
                return failed("更新扩展二开服务的microserver信息失败");
            }

            //生成jdk软连接----特殊处理
            JsonResponse jdkByTid = createJdkByTid(taskId);
            if (jdkByTid != null) {
                return jdkByTid;
            }
            //3、更新配置文件
            boolean updateConfig = updateConfig(taskId);
            if (!updateConfig) {
                writeLog("updateSecdevConfig处理失败");
                return failed("配置处理失败");
            }
            // The same InstallMicroService instance is used for the incremental install in step 4
            // and for starting the instances in step 11.
            InstallMicroService installMicroService = new InstallMicroService();
            //4、增量安装微服务
            JsonResponse jsonResponse = installMicroService.incrementInstallMicroServer(taskId);
            if (jsonResponse != null) {
                return jsonResponse;
            }
            //5、更新二开本地配置
            JsonResponse jsonResponse1 = pushSecondevLocalConfig(taskId);
            // pushSecondevLocalConfig returns null straight away when a config center is in use,
            // so this step only changes files under local config.
            if (jsonResponse1 != null) {
                return jsonResponse1;
            }
            //6、更新二开jvm参数----非acs模式
            JsonResponse updateJvmOptions = updateJvmOptions(taskId);
            // updateJvmOptions returns null for deployments that are not standalone, so the
            // discovery address is only edited here in standalone mode.
            if (updateJvmOptions != null) {
                return updateJvmOptions;
            }
            //7、更新 ecode 系统表
            JsonResponse updateEcodeSystemConfig = updateEcodeSystemConfig(taskId);
            if (updateEcodeSystemConfig != null) {
                return updateEcodeSystemConfig;
            }
            //8、更新nginx配置
            JsonResponse updateSecdevNginxConfig = updateSecdevNginxConfig(taskId);
            if (updateSecdevNginxConfig != null) {
                return updateSecdevNginxConfig;
            }
            //9、生成MD5
            JsonResponse md5New = createMD5New(taskId);
            // createMD5New copies the md5 manifest under the last successful task id, before
            // afterInstall and before any instance is started.
            if (md5New != null) {
                return md5New;
            }
            //10、安装完成后，数据处理
            JsonResponse afterInstall = afterInstall(taskId);
            if (afterInstall != null) {
                return afterInstall;
            }

            //11、启动实例
            JsonResponse jsonResponse2 = installMicroService.incrementStartServer(taskId);
            if (jsonResponse2 != null) {
                return jsonResponse2;
            }
            //更新档案，把上次安装成功的档案删除
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // These bookkeeping calls run only after every step above returned null. Each
            // updateTaskId call receives this task id and the last successful task id. After them,
            // this task's record and its microservice registrations are deleted.
            ServerMachineManager.getInstance().updateTaskId(taskId, successTaskId);
            SqlFileLogInfoManager.getInstance().updateTaskId(taskId, successTaskId);
            ServerInstallTaskManager.getInstance().deleteTask(taskId);
            MicroServerManager.getInstance().deleteMicroServerByTid(taskId);
        } catch (Exception e) {
            // Any exception from any step, including runtime errors inside helpers, becomes one
            // generic failure response. Steps that already finished are not undone here.
            writeErrorLog("扩展二开服务发生异常，原因：", e);
            return failed("扩展二开服务发生异常");
        }
        //安装结束
        writeLog("扩展二开服务安装完成");
        return successed(true);
    }

    /**
     * Renames each weaver-secondev-service row of type E10_MICRO in the task to the server name in
     * its MicroServerDetail, then replaces that name's microservice registration. The first row
     * without a detail stops the loop with false, and rows handled before it stay renamed. For
     * example, a detail name of "weaver-secondev-extend-service" gives a package
     * "weaver-secondev-extend-service.war" and a data id
     * "weaver-secondev-extend-service.properties".
     */
    public boolean updateSecdevMicroServerName(String taskId){
        //更新所有的独立二开服务
        MicroServerManager.getInstance().updateSecondevAlone();
        //获取当前安装的二开服务信息
        List<Map<String,Object>> serverMachineList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId,
                "E10_MICRO", "weaver-secondev-service");
        // An empty result means there is nothing to rename, and it is treated as success rather
        // than failure.
        if(ObjectUtils.isEmpty(serverMachineList)){
            writeLog("taskId="+taskId+"没有查到二开服务信息");
            return true;
        }
        MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
        for(Map<String,Object> map:serverMachineList){
            String id = (String) map.get("id");
            // The detail is found by the server-machine row id, not by name, so each row must
            // already have its own detail saved.
            MicroServerDetail microServerDetail = microServerDetailService.selectByServerId(id);
            if(ObjectUtils.isEmpty(microServerDetail)){
                writeLog("id="+id+"，在micro_server_detail中未查到数据，阻断安装");
                return false;
            }
            //更新新名称
            String newName = microServerDetail.getServerName();
            // The server-machine row takes the new name before registration, so later lookups by
            // server name see the extension name.
            ServerMachineManager.getInstance().updateServerName(id,newName);
            //删除旧的登记信息
            MicroServerManager.getInstance().deleteByServicName(taskId,newName);
            //插入一条新的登记信息
            ServerRelation relation = new ServerRelation();
            // deleteByServicName runs just before this save with the same task and name, which
            // leaves one registration per name for the task when the step runs again.
            relation.setTaskId(taskId);//任务id
            relation.setServerName(newName);//服务名称
            relation.setProjectName(newName);//项目名称
            relation.setPackageName(newName+".war");//war包名称
            relation.setModuleName("");
            relation.setChineseName("");
            // The initial heap is set to 4096 for every extension instance, whatever the machine.
            relation.setInitXmx(4096L);//设置初始内存
            relation.setDesc("");//设置描述信息
            relation.setIsEBAlone("1");
            // The main database list holds only the detail's single main database.
            List<String> mainDb = new ArrayList<>();
            mainDb.add(microServerDetail.getMainDb());
            relation.setMainDBName(mainDb);
            relation.setIfAllinone("Y");
            relation.setAllinoneInstallationMode("N");//合服模式，默认不需要添加
            relation.setFrontModule(new ArrayList<>());
            List<String> dataId = new ArrayList<>();
            // The data id is the new server name plus ".properties", one config file per extension
            // instance.
            dataId.add(newName+".properties");
            relation.setDataId(dataId);
            relation.setRelianceOnOptionalServices(new ArrayList<>());
            MicroServerManager.getInstance().saveMicroServer(relation,0);
            // updateEB is called once per renamed instance, after its registration has been saved.
            MicroServerManager.getInstance().updateEB(newName);
        }
        return true;
    }

    /**
     * 容器化下的二开安装
     * @param taskId
     * @return
     */
    public JsonResponse installContainerSecondev(String taskId){
        // Does only the local-config push and the ecode table update. pushSecondevLocalConfig
        // returns null without work unless local config is in use, so under a config center only
        // the ecode row is changed.
        try {
            JsonResponse jsonResponse = pushSecondevLocalConfig(taskId);
            if (jsonResponse != null) {
                return jsonResponse;
            }

            // 7、更新 ecode 系统表
            JsonResponse updateEcodeSystemConfig = updateEcodeSystemConfig(taskId);
            if (updateEcodeSystemConfig != null) {
                return updateEcodeSystemConfig;
            }
            //更新档案，把上次安装成功的档案删除
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // Unlike the full path, this path leaves the SQL file-log records and the microservice
            // registrations of the task untouched.
            ServerMachineManager.getInstance().updateTaskId(taskId, successTaskId);
            ServerInstallTaskManager.getInstance().deleteTask(taskId);
        }catch (Exception e){
            writeErrorLog("扩展二开服务发生异常，原因：",e);
            return failed("扩展二开服务发生异常");
        }
        //安装结束
        writeLog("扩展容器化二开服务完成");
        return successed(true);
    }

    /**
     * 安装完成，更新本次安装的weaver-secondev-service数据
     * @param taskId
     */
    public void updateSecondevMicroDetail(String taskId){
        // Returns without change unless isInstallExtendSecdev holds for the task. Otherwise it
        // clears the base service's details for the task and saves one new detail per base-service
        // row.
        if(!isInstallExtendSecdev(taskId)){
            return;
        }
        deleteMicroDetail("weaver-secondev-service",taskId);
        //获取新安装的服务信息
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId,
                "E10_MICRO", "weaver-secondev-service");
        // The group name depends only on list position: three rows give "extend", "extend1" and
        // "extend2". The order returned by queryByTypeAndName2 therefore decides which row gets
        // which group.
        for(int i=0;i<mapList.size();i++){
            String groupName = "extend";
            if(i>0){
                groupName = groupName+i;
            }
            Map<String, Object> map = mapList.get(i);
            // Only the "secondev" part of the base name changes. Group "extend" gives
            // "weaver-secondev-extend-service", and "extend1" gives
            // "weaver-secondev-extend1-service".
            String newName = "weaver-secondev-service".replace("secondev", "secondev-"+groupName);
            saveMicroDetail((String) map.get("id"),"weaver-secondev-service",newName,groupName,taskId);
        }
    }

    /**
     * 更新配置信息
     * @param taskId
     * @return
     */
    public boolean updateConfig(String taskId){
        // Four writers run in a fixed order, each one after the one before has returned true. The
        // first false ends the update, and the files of later writers are not touched. Both
        // gateway writers return true at once when local config is used, while the
        // weaver.properties and per-group property writers always run.
        writeLog("开始更新weaver.properties新增二开新服务的映射关系");
        boolean propUpdated = updateWeaverProp(taskId);
        writeLog("weaver.properties新增二开新服务的映射关系更新完成，结果："+propUpdated);
        if(!propUpdated){
            writeLog("weaver.properties更新失败");
            return false;
        }
        writeLog("开始更新weaver-gateway-custom-route.properties");
        boolean updated = updateCustomGateway(taskId);
        writeLog("更新weaver-gateway-custom-route.properties完成，结果："+updated);
        if(!updated){
            writeLog("weaver-gateway-custom-route.properties更新失败");
            return false;
        }
        writeLog("开始更新weaver-open-gateway-custom-route.properties");
        updated = updateCustomOpenGateway(taskId);
        writeLog("更新weaver-open-gateway-custom-route.properties完成，结果："+updated);
        if(!updated){
            writeLog("weaver-open-gateway-custom-route.properties更新失败");
            return false;
        }
        writeLog("开始更新扩展服务的配置文件");
        updated = updateSecdevProp(taskId);
        writeLog("更新扩展服务的配置文件完成，结果："+updated);
        if(!updated){
            writeLog("更新扩展服务的配置文件失败");
            return false;
        }
        return true;
    }

    /**
     * 更新weaver.properties
     * @param taskId
     * @return
     */
    public boolean updateWeaverProp(String taskId){
        // Builds one "weaver.services[<name>]=<name>" entry per distinct server name among the
        // task's details, then hands the map to pushConfig with the "nacos/<taskId>/" folder.
        MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
        MicroServerDetail param = new MicroServerDetail();
        param.setTaskId(taskId);
        List<MicroServerDetail> microServerDetails = microServerDetailService.selectByCondition(param);
        //组装数据
        Map<String, Object> propMap = new HashMap<>();
        for(MicroServerDetail microServerDetail:microServerDetails){
            // The lookup reads the map that is being built, so it only catches a name that
            // appeared earlier in this same loop. Putting it again would store the same value, so
            // the map has one entry per distinct name either way.
            String newName = (String) propMap.get("weaver.services["+microServerDetail.getServerName()+"]");
            if(microServerDetail.getServerName().equals(newName)){
                continue;
            }
            propMap.put("weaver.services["+microServerDetail.getServerName()+"]",microServerDetail.getServerName());
        }
        //执行push数据
        boolean result = pushConfig(InstallConstant.PACKAGE_PATH+"nacos" + File.separator + taskId + File.separator, "weaver.properties", propMap);
        // A false from pushConfig fails the whole config step before any gateway file is touched.
        if (!result) {
            writeLog("weaver.properties更新二开服务的映射关系，更新失败");
            return false;
        }
        return true;
    }

    /**
     * 更新网关配置项
     * @param taskId
     * @return
     */
    public boolean updateCustomGateway(String taskId){

        // Adds one gateway route per new extension group to weaver-gateway-custom-route.properties
        // and pushes the file to Nacos. The base file is the copy downloaded from Nacos, or the
        // default file under ECOLOGY_SERVICE when Nacos has none. New routes take indexes above
        // the highest existing index and orders below the lowest existing order. Under local
        // config nothing is done and true is returned.
        if(NacosService.useLocalConfig()){
            writeLog("未使用配置中心，无需处理");
            return true;
        }
        MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
        MicroServerDetail param = new MicroServerDetail();
        param.setTaskId(taskId);
        //用于标识当前二开分组是否已进入map，防止重复添加
        Map<String, Object> groupMap = new HashMap<>();
        String fileName = "weaver-gateway-custom-route.properties";
        List<MicroServerDetail> microServerDetails = microServerDetailService.selectByCondition(param);

        // "source" holds the downloaded or default original file. "target" holds the file that is
        // written and pushed, so the original stays unchanged for the existence checks below.
        String absolutePath = InstallConstant.PACKAGE_PATH+"nacos" + File.separator + taskId;
        String sourcePath = absolutePath+File.separator+"source";
        String targetPath = absolutePath+File.separator+"target" + File.separator+fileName;
        //添加数据方法-----
        int lastIndex = -1;
        // These start values give the first new route index 0 and order -10 when no downloaded
        // file exists.
        int lastOrder = 0;
        //下载源文件，看看是不是存在----处理order中最小值和index中最大值
        String sourceFile = sourcePath+File.separator+fileName;
        try {
            // getPropFile is expected to put the file at sourcePath/fileName. If it is not there,
            // the default file is copied into that spot and the index and order counters keep
            // their start values, even if the default file contains routes.
            NacosUtil.getPropFile(fileName,sourcePath);
            //原文件中如果有，以原文件为基础做处理
            File file = new File(sourceFile);
            if(!file.exists()){
                sourceFile = InstallConstant.ECOLOGY_SERVICE+fileName;
                FileUtils.copyFile(new File(sourceFile),new File(sourcePath+File.separator+fileName));
            }else {
                lastIndex = getLastIndex(sourceFile);
                lastOrder = getLastOrder(sourceFile);
            }
            // The target starts as a copy of the chosen source, and the content list below is read
            // from that same source.
            FileUtils.copyFile(new File(sourceFile),new File(targetPath));
        }catch (Exception e){
            writeErrorLog("复制文件异常，原因：",e);
            return false;
        }
        //获取之前的内容新增处理
        List<String> content = FileUtil.getLineContendByChart(new File(sourceFile),"utf-8");
        // Routes are appended in detail order. A group already handled in this run is skipped, so
        // each group gets at most one route per file.
        for(int i=0;i<microServerDetails.size();i++){
            //当前二开的分组
            String groupName = microServerDetails.get(i).getGroupName();
            String newName = microServerDetails.get(i).getServerName();
            //判断当前二开是否已存在
            Object val = groupMap.get(groupName);
            if(val==null){
                // isExsits checks only route ids in the source file. When it finds the name, the
                // loop skips it without marking the group, so another server name in the same
                // group is still checked on its own.
                boolean isExsits = isExsits(newName, sourceFile);
                if(isExsits){
                    continue;
                }
                List<String> routerList = new ArrayList<>();
                //组装数据
                lastIndex = lastIndex+1;//覆盖之前的lastIndex
                // Spring Cloud Gateway gives precedence to lower order values. With a source whose
                // highest index is 4 and lowest order is -30, the first new route gets index 5 and
                // order -40, and the next gets index 6 and order -50.
                lastOrder = lastOrder-10;
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].id="+newName);
                routerList.add("#{\"type\" : \"env\"}");
                // The uri resolves through the weaver.services[<name>] property that
                // updateWeaverProp writes, and falls back to the name itself when that property is
                // absent.
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].uri=lb://${weaver.services["+newName+"]:"+newName+"}");
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].predicates[0]=Path=/api/secondev/"+groupName+"/**,/papi/secondev/"+groupName+"/**");
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].filters[0]=StripPrefix=0");
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].order="+lastOrder);
                // Two blank lines separate each appended route block from the next.
                routerList.add("");
                routerList.add("");
                content.addAll(routerList);
                // The group is marked only after its route has been added.
                groupMap.put(groupName,"");
            }
        }

        //组装完成后，更新文件
        boolean result = FileUtil.write(targetPath, String.join(System.lineSeparator(), content));
        // A failed write returns false before any push, so Nacos keeps its previous version of the
        // file.
        if (!result) {
            return false;
        }
        // With nacos.push set to "0" the written target file is kept locally and counts as
        // success. Any other value, or none, leads to the push below.
        String isPush = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
        if (StringUtils.isNotBlank(isPush) && "0".equals(isPush)) {
            LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
            return true;
        }
        // The route file is pushed under DEFAULT_GROUP with its plain file name as the data id.
        boolean result1 = NacosUtil.pushConfig("DEFAULT_GROUP", fileName, targetPath);
        if (!result1) {
            LogUtil.writeLog("nacos_push", "", "文件路径："+targetPath+"推送失败");
            return result1;
        }
        return true;
    }

    /**
     * 更新open网关配置项
     * @param taskId
     * @return
     */
    public boolean updateCustomOpenGateway(String taskId){

        if(NacosService.useLocalConfig()){
            writeLog("未使用配置中心，无需处理");
            return true;
        }
        MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
        MicroServerDetail param = new MicroServerDetail();
        param.setTaskId(taskId);
        //用于标识当前二开分组是否已进入map，防止重复添加
        Map<String, Object> groupMap = new HashMap<>();
        String fileName = "weaver-open-gateway-custom-route.properties";
        List<MicroServerDetail> microServerDetails = microServerDetailService.selectByCondition(param);

        String absolutePath = InstallConstant.PACKAGE_PATH+"nacos" + File.separator + taskId;
        String sourcePath = absolutePath+File.separator+"source";
        String targetPath = absolutePath+File.separator+"target" + File.separator+fileName;
        //添加数据方法-----
        int lastIndex = -1;
        // As in the other gateway file, the first new route here gets index 0 and order -10 when
        // no file was downloaded.
        int lastOrder = 0;
        //下载源文件，看看是不是存在----处理order中最小值和index中最大值
        String sourceFile = sourcePath+File.separator+fileName;
        try {
            // A missing download falls back to the default open-gateway file, and the counters
            // then keep their start values.
            NacosUtil.getPropFile(fileName,sourcePath);
            //原文件中如果有，以原文件为基础做处理
            File file = new File(sourceFile);
            if(!file.exists()){
                sourceFile = InstallConstant.ECOLOGY_SERVICE+fileName;
                FileUtils.copyFile(new File(sourceFile),new File(sourcePath+File.separator+fileName));
            }else {
                lastIndex = getLastIndex(sourceFile);
                lastOrder = getLastOrder(sourceFile);
            }
            FileUtils.copyFile(new File(sourceFile),new File(targetPath));
        }catch (Exception e){
            writeErrorLog("复制文件异常，原因：",e);
            return false;
        }
        //获取之前的内容新增处理
        List<String> content = FileUtil.getLineContendByChart(new File(sourceFile),"utf-8");
        for(int i=0;i<microServerDetails.size();i++){
            //当前二开的分组
            String groupName = microServerDetails.get(i).getGroupName();
            String newName = microServerDetails.get(i).getServerName();
            //判断当前二开是否已存在
            Object val = groupMap.get(groupName);
            if(val==null){
                //判断微服务是否存在
                boolean isExsits = isExsits(newName, sourceFile);
                if(isExsits){
                    continue;
                }
                List<String> routerList = new ArrayList<>();
                //组装数据
                lastIndex = lastIndex+1;//覆盖之前的lastIndex
                lastOrder = lastOrder-10;
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].id="+newName);
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].uri=lb://${weaver.services["+newName+"]:"+newName+"}");
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].predicates[0]=Path=/sapi/secondev/"+groupName+"/**");
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].filters[0]=StripPrefix=0");
                routerList.add("#{\"type\" : \"env\"}");
                routerList.add("spring.cloud.gateway.custom.routes["+lastIndex+"].order="+lastOrder);
                routerList.add("");
                routerList.add("");
                content.addAll(routerList);
                groupMap.put(groupName,"");
            }
        }

        //组装完成后，更新文件
        boolean result = FileUtil.write(targetPath, String.join(System.lineSeparator(), content));
        if (!result) {
            return false;
        }
        String isPush = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
        if (StringUtils.isNotBlank(isPush) && "0".equals(isPush)) {
            LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
            return true;
        }
        boolean result1 = NacosUtil.pushConfig("DEFAULT_GROUP", fileName, targetPath);
        if (!result1) {
            LogUtil.writeLog("nacos_push", "", "文件路径："+targetPath+"推送失败");
            return result1;
        }
        return true;
    }

    /**
     * 更新扩展服务的prop文件
     * @param taskId
     * @return
     */
    public boolean updateSecdevProp(String taskId){
        // Writes one property file per distinct group. Its content is the parent main service's
        // Nacos file plus three keys: two permission excludes and the dubbo group. The result is
        // saved under the detail's own data id and pushed unless nacos.push is "0". Any copy
        // exception or push failure returns false, and groups handled before it are already
        // written or pushed.
        MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
        MicroServerDetail param = new MicroServerDetail();
        param.setTaskId(taskId);
        Map<String, Object> groupMap = new HashMap<>();
        List<MicroServerDetail> microServerDetails = microServerDetailService.selectByCondition(param);
        // Details are handled in list order, and only the first detail of each group decides that
        // group's data id and parent service.
        for(MicroServerDetail microServerDetail:microServerDetails){
            //判断是否已处理----当前二开的分组
            String groupName = microServerDetail.getGroupName();
            Object val = groupMap.get(groupName);
            if(val!=null){
                continue;
            }
            //组装数据
            Map<String,Object> propMap = new HashMap<>();
            propMap.put("weaver.permission.path.exclude[0]","/api/secondev/"+groupName);
            propMap.put("weaver.permission.path.exclude[1]","/api/secondev/"+groupName+"/**");
            propMap.put("weaver.secondev.custom.dubbo.group",groupName);

            // change/ and target/ under "nacos/<taskId>" both receive the merged keys, and only
            // the target copy is pushed.
            String prop = InstallConstant.PACKAGE_PATH+"nacos" + File.separator + taskId;
            String changePath = prop+File.separator+"change"+File.separator+microServerDetail.getDataId();
            String targetPath = prop+File.separator+"target"+File.separator+microServerDetail.getDataId();
            try {
                //通过main微服务的名称找到dataid和outpath
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(microServerDetail.getServerNameParent());
                // The base content comes from the parent service's data_id. If
                // queryMicroByServerName returns null, this line throws inside the try, and the
                // method logs it and returns false.
                String dataId = (String) micro.get("data_id");
                String outPath = prop + File.separator+"source"+File.separator;
                NacosUtil.getPropFile(dataId, outPath);
                String absPath = prop + File.separator + "source"+File.separator+dataId;
                File file = new File(absPath);
                // When Nacos has no copy of the parent's file, the default file under
                // ECOLOGY_SERVICE is used as the base instead.
                if(!file.exists()){
                    absPath = InstallConstant.ECOLOGY_SERVICE+dataId;
                }
                // The parent's file is saved in source/ under the extension's data id and copied
                // to target/ before the keys are merged into it.
                FileUtils.copyFile(new File(absPath),new File(outPath+File.separator+microServerDetail.getDataId()));
                FileUtils.copyFile(new File(absPath),new File(targetPath));
            }catch (Exception e){
                writeErrorLog("复制文件异常，原因：",e);
                return false;
            }
            PropUtil.putSafeObjectProperties(changePath,propMap);
            PropUtil.putSafeObjectProperties(targetPath,propMap);
            // Only whether the key is present matters for later details. The stored map is not
            // read again.
            groupMap.put(groupName,propMap);
            String isPush = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "nacos.push");
            // With nacos.push=0 this group's file is not pushed and the loop goes on with the next group.
            if (StringUtils.isNotBlank(isPush) && "0".equals(isPush)) {
                LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件到nacos");
                continue;
            }
            // The push uses the extension's own data id, so each group gets a separate Nacos entry
            // built from the parent's content.
            boolean result = NacosUtil.pushConfig("DEFAULT_GROUP", microServerDetail.getDataId(), targetPath);
            if (!result) {
                LogUtil.writeLog("nacos_push", "", "文件路径："+targetPath+"推送失败");
                return result;
            }
        }
        return true;
    }

    /**
     * 获取最大的lastIndex
     * @param filePath
     * @return
     */
    public Integer getLastIndex(String filePath){
        // Returns the highest route index among keys of the form
        // spring.cloud.gateway.custom.routes[n].id, or -1 when there are none, which matches the
        // callers' start value.
        Map<String, Object> map = PropUtil.getPropertiesByRegex(filePath,"^spring\\.cloud\\.gateway\\.custom\\.routes\\[\\d+\\]\\.id$");
        if(ObjectUtils.isEmpty(map)){
            return -1;
        }
        Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
        Set<String> keySet = map.keySet();
        // The first bracketed number in each key is the route index. For keys routes[0].id and
        // routes[7].id the result is 7.
        int number = keySet.stream()
                .map(pattern::matcher)
                .filter(Matcher::find)
                .mapToInt(matcher -> Integer.parseInt(matcher.group(1)))
                .max()
                .orElse(-1);
        return number;
    }

    /**
     * 获取最小的order
     * @param filePath
     * @return
     */
    public Integer getLastOrder(String filePath){
        // Returns the smallest route order value in the file, or 0 when no order keys exist. The
        // callers subtract 10 from this to place new routes in front.
        Map<String, Object> map = PropUtil.getPropertiesByRegex(filePath,"^spring\\.cloud\\.gateway\\.custom\\.routes\\[\\d+\\]\\.order$");
        if(ObjectUtils.isEmpty(map)){
            return 0;
        }
        Collection<Object> values = map.values();
        List<String> list = new ArrayList<>();
        for (Object value : values) {
            list.add((String) value);
        }
        // Values are trimmed and blanks dropped. For "-10", " -30 " and "5" the result is -30. If
        // every value is blank, get() throws NoSuchElementException, and a value that is not an
        // integer throws NumberFormatException. In both gateway writers these land in their try
        // block and return false.
        int min = list.stream()
                .map(String::trim)
                .filter(strInfo -> !strInfo.isEmpty())
                .map(Integer::parseInt)
                .min(Integer::compareTo)
                .get();
        return min;
    }

    /**
     * 判断当前模块在源文件中是否存在
     * @param newName
     * @param filePath
     * @return
     */
    public boolean isExsits(String newName, String filePath){
        // Only the values of route id keys are compared, by exact equality with newName. Uri and
        // predicate lines play no part, and a file with no id keys always gives false.
        Map<String, Object> map = PropUtil.getPropertiesByRegex(filePath,"^spring\\.cloud\\.gateway\\.custom\\.routes\\[\\d+\\]\\.id$");
        if(ObjectUtils.isEmpty(map)){
            return false;
        }
        Collection<Object> values = map.values();
        if(values.contains(newName)){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 更新二开本地配置
     * @param taskId
     */
    public JsonResponse pushSecondevLocalConfig(String taskId){
        // Only under local config: copies config files into each task instance's config-center
        // folder. Files come from "nacos/<taskId>/target", or are downloaded there first. The file
        // weaver-secondev-service.properties is replaced by a copy under the instance's data id,
        // with its group's permission excludes added. A missing download ends the method with a
        // failure; directory entries only mark the overall result as failed, which is reported
        // after every row has been handled.
        if(!NacosService.useLocalConfig()){
            return null;
        }
        // An empty list is a failure here, while several other steps treat the same empty list as
        // nothing to do.
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return failed(msg);
        }
        boolean result = true;
        //从nacos下载文件到本地的路径
        writeLog("开始复制配置文件");
        // updateSecdevProp writes into this same target folder earlier in autoInstall, so a file
        // it produced there is reused instead of downloaded.
        String outPath = InstallConstant.PACKAGE_PATH+"nacos" + File.separator + taskId + File.separator+"target";
        for (Map<String, Object> map : serverMachineList) {
            String serverMicroId = (String) map.get("id");

            MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
            // A row with no detail throws when getDataId is read. Both callers catch that and
            // return a generic failure.
            MicroServerDetail microServerDetail = microServerDetailService.selectByServerId(serverMicroId);
            //获取二开新服务的local配置
            String dataId = microServerDetail.getDataId();
            String groupName = microServerDetail.getGroupName();

            //找到微服务安装路径
            String machineId = (String) map.get("machine_id");
            String path = (String) map.get("install_path");
            String serverName = (String) map.get("server_name");
            // IM server rows are skipped before any path is built, so their config-center folders
            // are never listed.
            if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)){
                continue;
            }
            // The target is the instance's own config-center folder inside its deployed ROOT
            // webapp.
            String targetPath = path+"/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";

            //  1、找到主监控节点
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if(masterMonitor){
                //本地copy，找不到先从nacos中下载
                File folder = new File(targetPath);
                if (!folder.exists()) {
                    writeLog(targetPath+"路径不存在,无需处理配置");
                    continue;
                }
                String[] list = folder.list();
                if (ObjectUtils.isEmpty(list)) {
                    writeLog(targetPath+"下边没有文件");
                    continue;
                }
                // The list is copied into an ArrayList because the fixed-size list from
                // Arrays.asList would throw UnsupportedOperationException on remove or add.
                List<String> fileList = new ArrayList<>(Arrays.asList(list));
                // weaver-env.properties is moved to the end, and added even if the folder lacks
                // it. For [a, weaver-env.properties, b] the order becomes [a, b,
                // weaver-env.properties], so that file is always fetched and copied last.
                fileList.remove("weaver-env.properties");
                fileList.add("weaver-env.properties");
                // The local branch skips weaver-im.properties; the remote branch below has no such
                // check.
                for(String fileName:fileList){
                    if("weaver-im.properties".equals(fileName)){
                        continue;
                    }
                    String sourceFile = outPath+ File.separator + fileName;
                    File file = new File(sourceFile);
                    if(!file.exists()){
                        try {
                            NacosUtil.getPropFile(fileName,outPath);
                            // The file is checked again after the download, because getPropFile
                            // can leave nothing behind without throwing.
                            if (!file.exists()) {
                                writeLog("获取配置文件"+fileName+"失败");
                                return failed("获取配置文件失败");
                            }
                        }catch (Exception e){
                            writeErrorLog("获取配置文件异常，原因：", e);
                            return failed("获取配置文件异常");
                        }
                    }
                    // A directory entry sets the shared result to false but does not stop the
                    // loop, so the remaining files and rows are still copied.
                    if(file.isDirectory()){
                        writeLog(outPath+ File.separator + fileName+"是个目录，不做处理");
                        result = false;
                        continue;
                    }
                    // The base secondev file is not copied under its own name. It is copied to the
                    // instance's data id, given the group's two permission excludes, and the old
                    // file is removed from the instance folder.
                    if(fileName.equals("weaver-secondev-service.properties")){
                        //web侧也有创建文件
                        cn.hutool.core.io.FileUtil.copy(sourceFile,outPath+File.separator+dataId,true);
                        Map<String,Object> propMap = new HashMap<>();
                        //weaver.permission.path.exclude[0]=/api/secondev/group1
                        //weaver.permission.path.exclude[1]=/api/secondev/group1/**
                        propMap.put("weaver.permission.path.exclude[0]","/api/secondev/"+groupName);
                        propMap.put("weaver.permission.path.exclude[1]","/api/secondev/"+groupName+"/**");
                        PropUtil.putSafeObjectProperties(outPath+File.separator+dataId,propMap);
                        // The copy under the base name is deleted so the instance keeps only the
                        // data-id file for secondev settings.
                        cn.hutool.core.io.FileUtil.del(new File(targetPath+File.separator+fileName));
                        cn.hutool.core.io.FileUtil.copy(outPath+File.separator+dataId,targetPath+File.separator+dataId,true);
                        continue;
                    }
                    // Every other file replaces the instance's copy, since the overwrite flag is
                    // true.
                    cn.hutool.core.io.FileUtil.copy(sourceFile, targetPath + File.separator + fileName, true);
                }
            }else {
                //远程处理
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if(ObjectUtils.isEmpty(machineInfoById)){}
                // The remote branch checks the folder by IP address, while the listing and
                // deletion below go by machine id.
                boolean exists = RemoteFileUtil.exists(targetPath, machineInfoById.getIp());
                if(!exists){
                    writeLog(targetPath+"路径不存在,无需处理配置");
                    continue;
                }
                List<String> fileList = RemoteFileUtil.fileList(targetPath, machineId);
                if (ObjectUtils.isEmpty(fileList)) {
                    writeLog(targetPath+"下边没有文件");
                    continue;
                }
                // Same reordering as the local branch: weaver-env.properties is always handled
                // last and is added when absent.
                fileList.remove("weaver-env.properties");
                fileList.add("weaver-env.properties");
                for(String fileName:fileList){
                    String sourceFile = outPath + File.separator + fileName;
                    File file = new File(sourceFile);
                    if(!file.exists()){
                        try {
                            NacosUtil.getPropFile(fileName,outPath);
                            if (!file.exists()) {
                                writeLog("获取配置文件"+fileName+"失败");
                                return failed("获取配置文件失败");
                            }
                        }catch (Exception e){
                            writeErrorLog("获取配置文件异常，原因：", e);
                            return failed("获取配置文件异常");
                        }
                    }
                    if(file.isDirectory()){
                        writeLog(outPath+ File.separator + fileName+"是个目录，不做处理");
                        result = false;
                        continue;
                    }
                    if(fileName.equals("weaver-secondev-service.properties")){
                        //web侧也有创建文件
                        cn.hutool.core.io.FileUtil.copy(sourceFile,outPath+File.separator+dataId,true);
                        Map<String,Object> propMap = new HashMap<>();
                        //weaver.permission.path.exclude[0]=/api/secondev/group1
                        //weaver.permission.path.exclude[1]=/api/secondev/group1/**
                        propMap.put("weaver.permission.path.exclude[0]","/api/secondev/"+groupName);
                        propMap.put("weaver.permission.path.exclude[1]","/api/secondev/"+groupName+"/**");
                        PropUtil.putSafeObjectProperties(outPath+File.separator+dataId,propMap);
                        // The remote copy under the base name is removed before the data-id file
                        // is sent.
                        RemoteFileUtil.deleteFileForMachineId(targetPath+File.separator+fileName,machineId);
                        List<String> sendFiles = new ArrayList<>();
                        sendFiles.add(outPath+File.separator+dataId);
                        // Only the data-id file is sent to the remote config-center folder over
                        // HTTP.
                        HttpClient.postUpdateSecurity(machineInfoById.getIp(),false,targetPath,sendFiles);
                        continue;
                    }
                    List<String> sendFiles = new ArrayList<>();
                    sendFiles.add(sourceFile);
                    HttpClient.postUpdateSecurity(machineInfoById.getIp(),false,targetPath,sendFiles);
                }
            }
        }
        // result can only turn false through a directory entry, and that is reported only after
        // every row has been handled.
        if(!result){
            writeLog("复制配置文件失败");
            return failed("复制配置文件失败");
        }
        writeLog("复制配置文件结束");
        return null;
    }



    /**
     * 获取扩展二开安装路径
     * @param taskId
     * @param machineId
     * @param installPath
     * @return
     */
    public String getSecondevInstallPath(String taskId,String machineId,String installPath){
        // The path is the given install path plus the instance's group folder. For example
        // "/opt/secdev" and group "extend" give "/opt/secdev/extend". A missing detail throws when
        // its group is read.
        MicroServerDetail detail = getDetail(taskId, "weaver-secondev-service", machineId);
        String groupName = detail.getGroupName();
        return installPath+File.separator+groupName;
    }

    /**
     * 修改nginx配置
     * @param taskId
     * @return
     */
    public JsonResponse updateSecdevNginxConfig(String taskId){
        //1. 判断部署模式,只在单体才做处理
        writeLog("开始处理扩展二开的nginx配置");
        // Nginx files are only edited in standalone mode with local config. Otherwise the step
        // returns null and counts as success.
        if(!isStandAlone()){
            writeLog("非单体情况下，无需处理扩展二开的nginx配置");
            return null;
        }
        if(!NacosService.useLocalConfig()){
            writeLog("使用配置中心，无需处理扩展二开的nginx配置");
            return null;
        }

        //1.1处理upstream
        JsonResponse strings = updateSecondevUpstream(taskId);
        // Upstreams are written first, then the location file, then the include in weapp.conf.
        // That last step points nginx at the location file that the second step writes.
        if(strings!=null){
            return strings;
        }

        //1.2处理location
        JsonResponse location = updateSecondevLocation(taskId);
        if(location!=null){
            return location;
        }

        //1.3处理weapp.conf，增加location include项
        JsonResponse weappConf = updateWeappConf();
        if (weappConf != null) {
            return weappConf;
        }
        return null;
    }

    /**
     * 生成nginx二开location项的配置
     * @param taskId
     * @return
     */
    public JsonResponse updateSecondevLocation(String taskId){
        // The nginx record belongs to the last successful task, not the current one. A missing
        // record fails even before the external-nginx check, and only the first record is used.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(successTaskId, "around_server", "nginx");
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "没有查询到nginx的相关信息，taskId="+successTaskId;
            writeLog(msg);
            return failed(msg);
        }
        // When nginx was installed outside, the step counts as success and no file is read or
        // written.
        if(isServerHadInstall("nginx")){
            String msg = "nginx选择了外部安装，无需处理二开的配置";
            writeLog(msg);
            return null;
        }
        Map<String, Object> map = mapList.get(0);
        String machineId = (String) map.get("machine_id");
        String installPath = (String) map.get("install_path");

        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        //1、判断是否拆分
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // All extension location blocks go into one file, conf.d/secdev-extend.location, under the
        // nginx install path.
        String path = installPath + File.separator + "conf.d" + File.separator + "secdev-extend.location";
        if(masterMonitor){
            //本地处理
            File file = new File(path);
            List<String> content = new ArrayList<>();
            // An existing file is backed up to ".bak" and its lines kept. The new blocks are
            // appended after them, so earlier extension blocks stay.
            if(file.exists()){
                //备份文件
                FileUtil.copyFileUsingFileChannels(path,path+".bak");
                content = FileUtil.getLineContendByChart(file,"utf-8");
            }
            // getSecondevLocation returns null when the task has no server rows. String.join then
            // throws a NullPointerException, which reaches the caller's catch in autoInstall.
            List<String> secondevLocation = getSecondevLocation(taskId, content);
            FileUtil.write(path,String.join(System.lineSeparator(),secondevLocation));
        }else {
            //远程处理
            List<String> content = new ArrayList<>();
            // Remote files are checked and written by machine id, but backed up and read by IP.
            if(RemoteFileUtil.existsForMachineId(path,machineId)){
                //备份文件
                RemoteFileUtil.copyFile(path,path+".bak",ip);
                content = RemoteFileUtil.getLineContend(path,ip);
            }
            List<String> secondevLocation = getSecondevLocation(taskId, content);
            RemoteFileUtil.writeToFile(path,String.join(System.lineSeparator(),secondevLocation),machineId);
        }
        writeLog("处理二开的location完成");
        return null;
    }

    /**
     * 更新nginx二开的upstream
     * @param taskId
     * @return
     */
    public JsonResponse updateSecondevUpstream(String taskId){
        // Same nginx record lookup and external-install exit as updateSecondevLocation, both keyed
        // on the last successful task.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(successTaskId, "around_server", "nginx");
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "没有查询到nginx的相关信息，taskId="+successTaskId;
            writeLog(msg);
            return failed(msg);
        }
        if(isServerHadInstall("nginx")){
            String msg = "nginx选择了外部安装，无需处理二开的配置";
            writeLog(msg);
            return null;
        }
        Map<String, Object> map = mapList.get(0);
        String machineId = (String) map.get("machine_id");
        String installPath = (String) map.get("install_path");

        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        //1、判断是否拆分
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // Upstreams are appended to conf.d/e10.conf, or to conf.d/upstream.conf when isWindows()
        // is true.
        String path = installPath+File.separator+"conf.d"+File.separator+ "e10.conf";
        if(isWindows()){
            path = installPath+File.separator+"conf.d"+File.separator+ "upstream.conf";
        }
        if(masterMonitor){
            //本地处理
            File file = new File(path);
            List<String> content = new ArrayList<>();
            // The current file is backed up and its lines kept, so the new upstream blocks are
            // added after everything already there.
            if(file.exists()){
                //备份文件
                FileUtil.copyFileUsingFileChannels(path,path+".bak");
                content = FileUtil.getLineContendByChart(file,"utf-8");
            }
            // A null from getSecondevUpstream, which happens when the task has no server rows,
            // makes String.join throw, and the exception reaches autoInstall's catch.
            List<String> secondevUpstream = getSecondevUpstream(taskId, content);
            FileUtil.write(path,String.join(System.lineSeparator(),secondevUpstream));
        }else {
            //远程处理
            List<String> content = new ArrayList<>();
            if(RemoteFileUtil.existsForMachineId(path,machineId)){
                //备份文件
                RemoteFileUtil.copyFile(path,path+".bak",ip);
                content = RemoteFileUtil.getLineContend(path,ip);
            }
            List<String> secondevUpstream = getSecondevUpstream(taskId, content);
            RemoteFileUtil.writeToFile(path,String.join(System.lineSeparator(),secondevUpstream),machineId);
        }
        writeLog("处理二开的upstream完成");
        return null;
    }

    /**
     * 更新weappConfig
     * @return
     */
    public JsonResponse updateWeappConf(){
        // Adds one include of secdev-extend.location to weapp.conf, or to front.conf when
        // isWindows() is true. The include goes directly before each line containing "location
        // /error_403". A missing or empty file is a failure, and a file that already mentions the
        // location file is left alone.
        writeLog("开始处理二开的weappConf");
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(successTaskId, "around_server", "nginx");
        if (ObjectUtils.isEmpty(mapList)) {
            String msg = "没有查询到nginx的相关信息，taskId="+successTaskId;
            writeLog(msg);
            return failed(msg);
        }
        if(isServerHadInstall("nginx")){
            String msg = "nginx选择了外部安装，无需处理二开的配置";
            writeLog(msg);
            return null;
        }
        Map<String, Object> map = mapList.get(0);
        String machineId = (String) map.get("machine_id");
        String installPath = (String) map.get("install_path");

        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();

        //1、判断是否拆分
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String path = installPath+File.separator+"conf.d"+File.separator+ "weapp.conf";
        if(isWindows()){
            path = installPath+File.separator+"conf.d"+File.separator+ "front.conf";
        }
        if(masterMonitor){
            //本地处理
            File file = new File(path);
            if(!file.exists()){
                String msg = "nginx的配置文件不存在，path="+path+",ip="+ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> lineContend = FileUtil.getLineContendByChart(file,"utf-8");
            if(ObjectUtils.isEmpty(lineContend)){
                String msg = "nginx的配置文件内容为空，path="+path+",ip="+ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> newlist = new ArrayList<>();
            // The lines are joined only for a substring test. Any mention of
            // secdev-extend.location, even inside a comment line, counts as already included.
            String join = String.join(",", lineContend);
            if(join.contains("secdev-extend.location")){
                return null;
            }
            for(String s:lineContend){
                // The include is added before every line that contains the marker. If no line
                // contains it, the file is rewritten with the same lines.
                if(s.contains("location /error_403")){
                    // The local branch writes the include with the full conf.d path under the
                    // nginx install path.
                    newlist.add("include " + installPath+ File.separator + "conf.d"+File.separator + "secdev-extend.location"+";");
                    newlist.add(s);
                }else{
                    newlist.add(s);
                }
            }
            // The backup is taken after the new content is built and just before the write, so it
            // holds the file as it was read.
            FileUtil.copyFileUsingFileChannels(path, path + ".bak");

            FileUtil.write(path, String.join(System.lineSeparator(), newlist));
        }else {
            //远程处理
            if(!RemoteFileUtil.exists(path,ip)){
                String msg = "nginx的配置文件不存在，path="+path+"，ip="+ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> lineContend = RemoteFileUtil.getLineContend(path,ip);
            if(org.springframework.util.ObjectUtils.isEmpty(lineContend)){
                String msg = "nginx的配置文件内容为空，path="+path+",ip="+ip;
                writeLog(msg);
                return failed(msg);
            }
            List<String> newlist = new ArrayList<>();
            String join = String.join(",", lineContend);
            if(join.contains("secdev-extend.location")){
                writeLog("weapp.conf中已包含secdev-extend.location，无需处理");
                return null;
            }
            for(String s:lineContend){
                if(s.contains("location /error_403")){
                    // The remote branch writes the bare file name as the include, without the
                    // conf.d path the local branch uses.
                    newlist.add("include "+"secdev-extend.location"+";");
                    newlist.add(s);
                }else{
                    newlist.add(s);
                }
            }

            RemoteFileUtil.copyFile(path,path+".bak",ip);

            RemoteFileUtil.writeToFile(path, String.join(System.lineSeparator(), newlist),machineId);
        }
        writeLog("处理二开的weappConf完成");
        return null;
    }

    /**
     * 返回nginx的upstream内容
     * @param taskId
     * @param lineContend
     * @return
     */
    public List<String> getSecondevUpstream(String taskId,List<String> lineContend){
        // Builds upstream blocks for the task's instances and appends them to the given list,
        // which is changed and returned. It returns null when a config center is in use or the
        // task has no server rows.
        if(!NacosService.useLocalConfig()){
            return null;
        }

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        Map<String,String> serverMap = new HashMap<>();
        for(Map<String, Object> map:serverMachineList){
            String serverMicroId = (String) map.get("id");
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            String serverPort = (String) map.get("server_port");
            MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
            MicroServerDetail microServerDetail = microServerDetailService.selectByServerId(serverMicroId);
            String serverName = microServerDetail.getServerName();
            String join = String.join(",", lineContend);
            // The skip test is a plain substring search of the whole file for the name without
            // "-service". It also matches inside longer names: "weaver-secondev-extend" is found
            // within "weaver-secondev-extend1".
            if(join.contains(serverName.replace("-service",""))){
                continue;
            }

            // Addresses are collected per server name, so several machines for one instance end up
            // in one map entry.
            String s = serverMap.get(serverName);
            if(StringUtils.isNotBlank(s)){
                s = s+System.lineSeparator()+ip+":"+serverPort+";";
            }else {
                s= ip+":"+serverPort+";";
            }
            serverMap.put(serverName,s);
        }
        //整合后的数据进行合并
        List<String> upstreamList = new ArrayList<>();
        // One block is written per server name. Because the map is a HashMap, the order of the
        // blocks is not fixed.
        serverMap.forEach((k,v) -> {
            if(isWindows()){
                //windows版本
                // upstream weaver-im {
                //    server  127.0.0.1:3001;
                // }
                upstreamList.add("upstream "+k.replace("-service","")+" {");
                upstreamList.add("    server  "+v);
                upstreamList.add("}\n");
            }else {
                //linux版本---
                //upstream weaver {
                //        server  127.0.0.1:7089;
                //
                //        check interval=1000 rise=1 fall=2 timeout=1000 type=http;
                //        check_http_send "GET /sapi/framework/health HTTP/1.0\r\n\r\n";
                //        check_http_expect_alive http_2xx http_3xx;
                //}
                upstreamList.add("upstream "+k.replace("-service","")+" {");
                // On Linux each block also gets active health checks that poll
                // /sapi/framework/health every 1000 ms and accept 2xx and 3xx answers.
                upstreamList.add("        server  "+v);
                upstreamList.add("");
                upstreamList.add("        check interval=1000 rise=1 fall=2 timeout=1000 type=http;");
                upstreamList.add("        check_http_send \"GET /sapi/framework/health HTTP/1.0\\r\\n\\r\\n\";");
                upstreamList.add("        check_http_expect_alive http_2xx http_3xx;");
                upstreamList.add("}\n");
            }

        });
        // The new blocks go after all existing lines, so earlier content is kept as it was.
        lineContend.addAll(upstreamList);
        return lineContend;
    }

    /**
     * 返回nginx的location内容
     * @param taskId
     * @param lineContend
     * @return
     */
    public List<String> getSecondevLocation(String taskId,List<String> lineContend){
        // Builds one location block per new server name from the template file and appends it to
        // the given list. It returns null when a config center is in use or the task has no server
        // rows.
        if(!NacosService.useLocalConfig()){
            return null;
        }

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        Map<String,String> serverMap = new HashMap<>();
        for(Map<String, Object> map:serverMachineList){
            String serverMicroId = (String) map.get("id");
            MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
            MicroServerDetail microServerDetail = microServerDetailService.selectByServerId(serverMicroId);
            String serverName = microServerDetail.getServerName();
            String groupName = microServerDetail.getGroupName();
            String join = String.join(",", lineContend);
            // A server counts as present when its upstream name followed by ";" appears anywhere
            // in the file. For example "weaver-secondev-extend;" skips
            // "weaver-secondev-extend-service".
            if(join.contains(serverName.replace("-service","")+";")){
                continue;
            }
            //判断是否已经存在了
            String s = serverMap.get(serverName);
            // Only the first row of each server name is kept, so several machines of one instance
            // give a single location block.
            if(StringUtils.isNotBlank(s)){
                continue;
            }

            // The stored value is the group path used to rewrite the template. Group "extend"
            // gives "/secondev/extend".
            serverMap.put(serverName,"/secondev/"+groupName);
        }
        //查询当前的location模板
        String filePath = InstallConstant.PACKAGE_PATH+"around_config"+ File.separator+"nginx"+File.separator+"secdev-extend.location";
        // The template is read once and reused for every server.
        List<String> content = FileUtil.getLineContend(new File(filePath),"utf-8");
        List<String> locationList = new ArrayList<>();
        serverMap.forEach((k,v) -> {
            for(String s:content){
                // Every "/secondev" in a template line is replaced, so "/api/secondev/" becomes
                // "/api/secondev/extend/" for group "extend".
                String withGroupPath = s.replace("/secondev", v);
                // The template's "weaver-secdev" placeholder becomes the upstream name, the server
                // name without "-service", which matches the names written by getSecondevUpstream.
                String location = withGroupPath.replace("weaver-secdev", k.replace("-service", ""));
                locationList.add(location);
            }
            locationList.add("");
        });
        // A blank line follows each server's block, and the blocks are appended after the existing
        // content.
        lineContend.addAll(locationList);
        return lineContend;
    }

    /**
     * 添加jvm参数处理
     * @param taskId
     * @return
     */
    public JsonResponse updateJvmOptions(String taskId){
        //判断是否单体，非单体情况下，改为acs推送
        boolean standAlone = isStandAlone();
        // Only standalone deployments are edited here; Windows then goes through the registry in
        // updateWinJvmOptions. Elsewhere the instance URLs are added to E10's
        // -Dweaver.remote.discovery.server-addr value through getJvmargs and updateJvmargs.
        if(!standAlone){
            return null;
        }

        if(isWindows()){
            return updateWinJvmOptions(taskId);
        }

        //判断是否存在不需要处理的情况
        String jvmargs = getJvmargs("E10", "-Dweaver.remote.discovery.server-addr=");
        // A blank discovery value means nothing is changed and the step counts as success.
        writeLog("获取到的discovery地址为："+jvmargs);
        if(StringUtils.isBlank(jvmargs)){
            writeLog("没有获取到的discovery地址，不做处理");
            return null;
        }

        // An empty task is logged and counts as success.
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        boolean isReplace = false;
        for(Map<String, Object> map:serverMachineList){
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            String serverPort = (String) map.get("server_port");
            String serverName = (String) map.get("server_name");
            //判断不需要处理的情况

            if(!"weaver-secondev-service".equals(serverName)){
                //判断是否拆分的二开服务
                boolean b = isInstallExtendSecdev(taskId);
                // For rows other than the base service, the test does not depend on the row.
                // Either all rows of an extension install are added, or only base-service rows
                // are.
                if(!b){
                    continue;
                }
            }

            // A URL already present anywhere in the value, as a substring, is not added again.
            String url = "http://"+ip+":"+serverPort;
            if(jvmargs.contains(url)){
                continue;
            }
            if(jvmargs.contains("[")){
                jvmargs = jvmargs.replace("]", "").replace("[", "").trim();
            }
            jvmargs = jvmargs+","+url;
            isReplace = true;
        }
        if(!isReplace){
            writeLog("无需更新E10的jvm参数");
            return null;
        }
        // The flag prefix is added only when the value does not already contain the flag name.
        String value = "-Dweaver.remote.discovery.server-addr="+jvmargs;
        if(jvmargs.contains("Dweaver.remote.discovery.server-addr")){
            value = jvmargs;
        }
        writeLog("更新E10的jvm参数，value="+value);
        //将数据推送到acs
        boolean result = updateJvmargs("E10", value);
        // Only a failed updateJvmargs call is a failure. Every earlier exit counts as success.
        if(!result){
            return failed("更新jvmargs失败");
        }
        return null;
    }

    //window版本的二开jvm参数设置
    public JsonResponse updateWinJvmOptions(String taskId){
        // Windows variant: gathers one URL per task row, with no server-name filter, and merges
        // them into the discovery flag in the E10 Procrun registry Options value. The current
        // Options are backed up to a text file before each write.
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        List<String> secondevUrls = new ArrayList<>();
        for(Map<String, Object> map:serverMachineList){
            String machineId = (String) map.get("machine_id");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
            String serverPort = (String) map.get("server_port");
            String secondevUrl = "http://"+ip+":"+serverPort;
            secondevUrls.add(secondevUrl);
        }
        //获取e10服务
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        // The registry path does not depend on the ServerInfo, so each E10 entry reads and
        // rewrites the same key.
        for(ServerInfo info:infos){
            String path = "HKLM\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\weaver_E10\\Parameters\\Java";
            List<String> optionsTmp = WinRegUtil.queryVLine(path,"Options");
            File confBackupDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp"+ File.separator + "winReg");
            if(!confBackupDir.exists()){
                confBackupDir.mkdirs();
            }
            // Colons are removed and the space in hutool's "yyyy-MM-dd HH:mm:ss" time becomes "_",
            // so the backup name is valid on Windows.
            File confSrcBackUpFile = new File(confBackupDir.getAbsolutePath(), "Options" + DateUtil.now().replace(":",
                    "").replace(" ", "_") + ".txt");
            // 备份当前数据
            cn.hutool.core.io.FileUtil.writeLines(optionsTmp, confSrcBackUpFile, "utf-8");
            // The backup is written before the empty check, so even an empty Options value leaves
            // a backup file.
            writeLog("修改注册表:" + path + " Options"+"已备份:"+ confSrcBackUpFile.getAbsolutePath());

            //判断是否存在，如果不存在新增，存在就修改
            if (optionsTmp.isEmpty()) {
                writeLog("修改注册表:" + path + " Options"+"结果:查询为空");
                continue;
            }
            List<String> options = new ArrayList<>();
            boolean existConf = false;
            for(String option:optionsTmp){
                if(option.trim().startsWith("-Dweaver.remote.discovery.server-addr=")){
                    existConf = true;
                    // removeAll changes the shared URL list, so URLs removed here stay removed for
                    // later lines and later ServerInfo entries.
                    List<String> urls = Arrays.asList(option.trim().substring("-Dweaver.remote.discovery.server-addr=".length()).split(","));
                    //判断urls中是否已经有了
                    secondevUrls.removeAll(urls);
                    if(!secondevUrls.isEmpty()){
                        String line = option.trim() + "," + String.join(",", secondevUrls);
                        options.add(line);
                    }else{
                        options.add(option);
                    }
                    continue;
                }
                options.add(option);
            }

            if(!existConf){
                // When no Options line has the flag, a new line with all remaining URLs is
                // appended.
                options.add("-Dweaver.remote.discovery.server-addr="+String.join(",", secondevUrls));
            }
            // The whole multi-line Options value is written back, with the other lines in their
            // original order.
            String result = WinRegUtil.modifyMultiValue(path, "Options", options);
            writeLog("修改注册表:" + path + " Options"+"结果:"+result);
        }
        return null;
    }

    /**
     * 生成对应的md5文件
     * @param taskId
     * @return
     */
    public JsonResponse createMD5(String taskId){
        // Single-manifest variant: ensures
        // merge/<taskId>/weaver-secondev-service/target/weaver-secondev-service.json exists. It
        // copies the file from ECOLOGY_PROJECT/md5Indo when it is missing, and fails when that
        // source is missing too.
        writeLog("开始处理md5和taskId");
        String path = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest" +
                "/merge/[taskId]/[serverName]/target/[serverName].json";
        path = path.replace("[taskId]", taskId).replace("[serverName]", "weaver-secondev-service");
        File file = new File(path);
        // An existing manifest is left as it is and counts as success.
        if (file.exists()) {
            return null;
        }

        String sourcePath = InstallConstant.ECOLOGY_PROJECT + File.separator + "md5Indo" + File.separator + "weaver-secondev-service" + ".json";
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            writeLog(sourcePath+"文件不存在，阻断安装");
            return failed("md5文件不存在");
        }

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FileUtil.copyFileUsingFileChannels(sourcePath, path);
        File targetFile = new File(path);
        writeLog("处理结果：" + targetFile.exists());
        if (!targetFile.exists()) {
            return failed("md5处理失败");
        }
        return null;
    }

    /**
     * 安装完成后md5处理---所有的md5以原二开的为准---处理二开支持多扩展
     * 1、以原二开的md5为准
     * 2、已存在的md5文件不再处理
     * 3、新的内容直接复制原二开的md5
     * @param taskId
     * @return
     */
    public JsonResponse createMD5New(String taskId){
        // Copies the base service's md5 manifest from the last successful task to a manifest path
        // for each task row's server name, also under the last successful task id. Targets that
        // already exist are kept, so the base row finds its own source and skips it. An empty task
        // counts as success.
        writeLog("开始处理md5和taskId");

        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if (ObjectUtils.isEmpty(serverMachineList)) {
            String msg = "未查到服务的信息";
            writeLog(msg);
            return null;
        }
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        String path = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest" +
                "/merge/[taskId]/[serverName]/target/[serverName].json";
        // For a last successful task "t1" the source is
        // merge/t1/weaver-secondev-service/target/weaver-secondev-service.json.
        String sourcePath = path.replace("[taskId]", successTaskId).replace("[serverName]", "weaver-secondev-service");
        File file = new File(sourcePath);
        if(!file.exists()){
            writeLog("原二开服务的md5文件不存在，处理失败");
            return failed("");
        }
        for(Map<String, Object> map:serverMachineList){
            String serverName = (String) map.get("server_name");
            // A row named "weaver-secondev-extend-service" gets
            // merge/t1/weaver-secondev-extend-service/target/weaver-secondev-extend-service.json,
            // with the parent folders created when missing.
            String targetPath = path.replace("[taskId]", successTaskId).replace("[serverName]", serverName);
            File targetFile = new File(targetPath);
            if(targetFile.exists()){
                writeLog(targetPath+"已存在，无需处理");
                continue;
            }
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }
            FileUtil.copyFileUsingFileChannels(sourcePath, targetPath);
            if (!targetFile.exists()) {
                writeLog("扩展二开md5文件复制失败");
                return failed("md5处理失败");
            }
        }
        return null;
    }

    /**
     * ecode中同步系统表数据
     * @param taskId
     * @return
     */
    public JsonResponse updateEcodeSystemConfig(String taskId){
        // Appends the task's extension server names to the comma-separated DATA_VALUE of the
        // weaver.ecode.secdevjar.deploy.viewservice row in ECOD_SYSTEM_CONFIG. The database is
        // reached through the ecode service's data id, and the connection is closed by
        // try-with-resources. A blank current value, or a task with no names, is a failure. Names
        // already in the list are skipped.
        writeLog("开始处理ecode的二开数据");
        String querySql = "SELECT DATA_VALUE FROM ECOD_SYSTEM_CONFIG WHERE DATA_KEY = 'weaver.ecode.secdevjar.deploy.viewservice'";
        String updateSql = "update ecod_system_config set data_value = ? where data_key = 'weaver.ecode.secdevjar.deploy.viewservice'";
        //先获取连接 创建一个连接对象
        try (Connection conn = DBUtil.getConnByDataId("weaver-ecode-service.properties")) {
            if (conn == null) {
                writeLog("获取二开服务的数据库连接失败");
                return failed("获取二开服务的数据库连接失败");
            }
            // A null result set means the query gave nothing usable and is reported as a failure.
            ResultSet resultSet = JdbcUtil.excuteQuery(conn, querySql);
            if (resultSet == null) {
                writeLog("没有获取到ECOD_SYSTEM_CONFIG的信息");
                return failed("");
            }
            String dataValue = "";
            // Only the last row read is kept. The lower-case column label is tried first and the
            // upper-case one only when that gives blank.
            while (resultSet.next()) {
                dataValue = resultSet.getString("data_value");
                if(StringUtils.isBlank(dataValue)){
                    dataValue = resultSet.getString("DATA_VALUE");
                }
            }
            writeLog("ECOD_SYSTEM_CONFIG中获取到的data_value值为："+dataValue);
            if(StringUtils.isBlank(dataValue)){
                writeLog("ECOD_SYSTEM_CONFIG中获取到的data_value为空，先不做更新");
                return failed("");
            }

            //数据更新，先获取本次服务的名称
            MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
            MicroServerDetail param = new MicroServerDetail();
            param.setTaskId(taskId);
            List<MicroServerDetail> microServerDetails = microServerDetailService.selectByCondition(param);
            //将获取到的服务名称放入set中，防止重复处理
            Set<String> detailSet = new HashSet<>();
            // The set removes duplicate names among the task's details before comparing them with
            // the stored list.
            for(MicroServerDetail microServerDetail:microServerDetails){
                detailSet.add(microServerDetail.getServerName());
            }
            if(ObjectUtils.isEmpty(detailSet)){
                writeLog("没有获取到二开扩展服务的服务名，taskId="+taskId);
                return failed("");
            }
            // Stored names are trimmed before removal, so "a, b" still matches "b".
            for(String existName:dataValue.split(",")){
                detailSet.remove(existName.trim());
            }
            if(ObjectUtils.isEmpty(detailSet)){
                writeLog("二开扩展服务名已存在，无需更新");
                return null;
            }

            // 更新数据
            try (PreparedStatement preparedStatement = conn.prepareStatement(updateSql)) {
                // Data value "weaver-secondev-service" plus new name
                // "weaver-secondev-extend-service" gives
                // "weaver-secondev-service,weaver-secondev-extend-service". With several new
                // names, HashSet order decides their order.
                dataValue = dataValue + "," + String.join(",", detailSet);
                writeLog("更新后的dataValue为："+dataValue);
                preparedStatement.setString(1, dataValue);
                int rowsUpdated = preparedStatement.executeUpdate();
                // An update that changes zero rows is not reported as a failure.
                if (rowsUpdated > 0) {
                    writeLog("updateEcodeSystemConfig更新成功");
                }
            } catch (Exception e) {
                writeErrorLog("执行sql发生异常，原因：",e);
                return failed("执行sql发生异常");
            }
            writeLog("ecode的二开数据处理完成");
        } catch (Exception e) {
            writeErrorLog("updateEcodeSystemConfig发生异常，原因：", e);
            return failed("updateEcodeSystemConfig发生异常");
        }
        return null;
    }

    /**
     * 获取二开服务的war包
     * @return
     */
    public JsonResponse getSecondevWar(){
        // Builds ECOLOGY_PROJECT/merge/weaver-secondev-service.war from the base service's
        // deployed ROOT folder. It zips ROOT on the service's machine, brings the zip into
        // PACKAGE_PATH/temp, unpacks it, strips the _secondev jars and the secondev dubbo context,
        // and zips ROOT again. Returns null on success.
        writeLog("开始获取二开服务的war包");
        try {
            //获取weaver-secondev-service--机器信息
            Map<String, Object> secondMap = ServerMachineManager.getInstance().getByServerName("weaver-secondev-service");
            if (ObjectUtils.isEmpty(secondMap)) {
                return failed("未查到安装成功的weaver-secondev-service");
            }
            // This record is read with the camel-case keys machineId and installPath, unlike the
            // snake_case keys of the other server-machine rows.
            String machineId = (String) secondMap.get("machineId");
            String installPath = (String) secondMap.get("installPath");
            //先找到路径，然后把路径压缩成zip包
            String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
            // The first zip is written to the machine's package path, then copied or downloaded
            // into the local temp folder.
            String targetPath = getPackagePath(machineId)+"weaver-secondev-service"+".war";
            String warPath = InstallConstant.ECOLOGY_PROJECT+ File.separator + "merge" + File.separator + "weaver-secondev-service"+".war";
            String temp = InstallConstant.PACKAGE_PATH+"temp";

            String tmpWar = temp + File.separator + "weaver-secondev-service"+".war";
            // A war left from an earlier run is removed so that the copy or download below starts
            // fresh.
            if(new File(tmpWar).exists()){
                new File(tmpWar).delete();
            }
            File file = new File(temp);
            if(!file.exists()){
                file.mkdirs();
            }
            // deleteJar and the final zip expect the archive to unpack into temp/ROOT. Locally,
            // ZipUtil.zip with withSrcDir set to true keeps ROOT as the top folder inside the
            // archive.
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if(masterMonitor){
                //本地压缩
                ZipUtil.zip(rootPath,targetPath,true);
                FileUtil.copyFileUsingFileChannels(targetPath, tmpWar);
            }else {
                //远程
                RemoteFileUtil.zipRemoteFile(machineId, rootPath, targetPath);
                //下载
                RemoteFileUtil.getFile(targetPath,tmpWar,machineId);
            }
            //找到copy过来的包，进行解压
            ZipUtil.unzip(tmpWar,temp);
            //找到解压后的包进行处理
            boolean b = deleteJar(temp);
            // deleteJar fails only when temp/ROOT/WEB-INF/lib is missing, for example when the
            // archive did not unpack into a ROOT folder.
            if(!b){
                writeLog("二开文件清理失败");
                return failed("二开文件清理失败");
            }
            //删除之前的war包
            if(new File(warPath).exists()){
                // The previous war is removed so that the existence check after zipping reflects
                // this run only.
                new File(warPath).delete();
            }
            if(!new File(warPath).getParentFile().exists()){
                new File(warPath).getParentFile().mkdirs();
            }
            // withSrcDir is false here, so the war's entries sit at the archive root, not under
            // ROOT/.
            ZipUtil.zip(temp+File.separator+"ROOT",warPath,false);
            if(!new File(warPath).exists()){
                writeLog("war包生成失败");
                return failed("war包生成失败");
            }
            // Only temp/ROOT is removed. The temporary war stays in temp until the next run
            // deletes it.
            FileUtils.deleteDirectory(new File(temp+File.separator+"ROOT"));
            writeLog("二开服务的war包获取成功");
        } catch (Exception e) {
            writeErrorLog("获取二开服务的安装包发生异常，原因：", e);
            return failed("获取二开服务的安装包发生异常");
        }
        return null;
    }

    /**
     * Removes every file in ROOT/WEB-INF/lib whose name starts with "_secondev", and the classes
     * file applicationContex-secondev-secondev-dubbo.xml. It returns true whenever the lib folder
     * exists, whatever the individual delete calls return.
     */
    private boolean deleteJar(String rootPath){
        String libPath = rootPath+ "/ROOT/WEB-INF/lib";
        File file = new File(libPath);
        if(!file.exists()){
            return false;
        }
        String[] list = file.list();
        List<String> needDeleteList = new ArrayList<>();
        for(String s:list){
            if(s.startsWith("_secondev")){
                needDeleteList.add(s);
            }
        }
        //找到需要删除的jar包
        for(String s:needDeleteList){
            File deleteFile = new File(libPath+ File.separator+s);
            writeLog("清理lib下边的"+s);
            if(deleteFile.exists()){
                deleteFile.delete();
            }
            writeLog(s+"清理完成");
        }

        String dubboPath = rootPath+"/ROOT/WEB-INF/classes/applicationContex-secondev-secondev-dubbo.xml";
        if(new File(dubboPath).exists()){
            new File(dubboPath).delete();
        }

        return true;
    }

    /**
     * 更新二开服务名
     * @param serverName
     * @param installPath
     * @param machineId
     * @param taskId
     * @return
     */
    public boolean updateSecdevServiceName(String serverName,String installPath,String machineId,String taskId){
        // Only for extension installs: sets spring.application.name in the instance's
        // allinone-merge-metadata.properties to the given server name, then reads it back. A
        // missing file or a value that does not match after writing gives false. When the task is
        // not an extension install, nothing is done and true is returned.
        if(!isInstallExtendSecdev(taskId)){
            return true;
        }
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        String applicationPath = installPath+"/webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties";
        writeLog("开始处理独立二开的服务名，serverName="+serverName+",installPath="+installPath+",ip="+ip);
        // Existence is checked by machine id for both branches, including the master monitor.
        boolean exists = RemoteFileUtil.existsForMachineId(applicationPath, machineId);
        if(!exists){
            writeLog("applicationPath="+applicationPath+",ip="+ip+",不存在，更新服务名失败");
            return false;
        }
        if(masterMonitor){
           //本地处理
            PropUtil.putSafeProperties(applicationPath,"spring.application.name",serverName);
            String name = PropUtil.getProperties(applicationPath, "spring.application.name");
            if(!serverName.equals(name)){
                return false;
            }
        }else {
            //远程处理
            RemoteFileUtil.updatePropFile(applicationPath,"spring.application.name",serverName,ip);
            String name = RemoteFileUtil.getPropValue(applicationPath, "spring.application.name", ip);
            if(!serverName.equals(name)){
                return false;
            }
        }
        writeLog("二开服务名处理完成");
        return true;
    }

    /**
     * 安装完成后，数据处理
     * @param taskId
     * @return
     */
    public JsonResponse afterInstall(String taskId){
        // Saves a detail for every server-machine row named weaver-secondev-service that has none
        // yet. Old and new names are both the base name, the group is empty, and the task id is
        // taken from the row itself. The query has no task filter, so rows from any task are
        // covered, and rows that already have a detail are left as they are.
        writeLog("服务安装完成，开始处理数据");
        try {
            List<Map<String, Object>> secondList = ServerMachineManager.getInstance().queryByServerName("weaver-secondev-service");
            for(Map<String,Object> map:secondList){
                //判断当前id是否已存在
                String serverMicroId = (String) map.get("id");
                MicroServerDetailService microServerDetailService = new MicroServerDetailServiceImpl();
                MicroServerDetail microServerDetail = microServerDetailService.selectByServerId(serverMicroId);
                if(ObjectUtils.isNotEmpty(microServerDetail)){
                    continue;
                }
                saveMicroDetail(serverMicroId,"weaver-secondev-service","weaver-secondev-service","",(String) map.get("task_id"));
            }
        }catch (Exception e){
            writeErrorLog("安装完成后，更新二开数据发生异常，原因：",e);
            return failed("安装完成后，更新二开数据失败");
        }
        writeLog("扩展二开数据处理完成");
        return null;
    }

}
