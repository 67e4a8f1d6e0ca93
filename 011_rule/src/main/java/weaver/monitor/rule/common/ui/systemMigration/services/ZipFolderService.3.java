package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.VersionUtil;

/**
 * Collects source-environment files (database address, nginx conf.d, crontab, version flag, JDK17)
 * into MIGRATION_DIR/<migration_uuid>/ for a migration. Most failures are logged and reported
 * through wsUtil rather than thrown.
 */
public class ZipFolderService {
    /**
     * Has no null check where it is used, so it must be assigned before any failure branch that
     * sends a ws message.
     */
    public MigrationWsUtil wsUtil;

    /**
     * The root path is joined without a separator, so emonitorRootPath is expected to end with
     * one.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath+"migration";

    /**
     * Reuses the uuid kept in MigrationService.migrationMap. A value that is null, shorter than 6
     * characters or contains "null" counts as missing and is read again. The result is always
     * written back to the map.
     */
    private String getMigration_uuid(){
        String migration_uuid ="";

        if (MigrationService.migrationMap == null ){
            migration_uuid =  getMigrationUuid();
            MigrationService.migrationMap = new HashMap<>();
            SystemMigrationLogger.info("getMigrationUuid-->:"+migration_uuid);
            MigrationService.migrationMap.put("migration_uuid",migration_uuid);
            return migration_uuid;
        }
        migration_uuid = MigrationService.migrationMap.get("migration_uuid");
        //如果原来有迁移UUID则返回，没有则读取返回重新写入内存
        if (null==migration_uuid || migration_uuid.length()<6 || migration_uuid.contains("null")){
            migration_uuid=getMigrationUuid();
        }
        SystemMigrationLogger.info("getMigrationUuid-->:"+migration_uuid);
        MigrationService.migrationMap.put("migration_uuid",migration_uuid);
        return migration_uuid;
    }
    private static String jdbc_msg_sql = "select ip,port from connection_db where enable =1";
    /**
     * Looked up once when the class loads, so the Spring context must be ready before this class
     * is first used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    private void crontableAndEcVersionRecord(String migration_uuid){
        //保存环境的crontab定时任务配置
        File file = new File("/etc/crontab");
        if (file.exists()){
            boolean crontabFlag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(),MIGRATION_DIR+File.separator+migration_uuid+File.separator+file.getName());
            SystemMigrationLogger.info("crontab文件打包结果"+crontabFlag);
        }else{
            SystemMigrationLogger.info("找不到crontab这个文件，不进行处理："+file.getAbsolutePath());
        }

        //基线版本高于10.0.2505.01时记录版本信息
        String versionEcNow = new DashBoardService().getVersion();

        if (null!=versionEcNow && versionEcNow.length()>1 && VersionUtil.compareVersion(versionEcNow,"10.0.2505.01")>0){
            SystemMigrationLogger.info("基线版本高于250501，可以进行env收敛配置");
            String sourceIpFilePath = MIGRATION_DIR+File.separator+migration_uuid + File.separator + "envVersionFlag.txt";
            writeStringToFile(versionEcNow,sourceIpFilePath);
        }else{
            SystemMigrationLogger.info("基线版本读取情况:"+versionEcNow);
        }
    }
    private void saveNginxAndDbConfig(String migration_uuid){
        try{
            // Its return value is not checked. Its failures only show up in the log and the ws
            // message.
            packageNginxConfigDir(migration_uuid);
            Map<String,String> map = MigrationService.getIpMsgMap();
            if ( null==map || map.size()<1){
                if (null==map){
                    map = new HashMap<>();
                }
                SystemMigrationLogger.info("获取源环境IP地址失败,从connction_db表中读取ip和端口写入");
                //读取connection_db，获取数据库地址，ip和port
                List<Map<String, Object>> dbList = jdbcTemplate.queryForList("select ip,port from connection_db where enable =1");
                if (null!=dbList && dbList.size()>=1){
                    Map<String,Object> dbMap = dbList.get(0);
                    String ip = dbMap.get("ip").toString();
                    String port = dbMap.get("port").toString();
                    map.put("ip",ip);
                    map.put("port",port);
                }else {
                    SystemMigrationLogger.info("从connction_db表中没有找到有效的ip和端口，直接给出127.0.0.1:3306");
                    map.put("ip","127.0.0.1");
                    map.put("port","3306");
                }
            }
            // The address file is written only when the map holds exactly two entries. Any other
            // count goes to the "multiple database IPs" branch.
            if (map.size()==2){
                String ip = map.get("ip").toString();
                String port = map.get("port").toString();

                String messageDb = ip+":"+port;
                //保存配置信息
                String sourceIpFilePath = MIGRATION_DIR+File.separator+migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
                writeStringToFile(messageDb,sourceIpFilePath);
            }else{
                SystemMigrationLogger.info("获取源环境IP地址失败，源环境有多个数据库IP");
                wsUtil.sendWsMessage("获取源环境IP地址失败，源环境有多个数据库IP,请联系李雷处理", 0);
            }
        } catch (Exception e) {
            // Crontab and version recording below run even when this block fails.
            e.printStackTrace();
            SystemMigrationLogger.info("记录源环境的数据库地址信息失败："+e.toString());
        }
        //保存环境的crontab定时任务配置和版本信息
        crontableAndEcVersionRecord(migration_uuid);
    }

    /**
     * Replaces any existing file. Write errors are logged, not thrown, so callers cannot tell
     * whether the file was written. FileWriter does not create the migration_uuid directory, so it
     * must already exist.
     */
    private static void writeStringToFile(String messageDb, String sourceIpFilePath) {
        if(new File(sourceIpFilePath).exists()){
            new File(sourceIpFilePath).delete();
        }
        try (FileWriter fw = new FileWriter(sourceIpFilePath);
             BufferedWriter bw = new BufferedWriter(fw)) {

            // 将字符串写入文件
            bw.write(messageDb);
            SystemMigrationLogger.info("持久化"+messageDb+"成功");
        } catch (Exception e) {
            // 捕获并处理异常
            e.printStackTrace();
            SystemMigrationLogger.info("持久化"+messageDb+"到"+sourceIpFilePath+"文件失败："+e.toString());
        }
    }

