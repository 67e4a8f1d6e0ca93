/*
 * Carries out the target-side steps of a full system migration from an unpacked migration package:
 * around-service installation, mongo import, micro-service or E10 service install, rewriting
 * nacos, env, cache and IM property files under the package's nacosData folders, and final
 * cleanup. The package folder is found through the uuid held in uuidFile.txt in the migration
 * directory. Around_server rows read through AroundServerManager supply the new redis,
 * Elasticsearch, rabbitmq and mongodb addresses. Static fields hold auth flags, the retry task id,
 * the new database address, progress flags and a lock, so every instance shares them.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.StartMigrationTaskRecoverUtil;
import java.util.Properties;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.LogEntry;
import weaver.monitor.util.PropUtil;
import java.util.Set;
import weaver.monitor.util.FileUtil;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import java.io.BufferedWriter;
import java.io.FileWriter;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import cn.hutool.core.util.ArrayUtil;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import java.util.Iterator;
import java.util.stream.Collectors;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallContainerService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.IPUtil;
import java.io.FileNotFoundException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.JdbcTemplateUtil;

// Full-system migration flow that retries a previously interrupted migration task: it
// restores the around-services, runs the data import and the nacos and environment
// handling, and resets the migration state when it finishes.
/**
 * Service for system migration: resumes migration message delivery from the
 * previous log and rewrites the Elasticsearch and environment property files
 * of a migration package.
 */
/**
 * Drives a full system migration: checking the connection database, continuing the
 * around-service and micro-service installs, and handling the nacos, redis and
 * cleanup work.
 */
public class StartMigrationService {
    /**
     * Resolved once when the class is initialised; every static and instance method below runs its
     * SQL through this one shared template.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Stays null when the no-argument constructor is used; showMsg checks for that, but the many
     * methods that call wsUtil.sendWsMessage directly need an instance built with a target page.
     */
    public MigrationWsUtil wsUtil = null ;

    /**
     * Binds this instance's progress messages to the given page, so every sendWsMessage call below
     * is sent for that page.
     */
    public StartMigrationService(String targetPage){
        wsUtil = new MigrationWsUtil(targetPage);
    }

    /**
     * Leaves wsUtil null, so on this instance showMsg only logs, while any direct wsUtil call
     * would end in a NullPointerException.
     */
    public StartMigrationService(){}

    /**
     * Base tables that bakBasicData copies into <table>_migration, bakAndClearBasicData empties
     * after a complete backup, and renameMigrationTable suffixes with the uuid; adding a name here
     * adds it to all three steps.
     */
    public static List<String> bakTableList = new ArrayList<>() ;
    static{
        bakTableList.add("machine_info");
        bakTableList.add("server_machine");
        bakTableList.add("monitoragent");
        bakTableList.add("server_info");
        bakTableList.add("around_server");
        bakTableList.add("server_manager_log");
        bakTableList.add("dbSetting");
        bakTableList.add("mysqlSeting");
        bakTableList.add("redisSeting");
    }
    /**
     * Supplies the pending task id and the uuid fallback; its logicDelete is called in the final
     * cleanup of the entry-point flows.
     */
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();
    /**
     * Elasticsearch auth flag: "1" when the package folder contains es.txt, "2" when it does not,
     * and reset to "0" when a migration flow ends; static, so the value is shared across instances
     * and read through the getter.
     */
    public static String esAuthCheck = "0";
    /**
     * Nacos auth flag following the same 0/1/2 scheme, set from nacos.txt in the package folder;
     * the same marker file also decides whether closeNacosAuth runs.
     */
    public static String nacosAuthCheck = "0";
    /**
     * True while an entry-point migration is past its around-service stage; each entry point
     * clears it in its finally block.
     */
    public static boolean migrationInstallArund = false;


    /**
     * 导入数据
     */
    public void testImportData() {
        // A fixed literal uuid, so both imports read the folder named by this literal; mongo data
        // is imported before zookeeper nodes.
        String migration_uuid = "20220424test";
        //从文件夹导入mongo数据到mongodb库
        MongodbService.importMongoDbData(migration_uuid);
        //导入zk节点数据
        ZookeeperService.importZookeeperData(migration_uuid);
    }

    /**
     * 周边安装
     */
    public void aroundInstall() {
        // A null or empty task id means no pending migration record, and only a log line is
        // written.
        String taskId = migrationServerMpper.getTaskId();
        if (null != taskId && taskId.length() >= 1) {
            MigrationAroundService migrationAroundService = new MigrationAroundService();
            //根据任务id写入安装基础数据
            migrationAroundService.inserIntoBasicDataByInstallAPI(taskId);

            // The uuid is taken from uuidFile.txt first and from the mapper second; when both are
            // empty the method logs and returns.
            String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
            if (null == migration_uuid || migration_uuid.length() < 1) {
                migration_uuid = migrationServerMpper.getMigrationUuid();
                if (null == migration_uuid || migration_uuid.length() < 1) {
                    SystemMigrationLogger.info("无法获取migration_uuid");
                    return;
                }
            }     
           
        } else {
            SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
        }
    }

    /**
     * Shorthand that sends the message with type 0.
     */
    public void showMsg(String msg) {
        showMsg(msg,0);
    }
    /**
     * The type reaches only the websocket message (this class uses 0, 1, 2 and 4); the migration
     * logger and the xcMigation log always receive the text, even with no page bound.
     */
    public void showMsg(String msg,int type) {
        if (wsUtil != null) {
            wsUtil.sendWsMessage(msg,type);
        }
        SystemMigrationLogger.info(msg);
        LogUtil.writeLog("xcMigation", "", msg);
    }

