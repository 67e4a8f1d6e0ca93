/*
 * Prepares databases after a system migration. It rewrites stored file-path prefixes in two
 * services' tables and, for the message module and the common database, backs up and then clears a
 * fixed set of rows. The path rewrites and executeDeleteRes first call isShardingDb and refuse to
 * act when a checked service is sharded, returning a request for manual SQL instead. The database
 * type read through UpDBUtils picks the SQL dialect, and getServerIdByServerName turns a service
 * name into the server id whose database a statement runs against. executeDeleteRes runs
 * connection checks, then backupForDelete, then the deletes, and stops at the first failure,
 * returning either "success" or a readable reason.
 */
package weaver.monitor.rule.common.ui.systemMigration.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.api.sharding.ShardingManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.DateUtils;

/**
 * Stateless utility: every member is static, and the SQL lists are filled once when the class
 * loads and are only read afterwards.
 */
public class MigrationSqlAutoExecute {
    /**
     * Cleanup statements for the message service database, run in list order by executeDeleteRes
     * through that service's server id.
     */
    private static List<String> imMessageSqlList = new ArrayList<>();
    /**
     * Cleanup statements for the common database, run after the message list has fully succeeded.
     */
    private static List<String> eteamsSqlList = new ArrayList<>();
    /**
     * Shared instance used by isShardingDb to read each service's sharding type.
     */
    private static ShardingManager shardingManager ;
    static {
        imMessageSqlList.add("delete from em_msg_gcid_setting");
        imMessageSqlList.add("delete from em_msg_access_setting");
        imMessageSqlList.add("delete from em_msg_access_detail");
        imMessageSqlList.add("delete from em_msg_init_task where task_name = 'init_gcorp'");
        // Clears the redirect URL on every row instead of deleting the login pages themselves.
        eteamsSqlList.add("update  custom_login_page set login_redirect_url = null");
        // Only the four listed config keys under the all_teams tenant are removed; other
        // application_config rows stay.
        eteamsSqlList.add("delete from application_config where tenant_key= 'all_teams' and config_key in ('custom_domains_config','external_default_url','sys_default_logout_url','esb_login_config')");
        shardingManager = new ShardingManager();
    }

    /**
     * 根据公共库类型生成备份sql，不支持的数据库类型返回null
     * @return 消息模块和eteams模块的备份sql列表
     */
    public static Map<String,List<String>> getBackupSqlList(){
        UpDBUtils dbUtilsE10 = new UpDBUtils();
        String dbtype = null;
        try {
            UpDBUtils upDB= new UpDBUtils();
            // Any failure to read the type aborts with null, which backupForDelete reports as a
            // failed backup.
            dbtype = upDB.getCommondbOrgindbtype();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库类型失败"+e.toString());
            return null;
        }
        if(null==dbtype){
            SystemMigrationLogger.info("数据库类型获取失败dbtype is null");
            return null;
        }
        String toLowCaseStrType = dbtype.toLowerCase();
        List<String> weaverImBackUpSqlList = new ArrayList<>();
        List<String> eteamsBackUpSqlList = new ArrayList<>();
        // A 14-digit timestamp down to the second is appended to every backup table name, so
        // backups made in later seconds never collide; two runs in the same second would try to
        // create the same table names.
        String dataStr =   DateUtils.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");

        // These three types share the CREATE TABLE ... AS SELECT form; the type is compared
        // exactly after lower-casing, unlike the substring checks in the path methods.
        if("mysql".equals(toLowCaseStrType) ||"oracle".equals(toLowCaseStrType)||"dm".equals(toLowCaseStrType) ){
            weaverImBackUpSqlList.add("create table em_msg_gcid_setting_backup_"+dataStr+ " as select * from em_msg_gcid_setting");
            weaverImBackUpSqlList.add("create table em_msg_access_setting_backup_"+dataStr+ " as select * from em_msg_access_setting");
            weaverImBackUpSqlList.add("create table em_msg_access_detail_backup_"+dataStr+ " as select * from em_msg_access_detail");
            weaverImBackUpSqlList.add("create table em_msg_init_task_backup_"+dataStr+ " as select * from em_msg_init_task");

            eteamsBackUpSqlList.add("create table application_config_backup_"+dataStr+ " as select * from application_config");
            eteamsBackUpSqlList.add("create table custom_login_page_backup_"+dataStr+ " as select * from custom_login_page");
        }
        else  if ("sqlserver".equals(toLowCaseStrType)){

            // SQL Server has no CREATE TABLE AS, so SELECT INTO creates and fills the copy in one
            // statement.
            weaverImBackUpSqlList.add("SELECT * INTO em_msg_gcid_setting_backup_"+dataStr+ " FROM em_msg_gcid_setting");
            weaverImBackUpSqlList.add("SELECT * INTO em_msg_access_setting_backup_"+dataStr+ " FROM em_msg_access_setting");
            weaverImBackUpSqlList.add("SELECT * INTO em_msg_access_detail_backup_"+dataStr+ " FROM em_msg_access_detail");
            weaverImBackUpSqlList.add("SELECT * INTO em_msg_init_task_backup_"+dataStr+ " FROM em_msg_init_task");

            eteamsBackUpSqlList.add("SELECT * INTO application_config_backup_"+dataStr+ " FROM application_config");
            eteamsBackUpSqlList.add("SELECT * INTO custom_login_page_backup_"+dataStr+ " FROM custom_login_page");
        }

        // Both lists are filled together or not at all, so an unmatched type leaves them empty and
        // yields null.
        if(weaverImBackUpSqlList.size()>0 && eteamsBackUpSqlList.size()>0){
            Map<String,List<String>> mapRes = new HashMap<>();
            mapRes.put("weaverImBackUpSqlList",weaverImBackUpSqlList);
            mapRes.put("eteamsBackUpSqlList",eteamsBackUpSqlList);
            return mapRes;
        }
        return null;
    }