    /**
     * 打包Nginx的conf.d文件夹
     */
    public String packageNginxConfigDir(String migration_uuid){
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        if (null!=mapList && mapList.size()>=1){

            String ip = "";
            // Only the first nginx entry's ip is used.
            for (Map<String, Object> map : mapList){
                ip = map.get("ip").toString();
                break;
            }
            MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
            MachineInfo machineInfo = machineInfoManager.getMachineInfoByIp(ip);
            String machineId = machineInfo.getId();

            List<ServerInfo> infoList =  ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (null!=infoList && infoList.size()>=1){
                ServerInfo serverInfo = infoList.get(0);
                String installPath = serverInfo.getInstallPath();
                if (null!=installPath && installPath.length()>=1){
                    String nginxConfigDir = installPath+File.separator+"conf.d";
                    // Zips conf.d directly only for this fixed machine id. Any other machine goes
                    // through the remote call below.
                    if (("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").equals(machineId)){
                        if (!new File(nginxConfigDir).exists()){
                            SystemMigrationLogger.info("没有找到nginx/conf.d文件夹，无法备份");
                            return "没有找到nginx/conf.d文件夹，无法备份";
                        }
                        // The remote branch writes the same file name, so later steps find it
                        // whichever branch ran.
                        String nginxConfigZipName = MIGRATION_DIR + File.separator+migration_uuid + File.separator+"sourceNnginxConfig.zip";
                        boolean flag = zipForMigration(nginxConfigDir,nginxConfigZipName,nginxConfigDir);
                        if (flag){
                            SystemMigrationLogger.info("nginx/conf.d文件夹打包成功，打包后的文件:"+nginxConfigZipName);
                            return "打包nginx/config.d文件夹完成";
                        }else{
                            SystemMigrationLogger.info("nginx/conf.d文件夹打包失败");
                            wsUtil.sendWsMessage("nginx/conf.d文件夹打包失败", 0);
                            return "打包nginx/config.d文件夹失败";
                        }
                    }else{
                        try {
                            //不在该机器上，调用远程接口打包
                            Map<String,Object> map = new HashMap();
                            map.put("migration_uuid",migration_uuid);
                            map.put("nginxConfigDir",nginxConfigDir);
                            // The two timeouts are 6*3600*1000 = 21,600,000 ms (6 h) and 15*1000 =
                            // 15,000 ms (15 s).
                            String respon = HttpClient.doPostSecurity("packageNginxConfigDir","e-monitor-robot-e10",ip,map,6*3600*1000,15*1000);
                            SystemMigrationLogger.info("打包nginx/config.d文件夹返回值:"+respon);

                            JSONObject jsonObject = JSON.parseObject(respon);
                            String dataPath = jsonObject.getString("data");
                            SystemMigrationLogger.info("打包nginx/config.d文件夹，路径:"+dataPath);
                            if (null==dataPath || dataPath.length()<1){
                                wsUtil.sendWsMessage("打包nginx/config.d文件夹失败,请联系李雷",0);
                                return "fail";
                            }
                            //下载将备份文件下载打包在此机器
                             String nginxConfFile = MIGRATION_DIR + File.separator + migration_uuid + File.separator+"sourceNnginxConfig.zip";
                            // The remote side returns its zip path in "data", and that path is
                            // downloaded to the local file. The second timeout here is 60*1000 =
                            // 60,000 ms.
                            boolean flagBoo = HttpClient.postDownLoadSecurity(ip,dataPath,nginxConfFile,6*3600*1000,60*1000);
                            if (flagBoo){
                                SystemMigrationLogger.info("打包nginx/config.d成功，打包后的文件:"+nginxConfFile);
                                return "success";
                            }else{
                                wsUtil.sendWsMessage("打包nginx/config.d失败,请联系李雷",0);
                                return "fail";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("获取打包nginx/config.d打包路径失败，请联系李雷");
                            return "fail";
                        }
                    }
                }else {
                    SystemMigrationLogger.info("没有找到nginx服务installPath，无法备份nginx/conf.d文件夹");
                    return "没有找到nginx服务installPath，无法备份nginx/con.d文件夹";
                }
            }else{
                SystemMigrationLogger.info("没有找到nginx服务，无法备份nginx/con.d文件夹");
                return "没有找到nginx服务，无法备份nginx/conf.d文件夹";
            }
        }else{
            SystemMigrationLogger.info("没有找到nginx服务，无法备份nginx/conf.d文件夹");
            return "没有找到nginx服务，无法备份nginx/conf.d文件夹";
        }
    }


    /**
     * Returns "success" without packaging anything unless MigrationJDKVersion.jdk17Flag is set.
     */
    public String packageJDK17(String migration_uuid){
        //JDK处理
        try {
            // A failed check is only logged. The flag and map it leaves behind are used as they
            // are.
            MigrationJDKVersion.checkJDKVersion();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理JDK问题失败，"+e.toString());
        }

        //当前版本不是jdk17，直接返回success
        if (!MigrationJDKVersion.jdk17Flag){
            return "success";
        }
        SystemMigrationLogger.info("当前环境是jdk17，最初安装的时候是jdk8,开始打包JDK17");

        Map<String,String> jdk17Map = MigrationJDKVersion.jdk17Map;
        String jdk17Path = "";
        String id ="";
        // Only the first entry of jdk17Map is packaged. If the map is null or empty, id and path
        // stay "" and the method returns "fail".
        if (null!=jdk17Map && jdk17Map.size()>0){
            Set<String> machineIdSet = jdk17Map.keySet();
            for (String machineId : machineIdSet){
                id = machineId;
                jdk17Path = jdk17Map.get(machineId);
                break;
            }
        }

        String ip = MachineInfoManager.getInstance().getMachineInfoById(id).getIp();
        if (id.length()>0 && jdk17Path.length()>0){
            // Same fixed-id split as for nginx: zip locally for that id, otherwise package
            // remotely and download.
            if (("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").equals(id)){
                String jdk17ZipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip";
                boolean flag = zipForMigration(jdk17Path,jdk17ZipName,jdk17Path);
                if (flag){
                    SystemMigrationLogger.info("JDK17打包成功，打包后的文件:"+jdk17ZipName);
                    return "success";
                }else{
                    return "fail";
                }
            }else{
                //不在该机器上，调用远程接口打包
                Map<String,Object> map = new HashMap();
                map.put("migration_uuid",migration_uuid);
                map.put("jdk17Path",jdk17Path);
                String respon = HttpClient.doPostSecurity("packageJDK17","e-monitor-robot-e10",ip,map,6*3600*1000,15*1000);
                SystemMigrationLogger.info("打包jdk17返回值:"+respon);
                JSONObject jsonObject = JSON.parseObject(respon);

                try {
                    // An empty or missing "data" path means the remote packaging gave nothing to
                    // download.
                    String dataPath = jsonObject.getString("data");
                    SystemMigrationLogger.info("获取JDK17打包路径成功，路径:"+dataPath);
                    if (null==dataPath || dataPath.length()<1){
                        return "fail";
                    }
                    //下载将备份文件下载打包在此机器
                    String jdl17ZipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip";
                    boolean flagBoo = HttpClient.postDownLoadSecurity(ip,dataPath,jdl17ZipName,6*3600*1000,60*1000);
                    if (flagBoo){
                        SystemMigrationLogger.info("JDK17打包成功，打包后的文件:"+jdl17ZipName);
                        return "success";
                    }else{
                        return "fail";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("获取JDK17打包路径失败，请联系李雷");
                    return "fail";
                }
            }
        }else{
            return "fail";
        }
    }
}
