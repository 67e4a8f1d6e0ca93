package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Drives a full system migration: checking the connection database, continuing the
 * around-service and micro-service installs, and handling the nacos, redis and
 * cleanup work.
 */
public class StartMigrationService {
    /**
     * Shared by all instances and resolved from the Spring context when the class loads.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    // 与前端通信的ws
    public MigrationWsUtil wsUtil = null;

    private static boolean flag;

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Volatile, so request threads see the running state set by another thread.
     */
    public volatile static boolean migrationTotalEntryContinueLoading = false;

    public void handleCrontable(String migration_uuid) {
        String filePath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "crontable";
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            String oldMonitorPathSql = "select monitor_dir  from machine_info_migration where id ='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(oldMonitorPathSql);
            if (null != maps && maps.size() > 0) {
                Object monitorDir = maps.get(0).get("monitor_dir");
                String path = null == monitorDir ? "" : monitorDir.toString();
                // The crontable is rewritten only when an old monitor directory is recorded and
                // does not already contain the current root path.
                if (!path.isEmpty() && !path.contains(EnvCheck.emonitorRootPath)) {
                    SystemMigrationLogger.info("替换crontable文件中运维平台的地址" + path + "///" + EnvCheck.emonitorRootPath);
                    MigrationE10Service.replaceFileStr(filePath, path, EnvCheck.emonitorRootPath);
                }
            }
            // The crontable is copied even when no path replacement took place.
            boolean flag = FileUtil.copyFileUsingFileChannels(filePath, "/etc/crontable");
            SystemMigrationLogger.info("把" + filePath + "拷贝到/etc/crontable 结果:" + flag);
        } else {
            SystemMigrationLogger.info("找不到" + filePath + "，无法进行李华的crontable处理");
        }
    }

    private void checkConnDb(String migration_uuid) {
        try {
        	// The address comparison applies only outside standalone mode, where nacosData holds
        	// the micro-service datasource settings.
        	if(!NacosService.isStandAlone()) {
                String weaverkey = "commondb.spring.datasource.url";
                String weaverEnvKey = "env.commondb.spring.datasource.url";
                String weaverProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver.properties";
                String weaverEnvProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
                if (!new File(weaverProp).exists()) {
                    SystemMigrationLogger.info("weaver.properties文件不存在，暂停迁移");
                    wsUtil.sendWsMessage("weaver.properties文件不存在，暂停迁移", 4);
                }

                List<ConnectionDb> connectionDbs = ConnectionDbManager.getInstance().getAllConnectionInfo();
                if (new File(weaverEnvProp).exists() && null != connectionDbs && connectionDbs.size() > 0) {
                    Properties prop = PropUtil.getProperties(new File(weaverEnvProp));
                    // A length above 1 skips values that are empty or a single character.
                    if (prop.containsKey(weaverEnvKey) && prop.getProperty(weaverEnvKey).length() > 1) {
                        String value = prop.getProperty(weaverEnvKey);
                        Iterator iterator = connectionDbs.iterator();
                        while (iterator.hasNext()) {
                            ConnectionDb connectionDb = (ConnectionDb) iterator.next();
                            String ip = connectionDb.getIp();
                            // This is a substring match: any datasource URL that contains a
                            // connection_db IP counts. The loop stops at the first match, so the
                            // warning is sent once.
                            if (value.contains(ip)) {
                                SystemMigrationLogger.info("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址");
                                wsUtil.sendWsMessage("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址", 4);
                                break;
                            }
                        }
                    }
                }

                Properties properties = PropUtil.getProperties(new File(weaverProp));
                if (properties.containsKey(weaverkey) && properties.getProperty(weaverkey).length() > 1) {
                    if (null != connectionDbs && connectionDbs.size() > 0) {
                        String value = properties.getProperty(weaverkey);
                        for (ConnectionDb connectionDb : connectionDbs) {
                            String ip = connectionDb.getIp();
                            if (value.contains(ip)) {
                                SystemMigrationLogger.info("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址");
                                wsUtil.sendWsMessage("微服务环境迁移，请先修改connection_db表中数据库信息为当前环境数据库地址", 4);
                                break;
                            }
                        }
                        SystemMigrationLogger.info("数据库信息校验通过");
                    }
                }
        	}
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are logged and swallowed, so the caller goes on with the migration.
            SystemMigrationLogger.info("检测connection_db中的地址，是否和nacosData里的数据地址一直，如果一直，不给继续往下。抛出异常:" + e.toString());
        }
    }

    /**
     * 自动更改connection_db地址
     */
    private boolean conndbFix(String migration_uuid) {
        // A true return means the automatic connection_db update did not return "success" and the
        // caller must stop.
        if (!"success".equals(handlerConnectionDBAuto(migration_uuid))) {
            showMsg("自动更新connection_db失败，请联系管理员处理", 4);
            return true;
        }
        return false;
    }

    private static Lock lock;

    public void migrationTotalEntryContinue() {
        // A second request is rejected while one is running; every later exit path clears the flag
        // again.
        if (migrationTotalEntryContinueLoading) {
            showMsg("正在处理，请勿重复请求");
            return;
        } else {
            migrationTotalEntryContinueLoading = true;
        }
        MigrationResult result = MigrationResult.get();
        String migration_uuid = result.getMigrationUuid();

        /////处理微服务connection_db问题
        if (conndbFix(migration_uuid)) {
            // The flag is cleared here because this return comes before the try whose finally
            // normally clears it.
            migrationTotalEntryContinueLoading = false;
            return;
        }
        checkConnDb(migration_uuid);

        //总入口续传
        wsUtil.sendWsMessage("开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10至60分钟....", 0);

        if (lock.tryLock()) {
            try {
                String taskId = result.getTaskId();
                try {
                    // The do-while(false) runs once; each break skips the remaining steps but
                    // still passes through the finally block below, which cleans up the migration
                    // data.
                    do {
                        try {
                            //前端/build.zip特殊处理
                            if (!result.getAround()) {
                                String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
                                List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                                maps.stream().map(m -> m.get("id")).forEach(id -> {
                                    // Around servers of this task that are not deleted and not in
                                    // status 4 go back to status 0 before reinstalling, so they
                                    // are installed again.
                                    jdbcTemplate.update("update server_machine set status =0 where id = ?", id);
                                });
                                showMsg("继续安装周边服务" + server_machine);
                                // 处理build.zip
                                try {
                                    moveE10frontToBuild(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid);
                                } catch (Exception e) {
                                    showMsg("在向ecology/project/下放置build.zip异常" + e.toString());
                                }
                                // 周边服务基础数据新流程
                                new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
                                // Each stage's outcome is stored in MigrationResult, so a repeated
                                // call skips stages already marked done and resumes at the first
                                // failed one.
                                boolean around = installAroundSucc(taskId);
                                result.setAround(around);
                                showMsg("周边服务安装结束");
                            }
                            if (!result.getAround()) {
                                showMsg("周边服务安装失败,暂停迁移");
                                break;
                            }
                            boolean succ = false;
                            //微服务安装
                            if (!result.getServer()) {
                                showMsg("开始安装微服务");
                                succ = new MigrationInstallService(wsUtil).install(taskId);
                                result.setServer(succ);
                            }
                            if (!result.getServer()) {
                                showMsg("微服务安装失败");
                                break;
                            }

                            // The uuid is read again from the result so the nacos and config steps
                            // use the value stored there.
                            migration_uuid = result.getMigrationUuid();

                            //修改nacos信息
                            showMsg("开始处理nacos信息");
                            if (!NacosService.isStandAlone()) {
                                if (!result.getConfig()) {
                                    if (isNacosAlive()) {
                                        NacosBakProperties.handlerNacosMessage(taskId);
                                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                                        result.setConfig(succ);
                                        // The collected nacos message is cleared whether or not
                                        // the property fix succeeded.
                                        NacosBakProperties.clearNacosMessage();
                                        showMsg("nacos信息处理完毕");
                                    } else {
                                        showMsg("nacos不在线");
                                    }
                                }
                                if (!result.getConfig()) {
                                    showMsg("导入基础数据失败");
                                    break;
                                }
                                
                            } else {
                            	if (!result.getConfig()) {
                            		// In standalone mode the fix runs without a live-nacos check,
                            		// and its result alone decides whether the config stage counts
                            		// as done.
                            		boolean b = NacosBakProperties.fixNacosPropertiesByStandAlone(migration_uuid,"",null,null);
                            		if(!b) {
                            			showMsg("单体配置处理出错，联系管理员处理");
                            		}
                            		result.setConfig(b);
                            	}
                            	if (!result.getConfig()) {
                                    showMsg("修改导入基础数据失败");
                                    break;
                                }
                                showMsg("nacos信息处理完毕");
                            }
                            // ELK and weaver-env failures are only reported; the migration
                            // continues to the later steps.
                            try {
                            	//处理ELK配置
                            	NacosBakProperties.handleELKConfig(migration_uuid);
    							//处理weaver-env相关配置
    							handleWeaverEnvProperties(migration_uuid);
                            } catch (Exception ex) {
                            	ex.printStackTrace();
                            	showMsg("操作naocs相关文件抛出异常:" + XcUtils.getExceptionString(ex));
    						}
                            MigrationServerMpper.updateMigrationServerMachineDbId();
                            //处理E10前端数据库信息等
                            new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);
                            
                            //处理ES/Redis配置，推送最新的配置
                            try {
                            	handlerRedisConfig(migration_uuid);
                            	SystemMigrationLogger.info("处理完ES和Redis配置后调用推送逻辑");
                            	
                            	//没有envVersionFlag.txt文件时，处理env配置收敛问题
                            	try {
                            		String envVersionFlagPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "envVersionFlag.txt";
                            		File envVersionFlagFile = new File(envVersionFlagPath);
                            		// A missing envVersionFlag.txt, or a path that is not a
                            		// regular file, triggers the converged env config handling.
                            		if (!envVersionFlagFile.exists() || !envVersionFlagFile.isFile()) {
                            			showMsg("当前客户基线低于25.05.01，开始恢复处理env配置收敛问题");
                            			MigrationE10Service.handleConvergedConfig(migration_uuid);
                            		}
                                } catch (Exception es) {
                                    es.printStackTrace();
                                    SystemMigrationLogger.info("检测基线异常，envVersionFlag.txt");
                                }
                            	
                                // This runs inside the same try as the Redis handling, so an
                                // exception there skips this nacos database update.
                                NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    		
                            //迁移后比对服务器IP
                            new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);

                            //修复迁移后的周边服务的es得mongo索引，
                            String resultMsg = fixAroundAfterInstallForMongoIndex();
                            // Any message other than "success" is shown, then the thread waits
                            // 1000 * 60 * 2 = 120000 ms (two minutes) before the database fix and
                            // image steps.
                            if (!"success".equals(resultMsg)) {
                                wsUtil.sendWsMessage(resultMsg, 0);
                                Thread.sleep(1000L * 60 * 2);
                            }

                            //修复数据库配置
                            fixDbConfig(taskId);
                            //制作镜像
                            makeImages(taskId);
                            showMsg("全系统迁移逻辑完成,请查看服务信息是否正常，并在页面启动服务", 2);
                            //记录日志
                            ClusterChangeMsgMapper.insert("0", "进行了全系统迁移动作");
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMsg("迁移出现异常" + XcUtils.getExceptionString(e));
                            break;
                        }
                    } while (false);
                } finally {
                    // On a services Tomcat, data is always cleared and the license is not pushed.
                    // Otherwise, cleanup and the micro license push happen only when the result
                    // reports success.
                    if(!PlatformConfigHelper.isServicesTomcat()) {
                    	if(result.isSuccess()) {
                    		migrationServerMpper.logicDelete();
                            MigrationService.clearMemoryData();
                            new MidLicenseService().pushMicroLicense(taskId,"");
                    	}
                    }else {
                    	migrationServerMpper.logicDelete();
                        MigrationService.clearMemoryData();
                    }
                }
            } catch (Exception e) {
                showMsg("执行异常" + XcUtils.getExceptionString(e));
            } finally {
                // Both the flag reset and the unlock sit in the outer finally, so an exception
                // from any step or from the cleanup still releases them.
                migrationTotalEntryContinueLoading = false;
                lock.unlock();
            }
        }
    }
 
}
