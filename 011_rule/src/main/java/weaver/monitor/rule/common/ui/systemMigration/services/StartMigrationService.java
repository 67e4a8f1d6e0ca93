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

public class StartMigrationService {
    /**
     * Fetched once at class load, so the Spring context must be ready before this class is first
     * used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    public MigrationWsUtil wsUtil = null ;

    public StartMigrationService(String targetPage){
        wsUtil = new MigrationWsUtil(targetPage);
    }

    public StartMigrationService(){}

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
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();
    /**
     * These static flags are shared by every instance and thread, not per migration.
     */
    public static String esAuthCheck = "0";
    public static String nacosAuthCheck = "0";
    public static boolean migrationInstallArund = false;


    /**
     * 导入数据
     */
    public void testImportData() {
        // The fixed uuid means only that one migration folder is imported. Mongo data goes in
        // before the zookeeper nodes.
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
        String taskId = migrationServerMpper.getTaskId();
        // A null or empty task id only logs; no install data is written.
        if (null != taskId && taskId.length() >= 1) {
            MigrationAroundService migrationAroundService = new MigrationAroundService();
            //根据任务id写入安装基础数据
            migrationAroundService.inserIntoBasicDataByInstallAPI(taskId);

            // The uuid file wins over the database value; the database is only consulted when the
            // file yields null or an empty string.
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

    public void showMsg(String msg) {
        showMsg(msg,0);
    }
    /**
     * The websocket message is only sent when the instance was built with a target page. The two
     * log writes always happen.
     */
    public void showMsg(String msg,int type) {
        if (wsUtil != null) {
            wsUtil.sendWsMessage(msg,type);
        }
        SystemMigrationLogger.info(msg);
        LogUtil.writeLog("xcMigation", "", msg);
    }

    private void savePlan() {
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities ;
        // Nothing is logged or written when no distribute entries are present.
        if(!CollectionUtils.isEmpty(distributeEntities)){
            LogUtil.writeLog("xcMigation", "", "计划安装任务");
            String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
            LogUtil.writeLog("xcMigation", "", msg);
            String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator  +"installPlanList.info";
            // The plan is written once per uuid; an existing file is never overwritten. Write
            // errors are reported through showMsg and not rethrown.
            if(!new File(installPlanList).exists()){
                try {
                    XcUtils.writeContent2File(installPlanList,msg);
                } catch (IOException e) {
                    showMsg("写出安装计划出错:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    public  boolean uninstallAround(){
        try{
            List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if(null!=list && list.size()>0){
            for(ServerInfo wi:list){
                String type=wi.getServertype();
                if(type.equals("around_server")){
                    String machineId=wi.getMachineInfo().getId();
                    String installPath=wi.getInstallPath();
                    String shellName = "uninstall.sh" ;
                    if(wi.getServerName().contains("redis")) {
                        // For redis, a missing install path falls back to a sibling redis20100
                        // directory if that exists. The script name switches to uninstall_redis.sh
                        // either way.
                        if(!new File(installPath).exists()){
                            String redisPath =new File(installPath).getParent() + File.separator + "redis20100";
                            if (new File(redisPath).exists()) {
                                installPath = redisPath;
                            }
                        }
                        shellName = "uninstall_redis.sh";
                    }
                    String uninstallShell = "sh  "+installPath+ File.separator + shellName;
                    SystemMigrationLogger.info("开始卸载:"+wi.getMachineInfo().getIp()+"服务器上的："+wi.getInstallPath());
                    // Servers on the machine with this fixed id run the uninstall script in this
                    // process through UtilShell. All other machines get the command sent to their
                    // agent over HTTP.
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                        SystemMigrationLogger.info("开始执行卸载脚本:"+uninstallShell);
                        String shellExecuteStr = UtilShell.doLinuxShellByJava(uninstallShell, 0L, null, null);
                        SystemMigrationLogger.info("执行卸载脚本返回结果:"+shellExecuteStr);
                        // A redis20100 install gets a second uninstall run. It targets the sibling
                        // redis20101 directory when the redis20100 path still exists.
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
                        // Skips the agent call, so a locally handled server is never uninstalled
                        // twice.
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
        // True means the loop finished, not that each uninstall succeeded; shell and agent results
        // are only logged. Any exception, such as a null server type or machine info, stops the
        // remaining servers and returns false.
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

    public static void setEsAuthCheck(String esAuthCheck) {
        StartMigrationService.esAuthCheck = esAuthCheck;
    }

    public static String getNacosAuthCheck() {
        return nacosAuthCheck;
    }

    public static void setNacosAuthCheck(String nacosAuthCheck) {
        StartMigrationService.nacosAuthCheck = nacosAuthCheck;
    }

    private String queryMongoPath = "select install_path,machine_id from server_machine where server_name ='mongodb' order by create_time desc";

    private static boolean flag = false;
    public static String retryMigrationTaskId = "";


    public static String newDbIp = "";
    public static String newDbPort = "";
    private static  String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
    private static  String installProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "config" + File.separator + "install.properties";
    private static String taskIdSql = "select distinct task_id from server_machine where server_type ='around_server' and status =4 and deleted =0 ";
    public static boolean migrationArounInstallFlag = true ;
    /**
     * volatile so a change made by one thread is seen by the others without holding the lock.
     */
    public static volatile boolean migrationTotalEntryContinueLoading = false ;
    private static Lock lock = new ReentrantLock();
    private static String check_migration_table_sql = " select count(1) as totalNum from server_info_migration";
    private static String queryTaskIdSql ="select task_id  from server_install_task where deleted = 0  and  status = 4";

    /**
     * 解析代理返回值，status为1表示成功
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            // A missing status field, a null parse result or a body that is not JSON lands in the
            // catch and counts as failure.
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
        String fileName = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "mongodb.zip";
        File mongoZip = new File(fileName);
        // Without mongodb.zip in the uuid folder, nothing is touched and the manual-handling
        // message is returned.
        if (mongoZip.exists() && mongoZip.isFile()) {
            try {
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(queryMongoPath);
                if (null == maps || maps.size() <= 0) {
                    return "联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
                }
                // Only the first row is used; the query sorts by create_time descending, so this
                // is the newest mongodb install. A null install_path throws here and yields the
                // manual-handling message.
                String installPath = maps.get(0).get("install_path").toString();
                if (!new File(installPath).exists()) {
                    new File(installPath).mkdirs();
                }
                String machine_id = maps.get(0).get("machine_id").toString();
                // Looked up before the branch; a null result only fails in the remote path, where
                // the exception returns the manual-handling message.
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                // Packages for this fixed machine id are unpacked in this process. Others must
                // first receive the zip and then be asked to unzip it, in that order.
                if (machine_id.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                    ZipUtils.unpack(new File(fileName), new File(installPath));
                    return "mongodb数据处理完成";
                }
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
                String respon = HttpClient.doPostSecurity("dockerMongoUnzip", "e-monitor-robot-e10", machineInfo.getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                SystemMigrationLogger.info("dockerMongoUnzip调用文件覆盖返回值:" + respon);
                SystemMigrationLogger.info("调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // A null response or an empty data field falls back to the manual-handling
                // message. Otherwise the agent's data text is returned to the caller as is.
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
}