    /**
     * 执行附件 weaver-file-servcie中附件路径的替换sql，将原路径替换成新路径
     * @param sourcePath  原路径
     * @param targetPath  新路径
     * @return 成功返回success，否则返回失败原因
     */
    public static String exeutefileStorePath(String sourcePath,String targetPath){
        // Empty paths are rejected before any lookup, because an empty source would match every
        // row through the LIKE prefix.
        if(null==sourcePath || null==targetPath ||sourcePath.length()<1|| targetPath.length()<1){
            SystemMigrationLogger.info("exeutefileStorePath--->sourcePath or targetPath is empty");
            return "传入的路径为空，不能进行路径更换";
        }
        // Identical paths return early with an explanation instead of running an update that would
        // change nothing.
        if(sourcePath.equals(targetPath)){
            SystemMigrationLogger.info("exeutefileStorePath--->sourcePath and targetPath is same, no need to execute attachment sql");
            return "传入的源路径和目标路径相同，无需进行路径更换";
        }
        // Sharded environments are never updated automatically; the caller gets a message asking
        // for manual execution.
        if(isShardingDb()){
            return "分库分表环境，需手动执行sql，请联系张三，李四协助";
        }

        String dbtype="";
        String fileStoreFileName = "weaver-file-servcie";  // weaver-file-servcie服务的附件的路径sql
        // Unlike getBackupSqlList, an exception here is only logged, and the empty type left
        // behind is caught by the check that follows.
        try {
            UpDBUtils upDB= new UpDBUtils();
            dbtype = upDB.getCommondbOrgindbtype();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库类型失败"+e.toString());
        }
        if(null==dbtype || dbtype.length()<1){
            SystemMigrationLogger.info("数据库类型获取失败dbtype is "+dbtype);
            return "数据库类型获取失败dbtype";
        }

        UpDBUtils dbUtilsE10 = new UpDBUtils();
        String toLowCaseStrType = dbtype.toLowerCase();
        // The id is not checked here; whatever executeSqlNew does with a missing id decides the
        // outcome.
        String serverId = getServerIdByServerName(fileStoreFileName);
        boolean flag = false;
        String sql = "";
        // Dialects are chosen by substring match on the lower-cased type, so checking order
        // matters: a type containing both "mysql" and another marker takes the first branch.
        if (toLowCaseStrType.contains("mysql") ||toLowCaseStrType.contains("pg") ) {
            // Prefix swap example: source "/data/a", target "/mnt/b", file_path "/data/a/x.txt";
            // LENGTH("/data/a") is 7, SUBSTRING from position 8 gives "/x.txt", so the result is
            // "/mnt/b/x.txt". rule_version_id is cleared on every rewritten row.
            sql = "UPDATE file_storage_info SET file_path = CONCAT(?, SUBSTRING(file_path, LENGTH(?) + 1)),rule_version_id = null WHERE file_path LIKE ?";
            flag = dbUtilsE10.executeSqlNew(serverId,sql, false, new Object[]{targetPath,sourcePath,sourcePath + "%"});
        } else if (toLowCaseStrType.contains("oracle") ||toLowCaseStrType.contains("st")||toLowCaseStrType.contains("dm")) {
            // file_path is converted with TO_CHAR so LIKE and SUBSTR can work on it, then wrapped
            // back with TO_CLOB for storage; parameter order matches the MySQL branch.
            sql = "UPDATE file_storage_info SET      file_path = TO_CLOB(? || SUBSTR(TO_CHAR(file_path), LENGTH(?) + 1)), rule_version_id = NULL WHERE      TO_CHAR(file_path) LIKE ?";
            flag = dbUtilsE10.executeSqlNew(serverId,sql, false, new Object[]{targetPath,sourcePath,sourcePath + "%"});
        } else if ("sqlserver".contains(dbtype.toLowerCase())) {
            // The ntext column is converted to nvarchar(max) for string functions and back to
            // ntext; SUBSTRING needs an explicit length, so sourcePath is bound a third time to
            // compute LEN(file_path) - LEN(source).
            sql = "UPDATE file_storage_info SET file_path = CONVERT(ntext, CONCAT(?,SUBSTRING(CONVERT(nvarchar(max), file_path), LEN(?) + 1,     LEN(CONVERT(nvarchar(max), file_path)) - LEN(?)   ))),    rule_version_id = NULL WHERE   CONVERT(nvarchar(max), file_path) LIKE ?  ";
            flag = dbUtilsE10.executeSqlNew(serverId,sql, false, new Object[]{targetPath,sourcePath,sourcePath,sourcePath + "%"});
        } else {
            SystemMigrationLogger.info("不支持的数据库类型"+dbtype);
        }
        // flag stays false for an unmatched type, so that case also ends in the failure message
        // below after the statement is logged.
        SystemMigrationLogger.info(flag +"///exeutefileStorePath--->execute attachment sql is "+sql);
        if(!flag){
            SystemMigrationLogger.info("执行weaver-file-servcie路径替换sql失败");
            return "执行weaver-file-servcie路径替换sql失败";
        }
        return "success";
    }