    /**
     * Reads the uuid itself instead of taking it as a parameter, so the plan path is built from
     * whatever uuidFile.txt holds at the time of the call.
     */
    private void savePlan() {
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        // Takes the distribution plan from MigrationService's static list; a null or empty list
        // writes nothing, not even the log line.
        List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities ;
        if(!CollectionUtils.isEmpty(distributeEntities)){
            LogUtil.writeLog("xcMigation", "", "计划安装任务");
            String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
            LogUtil.writeLog("xcMigation", "", msg);
            String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator  +"installPlanList.info";
            // An existing installPlanList.info is never overwritten, so repeated runs of the same
            // migration keep the plan written by the first run.
            if(!new File(installPlanList).exists()){
                try {
                    XcUtils.writeContent2File(installPlanList,msg);
                } catch (IOException e) {
                    // A write failure is shown to the page and printed, but does not stop the
                    // caller.
                    showMsg("写出安装计划出错:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The result is true whenever the loop finishes without an exception, whatever each script or
     * agent call returned; false means an exception stopped the loop part-way, leaving later
     * services untouched.
     */
    public  boolean uninstallAround(){
        try{
            List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if(null!=list && list.size()>0){
            for(ServerInfo wi:list){
                String type=wi.getServertype();
                // Only records typed around_server are uninstalled; every other service type is
                // skipped.
                if(type.equals("around_server")){
                    String machineId=wi.getMachineInfo().getId();
                    String installPath=wi.getInstallPath();
                    String shellName = "uninstall.sh" ;
                    // Redis uses uninstall_redis.sh; when its recorded install path is gone, the
                    // sibling redis20100 directory is tried instead. Example: /opt/x/redis missing
                    // and /opt/x/redis20100 present gives sh /opt/x/redis20100/uninstall_redis.sh.
                    if(wi.getServerName().contains("redis")) {
                        if(!new File(installPath).exists()){
                            String redisPath =new File(installPath).getParent() + File.separator + "redis20100";
                            if (new File(redisPath).exists()) {
                                installPath = redisPath;
                            }
                        }
                        shellName = "uninstall_redis.sh";
                    }
                    // The command is the install path joined with the chosen script name, run
                    // through sh; the extra space after sh is harmless to the shell.
                    String uninstallShell = "sh  "+installPath+ File.separator + shellName;
                    SystemMigrationLogger.info("开始卸载:"+wi.getMachineInfo().getIp()+"服务器上的："+wi.getInstallPath());
                    // The machine with this fixed id runs the script in-process through UtilShell;
                    // every other machine gets the same command through its agent below.
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                        SystemMigrationLogger.info("开始执行卸载脚本:"+uninstallShell);
                        String shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
                        SystemMigrationLogger.info("执行卸载脚本返回结果:"+shellExecuteStr);
                        // A path containing redis20100 gets a second script run: if that path
                        // still exists, the sibling redis20101 directory is used, otherwise the
                        // same path is run again.
                        if(installPath.contains("redis20100")){
                            String redisPath =new File(installPath).getParent() + File.separator + "redis20101";
                            if (new File(installPath).exists()) {
                                installPath = redisPath;
                            }
                            uninstallShell = "sh  "+installPath+ File.separator + shellName;
                            SystemMigrationLogger.info("开始执行卸载脚本:"+uninstallShell);
                            shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
                            SystemMigrationLogger.info("执行卸载脚本返回结果:"+shellExecuteStr);
                        }
                        // Skips the agent call, which is reserved for machines other than the
                        // fixed-id one.
                        continue;
                    }
                    Map<String, Object> map=new HashMap<>();
                    map.put("uninstallShell",uninstallShell);
                    SystemMigrationLogger.info("uninstallShell:"+uninstallShell+"//"+wi.getMachineInfo().getIp());
                    //调用周边代理卸载
                    String respon = HttpClient.doPostSecurity("unInstallAround", "e-monitor-robot-e10", wi.getMachineInfo().getIp(), map,6* 60 * 60 * 1000, 15 * 1000);
                    SystemMigrationLogger.info("周边安装失败调用卸载逻辑返回值:"+respon);
                }
            }
            }
        return true;
        }catch(Exception e){
        e.printStackTrace();
        SystemMigrationLogger.info("卸载周边服务抛出异常");
    }
        return false;
    }


    public static String getEsAuthCheck() {
        return esAuthCheck;
    }

    /**
     * A static setter, so the new flag is visible to every instance and to any caller of the
     * getter at once.
     */
    public static void setEsAuthCheck(String esAuthCheck) {
        StartMigrationService.esAuthCheck = esAuthCheck;
    }

    public static String getNacosAuthCheck() {
        return nacosAuthCheck;
    }

    public static void setNacosAuthCheck(String nacosAuthCheck) {
        StartMigrationService.nacosAuthCheck = nacosAuthCheck;
    }

    /**
     * Newest mongodb row first, so dockerMongoData uses the most recently created mongodb install
     * record.
     */
    private String queryMongoPath = "select install_path,machine_id from server_machine where server_name ='mongodb' order by create_time desc";

    private static boolean flag = false;
    /**
     * Set to the task id when migrationTotalEntry starts and emptied when a flow completes or
     * throws; an early false return leaves the id in place.
     */
    public static String retryMigrationTaskId = "";


    /**
     * Filled by handlerConnectionDBAuto from newDatabaseIpMsg.txt when blank, then passed to
     * autoReplaceDbMsg in the Tomcat branch; being static, the values carry over to later calls
     * and later instances.
     */
    public static String newDbIp = "";
    public static String newDbPort = "";
    /**
     * Paths fixed at class load from AnsibleConfig's root; fixAnsibleConfig edits both files.
     */
    private static  String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
    private static  String installProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "config" + File.separator + "install.properties";
    /**
     * Around-server task ids whose rows have status 4 and are not deleted;
     * fixAroundAfterInstallForMongoIndex uses only the first id returned.
     */
    private static String taskIdSql = "select distinct task_id from server_machine where server_type ='around_server' and status =4 and deleted =0 ";
    /**
     * Set false when around-service installation fails; only retryMigrationTotalEntry's finally
     * block sets it back to true, and only after that flow got past service installation.
     */
    public static boolean migrationArounInstallFlag = true ;
    /**
     * Volatile so a request on another thread sees the flag at once; migrationTotalEntryContinue
     * rejects a repeat call on it before the lock is tried.
     */
    public static volatile boolean migrationTotalEntryContinueLoading = false ;
    /**
     * Shared by all instances; tryLock makes a concurrent continue call return without waiting for
     * the running one.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Counts rows of server_info_migration; the query throws when that backup table is absent,
     * which is what checkHaveMigrationTable turns into false.
     */
    private static String check_migration_table_sql = " select count(1) as totalNum from server_info_migration";
    /**
     * Task ids of undeleted install tasks with status 4; getTaskIdList turns them into the list
     * used to assemble init.sql.
     */
    private static String queryTaskIdSql ="select task_id  from server_install_task where deleted = 0  and  status = 4";

    /**
     * 解析代理返回值，status为1表示成功
     */
    private boolean parseRs(String resp) {
        // Succeeds only when the reply parses as JSON and its status is 1; null text, malformed
        // JSON, or a missing status (whose intValue call throws) all give false. Example:
        // {"status":1} is true, {"status":0} is false.
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status").intValue() == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 处理迁移包中的mongo数据：本机直接解压，其他节点先传输迁移包再调用代理解压
     *
     * @param migrationUuid 迁移文件上传后生成的uuid
     * @return 处理结果提示
     */
    public String dockerMongoData(String migrationUuid) {
        // Looks for mongodb.zip in the package folder; every failure path, including a missing
        // zip, returns the same manual-handling message, so only the agent's data text or the
        // local-completion text signals success.
        String fileName = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "mongodb.zip";
        File mongoZip = new File(fileName);
        if (mongoZip.exists() && mongoZip.isFile()) {
            try {
                // Uses the newest mongodb server_machine row; with no row at all manual handling
                // is requested.
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(queryMongoPath);
                if (null == maps || maps.size() <= 0) {
                    return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
                }
                String installPath = maps.get(0).get("install_path").toString();
                // Creates the install directory first, since both the local unpack and the upload
                // below target it.
                if (!new File(installPath).exists()) {
                    new File(installPath).mkdirs();
                }
                String machine_id = maps.get(0).get("machine_id").toString();
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                // On the fixed-id machine the zip is unpacked directly into the install path and
                // the method returns at once.
                if (machine_id.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    ZipUtils.unpack(new File(fileName), new File(installPath));
                    return "mongodb数据处理完成";
                }
                // Any other machine: the zip is first uploaded into the install path on that host,
                // and only an upload reply with status 1 lets the agent unzip step run.
                List<String> uploadList = new ArrayList<>();
                uploadList.add(fileName);
                SystemMigrationLogger.info("开始向代理节点传输迁移包：" + fileName + "//installPath:" + installPath);
                String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, installPath, uploadList);
                SystemMigrationLogger.info("dockerMongoData--->传输mongo包结果resp:" + resp);
                boolean result = parseRs(resp);
                SystemMigrationLogger.info("传输补丁包返回值:" + result);
                if (!result) {
                    SystemMigrationLogger.info("dockerMongoData--->传输mongo包结果：" + fileName);
                    return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
                }
                SystemMigrationLogger.info("开始调用代理处理mongo数据");
                Map<String, Object> map = new HashMap<>();
                map.put("installPath", installPath);
                // The agent unzips the uploaded file inside installPath on its host; the timeouts
                // are 6 hours and 15 seconds in milliseconds.
                String respon = HttpClient.doPostSecurity("dockerMongoUnzip", "e-monitor-robot-e10", machineInfo.getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                SystemMigrationLogger.info("dockerMongoUnzip调用文件覆盖返回值:" + respon);
                SystemMigrationLogger.info("调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // A missing reply object or an empty data field counts as failure; otherwise the
                // agent's data text is returned as the result message.
                if (null == jsonObject || null == jsonObject.getString("data") || jsonObject.getString("data").length() <= 0) {
                    return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
                }
                return jsonObject.getString("data");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("处理mongo数据抛出异常，容器周边，请排查:" + e.toString());
                return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
            }
        }
        return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
    }

    /**
     * Resumes an interrupted migration for the task: retries failed around-services, then runs the
     * import, service install and configuration steps of the full flow. Returns false at the first
     * blocking failure and true otherwise, including after an exception caught below; the finally
     * block resets recovery markers and, after a successful around retry, clears migration
     * records.
     */
    public boolean retryMigrationTotalEntry(String taskId){
        String migration_uuid = "";
        // The uuid is read from uuidFile.txt here; an empty value is resolved from the mapper only
        // later, inside the try.
        migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        wsUtil.sendWsMessage("正在恢复上次迁移任务进度，请稍等...",0);

        // Outside standalone mode, a failed automatic connection_db update (conndbFix returns
        // true) ends the retry before any marker or table is changed.
        if (!NacosService.isStandAlone() && conndbFix(migration_uuid)){
            return false;
        }

        //尝试重新安装周边，重新安装周边状态为5的服务
        StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "1";
        // Step 1 with type 2 marks a retry in progress for the recovery utility;
        // migrationTotalEntry uses type 1 for a fresh run.
        StartMigrationTaskRecoverUtil.MIGRTAION_TYPE = "2";
        /**
         * 将需要重新安装的周边服务设置为待安装状态
         */
        jdbcTemplate.update("update server_machine set status = 0 where task_id =? and status = 5",taskId);
        SystemMigrationLogger.info("updateServerMachine_sql:update server_machine set status = 0 where task_id ='" + taskId + "' and status = 5");


        wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待.....",0);
        // Rows reset from status 5 to 0 just above are the pending ones for this install call; its
        // result decides whether the retry goes on.
        boolean flagRetry = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
        // Success moves the recovery step to 2 and sets the running flag before the remaining
        // stages start.
        if (flagRetry){
            wsUtil.sendWsMessage("周边服务安装完成",0);
            StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "2";
            SystemMigrationLogger.info("周边失败的情况已经处理掉了，周边数据入库成功，继续往下迁移操作");

            wsUtil.sendWsMessage("周边处理完成，继续迁移操作...",0);
            migrationInstallArund = true;
        }else {
            // Failure records migrationArounInstallFlag false and returns before the try below, so
            // its finally cleanup does not run and the markers stay at step 1, type 2.
            migrationArounInstallFlag = false;
            wsUtil.sendWsMessage("周边服务安装失败，请联系李四，王五（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续",4);
            return false;
        }

        // Becomes true once service installation has passed; the finally block restores
        // migrationArounInstallFlag only in that case.
        boolean finallMigrationFlag = false;
        // Collects the per-stage outcomes; result.isSuccess() in the finally block gates the
        // record cleanup and license push on non-Tomcat platforms.
        MigrationResult result = new MigrationResult();
        result.setTaskId(taskId);
        try {
            result.setMigrationUuid(migration_uuid);
            // On XC platforms the install plan is saved once and db_id values are rewritten from
            // the saved server-name map before anything else.
            if (PlatformConfigHelper.isXC()){
                savePlan();
                boolean suc = serverNameDBidHandler();
                showMsg("db_id替换结果:" + suc);
            }

            // Marker files in the package folder decide the auth flags: es.txt present gives "1",
            // absent gives "2"; nacos.txt works the same way below.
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
            // An empty task id ends the flow with a type 1 message and returns false, which still
            // runs the finally block below.
            if (null == taskId || taskId.length() < 1) {
                wsUtil.sendWsMessage("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段",1);
                SystemMigrationLogger.info("无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                return false;
            }
            // Mapper fallback for the uuid; with no uuid from either source the flow returns
            // false.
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

            // A mongo import failure is logged and the flow continues; it is not recorded in the
            // result object.
            try {
                boolean importMongoFlag = MongodbService.importMongoDbData(migration_uuid);
                SystemMigrationLogger.info("mongo数据导入结果:" + importMongoFlag);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("mongo数据导入处理抛出异常:" + e.toString());
            }

            //微服务安装
            boolean succ = false;
            // XC platforms that are not Tomcat install micro-services through
            // MigrationInstallService and stop on failure; every other platform migrates E10
            // services from MigrationService's distribution list, which must hold at least one
            // entry.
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

            // From here on the finally block restores migrationArounInstallFlag.
            finallMigrationFlag = true;

            // Configuration steps run for services-Tomcat, standalone, or when the nacos port is
            // in use; otherwise config is marked failed and the flow returns false.
            if (PlatformConfigHelper.isServicesTomcat() || NacosService.isStandAlone() || isNacosAlive()) {
                showMsg("开始处理nacos信息");
                /****************************nacos信息替换标记****************************/
                try {
                    // Cluster mode loads nacos messages for the task, rewrites the package
                    // properties, then clears the loaded messages; a failed rewrite sends a notice
                    // and pauses 60 seconds before going on.
                    if (!NacosService.isStandAlone()) {
                        NacosBakProperties.handlerNacosMessage(taskId);
                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                        if (!succ) {
                            wsUtil.sendWsMessage("nacos中周边信息替换失败，请联系管理员人工介入修复", 0);
                            Thread.sleep(60000);
                        }
                        result.setConfig(succ);
                        NacosBakProperties.clearNacosMessage();

                        showMsg("nacos信息处理完毕");
                    }else {
                        SystemMigrationLogger.info("单体环境单独处理naocs文件");
                        // Standalone mode rewrites the config-center files directly instead; its
                        // failure only produces a message.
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
                    // ELK settings and weaver-env.properties run in their own try, so a failure
                    // there does not skip the database and cleanup steps that follow.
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
                    // Duplicate-record repair runs after the db_id refresh; its errors are logged
                    // and the flow continues.
                    MigrationE10Service.checkMigrationDuplicateRecord(wsUtil);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("检测修复server_machine里基础数据出现异常" + e.toString());
                }
                /**********************修复数据库里基础数据完毕************************/

                /***************tomcat-端口修改处理*************************/
                if (PlatformConfigHelper.isTomcat()) {
                    // Only Tomcat platforms check for duplicate ports at this point.
                    new CheckPortDistinctService(wsUtil).checkPortDistinct();
                }


                try {
                    // Nacos auth is closed only in cluster, non-services-Tomcat setups whose
                    // package had no nacos.txt, so a source with auth keeps it.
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

                // Level-db end handling runs before both auth flags are reset to 0.
                new MigrationE10Service(wsUtil).migrationEndHandlerLevelDb(migration_uuid);
                //es和nacos都置为0
                SystemMigrationLogger.info("迁移结束设置参数0");
                setEsAuthCheck("0");
                setNacosAuthCheck("0");

                try {
                    // The three plugin installs share one try: an exception in one skips the ones
                    // after it, and their results are only logged.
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

                // A jdk17.zip in the package folder only produces a notice; nothing installs it
                // here.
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
                        // Nginx config distribution is Tomcat-only; its returned message is
                        // discarded and exceptions are logged.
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
                    NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The check for source IPs still present in the new environment runs after all
                // configuration rewrites.
                new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);
                //fix mongo
                String resultMsg = fixAroundAfterInstallForMongoIndex();
                // Any result other than "success" is shown and followed by a two-minute pause; the
                // flow then still reports completion.
                if (!"success".equals(resultMsg)){
                    wsUtil.sendWsMessage(resultMsg,0);
                    Thread.sleep(120000);
                }

                // Type 2 is sent only at normal completion, and the retry id is emptied with it.
                wsUtil.sendWsMessage("全系统迁移逻辑结束", 2);
                retryMigrationTaskId = "";
            } else {
                // Nacos not reachable: config is marked failed before returning false, and the
                // finally block still runs.
                showMsg("nacos安装失败，请先处理nacos，迁移已中断");
                result.setConfig(false);
                return false;
            }

        }catch(Exception e){
            // Any exception ends the flow with a message and an empty retry id; the method still
            // returns true below.
            e.printStackTrace();
            retryMigrationTaskId = "";
            showMsg("迁移出现异常:" + e.toString());
        }finally {
            // Runs on every exit from the try, including the early false returns inside it.
            if (finallMigrationFlag) {
                migrationArounInstallFlag = true;
            }
            // Step and type markers go back to "0" whatever the outcome.
            StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "0";
            StartMigrationTaskRecoverUtil.MIGRTAION_TYPE = "0";
            SystemMigrationLogger.info("清理迁移进程里的信StartMigrationTaskRecoverUtil");
            // A cluster-change record is written for every retry that reached the try, successful
            // or not.
            ClusterChangeMsgMapper.insert("0", "进行了全系统迁移动作");
            migrationInstallArund = false;
            // Cleanup needs the around retry to have succeeded; non-Tomcat platforms also need
            // result.isSuccess() before clearing records and pushing the license, while Tomcat
            // resets the auth flags and clears records without that check.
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

    /**
     * Replays recent entries of the websocket migration log, then blocks the calling thread for 15
     * minutes before returning true; false with a type 1 message when no log file is found.
     */
    public boolean isMigrationTotalEntryContinueLoading(String taskId) {
        // The path is the root followed directly by app/log/ws, so emonitorRootPath must end with
        // a separator; today's dated log is tried first, then the one named by
        // getCurrentLastDateString.
        String filePath = EnvCheck.emonitorRootPath + "app" + File.separator + "log" + File.separator + "ws" + File.separator + "migration_" + TimeUtil.getCurrentDateString() + ".log";

        if (!(new File(filePath).exists()
                && new File(filePath).isFile())) {
            filePath = EnvCheck.emonitorRootPath + "app" + File.separator + "log" + File.separator + "ws" + File.separator + "migration_" + TimeUtil.getCurrentLastDateString() + ".log";
        }
        if (new File(filePath).exists()
                && new File(filePath).isFile()) {
            // Each entry's type text is parsed as an int; a non-numeric type throws
            // NumberFormatException out of this method.
            List<LogEntry> msgList = StartMigrationTaskRecoverUtil.parseLastFiveLogs(filePath);
            for (LogEntry entry : msgList) {
                String message = entry.message;
                int type = Integer.parseInt(entry.type);
                wsUtil.sendWsMessage(message, type);
            }
            try {
                // 15 × 1000 × 60 = 900000 ms, i.e. 15 minutes; an interrupt is rethrown as a
                // RuntimeException.
                Thread.sleep(15 * 1000 * 60);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return true;
        } else {
            wsUtil.sendWsMessage("获取不到历史的迁移推送消息", 1);
            return false;
        }
    }

    /**
     * Points the package's Elasticsearch-related nacos files at env placeholders, then writes
     * concrete hosts, account and password into weaver-env.properties. Each of the five service
     * files is processed only if present, while weaver-env.properties is created when missing;
     * returns true, and an IOException from creating the env file propagates.
     */
    public boolean hadleEsearchNeedModify(String migrationUUid) throws IOException {

        String esFileFirst = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-search-service.properties";
        String esFileSecond = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-data-service.properties";
        String esFileThird = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-analysis-service.properties";

        File esFileFirstFile = new File(esFileFirst);
        File esFileSecondFile = new File(esFileSecond);
        File esFileThirdFile = new File(esFileThird);

        if (esFileFirstFile.exists() && esFileFirstFile.isFile()) {
            // The three esearch service files get the weaver.common.esearch.client placeholders
            // and, where needed, a repaired internal url.
            handleEsearchFile(esFileFirstFile);
        }
        if (esFileSecondFile.exists() && esFileSecondFile.isFile()) {
            handleEsearchFile(esFileSecondFile);
        }
        if (esFileThirdFile.exists() && esFileThirdFile.isFile()) {
            handleEsearchFile(esFileThirdFile);
        }

        String workflowFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-workflow-core-service.properties";
        String elogFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-elog-service.properties";

        File workflowFileFile = new File(workflowFile);
        File elogFileFile = new File(elogFile);

        if (workflowFileFile.exists() && workflowFileFile.isFile()) {
            // Workflow and elog files use the spring.elasticsearch.rest keys, so they go through
            // handleWorkflowFile instead.
            handleWorkflowFile(workflowFileFile);
        }
        if (elogFileFile.exists() && elogFileFile.isFile()) {
            handleWorkflowFile(elogFileFile);
        }

        SystemMigrationLogger.info("处理elasticsearch配置文件完成,开始处理weaver-env.properties文件");

        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";

        File envFile = new File(envPath);
        if (!(envFile.exists() && envFile.isFile())) {
            envFile.createNewFile();
        }
        Properties envPro = PropUtil.getProperties(envFile);
        // Hosts come from getUrlForCluster; for one row with ip a,b and port 9200 the value is
        // a:9200,b:9200. The lookup runs twice, once for the value and once for the log line.
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", getUrlForCluster("elasticsearch"));
        SystemMigrationLogger.info("env.weaver.common.esearch.client.elasticsearch.hosts的值修改为${env.weaver.common.esearch.client.elasticsearch.hosts}" + getUrlForCluster("elasticsearch"));

        // The account is fixed to elastic, while the password comes from the first elasticsearch
        // around_server row.
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.account", "elastic");
        SystemMigrationLogger.info("ES的密码已设置");

        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.password", getESAccountPassword());

        // The edited Properties are copied into a HashMap and saved back through PropUtil to the
        // same file.
        PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));

        SystemMigrationLogger.info("weaver-env.properties文件处理完成");
        return true;
    }

    /**
     * 获取当前环境，并处理对应配置
     */
    public boolean handlerRedisConfig(String migrationUUid) throws IOException {
        // A comma in the redis url means several nodes and gives installType 1, written as
        // sentinel below; a single address keeps 0, written as standalone. Returns false only when
        // weaver-cache.properties is missing.
        String installType = "0";
        String redisUrl = getUrlForCluster("redis"); // 拿到redis信息
        SystemMigrationLogger.info("handlerRedisConfig--->redisUrl:" + redisUrl);
        if (redisUrl.contains(",")) {
            installType = "1";
        }

        //  处理elasticsearch配置文件
        try {
            // Each pre-step runs in its own try, so a failure is logged or messaged and the redis
            // rewrite still goes on.
            hadleEsearchNeedModify(migrationUUid);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理elasticsearch配置文件失败");
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系张工处理", 0);
        }

        try {
            handlerBackServerApplication();
        } catch (Exception e) {
            SystemMigrationLogger.info("处理backServerApplication配置文件失败");
            e.printStackTrace();
        }

        // 处理weaver.im.driver.url和spring.rabbitmq.host配置
        try {
            handlerWeaverProperties(migrationUUid);
        } catch (Exception e) {
            SystemMigrationLogger.info("处理weaver.im.driver.url和spring.rabbitmq.host配置问题");
            e.printStackTrace();
        }

        String cachePath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                + File.separator + "weaver-cache.properties"; // 缓存配置文件地址
        File cacheFile = new File(cachePath);
        // Without weaver-cache.properties the method stops with false before weaver-env.properties
        // or the IM file is touched.
        if (!cacheFile.exists() || !cacheFile.isFile()) {
            // 如果没有缓存配置文件，直接跳出
            wsUtil.sendWsMessage("找不到" + cachePath + "文件，请联系张工处理", 0);
            return false;
        }
        SystemMigrationLogger.info("开始处理weaver-cache.properties文件");
        Properties cachePro = PropUtil.getProperties(cacheFile);
        // Cache keys are set to env placeholders, so the concrete redis values live only in
        // weaver-env.properties written further down.
        cachePro.setProperty("weaver.cache.layering-cache.redis.deploy", "${env.weaver.cache.layering-cache.redis.deploy}");
        cachePro.setProperty("weaver.standalone.redis.addr", "${env.weaver.standalone.redis.addr}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.cluster", "${env.weaver.cache.layering-cache.redis.cluster}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.database", "${env.weaver.cache.layering-cache.redis.database}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.host", "${env.weaver.cache.layering-cache.redis.host}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.port", "${env.weaver.cache.layering-cache.redis.port}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.password", "${env.weaver.cache.layering-cache.redis.password}");

        if ("1".equals(installType)) {
            cachePro.setProperty("weaver.cache.redis.sentinel.nodes", "${env.weaver.cache.redis.sentinel.nodes}");
            cachePro.setProperty("weaver.cache.redis.sentinel.master", "${env.weaver.cache.redis.sentinel.master}");
        }

        SystemMigrationLogger.info("installType:===" + installType);
        // Standalone redis drops the sentinel keys from the in-memory copy and, through
        // PropUtil.remove, from the file itself before the rest is saved.
        if ("0".equals(installType)) {
            if (cachePro.containsKey("weaver.cache.redis.sentinel.nodes")) {
                cachePro.remove("weaver.cache.redis.sentinel.nodes");
                PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.nodes");
            }
            if (cachePro.containsKey("weaver.cache.redis.sentinel.master")) {
                cachePro.remove("weaver.cache.redis.sentinel.master");
                PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.master");
            }
        }
        PropUtil.putSafeObjectProperties(cacheFile.getAbsolutePath(), new HashMap<>(cachePro));

        SystemMigrationLogger.info("weaver-cache.properties文件处理完成,开始处理weaver-env.properties文件");

        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                + File.separator + "weaver-env.properties"; // 环境配置文件地址
        File envFile = new File(envPath);
        if (!envFile.exists() || !envFile.isFile()) {
            envFile.createNewFile();
            // 如果没有环境配置文件文件，创建一个
        }

        // The password comes from the first redis around_server row; the log only shows a mask
        // when it is non-empty.
        Properties envPro = PropUtil.getProperties(envFile);
        String redisPassword = getRedistPassword();
        SystemMigrationLogger.info("redisUrl:" + redisUrl);
        SystemMigrationLogger.info("redisPassword:" + (redisPassword == null || redisPassword.isEmpty() ? "" : "******"));
        SystemMigrationLogger.info("env.weaver.cache.layering-cache.redis.cluster的值修改为" + redisUrl);
        envPro.setProperty("env.weaver.cache.layering-cache.redis.cluster", redisUrl);
        // The database index is always written as 0.
        envPro.setProperty("env.weaver.cache.layering-cache.redis.database", "0");
        String redisHost = "";
        // Hosts are the ip parts of the url. Example: a:20100,b:20100 builds ",a,b", and
        // replaceFirst drops the leading comma to give a,b; a single a:20100 gives a.
        if (redisUrl.contains(",")) {
            String redisUrls[] = redisUrl.split(",");
            for (String url : redisUrls) {
                redisHost = redisHost + "," + url.split(":")[0];
            }
            redisHost = redisHost.replaceFirst(",", "");
        } else {
            redisHost = redisUrl.split(":")[0];
        }
        SystemMigrationLogger.info("redisHost:" + redisHost);
        envPro.setProperty("env.weaver.cache.layering-cache.redis.host", redisHost);
        // The port comes from getRedisPort, which falls back to 20100 when no redis row exists.
        envPro.setProperty("env.weaver.cache.layering-cache.redis.port", getRedisPort());
        envPro.setProperty("env.weaver.cache.layering-cache.redis.password", redisPassword);

        if ("1".equals(installType)) {
            // 在redis环境配置属性中加入sentinel的相关属性
            envPro.setProperty("env.weaver.cache.redis.sentinel.master", "mymaster");
            envPro.setProperty("env.weaver.cache.redis.sentinel.nodes", redisUrl);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "sentinel");
        }

        if ("0".equals(installType)) {
            //单机
            envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "standalone");
            envPro.setProperty("env.weaver.standalone.redis.addr", redisUrl);

            if (envPro.containsKey("env.weaver.cache.redis.sentinel.nodes")) {
                envPro.remove("env.weaver.cache.redis.sentinel.nodes");
                PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.nodes");
                SystemMigrationLogger.info("删除了env.weaver.cache.redis.sentinel.nodes");
            }
            if (envPro.containsKey("env.weaver.cache.redis.sentinel.master")) {
                PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.master");
                envPro.remove("env.weaver.cache.redis.sentinel.master");
            }
        }
        if ("2".equals(installType)) {
            envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "cluster");
        }
        // At this point the env file carries every concrete redis value that the cache and IM
        // placeholders refer to.
        PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));
        SystemMigrationLogger.info("weaver-env.properties文件处理完成,开始处理weaver-im文件");

        //判断是否单机版，nacosData_weaver-im这个目录名是单机版的。
        String imPath = "";
        // The env file gets the Windows-to-Linux mongodb check before the IM file location is
        // chosen.
        handlerLessIMForMongoConfig(envFile.getAbsolutePath(), migrationUUid);
        // Standalone packages keep IM settings under nacosData_weaver-im; without that folder, env
        // and cache files are still copied into nacosData_weaver-secondev-service when it exists,
        // and the method ends true.
        if (NacosService.isStandAlone()) {
            //判断nacosData_weaver-im目录是否存在
            String imDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im";
            if (!new File(imDirPath).exists()) {
                SystemMigrationLogger.info("没有" + imDirPath + "目录，不需要进行IM相关配置处理");
                //查询一下是否存在nacosData_weaver-secondev-service，存在则复制下weaver-cache.properties和weaver-env.properties文件
                String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
                if (new File(secondEnvPath).exists()) {
                    String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                    boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                    String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                    boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                    SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                    SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                }
                return true;
            }

            // With the IM folder present but no weaver-im.properties in it, a message asks for a
            // check and the method ends true.
            imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator
                    + "weaver-im.properties"; // 即时通讯配置文件信息
            File imFile = new File(imPath);
            if (!imFile.exists() || !imFile.isFile()) {
                // 如果没有即时通讯配置文件，跳出
                SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                wsUtil.sendWsMessage("存在" + imDirPath + "目录，但没有weaver-im.properties文件，请联系张工检查", 0);
                return true;
            }
        } else {
            // Cluster packages keep weaver-im.properties in nacosData; when it is absent the
            // method simply ends true.
            imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                    + File.separator + "weaver-im.properties"; // 即时通讯配置文件信息
            File imFile = new File(imPath);
            if (!imFile.exists() || !imFile.isFile()) {
                // 如果没有即时通讯配置文件，跳出
                SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                return true;
            }
        }


        SystemMigrationLogger.info("开始处理weaver-im.properties文件");

        // IM redis settings also become placeholders: type 1 for standalone, 0 for sentinel or
        // cluster, with mymaster as the sentinel master name.
        Properties imPro = PropUtil.getProperties(new File(imPath));
        //根据单机、双机(sentinel)、集群三种部署方式进行相应的写入
        if ("0".equals(installType)) {
            //单机
            imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.standalone.redis.addr}");
            imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.dbproxy.redis.type", "1");
            imPro.setProperty("weaver.state.redis.addr", "${env.weaver.standalone.redis.addr}");
            imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.state.redis.type", "1");

            // Standalone removes the state senmaster key from both the in-memory copy and the
            // file.
            if (imPro.containsKey("weaver.state.redis.senmaster")) {
                PropUtil.remove(imPath, "weaver.state.redis.senmaster");
                imPro.remove("weaver.state.redis.senmaster");
            }
        }

        if ("1".equals(installType)) {
            imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.redis.sentinel.nodes}");
            imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.dbproxy.redis.type", "0");
            imPro.setProperty("weaver.dbproxy.redis.senmaster", "mymaster");
            imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.redis.sentinel.nodes}");
            imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.state.redis.type", "0");
            imPro.setProperty("weaver.state.redis.senmaster", "mymaster");
        }

        if ("2".equals(installType)) {
            imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.layering-cache.redis.cluster}");
            imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.dbproxy.redis.type", "0");
            imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.layering-cache.redis.cluster}");
            imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.state.redis.type", "0");
        }
        SystemMigrationLogger.info("weaver-im.properties文件处理完成,开始拷贝env和cache以及weaver-im文件到对应目录");

        PropUtil.putSafeObjectProperties(imPath, new HashMap<>(imPro));

        // The rewritten IM file gets the same Windows-to-Linux mongodb check as the env file.
        handlerLessIMForMongoConfig(imPath, migrationUUid);

        // Standalone: the IM file is copied into nacosData, and the finished env and cache files
        // go into the secondev and IM folders, so each standalone config folder ends up with the
        // same redis values.
        if (NacosService.isStandAlone()) {
            String imDestPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                    + File.separator + "weaver-im.properties"; //目标即时通讯配置文件信息
            if (!imPath.equals(imDestPath)) {
                // 如果路径不一致，则复制文件
                boolean transferFlag = FileUtil.copyFileUsingFileChannels(imPath, imDestPath);
                SystemMigrationLogger.info("复制weaver-im.properties文件到" + imDestPath + "目录成功:" + transferFlag);
                if (!transferFlag) {
                    wsUtil.sendWsMessage("复制weaver-im.properties文件到" + imDestPath + "目录失败，请联系张工处理", 0);
                }
            }


            //处理nacosData_weaver-secondev-service文件夹
            String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
            if (new File(secondEnvPath).exists()) {
                String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
            }

            //处理nacosData_weaver-im文件夹
            String imDestDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid
                    + File.separator + "nacosData_weaver-im";
            if (new File(imDestDirPath).exists()) {
                String destEnvPath = imDestDirPath + File.separator + "weaver-env.properties";
                boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                String destCachePath = imDestDirPath + File.separator + "weaver-cache.properties";
                boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
            }

            SystemMigrationLogger.info("处理E10单体环境Redishe配置完成");
            wsUtil.sendWsMessage("配置处理完成,正在推送到各个节点服务上请等待...", 0);
        } else {
            SystemMigrationLogger.info("微服务环境Redis配置处理完成");
            wsUtil.sendWsMessage("配置处理完成,正在推送到nacos上请等待...", 0);
        }

        return true;
    }


