/*
 * Keeps a table of databases to watch and polls each one on a schedule. A static block creates the
 * settings and metrics tables, swallowing errors such as the table already existing. process runs
 * dbMonitor, which reads dbSetting and, at most once every ten minutes, pulls every microservice's
 * datasource settings from Nacos through getDbConnectionInfos and inserts rows for databases not
 * yet listed. It then hands each stored row to a per-type monitor by db_type, and during the 2
 * o'clock hour runs delLog once to prune old metric rows and files. The static fields lastModify
 * and hasClearRedisLog carry this timing state across calls and across instances.
 */
package weaver.monitor.rule.MysqlMonitor;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.hutool.core.io.FileUtil;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.mysql.Monitoe_Mysql;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.DMService;
import weaver.monitor.rule.common.ui.services.OracleService;
import weaver.monitor.rule.common.ui.services.PGService;
import weaver.monitor.rule.common.ui.services.STService;
import weaver.monitor.rule.common.ui.services.SqlServerService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.SpringContextUtil;

public class MysqlMonitorRule extends CronScheduleRuleTemplate {
	/**
	 * Looked up from the Spring context when the class loads; it is declared above the static
	 * block because that block runs in textual order and needs it already set.
	 */
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
	/**
	 * Time in milliseconds of the last Nacos refresh; 0 means none yet, which forces a refresh on
	 * the first run.
	 */
	private static Long lastModify = 0l;
	private static Long oracleLastModify = 0l;
	private static Long sqlserverLastModify = 0l;
    static{
        try{
            // The empty catch makes a rerun harmless once the table exists.
            String sql = "CREATE TABLE mysqlSeting (  id        varchar(50)     PRIMARY KEY,  isNow varchar(50),  url        VARCHAR (255),  sourceIP VARCHAR (50),   mysqlname VARCHAR(100) UNIQUE,   paw       VARCHAR (500),   name       VARCHAR (500),major       VARCHAR (500))";
            jdbcTemplate.execute(sql);
        }catch(Exception e){

        }
        try{
            // times holds epoch milliseconds, which delLog compares against to age out rows.
            String sql = "CREATE TABLE Mysql_date (    id            INTEGER      PRIMARY KEY auto_increment,    mysqlName     VARCHAR (50),"
                    + "    msyql_threadRun  BIGINT,    mysql_ThreadsConnected BIGINT,Table_locks_waited BIGINT,Com_rollback BIGINT,Questions BIGINT, "
                    + " Com_select DOUBLE, Com_update DOUBLE, Com_delete DOUBLE, Com_insert DOUBLE,    Slow_queries     BIGINT,    Bytes_sent     DOUBLE, "
                    + "Bytes_received     DOUBLE,    times         BIGINT "
                    + ")";
            jdbcTemplate.execute(sql);
        }catch(Exception e){

        }
        try{
            String sql = "CREATE TABLE oracleSeting (  id        varchar(50)     PRIMARY KEY,  isNow varchar(50),  url        VARCHAR (255),  sourceIP VARCHAR (50),   oracle_name VARCHAR(100) UNIQUE,   paw       VARCHAR (500),   name       VARCHAR (500),major       VARCHAR (500))";
            jdbcTemplate.execute(sql);
        }catch(Exception e){

        }
        try{
            // The UNIQUE db_name is what rejects a second insert of the same database during each
            // refresh, so every database is registered once.
            String sql = "CREATE TABLE dbSetting (  id        varchar(50)     PRIMARY KEY,  isNow varchar(50),db_type varchar(50),  url        VARCHAR (255),  sourceIP VARCHAR (50),   db_name VARCHAR(100) UNIQUE,   paw       VARCHAR (500),   name       VARCHAR (500),major       VARCHAR (500))";
            jdbcTemplate.execute(sql);
        }catch(Exception e){

        }
    }

    /**
     * Entry point called by the schedule template; all work happens in dbMonitor.
     */
    @Override
    public void process() {
        dbMonitor();
    }

    /**
     * Guards delLog so it runs once per day: set during hour 2 and cleared during hour 3. Being
     * static and in memory, it resets on restart.
     */
    static boolean hasClearRedisLog = false;

