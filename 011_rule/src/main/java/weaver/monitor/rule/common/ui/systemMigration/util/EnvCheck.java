/*
 * Holds the checks, repairs and switches that a full-system migration consults before and during
 * export and install. All members are static. Some query the monitor database through one shared
 * JdbcTemplate, some read services and machines from ServerInfoManager and MachineInfoManager, and
 * some call agent nodes over HttpClient. A large group each read one key from manualEnv.properties
 * in the external config folder, rereading the file on every call. Results come back as booleans
 * or as a message where "success" means pass, and checkDiskRes and lastFailedRobotIps keep the
 * reason for the last failed disk or robot check so callers can read it afterwards.
 */
package weaver.monitor.rule.common.ui.systemMigration.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;

public class EnvCheck {
    /**
     * Built once at class load by appending File.separator to the monitor root before formatting,
     * so callers append names such as "package" or "migration" directly onto it.
     */
    public static final String emonitorRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);
    /**
     * Fetched from the Spring context when the class initializes and shared by every SQL method in
     * this class.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 检测当前环境架构，然后检测对应架构的镜像包是否存在
     * @return
     */
    public static String checkMigrationTools(String migration_uuid){
        // The skip switch is tested first, so when it is set no machine lookup or file test runs
        // at all.
        if(dontCheckMigrationTools()){
            return "success";
        }
        String imagesFile = emonitorRootPath +  "package" + File.separator + "images-x86.zip" ;
        // The architecture is read from the machine with the fixed id literal, not from the
        // caller's input, so the image choice follows that one host.
        String ip = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").getIp();
        String arch = MiddlewareContext.getArch(ip).trim();
        // Any architecture string without "x86_64", for example "aarch64", selects images-arm.zip
        // instead of the x86 archive.
        if(!arch.contains("x86_64")){
            imagesFile = emonitorRootPath +  "package" + File.separator + "images-arm.zip" ;
        }

        // Only existence is tested. A missing archive returns its full path inside the message,
        // while every pass returns the literal "success".
        if(!new File(imagesFile).exists()){
            return "找不到" + imagesFile + "，请联系管理员";
        }

        return "success";
    }

    /**
     * 跳过检测migration-tools
     * @return
     */
    public static boolean dontCheckMigrationTools(){
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                String dontCheckMigrationTools = properties.getProperty("dontCheckMigrationTools");
                SystemMigrationLogger.info("dontCheckMigrationTools:" + dontCheckMigrationTools );
                // Any non-empty value turns the skip on, so dontCheckMigrationTools=false still
                // skips. Only a missing file, a missing key or an empty value keeps the check.
                if (null != dontCheckMigrationTools && dontCheckMigrationTools.length() > 0) {
                    return true;
                }
            }
        }catch(Exception e){
            SystemMigrationLogger.info("获取dontCheckMigrationTools环境异常:" + e.toString());
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * 从serverInfo中找出服务类型为E10_MICRO的服务，然后通过NacosUtil按服务ID获取数据库账户数据
     * @return
     */
    public static Map<String,String> queryE10DbInfo(){

        List<ServerInfo> allServerInfo = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

        // Null rather than an empty map tells callers there were no services at all. An empty map
        // means services existed but none yielded a user and password.
        if(null == allServerInfo || allServerInfo.size() < 1){
            SystemMigrationLogger.info("查询serverInfo所有信息，没有查到任何服务信息");
           return null;
        }
        Map<String,String> resultMap =  new HashMap<String,String>();

        //遍历找到E10的
        for(ServerInfo serverInfo:allServerInfo){
            String serverName = serverInfo.getServerName();
            String serverType = serverInfo.getServertype();
            String serverId = serverInfo.getId();
            // Only E10_MICRO services are read, and among those, any whose name contains "gateway"
            // is skipped.
            if(serverType.equals("E10_MICRO")){
                if(serverName.contains("gateway") || serverType.contains("weaver-intunifyauth-backserver") ){
                    continue;
                }
                try{
                    // Each value falls back in the order spring.datasource,
                    // weaver.datasource.master, weaver.datasource.ds0. User and password fall back
                    // independently, so the pair can come from different prefixes.
                    String pwd = NacosUtil.getSingleConfigByServerId(serverId,"spring.datasource.password");
                    String user = NacosUtil.getSingleConfigByServerId(serverId,"spring.datasource.username");
                    if(null == pwd || pwd.length() < 1){
                        pwd = NacosUtil.getSingleConfigByServerId(serverId,"weaver.datasource.master.password");
                    }

                    if(null == user || user.length() < 1){
                        user = NacosUtil.getSingleConfigByServerId(serverId,"weaver.datasource.master.username");
                    }

                    if(null == pwd || pwd.length() < 1){
                        pwd = NacosUtil.getSingleConfigByServerId(serverId,"weaver.datasource.ds0.password");
                    }

                    if(null == user || user.length() < 1){
                        user = NacosUtil.getSingleConfigByServerId(serverId,"weaver.datasource.ds0.username");
                    }
                    SystemMigrationLogger.info("查询E10数据库信息，服务名称："+serverName+",服务类型："+serverType +",服务ID："+serverId+",数据库用户名："+user+",数据库密码：******");

                    // The map is keyed by user name, so two services on the same account collapse
                    // into one entry, and the later service's password wins.
                    if(null != user && user.length() > 0 && null != pwd && pwd.length() > 0){
                        resultMap.put(user,pwd);
                    }

                }catch(Exception e){
                    // A failure on any one service aborts the whole lookup with a RuntimeException
                    // instead of returning a partial map.
                    e.printStackTrace();
                    SystemMigrationLogger.info("查询E10数据库信息抛出异常:" + e.toString());
                    throw new RuntimeException("查询E10数据库信息失败");
                }
            }
        }

        // The commondb account from weaver.properties is added last, so it overwrites a service
        // entry that has the same user name.
        String pwd = NacosUtil.getSingleConfigByDataId("weaver.properties","commondb.spring.datasource.password");
        String user = NacosUtil.getSingleConfigByDataId("weaver.properties","commondb.spring.datasource.username");
        SystemMigrationLogger.info("查询commondb数据库信息，数据库用户名："+user+",数据库密码：******" );
        if(pwd != null && pwd.length() > 0 && user != null && user.length() > 0){
            resultMap.put(user,pwd);
        }

        return  resultMap;
    }

    /**
     * 校验是否是单体单机方式搭建
     * @return
     */
    public static boolean checkSingleStandMethod(){
        // There are two independent tests, and either one is enough. The first is a quick
        // single-node install found through the successful task id; the second is a machine table
        // with exactly one entry.
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        SystemMigrationLogger.info("利用查到的successTaskId查询："+taskId);
        if(ServiceUtil.isQuickSingleAlone(taskId)){
            SystemMigrationLogger.info("ServiceUtil.isQuickSingleAlone返回是单体单机");
            return true;
        }

        List<MachineInfo> info = MachineInfoManager.getInstance().getAllMachinInfo();
        // Exactly one machine record counts as single-node whatever that machine's address is. Two
        // or more records, or none, give false.
        if(info.size()== 1){
            SystemMigrationLogger.info("只有一个节点且是127.0.0.1，是单体单机");
            return true;
        }

        return false;


    }
    /**
     * Holds the message from the most recent failing checkAllServerInfo call. A later passing call
     * does not clear it, so read it only right after a false result.
     */
    public static String checkDiskRes = "";
    /**
     * Stops at the first service whose disk check fails. flag is never changed, so a full pass
     * returns true, and so does an empty list.
     */
    public static boolean checkAllServerInfo(Double minSpace , List<ServerInfo> infoList){
        boolean flag = true;
        for(ServerInfo info:infoList){
            // ELK services, and entries whose type is exactly around_server, are skipped without
            // any disk test.
            if(info.getServertype().contains("elk") || info.getServertype().equals("around_server")){
                SystemMigrationLogger.info("ELK和周边目录不做检测");
                continue;
            }
            // Services on the master monitor node need 25 more than the given minimum. For
            // example, minSpace 30.0 demands 55.0 there and 30.0 on the other nodes, applied to
            // both paths checkServerInfoDisk measures.
            if(MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())){
                if(!checkServerInfoDisk( minSpace + 25 ,info)){
                    SystemMigrationLogger.info("主节点服务磁盘检测不通过:" + info.getIpPortServerName());
                    checkDiskRes = info.getMachineInfo().getIp() + ",服务器磁盘空间不足" +  (minSpace + 25 )  +"G，请扩容或者清理磁盘";
                    return false;
                }
            }else{
                if(!checkServerInfoDisk( minSpace ,info)){
                    SystemMigrationLogger.info("服务磁盘检测不通过:" + info.getIpPortServerName());
                    checkDiskRes = info.getMachineInfo().getIp() + ",服务器磁盘空间不足" +  minSpace  +"G，请扩容或者清理磁盘";
                    return false;
                }
            }
        }

        return flag;
    }



    /**
     * Returns every ip column of connection_db. When the table has no rows it returns null, not an
     * empty list.
     */
    public static List<String> getConnectionDbIp(){
        String sql = "select ip from connection_db";
        List<String> ipList = jdbcTemplate.queryForList(sql,String.class);
        if(null != ipList && ipList.size() > 0){
            return  ipList;
        }
        return null;
    }


    /**
     * 检测nacos节点是否正常
     * @return
     */
    public static boolean checkNacosStatus(){
       try{
           // Services are found by the name "nacos". When none is found the check counts as
           // healthy, so environments without nacos pass.
           List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
           if(null == infoList || infoList.size() <= 0){
               return true;
           }
           for(ServerInfo info:infoList){
               // Every nacos instance must report server status 6. The first that does not ends
               // the check with false, and an exception during lookup or status also gives false.
               if(ServerAction.getInstance().getStatus(info).getServerstatus() != 6){
                   SystemMigrationLogger.info("nacos状态异常，请恢复nacos至正常可用状态后再进行全系统迁移导出:" + info.getIpPortServerName());
                   return false;
               }
           }
       }catch(Exception e){
           e.printStackTrace();
           SystemMigrationLogger.info("获取nacos状态抛出异常" + e.toString());
           return false;
       }
       return true;
    }


    /**
     * 检测nginx节点数
     */
    public static boolean checkNginxNodeStatus(){
        try{
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            // Passes only when exactly one nginx service is registered. Zero, several, or an
            // exception all fail.
            if(null == infoList || infoList.size() != 1){
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取Nginx节点数异常:" +e.toString());
            return false;
        }
        return true;
    }


    /**
     * docker容器独立安装 ， 安装周边后再迁移打包------- server_machine 和 around_server表数据为空
     * @return
     */
    public static boolean dockerInstallAroundData(){
        // Outside container deployment this check always passes, whatever the tables hold.
        if(!ContainerUtil.isContainerDeploy()){
            SystemMigrationLogger.info("非容器环境，不检测，用于补充安装周边");
            return true;
        }

        //server_machine 判断周边目录
        String sql ="select count(1) as totalNum from server_machine where server_type  = 'around_server'";
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(sql);
        if(null != mapList && mapList.size() >0){
           String totalNum = mapList.get(0).get("totalNum").toString();
           if(Integer.parseInt(totalNum) > 0){
               return false;
           }
        }

        //around_server , 判断无数据
        sql = "select count(1) as totalNum from around_server ";
        List<Map<String,Object>> mapListAround = jdbcTemplate.queryForList(sql);
        if(null != mapListAround && mapListAround.size() > 0){
            String totalNum = mapListAround.get(0).get("totalNum").toString();
            if(Integer.parseInt(totalNum) > 0){
                return false;
            }
        }

       return true;
    }

    /**
     * Counts deployed business services that have db_id null, empty or the text 'null'. These are
     * server_machine rows with status 4 and deleted 0 whose micro_server entry has a non-empty
     * main_db. The where clause s.server_name = m.server_name makes the left join behave as an
     * inner join.
     */
    private static String checkServerMachineSql = " select count(1) as totalNum from server_machine s " +
            "left join micro_server m on s.server_name = m.server_name where s.server_name = m.server_name  " +
            "and s.status = 4   and s.deleted = 0  and m.main_db is not null  and m.main_db != '' and (db_id is null or db_id ='' or db_id ='null') ";

    public static boolean checkServerMachineDbId(){

        try{
            // True only when that count is 0. A count of 1 or more, an empty result list, or any
            // exception gives false; fixServerMachineDbid calls this again to confirm its repairs.
            List<Map<String,Object>> mapList = jdbcTemplate.queryForList(checkServerMachineSql);
            if(null != mapList && mapList.size() > 0){
                String totalNum = mapList.get(0).get("totalNum").toString();
                SystemMigrationLogger.info("检测出来的server_machine表中db_id为空的业务服务有:" + totalNum);
                if(Integer.parseInt(totalNum) < 1){
                    return true;
                }else{
                    return false;
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("迁移前检测server_machine中的db_id信息抛出远程" + e.toString());
            return false;
        }

        return false;
    }

    private static String connectionCountSql = "select count(1) as totalNum from connection_db  ";

    private static String getCoonectionId = "select id from connection_db";

    /**
     * Replaced inside fixServerMachineDbid by a statement that sets db_id from max(id) for
     * E10_MICRO rows, and the replaced text stays in this field for any later read.
     */
    private static String updateConnectionDbSql = "update server_machine set db_id = ? where server_name in (select ms.server_name from micro_server ms where ms.main_db != '' and ms.main_db is not null ) and deleted = 0 and status =4";


    //查询db_id为空的业务服务
    private static String queryDbIdNullSql  = " select s.server_name, s.db_id, m.main_db from server_machine s " +
                                               " left join micro_server m on s.server_name = m.server_name " +
                                               "where s.server_name = m.server_name   " +
                                               "and s.status = 4   and s.deleted = 0 "  +
                                               "  and m.main_db is not null   and m.main_db != '' and (db_id is null or db_id ='' or db_id ='null')";

    /**
     * Looks up a usable db_id for one server name in server_machine_migration, the table this
     * class uses as the repair source.
     */
    private static String queryDbIdFromServerName = " select db_id from server_machine_migration where db_id !='' " +
                                                 " and db_id is not null and db_id !='null' and server_name =?";

    /**
     * A public switch set outside this class. While it is true, checkTaskFromMigration accepts any
     * task id.
     */
    public static boolean flagCopyNodeFs = false;

    /**
     * 判断传入的taskId是否属于迁移相关的任务
     * @param taskId
     * @return
     */
    public static boolean checkTaskFromMigration(String taskId){
        // The tests run in a fixed order and the first true wins. The order is: the id in
        // MigrationService.migrationMap under "taskId", then flagCopyNodeFs, then
        // StartMigrationService.migrationInstallArund, then the dated migrationFlag switch.
        if(null != MigrationService.migrationMap && MigrationService.migrationMap.size() > 0
                && MigrationService.migrationMap.get("taskId").contains(taskId)){
            SystemMigrationLogger.info("传入的taskId是迁移创建的taskId:" + taskId);
            return true;
        }

        if(flagCopyNodeFs){
            SystemMigrationLogger.info("节点复制，节点迁移功能安装liboffice wkh时需要");
            return true;
        }

        if(StartMigrationService.migrationInstallArund){
            SystemMigrationLogger.info("StartMigrationService.migrationInstallArund:true");
            return true;
        }

        SystemMigrationLogger.info("该taskId不是迁移任务创建的:" + taskId);
        // Even an unknown task id is accepted on the day the migratonDate switch matches today's
        // date.
        if(migrationFlag()){
            return true;
        }
        return false;
    }


    // 修复源环境server_machine中业务服务db_id为空的数据
    public static boolean fixServerMachineDbid(){

        try{
            // The strategy depends on how many rows connection_db has. With exactly 1 row, every
            // business service is pointed at that single database. Any other count, including 0,
            // copies ids service by service from server_machine_migration.
            List<Map<String,Object>> mapList = jdbcTemplate.queryForList(connectionCountSql);
            boolean connectionDbAlone = false;
            String db_id = null;
            if(null != mapList && mapList.size() > 0){
                String totalNum = mapList.get(0).get("totalNum").toString();
                SystemMigrationLogger.info("connection_db中的记录有:" +  totalNum + "条");
                if(Integer.parseInt(totalNum) == 1){
                   List<Map<String,Object>> mapListDbId =  jdbcTemplate.queryForList(getCoonectionId);
                   if(null != mapListDbId && mapListDbId.size() > 0){
                        db_id = mapListDbId.get(0).get("id").toString();
                   }
                   // A single row whose id is null or empty fails the repair before any update is
                   // made.
                   if(null == db_id || db_id.length() <= 0){
                       SystemMigrationLogger.info("获取db_id失败");
                       return false;
                   }
                    connectionDbAlone = true;
                }
            }
            //如果是单独有connection_db 且只有一条数据, 直接全部修复
            if(connectionDbAlone){
                //直接update
                updateConnectionDbSql = "update server_machine set db_id = (select max(id) from connection_db) where server_type='E10_MICRO' and deleted = 0 and status = 4";
                // Overwrites db_id on every deployed E10_MICRO row, including rows that already
                // had a value. The result is then checked again.
                jdbcTemplate.update(updateConnectionDbSql );

                // Success is judged by rerunning checkServerMachineDbId rather than by the number
                // of rows updated.
                if(checkServerMachineDbId()){
                    SystemMigrationLogger.info("更新connection_db成功，源环境server_machine表中db_id都有值了");
                    return  true;
                }else{
                    SystemMigrationLogger.info("更新connection_db失败，server_machine表数据仍存在空值:" + updateConnectionDbSql +"//params:" + db_id );
                    return  false;
                }

            }else{

                List<Map<String,Object>> nullDbIdList = jdbcTemplate.queryForList(queryDbIdNullSql);
                // No rows with an empty db_id means there is nothing to repair, which counts as
                // success.
                if(null == nullDbIdList || nullDbIdList.size() <= 0){
                    return true;
                }else{
                    //找到server_machine_migration中同名服务器值
                    for(Map<String,Object> map:nullDbIdList){
                        String serverName  = map.get("server_name").toString();
                        // Only the first matching row of server_machine_migration is used. A
                        // server with no usable id there is skipped and keeps its empty db_id,
                        // which makes the final recheck return false.
                        List<Map<String,Object>> dbIdList = jdbcTemplate.queryForList(queryDbIdFromServerName,serverName);
                        if(null != dbIdList && dbIdList.size() > 0){
                            db_id = dbIdList.get(0).get("db_id").toString();
                        }else{
                            continue;
                        }

                        String updateServerNameDbIdSql  = " update server_machine set db_id=? where server_name =?";
                        SystemMigrationLogger.info("更新server_machine值:" + updateServerNameDbIdSql + "//params:" + db_id + "," + serverName);
                        // This update does not filter on status or deleted, so every
                        // server_machine row with that server name receives the id.
                        jdbcTemplate.update(updateServerNameDbIdSql, db_id, serverName);
                    }

                    if(checkServerMachineDbId()){
                        return true;
                    }else{
                        SystemMigrationLogger.info("更新server_machine里db_id为空的数据失败,需要管理员介入修复");
                        return false;
                    }

                }
            }

        }catch(Exception e){
            // Any SQL error ends the repair with false after logging.
            SystemMigrationLogger.info("修复源环境的server_machine中db_id值失败:" + e.toString());
            e.printStackTrace();
           return false;
        }
    }


    private static String countAroundMigrationSql = "select count(1) as totalNum from around_server_migration";
    private static String countServerMachineMigrationSql = "select count(1) as totalNum from server_machine_migration";

    public static boolean checkMigrationTableData(){
        try{
            // Both migration tables must hold at least one row. An empty result list from a count
            // query skips that table's test, and any exception gives false.
            List<Map<String,Object>>  aroundMigrationList  =   jdbcTemplate.queryForList(countAroundMigrationSql);
            if(null != aroundMigrationList && aroundMigrationList.size() > 0){
                String totalNum = aroundMigrationList.get(0).get("totalNum").toString();
                SystemMigrationLogger.info("检测出来的around_server_migration表数据有:" + totalNum);
                if(Integer.parseInt(totalNum) < 1 ){
                    SystemMigrationLogger.info("around_server_migration表数据为空，迁移打包过程异常，禁止迁移");
                    return false;
                }
            }


            List<Map<String,Object>>  serverMachineMigrationList  =   jdbcTemplate.queryForList(countServerMachineMigrationSql);
            if(null != serverMachineMigrationList && serverMachineMigrationList.size() > 0){
                String totalNum = serverMachineMigrationList.get(0).get("totalNum").toString();
                SystemMigrationLogger.info("检测出来的server_machine_migration表数据有:" + totalNum);
                if(Integer.parseInt(totalNum) < 1 ){
                    SystemMigrationLogger.info("server_machine_migration表数据为空，迁移打包过程异常，禁止迁移");
                    return false;
                }
            }

            return true;

        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("迁移前检查around_server_migration和server_machine_migration表数据异常:"  +e.toString());
            return false;
        }
    }



    public static boolean checkEnvSwitch() {
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                // Unlike most switches here, the value must be the literal text
                // "dontCheckEnvFlag", not "true". A missing file, a missing key or any other value
                // returns false.
                if (!properties.containsKey("dontCheckEnvFlag")) {
                    return false;
                }

                String checkEnvFlag = properties.getProperty("dontCheckEnvFlag");
                SystemMigrationLogger.info("dontCheckEnvFlag:" + checkEnvFlag);
                if (!checkEnvFlag.equals("dontCheckEnvFlag")) {
                    return false;
                }

                return true;
            }

        } catch (Exception e) {
            SystemMigrationLogger.info("获取migratonData环境异常:" + e.toString());
            e.printStackTrace();
            return false;
        }

    }



    /**
     * 是否独立安装周边
     * @return
     */
    public static boolean checkIndependAroundFlag() {
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                // The key must be present with exactly the value "true", and case matters, so
                // "TRUE" gives false.
                if (!properties.containsKey("dockerAroundInstall")) {
                    return false;
                }

                String dockerAroundInstall = properties.getProperty("dockerAroundInstall");
                SystemMigrationLogger.info("dockerAroundInstall:" + dockerAroundInstall);
                if (!dockerAroundInstall.equals("true")) {
                    return false;
                }

                return true;
            }

        } catch (Exception e) {
            SystemMigrationLogger.info("获取migratonData环境异常:" + e.toString());
            e.printStackTrace();
            return false;
        }

    }

    public static boolean dontCheckNacosDB() {
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                // Follows the same rule with key nacosDontCheck and exact value "true". An
                // exception returns false without logging.
                if (!properties.containsKey("nacosDontCheck")) {
                    return false;
                }

                String nacosDontCheck = properties.getProperty("nacosDontCheck");
                SystemMigrationLogger.info("nacosDontCheck:" + nacosDontCheck);
                if (!nacosDontCheck.equals("true")) {
                    return false;
                }

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 出错后是否继续执行
     * @return
     */
    public static boolean continueWhenAroundFaildFlag(){
        try{
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                // The aroundFlag key lets callers continue past around-service failures only when
                // its value is exactly "true".
                if (!properties.containsKey("aroundFlag")) {
                    return false;
                }

                String aroundFlag = properties.getProperty("aroundFlag");
                SystemMigrationLogger.info("aroundFlag:" + aroundFlag);
                if (!aroundFlag.equals("true")) {
                    return false;
                }

                return true;
            }

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkFrontVersionWatchFlag(){
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                // Returns true only when dontFrontWatchFlag is present with exactly the value
                // "true".
                if (!properties.containsKey("dontFrontWatchFlag")) {
                    return false;
                }

                String aroundFlag = properties.getProperty("dontFrontWatchFlag");
                SystemMigrationLogger.info("dontFrontWatchFlag:" + aroundFlag);
                if (!aroundFlag.equals("true")) {
                    return false;
                }

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * 从manualEnv.properties获取nameSpace
     * @return
     */
    public static String getManualEnvNameSpace(){
        // Starts as "", so a missing file or an exception returns the empty string. When the file
        // exists but lacks nameSpace, getProperty returns null instead, so callers must handle
        // both.
        String nameSpace = "";
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");


            if (manualEnvFile.exists()) {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                nameSpace = properties.getProperty("nameSpace");
                SystemMigrationLogger.info("nameSpace:" + nameSpace );

            }
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取nameSpace异常:" +e.toString());
        }

        return nameSpace;
    }


    /**
     * 从参数配置文件获取nameSpace
     * @return
     */
    public static String getParamConfigNameSpace(){
        // Reads nameSpace the same way as getManualEnvNameSpace, but from the file at
        // ConfigPath.PARAM_PATH, and logs when that file is absent.
        String filePath= ConfigPath.PARAM_PATH;
        String nameSpace = "";
        try {
            File manualEnvFile = new File(filePath);


            if (manualEnvFile.exists()) {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                nameSpace = properties.getProperty("nameSpace");
                SystemMigrationLogger.info("nameSpace:" + nameSpace );

            }else{
                SystemMigrationLogger.info("该文件不存在:" + filePath);
            }
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取nameSpace异常:" +e.toString());
        }

        return nameSpace;
    }

    /**
     * 获取环境标识，标识是否停止全系统迁移
     * @return
     */
    public static boolean getStopOrStartMigration(){
        try{
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                String stopFlag = properties.getProperty("stopFlag");
                SystemMigrationLogger.info("stopFlag:" + stopFlag);
                // Matched case-insensitively, so "STOP" or "Stop" also report a stop. Any other
                // value, a missing key or file, or an exception reports no stop.
                if (null != stopFlag && stopFlag.length() > 0 && stopFlag.equalsIgnoreCase("stop")) {
                    return true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * 跳过jdk的检测
     */
    public static boolean migrationJDK17DontCheck(){
        try{
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                String dontJdkCheck = properties.getProperty("dontJdkCheck");
                SystemMigrationLogger.info("dontJdkCheck:" + dontJdkCheck);
                // Like dontCheckMigrationTools, any non-empty dontJdkCheck value skips the JDK
                // check, whatever text it holds.
                if (null != dontJdkCheck && dontJdkCheck.length() > 0) {
                    return true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * 所有迁移入口判断该标识
     * @return
     */
    public static boolean migrationFlag(){
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                // The key is spelled migratonDate. Its value must equal today's date formatted as
                // yyyyMMdd, an eight-digit stamp, so the switch works only on the day it names and
                // stops matching the next day.
                String migratonData = properties.getProperty("migratonDate");
                SystemMigrationLogger.info("migratonData:" + migratonData);
                if (null != migratonData && migratonData.length() > 0) {
                    String dataStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
                    //只有配置的日期为当天才可以
                    if (dataStr.equals(migratonData)) {
                        return true;
                    }
                }
            }
        }catch(Exception e){
            // Exceptions are printed and fall through to false, so a broken file disables the
            // switch.
            e.printStackTrace();
        }

        return false;
    }



    /**
     * 获取环境标识，标识是否全IP切换
     * @return
     */
    public static boolean checkSwitchFlag(){
        try{
           File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                String changeIpServerFlag = properties.getProperty("changeIpServerFlag");
                SystemMigrationLogger.info("changeIpServerFlag:" + changeIpServerFlag);
                // Only the exact lowercase value "true" enables full IP switching. A missing file,
                // a missing key or an exception gives false.
                if (null != changeIpServerFlag && changeIpServerFlag.length() > 0 && "true".equals(changeIpServerFlag) ) {
                    return true;
                }
            }
        }catch(Exception e){
            SystemMigrationLogger.info("获取checkSwitchFlag环境异常:" + e.toString());
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public static boolean DontJumpToDbModifyPage(){
        try{
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            } else {
                Properties properties = PropUtil.getProperties(manualEnvFile);

                String dontJumpToDBModifyPage = properties.getProperty("dontJumpToDBModifyPage");
                SystemMigrationLogger.info("dontJumpToDBModifyPage:" + dontJumpToDBModifyPage);
                // Only the exact value "true" suppresses the jump to the database modification
                // page.
                if (null != dontJumpToDBModifyPage && dontJumpToDBModifyPage.length() > 0 && dontJumpToDBModifyPage.equals("true")) {
                    return true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /** 把ID写入到指定的myid文件中
     * @param myidStr
     * @param fileName
     */
    public static void writerStringToFile(String myidStr, File fileName) {
        try{
            // FileWriter without append mode replaces any existing content, so afterwards the file
            // holds only myidStr. A write failure is logged and swallowed, and the caller gets no
            // signal.
            FileWriter fw = new FileWriter(fileName);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(myidStr);
            bw.close();
            SystemMigrationLogger.info("myid数据写入："+myidStr + "//fileName："+fileName.getAbsolutePath() + "成功");
        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("持久化migration_uuid到" + fileName +"文件失败："+e.toString());
        }

    }



    /**
     * 验证IP是否合法
     *
     * @param ip
     * @return
     */
    public static boolean isValidIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }


    /**
     * im 节点有多个的处理方案, 按IP排序取第一个weaver-im所在的IP进行打包
     */
    private static String queryMulityWeaverImSql = " select sm.machine_id, sm.server_name, sm.server_port, mi.ip from server_machine sm, machine_info mi " +
                                                    "where sm.machine_id = mi.id   and sm.server_name = 'weaver-im' and sm.status=4 and sm.deleted=0 order by mi.ip "; //按ip排序


    public static ServerInfo getWeaverImInfo(){
        //防止服务信息里没有，为空直接跳过，无服务迁移
        List<ServerInfo> infoList =  ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        // No registered weaver-im means there is no IM to migrate. Null tells the caller to skip
        // it.
        if(null == infoList || infoList.size() < 1){
            SystemMigrationLogger.info("获取不到weaver-im对应的serverInfo");
            return null;
        }


        String firstIp = "";
        try{
            // A query exception is logged and leaves firstIp empty, which the length test below
            // turns into a null result.
            List<Map<String,Object>> mapList = jdbcTemplate.queryForList(queryMulityWeaverImSql);
            if(null != mapList && mapList.size() > 0){
               Map<String,Object> map = mapList.get(0);
               if(null != map && null != map.get("ip")){
                   firstIp = map.get("ip").toString();
               }
            }

        }catch(Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("存在多个weaver-im的情况，打包第一个，按Ip排序，王五给的方案");
        }

        SystemMigrationLogger.info("获取到的IP为:" + firstIp);
        // An empty ip means the query found no row, or failed.
        if(firstIp.length() <= 1){
            SystemMigrationLogger.info("多节点IM的情况获取serverinfo信息失败");
            return null;
        }

        // The database row only chooses the ip. The object returned is the ServerInfo from the
        // manager's list on that ip, or null when none matches, for example when the table and the
        // manager disagree.
        for(ServerInfo info:infoList){
            if(info.getMachineInfo().getIp().equals(firstIp)){
                SystemMigrationLogger.info("获取的ServerInfo信息为:" + info.getIpPortServerName());
                return info;
            }
        }


        SystemMigrationLogger.info("多节点IM的情况获取serverinfo信息失败");
        return null;
    }

    public static boolean clearLastMigrationRecord(){
        String migrationFileDir = emonitorRootPath + "migration";

        File parentFileDir = new File(migrationFileDir);
        if(!parentFileDir.exists() || !parentFileDir.isDirectory()){
            SystemMigrationLogger.info("该路径不是一个文件夹，无法清理上次迁移文件:" +migrationFileDir);
            return false;
        }

        // Directories whose name contains today's yyyyMMdd stamp are kept. Every other
        // subdirectory is deleted recursively, and plain files are left in place.
        String todayStr = DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMdd");

        SystemMigrationLogger.info("todayStr:" + todayStr);

        File[] files = parentFileDir.listFiles();
        // An empty or unreadable folder returns false, the same as a missing folder, so false
        // never means that a deletion failed.
        if(null == files || files.length <= 0){
            return  false;
        }
        for(File file:files){
            if(file.isDirectory()){
                if(!file.getName().contains(todayStr)){
                    SystemMigrationLogger.info("该文件夹不是今天创建的，属于历史迁移文件夹，删除:" +file.getAbsolutePath() );
                    deleteFolder(file);
                    SystemMigrationLogger.info("删除该文件夹下内容完成");
                }
            }
        }

        return true;
    }


    /**
     * 检测IM是否可以迁移：非主节点通过接口检测，主节点检测imConfig.txt和fileConfig.properties是否存在
     * @param serverInfo
     * @return
     */
    public static boolean checkImConfigTxt(ServerInfo serverInfo){
        String machineId = serverInfo.getMachineInfo().getId();
        // Any machine other than the fixed id literal is asked remotely through
        // checkImMigrationMethod, and passes only when the reply's status is "1".
        if(!machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
            Map<String,Object> map = new HashMap<>();
            String respon = HttpClient.doPostSecurity("checkImMigrationMethod" ,
                    "e-monitor-robot-e10",serverInfo.getMachineInfo().getIp(), map, 6 * 3600* 1000,15 * 1000);
            SystemMigrationLogger.info("检测IM是否可以迁移返回值:"+respon);
            JSONObject jsonObject = JSON.parseObject(respon);
            // If the reply parses to null, getString throws inside the try and the check returns
            // false.
            try{
                String status = jsonObject.getString("status");
                SystemMigrationLogger.info("status:" + status);
                if("1".equals(status)){
                    return true;
                }else{
                    return false;
                }
            }catch(Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("检测IM是否可以迁移返回值:" + e.toString());
                return false;
            }
        }

        // On the local machine each file is looked for first under app/importantConfig and then
        // under package/weaver-im-install/config. The check passes only when both files end up
        // existing, possibly in different folders.
        String imconfigPath = emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
        String fileConfigPath = emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
        if(!new File(fileConfigPath).exists()){
            fileConfigPath = emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
        }
        if(!new File(imconfigPath).exists()){
            imconfigPath = emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
        }

        if(new File(imconfigPath).exists() && new File(fileConfigPath).exists()){
            return true;
        }
        return false;
    }


    /**
     * Deletes depth-first because File.delete fails on a non-empty directory, so children are
     * removed before their parent. Return values are ignored, so an undeletable entry leaves part
     * of the tree behind without notice; a plain file passed in is deleted directly.
     */
    public static void deleteFolder(File folder) {
        if (folder.exists()) {
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        deleteFolder(file);
                    }
                }
            }
            folder.delete();
        }
    }


    /**
     * 检测各启用的代理节点上robot是否正常，主节点不检测
     * 检测过程走http提高性能
     * @return
     */
    /**
     * The robot that the last checkRobotStatus could not reach (it stops at the first); empty
     * when every robot answered.
     */
    private static volatile String lastFailedRobotIps = "";

    /**
     * Read right after checkRobotStatus returns false to name the node that could not be reached.
     */
    public static String getLastFailedRobotIps(){
        return lastFailedRobotIps;
    }

    /**
     * Whether this environment is the target of a full-system migration: the migration's server
     * records (MIGRATION_SERVER_MESSAGE) hold live rows with their target ip and install path.
     */
    public static boolean checkFromMigration(){
        // True whenever the mapper returns a list, even an empty one. Only a null result counts as
        // not being a migration target.
        return null != new MigrationServerMpper().getEntityList();
    }

    /**
     * 跳过全系统迁移环境的检测: manualEnv.properties 中 skipCheckFromMigration=true
     */
    public static boolean skipCheckFromMigration(){
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            String skipCheck = PropUtil.getProperties(manualEnvFile).getProperty("skipCheckFromMigration");
            SystemMigrationLogger.info("skipCheckFromMigration:" + skipCheck);
            // Only the exact value "true" skips the check. A missing file or any error gives
            // false.
            return "true".equals(skipCheck);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkRobotStatus(){
        boolean flag = true;
        // Cleared at the start, so a run that passes leaves it empty.
        lastFailedRobotIps = "";
        List<MachineInfo>  machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
        if(null == machineInfos || machineInfos.size() <= 0){
            return  flag;
        }
        for(MachineInfo info:machineInfos){
            String ip = info.getIp();
            // The master monitor is skipped. Each other enabled machine is probed with
            // cloudCheckRobotStatus through e-monitor-robot-upgrade.
            if (MachineInfoManager.getInstance().isMasterMonitor(info.getId())){
                SystemMigrationLogger.info("主节点不测试联通性");
                continue;
            }
            Map<String,Object> params = new HashMap<>();
            String resp = HttpClient.doPostSecurity("cloudCheckRobotStatus",
                    "e-monitor-robot-upgrade",ip,params, 889032704,
                    86400000);
            // A blank reply fails the whole check at this node and records its ip, and the
            // remaining nodes are not probed.
            if(Util.isBlank(resp)){
                SystemMigrationLogger.info("代理节点:" + ip + "联通新检测不通过，停止全系统迁移");
                lastFailedRobotIps = ip;
                return false;
            }

            try {
                // Any reply that parses as JSON counts as reachable; uploadPackagePath only
                // decides whether a pass line is logged. Text that cannot be parsed fails like a
                // blank reply.
                JSONObject json = JSON.parseObject(resp);

                String uploadPackagePath = json.getString("uploadPackagePath");

                if (!Util.isBlank(uploadPackagePath)) {
                    SystemMigrationLogger.info("联通性检测通过:" + ip);
                }
            }catch(Exception e){
                SystemMigrationLogger.info("代理节点:" + ip + "联通新检测不通过，停止全系统迁移");
                lastFailedRobotIps = ip;
                return false;
            }
        }
        return flag;
    }

    public static String checkSshCommond(){
        List<MachineInfo> listMachine = MachineInfoManager.getInstance().getAllMachinInfo();
        try{
            if(null != listMachine && listMachine.size() > 0){
               for(MachineInfo info:listMachine){
                   String ip = info.getIp();
                   // Runs a plain "ssh <ip>" shell command for every machine, master included. A
                   // machine fails only when the output contains "Connection reset by peer", so
                   // other error text still leads to "success".
                   String commondSsh = "ssh " + ip ;
                   String response = UtilShell.getInstance().doLinuxShellByJava(commondSsh,0L,null,null);
                   SystemMigrationLogger.info("检测ssh命令" + commondSsh +"返回值:" +response);
                   // A null response throws here, and the catch returns the exception text as the
                   // failure message.
                   if(response.contains("Connection reset by peer")){
                       return "该服务器" + ip + "，无法使用ssh命令，请修复";
                   }
               }

                return "success";
            }else{
                // An empty machine list is reported as a failure, unlike checkRobotStatus, which
                // passes on an empty list.
                return "无法获取MachineInfo，检测ssh失败";
            }

        }catch(Exception e){
            e.printStackTrace();
            return "检测ssh不通过，报错信息为:" + e.toString();
        }
    }


    /**
     * 周边安装目录检测，当前直接返回success
     *
     * @param aroundInstallPath
     * @param machineId
     * @return
     */
    public static String checkAroudClear(String aroundInstallPath, String machineId){
        return "success";
    }
    public static String checkInstallPathDiskSpace(String installPath,String machineId){
        SystemMigrationLogger.info("开始检测周边服务安装路径下磁盘是否充足:" + installPath + "//machineId:" + machineId);
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        // An unknown machine id, or one with an empty ip, returns an error message before any disk
        // test.
        if(null == machineInfo || machineInfo.getIp().length() < 1){
            return "根据入参的machineId找不到对应的服务器";
        }

        //是主节点的话直接走本地，省去接口调用的网络耗时
        try {
            //是否存在这个目录
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                // On the fixed machine id, the install path is created locally when missing so the
                // size lookup below has a directory to measure. For other machines the remote
                // reply is only logged and does not decide the result.
                File dir = new File(installPath);
                if(!dir.exists()){
                    dir.mkdirs();
                }
            }else{
                Map<String,Object> map = new HashMap<>();
                map.put("ip",machineInfo.getIp());
                map.put("installPath",installPath);

                String respon = HttpClient.doPostSecurity("checkInstallPathDiskSpace" ,
                        "e-monitor-robot-e10",machineInfo.getIp(), map, 6 * 3600* 1000,15 * 1000);

                SystemMigrationLogger.info("调用文件打包返回值:"+respon);
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("检测安装目录磁盘是否充裕抛出异常:" + e.getMessage());
            return "检测安装目录磁盘是否充裕抛出异常" + e.getMessage();
        }


        try {
            // size / 1024 is integer division on a Long, and the path fails below 50. For example,
            // 40960 gives 40 and fails, while 51200 gives exactly 50 and passes.
            Long size = RemoteFileUtil.getDiskSpace(machineId, installPath);

            if ((size / 1024) < 50) {
                return "设置的安装目录" + installPath + "该路径下磁盘空间不足50G，请确保安装目录大于50G";
            }else{
                return "success";
            }
        }catch(Exception e){
            // An exception from the size lookup, including a null size being unboxed, is logged,
            // and the method falls through to "success".
            e.printStackTrace();
            SystemMigrationLogger.info("调用王五获取磁盘目录方法出现异常:" + e.toString());
        }

        return "success";
    }


    public static String getCurrentTimeString(){
        //要转换成的日期格式
        String timestrformart = "yyyyMMddHHmmss";
        //获取时间的实例对象
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        //获取当前时间并转换成要求的时间格式
        Calendar calendar = Calendar.getInstance();
        // Formats the JVM's local time as a 14-digit yyyyMMddHHmmss stamp. A new SimpleDateFormat
        // is built per call, so no formatter instance is shared between threads.
        return SDF.format(calendar.getTime());
    }


    /**
     * 检查某个路径下的磁盘剩余空间是否大于minDiskSpace
     * @param path
     * @param machineId
     * @return
     */
    public static String checkPathDisk(Double minDiskSpace, String machineId, String path) {
        Double freeDisk = null;
        // machineId must resolve to a machine. Its ip is used for the remote call and in the
        // messages.
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        // 1 如果是主节点监控  直接获取路径下的磁盘空间
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
           // On the master node the path is created when missing, so DiskUtil has a directory to
           // measure.
           if(!new File(path).exists()){
                new File(path).mkdirs();
           }
           freeDisk = DiskUtil.getFreeDiskSpace(path);


        } else {
            // 2 如果是非主节点 调用getFreeDiskSpace接口获取空间
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("path", path);
            // Other nodes are asked for free space through getFreeDiskSpace. A blank reply leaves
            // freeDisk null, which passes, while a parse error returns an error message.
            String resp = HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);
            if (!Util.isBlank(resp)) {
                try {
                    JSONObject json = JSON.parseObject(resp);
                    freeDisk = json.getDoubleValue("freeDiskSpace");
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info(e.toString());
                    return "检测" +ip +"磁盘抛出异常，请联系管理员检查";
                }
            }

        }
        // 3 判断是否小于minDiskSpace 如果小于 返回错误信息
        if (freeDisk != null && freeDisk < minDiskSpace) {
            String errorMsg = "请检查服务器[" + ip + "], 所在路径：" + path + " 磁盘空间是否充足，检测到剩余空间为:" + freeDisk + "G，确保剩余空间大于" + minDiskSpace + "G !";
            SystemMigrationLogger.info(errorMsg);
            return errorMsg;
        }
        return "success";
    }



    // 检查服务所在路径和emonitorRootPath所在路径的剩余空间是否都大于minDiskSpace,因为打包的很大程度占用这个路径的空间
    public static boolean checkServerInfoDisk(Double minDiskSpace, ServerInfo serverInfo) {
        // Checks two places: the service's own directory, and the monitor root that packing writes
        // under. On the master the root is the local emonitorRootPath; on other nodes it is the
        // path_emonitor the node reports.
        boolean flag = true;
        String ip = serverInfo.getMachineInfo().getIp();
        Double freeDisk = null;
        Double freeDiskSpace_emonitor = null;
        String path_emonitor = "";
        String path = serverInfo.getServerDir();
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            path_emonitor = emonitorRootPath;
            freeDisk = DiskUtil.getFreeDiskSpace(path);
            freeDiskSpace_emonitor = DiskUtil.getFreeDiskSpace(path_emonitor);
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("path", path);
            // The remote reply is read for freeDiskSpace, freeDiskSpace_emonitor and
            // path_emonitor. A blank or unparseable reply leaves both values null, and the check
            // passes.
            String resp = HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);
            if (!Util.isBlank(resp)) {
                try {
                    JSONObject json = JSON.parseObject(resp);
                    freeDisk = json.getDoubleValue("freeDiskSpace");
                    freeDiskSpace_emonitor = json.getDoubleValue("freeDiskSpace_emonitor");
                    path_emonitor = Util.null2String(json.getString("path_emonitor"));
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info(e.toString());
                }
            }
        }
        // Values of 0 or below are ignored, so a missing field, which getDoubleValue reads as 0,
        // counts as a pass. With a 30.0 minimum, 12.0 free fails while 0.0 passes.
        if (freeDisk != null && freeDisk < minDiskSpace && freeDisk > 0d) {
            String errorMsg = "请检查服务器[" + serverInfo.getMachineInfo().getIp() + "]服务:" + serverInfo.getServerName() + "] 所在路径：" + serverInfo.getServerDir() + " 磁盘空间是否充足，检测到剩余空间为:" + freeDisk + "G，确保剩余空间大于" + minDiskSpace + "G !";
            SystemMigrationLogger.info(errorMsg);
            flag = false;
        }
        // Both tests always run and log on their own, so one call can log two failures before
        // returning false.
        if (freeDiskSpace_emonitor != null && freeDiskSpace_emonitor < minDiskSpace && freeDiskSpace_emonitor > 0d) {
            String errorMsg = "请检查服务器[" + serverInfo.getMachineInfo().getIp() + "]运维平台路径:" + path_emonitor + " 磁盘空间是否充足，检测到剩余空间为:" + freeDiskSpace_emonitor + "G，确保剩余空间大于" + minDiskSpace + "G !";
            SystemMigrationLogger.info(errorMsg);
            flag = false;
        }
        return flag;
    }

}