    /**
     * 执行 esb_app_execute_log中文件路径的替换工作，将原路径替换成新路径
     * @param sourcePath  原路径
     * @param targetPath  新路径
     * @return 成功返回success，否则返回失败原因
     */
    public static String exeuteEsbFilePath(String sourcePath,String targetPath){
        // Same validation, sharding guard and dialect selection as exeutefileStorePath, applied to
        // esb_app_execute_log.file_url on the ESB settings service's database.
        if(null==sourcePath || null==targetPath ||sourcePath.length()<1|| targetPath.length()<1){
            SystemMigrationLogger.info("executeFileSystemPathReplace--->sourcePath or targetPath is empty");
            return "传入的路径为空，不能进行路径更换";
        }
        if(sourcePath.equals(targetPath)){
            SystemMigrationLogger.info("executeFileSystemPathReplace--->sourcePath and targetPath is same, no need to execute attachment sql");
            return "传入的源路径和目标路径相同，无需进行路径更换";
        }
        if(isShardingDb()){
            return "分库分表环境，需手动执行sql，请联系张三，李四协助";
        }

        String dbtype="";
        String esbStoreFileName = "weaver-esb-setting";  // weaver-esb-setting服务的文件路径sql
        try {
            UpDBUtils upDB= new UpDBUtils();
            dbtype = upDB.getCommondbOrgindbtype();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库类型失败"+e.toString());
        }
        if(null==dbtype || dbtype.length()<1){
            SystemMigrationLogger.info("数据库类型获取失败dbtype is "+dbtype);
            return "数据库类型获取失败dbtype";
        }

        UpDBUtils dbUtilsE10 = new UpDBUtils();
        String toLowCaseStrType = dbtype.toLowerCase();
        // The id comes from the ESB settings service, not the file service, so the update reaches
        // that service's own database.
        String serverId = getServerIdByServerName(esbStoreFileName);
        boolean flag = false;
        String sql = "";
        if (toLowCaseStrType.contains("mysql") ||toLowCaseStrType.contains("pg") ) {
            // Same prefix arithmetic as the attachment rewrite; this table has no rule_version_id
            // column to clear.
            sql = "UPDATE esb_app_execute_log SET file_url = CONCAT(?, SUBSTRING(file_url, LENGTH(?) + 1)) WHERE file_url LIKE ?";
            flag = dbUtilsE10.executeSqlNew(serverId,sql, false, new Object[]{targetPath,sourcePath,sourcePath + "%"});
        } else if (toLowCaseStrType.contains("oracle") ||toLowCaseStrType.contains("st")||toLowCaseStrType.contains("dm")) {
            // file_url is used directly with || and SUBSTR, with no CLOB conversion as in the
            // attachment table.
            sql = "UPDATE esb_app_execute_log SET file_url = ? || SUBSTR(file_url, LENGTH(?) + 1)  WHERE file_url LIKE ?";
            flag = dbUtilsE10.executeSqlNew(serverId,sql, false, new Object[]{targetPath,sourcePath,sourcePath + "%"});
        } else if ("sqlserver".contains(dbtype.toLowerCase())) {
            // Four parameters, as in the attachment SQL Server branch: target, source for the
            // start position, source for the remaining length, and the LIKE prefix.
            sql = "UPDATE esb_app_execute_log  SET file_url = CONCAT(?,  SUBSTRING( file_url,LEN(?) + 1, LEN(file_url) - LEN(?))   ) WHERE file_url LIKE ? ";
            flag = dbUtilsE10.executeSqlNew(serverId,sql, false, new Object[]{targetPath,sourcePath,sourcePath,sourcePath + "%"});
        } else {
            SystemMigrationLogger.info("不支持的数据库类型"+dbtype);
        }
        SystemMigrationLogger.info(flag +"///exeuteEsbFilePath--->execute attachment sql is "+sql);
        if(!flag){
            SystemMigrationLogger.info("执行esb_app_execute_log路径替换sql失败");
            return "执行esb_app_execute_log路径替换sql失败";
        }
        return "success";
    }


