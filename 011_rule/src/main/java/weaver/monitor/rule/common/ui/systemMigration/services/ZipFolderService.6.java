package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.ZipUtils;

// Packs and copies nginx, e10 front and standalone Nacos configuration files for a migration.
public class ZipFolderService {



    /**
     * This must be set before standAloneNacosBak reaches a download failure, because the failure
     * message is sent through it.
     */
    public  MigrationWsUtil wsUtil ;



    /**
     * The root path is joined with no separator, so emonitorRootPath is expected to end with one.
     */
    public static  String MIGRATION_DIR = EnvCheck.emonitorRootPath+"migration";


    private static String fileName = MIGRATION_DIR+ File.separator +"uuidFile.txt";



    /**
     * nginx文件备份
     */

    private boolean nginxBakUpXc(String migration_uuid) {
        SystemMigrationLogger.info("nginx文件需要备份");
        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        // The first server whose name is exactly "nginx" or "slb" is used.
        Optional<ServerInfo> nginxOrSlb = around_server.stream().filter(s -> s.getServerName().equals("nginx") || s.getServerName().equals("slb")).findFirst();
        // The e10 front backup runs before the nginx lookup, so it happens even when no nginx is
        // found. Only the nginx pull decides this method's result.
        e10FrontBakUpXc(migration_uuid);
        if (!nginxOrSlb.isPresent() || StringUtils.isEmpty(nginxOrSlb.get().getInstallPath())) {
            showMsg("找不到当前环境的nginx,停止备份nginx");
            return false;
        } else {
            ServerInfo info = nginxOrSlb.get();
            String installPath = info.getInstallPath();
            //从nginx安装路径上一层进行打包压缩
            String workDir = Paths.get(installPath).getParent().toString();
            String ip = info.getMachineInfo().getIp();
            String zipName = info.getIpPortServerName() + ".zip";
            String pathname = MIGRATION_DIR + File.separator + migration_uuid + "/" + zipName;

            // An archive already present under the same name is reused as-is rather than rebuilt.
            if (XcShellUtils.isRemoteFileExist(ip, workDir + "/" + zipName)) {
                showMsg(workDir + "/" + zipName + "已压缩过，这里不重复压缩");
            } else {
                String script = "cd " + workDir + ";zip -r " + zipName + " " + Paths.get(installPath).getFileName().toString();
                showMsg(script + "开始压缩slb");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, workDir + "/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
            showMsg(String.format("拉取slb结果:%s", fromRemote.isSuccess()));
            return fromRemote.isSuccess();
        }

    }
    private boolean bakBuild() {
        try{
            // Only the around-container environment is handled. Any other environment returns
            // false at once.
            if(EnvHelper.isAroundContainer()){
            }else{
                return false;
            }
            showMsg("开始备份容器周边nginx");
            Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName("nginx");
            if(serverMapByName==null){
                showMsg("未查询到容器周边nginx");
                return false;
            }
            String installPath = (String) serverMapByName.get("installPath");
            String machineIdByName = (String) serverMapByName.get("machineId");
            String ip = (String) serverMapByName.get("ip");
            if(StringUtils.isBlank(installPath)){
                showMsg("容器周边nginx安装目录为空");
                return false;
            }
            // The archive name carries the current date as eight digits, so a rerun on the same
            // day finds and reuses the same archive.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String yyyyMMdd = sdf.format(new Date());
            String zipName = "build_for_migration_only_"+yyyyMMdd+".zip";
            String remoteFilePath = installPath +"/"+zipName;
            remoteFilePath = XcUtils.beautyPath(remoteFilePath);
            if (XcShellUtils.isRemoteFileExist(ip, remoteFilePath)) {
                showMsg(remoteFilePath + "已压缩过了，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩"+ip+"容器周边nginx "+"中build,耗时长耐心等待");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            // The zip command's own result is not read, so the archive's existence is checked
            // again before pulling.
            if(!XcShellUtils.isRemoteFileExist(ip,remoteFilePath)){
                showMsg(remoteFilePath+"压缩失败");
                return false;
            }

            // This archive goes to the transfer directory, not to the per-migration uuid
            // directory.
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, remoteFilePath, InstallConstant.TRANSFER_DIR);
            showMsg(String.format("拉取nginx 中build结果:%s", fromRemote.isSuccess()));
            if(fromRemote.isSuccess()){
                //删除远程文件
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "rm -f " + remoteFilePath);
                showMsg("删除临时打包文件"+result.isSuccess());
            }
            return fromRemote.isSuccess();
        }catch (Exception e){
            LogUtil.writeLog("xcMigation","", XcUtils.getExceptionString(e));
            showMsg("备份容器周边nginx build 异常 "+e.getMessage());
        }
        // Any exception is logged and reported, and the method returns false.
        return false;

    }

