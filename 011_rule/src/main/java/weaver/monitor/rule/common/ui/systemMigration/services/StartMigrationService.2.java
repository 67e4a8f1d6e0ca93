package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.StartMigrationTaskRecoverUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

// Full-system migration flow that retries a previously interrupted migration task: it
// restores the around-services, runs the data import and the nacos and environment
// handling, and resets the migration state when it finishes.
public class StartMigrationService {
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    public MigrationWsUtil wsUtil = null;
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    public static boolean migrationInstallArund = false;
    private static boolean flag = false;
    public static String retryMigrationTaskId;
    public static String newDbIp;
    public static String newDbPort;
    public static boolean migrationArounInstallFlag;

    /**
     * Retries an interrupted full-system migration for taskId. wsUtil must be set first, because
     * it is used with no null check. Returns false when the retry stops early; returns true on
     * completion, and also after an exception is caught below.
     */
    public boolean retryMigrationTotalEntry(String taskId){
        String migration_uuid = "";
        // May be empty; a fallback from migrationServerMpper is tried further down, after the uuid
        // has already been used to build the es.txt and nacos.txt paths.
        migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        wsUtil.sendWsMessage("正在恢复上次迁移任务进度，请稍等...",0);

        // In a cluster, a true result from conndbFix ends the retry with false before any state is
        // changed.
        if (!NacosService.isStandAlone() && conndbFix(migration_uuid)){
            return false;
        }

        //尝试重新安装周边，重新安装周边状态为5的服务
        StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "1";
        StartMigrationTaskRecoverUtil.MIGRTAION_TYPE = "2";
        /**
         * 将需要重新安装的周边服务设置为待安装状态
         */
        jdbcTemplate.update("update server_machine set status = 0 where task_id =? and status = 5",taskId);
        // The SQL text is concatenated only for the log; the update itself binds taskId as a
        // parameter.
        SystemMigrationLogger.info("updateServerMachine_sql:update server_machine set status = 0 where task_id ='" + taskId + "' and status = 5");


        wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待.....",0);
        boolean flagRetry = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
        if (flagRetry){
            wsUtil.sendWsMessage("周边服务安装完成",0);
            StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "2";
            SystemMigrationLogger.info("周边失败的情况已经处理掉了，周边数据入库成功，继续往下迁移操作");

            wsUtil.sendWsMessage("周边处理完成，继续迁移操作...",0);
            migrationInstallArund = true;
        }else {
            migrationArounInstallFlag = false;
            wsUtil.sendWsMessage("周边服务安装失败，请联系李四，王五（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续",4);
            return false;
        }

        boolean finallMigrationFlag = false;
        MigrationResult result = new MigrationResult();
        result.setTaskId(taskId);
        try {
            result.setMigrationUuid(migration_uuid);
            if (PlatformConfigHelper.isXC()){
                savePlan();
                boolean suc = serverNameDBidHandler();
                showMsg("db_id替换结果:" + suc);
            }

            // A marker file under the uuid directory means the source had auth enabled, giving
            // flag "1"; its absence gives "2". Both flags are reset to "0" when the migration
            // ends.
            String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "es.txt";
            if(new File(esFile).exists()){
                SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
                setEsAuthCheck("1");
            }else{
                SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
                setEsAuthCheck("2");
            }
            String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacos.txt";
            if(new File(nacosFile).exists()){
                SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
                setNacosAuthCheck("1");
            }else{
                SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
                setNacosAuthCheck("2");
            }

            migrationInstallArund = true;
            if (null == taskId || taskId.length() < 1) {
                wsUtil.sendWsMessage("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段",1);
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                return false;
            }
            if (null == migration_uuid || migration_uuid.length() < 1) {
                migration_uuid = migrationServerMpper.getMigrationUuid();
                if (null == migration_uuid || migration_uuid.length() < 1) {
                    SystemMigrationLogger.info("无法获取migration_uuid");
                    return false;
                }
            }

            if (EnvCheck.continueWhenAroundFaildFlag() || flagRetry){
                SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
            }else {
                return true;
            }

            // A failed or throwing mongo import is only logged; the migration continues.
            try {
                boolean importMongoFlag = MongodbService.importMongoDbData(migration_uuid);
                SystemMigrationLogger.info("mongo数据导入结果:" + importMongoFlag);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("mongo数据导入处理抛出异常:" + e.toString());
            }

            //微服务安装
            boolean succ = false;
            // XC outside Tomcat installs microservices and stops on failure. Every other platform
            // needs a non-empty MigrationService.distributeEntities, or it stops with false.
            if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isTomcat()) {
                MigrationInstallService eiService = new MigrationInstallService(wsUtil);
                succ = eiService.install(taskId);
                result.setServer(succ);
                if (!succ) {
                    showMsg("微服务安装失败，请先处理");
                    return false;
                }
            }else {
                wsUtil.sendWsMessage("开始迁移E10服务，请等待...", 0);
                if (MigrationService.distributeEntities != null && MigrationService.distributeEntities.size() >= 1) {
                    MigrationE10Service e10Service = new MigrationE10Service(wsUtil);
                    e10Service.migrationE10Server(taskId);
                } else {
                    wsUtil.sendWsMessage("获取不到所需迁移的业务服务信息，请联系张三协助（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续", 4);
                    return false;
                }
            }

            finallMigrationFlag = true;

            // nacos handling runs only for services-on-Tomcat, standalone, or a live nacos.
            // Otherwise the retry ends with false and the config result is set to false.
            if (PlatformConfigHelper.isServicesTomcat() || NacosService.isStandAlone() || isNacosAlive()) {
                showMsg("开始处理nacos信息");
                /****************************nacos信息替换标记****************************/
                try {
                    if (!NacosService.isStandAlone()) {
                        NacosBakProperties.handlerNacosMessage(taskId);
                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                        if (!succ) {
                            wsUtil.sendWsMessage("nacos中周边信息替换失败，请联系管理员人工介入修复", 0);
                            // A failed nacos fix does not stop the migration; the flow pauses 60 s
                            // after the message, then continues.
                            Thread.sleep(60000);
                        }
                        result.setConfig(succ);
                        // Cleared after handling and fixing, whether or not the fix succeeded.
                        NacosBakProperties.clearNacosMessage();

                        showMsg("nacos信息处理完毕");
                    }else {
                        SystemMigrationLogger.info("单体环境单独处理naocs文件");
                        boolean flag = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid,"",null,null);
                        if (!flag){
                            wsUtil.sendWsMessage("单体处理config-center下的配置文件异常，联系管理员处理",0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SystemMigrationLogger.info("操作naocs相关文件抛出异常:" + ex);
                }
                try {
                    NacosBakProperties.handleELKConfig(migration_uuid);
                    handleWeaverEnvProperties(migration_uuid);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SystemMigrationLogger.info("操作naocs相关文件抛出异常:" + ex);
                }
                /****************************nacos信息替换完毕****************************/
                /****************************db_id替换处理****************************/
                MigrationServerMpper.updateMigrationServerMachineDbId();
                /****************************db_id替换完毕****************************/

                /**********************修复数据库里server_machine表基础数据************************/
                try {
                    MigrationE10Service.checkMigrationDuplicateRecord(wsUtil);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("检测修复server_machine里基础数据出现异常" + e.toString());
                }
                /**********************修复数据库里基础数据完毕************************/

                /***************tomcat-端口修改处理*************************/
                if (PlatformConfigHelper.isTomcat()) {
                    new CheckPortDistinctService(wsUtil).checkPortDistinct();
                }


                try {
                    // Auth is closed only in a cluster that is not services-on-Tomcat, and only
                    // when the source had no nacos auth (nacos.txt absent).
                    if (!PlatformConfigHelper.isServicesTomcat() && !NacosService.isStandAlone()){
                        if (new File(nacosFile).exists()){
                            SystemMigrationLogger.info("源环境有nacos鉴权，当前环境不给自动关闭");
                        }else{
                            SystemMigrationLogger.info("源环境无nacos鉴权，当前环境自动关闭鉴权");
                            closeNacosAuth();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("关闭nacos鉴权异常:" + e.toString());
                }

                new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);
                //es和nacos都置为0
                SystemMigrationLogger.info("迁移结束设置参数0");
                setEsAuthCheck("0");
                setNacosAuthCheck("0");

                try {
                    LibreofficeInstallHelper libreofficeInstallHelper = new LibreofficeInstallHelper();
                    boolean install = libreofficeInstallHelper.install();
                    GoogleChromeInstallHelper googleChromeInstallHelper = new GoogleChromeInstallHelper();
                    boolean install2 = googleChromeInstallHelper.install();
                    WkhtmltopdfInstallHelper wkhtmltopdfInstallHelper = new WkhtmltopdfInstallHelper();
                    boolean install3 = wkhtmltopdfInstallHelper.install();
                    SystemMigrationLogger.info("安装libreoffice:" + install + ",安装google-chrome:" + install2 + ",安装wkhtmltopdf:" + install3);
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("处理插件抛出异常:" + e.toString());
                }

                // This path is built from EnvCheck.emonitorRootPath, not MIGRATION_DIR. The
                // package's presence only triggers a message; nothing is installed here.
                String jdkPath = EnvCheck.emonitorRootPath + File.separator + "migration"
                        + File.separator + migration_uuid + File.separator + "jdk17.zip";
                if (new File(jdkPath).exists()) {
                    wsUtil.sendWsMessage("JDK17安装包已存在，请联系张三处理JDK17问题",0);
                }

                /**
                 * 自动修复数据库地址
                 */
                if (PlatformConfigHelper.isTomcat() && null != migrationSourceIpMsg(migration_uuid)){
                    SystemMigrationLogger.info("源环境有数据库地址，当前环境自动替换数据库地址:" + newDbIp + ":" + newDbPort);
                    String mesRes = NacosBakProperties.autoReplaceDbMsg(newDbIp, newDbPort,migration_uuid);
                    SystemMigrationLogger.info("自动替换数据库地址结果:" + mesRes);
                    wsUtil.sendWsMessage(mesRes,0);
                }else {
                    SystemMigrationLogger.info("源环境无数据库地址，当前环境不替换数据库地址");
                }

                /**
                 * 分发nginx配置文件
                 */
                if (PlatformConfigHelper.isTomcat()) {
                    try {
                        sendNginxCongfigZip(migration_uuid);
                    }catch (Exception e){
                        e.printStackTrace();
                        SystemMigrationLogger.info("分发nginx配置文件异常:" + e.toString());
                    }
                }

                /**
                 * 修复es和redis配置
                 */
                try {
                    handlerRedisConfig(migration_uuid);
                    SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                    try {
                        String envVersionFlagPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
                                + File.separator + "envVersionFlag.txt";
                        File envVersionFlagFile = new File(envVersionFlagPath);
                        // 源环境没有基线标记文件时，需要处理env配置收敛
                        if (!envVersionFlagFile.exists() || !envVersionFlagFile.isFile()) {
                            showMsg("当前客户基线低于25.05.01，开始恢复处理env配置收敛问题");
                            MigrationE10Service.handleConvergedConfig(migration_uuid);
                        }
                    } catch (Exception es) {
                        es.printStackTrace();
                        SystemMigrationLogger.info("检测基线异常，envVersionFlag.txt");
                    }
                    // Exceptions from the redis, env and nacos db steps are only printed and do
                    // not stop the flow.
                    NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);
                //fix mongo
                String resultMsg = fixAroundAfterInstallForMongoIndex();
                // Any result other than "success" is sent to the user, and the flow pauses 120 s
                // before finishing.
                if (!"success".equals(resultMsg)){
                    wsUtil.sendWsMessage(resultMsg,0);
                    Thread.sleep(120000);
                }

                wsUtil.sendWsMessage("全系统迁移逻辑结束", 2);
                // Cleared only on this path and in the exception handler; the false returns leave
                // it as it was.
                retryMigrationTaskId = "";
            } else {
                showMsg("nacos安装失败，请先处理nacos，迁移已中断");
                result.setConfig(false);
                return false;
            }

        }catch(Exception e){
            e.printStackTrace();
            retryMigrationTaskId = "";
            showMsg("迁移出现异常:" + e.toString());
        }finally {
            // finallMigrationFlag is set once the service step has passed, so this flag turns true
            // even if a later nacos or config step throws.
            if (finallMigrationFlag) {
                migrationArounInstallFlag = true;
            }
            StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "0";
            StartMigrationTaskRecoverUtil.MIGRTAION_TYPE = "0";
            SystemMigrationLogger.info("清理迁移进程里的信StartMigrationTaskRecoverUtil");
            ClusterChangeMsgMapper.insert("0", "进行了全系统迁移动作");
            migrationInstallArund = false;
            // On Tomcat the server records are logically deleted and memory data cleared
            // regardless of result.isSuccess(). Elsewhere this, and the license push, happen only
            // on success.
            if (flagRetry){
                if (!PlatformConfigHelper.isTomcat()) {
                    if (result.isSuccess()) {
                        migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                        // 推送license
                        MidLicenseService midLicenseService = new MidLicenseService();
                        midLicenseService.pushMicroLicense(taskId,"");
                    }
                }else {
                    //es和nacos参数置为0
                    setEsAuthCheck("0");
                    setNacosAuthCheck("0");
                    SystemMigrationLogger.info("迁移结束---ES--设置参数0");
                    migrationServerMpper.logicDelete();
                    MigrationService.clearMemoryData();
                }
            }
        }

        return true;
    }

}
