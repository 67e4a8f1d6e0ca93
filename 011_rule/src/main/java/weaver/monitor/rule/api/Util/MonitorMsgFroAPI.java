/*
 * Serves an administrative POST endpoint that runs one maintenance or migration action, chosen by
 * the "ID" value in the request body, whenever the operation is "acquireAllServiceAPI.json". Each
 * branch reads its own string parameters from the body, calls a static or newly created service,
 * and wraps the result with successed or failed from BaseControl or with the failedAPI helper
 * defined here. Branches are tested in order and the first matching ID returns. IDs matched by no
 * named branch are checked against APIConstant.IDSET. The dockerUtil and dockerUtilStop branches
 * share state through the static DockerUtils fields dockerThread and dockerLoading.
 */
package weaver.monitor.rule.api.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.middleware.fix.XcQuickService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.InstallELKService;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.NginxInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.services.CompareIPDiffEnv;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationEnvIPCheck;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeE10StandAloneService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleMulityChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleStandAloneChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.WinParsePackToLinuxService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationOperationService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.R;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationSqlAutoExecute;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.IPUtil;

/**
 * @description 对外接口
 */
public class MonitorMsgFroAPI extends BaseControl {

    private MonitorMsgServices services = new MonitorMsgServices();


    /**
     * Acts only when the operation equals "acquireAllServiceAPI.json", ignoring case; any other
     * operation skips every branch and reaches the final return of null.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        /**
         *  根据唯一ID获取响应数据
         */
        if ("acquireAllServiceAPI.json".equalsIgnoreCase(operation)) {
            // The cast requires ID to be a String or absent. Each comparison is written as
            // literal.equals(ID), so a missing ID matches no named branch and ends in the
            // failedAPI response at the bottom.
            String ID = (String) requestBody.get("ID");

            if ("parseAllConfigForIp".equals(ID)) {
                // The map from config source to its IP list is serialised to JSON text and parsed
                // back into a fastjson JSONObject, so successed receives a JSON object instead of
                // a raw Map.
                Map<String, List<String>> envIpMap = new  MigrationEnvIPCheck().parseAllConfigForIp();
                JSONObject json = JSON.parseObject(JSON.toJSONString(envIpMap));
                return successed(json);
            }
            if("handleConvergedConfig".equals(ID)){
                // The migration UUID is the text of uuidFile.txt inside
                // ZipFolderService.MIGRATION_DIR. The redis branch below reads it the same way.
                String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator+"uuidFile.txt");
                MigrationE10Service.handleConvergedConfig(migration_uuid);
                return successed("handleConvergedConfig完成");
            }
            // The two refusals run before anything is changed, so a rejected request leaves paths
            // and data untouched. Windows path conversion and the ansible config fix must precede
            // the backup and clearing, and any fixAnsibleConfig result other than "success" stops
            // the request before bakAndClearBasicData runs.
            if("clearBasicTableForAllSystemMigration".equals(ID)){
                //判断是源环境就禁止执行
                if(StartMigrationService.clearDataCheckIsSource()){
                    return failed("当前环境就是源环境，禁止执行清理基础表数据操作");
                }
                //已经迁移过的环境，不予清理基础表数据
                if(StartMigrationService.checkHaveMigrationTable()){
                    return failed("查询到该环境已经是迁移过的环境，停止清理基础表数据");
                }
                //windows换路径成linux路径
                WinParsePackToLinuxService.modifyWindowsPathToLinux();
                //修正ansible中的config配置文件
                String res = StartMigrationService.fixAnsibleConfig();
                if(!"success".equals(res)){
                    return failed(res);
                }
                //数据库 备份清理基础表数据入口
                new StartMigrationService().bakAndClearBasicData();
                return successed("备份清理基础表数据完成，请重启运维平台");
            }
            if("insertClusterNodeChange".equals(ID)){
                // Inserts the two change types with codes "0" and "1", then returns the full map
                // read back from the mapper, so the caller sees the stored state rather than just
                // the inserts.
                ClusterChangeMsgMapper.insert("0","全系统迁移");
                ClusterChangeMsgMapper.insert("1","节点复制");
                Map<String, String> res = ClusterChangeMsgMapper.getClusterChangeMsg();
                return successed(res);
            }
            if("handlerRedisConfigByFsCurl".equals(ID)){
                SystemMigrationLogger.info("开始处理redis配置");
                String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator+"uuidFile.txt");
                try {
                    // The boolean from handlerRedisConfig is appended to the success text. Any
                    // exception is printed, logged and returned through failed with its toString
                    // text.
                    boolean res = new StartMigrationService("test").handlerRedisConfig(migration_uuid);
                    return successed("处理redis配置"+res);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("curl调用redis配置处理失败");
                    return failed("处理redis配置失败:"+e.toString());
                }
            }
            if("getInitSqlFile".equals(ID)){
                String res = StartMigrationService.getInitSqlFile();
                return successed(res);
            }
            if("mulityModifyServerConfig".equals(ID)){
                String res = SingleMulityChangeIpService.mulityModifyServerConfig();
                return successed(res);
            }
            if("changeMulityIpMasterNodeIp".equals(ID)){
                if(!PlatformConfigHelper.isTomcat()){
                    return failed("当前环境不是Tomcat环境，不能执行此操作");
                }
                String res = SingleMulityChangeIpService.changeIpMasterNodeIp();
                return successed(res);
            }
            if("forceChangeSingleAloneIp".equals(ID)){
                // Both values are required. They are trimmed before use, so strings made only of
                // spaces pass this check and reach changeIp as empty strings.
                String sourceStr = (String)requestBody.get("sourceStr");
                String targetStr = (String)requestBody.get("targetStr");
                if(null == sourceStr || null == targetStr){
                    return failed("未传入正确参数");
                }
                String res = SingleStandAloneChangeIpService.changeIp(sourceStr.trim(),targetStr.trim());
                return successed(res);
            }
            if("fileStorePathReplaceForDatabase".equals(ID)){
                String sourceStr = (String)requestBody.get("sourceStr");
                String targetStr = (String)requestBody.get("targetStr");
                // Both paths must be at least two characters long and must differ. For example,
                // "/" is rejected, while "/a" and "/b" are accepted.
                if(null == sourceStr || sourceStr.length()<2 || null == targetStr || targetStr.length()<2){
                    return failed("请传入正确参数");
                }
                if(sourceStr.equals(targetStr)){
                    return failed("源路径和目标路径不能相同");
                }
                // Both SQL steps always run, even when the first one fails. Each result other than
                // "success" is appended with a trailing comma. For example, if the ESB step
                // returns "err" and the file-store step succeeds, res becomes "err," (length 4)
                // and is returned through failed.
                String res = "";
                String message= MigrationSqlAutoExecute.exeuteEsbFilePath(sourceStr,targetStr);
                if(!"success".equals(message)){
                    res += (message+",");
                }
                message = MigrationSqlAutoExecute.exeutefileStorePath(sourceStr,targetStr);
                if(!"success".equals(message)){
                    res += (message+",");
                }
                if(null != res && res.length()>= 2){
                    return failed(res);
                }
                return successed("处理数据完成,请继续完成迁移文档剩下内容");
            }
            if("migrationWeaverImAndEteamsSql".equals(ID)){
                // Only the exact text "success" counts as success; any other message from
                // executeDeleteRes is passed back unchanged through failed.
                String message = MigrationSqlAutoExecute.executeDeleteRes();
                if("success".equals(message)){
                    return successed("处理数据完成");
                } else {
                    return failed(message);
                }
            }
            if("zxbsPush".equals(ID)){//专项标识推送
                // The boolean from handlerZxbs is reported inside a success response, so a false
                // result still returns through successed.
                boolean flag = LicenseService.handlerZxbs();
                return successed("专项标识推送完成,推送结果:"+flag);
            }
            if("continueMigration".equals(ID)){
                //迁移中断后，没有迁移完成，进行手动触发继续迁移
                new StartMigrationService().migrationTotalEntryContinue();
                return successed("继续迁移中，请查看迁移日志");
            }
            if("dockerUtil".equals(ID)){
                // Image generation runs on a new thread, so the request returns "start..." at
                // once. The thread is stored in DockerUtils.dockerThread so that the
                // dockerUtilStop branch can reach it later.
                Thread dockerThread = new Thread(() -> new DockerUtils().doGenerateDockerImage());
                dockerThread.start();
                DockerUtils.dockerThread = dockerThread;
                return successed("start...");
            }
            if("dockerUtilStop".equals(ID)){
                try {
                    // Clears the static dockerLoading flag before stopping the stored thread. Any
                    // exception while stopping is logged, and "stop..." is returned either way.
                    DockerUtils.dockerLoading = false;
                    DockerUtils.dockerThread.stop();
                    LogUtil.writeLog("docker","","停止打包服务线程");
                }catch (Exception e){
                    LogUtil.writeLog("docker","","停止打包服务线程"+ XcUtils.getExceptionString(e));
                }
                return successed("stop...");
            }
            if("addelk".equals(ID)){
                try {
                    // The JsonResponse from addelk is nested as the data of a successed response.
                    // An exception is logged under "addelk" and its message is returned through
                    // failed.
                    JsonResponse addelk = new InstallELKService().addelk();
                    return successed(addelk);
                } catch (Exception e) {
                    LogUtil.writeLog("addelk","", XcUtils.getExceptionString(e));
                  return failed(e.getMessage());
                }
            }
            if("extendng".equals(ID)){
                try {
                    String ip = (String)requestBody.get("ip");
                   NginxInstallHelper helper =  new NginxInstallHelper();
                    // A blank result from extend is reported as "ok". Exceptions are logged under
                    // "dockerInstall" and their message is returned through successed, not failed.
                    String extend = helper.extend(ip);
                    if(StringUtils.isBlank(extend)){
                        return successed("ok");
                    }
                    return successed(extend);
                } catch (Exception e) {
                    LogUtil.writeLog("dockerInstall","", XcUtils.getExceptionString(e));
                    return successed(e.getMessage());
                }
            }
            if("xcquick".equals(ID)){
                try {
                    // The type and four argument keys are read as optional. Absent keys reach
                    // routing as null, and routing alone decides how they are used.
                    String type = (String)requestBody.get("type");
                    String arg01 = (String)requestBody.get("arg01");
                    String arg02 = (String)requestBody.get("arg02");
                    String arg03 = (String)requestBody.get("arg03");
                    String arg04 = (String)requestBody.get("arg04");
                    XcQuickService helper =  new XcQuickService();
                    String routing = helper.routing(type,arg01,arg02,arg03,arg04);
                    return successed(routing);
                } catch (Exception e) {
                    LogUtil.writeLog("dockerInstall","", XcUtils.getExceptionString(e));
                    return successed(e.getMessage());
                }
            }
            if("migratequick".equals(ID)){
                try {
                    String type = (String)requestBody.get("type");
                    String arg01 = (String)requestBody.get("arg01");
                    String arg02 = (String)requestBody.get("arg02");
                    String arg03 = (String)requestBody.get("arg03");
                    String arg04 = (String)requestBody.get("arg04");
                    MigrationOperationService operationService = new MigrationOperationService();
                    // Same parameter shape as xcquick, but this branch returns an R object, and
                    // exceptions go through failed with their message.
                    R migratequick = operationService.routing(type, arg01, arg02, arg03, arg04);
                    return successed(migratequick);
                } catch (Exception e) {
                    LogUtil.writeLog("migratequick","", XcUtils.getExceptionString(e));
                    return failed(e.getMessage());
                }
            }
            if("addplugin".equals(ID)){
                try {
                    // The three installers run in sequence, and their results are joined with
                    // spaces, for example "true    false   true". An exception in one installer
                    // skips the ones after it and returns the message through successed.
                    LibreofficeInstallHelper libreofficeHelper = new LibreofficeInstallHelper();
                    boolean install = libreofficeHelper.install();
                    GoogleChromeInstallHelper chromeHelper = new GoogleChromeInstallHelper();
                    boolean install2 = chromeHelper.install();
                    WkhtmltopdfInstallHelper wkhtmltopdfHelper = new WkhtmltopdfInstallHelper();
                    boolean install3 = wkhtmltopdfHelper.install();
                    return successed(install+"    "+install2+"   "+install3);
                } catch (Exception e) {
                    LogUtil.writeLog("addplugin","", XcUtils.getExceptionString(e));
                    return successed(e.getMessage());
                }
            }
            if("checkssh".equals(ID)){
                return successed(XcShellUtils.checkAll());
            }
            if("refreshssh".equals(ID)){
                return successed(XcShellUtils.reFreshAllSession());
            }
            if ("tetete".equals(ID)) {
                return successed(IPUtil.getInnerIps());
            }
            if ("addfilebeat".equals(ID)) {
                String ip = (String)requestBody.get("ip");
                // The IP must match a known machine in MachineInfoManager. An unknown or missing
                // IP gives a failure, otherwise the FileBeat install targets that machine's id.
                MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
                if(null == machineInfoByIp){
                    return failed("未传入正确参数");
                }
                return successed(new InstallELKService().installFileBeatForOneMachine(machineInfoByIp.getId()));
            }
            //修正nacos的db配置
            if("fixNacosProperties".equals(ID)){
                String sourceStr = (String)requestBody.get("sourceStr");
                String targetStr = (String)requestBody.get("targetStr");
                String migrationUuid = (String)requestBody.get("migrationUuid");
                // Requires sourceStr and migrationUuid and requires sourceStr to differ from
                // targetStr. Only migrationUuid is then passed to fixNacosProperties.
                if(null == sourceStr || sourceStr.equals(targetStr) || null == migrationUuid){
                    return failed("未传入正确参数");
                }
                return successed(NacosBakProperties.fixNacosProperties(migrationUuid));
            }
             //导出wec所需的原始license数据
            if("exportLicenseMsgForWec".equals(ID)){
                // The LicenseService result is returned as is, without the successed wrapper used
                // by the other branches.
                return new LicenseService().exportLicenseMsgForWec();
            }

             //获取mysql连接用户
           if("migrationGetMysqlUser".equals(ID)){
               return successed(NacosBakProperties.migrationGetMysqlUser());
           }

            //替换数据库的host地址
            if("replaceDBMsgByCurl".equals(ID)){
                String sourceStr = (String)requestBody.get("sourceStr");
                String targetStr = (String)requestBody.get("targetStr");
                // No validation is done here. Both strings, null included, go straight to
                // replaceDBMsgByCurl.
                return successed(new MigrationService().replaceDBMsgByCurl(sourceStr,targetStr));
            }
            //获取是否有升级任务
            if("BetaUpgradeCurl".equals(ID)){
                String operationType = (String) requestBody.get("operationType");
                SystemMigrationLogger.info("BetaUpgradeCurl---->operationType:"+operationType);
                // Any failure to load the class, construct it through its no-argument constructor
                // or invoke betaUpgradeCurl is caught below and logged. The request then still
                // ends with the generic completion message.
                try {
                    //用反射
                    Class<?> clazz = Class.forName("weaver.monitor.cloudupgrade.services.CloudUpgradeService");
                    //核心类的实例
                    Object obj = clazz.newInstance();
                    //反射获取方法名
                    Method method = clazz.getMethod("betaUpgradeCurl");
                    //调用方法
                    Object restObj=method.invoke(obj,null);
                    SystemMigrationLogger.info("getUpgradingTask--->restObj:"+restObj);
                    // When the invoked method's result prints as "true", a bare Boolean true is
                    // returned instead of a wrapped response. Any other result falls through to
                    // the generic completion message.
                    if("true".equals(restObj.toString())){
                        return true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("获取是否有升级任务抛出异常:"+e.toString());
                }
                return successed("curl调用完成，请查看云端升级日志确认是否成功");
            }

            //处理E10单机的ip变更
            if("changeSingleAloneIp".equals(ID)){
                //判断是否是单体单机模式
                if(!SingleStandAloneChangeIpService.checkSingleStandMethod()) return failed("当前环境不是单体单机环境，不能执行此操作");
                //判断是否是windows环境
                if(SystemUtils.IS_OS_WINDOWS) return failed("当前环境是windows环境，不支持节点复制动作，无需进行此操作");
                // The single-instance mode check and the non-Windows check run first. Only then
                // must targetStr be present and non-empty; it is the sole argument passed to
                // changeSingleAloneIp.
                String targetStr = (String)requestBody.get("targetStr");
                if(null == targetStr || targetStr.length()< 1){
                    SystemMigrationLogger.info("请输入需要把源环境IP换成对应的目标IP地址，使用curl命令");
                    return failed("请输入需要把127.0.0.1换成哪个地址，完成正确入参，再使用此curl命令");
                }
                return successed(new NodeE10StandAloneService().changeSingleAloneIp(targetStr));
            }
             //清理所有节点复制的任务日志。
            if("clearCopyNodeTask".equals(ID)){
                // cleanTask runs unconditionally, with no parameters read from the body.
                new NodeMigrationService().cleanTask();
                return successed("取消完成，请刷新页面重试");
            }
            //迁移后，替换nacos中的数据库配置
            if("migrationReplaceNacosDBMsg".equals(ID)){
                String sourceStr = (String)requestBody.get("sourceStr");
                String targetStr = (String)requestBody.get("targetStr");
                String migrationUuid = (String)requestBody.get("migrationUuid");
                // All three values are required. They are passed to updateNacosDbMsg in the order
                // uuid, source, target.
                if(null == sourceStr || null == targetStr  || null == migrationUuid){
                    return failed("未传入正确参数");
                }
                return successed(NacosBakProperties.updateNacosDbMsg(migrationUuid ,sourceStr ,targetStr ));
            }
            //迁移后环境验证，比对迁移前后环境中的IP信息是否一致
            if("migrationSuccessCompareIp".equals(ID)){
                try {
                    // The comparison text decides among three outcomes: longer than one character
                    // and not "error" means differences are reported, "error" means the comparison
                    // itself failed, and null or at most one character means no differences. For
                    // example, an empty string gives the normal message. The first two outcomes
                    // are still sent through successed.
                    String msg = new CompareIPDiffEnv().compareDiffEnvConfitTxt();
                    SystemMigrationLogger.info("migrationSuccessCompareIp---->msg:"+msg);
                    if(null != msg && msg.length()>1 && !"error".equals(msg) ){
                        return successed(msg + ",如不清楚是否有影响，请联系李工协助确认");
                    }else if( null != msg && msg.length()>1 && "error".equals(msg)){
                        return successed("迁移后对比迁移前环境中的IP信息动作失败，请反馈给李工排查确认");
                    }else{
                        return successed("迁移前后环境信息正常，请继续往下操作");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("迁移完成后，对比获取迁移后环境和迁移前环境中包含的IP信息抛出异常,请联系李工确认是否继续往下:"+e.toString());
                    return failed("迁移后对比迁移前环境中的IP信息动作失败:"+e.toString());
                }
            }
            //扩展修复 nacos中rpc和shutdownport值小于2000的问题
            if("migrationReplaceRpcport".equals(ID)) {
                // Parsing happens before the null check, so a missing or non-numeric startPort
                // throws inside the try and returns failed with the exception text. Ports below
                // 2000 are rejected: "1500" fails and "8080" passes. migrationUuid must be present
                // but is not passed on.
                String startPort = (String)requestBody.get("startPort");
                String migrationUuid = (String)requestBody.get("migrationUuid");
                try {
                    int port = Integer.parseInt(startPort);
                    if(port < 2000 ) return failed("未传入正确参数");
                }catch (Exception e){
                    e.printStackTrace();
                    return failed("未传入正确参数:"+e.toString());
                }
                if(null == startPort || null  == migrationUuid){
                    return failed("未传入正确参数");
                }
                return successed(NacosBakProperties.updateRpcPortMigration(Integer.parseInt(startPort)));
            }

            //扩展修复 nacos中rpc和shutdownport值小于2000的问题
            if("migrationReplaceShutDownport".equals(ID)) {
                // Uses the same validation as the rpc port branch: the port must parse and be at
                // least 2000, and migrationUuid must be present. Only the parsed port reaches
                // updateShutDownPortMigration.
                String startPort = (String)requestBody.get("startPort");
                String migrationUuid = (String)requestBody.get("migrationUuid");
                try {
                    int port = Integer.parseInt(startPort);
                    if(port < 2000 ) return failed("未传入正确参数");
                }catch (Exception e){
                    e.printStackTrace();
                    return failed("未传入正确参数:"+e.toString());
                }
                if(null == startPort || null  == migrationUuid){
                    return failed("未传入正确参数");
                }
                return successed(NacosBakProperties.updateShutDownPortMigration(Integer.parseInt(startPort)));
            }

            // Handles IDs that no named branch matched. The ID must be non-empty and listed in
            // APIConstant.IDSET, and a Docker environment refuses all of them. An ID in the set
            // that matches none of the three checks below leaves the block and returns null.
            if(null != ID &&  ID.length() >= 1 && APIConstant.IDSET.contains(ID)){
                if(OutputMessageService.isDockerEnv()) return failed("docker环境不做数据推送处理...");
                //#核对数据刷新
                if ("2580807dae5e4f15ba3471a1119854563".equals(ID)) {
                    try {
                        OutputMessageService.AllServerNacosMsgToDataModel();
                        return successed("调用刷新完成");
                    }catch (Exception e){
                        return failed("请传入正确入参");
                    }
                }
                if ("1fc0807dae5e4f15ba3471a11198506a".equals(ID)) {
                    try {
                        OutputMessageService.getEcodeServiceNeedData();
                        return successed("调用刷新完成");
                    }catch (Exception e){
                        ToolUpgradeLogger.info("云商店调用刷新失败:"+e.toString());

                        return failed("刷新失败");
                    }
                }
                if ("3fc0807dae5e4f15ba3471a111982369".equals(ID)) {
                    //合同管理模块接口对接函数
                    try {
                        OutputMessageService.ebuilderServiceData();
                        return successed("调用刷新完成");
                    }catch (Exception e){
                        ToolUpgradeLogger.info("合同管理模块接口报错："+e.toString());
                        return failed("刷新失败");
                    }
                }
            }else{
                // Unknown, empty or missing IDs get the failedAPI shape, not failed from
                // BaseControl.
                return failedAPI("未传入正确参数");
            }
        }
        // Reached when the operation does not match or when an IDSET entry has no handler above.
        return null;
    }

    //替换返回前端的结果
    public synchronized static JSONObject failedAPI(String message){
        JSONObject resObj = new JSONObject();
        resObj.put("success","false");
        resObj.put("message",message);
        resObj.put("data",null);
        return resObj;
    }

    /**
     * Mirrors failedAPI, with "success" as the string "true", the fixed message "获取成功" and the
     * caller's data object.
     */
    public static JSONObject successedAPI(Object data){
        JSONObject resObj = new JSONObject();
        resObj.put("success","true");
        resObj.put("message","获取成功");
        resObj.put("data",data);
        return resObj;
    }


}
