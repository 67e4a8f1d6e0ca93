package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class StartMigrationService {

    /**
     * The bean is fetched when the class loads, so the Spring context must be ready before this
     * class is first used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);


    //迁移后需要清空的数据表,避免出现脏数据
    public static List<String> bakTableList = new ArrayList<String>();

    private static String appProperties;

    private static String queryTaskIdSql;

    //备份并清理迁移基础数据
    public synchronized void bakAndClearBasicData() {
        //尝试备份数据
        if (bakBasicData()) {   //备份表全部成功后,再开始清理数据
            SystemMigrationLogger.info("数据表备份成功，开始清理基础数据");
            // Each table is deleted on its own, so one failure is logged and the rest are still
            // cleared.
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

            String sql = " delete from server_install where server_name = 'weaver-serverless' ";
            // These four deletes share one try, so a failure skips the ones after it; sql still
            // holds the failing statement for the log.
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
        // This runs whether or not the backup and clearing succeeded.
        if (StringUtils.equals(preInstall, "1")) {
            PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "preInstall", "0");
        }

        //信创环境且尚未标记为新部署方式时,修改newDeployType
        if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isNewDeployType()) {
            String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
            PropUtil.putSafeProperties(appProperties, "newDeployType", "true");
            PlatformConfigHelper.newDeployType = true;
        }
    }

    //备份迁移基础数据,保存的新表名字为"原表名_migration",原表不做改变
    public synchronized boolean bakBasicData() {
        // An empty table list counts as a failed backup, so nothing is cleared; the preInstall and
        // newDeployType steps below still run either way.
        if (bakTableList.size() > 0) {
            boolean bakFlag = true;
            for (String table : bakTableList) {
                String bakTableName = table + "_migration";
                String bakSql = "";
                // An existing backup table is kept as it is and counts as success, so a rerun
                // never overwrites the copy taken before the first clearing.
                if (checkHastabl(bakTableName)) {
                    SystemMigrationLogger.info("已有该表，不重复命名" + bakTableName);
                    continue;
                }
                // H2 needs AS in create-table-from-select; the other branch uses the form without
                // AS.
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
                    // On failure the backup table is dropped and the copy retried once; if the
                    // retry also fails the loop goes on with the other tables, but the whole
                    // backup reports false and no table is cleared.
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
     * Unlike the source address, a missing file gives null and no default is written.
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

    public static boolean  migrationNewIpMsgSave(String newDbIp,String newDbPort){
        String migration_uuid = ZookeeperService.readFileToString(
                ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String newDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid
                + File.separator + "newDatabaseIpMsg.txt";
        File file = new File(newDatabaseIpMsg);
        // An existing file is never overwritten and still returns true, so the first saved address
        // stays.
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
        try {
            new UpDBUtils();
            dbtype = UpDBUtils.getCommondbOrgindbtype();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库类型失败");
            return "获取数据库类型失败,请联系陈立处理";
        }
        // Every outcome, errors and the success hint alike, is returned as a message text.
        if (dbtype.length() < 1) {
            return "获取数据库类型失败,请联系陈立处理";
        }
        //获取任务id列表
        List<String> taskIdList = getTaskIdList();
        if (null != taskIdList && taskIdList.size() >= 1) {
            String parentPath = EnvCheck.emonitorRootPath + "package" + File.separator + "script";
            String totalInitContent = "";
            for (String taskId : taskIdList) {
                // Layout is <root>package/script/<taskId>/<dbtype>/init.sql; the root path is
                // joined without a separator, so it must end with one.
                String initPath = parentPath + File.separator + taskId + File.separator + dbtype + File.separator + "init.sql";
                File file = new File(initPath);
                // Any missing file stops here, before the merged init.sql is written.
                if (!file.exists() || !file.isFile()) {
                    return "找不到" + initPath + ",文件，请联系陈立，王浩协助";
                }
                // Files are joined in the order the task ids were returned.
                totalInitContent = totalInitContent + readFileToStringForInitSql(initPath);
            }

            String newInitSql = ZipFolderService.MIGRATION_DIR + File.separator + "init.sql";
            //生成init文件
            if (!new File(ZipFolderService.MIGRATION_DIR).exists()) {
                new File(ZipFolderService.MIGRATION_DIR).mkdirs();
            }
            writeStringToFile(totalInitContent, newInitSql);
            // Passwords are rewritten only in stand-alone mode.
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

    public static List<String> getTaskIdList() {
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(queryTaskIdSql);
        if (null != maps && maps.size() > 0) {
            List<String> resultTaskIdList = new ArrayList<String>();
            for (Map<String, Object> map : maps) {
                String taskId = map.get("task_id") + "";
                // Only ids of two or more characters are kept.
                if (null != taskId && !"".equals(taskId) && taskId.length() > 1) {
                    resultTaskIdList.add(taskId);
                }
            }
            if (resultTaskIdList.size() > 0) {
                return resultTaskIdList;
            }
        }
        // Gives null, not an empty list, when no row or no id is kept.
        return null;
    }

    public static String replacePwdInitSql(String dbtype, String initSql) {
        String newContentStr = readFileToStringForInitSql(initSql);
        //用当前环境的数据库用户密码替换init.sql中的旧密码
        if (null != newContentStr && newContentStr.length() >= 2) {
            Map<String, String> nowUserPwdMap = EnvCheck.queryE10DbInfo();
            if (null != nowUserPwdMap && nowUserPwdMap.size() >= 2) {
                if ("ST".equals(dbtype)) {
                    // Without DOTALL the dot does not cross line breaks, so each statement must
                    // sit on one line to be matched. The matcher keeps scanning the original text
                    // while the replacements build up in newContentStr.
                    Pattern pattern = Pattern.compile("(create user).*?(password).*?(;)");
                    Matcher m = pattern.matcher(newContentStr);
                    while (m.find()) {
                        String sourceStr = m.group();
                        for (String key : nowUserPwdMap.keySet()) {
                            if (sourceStr.contains("create user " + key + " ")) {
                                //执行替换
                                newContentStr = newContentStr.replace(sourceStr, "create user " + key + " " + "with password " + "'" + nowUserPwdMap.get(key) + "'" + "; ");
                            }
                        }
                    }
                }
                if ("PG".equals(dbtype)) {
                    // Only role statements that end in 'infinity'; are matched and rewritten.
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

                    // The user name must be word characters only, and the password must be in
                    // double quotes.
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
                // The file is written back even when no statement matched.
                writeStringToFile(newContentStr, initSql);
            } else {
                return "获取当前环境数据库用户信息失败，请联系陈立协助";
            }
        } else {
            return "init.sql文件内容为空，请联系陈立协助";
        }
        return "success";
    }

    public static String readFileToStringForInitSql(String fileName) {
        //先读成一个字符串
        StringBuilder sb = new StringBuilder();
        Scanner scanner;
        try {
            scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                // Every line gets "\n", so CRLF becomes LF and a final newline is always added;
                // hasNext stops at trailing whitespace, so trailing blank lines are dropped. A
                // missing file gives an empty string.
                sb.append(scanner.nextLine()).append("\n");
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