    /**
     * 判断消息服务或附件服务是否为分库分表环境，单机环境直接返回false
     */
    public static boolean isShardingDb(){
        // In stand-alone deployments no sharding lookup is made.
        if(NacosService.isStandAlone()){
            return false;
        }

        int shardingType = -1;
        try {
            // The configured service name is mapped to its final runtime name before the sharding
            // lookup; an empty result is only logged, and the lookup still runs with it.
            String finalName = LicenseUtil.getFinalSecurityServiceName("weaver-em-msg-service");
            if(null==finalName || finalName.length()<1 ){
                SystemMigrationLogger.info("严重异常，/weaver-em-msg-service/获取真实组合服务名:"+finalName+"//检查 ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude(serverName)");
            }
            shardingType = shardingManager.getShardingInfo(finalName);
            // Types 1, 2 and 3 count as sharded; any other value, including the initial -1, counts
            // as not sharded.
            if(shardingType==1 || shardingType==2||shardingType==3){
                SystemMigrationLogger.info(finalName+"//分库分表类型为"+shardingType+"//检查 ShardingManager.getShardingInfo(serverName)");
                return true;
            }

            // The file service is checked only when the message service was not already reported
            // as sharded.
            finalName = LicenseUtil.getFinalSecurityServiceName("weaver-file-servcie");
            shardingType = shardingManager.getShardingInfo(finalName);
            if(shardingType==1 || shardingType==2||shardingType==3){
                SystemMigrationLogger.info(finalName+"//分库分表类型为"+shardingType+"//检查 ShardingManager.getShardingInfo(serverName)");
                return true;
            }


        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("isShardingDb--->获取分库分表类型失败"+e.toString());
            // If the sharding type cannot be determined, the environment is treated as sharded so
            // callers fall back to manual execution.
            return true;
        }
        SystemMigrationLogger.info("当前环境不是分库分表环境");
        return false;

    }

    /**
     * 根据服务名获取服务id
     * @param serverName 服务名
     * @return 服务id，找不到时为null
     */
    private static String getServerIdByServerName(String serverName){
        // Both the name mapping and the lookup take the first matching ServerInfo; a null name,
        // null list or empty list all give null.
        String finalServerName = LicenseUtil.getFinalSecurityServiceName(serverName);
        if(null!=finalServerName){
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(finalServerName);
            if(null!=infoList && infoList.size()>0){
                return infoList.get(0).getId();
            }
        }
        return null;
    }