    private boolean e10FrontBakUpXc(String migration_uuid) {
        showMsg("开始备份nginx");
        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        Optional<ServerInfo> e10Front = around_server.stream().filter(s -> s.getServerName().equals("e10-front")).findFirst();
        if (!e10Front.isPresent() || StringUtils.isEmpty(e10Front.get().getInstallPath())) {
            showMsg("找不到当前环境的e10Front,停止备份e10Front");
            // Fallback when there is no e10-front: the build folder of nginx or slb is packed
            // instead.
            Optional<ServerInfo> nginxOrSlb = around_server.stream().filter(s -> s.getServerName().equals("nginx") || s.getServerName().equals("slb")).findFirst();
            if (!nginxOrSlb.isPresent()) {
                showMsg("找不到当前环境的nginx");
                return false;
            }
            e10Front = nginxOrSlb;
            ServerInfo info = e10Front.get();
            String installPath = info.getInstallPath();
            String ip = info.getMachineInfo().getIp();
            // The fixed name means this archive is stored as build.zip in the migration uuid
            // directory.
            String zipName = "build.zip";
            if (XcShellUtils.isRemoteFileExist(ip, installPath + "/" + zipName)) {
                showMsg(installPath + "/" + zipName + "已压缩过了，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩nginx 中build");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, installPath + "/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
            showMsg(String.format("拉取nginx 中build结果:%s", fromRemote.isSuccess()));
            return fromRemote.isSuccess();
        } else {
            ServerInfo info = e10Front.get();
            String installPath = info.getInstallPath();
            String ip = info.getMachineInfo().getIp();
            String zipName = info.getIpPortServerName() + ".zip";
            // With e10-front present, the archive is built inside installPath/nginx and named
            // after the server's IP, port and name.
            if (XcShellUtils.isRemoteFileExist(ip, installPath + "/nginx/" + zipName)) {
                showMsg(installPath + "/nginx/" + zipName + "已压缩过，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/nginx/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩front");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, installPath + "/nginx/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
            showMsg(String.format("拉取e10Front结果:%s", fromRemote.isSuccess()));
            return fromRemote.isSuccess();
        }
    }


    //单体环境备份nacos文件
    public boolean standAloneNacosBak(String migration_uuid,ServerInfo serverInfo,String nacosDataDir) {
        // The target directory is created before any branch, even the leveldb one, so later
        // unpacking and copies have a destination.
        if (!new File(nacosDataDir).exists()) {
            new File(nacosDataDir).mkdirs();
        }
        // Leveldb services return true without copying anything.
        if(serverInfo.getServerName().contains("weaver-im-leveldb")){
            SystemMigrationLogger.info("单体leveledb不需要处理文件");
            return true;
        }
        SystemMigrationLogger.info("nacosDataDir-单体环境备份nacos文件-->"+nacosDataDir);
        // This is the config-center directory under webapps/ROOT/WEB-INF/classes/weaver/config of
        // the service's install path.
        String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
        // Any machine id other than this fixed one takes the remote branch, where the agent at
        // that machine's IP packs and serves the files over HTTP. The fixed id takes the local
        // branch, which reads the install path straight from this host's disk.
        if(!serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            //这里会联系代理节点打包文件
            if(serverInfo.getServerName().contains("intunifyauth-backserver")){
                String appliacationProperties = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
                String destAppliacationProperties = nacosDataDir + File.separator + "application.properties";
                // The two timeouts are 6 * 60 * 60 * 1000 = 21,600,000 ms (6 h) and 60,000 ms (1
                // min).
                boolean flagBoo = HttpClient.postDownLoadSecurity(serverInfo.getMachineInfo().getIp(), appliacationProperties, destAppliacationProperties, 6 * 60 * 60 * 1000, 60000);
                SystemMigrationLogger.info("下载代理节点改文件:"+appliacationProperties+"//是否成功:"+flagBoo+"//newFIle(exis):"+new File(destAppliacationProperties).exists());
                if(!flagBoo){
                    wsUtil.sendWsMessage("单体环境下载intunifyauth-backserver服务nacos文件application.properties异常，请联系管理员处理",0);
                }
                return flagBoo;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("sourceNacosPath", sourceNacosPath);
            map.put("installPath", serverInfo.getInstallPath());
            map.put("migration_uuid", migration_uuid);
            map.put("servername",serverInfo.getServerName());
            SystemMigrationLogger.info("入参servername:"+map.get("servername"));
            // The agent is asked to pack sourceNacosPath for this service. Its JSON reply carries
            // the remote archive path in "data".
            String respon = HttpClient.doPostSecurity("migrationStandAloneNacos", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15000);
            SystemMigrationLogger.info("打包单体环境nacos配置文件代理节点返回值:"+respon);
            try{
                // A null response or a missing "data" field throws here. The catch below turns
                // that into false.
                String downloadNacosPath = JSON.parseObject(respon).get("data").toString();
                SystemMigrationLogger.info("downloadNacosPath:"+downloadNacosPath);
                // Only a returned path containing "nacosData" is downloaded. Any other value, or
                // an empty directory after unpacking, falls through to the final return false.
                if(downloadNacosPath.contains("nacosData")){
                    // The archive is saved beside the target directory, so /x/nacos becomes
                    // /x/nacos.zip.
                    String filepath = nacosDataDir + ".zip";
                    SystemMigrationLogger.info("开始下载fileName文件:" + downloadNacosPath+"///:"+serverInfo.getMachineInfo().getId());
                    boolean flagBoo = HttpClient.postDownLoadSecurity(serverInfo.getMachineInfo().getIp(), downloadNacosPath, filepath, 6 * 60 * 60 * 1000, 60000);
                    if(!flagBoo){
                        wsUtil.sendWsMessage("单体环境下载服务nacos文件异常，请联系管理员处理",0);
                    }
                    SystemMigrationLogger.info("下载nacos文件:"+flagBoo);
                    if(flagBoo && new File(filepath).exists() && new File(filepath).isFile()){
                        SystemMigrationLogger.info("开始解压文件:"+filepath);
                        ZipUtils.unpack(new File(filepath),new File(nacosDataDir));
                        //第一层的目录不要，这个应该是一个config-center目录 ，这个自己转移文件
                        if(null!= new File(nacosDataDir).listFiles() && new File(nacosDataDir).listFiles().length>0){
                            File configCenterDir = new File(nacosDataDir+File.separator+"config-center");
                            if(null!=configCenterDir && configCenterDir.exists() && configCenterDir.isDirectory() && configCenterDir.listFiles().length>0){
                                for(File fi :configCenterDir.listFiles()){
                                    String fileName = fi.getName();
                                    String sourceFilePath = fi.getAbsolutePath();
                                    String destFilePath = nacosDataDir+File.separator+fileName;
                                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                                    if (!copyFlag) {
                                        SystemMigrationLogger.info("nacos文件拷贝失败:" + fi.getAbsolutePath());
                                        // An early return here leaves the files already moved in
                                        // nacosDataDir and the rest still inside config-center.
                                        return false;
                                    }
                                    //把文件删除
                                    fi.delete();
                                }
                                //最后删除目录
                                new File(nacosDataDir+File.separator+"config-center").delete();
                                return true;
                            }
                            return true;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("调用代理节点打包，解析返回信息报错");
                return false;
            }
        }else{
            //判断是intunifyauth-backserver 还是 正常拷贝
            if(serverInfo.getServerName().contains("intunifyauth-backserver")){
                //拷贝到nacos文件目录即可
                String appliacationProperties = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
                String destAppliacationProperties = nacosDataDir + File.separator + "application.properties";
                boolean copyFlag = FileUtil.copyFileUsingFileChannels(appliacationProperties, destAppliacationProperties);
                if (!copyFlag) {
                    SystemMigrationLogger.info(serverInfo.getServerName()+"--->nacos文件打包失败:" + appliacationProperties);
                    return false;
                }
                return true;
            }else{
                // 获取源文件目录
                File sourceNacosFileDir = new File(sourceNacosPath);
                // Local branch: a missing source directory or one with no entries fails the
                // backup.
                if (!sourceNacosFileDir.exists()) {
                    SystemMigrationLogger.info("单体环境备份nacos失败，改路径不存在:" + sourceNacosPath);
                    return false;
                }
                File[] sourceNacosFiles = sourceNacosFileDir.listFiles();
                if (null == sourceNacosFiles || sourceNacosFiles.length < 1) {
                    SystemMigrationLogger.info("单体环境备份nacos失败，下面没有文件:" + sourceNacosPath);
                    return false;
                }
                //取文件拷贝到目标位置
                for (File fi : sourceNacosFiles) {
                    String fileName = fi.getName();
                    String sourceFilePath = fi.getAbsolutePath();
                    String destFilePath = nacosDataDir + File.separator + fileName;
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                    if (!copyFlag) {
                        SystemMigrationLogger.info("nacos文件打包失败:" + fi.getAbsolutePath());
                    }
                }
                return true;
            }
        }
        return false;
    }

}