    /**
     * windows迁移到linux且不存在IM服务时，修改配置文件中的mongodb地址
     */
    public boolean handlerLessIMForMongoConfig(String fileAbsPath, String migrationUUid) {
        //区分windows到linux和linux到linux的mongdob配置问题
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid
                + File.separator + "uuidFileWindowsToLinux.txt";
        // Acts only for standalone packages carrying uuidFileWindowsToLinux.txt; every other case
        // returns true with the file untouched.
        if (!new File(windowsToLinuxFile).exists() || !new File(windowsToLinuxFile).isFile() || !NacosService.isStandAlone()) {
            SystemMigrationLogger.info("非windows迁移linux环境，不进行IM的mongdob配置检测处理");
            return true;
        }
        try {
            // When any weaver-im service is registered, the file is left as it is.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            if (null != infoList && infoList.size() > 0) {
                SystemMigrationLogger.info("存在IM服务，不需要进行mongodb配置处理");
                return true;
            }
            Properties fileProp = PropUtil.getProperties(new File(fileAbsPath));
            Set<String> keySet = fileProp.stringPropertyNames();
            for (String key : keySet) {
                if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("host")) {
                    SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                    fileProp.setProperty(key, "127.0.0.1:20500");
                }

                if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("addrs")) {
                    SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                    fileProp.setProperty(key, "127.0.0.1:20500");
                }
            }
            PropUtil.putSafeObjectProperties(fileAbsPath, new HashMap<>(fileProp)); // 存储文件内容
            SystemMigrationLogger.info("windwos迁移Linux，并且不存在IM的情况，进行mongodb配置处理完成：" + fileAbsPath);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("handlerLessIMForMongoConfig处理异常，请联系管理员:" + e.toString());
        }
        // Returns true in all cases; exceptions are only logged.
        return true;
    }


    /**
     * Replaces a literal rabbitmq host in weaver.properties and literal mongodb addrs in
     * weaver-im.properties with around_server addresses; values containing env, such as an
     * ${env...} placeholder, are left alone. Each file is saved only when its key changed; always
     * returns true.
     */
    public boolean handlerWeaverProperties(String migrationUUid) {
        String WEAVER_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver.properties";
        // The rabbitmq url may hold several host:port pairs joined by commas, and it is written to
        // spring.rabbitmq.host unchanged.
        String rabbitmqUrl = getUrlForCluster("rabbitmq");

        if (new File(WEAVER_PROPERTIES_PATH).exists()) {
            Properties properties = weaver.monitor.util.PropUtil.getProperties(new File(WEAVER_PROPERTIES_PATH));
            if (properties.containsKey("spring.rabbitmq.host")) {
                String value = properties.getProperty("spring.rabbitmq.host");
                if (null != value && !value.contains("env")) {
                    String key = "spring.rabbitmq.host";
                    SystemMigrationLogger.info("把" + "weaver.properties文件中" + key + "的值从" + value + ",修改为" + rabbitmqUrl);
                    properties.setProperty(key, rabbitmqUrl);
                    weaver.monitor.util.PropUtil.putSafeObjectProperties(WEAVER_PROPERTIES_PATH, new HashMap<>(properties));
                }
            }
        }

        String WEAVER_IM_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
        String mongodbUrl = getUrlForCluster("mongodb");
        if (new File(WEAVER_IM_PROPERTIES_PATH).exists()) {
            Properties properties = weaver.monitor.util.PropUtil.getProperties(new File(WEAVER_IM_PROPERTIES_PATH));
            if (properties.containsKey("weaver.im.mongodb.addrs")) {
                String value = properties.getProperty("weaver.im.mongodb.addrs");
                if (null != value && !value.contains("env")) {
                    String key = "weaver.im.mongodb.addrs";
                    SystemMigrationLogger.info("把" + "weaver-im.properties文件中" + key + "的值从" + value + ",修改为" + mongodbUrl);
                    properties.setProperty(key, mongodbUrl);
                    weaver.monitor.util.PropUtil.putSafeObjectProperties(WEAVER_IM_PROPERTIES_PATH, new HashMap<>(properties));
                }
            }
        }
        return true;
    }

    /**
     * Points the CAS ticket registry of weaver-intunifyauth-backserver at the new redis hosts and
     * port. Both branches return inside the loop, so only the first backserver record is handled;
     * false only when none is registered.
     */
    public boolean handlerBackServerApplication() {


        //进行redis处理 已设置 redis port
        String redisUrl = getUrlForCluster("redis");
        String redisHost = "";
        String redisPort = getRedisPort();
        // redisHost is still empty when this line is logged; it is filled just below.
        SystemMigrationLogger.info("redisUrl:" + redisUrl + " redisHost:" + redisHost + " redisPort:" + redisPort);

        // Example: url a:20100,b:20100 gives hosts a,b; the port is taken separately from
        // getRedisPort.
        if (redisUrl.contains(",")) {
            String[] redisUrls = redisUrl.split(",");
            for (String url : redisUrls) {
                redisHost += "," + url.split(":")[0];
            }
            redisHost = redisHost.replaceFirst(",", "");
        } else {
            redisHost = redisUrl.split(":")[0];
        }


        //weaver-intunifyauth-backserver



        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        if (infoList.size() > 0) {

            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                // The file edited is
                // <installPath>/webapps/ROOT/WEB-INF/classes/application.properties of the
                // backserver install.
                String appProFilePath = info.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";


                //指定机器直接修改文件，其他机器通过代理节点处理
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    File file = new File(appProFilePath);
                    if (!file.exists()) {
                        SystemMigrationLogger.info("找不到application.properties文件，不需要处理");
                        return true;
                    }

                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("cas.ticket.registry.redis.host", redisHost);
                    properties.setProperty("cas.ticket.registry.redis.port", redisPort);

                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                    SystemMigrationLogger.info("处理" + appProFilePath + "文件中redis地址和端口完成");
                    return true;
                } else {
                    // Any other machine gets the path, hosts and port posted to its agent, which
                    // edits the file on that host; the reply is only logged and true is returned.
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    map.put("redisHost", redisHost);
                    map.put("redisPort", redisPort);

                    String respon = HttpClient.doPostSecurity("handlerBackServerApplication", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15000);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Points the spring.elasticsearch.rest keys at env placeholders, so their values come from
     * weaver-env.properties. Always returns true; an exception only sends a message, which needs
     * wsUtil set.
     */
    public boolean handleWorkflowFile(File file) {
        Properties workflowPro = weaver.monitor.util.PropUtil.getProperties(file);

        try {
            workflowPro.setProperty("spring.elasticsearch.rest.uris", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            workflowPro.setProperty("spring.elasticsearch.rest.username", "${env.weaver.common.esearch.client.elasticsearch.account}");
            workflowPro.setProperty("spring.elasticsearch.rest.password", "${env.weaver.common.esearch.client.elasticsearch.password}");

            weaver.monitor.util.PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(workflowPro));
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理workflow配置文件失败，请联系王明检查" + file.getAbsolutePath(), 0);

        }
        return true;
    }

    /**
     * Replaces client hosts, account and password with env placeholders and repairs
     * weaver.eteams.internal.url when it holds the text null. Returns false only when that repair
     * finds no nginx row, and then nothing is saved.
     */
    public boolean handleEsearchFile(File file) {
        Properties esPro = PropUtil.getProperties(file);
        try {


            esPro.setProperty("weaver.common.esearch.client.elasticsearch.hosts", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.account", "${env.weaver.common.esearch.client.elasticsearch.account}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.password", "${env.weaver.common.esearch.client.elasticsearch.password}");

            if (esPro.containsKey("weaver.eteams.internal.url")) {
                String value = esPro.getProperty("weaver.eteams.internal.url");
                // A value containing "null" is rebuilt from the nginx around_server rows; with
                // several rows the last one wins. Example: a last row with ip n1 and port 80 gives
                // n1:80.
                if (value.contains("null")) {

                    //nginx当前地址
                    List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");

                    if (null == mapList || mapList.size() < 1) {

                        SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
                        return false;
                    }

                    String nowNginxUrl = "";
                    for (Map<String, Object> map : mapList) {
                        String ip = map.get("ip") + "";
                        String port = map.get("port") + "";
                        nowNginxUrl = ip + ":" + port;
                    }

                    esPro.setProperty("weaver.eteams.internal.url", nowNginxUrl);
                }
            }

            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(esPro));
            SystemMigrationLogger.info("处理" + file.getAbsolutePath() + "文件中ES地址完成");
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系王明检查" + file.getAbsolutePath(), 0);

        }
        return true;
    }

    /**
     * Password of the first redis row as text; a null column becomes the text "null", and no row
     * gives an empty string.
     */
    public String getRedistPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("redis");
        if (null != esList && esList.size() > 0) {
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }


    /**
     * Same lookup for the first elasticsearch row's password, with the same "null" text and
     * empty-string cases.
     */
    public String getESAccountPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != esList && esList.size() > 0) {
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }


    /**
     * Port of the first redis row, since the loop returns on its first pass; with no redis rows
     * 20100 is returned.
     */
    public String getRedisPort() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String port = mapObj.get("port") + "";
                SystemMigrationLogger.info("getRedisPort获取到redis端口:" + port);

                return port;
            }
        }
        SystemMigrationLogger.info("getRedisPort获取不到redis端口，请检查around_server表");

        return "20100";
    }


    /**
     * Builds a host:port list for the around_server type. With one row whose ip holds several
     * comma-separated hosts, all share the row's port: ip a,b and port 9200 give a:9200,b:9200; a
     * single host gives host:port. No rows give an empty string.
     */
    public String getUrlForCluster(String type) {
        String url = "";
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType(type);
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                if (null != ip && ip.length() > 0 && ip.contains(",")) {
                    String[] ips = ip.split(",");
                    for (String strIp : ips) {
                        url += "," + strIp + ":" + port;
                    }
                    url = url.replaceFirst(",", "");
                } else {
                    url = ip + ":" + port;
                }
            }
        }
        // Strips every "null" text produced by missing columns. Example: ip h with a missing port
        // gives h:null, which becomes h:.
        if (url.contains("null")) {
            url = url.replaceAll("null", "");
        }
        SystemMigrationLogger.info("getUrlForCluster获取到" + type + "集群地址:" + url);
        return url;
    }


    //是否有weaver-env文件
    public boolean hasEnvFile(String migrationUUid) {
        // True only when nacosData/weaver-env.properties exists as a regular file in the package
        // folder.
        String WEAVER_ENV_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(WEAVER_ENV_PROPERTIES_PATH);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    //redis和es是否是集群
    public boolean isCluster() {
        // Compares the first redis and first Elasticsearch rows: true only when both ip fields
        // contain a comma; one multi-host and one single-host value, or a missing row type, give
        // false with a log line.
        List<Map<String, Object>> mapListRedis = AroundServerManager.getInstance().queryByType("redis");
        List<Map<String, Object>> mapListEs = AroundServerManager.getInstance().queryByType("elasticsearch");

        if (null != mapListRedis && mapListRedis.size() > 0
                && null != mapListEs && mapListEs.size() > 0) {

            String redisIp = mapListRedis.get(0).get("ip") + "";
            String esIp = mapListEs.get(0).get("ip") + "";

            if (redisIp.contains(",") && esIp.contains(",")) {
                return true;
            } else if (redisIp.contains(",") || esIp.contains(",")) {
                SystemMigrationLogger.info("redis和es配置是否是集群不一致，请检查around_server表");
                return false;
            }
        } else {
            SystemMigrationLogger.info("检测不到ES和REDIS的配置，请检查around_server表");
        }
        return false;
    }


    /**
     * First redis row as ip:port; with no row a message is sent, which needs wsUtil set, and an
     * empty string is returned.
     */
    public String getUrlForStandAloneRedis() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                return ip + ":" + port;
            }
        }
        SystemMigrationLogger.info("周边单机环境，获取不到redis地址，请联系王明检查");
        wsUtil.sendWsMessage("周边单机环境，获取不到redis地址，请联系王明检查", 0);

        return "";
    }


    /**
     * Extracts hosts only from multi-node urls: a:1,b:2 gives a,b, while a single a:1 gives an
     * empty string; entries that do not split into exactly two parts are skipped.
     */
    public String getRedisHostsFromUrl(String url) {
        String hosts = "";
        if (url.contains(",") && url.contains(":")) {
            String[] arr = url.split(",");
            for (String s : arr) {
                String[] ipPort = s.split(":");
                if (ipPort.length == 2) {
                    hosts += "," + ipPort[0];
                }
            }
        }
        if (hosts.contains(",")) {
            return hosts.replaceFirst(",", "");
        }
        return "";
    }


    //////////////以下为处理weaver-env.properties的方法////////////

    /**
     * 处理weaver-env.properties，并分发到二开和IM目录
     */
    public boolean handleWeaverEnvProperties(String migrationUUid) {
        // Updates rabbitmq and mongodb entries of nacosData/weaver-env.properties from
        // around_server rows, then copies the result over the secondev and IM folders' copies.
        // Copies are made only where the target file already exists; returns true also when the
        // env file is missing.
        SystemMigrationLogger.info("开始weaver-env.properties文件");
        String WEAVER_ENV_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(WEAVER_ENV_PROPERTIES_PATH);


        boolean flag = false;
        if (file.exists() && file.isFile()) {
            try {
                // Each rewriter reloads the file itself, so the mongodb pass sees the rabbitmq
                // changes already saved.
                handleEnvFileRabbitMq(file);
                handleEnvFileMomgo(file);
                SystemMigrationLogger.info("调用FixClusterOrSentinelRedis方法，处理env和cache里的redis配置文件处理完成");
                SystemMigrationLogger.info("weaver-env.properties文件处理完成");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("处理weaver-env.properties文件异常:" + e.toString());
            }


            SystemMigrationLogger.info("将处理完的weaver-env.properties文件分发到二开和IM目录下");
            //复制到二开
            File secondevPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties");
            if (secondevPath.exists() && secondevPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(
                        file.getAbsolutePath(),
                        ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties"
                );
                SystemMigrationLogger.info("weaver-env.properties文件分发secondev完成:" + flag);
            }

            //复制到IM
            File imPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties");
            if (imPath.exists() && imPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(
                        file.getAbsolutePath(),
                        ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties"
                );
                SystemMigrationLogger.info("weaver-env.properties文件分发weaver-im完成:" + flag);


                //处理weaver-im-fix.properties文件
                String weaverImFix = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-im-fix.properties";
                // When the IM env file exists, weaver-im-fix.properties is also copied from the IM
                // folder into nacosData; that copy's result is not checked.
                FileUtil.copyFileUsingFileChannels(
                        weaverImFix,
                        ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im-fix.properties"
                );
            }

            return true;

        } else {
            SystemMigrationLogger.info("weaver-env.properties文件不存在，无需处理");
            return true;
        }
    }


    //处理ES  env
    public void handleEnvFileES(File filePath, Properties properties) {
        //ES 信息
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("elasticsearch");
        // Only keys already present get new values; host keys are skipped when their current value
        // contains "null". The file is saved once per elasticsearch row. Example: ip a,b with port
        // 9200 gives a:9200,b:9200 for both host keys.
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                // Missing username or password columns become the text "null" and are written as
                // such to existing keys.
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";

                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.account")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.account", username);
                }
                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.password")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.password", password);
                }

                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts") && !properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts").contains("null")) {

                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");
                        SystemMigrationLogger.info("集群环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + url);

                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", url);
                    } else {
                        SystemMigrationLogger.info("单机环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + ip + ":" + port);
                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", ip + ":" + port);
                    }
                }

                if (null != properties.getProperty("env.spring.elasticsearch.rest.uris") && !properties.getProperty("env.spring.elasticsearch.rest.uris").contains("null")) {
                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");


                        SystemMigrationLogger.info("集群环境替换spring.elasticsearch.rest.uris对应地址信息:" + url);
                        properties.setProperty("env.spring.elasticsearch.rest.uris", url);
                    } else {
                        properties.setProperty("env.spring.elasticsearch.rest.uris", ip + ":" + port);
                    }
                }
                SystemMigrationLogger.info("处理es配置文件完成，保存文件");
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<>(properties));
            }
        }
    }


    //处理RabbitMQ
    public void handleEnvFileRabbitMq(File filePath) {
        // Rewrites only present, non-"null" rabbitmq host, password and port keys in both spring
        // and weaver forms; the host gets the raw ip field, which may be comma-separated. The file
        // is saved once per rabbitmq row.
        Properties properties = weaver.monitor.util.PropUtil.getProperties(filePath);

        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("rabbitmq");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";

                if (null != properties.getProperty("env.spring.rabbitmq.host") && !properties.getProperty("env.spring.rabbitmq.host").contains("null")) {
                    properties.setProperty("env.spring.rabbitmq.host", ip);
                }

                if (null != properties.getProperty("env.weaver.rabbitmq.host") && !properties.getProperty("env.weaver.rabbitmq.host").contains("null")) {
                    properties.setProperty("env.weaver.rabbitmq.host", ip);
                }

                if (null != properties.getProperty("env.spring.rabbitmq.password") && !properties.getProperty("env.spring.rabbitmq.password").contains("null")) {
                    properties.setProperty("env.spring.rabbitmq.password", password);
                }

                if (null != properties.getProperty("env.weaver.rabbitmq.pwd") && !properties.getProperty("env.weaver.rabbitmq.pwd").contains("null")) {
                    properties.setProperty("env.weaver.rabbitmq.pwd", password);
                }

                if (null != properties.getProperty("env.spring.rabbitmq.port") && !properties.getProperty("env.spring.rabbitmq.port").contains("null")) {
                    properties.setProperty("env.spring.rabbitmq.port", port);
                }

                if (null != properties.getProperty("env.weaver.rabbitmq.port") && !properties.getProperty("env.weaver.rabbitmq.port").contains("null")) {
                    properties.setProperty("env.weaver.rabbitmq.port", port);
                }

                SystemMigrationLogger.info("处理rrabbitmq配置文件完成，保存文件");
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<>(properties));
            }
        }
    }

    /**
     * DockerMonitorMigration-更新mongodb 的ip 端口等和新一代后台的集群连接一致
     */
    public void handleEnvFileMomgo(File filePath) {
        // Same pattern for mongodb: present, non-"null" keys receive the row's ip, port, password
        // or ip:port, and the file is saved after each row.
        Properties properties = PropUtil.getProperties(filePath);
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("mongodb");
        if (null != mapList && mapList.size()>0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip")+"";
                String port = mapObj.get("port")+"";
                String username = mapObj.get("username")+"";
                String password = mapObj.get("password")+"";
                if (null != properties.getProperty("env.weaver.im.mongodb.pwd") && !properties.getProperty("env.weaver.im.mongodb.pwd").contains("null")) {
                    properties.setProperty("env.weaver.im.mongodb.pwd",password);
                }
                if (null != properties.getProperty("env.weaver.im.mongodb.ip") && !properties.getProperty("env.weaver.im.mongodb.ip").contains("null")) {
                    properties.setProperty("env.weaver.im.mongodb.ip",ip);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.host") && !properties.getProperty("env.spring.data.mongodb.host").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.host",ip);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.addrs") && !properties.getProperty("env.spring.data.mongodb.addrs").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.addrs",ip+":"+port);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.password") && !properties.getProperty("env.spring.data.mongodb.password").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.password",password);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.port") && !properties.getProperty("env.spring.data.mongodb.port").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.port",port);
                }
                if (null != properties.getProperty("env.weaver.im.mongodb.port") && !properties.getProperty("env.weaver.im.mongodb.port").contains("null")) {
                    properties.setProperty("env.weaver.im.mongodb.port",port);
                }
                SystemMigrationLogger.info("处理mongodb配置文件完成，保存文件");
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<>(properties));
            }
        }


    }


    /**
     * 移动前端包到相应目录
     */
    public boolean moveE10frontToBuild(String migrationPath) {
        // XC platforms copy the first build_for_migration_only file in the transfer directory to
        // build.zip under the ecology project; an existing target of the same length counts as
        // done. Without such a file, or on other platforms, the package folder is searched.
        if (PlatformConfigHelper.isXC()){
            String target = InstallConstant.ECOLOGY_PROJECT + File.separator + "build.zip";
            new File(target).getParentFile().mkdirs();
            File[] files = new File(InstallConstant.TRANSFER_DIR).listFiles(f -> f.getName().contains("build_for_migration_only"));
            if (files != null && files.length > 0){
                // Equal byte length is the only test that the existing build.zip already matches
                // the source file.
                if (new File(target).exists() && new File(target).length() == files[0].length()){
                    return true;
                }
                XcUtils.copyFileAndRename(files[0].getAbsolutePath(),target);
                return true;
            }
        }
        // The first entry named like e10-front or exactly build.zip is copied to
        // ecology/project/build.zip, creating the folders first, and the copy result is returned;
        // no match or an unlistable folder gives false.
        File[] files = new File(migrationPath).listFiles();
        if (null != files && files.length > 0) {
            for (File fi : files) {

                if (fi.getName().contains("e10-front")) {
                    String dir = EnvCheck.emonitorRootPath + File.separator + "ecology";
                    String projectPath = dir + File.separator + "project";
                    if (!new File(dir).exists() || !new File(dir).isDirectory()) {
                        new File(dir).mkdirs();
                        new File(projectPath).mkdirs();
                    }
                    if (!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
                        new File(projectPath).mkdirs();
                    }
                    boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                    SystemMigrationLogger.info("拷贝前端包到李四容器路径下ecology/project下结果:" + flag);
                    return flag;
                } else if (fi.getName().equals("build.zip")) {
                    String dir = EnvCheck.emonitorRootPath + File.separator + "ecology";
                    String projectPath = dir + File.separator + "project";
                    if (!new File(dir).exists() || !new File(dir).isDirectory()) {
                        new File(dir).mkdirs();
                        new File(projectPath).mkdirs();
                    }
                    if (!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
                        new File(projectPath).mkdirs();
                    }
                    boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                    SystemMigrationLogger.info("拷贝前端包到李四容器路径下ecology/project下结果:" + flag);
                    return flag;
                }
            }
        }
        return false;
    }


    /**
     * 根据生成的sourceip 文件，自动完成 connection_db 表的数据更新
     */
    public String handlerConnectionDBAuto(String migration_uuid) {
        // Updates connection_db rows that still point at the source database host to the new host
        // and port. Returns "success" after the update, even when no row matched, or a message
        // naming what could not be found.
        String sourceDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
        File file = new File(sourceDatabaseIpMsg);
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("获取不到打包时产生的sourceDatabaseIpMsg.txt文件，无法自动完成connection_db数据更新");
            writeStringToFile("127.0.0.1:3306",sourceDatabaseIpMsg);
            SystemMigrationLogger.info("默认给出127.0.0.1:3306作为默认值");
        }
        String sourceDBIpMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
        if (null == sourceDBIpMsg || sourceDBIpMsg.length() < 1) {
            SystemMigrationLogger.info("获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新");
            return "获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新";
        }
        // The new address comes from the static fields first, otherwise from newDatabaseIpMsg.txt,
        // which also fills the fields for later steps.
        if (StringUtils.isBlank(newDbIp) || StringUtils.isBlank(newDbPort)) {
            Map<String, String> newIpPortMap = migrationNewIpMsg(migration_uuid);
            if (newIpPortMap != null) {
                String ip = newIpPortMap.get("ip");
                String port = newIpPortMap.get("port");
                newDbIp = ip;
                newDbPort = port;
            }
        }
        if (newDbIp == null || newDbIp.length() < 1 || newDbPort == null || newDbPort.length() < 1) {
            SystemMigrationLogger.info("获取不到新数据库地址，无法自动完成connection_db数据更新");
            return "获取不到新数据库地址，无法自动完成connection_db数据更新";
        }
        // Only the ip part of the source text is matched; the port is not part of the where
        // clause. Example: source h1:3306 with new h2 and 5432 changes every row with ip h1 to h2,
        // 5432.
        String sourceIp = sourceDBIpMsg.split(":")[0];
        String updateSql = "update connection_db set ip = ?,port = ? where ip = ?";
        jdbcTemplate.update(updateSql, newDbIp, newDbPort, sourceIp);
        return "success";
    }

    /**
     * Replaces the whole file: an existing file is deleted, then the text is written with the
     * platform default charset. Errors are logged and not thrown, so callers get no signal of a
     * failed write.
     */
    private static void writeStringToFile(String messageDb,String sourceIpFilePath) {
        if (new File(sourceIpFilePath).exists()) {
            new File(sourceIpFilePath).delete();
        }
        try {
            File file = new File(sourceIpFilePath);
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(messageDb);
            bw.close();// 关闭输入输出流
            SystemMigrationLogger.info("持久化" + messageDb + "成功");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化" + messageDb + "到" + sourceIpFilePath + "文件失败：" + e.toString());
        }
    }




    /**
     * install.properties文件userJdk 替换为usejdk
     */
    public void fixUserJdk() {
        // Renames every userJdk occurrence in install.properties to usejdk by rewriting the whole
        // file; a missing file sends a type 4 message and the caller goes on.
        String  installProperties = EnvCheck.emonitorRootPath + File.separator + "package" + File.separator + "config" + File.separator + "install.properties";
        File file = new File(installProperties);
        if (file.exists() && file.isFile()) {
            String content = ZookeeperService.readFileToString(installProperties);
            // replaceAll treats userJdk as a regex, which holds no special characters here.
            if(content.contains("userJdk")){
                content = content.replaceAll("userJdk","usejdk");
                writeStringToFile(content,installProperties);
                SystemMigrationLogger.info("install.properties文件userJdk替换为usejdk成功");
            }
        } else {
            SystemMigrationLogger.info("install.properties文件不存在，无法进行userJdk替换");
            showMsg("核心文件e-monitor/package/config/install.properties文件不存在,暂停迁移",4);
        }
    }

    /**
     * 安装周边
     * 迁移安装周边
     */
    public boolean dockerMonitorMigrationInstallAround(String taskId) {
        // Installs around-services for the task, waits 2 seconds between the two progress
        // messages, and refreshes db_id data once the install call returns. Returns the install
        // result; an exception gives false.
        try {
            wsUtil.sendWsMessage("开始安装周边服务", 0);
            SystemMigrationLogger.info("调用周边安装时传入的taskId:" + taskId);
            Thread.sleep(2000);
            wsUtil.sendWsMessage("正在安装周边服务"+"请等待，大约需要5-30分钟....", 0);
            boolean aroundFlag = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
            if (aroundFlag) {
                wsUtil.sendWsMessage("周边服务安装完成", 2);
            } else {
                wsUtil.sendWsMessage("周边服务安装失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续", 4);
            }
            MigrationServerMpper.updateMigrationServerMachineDbId();
            return aroundFlag;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("dockerMonitorMigrationInstallAround异常:" + e.toString());
        }
        return false;
    }

    //retryDockerMonitorMigrationInstallAround重试周边安装  需要前一次状态为5，重试之前先重置状态为 0 再安装周边服务
    public boolean retryDockerMonitorMigrationInstallAround(String taskId) {
        //重试再次修改ansible配置
        String res = fixAnsibleConfig();
        // fixAnsibleConfig sets withAnsible=0 and aroundContainer=1 first; its failure is shown as
        // type 4 but the retry still runs.
        if(!res.equals("success")){
            wsUtil.sendWsMessage(res,4);
        }

        // Only this task's around-services left at status 5 are reset to 0 for the install call to
        // pick up again.
        String updateServerMachine_sql = "update server_machine set status = 0 where task_id =? and status = 5";
        jdbcTemplate.update(updateServerMachine_sql,new Object[]{taskId});
        SystemMigrationLogger.info("updateServerMachine_sql:" + "update server_machine set status = 0 where task_id =" + "'"+taskId+"'"+" and status = 5");
        wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待，大约需要5-30分钟.....", 0);
        boolean flagRetry = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
        // db_id data is refreshed whatever the install result was.
        MigrationServerMpper.updateMigrationServerMachineDbId();
        if (flagRetry) {
            wsUtil.sendWsMessage("周边服务安装完成", 2);
            return true;
        }else{
            wsUtil.sendWsMessage("周边服务安装失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续", 4);
            return false;
        }
    }


    //修复配置  app.properties  withAnsible为 0  install.properties  aroundContainer 为 1
    public static String fixAnsibleConfig() {
        // Edits app.properties, then install.properties; a missing app.properties returns before
        // install.properties is touched, and "success" comes back only when both were written.
        File appPropertiesFile = new File(appProperties);
        if (appPropertiesFile.exists() && appPropertiesFile.isFile()) {
            Properties appProperties = PropUtil.getProperties(appPropertiesFile);
            appProperties.setProperty("withAnsible","0");
            PropUtil.putSafeObjectProperties(appPropertiesFile.getAbsolutePath(), new HashMap<>(appProperties));
            SystemMigrationLogger.info("app.properties文件ansbile配置修改成功");
        } else {
            SystemMigrationLogger.info("app.properties文件不存在，无法进行ansbile配置修改，请联系管理员");
            return "app.properties文件不存在，无法进行ansbile配置修改，请联系管理员";
        }
        File installFile = new File(installProperties);
        if (installFile.exists() && installFile.isFile()) {
            Properties installProperties = PropUtil.getProperties(installFile);
            installProperties.setProperty("aroundContainer","1");
            PropUtil.putSafeObjectProperties(installFile.getAbsolutePath(), new HashMap<>(installProperties));
            SystemMigrationLogger.info("install.properties文件aroundContainer配置修改成功");
            return "success";
        } else {
            SystemMigrationLogger.info("install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员");
            return "install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员";
        }
    }


    //周边服务安装后20600端口问题、mongo索引修复处理
    public String fixAroundAfterInstallForMongoIndex() {
        // Runs the post-install step for the first status-4 around-server task and returns
        // "success" whatever afterAroundInstall reports; only a missing task id gives the error
        // message.
        List<Map<String, Object>> taskIdList = jdbcTemplate.queryForList(taskIdSql);
        if (taskIdList.size() < 1) {
            SystemMigrationLogger.info("获取不到task_id信息,无法进行mongodb索引修复，请联系王五");
            return "获取不到task_id信息,无法进行mongodb索引修复，请联系王五";
        }
        // The cast assumes task_id comes back from the database as a String.
        String taskId = (String) taskIdList.get(0).get("task_id");
        if (null == taskId || taskId.length() < 1) {
            SystemMigrationLogger.info("获取不到task_id信息taskId:" + taskId);
            return "获取不到task_id信息,无法进行mongodb索引修复，请联系王五";
        }
        boolean flag = new InstallBaseService().afterAroundInstall(taskId);
        SystemMigrationLogger.info("调用安装接口，处理20600端口问题以及mongodb索引创建是否成功:" + flag);
        return "success";
    }

    /**
     * 解压tools.zip和镜像包
     */
    public boolean unzipTollsAndImages() {
        // Unzips ecology/tools.zip, then the images archive matching the fixed-id machine's
        // architecture. Returns false only when a shell call throws; the shell output is not
        // inspected.
        if (EnvCheck.dontCheckMigrationTools()){
            SystemMigrationLogger.info("不检测tools.zip模式，也就无需自动解压" );
            return true;
        }

        // The root is concatenated without a separator, so emonitorRootPath must end with one.
        String toolsZip = EnvCheck.emonitorRootPath + "ecology"  + File.separator + "tools.zip";
        wsUtil.sendWsMessage("开始解压e-monitor/ecology/tools.zip", 0);
        String unzipCmdShell = "unzip  -o " + toolsZip + "   -d " + EnvCheck.emonitorRootPath+ "ecology/";
        //开始解压
        try {
            SystemMigrationLogger.info("执行shell:"+unzipCmdShell);
            UtilShell.getInstance().doLinuxShellByJava(unzipCmdShell,0L,null,null);
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("解压tools.zip异常，请联系王五，赵六（非上班时间直接拨打值班电话 400-000-0000）排查", 0);
            return false;
        }

        String imagesFile = EnvCheck.emonitorRootPath + "package" + File.separator + "images-x86.zip";
        String ip = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").getIp();
        // Any architecture text without x86_64 selects images-arm.zip.
        String arch = MiddlewareContext.getArch(ip).trim();
        if (!arch.contains("x86_64")) {
            imagesFile = EnvCheck.emonitorRootPath + "package" + File.separator + "images-arm.zip";
        }

        wsUtil.sendWsMessage("解压tools.zip完成，开始解压" + imagesFile, 0);
        unzipCmdShell = "unzip -o " + imagesFile + "  -d " + EnvCheck.emonitorRootPath + "package/";
        //开始解压
        try {
            SystemMigrationLogger.info("执行shell:" + unzipCmdShell);
            UtilShell.getInstance().doLinuxShellByJava(unzipCmdShell,0L,null,null);
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("解压" + imagesFile + "异常，请联系王五，赵六（非上班时间直接拨打值班电话 400-000-0000）排查", 0);
            return false;
        }
        wsUtil.sendWsMessage("解压"+imagesFile+"完成",0);
        return true;
    }

    /**
     * 全系统迁移逻辑
     */
    public boolean migrationTotalEntry(String taskId){
        // Runs a fresh full migration for the task and reports progress through wsUtil. Returns
        // false on a missing task id or uuid, a failed connection_db update or a failed
        // micro-service install; true otherwise, including after a caught exception or when
        // around-services failed and continuing after that is not allowed.
        MigrationResult result=new MigrationResult();
        result.setTaskId(taskId);
        String migration_uuid="";
        boolean aroundFlag = false;
        retryMigrationTaskId = taskId;
        try {
            // Missing charsets only warn: the message is shown and the flow pauses 30 seconds
            // before going on.
            List<String> errorMsg = ScanForSystemIssues.detectServerEncoding();
            if (!CollectionUtils.isEmpty(errorMsg)) {
                String errorRes = ArrayUtil.join(errorMsg.toArray(), "，").trim();
                SystemMigrationLogger.info("环境字符集检测:" + errorRes);
                wsUtil.sendWsMessage("服务器字符集缺失，异常信息：" + errorRes + "，请反馈给张三，李四处理。", 0);
                Thread.sleep(30000);
            }
            // Type 1 marks a fresh migration for the recovery utility; step 1 covers the around
            // stage.
            StartMigrationTaskRecoverUtil.MIGRTAION_TYPE = "1";
            StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "1";

            //处理用户的jdk
            this.fixUserJdk();

            // The uuid is read from uuidFile.txt; an empty value is resolved from the mapper only
            // after around install.
            migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
            result.setMigrationUuid(migration_uuid);

            if(PlatformConfigHelper.isXC()){
                this.savePlan();
                boolean suc = serverNameDBidHandler();
                this.showMsg("db_id替换结果:"+suc);
            }

            //处理下是否开鉴权
            String esFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "es.txt";
            // Same auth marker handling as the retry flow: es.txt and nacos.txt present give "1",
            // absent give "2".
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
                    // connection_db was updated; checkConnDb then only warns if the package's
                    // datasource urls still mention a connection_db ip, and the flow continues.
                    this.checkConnDb(migration_uuid);

                    wsUtil.sendWsMessage("开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10至60分钟....", 0);

                    // Containerised mongodb gets the package's mongo data unpacked before around
                    // install.
                    if (ServiceUtil.isContainerServer("mongodb")) {
                        SystemMigrationLogger.info("容器化周边，处理mongo数据开始");
                        String res = this.dockerMongoData(migration_uuid);
                        wsUtil.sendWsMessage("容器化周边" + res, 0);
                    }


                    //处理E10前端数据

                    try {
                        // A failure to place the front-end package is logged and does not stop the
                        // migration.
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

                    // aroundFlag holds the install call's result, while result.around is set from
                    // the table: true only when no around row of the task has a status other than
                    // 4.
                    aroundFlag = migrationAroundService.inserIntoBasicDataByInstallAPI(taskId);

                    result.setAround(this.installAroundSucc(taskId));

                    if (aroundFlag) {
                        wsUtil.sendWsMessage("周边服务安装完成", 0);
                    }else {
                        // A failure records migrationArounInstallFlag false; whether the flow
                        // continues depends on continueWhenAroundFaildFlag below.
                        migrationArounInstallFlag   = false;
                        wsUtil.sendWsMessage("周边服务安装失败，请联系王五，赵六（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续", 4);
                    }

                    // Step 2 is set whether or not around install succeeded.
                    StartMigrationTaskRecoverUtil.MIGRTAION_STEP = "2";
                    if (null == migration_uuid || migration_uuid.length() < 1) {
                        migration_uuid = migrationServerMpper.getMigrationUuid();
                        if (null == migration_uuid || migration_uuid.length() < 1) {
                            SystemMigrationLogger.info("无法获取migration_uuid");
                            return false;
                        }
                    }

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
                        // XC platforms install micro-services here unless they are
                        // services-Tomcat, and even services-Tomcat does so when migrationTarget
                        // is tomcat; every other case goes through MigrationE10Service.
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
                            // Crontab handling runs after services are installed; its errors are
                            // only logged.
                            this.handleCrontable(migration_uuid);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("处理/etc/crontable中的内容抛出异常:"+e.toString());
                        }
                        this.showMsg("开始处理nacos信息");
                        try {
                            // Unlike the retry flow, nacos liveness is not checked before this
                            // step.
                            if (!NacosService.isStandAlone()) {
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


                        // Database connection strings are fixed before the db_id refresh; the
                        // returned flag is not used.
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
                            // The duplicate port check runs for services-Tomcat in this flow,
                            // while the retry flow runs it for Tomcat.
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




                        // Tomcat only, with the same default-file behaviour of
                        // migrationSourceIpMsg as in the retry flow.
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
                                if (!envVersionFlagFile.exists() || !envVersionFlagFile.isFile()) {
                                    // 是当前基线小于25.05.01才去执行
                                    this.showMsg("当前客户基线低于25.05.01，开始恢复处理env配置收敛问题");
                                    MigrationE10Service.handleConvergedConfig(migration_uuid);
                                }
                            } catch (Exception es){
                                es.printStackTrace();
                                SystemMigrationLogger.info("检测基线异常，envVersionFlag.txt");
                            }

                            NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        if(PlatformConfigHelper.isServicesTomcat()){
                            // The source-IP check is limited to services-Tomcat in this flow.
                            MigrationE10Service migrationE10Service = new MigrationE10Service(wsUtil);
                            migrationE10Service.checkSourceIpExistNowEnv(migration_uuid);
                        }

                        // A failed mongo index step is shown and followed by a two-minute pause;
                        // completion is announced afterwards anyway.
                        String resultMsg = fixAroundAfterInstallForMongoIndex();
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
            // A cluster-change record is written on every exit from the try, including early false
            // returns.
            ClusterChangeMsgMapper.insert("0", "进行了全系统迁移动作");

            migrationInstallArund = false;
            SystemMigrationLogger.info("aroundFlag****"+aroundFlag);
            // Cleanup needs a successful around install; services-Tomcat resets the auth flags and
            // clears records without checking result.isSuccess().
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

    /**
     * Inside the package's crontable file, replaces the old e-monitor path recorded in
     * machine_info_migration for the fixed-id machine with the current root, then copies the file
     * to /etc/crontable.
     */
    public void handleCrontable(String migration_uuid) {
        String filePath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "crontable";
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            String oldMonitorPathSql = "select monitor_dir  from machine_info_migration where id ='4a2d64d6-458d-4b37-98fd-045fd4ad22a5'";
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(oldMonitorPathSql);
            if (null != maps && maps.size() > 0) {
                Object monitorDir = maps.get(0).get("monitor_dir");
                String path = null == monitorDir ? "" : monitorDir.toString();
                // The path is replaced only when it is non-empty and does not already contain the
                // current root.
                if (!path.isEmpty() && !path.contains(EnvCheck.emonitorRootPath)) {
                    SystemMigrationLogger.info("替换crontable文件中运维平台的地址" + path + "///" + EnvCheck.emonitorRootPath);
                    MigrationE10Service.replaceFileStr(filePath, path, EnvCheck.emonitorRootPath);
                }
            }
            // The copy runs even when no path was replaced or no migration row exists.
            boolean flag = FileUtil.copyFileUsingFileChannels(filePath, "/etc/crontable");
            SystemMigrationLogger.info("把" + filePath + "拷贝到/etc/crontable 结果:" + flag);
        } else {
            SystemMigrationLogger.info("找不到" + filePath + "，无法进行李华的crontable处理");
        }
    }

    /**
     * Cluster setups only: sends a type 4 warning when weaver-env.properties or weaver.properties
     * in the package still name a connection_db ip in the common datasource url. The flow is never
     * stopped here; exceptions are logged.
     */
    private void checkConnDb(String migration_uuid) {
        try {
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
                    // The length check skips empty and one-character values.
                    if (prop.containsKey(weaverEnvKey) && prop.getProperty(weaverEnvKey).length() > 1) {
                        String value = prop.getProperty(weaverEnvKey);
                        Iterator iterator = connectionDbs.iterator();
                        while (iterator.hasNext()) {
                            ConnectionDb connectionDb = (ConnectionDb) iterator.next();
                            String ip = connectionDb.getIp();
                            // A plain substring test: an ip that is a prefix of the url's host
                            // also counts as a match.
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
            SystemMigrationLogger.info("检测connection_db中的地址，是否和nacosData里的数据地址一直，如果一直，不给继续往下。抛出异常:" + e.toString());
        }
    }

    /**
     * 自动更改connection_db地址
     */
    private boolean conndbFix(String migration_uuid) {
        // True means the automatic connection_db update did not report "success" and a type 4
        // message was shown; false means it succeeded.
        if (!"success".equals(handlerConnectionDBAuto(migration_uuid))) {
            showMsg("自动更新connection_db失败，请联系管理员处理", 4);
            return true;
        }
        return false;
    }

    /**
     * Continues a migration whose saved MigrationResult shows unfinished stages, skipping stages
     * already marked done. The loading flag is cleared on a connection_db failure and in the
     * lock's finally block.
     */
    public void migrationTotalEntryContinue() {
        if (migrationTotalEntryContinueLoading) {
            showMsg("正在处理，请勿重复请求");
            return;
        } else {
            migrationTotalEntryContinueLoading = true;
        }
        MigrationResult result = MigrationResult.get();
        // The uuid comes from the saved result, not from uuidFile.txt.
        String migration_uuid = result.getMigrationUuid();

        /////处理微服务connection_db问题
        boolean conndbFailed;
        // A runtime exception from the connection_db step clears the loading flag before
        // propagating.
        try {
            conndbFailed = conndbFix(migration_uuid);
        } catch (RuntimeException e) {
            migrationTotalEntryContinueLoading = false;
            throw e;
        }
        if (conndbFailed) {
            migrationTotalEntryContinueLoading = false;
            return;
        }
        checkConnDb(migration_uuid);

        //总入口续传
        wsUtil.sendWsMessage("开始进行迁移，请耐心等待，不要关闭页面，迁移过程约10至60分钟....", 0);

        // tryLock returns at once when another thread holds the lock.
        if (lock.tryLock()) {
            try {
                String taskId = result.getTaskId();
                try {
                    // do-while(false) lets each failed stage break straight to the finally
                    // cleanup.
                    do {
                        try {
                            //前端/build.zip特殊处理
                            if (!result.getAround()) {
                                String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
                                List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                                maps.stream().map(m -> m.get("id")).forEach(id -> {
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

                            migration_uuid = result.getMigrationUuid();

                            //修改nacos信息
                            showMsg("开始处理nacos信息");
                            // Cluster config reruns only when the nacos port is in use; otherwise
                            // config stays failed and the loop breaks.
                            if (!NacosService.isStandAlone()) {
                                if (!result.getConfig()) {
                                    if (isNacosAlive()) {
                                        NacosBakProperties.handlerNacosMessage(taskId);
                                        succ = NacosBakProperties.fixNacosProperties(migration_uuid);
                                        result.setConfig(succ);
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
                            	// Standalone config is rewritten only if not already done; a
                            	// failure breaks the loop after its message.
                            	if (!result.getConfig()) {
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
                            try {
                            	//处理ELK配置
                            	NacosBakProperties.handleELKConfig(migration_uuid);
    							//处理weaver-env相关配置
    							handleWeaverEnvProperties(migration_uuid);
                            } catch (Exception ex) {
                            	ex.printStackTrace();
                            	showMsg("操作naocs相关文件抛出异常:" + XcUtils.getExceptionString(ex));
    						}
                            // Same tail as the other flows, followed by database config repair
                            // and, for all-container setups, docker installation.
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
                            		if (!envVersionFlagFile.exists() || !envVersionFlagFile.isFile()) {
                            			showMsg("当前客户基线低于25.05.01，开始恢复处理env配置收敛问题");
                            			MigrationE10Service.handleConvergedConfig(migration_uuid);
                            		}
                                } catch (Exception es) {
                                    es.printStackTrace();
                                    SystemMigrationLogger.info("检测基线异常，envVersionFlag.txt");
                                }
                            	
                                NacosBakProperties.updateNacosDbMsg(migration_uuid, "127.0.0.1", "127.0.0.1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    		
                            //迁移后比对服务器IP
                            new MigrationE10Service(wsUtil).checkSourceIpExistNowEnv(migration_uuid);

                            //修复迁移后的周边服务的es得mongo索引，
                            String resultMsg = fixAroundAfterInstallForMongoIndex();
                            if (!"success".equals(resultMsg)) {
                                wsUtil.sendWsMessage(resultMsg, 0);
                                // 1000 × 60 × 2 = 120000 ms, a two-minute pause.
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
                    // Record cleanup also runs after any break: non-services-Tomcat platforms need
                    // result.isSuccess(), services-Tomcat clears records unconditionally.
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
                // Exceptions from the cleanup itself surface here as a message.
                showMsg("执行异常" + XcUtils.getExceptionString(e));
            } finally {
                migrationTotalEntryContinueLoading = false;
                lock.unlock();
            }
        }
    }

    /**
     * Copies sourceNnginxConfig.zip into each registered nginx install path: directly on the
     * fixed-id machine, by upload elsewhere. The first failure returns a message and later nginx
     * hosts are skipped; otherwise the completion text is returned.
     */
    public String sendNginxCongfigZip(String migration_uuid) {
        String nginxConfZip = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip";
        if (!new File(nginxConfZip).exists()) {
            SystemMigrationLogger.info("源环境打包出来的nginx配置文件不存在，无法分发");
            return "源环境打包出来的nginx配置文件不存在，无法分发";
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if (infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                String ip = info.getMachineInfo().getIp();
                String installPath = info.getInstallPath();
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                    boolean flag = FileUtil.copyFileUsingFileChannels(nginxConfZip, installPath + File.separator + "sourceNnginxConfig.zip");
                    SystemMigrationLogger.info("sendNginxCongfigZip--->复制文件到nginx目录:" + flag);
                    if (!flag) {
                        return "复制文件到nginx目录失败，请联系管理员处理";
                    }
                } else {
                    List<String> uploadList = new ArrayList<>();
                    uploadList.add(nginxConfZip);
                    SystemMigrationLogger.info("开始向代理节点传输迁移包：" + nginxConfZip + "//installPath:" + installPath);
                    String resp = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList);
                    SystemMigrationLogger.info("sendNginxCongfigZip--->传输sendNginxCongfigZip包结果resp:" + resp);
                    // An upload counts only when the agent replies with status 1.
                    boolean result = parseRs(resp);
                    SystemMigrationLogger.info("传输补丁包返回值:" + result);
                    if (!result) {
                        SystemMigrationLogger.info("传输文件失败，请联系管理员处理：" + nginxConfZip);
                        return "传输文件失败，请联系管理员处理：" + nginxConfZip;
                    }
                }
                SystemMigrationLogger.info("源环境打包出来的nginx配置文件分发成功");
            }
        }
        return "分发完成";
    }

    /**
     * 关闭nacos的鉴权
     *
     * @return
     */
    public boolean closeNacosAuth() {
        // Turns off nacos auth in conf/application.properties and restarts nacos by stopping
        // through ServerAction and starting through ZipFolderService. Both branches return in the
        // loop, so only the first nacos record is handled; true once the file was changed, even if
        // the restart failed.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        if (infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String appProFilePath = info.getInstallPath() + File.separator + "conf" + File.separator + "application.properties";
                //当前服务器安装的nacos服务 info
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    File file = new File(appProFilePath);
                    if (!file.exists()) {
                        SystemMigrationLogger.info("nacos配置文件不存在，无法关闭nacos的鉴权");
                        return false;
                    }
                    Properties properties = PropUtil.getProperties(file);
                    // Both the caching switch and the main auth switch are set to false.
                    properties.setProperty("nacos.core.auth.caching.enabled", "false");
                    properties.setProperty("nacos.core.auth.enabled", "false");
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                    boolean closeFlag = closeServer(info);
                    if (closeFlag) {
                        SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                        boolean flag = new ZipFolderService().startServer(info);
                        if (flag) {
                            SystemMigrationLogger.info("启动nacos服务成功");
                        } else {
                            SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                            wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理", 0);
                            SystemMigrationLogger.info("关闭nacos的鉴权成功");
                        }
                    } else {
                        SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                        wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理", 0);
                    }
                    return true;
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    // 360 × 60 × 1000 ms is 6 hours, like the other agent calls; the agent edits
                    // the file and must answer status "1" for the restart to follow.
                    String respon = HttpClient.doPostSecurity("closeNacosAuthByMigration", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 360 * 60 * 1000, 15000);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    if (null != jsonObject && null != jsonObject.getString("status")) {
                        if ("1".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("关闭nacos的鉴权成功，开始重启nacos服务");
                            boolean closeFlag = closeServer(info);
                            if (closeFlag) {
                                SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                                boolean flag = new ZipFolderService().startServer(info);
                                if (flag) {
                                    SystemMigrationLogger.info("启动nacos服务成功");
                                } else {
                                    SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                                    wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理", 0);
                                    SystemMigrationLogger.info("关闭nacos的鉴权成功");
                                }
                            } else {
                                SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                                wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理", 0);
                            }
                            return true;
                        }
                    }
                    // The agent's message text, if any, is logged before returning false.
                    SystemMigrationLogger.info("关闭nacos的鉴权失败，原因:"
                            + (null == jsonObject ? null : jsonObject.getString("message")));
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Stops the service by its id through ServerAction; an exception counts as false.
     */
    public boolean closeServer(ServerInfo info) {
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", info.getId());
        boolean restartRes = false;
        try {
            restartRes = ServerAction.getInstance().stopServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
        }
        return restartRes;
    }

    /**
     * 修改被关闭的服务的db_id
     *
     * @return
     */
    private boolean serverNameDBidHandler() {
        // Reads the saved server-name to db_id JSON map and writes each mapped db_id onto in-use
        // server_machine rows of that name; names absent from the map are left alone. False only
        // when the map file is missing or cannot be read.
        if (!new File(ZipFolderService.SERVERNAME_DBID_MAP).exists()) {
            return false;
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            String s = XcUtils.readContent2String(ZipFolderService.SERVERNAME_DBID_MAP);
            HashMap serverNameDbidMap = JSONUtil.toBean(s, HashMap.class);
            List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
            for (ServerMachine serverMachine : allInUse) {
                String serverName = serverMachine.getServerName();
                Object dbid = serverNameDbidMap.get(serverName);
                if (dbid == null) {
                    continue;
                }
                jdbcTemplate.update("update server_machine set db_id = ? where id = ?", dbid, serverMachine.getId());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "db_id替换异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * 获取迁移目标环境的迁移状态，失败时返回需要继续执行的步骤
     *
     * @return
     */
    public String getMigrationStatus() {


        // Reports the first unfinished stage of the saved result, checked in the order around,
        // server, config; the around case lists the server names of the task's around rows whose
        // status is not 4.
        MigrationResult result = MigrationResult.get();

        if (!result.isSuccess()) {
            if (!result.getAround()) {
                String taskId = result.getTaskId();
                String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);

                List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                return "继续安装周边服务" + server_machine;
            } else if (!result.getServer()) {
                return "微服务迁移失败，继续迁移安装";
            } else if (!result.getConfig()) {
                return "nacos配置导入失败，继续导入";
            }
        }

        return "迁移成功";
    }


    private boolean fixDbConfig(String taskId) {
        // Non-XC platforms skip this step and report true.
        if (PlatformConfigHelper.isNotXC()) {
            return true;
        }
        try {
            showMsg("开始处理数据库连接串信息");
            InstallMicroService installMicroService = new InstallMicroService();
            // updatenacos rewrites the database settings for the task; exceptions become a message
            // and false, and the finally message is sent on every path.
            boolean updatenacos = installMicroService.updatenacos(taskId);
            if (updatenacos)
                return true;

            showMsg("迁移数据库配置失败");
            return false;

        } catch (Exception e) {
            showMsg("跳过 迁移数据库配置失败" + e.getMessage());
            return false;
        } finally {
            showMsg("处理数据库连接串信息结束");
        }

    }


    /**
     * Only for container around-services on XC non-services-Tomcat platforms: sends the first
     * build_for_migration_only file to the nginx host and unzips it in the install path through
     * the remote shell. Returns the unzip result; every other case gives false.
     */
    private boolean fixBuild() {
        try {
            if (!EnvHelper.isAroundContainer()) {
                return false;
            }

            if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isServicesTomcat()) {


                showMsg("开始恢复容器周边nginx的build文件");

                Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName("nginx");
                if (serverMapByName == null) {
                    showMsg("未查询到容器周边nginx");
                    return false;
                }

                String installPath = (String) serverMapByName.get("installPath");
                String machineIdByName = (String) serverMapByName.get("machineId");
                String ip = (String) serverMapByName.get("ip");

                if (StringUtils.isBlank(installPath)) {
                    showMsg("容器周边nginx安装目录为空");
                    return false;
                }

                File[] files = new File(InstallConstant.TRANSFER_DIR).listFiles(f -> f.getName().contains("build_for_migration_only"));

                if (files == null || files.length == 0) {
                    showMsg(InstallConstant.TRANSFER_DIR + "未找到build文件");
                    return false;
                }

                File build = files[0];
                String zipName = build.getName();
                XcShellUtils.sendFileRemote(ip, build.getAbsolutePath(), installPath);
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";unzip -o " + zipName);
                showMsg("容器周边nginx解压build文件结果" + result.isSuccess());
                return result.isSuccess();
            }

            return false;
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
            showMsg("fixBuild 异常 " + e.getMessage());
            return false;
        }
    }


    /**
     * All-container setups mark the task's install record as container, then install docker and
     * return that result; other setups return false.
     */
    private boolean makeImages(String taskId) {
        boolean succ = false;
        try {
            boolean allContainer = EnvHelper.isAllContainer();
            if (allContainer) {

                updatecontainer(taskId);

                showMsg("开始安装docker");
                succ = new InstallContainerService().installDocker(taskId);
                showMsg("安装docker结果" + succ);
            }
        } catch (Exception e) {
            showMsg("执行makeImages异常" + XcUtils.getExceptionString(e));
        }

        return succ;
    }


    /**
     * Sets container=1 on the task's undeleted install record.
     */
    public void updatecontainer(String taskId) {
        String sql = "update server_install_task  set container=1  where deleted = 0 and task_id = ?";
        jdbcTemplate.update(sql,
                taskId);
    }


    /**
     * 判断本次迁移的周边服务是否全部安装成功
     *
     * @param taskId
     * @return
     */
    private boolean installAroundSucc(String taskId) {
        // True when no undeleted around row of the task has a status other than 4, including when
        // the task has no around rows at all.
        String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return CollectionUtils.isEmpty(maps);
    }


    /**
     * 判断迁移的nacos是否运行中
     *
     * @return
     */
    private boolean isNacosAlive() {
        // Uses the first nacos row; the ip is cast to String and the port parsed as an int, so a
        // non-numeric port throws. True when that port is reported as in use.
        List<Map<String, Object>> list = AroundServerManager.getInstance().queryByType("nacos");
        if (CollectionUtils.isEmpty(list)) {
            showMsg("around_server表中未查询到数据");
            return false;
        }
        Map<String, Object> dataMap = list.get(0);
        Object ip = dataMap.get("ip");
        Object port = dataMap.get("port");

        return XcUtils.isPortUsing((String) ip, Integer.parseInt(port.toString()));

    }

    /**
     * 判断是否有migration后缀的表
     *
     * @return 是：返回true，全部不存在对应的表：返回false
     */
    public static boolean checkHaveMigrationTable() {
        // A count is never negative, so any successful query returns true; a missing table makes
        // the query throw and the method return false.
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList(check_migration_table_sql);
            if (null == list || list.size() <= 0) {
                return false;
            }
            int totalNum = Integer.parseInt(list.get(0).get("totalNum") + "");
            if (totalNum < 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 确认是不是源环境，正常情况下是判断不出来的，但是存在迁移完成了，但是没有关闭迁移服务的情况，可以通过uuidFile.txt，EnvIp_ 这些判断
     *
     * @return 源环境返回true，其他环境返回false
     */
    public static boolean clearDataCheckIsSource() {
        // With uuidFile.txt present, scans EnvIp_ files in the migration directory and returns
        // true when any inner ip of this host appears in one; without uuidFile.txt it also returns
        // true.
        if (new File(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt").exists() &&
                new File(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt").isFile()) {
            String envMasterIpPath = ZipFolderService.MIGRATION_DIR;
            File[] files = new File(envMasterIpPath).listFiles();
            if (files.length > 0) {
                for (File file : files) {
                    if (file.isFile() && file.getName().contains("EnvIp_")) {
                        String ips = ZookeeperService.readFileToString(file.getAbsolutePath());
                        List<String> list = IPUtil.getInnerIps();
                        if (list.size() > 0) {
                            for (String ip : list) {
                                // A substring check: an inner ip that is a prefix of a recorded ip
                                // also matches.
                                if (ips.contains(ip)) {
                                    SystemMigrationLogger.info("ips:" + ips);
                                    SystemMigrationLogger.info("当前ip:" + ip);
                                    SystemMigrationLogger.info("检测到当前环境就是源环境，禁止执行curl命令");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            SystemMigrationLogger.info("找不到迁移的uuidFile.txt文件");
            return true;
        }
    }

    /**
     * The same count probe for any table; the name is concatenated into the SQL, and the callers
     * in this class pass names built from bakTableList.
     */
    public static boolean checkHastabl(String tableName) {
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select count(1) as totalNum from " + tableName);
            if (null == list || list.size() <= 0) {
                return false;
            }
            int totalNum = Integer.parseInt(list.get(0).get("totalNum") + "");
            if (totalNum < 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames each existing <table>_migration to <table>_migration_<uuid>. Example: uuid abc
     * renames machine_info_migration to machine_info_migration_abc. A uuid with characters outside
     * letters, digits, _ and $ skips everything, since it becomes part of a table name; the first
     * failing rename stops the rest.
     */
    public static void renameMigrationTable(String migrationUuid) {
        try {
            if (migrationUuid == null || !migrationUuid.matches("[0-9A-Za-z_$]+")) {
                SystemMigrationLogger.info("迁移标识不是合法的表名后缀，跳过重命名:" + migrationUuid);
                return;
            }
            for (String table : bakTableList) {
                String bakTableName = table + "_migration";
                if (checkHastabl(bakTableName)) {
                    SystemMigrationLogger.info("已有该表，重命名" + bakTableName);
                    String renmaeSql = "rename table " + bakTableName + " to " + bakTableName + "_" + migrationUuid;
                    jdbcTemplate.execute(renmaeSql);
                    SystemMigrationLogger.info("重命名语句执行成功:" + renmaeSql);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移打包服务renameMigrationTable抛出异常:" + e.toString());
        }
    }

    //备份并清理迁移基础数据
    public synchronized void bakAndClearBasicData() {
        //尝试备份数据
        if (bakBasicData()) {   //备份表全部成功后,再开始清理数据
            // Tables are emptied only after every backup succeeded; each delete runs on its own,
            // so one failure is logged and the rest continue.
            SystemMigrationLogger.info("数据表备份成功，开始清理基础数据");
            for (String table : bakTableList) {
                //清理基础数据表记录,避免出现脏数据
                String deleteSql = " delete from " + table + " ";
                try {
                    jdbcTemplate.execute(deleteSql);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("删除基础表语句抛出异常:" + e.toString());
                }
            }

            // The four extra deletes share one try, so a failure skips the ones after it; the
            // logged sql is the one that failed.
            String sql = " delete from server_install where server_name = 'weaver-serverless' ";
            try {
                jdbcTemplate.execute(sql);

                //删除日志
                sql = "delete from server_log_length  ";
                jdbcTemplate.execute(sql);
                //删除告警
                sql = " delete from warning_message ";
                jdbcTemplate.execute(sql);
                //删除事件池
                sql = " delete from event_info  ";
                jdbcTemplate.execute(sql);

            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("删除基础表语句抛出异常:" + e.toString() + "?/sql:" + sql);
            }
        }
        //清理e-monitor先根据preInstall字段尝试维护一下,如果是1,尝试改为0
        String preInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall");
        // These config changes run even when the backup failed.
        if (StringUtils.equals(preInstall, "1")) {
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall", "0");
        }

        //信创环境且尚未标记为新部署方式时,修改newDeployType
        if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isNewDeployType()) {
            String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
            PropUtil.putSafeProperties(appProperties, "newDeployType", "true");
            // Updates the in-memory flag too, so this process uses the new deploy type without
            // reloading app.properties.
            PlatformConfigHelper.newDeployType = true;
        }
    }

    //备份迁移基础数据,保存的新表名字为"原表名_migration",原表不做改变
    public synchronized boolean bakBasicData() {
        // Copies each table to <table>_migration, skipping backups that already exist. H2 needs AS
        // in the create-table-select form, other databases get it without. A failure drops the
        // backup table and tries once more; only a second failure makes the result false, and an
        // empty table list returns false.
        if (bakTableList.size() > 0) {
            boolean bakFlag = true;
            for (String table : bakTableList) {
                String bakTableName = table + "_migration";
                String bakSql = "";
                if (checkHastabl(bakTableName)) {
                    SystemMigrationLogger.info("已有该表，不重复命名" + bakTableName);
                    continue;
                }
                if (JdbcTemplateUtil.DataBaseName.isH2()) {
                    bakSql = "create table " + bakTableName + " AS select * from " + table;
                } else {
                    bakSql = "create table " + bakTableName + " select * from " + table;
                }
                try {
                    jdbcTemplate.execute(bakSql);
                    SystemMigrationLogger.info("备份表" + table + "成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("备份基础数据出现异常:" + e.toString() + "//尝试删除表重试备份");
                    String dropSql = " drop table " + bakTableName;
                    try {
                        jdbcTemplate.execute(dropSql);
                        jdbcTemplate.execute(bakSql);
                        SystemMigrationLogger.info("重试备份表成功:" + table);
                    } catch (Exception es) {
                        es.printStackTrace();
                        SystemMigrationLogger.info("二次尝试备份表失败:" + es.toString());
                        bakFlag = false;
                    }
                }

            }
            SystemMigrationLogger.info("备份表动作结束");
            return bakFlag;
        } else {
            return false;
        }
    }

    public static Map<String, String> migrationSourceIpMsg(String migration_uuid){
        String sourceDatabaseIpMsg =
                ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
        File file = new File(sourceDatabaseIpMsg);
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("获取不到打包时产生的sourceDatabaseIpMsg.txt文件，无法自动完成connection_db数据更新");
            writeStringToFile("127.0.0.1:3306", sourceDatabaseIpMsg);
            SystemMigrationLogger.info("默认给出127.0.0.1:3306作为默认值");
        }
        String dbMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
        if (dbMsg.contains(":")) {
            Map<String, String> map = new HashMap<String, String>();
            String[] split = dbMsg.split(":");
            map.put("ip", split[0]);
            map.put("port", split[1]);
            return map;
        } else {
            return null;
        }
    }

    /**
     * Like migrationSourceIpMsg, but a missing file gives null instead of a written default.
     */
    public static Map<String, String> migrationNewIpMsg(String migration_uuid){
        String newDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
                + File.separator + "newDatabaseIpMsg.txt";
        File file = new File(newDatabaseIpMsg);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        String dbMsg = ZookeeperService.readFileToString(newDatabaseIpMsg);
        if (dbMsg.contains(":")) {
            Map<String, String> map = new HashMap<String, String>();
            String[] split = dbMsg.split(":");
            map.put("ip", split[0]);
            map.put("port", split[1]);
            return map;
        } else {
            return null;
        }
    }

    /**
     * Writes ip:port to newDatabaseIpMsg.txt in the current uuid folder only when the file does
     * not exist yet; an existing file is kept and true is returned.
     */
    public static boolean  migrationNewIpMsgSave(String newDbIp,String newDbPort){
        String migration_uuid = ZookeeperService.readFileToString(
                ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String newDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
                + File.separator + "newDatabaseIpMsg.txt";
        File file = new File(newDatabaseIpMsg);
        if (!file.exists()) {
            try {
                file.createNewFile();
                XcUtils.writeContent2File(newDatabaseIpMsg, newDbIp + ":" + newDbPort);
                return true;
            } catch (Exception e) {
                LogUtil.writeLog("xcMigation", "", newDatabaseIpMsg + "保存失败" + XcUtils.getExceptionString(e));
                return false;
            }
        }
        return true;
    }

    //尝试根据数据库类型,获取对应的init文件
    public static String getInitSqlFile() {
        //获取数据库类型
        String dbtype = "";
        // Concatenates package/script/<taskId>/<dbtype>/init.sql of every status-4 install task
        // into init.sql in the migration directory, then for standalone setups swaps in the
        // current user passwords. A missing per-task file returns before anything is written; the
        // success text names the output file.
        try {
            new UpDBUtils();
            dbtype = UpDBUtils.getCommondbOrgindbtype();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库类型失败");
            return "获取数据库类型失败,请联系陈立处理";
        }
        if (dbtype.length() < 1) {
            return "获取数据库类型失败,请联系陈立处理";
        }
        //获取任务id列表
        List<String> taskIdList = getTaskIdList();
        if (null != taskIdList && taskIdList.size() >= 1) {
            String parentPath = EnvCheck.emonitorRootPath + "package" + File.separator + "script";
            String totalInitContent = "";
            for (String taskId : taskIdList) {
                String initPath = parentPath + File.separator + taskId + File.separator + dbtype + File.separator + "init.sql";
                File file = new File(initPath);
                if (!file.exists() || !file.isFile()) {
                    return "找不到" + initPath + ",文件，请联系陈立，王浩协助";
                }
                totalInitContent = totalInitContent + readFileToStringForInitSql(initPath);
            }

            String newInitSql = ZipFolderService.MIGRATION_DIR + File.separator + "init.sql";
            //生成init文件
            if (!new File(ZipFolderService.MIGRATION_DIR).exists()) {
                new File(ZipFolderService.MIGRATION_DIR).mkdirs();
            }
            writeStringToFile(totalInitContent, newInitSql);
            // Password replacement runs only in standalone mode; any result other than "success"
            // is returned to the caller.
            if (NacosService.isStandAlone()) {
                try {
                    String res = replacePwdInitSql(dbtype, newInitSql);
                    if (!"success".equals(res)) {
                        return res;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "单体环境修正init.sql密码异常，请联系陈立协助";
                }
            }
            return "请取" + ZipFolderService.MIGRATION_DIR + File.separator + "init.sql文件";
        } else {
            return "获取不到TaskId，无法查询init.sql，请联系陈立，王浩协助";
        }
    }

    /**
     * Keeps ids longer than one character; returns null, never an empty list, when none qualify.
     */
    public static List<String> getTaskIdList() {
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(queryTaskIdSql);
        if (null != maps && maps.size() > 0) {
            List<String> resultTaskIdList = new ArrayList<String>();
            for (Map<String, Object> map : maps) {
                String taskId = map.get("task_id") + "";
                // Concatenating with "" turns a null column into the text "null", which passes
                // these checks.
                if (null != taskId && !"".equals(taskId) && taskId.length() > 1) {
                    resultTaskIdList.add(taskId);
                }
            }
            if (resultTaskIdList.size() > 0) {
                return resultTaskIdList;
            }
        }
        return null;
    }

    /**
     * Rewrites user-creation statements for each user name known in the current database info, by
     * dialect. Returns "success" after writing, or a message when the file holds fewer than two
     * characters or fewer than two user entries are known.
     */
    public static String replacePwdInitSql(String dbtype, String initSql) {
        String newContentStr = readFileToStringForInitSql(initSql);
        //用当前环境的数据库用户密码替换init.sql中的旧密码
        if (null != newContentStr && newContentStr.length() >= 2) {
            Map<String, String> nowUserPwdMap = EnvCheck.queryE10DbInfo();
            if (null != nowUserPwdMap && nowUserPwdMap.size() >= 2) {
                if ("ST".equals(dbtype)) {
                    // ST: each match runs from "create user" to the first semicolon after
                    // "password", e.g. create user u1 with password 'p1'; is rebuilt as create
                    // user u1 with password '<current>'; .
                    Pattern pattern = Pattern.compile("(create user).*?(password).*?(;)");
                    Matcher m = pattern.matcher(newContentStr);
                    while (m.find()) {
                        String sourceStr = m.group();
                        for (String key : nowUserPwdMap.keySet()) {
                            // Replacing by the matched text changes every identical statement in
                            // the file, while the matcher keeps scanning the original string it
                            // was built on.
                            if (sourceStr.contains("create user " + key + " ")) {
                                //执行替换
                                newContentStr = newContentStr.replace(sourceStr, "create user " + key + " " + "with password " + "'" + nowUserPwdMap.get(key) + "'" + "; ");
                            }
                        }
                    }
                }
                if ("PG".equals(dbtype)) {
                    // PG matches up to 'infinity'; and rebuilds the statement with login VALID
                    // UNTIL 'infinity'.
                    Pattern pattern = Pattern.compile("(CREATE).*?(PASSWORD).*?('infinity';)");
                    Matcher m = pattern.matcher(newContentStr);
                    while (m.find()) {
                        String sourceStr = m.group();
                        for (String key : nowUserPwdMap.keySet()) {
                            if (sourceStr.contains("CREATE ROLE " + key + " ")) {
                                //执行替换
                                newContentStr = newContentStr.replace(sourceStr, "CREATE ROLE " + key + " " + "PASSWORD " + "'" + nowUserPwdMap.get(key) + "'" + " " + "login VALID UNTIL " + "'infinity'" + "; ");
                            }
                        }
                    }
                }
                if ("Mysql".equals(dbtype)) {
                    // Mysql matches statements using mysql_native_password; the user must appear
                    // as 'name'@'%' to be replaced.
                    Pattern pattern = Pattern.compile("(CREATE USER).*?(mysql_native_password).*?(').*?(';)");
                    Matcher m = pattern.matcher(newContentStr);
                    while (m.find()) {
                        String sourceStr = m.group();
                        for (String key : nowUserPwdMap.keySet()) {
                            if (sourceStr.contains("CREATE USER " + "'" + key + "'" + "@" + "'%'")) {
                                //执行替换
                                newContentStr = newContentStr.replace(sourceStr, "CREATE USER " + "'" + key + "'" + "@" + "'%' " + "IDENTIFIED WITH " + "mysql_native_password" + " BY " + "'" + nowUserPwdMap.get(key) + "';");
                            }
                        }
                    }
                }
                if ("SQLServer".equals(dbtype)) {
                    // SQLServer replaces only the PASSWORD='...', part of the match, keeping the
                    // options written before it.
                    Pattern pattern = Pattern.compile("(CREATE LOGIN).*?(PASSWORD=).*?(',)");
                    Matcher m = pattern.matcher(newContentStr);
                    while (m.find()) {
                        String sourceStr = m.group();
                        for (String key : nowUserPwdMap.keySet()) {
                            if (sourceStr.contains("CREATE LOGIN [" + key + "]")) {
                                //执行替换
                                newContentStr = newContentStr.replace(sourceStr.substring(sourceStr.indexOf("PASSWORD"), sourceStr.length()), "PASSWORD=" + "'" + nowUserPwdMap.get(key) + "',");
                            }
                        }
                    }
                }
                if ("Oracle".equals(dbtype) || "DM".equals(dbtype)) {

                    // Oracle and DM need double-quoted passwords; the rebuilt statement keeps the
                    // same user name.
                    Pattern pattern = Pattern.compile("CREATE USER\\s+(\\w+)\\s+IDENTIFIED BY\\s+\"([^\"]+)\"");
                    Matcher m = pattern.matcher(newContentStr);
                    while (m.find()) {
                        String sourceStr = m.group();
                        for (String key : nowUserPwdMap.keySet()) {
                            if (sourceStr.contains("CREATE USER " + key)) {
                                //执行替换
                                newContentStr = newContentStr.replace(sourceStr, "CREATE USER " + key + " IDENTIFIED BY " + " " + "\"" + nowUserPwdMap.get(key) + "\"");
                            }
                        }
                    }
                }
                SystemMigrationLogger.info("密码更新后重新写入init.sql");
                // The file is rewritten even when no statement matched.
                writeStringToFile(newContentStr, initSql);
            } else {
                return "获取当前环境数据库用户信息失败，请联系陈立协助";
            }
        } else {
            return "init.sql文件内容为空，请联系陈立协助";
        }
        return "success";
    }

    /**
     * Reads line by line with the platform default charset, ending every line with \n; trailing
     * blank lines are dropped because hasNext looks for a token, and a missing file gives an empty
     * string after a printed stack trace.
     */
    public static String readFileToStringForInitSql(String fileName) {
        //先读成一个字符串
        StringBuilder sb = new StringBuilder();
        Scanner scanner;
        try {
            scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine()).append("\n");
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
