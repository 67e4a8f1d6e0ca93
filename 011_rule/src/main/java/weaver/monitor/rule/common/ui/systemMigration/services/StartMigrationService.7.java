package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.util.ArrayUtil;
import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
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
import weaver.monitor.rule.common.ui.util.ServiceUtil;

/**
 * Runs the whole-system migration on this machine. Progress goes to the page through wsUtil, and
 * run state is kept in public static fields that other code can read while a run is in progress.
 */
public class StartMigrationService {

    /**
     * This must be assigned before migrationTotalEntry is called, because every progress message
     * is sent through it with no null check.
     */
    public MigrationWsUtil wsUtil = null;
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();
    public static  boolean migrationInstallArund;
    private static boolean flag;
    /**
     * This is set to the task id when a run starts. It is cleared only on normal completion or
     * when an exception is caught, so it keeps the id after any early return of false.
     */
    public static String retryMigrationTaskId;
    public static String newDbIp;
    public static String newDbPort;
    /**
     * This is only ever set to false, and only here, when the around-service install fails.
     */
    public static boolean migrationArounInstallFlag;

    /**
     * 全系统迁移逻辑
     */
    public boolean migrationTotalEntry(String taskId){
        // Returns false when the task id is empty, when conndbFix returns true, when no uuid can
        // be found, or when the microservice install fails. It returns true otherwise, including
        // after a caught exception and after a failed around install that EnvCheck does not allow
        // to continue.
        MigrationResult result=new MigrationResult();
        result.setTaskId(taskId);
        String migration_uuid="";
        boolean aroundFlag = false;
        retryMigrationTaskId = taskId;
        try {
            // A missing server charset only produces a warning. The 30-second pause leaves the
            // message on screen, and the migration then goes on.
            List<String> errorMsg = ScanForSystemIssues.detectServerEncoding();
            if (!CollectionUtils.isEmpty(errorMsg)) {
                String errorRes = ArrayUtil.join(errorMsg.toArray(), "，").trim();
                SystemMigrationLogger.info("环境字符集检测:" + errorRes);
                wsUtil.sendWsMessage("服务器字符集缺失，异常信息：" + errorRes + "，请反馈给张三，李四处理。", 0);
                Thread.sleep(30000);
            }
            // These are recovery markers: type "1", step "1", then step "2" after the around
            // install. The finally block resets both to "0" on every exit.
            StartMigrationTaskRecoverUtil.MIGRTAION_TYPE = "1";
            StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "1";

            //处理用户的jdk
            this.fixUserJdk();

            // The uuid may be empty here. The fallback lookup comes later, so the es.txt and
            // nacos.txt paths and the mongo and front-end steps use the value read from this file.
            migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
            result.setMigrationUuid(migration_uuid);

            if(PlatformConfigHelper.isXC()){
                this.savePlan();
                boolean suc = serverNameDBidHandler();
                this.showMsg("db_id替换结果:"+suc);
            }

            //处理下是否开鉴权
            String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "es.txt";
            // es.txt records whether the source had ES auth, giving "1" when present and "2"
            // otherwise. Both auth parameters go back to "0" once the import finishes.
            if (new File(esFile).exists()) {
                SystemMigrationLogger.info("开启鉴权---ES--设置参数1");
                setEsAuthCheck("1");
            }else {
                SystemMigrationLogger.info("未开启鉴权---ES--设置参数2");
                setEsAuthCheck("2");
            }
            String nacosFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacos.txt";
            if (new File(nacosFile).exists()) {
                SystemMigrationLogger.info("开启鉴权---nacos--设置参数1");
                setNacosAuthCheck("1");
            }else {
                SystemMigrationLogger.info("未开启鉴权---nacos--设置参数2");
                setNacosAuthCheck("2");
            }
            migrationInstallArund = true;
            if (null != taskId && taskId.length() >= 1) {
                //db源处理
                if(!this.conndbFix(migration_uuid)){
                    this.checkConnDb(migration_uuid);

                    wsUtil.sendWsMessage("开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10至60分钟....", 0);

                    if (ServiceUtil.isContainerServer("mongodb")) {
                        SystemMigrationLogger.info("容器化周边，处理mongo数据开始");
                        String res = this.dockerMongoData(migration_uuid);
                        wsUtil.sendWsMessage("容器化周边" + res, 0);
                    }


                    //处理E10前端数据

                    try {
                        // A failure here is only logged, and the migration continues.
                        moveE10frontToBuild(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("向ecology/project/下放置build.zip异常" + e.toString());
                    }

                    wsUtil.sendWsMessage("开始安装周边服务", 0);
                    SystemMigrationLogger.info("调用周边安装时传入的taskId:" + taskId);

                    Thread.sleep(2000);
                    wsUtil.sendWsMessage("正在安装周边服务请等待....", 0);

                    MigrationAroundService migrationAroundService = new MigrationAroundService();

                    // aroundFlag decides whether data is imported, unless EnvCheck allows going on
                    // anyway. It also decides whether the finally block deletes the migration
                    // records.
                    aroundFlag = migrationAroundService.inserIntoBasicDataByInstallAPI(taskId);

                    result.setAround(this.installAroundSucc(taskId));

                    if (aroundFlag) {
                        wsUtil.sendWsMessage("周边服务安装完成", 0);
                    }else {
                        migrationArounInstallFlag   = false;
                        wsUtil.sendWsMessage("周边服务安装失败，请联系王五，赵六（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续", 4);
                    }

                    StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "2";
                    // The empty uuid is retried against the stored record before importing. If
                    // both are empty the run stops with false.
                    if (null == migration_uuid || migration_uuid.length() < 1) {
                        migration_uuid = migrationServerMpper.getMigrationUuid();
                        if (null == migration_uuid || migration_uuid.length() < 1) {
                            SystemMigrationLogger.info("无法获取migration_uuid");
                            return false;
                        }
                    }

                    // When this is false, the whole import is skipped and the method still returns
                    // true.
                    if (EnvCheck.continueWhenAroundFaildFlag() || aroundFlag) {
                        SystemMigrationLogger.info("周边服务安装成功，开始导入数据");
                        //导入mongo
                        try {
                            boolean importMongoFlag = MongodbService.importMongoDbData(migration_uuid);
                            SystemMigrationLogger.info("mongo数据导入结果:" + importMongoFlag);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("mongo数据导入处理抛出异常:"+e.toString());
                        }

                        boolean succ = false;
                        // Installs microservices on XC unless the environment is services-tomcat
                        // with a target other than "tomcat". Only this path records and checks a
                        // result; the E10 branch does not.
                        if (PlatformConfigHelper.isXC() && (!PlatformConfigHelper.isServicesTomcat() || StringUtils.equals("tomcat",PlatformConfigHelper.migrationTarget))) {
                            MigrationInstallService migrationInstallService = new MigrationInstallService(wsUtil);
                            succ = migrationInstallService.install(taskId);

                            result.setServer(succ);
                            if (!succ) {
                                this.showMsg("微服务安装失败，请先处理");
                                return false;
                            }
                        } else {
                            wsUtil.sendWsMessage("开始迁移E10服务，请等待...", 0);
                            MigrationE10Service migrationE10Service = new MigrationE10Service(wsUtil);
                            migrationE10Service.migrationE10Server(taskId);
                        }
                        try {
                            this.handleCrontable(migration_uuid);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("处理/etc/crontable中的内容抛出异常:"+e.toString());
                        }
                        this.showMsg("开始处理nacos信息");
                        try {
                            if (!NacosService.isStandAlone()) {
                                // The nacos message is prepared before the fix and cleared
                                // afterwards. An exception in between skips the clear. A failed
                                // fix pauses 60 seconds and then continues.
                                NacosBakProperties.handlerNacosMessage(taskId);

                                succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                                if (!succ) {
                                    wsUtil.sendWsMessage("nacos中周边信息替换失败，请联系管理员人工介入修复", 0);
                                    Thread.sleep(60000);
                                }
                                result.setConfig(succ);
                                NacosBakProperties.clearNacosMessage();
                                this.showMsg("nacos信息处理完毕");
                            } else {
                                SystemMigrationLogger.info("单体环境单独处理naocs文件");
                                boolean flag = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid, "", null, null);
                                if (!flag) {
                                    wsUtil.sendWsMessage("单体处理config-center下的配置文件异常，联系管理员处理", 0);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+ex);
                        }

                        try {
                            NacosBakProperties.handleELKConfig(migration_uuid);
                            this.handleWeaverEnvProperties(migration_uuid);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            SystemMigrationLogger.info("操作naocs相关文件抛出异常:"+ex);
                        }


                        // This call has no local try, so an exception here stops the import and
                        // lands in the outer catch.
                        this.fixDbConfig(taskId);

                        //修复迁移点数据
                        MigrationServerMpper.updateMigrationServerMachineDbId();

                        //修复服务器数据
                        try {
                            MigrationE10Service.checkMigrationDuplicateRecord(wsUtil);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("检测修复server_machine里基础数据出现异常"+e.toString());
                        }

                        //去重检测
                        if(PlatformConfigHelper.isServicesTomcat()){
                            CheckPortDistinctService ins = new CheckPortDistinctService(wsUtil);
                            ins.checkPortDistinct();
                        }

                        //处理nacos配置
                        if(!PlatformConfigHelper.isServicesTomcat()&&!NacosService.isStandAlone()){
                            //操作nacos授权,如果源环境曾经授权过，就不自动关闭，否则自动关闭
                            if (new File(nacosFile).exists()) {
                                SystemMigrationLogger.info("源环境有nacos鉴权，当前环境不给自动关闭");
                            }else{
                                SystemMigrationLogger.info("源环境无nacos鉴权，当前环境自动关闭鉴权");
                                this.closeNacosAuth();
                            }
                        }

                        //迁移结束时做的一些处理
                        new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);
                        SystemMigrationLogger.info("迁移结束设置参数0");
                        setEsAuthCheck("0");
                        setNacosAuthCheck("0");

                        try {
                            LibreofficeInstallHelper libreofficeInstallHelper=new LibreofficeInstallHelper();
                            boolean install = libreofficeInstallHelper.install();
                            GoogleChromeInstallHelper googleChromeInstallHelper = new GoogleChromeInstallHelper();
                            boolean install1 = googleChromeInstallHelper.install();
                            WkhtmltopdfInstallHelper wkhtmltopdfInstallHelper = new WkhtmltopdfInstallHelper();
                            boolean install3 = wkhtmltopdfInstallHelper.install();
                            SystemMigrationLogger.info("安装libreoffice:" + install + ",安装google-chrome:" + install1+",安装wkhtmltopdf:"+install3);

                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("处理插件抛出异常:" + e.toString());
                        }




                        // migrationSourceIpMsg is only called on tomcat. newDbIp and newDbPort are
                        // read only when it returns non-null.
                        if(PlatformConfigHelper.isTomcat() && null != this.migrationSourceIpMsg(migration_uuid)){
                            SystemMigrationLogger.info("源环境有数据库地址，当前环境自动替换数据库地址:"+newDbIp+":"+newDbPort);
                            String mesRes = NacosBakProperties.autoReplaceDbMsg(newDbIp, newDbPort, migration_uuid);
                            SystemMigrationLogger.info("自动替换数据库地址结果:"+mesRes);
                            wsUtil.sendWsMessage(mesRes, 0);
                        }else{
                            SystemMigrationLogger.info("源环境无数据库地址，当前环境不替换数据库地址");
                        }
                        if(PlatformConfigHelper.isTomcat()){
                            try {
                                this.sendNginxCongfigZip(migration_uuid);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SystemMigrationLogger.info("分发nginx配置文件异常:" + e.toString());
                            }
                        }
                        try {
                            this.handlerRedisConfig(migration_uuid);
                            SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                            try {
                                String envVersionFlagPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "envVersionFlag.txt";
                                File envVersionFlagFile = new File(envVersionFlagPath);
                                // A missing envVersionFlag.txt means the source baseline is below
                                // 25.05.01, so the converged env config is restored.
                                if (!envVersionFlagFile.exists() || !envVersionFlagFile.isFile()) {
                                    // 是当前基线小于25.05.01才去执行
                                    this.showMsg("当前客户基线低于25.05.01，开始恢复处理env配置收敛问题");
                                    MigrationE10Service.handleConvergedConfig(migration_uuid);
                                }
                            } catch (Exception es){
                                es.printStackTrace();
                                SystemMigrationLogger.info("检测基线异常，envVersionFlag.txt");
                            }

                            // This runs after the redis and baseline steps. Any exception in this
                            // block is only printed.
                            NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        if(PlatformConfigHelper.isServicesTomcat()){
                            MigrationE10Service migrationE10Service = new MigrationE10Service(wsUtil);
                            migrationE10Service.checkSourceIpExistNowEnv(migration_uuid);
                        }

                        String resultMsg = fixAroundAfterInstallForMongoIndex();
                        // Any result other than "success" is shown, followed by a 120-second pause
                        // so it can be read.
                        if (!"success".equals(resultMsg)) {
                            wsUtil.sendWsMessage(resultMsg, 0);
                            Thread.sleep(120 * 1000);
                        }
                        wsUtil.sendWsMessage("全系统迁移逻辑结束", 2);
                        retryMigrationTaskId = "";
                    }
                }else {
                    return false;
                }
            } else {
                wsUtil.sendWsMessage("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段", 1);
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            retryMigrationTaskId = "";
            this.showMsg("迁移出现异常:" + e.toString());
        } finally {
            //清理迁移进程里的信息
            StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "0";
            SystemMigrationLogger.info("清理迁移进程里的信StartMigrationTaskRecoverUtil");
            StartMigrationTaskRecoverUtil.MIGRTAION_TYPE = "0";
            ClusterChangeMsgMapper.insert("0", "进行了全系统迁移动作");

            migrationInstallArund = false;
            SystemMigrationLogger.info("aroundFlag****"+aroundFlag);
            // Records are deleted and memory cleared only after a successful around install.
            // Outside services-tomcat this also requires result.isSuccess(), and then the license
            // push follows. On services-tomcat the auth parameters are reset to "0" regardless of
            // the result.
            if(aroundFlag){

                if(!PlatformConfigHelper.isServicesTomcat()){
                    if(result.isSuccess()){
                        migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                        //微服务环境向license服务推送请求
                        new MidLicenseService().pushMicroLicense(taskId, "");
                    }
                }else if(aroundFlag){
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