    /**
     * 数据库相关监控
     */
    private void dbMonitor(){
        // The outer catch keeps any failure, including one from a single database's monitor, from
        // escaping process; the rows after a failing one are skipped until the next run.
        try{
            //所有需要监控的数据库
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
            //每十分钟更新一次数据库
            if(lastModify == 0L || System.currentTimeMillis() - lastModify > 10 * 60 * 1000){
                // Set before fetching, so a failed Nacos lookup still waits the full ten minutes
                // before retrying.
                lastModify = System.currentTimeMillis();
                //集群中所有微服务的数据库连接信息
                Map<String, Map<String, String>> dbConnectInfos = new HashMap<>();
                // An empty map means nothing is inserted, while the loop over the stored databases
                // below still runs.
                try{
                    // With no connection info found, nothing is inserted, but monitoring of the
                    // configured databases and the log cleanup still run.
                    dbConnectInfos = getDbConnectionInfos();
                }catch (Exception e){
                    e.printStackTrace();
                }

                //数据库内不存在此连接的进行插入
                for(String key : dbConnectInfos.keySet()){
                    // The URL tests run in this order and the first match wins; a URL matching
                    // none of them is ignored.
                    Map<String, String> dbConnectionInfo = dbConnectInfos.get(key);
                    if(dbConnectionInfo.get("url").contains("mysql")){
                        String ip = AppDbUtils.getDbIp(dbConnectionInfo.get("url"), "mysql");
                        int port = AppDbUtils.getDbPort(dbConnectionInfo.get("url"), ip);
                        String name = AppDbUtils.getDbName(dbConnectionInfo.get("url"), "mysql");
                        try{
                            jdbcTemplate.update("insert into dbSetting(id,db_type,url,name,paw,db_name,sourceIP,isNow) values (?,?,?,?,?,?,?,?)", UUID.randomUUID().toString().toLowerCase(), "mysql", dbConnectionInfo.get("url"), dbConnectionInfo.get("name"), dbConnectionInfo.get("paw"), "mysql-" + ip + "-" + port, ip, 1);
                        }catch (Exception e){

                        }
                    }else if(dbConnectionInfo.get("url").contains("oracle")){
                        String ip = AppDbUtils.getDbIp(dbConnectionInfo.get("url"), "oracle");
                        int port = AppDbUtils.getDbPort(dbConnectionInfo.get("url"), ip);
                        String name = AppDbUtils.getDbName(dbConnectionInfo.get("url"), "oracle");
                        try{
                            jdbcTemplate.update("insert into dbSetting(id,db_type,url,name,paw,db_name,sourceIP,isNow) values (?,?,?,?,?,?,?,?)", UUID.randomUUID().toString().toLowerCase(), "oracle",   dbConnectionInfo.get("url"), dbConnectionInfo.get("name"), dbConnectionInfo.get("paw"), "oracle-" + ip + "-" + port, ip, 1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }else if (dbConnectionInfo.get("url").contains("sqlserver")){
                        String ip = AppDbUtils.getDbIp(dbConnectionInfo.get("url"), "sqlserver");
                        // SQL Server URLs use their own port parser rather than getDbPort.
                        int port = AppDbUtils.getDbPortForSqlServer(dbConnectionInfo.get("url"), ip);
                        String name = AppDbUtils.getDbName(dbConnectionInfo.get("url"), "sqlserver");
                        try {
                            jdbcTemplate.update("insert into dbSetting(id,db_type,url,name,paw,db_name,sourceIP,isNow) values (?,?,?,?,?,?,?,?)", UUID.randomUUID().toString().toLowerCase(), "sqlserver",   dbConnectionInfo.get("url"), dbConnectionInfo.get("name"), dbConnectionInfo.get("paw"), "sqlserver-" + ip + "-" + port, ip, 1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if (dbConnectionInfo.get("url").contains("postgresql")){
                        String ip = AppDbUtils.getDbIp(dbConnectionInfo.get("url"), "pg");
                        int port = AppDbUtils.getDbPort(dbConnectionInfo.get("url"), ip);
                        String name = AppDbUtils.getDbName(dbConnectionInfo.get("url"), "pg");
                        try{
                            // Stored as "PG" in upper case, which must match the dispatch test
                            // below.
                            jdbcTemplate.update("insert into dbSetting(id,db_type,url,name,paw,db_name,sourceIP,isNow) values (?,?,?,?,?,?,?,?)", UUID.randomUUID().toString().toLowerCase(), "PG",   dbConnectionInfo.get("url"), dbConnectionInfo.get("name"), dbConnectionInfo.get("paw"), "pg-" + ip + "-" + port, ip, 1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if(dbConnectionInfo.get("url").contains("dm")){
                        String ip = AppDbUtils.getDbIp(dbConnectionInfo.get("url"), "dm");
                        // DM URLs also have their own port parser.
                        int port = AppDbUtils.getDbPortForDm(dbConnectionInfo.get("url"), ip);
                        String name = AppDbUtils.getDbName(dbConnectionInfo.get("url"), "DM");
                        try{
                            jdbcTemplate.update("insert into dbSetting(id,db_type,url,name,paw,db_name,sourceIP,isNow) values (?,?,?,?,?,?,?,?)", UUID.randomUUID().toString().toLowerCase(), "DM",   dbConnectionInfo.get("url"), dbConnectionInfo.get("name"), dbConnectionInfo.get("paw"), "dm-" + ip + "-" + port, ip, 1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if(dbConnectionInfo.get("url").contains("oscar")){
                        String ip =AppDbUtils.getDbIp(dbConnectionInfo.get("url"), "oscar");
                        int port = AppDbUtils.getDbPort(dbConnectionInfo.get("url"), ip);
                        String name = AppDbUtils.getDbName(dbConnectionInfo.get("url"), "oscar");
                        try{
                            // URLs containing "oscar" are stored with type "ST" and polled through
                            // STService.
                            jdbcTemplate.update("insert into dbSetting(id,db_type,url,name,paw,db_name,sourceIP,isNow) values (?,?,?,?,?,?,?,?)", UUID.randomUUID().toString().toLowerCase(), "ST",   dbConnectionInfo.get("url"), dbConnectionInfo.get("name"), dbConnectionInfo.get("paw"), "st-" + ip + "-" + port, ip, 1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                }
            }
            // Each row of the snapshot read at the start of this call is passed to the monitor for
            // its type.
            for (Map<String, Object> map : list) {
                // Concatenating with "" turns a null column into the text "null" instead of
                // throwing.
                String url = map.get("url") + "";
                String paw = map.get("paw") + "";
                String user = map.get("name") + "";
                String db_name = map.get("db_name") + "";
                String db_type = map.get("db_type") + "";
                // db_type matches case-sensitively; rows with any other value are skipped.
                if(db_type.equals("mysql")) {
                    Monitoe_Mysql.getInstance().monitor(url, user, paw, db_name);
                }else if(db_type.equals("oracle")){
                    OracleService.getOracleDate(url, user, paw, db_name);
                }else if(db_type.equals("sqlserver")){
                    SqlServerService.getSqlServerDate(url, user, paw, db_name);
                }else if(db_type.equals("PG")){
                    PGService.getPGDate(url, user, paw, db_name);
                }else if(db_type.equals("DM")){
                    DMService.getDMDate(url, user, paw, db_name);
                }
                else if(db_type.equals("ST")){
                    STService.getSTDate(url, user, paw, db_name);
                }
            }

            //删除日志
            Calendar ca = Calendar.getInstance();
            // Hour 0 to 23 in the JVM's default time zone.
            int hour = ca.get(Calendar.HOUR_OF_DAY);
            // Cleanup needs at least one call during hour 2; if the schedule skips that hour, the
            // day's cleanup is skipped.
            if(hour == 2 && !hasClearRedisLog){
                delLog();
                hasClearRedisLog = true;
            }
            // Re-arms the flag for the next day once hour 2 has passed.
            if(hour == 3 && hasClearRedisLog){
                hasClearRedisLog = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //删除日志
    private void delLog() {
        // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in int, so the product does not
        // overflow before being subtracted from the long time.
        jdbcTemplate.update("delete from Mysql_date where times < ?", System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000);
        // The folder sits under the web application root and is created if missing before it is
        // listed.
        File path = new File(RuntimeUtil.getWebAppRootPath(),
                "data" + File.separator + "mysqlMonitor");
        if (!path.exists()) {
            path.mkdirs();
        }
        File[] sqlAnaDirs = path.listFiles();
        // Entries untouched for over a day (86,400,000 ms) are removed; directories are removed
        // together with their contents.
        for (File dir : sqlAnaDirs) {
            // Entries untouched for over a day (86,400,000 ms) are removed; directories are
            // removed together with their contents.
            if (System.currentTimeMillis() - dir.lastModified() > 24 * 60 * 60 * 1000) {
                FileUtil.del(dir);
            }
        }
    }

    /**
     * Builds a map from JDBC URL to its url, name and paw settings for each microservice that has
     * all three.
     */
    public Map<String, Map<String, String>> getDbConnectionInfos() {
        Map<String, Map<String, String>> rs = new HashMap<>();
        // One lookup per registered microservice name; each service's settings are read
        // separately.
        List<String> serverNames = MicroServerManager.getInstance().queryAllMicroNames();
        for (String key : serverNames) {
            // A failure for one service is swallowed so the remaining services are still read.
            try{
                String username = NacosUtil.getSingleConfigByServerName(key, "spring.datasource.username");
                String password = NacosUtil.getSingleConfigByServerName(key, "spring.datasource.password");
                String url = NacosUtil.getSingleConfigByServerName(key, "spring.datasource.url");

                // A service lacking any of the three datasource settings is left out of the
                // result.
                if(url == null || username== null || password == null){
                    continue;
                }
                Map<String, String> dbConnect = new HashMap<>();
                dbConnect.put("url", url);
                dbConnect.put("name", username);
                dbConnect.put("paw", password);
                // Keying by URL merges services that share a database into one entry, the last one
                // read winning.
                rs.put(url, dbConnect);
            }catch(Exception e){
            }
        }
        return rs;
    }
}