    /**
     * 如果是分库分表的系统，则不进行自动执行，返回提示，手动修改
     * 在执行代码前先进行一次迁移源数据库的备份
     * @return 成功返回success，否则返回失败原因
     */
    public static String executeDeleteRes(){
        // Guard order: sharding, then non-empty statement lists, then connectivity, then backup;
        // each failure returns its own message and nothing is deleted.
        if(isShardingDb()){
            return "分库分表环境，需手动执行sql，请联系张三，李四协助";
        }
        if(imMessageSqlList.size()<1){
            SystemMigrationLogger.info("未获取到需要执行的消息模块的清理sql，请联系管理员处理");
            return "未获取到需要执行的消息模块的清理sql，请联系管理员处理";
        }
        if(eteamsSqlList.size()<1){
            SystemMigrationLogger.info("未获取到需要执行王五模块的清理sql，请联系管理员处理");
            return "未获取到需要执行王五模块的清理sql，请联系管理员处理";
        }

        //先确保数据库可以正常连接
        try {
            // The common database is checked before the message database, and any non-"success"
            // text is passed straight back to the caller.
            String res = MigrationSqlAutoExecute.checkCommonDBConnection();
            if(!"success".equals(res)){
                return res;
            }
            res = MigrationSqlAutoExecute.checkEmMsgDBConnection();
            if(!"success".equals(res)){
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测数据库连接异常"+e.toString());
            return "检测数据库连接异常，请联系李四处理。";
        }

        //执行删除前先进行备份操作
        try {
            // A false result or an exception from the backup both stop the run before any delete,
            // so the clear-out never runs without backup tables.
            if(!MigrationSqlAutoExecute.backupForDelete()){
                SystemMigrationLogger.info("备份表失败，请联系张三，李四协助");
                return "备份表失败，请联系张三，李四协助";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("备份表失败，请联系张三，李四协助"+e.toString());
            return "备份表失败，请联系张三，李四协助";
        }

        UpDBUtils dbUtilsE10 = new UpDBUtils();
        // Resolved again after the backup; the checks before it do not hand the id over.
        String serverId = getServerIdByServerName("weaver-em-msg-service");
        if(null==serverId || serverId.length()<1){
            SystemMigrationLogger.info("根据服务名weaver-em-msg-service获取到的serverId为"+serverId);
            return "找不到weaver-em-msg-service服务对应的真实服务名";
        }
        // Message statements run one by one without a surrounding transaction here, so a failure
        // midway leaves the earlier statements applied.
        for(String sql:imMessageSqlList){
            boolean flag = dbUtilsE10.executeSqlNew(serverId,sql, false, null);
            SystemMigrationLogger.info("执行"+sql+"结果为："+flag);
            if(!flag){
                SystemMigrationLogger.info("执行"+sql+"失败，请联系管理员处理");
                return "执行"+sql+"失败，请联系管理员处理";
            }
        }
        // Common-database statements run only after all message statements succeeded, and use an
        // empty argument array instead of null.
        for(String sql:eteamsSqlList){
            boolean flag = dbUtilsE10.executeCommondbSql(sql, false, new Object[0]);
            SystemMigrationLogger.info("执行"+sql+"结果为："+flag);
            if(!flag){
                SystemMigrationLogger.info("执行"+sql+"失败，请联系管理员处理");
                return "执行"+sql+"失败，请联系管理员处理";
            }
        }

        return "success";
    }

    /**
     * 验证公共库的连接，连接失败时返回连接配置信息
     * @return 成功返回success，否则返回失败信息
     */
    public static String checkCommonDBConnection() throws Exception {
        // Returns "success" only when a connection is obtained; both a null connection and an
        // exception fall through to the diagnostic message.
        String res = "success";

        try {
             // The connection is opened only to prove connectivity and is closed at once.
             Connection conn = new UpDBUtils().getCommondbConnection();
            if(null!=conn){
                SystemMigrationLogger.info("检测数据库连接成功");
                closeQuietly(conn);
                return res ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Connection settings are read from the weaver.properties configuration so the failure
        // message shows what was attempted.
        String pwd = UpDBUtils.getSingleConfigByDataId_Upgrade("weaver.properties","commondb.spring.datasource.password");
        String url = UpDBUtils.getSingleConfigByDataId_Upgrade("weaver.properties","commondb.spring.datasource.url");
        String user = UpDBUtils.getSingleConfigByDataId_Upgrade("weaver.properties","commondb.spring.datasource.username");

        // The password itself is never put in the message; maskPassword shows only whether one is
        // set.
        res = "连接"+url+"失败!"+"\n 用户名:" +user +",password:" +maskPassword(pwd)+"\n 请排查数据库连接异常问题";
        return res;

    }




    /**
     * 验证weaver-em-msg-service业务库的连接，连接失败时返回连接配置信息
     * @return 成功返回success，否则返回失败信息
     */
    public static String checkEmMsgDBConnection() throws Exception {
        String res = "success";

        // The id is resolved outside the try so the config lookups below can use it; an empty id
        // returns early from inside the try.
        String serverId = getServerIdByServerName("weaver-em-msg-service");

        try {
            if(null==serverId || serverId.length()<1){
                SystemMigrationLogger.info("根据服务名weaver-em-msg-service获取到的serverId为空");
                return "根据服务名weaver-em-msg-service获取到的serverId为空";
            }
            // As with the common database, the connection only proves reachability and is closed
            // right after.
            Connection conn = new UpDBUtils().getConnection(serverId);
            if(null!=conn){
                SystemMigrationLogger.info("检测数据库连接成功");
                closeQuietly(conn);
                return res ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String pwd = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"spring.datasource.password");
        String url = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"spring.datasource.url");
        String user = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"spring.datasource.username");

        // Three key sets are tried in order: spring.datasource, then weaver.datasource.master,
        // then weaver.datasource.ds0; a later set is read only when url, user and password of the
        // earlier one are all blank.
        if(StringUtils.isAllBlank(url,user,pwd)){
            pwd = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"weaver.datasource.master.password");
             url = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"weaver.datasource.master.url");
            user = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"weaver.datasource.master.username");
            if(StringUtils.isAllBlank(url,user,pwd)){
                pwd = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"weaver.datasource.ds0.password");
                url = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"weaver.datasource.ds0.url");
                user = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId,"weaver.datasource.ds0.username");

            }
        }

        // If every set is blank, the message shows null or blank values, which itself tells the
        // reader no data source is configured.
        res = "连接"+url+"失败!"+"\n 用户名:" +user +",password:" +maskPassword(pwd)+"\n 请排查数据库连接异常问题";
        return res;

    }

    /**
     * 密码只显示是否已配置，不显示具体内容
     */
    private static String maskPassword(String pwd){
        // Null or empty stays as it is, so the message shows that no password is configured; any
        // other value becomes six asterisks.
        return StringUtils.isEmpty(pwd) ? pwd : "******";
    }

    /**
     * Close failures are printed and swallowed so a completed connectivity check is never reported
     * as failed.
     */
    private static void closeQuietly(Connection conn){
        try {
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行删除前的备份操作。
     * @return 全部备份语句执行成功返回true
     */
    public static boolean backupForDelete() throws Exception {

        // A null map means the database type was unreadable or unsupported, so nothing is backed
        // up and the delete is blocked.
        Map<String,List<String>> mapRes = getBackupSqlList();
        if(null==mapRes ){
            SystemMigrationLogger.info("获取备份sql列表失败");
            return false;
        }
        List<String> weaverImBackUpSqlList = mapRes.get("weaverImBackUpSqlList");
        List<String> eteamsBackUpSqlList = mapRes.get("eteamsBackUpSqlList");
        UpDBUtils dbUtilsE10 = new UpDBUtils();
        // Message-module backups run first and stop at the first failed statement; tables already
        // created by earlier statements are kept.
        for(String sql:weaverImBackUpSqlList){
            // Resolved on each pass; a missing id fails the backup before the first CREATE runs.
            String serverId = getServerIdByServerName("weaver-em-msg-service");
            if(null==serverId || serverId.length()<1){
                SystemMigrationLogger.info("根据服务名weaver-em-msg-service获取到的serverId为"+serverId);
                return false;
            }
            boolean flag = dbUtilsE10.executeSqlNew(serverId,sql, false, null);
            if(!flag){
                SystemMigrationLogger.info("backupForDelete执行"+sql+"失败，请联系管理员处理");
                return  false;
            }else{
                SystemMigrationLogger.info("执行备份语句成功:"+sql);
            }
        }

        // Common-database backups run only after every message backup succeeded.
        for(String sql:eteamsBackUpSqlList){
            boolean flag = dbUtilsE10.executeCommondbSql(sql, false, new Object[0]);
            if(!flag){
                SystemMigrationLogger.info("backupForDelete执行"+sql+"失败，请联系管理员处理");
                return  false;
            }else{
                SystemMigrationLogger.info("执行备份语句成功:"+sql);
            }
        }
        // True only when all statements in both lists succeeded.
        return true;
    }








}
