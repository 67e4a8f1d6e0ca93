package weaver.monitor.robot.server.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Element;

import oshi.SystemInfo;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.helper.WeaverImHelper;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.split.SplitCommonHelper;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.DiskUtil;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.ImUtil;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.TomcatScriptUpdater;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.util.WindowsHandleUtil;
import weaver.monitor.robot.core.util.ZipUtils;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.action.EnvCheckService;
import weaver.monitor.robot.server.action.FileAccessHelper;
import weaver.monitor.robot.server.action.FilePermissionHelper;
import weaver.monitor.robot.server.action.OtherJavaProcessMonitorService;
import weaver.monitor.robot.server.action.jstack.JStackBatchParser;
import weaver.monitor.robot.server.constant.ConstantServerCmd;
import weaver.monitor.robot.server.entity.FileAccessCheckResponse;
import weaver.monitor.robot.server.entity.FilePermissionInfoVO;
import weaver.monitor.robot.server.system.cmd.CommandStatisticsService;
import weaver.monitor.robot.server.util.JarUtils;
import weaver.monitor.robot.server.util.LargeDirectoryFinder;
import weaver.monitor.robot.server.util.LargeSizeFinder;
import weaver.monitor.robot.server.util.LinuxOP;
import weaver.monitor.robot.server.util.MessageLogReader;
import weaver.monitor.robot.server.util.MigrationUtil;
import weaver.monitor.robot.server.util.MonitorConfigUtils;
import weaver.monitor.robot.server.util.NginxLogArchiver;
import weaver.monitor.robot.server.util.PortUtil;
import weaver.monitor.robot.server.util.XmlUtil;

public class ControllerServer implements PluginController {
    private static final String E10_SERVICE_NAME = "E10";
    private static final String E10_RUNTIME_DIR = "runtime";
    private static final String LINUX_ZIP_EXTRA_SKIP_CODES_KEY = "linuxZipExtraSkipCodes";
    private static final int[] DEFAULT_LINUX_ZIP_SKIP_CODES = {0, 1, 12};
    private static final List<String> WINDOWS_TOMCAT_REPLACE_DIRS = Arrays.asList(
            "bin",
            "conf",
            "work",
            "lib");
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
            "JvmMx",
            "JvmMs",
            "CATALINA_BASE",
            "CATALINA_HOME",
            "JAVA_HOME",
            "JvmArgs");
    private static final List<String> WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS = Arrays.asList(
            "Description",
            "Install",
            "Classpath",
            "StartMode",
            "StopMode",
            "StartPath",
            "StopPath",
            "StartClass",
            "StopClass",
            "StartParams",
            "StopParams",
            "StopTimeout"
    );
    private static final String WINDOWS_TOMCAT_TEMPLATE_PORT = "85";
    private static final String WINDOWS_TOMCAT_LEGACY_TEMPLATE_PORT = "6666";

    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    private final HelperRobot helperRobot = HelperRobot.getInstance();
    private static final String FILE_PATH = "/tmp/arthasfile/";
    private static final Logger logger = LogManager.getLogger(ControllerServer.class.getName());
    public static final String NGINX_CONFIG_TEST_CMD = "./nginx -t";
    public static final String NGINX_RELOAD_CMD = "./nginx -s reload";
    private static final DateTimeFormatter paramsTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter logTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final String ECOLOGY_BACKUP_TEMP_DIR_PREFIX = "ecology_backup_temp_";
    private static final int ECOLOGY_BACKUP_TEMP_ID_MIN_LEN = 32;

@Override
    public Map<String, Object> execute(Object req) {
        JSONObject param = (JSONObject) req;
        String action = param.getString("action");
        try{
            action = AESCoder.decrypt(action, getSalt());
        }catch (Exception e){
            logger.error("AESCoder.decrypt action error ", e);
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg","decrypt action error");
            return result;
        }
        if(UtilString.isEmpty(action)){
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg","Please set the action parameter");
            return result;
        }

        ActionServer as = ActionServer.getInstance();

        if(ConstantServerCmd.CPU.getName().equalsIgnoreCase(action)){
            return as.getCpu();
        }
        /**
         * 内存信息
         */
        else if(ConstantServerCmd.MEM.getName().equalsIgnoreCase(action)){
            Map<String, Object> result = new HashMap<>();
            result = as.getMem();
            return result;
        }
        /**
         * IO信息
         */
        else if(ConstantServerCmd.IO.getName().equalsIgnoreCase(action)){
            return as.getIOInfo();
        }
        /**
         * 登录用户信息
         */
        else if(ConstantServerCmd.USER.getName().equalsIgnoreCase(action)){
            return as.getLoginUsers();
        }
        /**
         * 端口占用情况
         */
        else if(ConstantServerCmd.PORT.getName().equalsIgnoreCase(action)){
            return as.getUsePorts();
        }
        /**
         * 线程信息
         */
        else if(ConstantServerCmd.THREAD.getName().equalsIgnoreCase(action)){
            return as.getThreads();
        }
        /**
         * 网络信息
         */
        else if(ConstantServerCmd.NET.getName().equalsIgnoreCase(action)){
            return as.getNetInfo();
        }
        else if(ConstantServerCmd.LOADAVG.getName().equalsIgnoreCase(action)){
            return as.getLoadAvg();
        }
        /**
         * 时间信息
         */
        else if(ConstantServerCmd.TIME.getName().equalsIgnoreCase(action)){
            return as.getTime();
        }
        else if("changeJstackOpen".equals(action)){
        	String jstackOpen = param.getString("jstackOpen");
        	logger.info("changeJstackOpen jstackOpen=" + jstackOpen);
        	try{
        		jstackOpen = AESCoder.decrypt(jstackOpen, getSalt());
        	}catch (Exception e){

			}
        	UtilProperties.getInstance().setProperty("jstackOpen", jstackOpen);
        	UtilProperties.saveProp();
        	Map<String, Object> data = new HashMap<>();
        	data.put("isOpen", UtilProperties.getInstance().get("jstackOpen"));
        	data.put("succeed", true);

        	return data;
		}
        /**
         * 磁盘信息
         */
        else if(ConstantServerCmd.DISK.getName().equals(action)){
            return as.getDiskSpace();
        }else if("UNZIP".equals(action)){
            String srcPath = param.getString("srcPath");
            String dest = param.getString("dest");

            try{
                srcPath = AESCoder.decrypt(srcPath, getSalt());
                dest = AESCoder.decrypt(dest, getSalt());
                UtilZip.unzip(srcPath, dest);
                //授予解压后文件以及更目录权限
                chmod(dest);
                return buildResult(1, null, null);
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);

            }
        }else if("UNZIP2PATH".equals(action)){
            String source = param.getString("source");
            String dest = param.getString("dest");

            try{
                source = AESCoder.decrypt(source, getSalt());
                dest = AESCoder.decrypt(dest, getSalt());
                UtilZip.unzipFileNatively(new File(source), new File(dest) );
                //授予解压后文件以及更目录权限
                chmod(dest);

                return buildResult(1, null, null);
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);

            }
        }else if("FREE_MACHINE_MEM".equals(action)){
            Long machineFreeMem = LinuxOP.getMachineFreeMem();
            return buildResult(1, "", machineFreeMem);
        }else if("CLEAR_LIBREOFFICE_SERVER".equals(action)){
            try {
                boolean success = shLibreofficeClear();
                if(success){
                    return buildResult(1, "", true);
                }else{
                    return buildResult(0, "error", false);
                }
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), false);
            }
        }else if("CLEAR_AROUND_SERVER".equals(action)){
            String paths = param.getString("paths");
            String physicallyDelete = param.getString("physicallyDelete");
            try{
                paths = AESCoder.decrypt(paths, getSalt());
                physicallyDelete = AESCoder.decrypt(physicallyDelete, getSalt());
                String[] pathArr = paths.split(",");
                for(int i=0;i<pathArr.length;i++){
                    String path = pathArr[i];
                    if(path.endsWith("redis")) {
                        // 清理同级目录下所有redis相关目录
                        File file = new File(path);
                        File parentFile = file.getParentFile();
                        File[] files = parentFile.listFiles();
                        if (files == null || files.length == 0) {
                            continue;
                        }
                        for (File redisFile : files) {
                            if (redisFile.getName().contains("redis")) {

                                shClear(redisFile.getPath(), physicallyDelete);
                            }
                        }
                    }else{
                        shClear(pathArr[i], physicallyDelete);
                    }
                }
                return buildResult(1, "", true);
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), false);
            }
        } else if ("CLEAR_E10_SERVER".equals(action)) {
            String paths = param.getString("paths");
            String physicallyDelete = param.getString("physicallyDelete");
            try {
                paths = AESCoder.decrypt(paths, getSalt());
                physicallyDelete = AESCoder.decrypt(physicallyDelete, getSalt());
                String[] pathArr = paths.split(",");
                for (int i = 0; i < pathArr.length; i++) {
                    shE10Clear(pathArr[i], physicallyDelete);
                }
                return buildResult(1, "", true);
            } catch (Exception e) {
                e.printStackTrace();
                return buildResult(0, e.getMessage(), false);
            }
        }else if("DELETE_JAR_WAR".equals(action)){
            String destDir = param.getString("destDir");
            boolean success = false;
            try{
                destDir = AESCoder.decrypt(destDir, getSalt());
                success  = LinuxOP.deleteJarWar(destDir);
            }catch (Exception e){
                e.printStackTrace();
            }
            return buildResult(1, "", success);
        }else if("ADD_CONFIG".equals(action)){
            String catalinaPath = param.getString("catalinaPath");
            String value = param.getString("value");
            String type = param.getString("type");
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
                value = AESCoder.decrypt(value, getSalt());
                type = AESCoder.decrypt(type, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            if(type.equals("checkFileExist")){
                if(!new File(catalinaPath).exists()){
                    return buildResult(0, "文件不存在", false);
                }else{
                    return buildResult(1, "文件存在", true);
                }
            }
            if(type.equals("addConfig")){
                boolean flag = MigrationUtil.addConfig(catalinaPath, value);
                return buildResult(1, "替换操作结束是否成功:" + flag, flag);
            }
        }else if("UPDATE_CONFIG".equals(action)){
            String catalinaPath = param.getString("catalinaPath");
            String value = param.getString("value");
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
                value = AESCoder.decrypt(value, getSalt());

            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            boolean flag = MigrationUtil.updateConfig(catalinaPath, value);
            return buildResult(1, "替换操作结束是否成功:" + flag, flag);
        }else if("DELETE_CONFIG".equals(action)){
            String catalinaPath = param.getString("catalinaPath");
            String value = param.getString("value");
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
                value = AESCoder.decrypt(value, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            boolean flag = MigrationUtil.deleteConfig(catalinaPath, value);
            return buildResult(1, "替换操作结束是否成功:" + flag, flag);
        }else if("UPDATE_CONFIG_TOMCAT".equals(action)){
            String catalinaPath = param.getString("catalinaPath");
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());

            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            boolean flag = MigrationUtil.updateConfigForTomcat(catalinaPath);
            return buildResult(1, "替换操作结束是否成功:" + flag, flag);
        }else if("NGINX_HOTFIX".equals(action)){
            String catalinaPath = param.getString("weappPath");
            String isStandAlone = param.getString("isStandAlone");
            try{
                isStandAlone = AESCoder.decrypt(isStandAlone, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());

            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            boolean flag = MigrationUtil.nginxFixweapp(catalinaPath, isStandAlone);
            return buildResult(1, "替换操作结束是否成功:" + flag, flag);
        }else if("GET_NGINX_CONFIG".equals(action)){
            String catalinaPath = param.getString("catalinaPath");
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());

            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            String nginxConfig = MigrationUtil.getNginxConfig(catalinaPath);
            return buildResult(1, "替换操作结束是否成功:" + nginxConfig, nginxConfig);
        }else if("GET_CONFIG_VALUE".equals(action)){
            String catalinaPath = param.getString("catalinaPath");
            String value = param.getString("value");
            try{
                catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
                value = AESCoder.decrypt(value, getSalt());
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            return buildResult(1, "替换操作结束是否成功:" , MigrationUtil.getConfigValue(catalinaPath, value));
        }else if("NETTY_SEND".equals(action)){
            String sourcePath = param.getString("sourcePath");
            String destPath = param.getString("destPath");
            String overTimeStr = param.getString("overTime");
            long overTime = -1;
            int state = 0;
            try{
                sourcePath = AESCoder.decrypt(sourcePath, getSalt());
                destPath = AESCoder.decrypt(destPath, getSalt());
                overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
                boolean success = SendMsgProcessor.getInstance().sendFileToServer(sourcePath, destPath, overTime);
                if(success){
                    state = 1;
                }
            }catch (Exception e){
                e.printStackTrace();
                return buildResult(0, e.getMessage(), null);
            }
            return buildResult(state, null, null);

        }else if("EXEC_SCRIPT_PRECHECK".equals(action)){
        	String shellPath = param.getString("shellPath");
        	String execPath = param.getString("execPath");
        	String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
			String targetPage = param.getString("targetPage");
			String dataType = param.getString("dataType");
			String javaHome = param.getString("javaHome");
             String targetPath = param.getString("targetPage");

			long overTime = -1;
        	try{
	        	shellPath = AESCoder.decrypt(shellPath, getSalt());
	        	execPath = AESCoder.decrypt(execPath, getSalt());
	        	overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
                 targetPath = AESCoder.decrypt(targetPath, getSalt());
                 javaHome = AESCoder.decrypt(javaHome, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
			}catch (Exception e){
    			e.printStackTrace();
    		}
             List<Map<String, String>> listMap = MigrationUtil.parseInstallConf();

            String response = "";
             if (null == listMap || listMap.size() <= 0) {
                 return buildResult(1, "", true);
             }
             for (int i = 0; i < listMap.size(); i++) {
                 Map<String, String> map = listMap.get(i);
                 String serverName = map.get("serverName");
                 String serverPort = map.get("serverPort");
                 if (serverName == null || serverName.length() <= 0 || serverPort == null || serverPort.length() <= 0) {
                     continue;
                 }
                 MigrationUtil.buidConfigForCheckEnv(targetPath,serverName,serverPort,"",javaHome);
                  File director = StringUtil.hasText(execPath)?new File(execPath):null;
                 response = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark,targetPage,dataType);
                 JSONObject resObj = JSON.parseObject(response);
                 if (resObj.get("status").toString().equals("true")) {
                     return buildResult(1, "", true);
                 }
                 String data = resObj.getString("data");
                 boolean success = checkResp(data, targetPage, dataType);
                 if(!success) {
                     return buildResult(0, "", false);
                 }
             }

             return buildResult(1, "", true);

        }else if("MigrationRenameFile".equals(action)){
             String installPath = param.getString("installPath");
             String dataStr = param.getString("dataStr");
             try{
                 installPath = AESCoder.decrypt(installPath, getSalt());
                 dataStr = AESCoder.decrypt(dataStr, getSalt());
             }catch (Exception e){
                 e.printStackTrace();
             }
         File source = new File(installPath);
         try {
             if (source.exists() && source.isDirectory()) {
                 File newDir = new File(source.getParent() + File.separator + "bak_" + dataStr + "_" + source.getName());
                 source.renameTo(newDir);
                 return buildResult(1, "","OK");
             }
         }catch (Exception e){
             e.printStackTrace();
             logger.error("节点迁移功能重命名源节点文件夹抛出异常MigrationRenameFile:"+e);
         }
         return buildResult(0, "","failed");
         }else if("MODIFY_SERVER".equals(action)){
            String installPath = param.getString("installPath");
            String sourceIp = param.getString("sourceIp");
            String jdkPath = param.getString("jdkPath");
            String targetIp = param.getString("targetIp");
            String sourceInstallPath = param.getString("sourceInstallPath");
         try{
            installPath = AESCoder.decrypt(installPath, getSalt());
            sourceIp = AESCoder.decrypt(sourceIp, getSalt());
            targetIp = AESCoder.decrypt(targetIp, getSalt());
            jdkPath = AESCoder.decrypt(jdkPath, getSalt());
            sourceInstallPath = AESCoder.decrypt(sourceInstallPath, getSalt());

         }catch (Exception e){
            e.printStackTrace();
            }
         logger.info("installPath:"+installPath+"//sourceIp:"+sourceIp+"//targetIp:"+targetIp+"//sourceInstallPath:"+sourceInstallPath);
         boolean flag = MigrationUtil.modifyServerCatalinaSh(installPath,sourceIp,targetIp,sourceInstallPath,jdkPath);
         if(flag) {
             return buildResult(1, "","OK");
         }
         return buildResult(0, "","failed");

        }else if("EXEC_SCRIPT".equals(action)){
        	String shellPath = param.getString("shellPath");
        	String execPath = param.getString("execPath");
        	String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
            String serverName = param.getString("serverName");
            String installPath = param.getString("installPath");
            String port  = param.getString("port");
            String targetPage = param.getString("targetPage");
        	String dataType = param.getString("dataType");
			long overTime = -1;
        	try{
	        	shellPath = AESCoder.decrypt(StringUtil.null2String(shellPath), getSalt());
	        	execPath = AESCoder.decrypt(StringUtil.null2String(execPath), getSalt());
	        	overTime = Long.parseLong(AESCoder.decrypt(StringUtil.null2String(overTimeStr), getSalt()));
				mark = AESCoder.decrypt(StringUtil.null2String(mark), getSalt());
                serverName = AESCoder.decrypt(StringUtil.null2String(serverName), getSalt());
                port = AESCoder.decrypt(StringUtil.null2String(port), getSalt());
                installPath = AESCoder.decrypt(StringUtil.null2String(installPath), getSalt());
				targetPage = AESCoder.decrypt(StringUtil.null2String(targetPage), getSalt());
				dataType = AESCoder.decrypt(StringUtil.null2String(dataType), getSalt());
            }catch (Exception e){
    			e.printStackTrace();
    		}
            //删除安装目录下旧的预迁移备份包
            File dir = new File(installPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] fils = dir.listFiles();
                if (null != fils) {
                    for (File file : fils) {
                        if (file.getName().endsWith("-PreMigrate.tar.gz") && file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
            if (null != serverName && serverName.length() > 0) {
                if (serverName.contains("weaver-gateway")) {
                    String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-gateway_" + port + ".service";
                    String newServicePath = installPath + File.separator + "weaver-gateway_" + port + ".service";
                    boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
                    logger.info("打包" + newServicePath + ":" + newFlag);
                }
                if (serverName.contains("weaver-open-gateway")) {
                    String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-open-gateway_" + port + ".service";
                    String newServicePath = installPath + File.separator + "weaver-open-gateway_" + port + ".service";
                    boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
                    logger.info("打包" + newServicePath + ":" + newFlag);
                }
            }

        	File director = StringUtil.hasText(execPath)?new File(execPath):null;
            String dataMsg = null;
            try{
                logger.info("开始调用张三打包接口execPath:" + execPath + "//shellPath:" + shellPath);
                dataMsg = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);
            }catch (Exception e){
                e.printStackTrace();
                logger.info("服务节点复制张三打包接口返回值:" + dataMsg);
            }
            return buildResult(1, "", dataMsg);
        }else if("EXEC_SCRIPT_INSTALL".equals(action)){
            String shellPath = param.getString("shellPath");
            String execPath = param.getString("execPath");
            String overTimeStr = param.getString("overTime");
            String mark = param.getString("mark");
            String serverName = param.getString("serverName");
            String targetPath = param.getString("targetPath");
            String targetPort = param.getString("targetPort");
            String targetPage = param.getString("targetPage");
            String dataType = param.getString("dataType");
            //增加gateway相关参数
            String lastIp = param.getString("lastIp");
            String newIp = param.getString("newIp");
            String lastPort = param.getString("lastPort");
            String lastPath = param.getString("lastPath");

            long overTime = -1;
            try{
                shellPath = AESCoder.decrypt(shellPath, getSalt());
                execPath = AESCoder.decrypt(execPath, getSalt());
                overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
                mark = AESCoder.decrypt(mark, getSalt());
                serverName = AESCoder.decrypt(serverName, getSalt());
                targetPath = AESCoder.decrypt(targetPath, getSalt());
                targetPort = AESCoder.decrypt(targetPort, getSalt());
                targetPage = AESCoder.decrypt(targetPage, getSalt());
                dataType = AESCoder.decrypt(dataType, getSalt());
                lastIp = AESCoder.decrypt(lastIp, getSalt());
                newIp = AESCoder.decrypt(newIp, getSalt());
                lastPort = AESCoder.decrypt(lastPort, getSalt());
                lastPath = AESCoder.decrypt(lastPath, getSalt());

            }catch (Exception e){
                e.printStackTrace();
            }
            if (null == shellPath || shellPath.length() < 1 ||
                    null == serverName || serverName.length() < 1 ||
                    null == targetPath || targetPath.length() < 1 ||
                    null == targetPath || targetPath.length() < 1
                    ) {
                logger.info("入参为空，请检查入参");
                return buildResult(0, "", "入参为空，请检查入参");
            }
            if (null == targetPort || targetPort.length() < 1 ||
                    null == lastIp || lastIp.length() < 1 ||
                    null == newIp || newIp.length() < 1 ||
                    null == lastPort || lastPort.length() < 1
                    ) {
                logger.info("入参为空，请检查入参");
                return buildResult(0, "", "入参为空，请检查入参");
            }
            String installPath = "";
            if (targetPath.endsWith(File.separator)) {
                installPath = targetPath + serverName;
            } else {
                installPath = targetPath + File.separator + serverName;
            }

            File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
            String shellExecuteStr = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);

            logger.info("解压文件返回值shellExecuteStr:" + shellExecuteStr);
            if (serverName.contains("weaver-gateway")) {
                File[] files = new File(installPath).listFiles();
                for (File fi : files) {
                    if (fi.isFile() && fi.getName().contains("weaver-gateway_")) {
                        String newServicePath = "/usr/lib/systemd/system" + File.separator + "weaver-gateway_" + targetPort + ".service";
                        boolean newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), newServicePath);
                        logger.info("复制" + newServicePath + ":" + newFlag);
                    }
                }
                logger.info("修改gateway相关配置:" + MigrationUtil.handlerGateWay(serverName, lastPort, targetPort, lastIp, newIp, lastPath, installPath));
            }
            if (serverName.contains("weaver-open-gateway")) {
                File[] files = new File(installPath).listFiles();
                for (File fi : files) {
                    if (fi.isFile() && fi.getName().contains("weaver-open-gateway_")) {
                        String newServicePath = "/usr/lib/systemd/system" + File.separator + "weaver-open-gateway_" + targetPort + ".service";
                        boolean newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), newServicePath);
                        logger.info("复制" + newServicePath + ":" + newFlag);
                    }
                }
                logger.info("修改gateway相关配置:" + MigrationUtil.handlerGateWay(serverName, lastPort, targetPort, lastIp, newIp, lastPath, installPath));
            }


            return buildResult(1, "", shellExecuteStr);
        }else if("EXEC_SCRIPT_PUSH_MSG".equals(action)){
        	String shellPath = param.getString("shellPath");
        	String execPath = param.getString("execPath");
        	String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
        	String targetPage = param.getString("targetPage");
        	String dataType = param.getString("dataType");
			long overTime = -1;
        	try{
	        	shellPath = AESCoder.decrypt(shellPath, getSalt());
	        	execPath = AESCoder.decrypt(execPath, getSalt());
	        	overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
			}catch (Exception e){
    			e.printStackTrace();
    		}
        	File director = StringUtil.hasText(execPath)?new File(execPath):null;
        	return buildResult(1, "",UtilShell.getInstance().executeScriptPushMsg(shellPath, director, "\\n", overTime,mark,targetPage,dataType));
		}else if("getRandomFreePort".equals(action)){
        	String start = param.getString("start");
        	String end = param.getString("end");
        	
        	try{
        		start = AESCoder.decrypt(start, getSalt());
        		end = AESCoder.decrypt(end, getSalt());
        	}catch (Exception e){
    			e.printStackTrace();
    		}
        	return buildResult(1, "", PortUtil.getRandomFreePort(Integer.parseInt(start), Integer.parseInt(end)));
		}else if("CHECK".equals(action)){
        	return buildResult(1, "", "OK");
		}else if("ENV_CHECK".equals(action)){
			return buildResult(1, "", new EnvCheckService().check());
		}else if ("GET_JAVAHOME".equals(action)) {
			return buildResult(1, "", System.getProperties().getProperty("java.home"));
		}else if("EXEC_SCRIPT_JAVA".equals(action)){
        	String shellPath = param.getString("shellPath");
        	String execPath = param.getString("execPath");
        	String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
        	String targetPage = param.getString("targetPage");
        	String dataType = param.getString("dataType");
			long overTime = -1;
        	try{
	        	shellPath = AESCoder.decrypt(shellPath, getSalt());
	        	execPath = AESCoder.decrypt(execPath, getSalt());
	        	overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
			}catch (Exception e){
    			e.printStackTrace();
    		}
        	File director = StringUtil.hasText(execPath)?new File(execPath):null;
        	XcShellResult ret = UtilShell.getInstance().executeScriptJavaWithResult(shellPath, director);
        	logger.info("EXEC_SCRIPT_JAVA---{}---{}", shellPath, ret.toString());
        	return buildResult(ret.isSuccess()? 1: 0, "", ret.getResult());
		}else if("EXEC_SCRIPT_NORMAL".equals(action)){
			String shellPath = param.getString("shellPath");
			String execPath = param.getString("execPath");
			String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
			String targetPage = param.getString("targetPage");
			String dataType = param.getString("dataType");
			String writeLog = param.getString("writeLog");  //是否写日志
			long overTime = -1;
			try{
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
				if(StringUtils.isNotBlank(writeLog)){
					writeLog = AESCoder.decrypt(writeLog, getSalt());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			File director = StringUtil.hasText(execPath)?new File(execPath):null;
			if("1".equals(writeLog)){
				LogUtil.writeLog("EXEC_SCRIPT_NORMAL", "开始执行命令：" + shellPath+",director="+director);
			}
			String result = UtilShell.getInstance().executeScriptNormal(shellPath, director, "\\n", overTime,mark,targetPage,dataType);
			if("1".equals(writeLog)){
				LogUtil.writeLog("EXEC_SCRIPT_NORMAL", shellPath+" 执行结果："+result);
			}
			return buildResult(1, "", result);
		}else if("EXEC_BAT".equals(action)){
			String shellPath = param.getString("shellPath");
			String execPath = param.getString("execPath");
			String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
			String hasResponse = param.getString("hasResponse");
			long overTime = -1;
			try{
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				if(StringUtils.isNotBlank(hasResponse)){
					hasResponse = AESCoder.decrypt(hasResponse, getSalt());
				}
				LogUtil.writeLog("EXEC_BAT", "开始执行命令：" + shellPath+",execPath:"+execPath);
				String result = "";
				if("1".equals(hasResponse)) {
					result = UtilShell.getInstance().doWindowsBatHasResponse(shellPath, overTime, mark, execPath);
				}else{
					result = UtilShell.getInstance().doWindowsBat(shellPath, overTime, mark, execPath);
				}
				LogUtil.writeLog("EXEC_BAT", shellPath+"执行结果："+result);
				return buildResult(1, "", result);
			}catch (Exception e){
				LogUtil.writeErrorLog("EXEC_BAT","EXEC_BAT发生异常,原因：",e);
				return buildResult(0, "EXEC_BAT发生异常", "");
			}

		}else if("EXEC_BAT_IM".equals(action)){
			String shellPath = param.getString("shellPath");
			String overTimeStr = param.getString("overTime");
			long overTime = 60000L;
			try{
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				String result = UtilShell.getInstance().doWindowsBat(shellPath,overTime);
				return buildResult(1, "", result);
			}catch (Exception e){
				LogUtil.writeErrorLog("EXEC_BAT_IM","EXEC_BAT_IM发生异常,原因：",e);
				return buildResult(0, "EXEC_BAT_IM发生异常", "");
			}

		}else if("EXEC_BAT_SILENCE".equals(action)){
			String shellPath = param.getString("shellPath");
			try{
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				String result = UtilShell.getInstance().doWindowsBat(shellPath,  60000L,null);
				return buildResult(1, "", result);
			}catch (Exception e){
				LogUtil.writeErrorLog("EXEC_BAT_SILENCE","EXEC_BAT_SILENCE发生异常,原因：",e);
				return buildResult(0, "EXEC_BAT_SILENCE发生异常", "");
			}

		} else if ("NettyShutdown".equals(action)) {
			as.nettyMarkOff();
			NettyCommon nettyCommon = NettyCommon.getInstance();
			nettyCommon.getSocketClient().stop();
			List<String> cmds = new ArrayList<String>();
			String name = ManagementFactory.getRuntimeMXBean().getName();
			String pid = name.split("@")[0];
			logger.info("update：当前运维平台代理pid:{}", pid);
			cmds.add("kill");
			cmds.add("-9");
			cmds.add(pid);
			UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 10000l,"kill monitor");
			return buildResult(1, "", 1);
		}else if ("configAction".equals(action)){
			String fileName = (String) param.get("fileName");
			String operation = (String)param.get("operation");
			if (!StringUtil.isEmpty(fileName) && !StringUtil.isEmpty(operation)){
				try {
					fileName = AESCoder.decrypt(fileName, getSalt());
					operation = AESCoder.decrypt(operation, getSalt());
					if ("e-monitor-robot".equals(fileName)){
						//操作配置文件
						fileName = helperRobot.getRobotRootPath() + File.separator + "conf" +
								File.separator + "systemSetting.properties";
						File file = new File(fileName);
						if (!file.exists()) {
							return buildResult(0, "systemSetting.properties文件不存在", "systemSetting.properties文件不存在");
						}
					}
					if(fileName.endsWith(".yaml") || fileName.endsWith(".yml")){
						Map<String, Object> result = ymlAction(param, fileName, operation);
						if (result != null) return result;
					}else{
						Map<String, Object> value = propAction(param, fileName, operation);
						if (value != null) return value;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}else {
				return buildResult(0, "参数异常", null);
			}
		}
		else if ("DiskCapacity".equals(action)){
			String path = (String) param.get("path");
			if (StringUtil.isEmpty(path)){
				return buildResult(0, "参数异常", null);
			}
			try {
				path = AESCoder.decrypt(path, getSalt());
				return buildResult(1, "1", as.getDiskCapacity(path));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if ("getMemInfo".equals(action)) {
			String pid = (String) param.get("pid");
			if (StringUtil.isEmpty(pid)) {
				return buildResult(0, "参数异常", null);
			}
			try {
				pid = AESCoder.decrypt(pid, getSalt());
				String cmd = Paths.get(HelperRobot.getInstance().getRobotJDKPath(), "bin/jstat").toString();
				return buildResult(1, "1", OtherJavaProcessMonitorService.getJvmInfoByCmd(cmd, pid));
			}catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "getMemInfo异常", e.getMessage());
			}
		}
		else if ("readFile".equals(action)){
			String fileName = (String) param.get("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				if (file.exists()) {
					return buildResult(1, "", FileUtil.getLineContendByChart(file, "utf-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if ("read".equals(action)) {
			String fileName = (String) param.get("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				if (file.exists()) {
					return buildResult(1, "", FileUtil.read(file.getAbsolutePath()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);
		} else if ("checkPort".equals(action)) {
			String port = (String) param.get("port");
			try {
				port = AESCoder.decrypt(port, getSalt());
				return buildResult(1, "", WeaverImHelper.checkPortByNetStat(port));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);
		} else if ("netstat".equals(action)) {
			try {
				return buildResult(1, "", WeaverImHelper.getNetStat());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);
		}  else if ("tcp".equals(action)) {
			String host = (String) param.get("host");
			String port = (String) param.get("port");
			String input = (String) param.get("input");
			try {
				host = AESCoder.decrypt(host, getSalt());
				port = AESCoder.decrypt(port, getSalt());
				input = AESCoder.decrypt(input, getSalt());
				return buildResult(1, "", WeaverImHelper.tcp(host, Integer.parseInt(port), input));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);
		} else if ("webSocket".equals(action)) {
			String url = (String) param.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				return buildResult(1, "", WeaverImHelper.webSocket(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);
		} else if ("tcps".equals(action)) {
			String host = (String) param.get("host");
			String ports = (String) param.get("ports");
			String input = (String) param.get("input");
			try {
				host = AESCoder.decrypt(host, getSalt());
				ports = AESCoder.decrypt(ports, getSalt());
				input = AESCoder.decrypt(input, getSalt());
				return buildResult(1, "", WeaverImHelper.tcps(host, JSON.parseArray(ports, Integer.class), input));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);
		}
		else if ("clearLog".equals(action)){
			Long timeDiff = null;
			String fileName = "";
			String logPath = "";
			String serverName = "";
			String warringClear = "";
			try {
				timeDiff = Long.parseLong(AESCoder.decrypt((String) param.get("timeDiff"), getSalt()));
				fileName = AESCoder.decrypt((String) param.get("fileName"), getSalt());
				logPath = AESCoder.decrypt((String) param.get("logPath"), getSalt());
				serverName = AESCoder.decrypt((String) param.get("serverName"), getSalt());
				warringClear = AESCoder.decrypt((String) param.get("warringClear"), getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", as.doClear(timeDiff, fileName, logPath, serverName,warringClear));
		}else if("getConfigValue".equals(action)) {
			String configMatch = (String)param.get("configMatch");
			String filePath = (String)param.get("filePath");
			String fileType = (String)param.get("fileType");
			Map<String, String> configMatchReplace = new LinkedHashMap<String, String>();
			for(String key : param.keySet()) {
				if(key.startsWith("cmr_")) {
					configMatchReplace.put(key.replace("cmr_", ""), (String) param.get(key));
				}
			}
			Map<String, String> configMatchSplit = new LinkedHashMap<String, String>();
			for(String key : param.keySet()) {
				if(key.startsWith("cms_")) {
					configMatchSplit.put(key.replace("cms_", ""), (String) param.get(key));
				}
			}
			try {
				if(configMatch!=null) {
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				}
				if(filePath!=null) {
					filePath = AESCoder.decrypt(filePath, getSalt());
				}
				if(fileType!=null) {
					fileType = AESCoder.decrypt(fileType, getSalt());
				}
				for(String key : configMatchReplace.keySet()) {
					configMatchReplace.put(key, AESCoder.decrypt(configMatchReplace.get(key), getSalt()));
				}
				for(String key : configMatchSplit.keySet()) {
					configMatchSplit.put(key, AESCoder.decrypt(configMatchSplit.get(key), getSalt()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", as.getConfigValue(configMatch,configMatchReplace,configMatchSplit,filePath,Integer.parseInt(fileType)));
		}else if("getMonitorConfigValue".equals(action)){
			String configMatch = (String)param.get("configMatch");
			String filePath = (String)param.get("filePath");
			try {
				if(configMatch!=null) {
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				}
				if(filePath!=null) {
					filePath = AESCoder.decrypt(filePath, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<String> result = new ArrayList<>();
			String[] configMatchs = configMatch.split(",");
			for (String match : configMatchs){
				List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, filePath);
				if(!CollectionUtils.isEmpty(monitorConfigValue)) {
					result.addAll(monitorConfigValue);
				}
			}
			return buildResult(1, "", result);
		}else if ("deleteDump".equals(action)){
			String configMatch = (String) param.get("configMatch");
			String filePath = (String) param.get("filePath");
			try {
				if (configMatch!=null) {
					configMatch = AESCoder.decrypt(configMatch,getSalt());
				}
				if (filePath!=null) {
					filePath = AESCoder.decrypt(filePath,getSalt());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			List<String> result = new ArrayList<>();
			String[] configMatchs = configMatch.split(",");
			for (String match : configMatchs){
				List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, filePath);
				if(!CollectionUtils.isEmpty(monitorConfigValue)) {
					for (String varValue :monitorConfigValue){
						if (varValue.contains("-XX:HeapDumpPath=")){
							Pattern pattern = Pattern.compile("-XX:HeapDumpPath=(.*?)\\s");
							Matcher matcher = pattern.matcher(varValue);
							String value = null;
							if(matcher.find()) {
								value = matcher.group(1);
							}
							File path = new File(value);
							File parentFile = path.getParentFile();
							File[] files = parentFile.listFiles();
							for (File file :files){
								if (file.getName().endsWith(".hprof")){
									System.out.println("hprof日志清理"+file.getName());
									file.delete();
								}
							}
						}
					}
				}
			}
			return buildResult(1, "", result);
		}else if("updateMonitorConfigValue".equals(action)) {
			String oldValue = (String) param.get("oldValue");
			String filePath = (String) param.get("filePath");
			String newValue = (String)param.get("newValue");
			try {
				if(newValue!=null) {
					newValue = AESCoder.decrypt(newValue, getSalt());
				}
				if(oldValue!=null) {
					oldValue = AESCoder.decrypt(oldValue, getSalt());
				}else{
					oldValue = newValue;
				}
				if(filePath!=null) {
					filePath = AESCoder.decrypt(filePath, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", MonitorConfigUtils.updateMonitorConfigValue(oldValue, newValue, filePath));
		}else if("modifyConfig".equals(action)){
			String configMatch = (String)param.get("configMatch");
			String filePath = (String)param.get("filePath");
			String fileType = (String)param.get("fileType");
			String value = (String)param.get("value");
			String configVerify = (String)param.get("configVerify");
			Map<String, String> configMatchReplace = new HashMap<String, String>();
			for(String key : param.keySet()) {
				if(key.startsWith("cmr_")) {
					configMatchReplace.put(key.replace("cmr_", ""), (String) param.get(key));
				}
			}
			Map<String, String> configMatchSplit = new LinkedHashMap<String, String>();
			for(String key : param.keySet()) {
				if(key.startsWith("cms_")) {
					configMatchSplit.put(key.replace("cms_", ""), (String) param.get(key));
				}
			}
			try {
				if(configMatch!=null) {
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				}
				if(filePath!=null) {
					filePath = AESCoder.decrypt(filePath, getSalt());
				}
				if(fileType!=null) {
					fileType = AESCoder.decrypt(fileType, getSalt());
				}
				if(value!=null) {
					value = AESCoder.decrypt(value, getSalt());
				}
				if(configVerify!=null) {
					configVerify = AESCoder.decrypt(configVerify, getSalt());
				}
				for(String key : configMatchReplace.keySet()) {
					configMatchReplace.put(key, AESCoder.decrypt(configMatchReplace.get(key), getSalt()));
				}
				for(String key : configMatchSplit.keySet()) {
					configMatchSplit.put(key, AESCoder.decrypt(configMatchSplit.get(key), getSalt()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", as.modifyConfig(value, configMatch,configMatchReplace, configMatchSplit,filePath,Integer.parseInt(fileType),configVerify));
		}else if("CollectApiJarInfo".equals(action)){
			return buildResult(1, "", as.collectLocalData());
		}else if("copyFile".equals(action)){
			String source = (String)param.get("source");
			String target = (String)param.get("target");
			String type = (String)param.get("type");
			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if(!sourceFile.exists()){
					return buildResult(0, "文件不存在，source：" + source, "");
				}
				target = AESCoder.decrypt(target, getSalt());
				type = AESCoder.decrypt(type, getSalt());
				if("dir".equals(type) || sourceFile.isDirectory()){
					FileUtils.copyDirectory(sourceFile, new File(target));
				}else{
					FileUtils.copyFile(sourceFile, new File(target));
				}
				File targetFile = new File(target);
				if(targetFile.exists()){
					return buildResult(1, "复制成功,source:" + source + ",target:" + target, "");
				}else{
					return buildResult(0, "复制失败,source:" + source + ",target:" + target, "");
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile","文件复制失败，原因：",e);
			}
		}else if("covertFile".equals(action)){
			String source = (String)param.get("source");
			try {
				source = AESCoder.decrypt(source, getSalt());
				ImUtil.covertFile(source);
			}catch (Exception e){
				LogUtil.writeErrorLog("covertFile","文件转换失败，原因：",e);
			}
			return buildResult(1, "转换成功,source:" + source, "");
		} else if ("getDiskUsage".equals(action)) {
			// 获取磁盘使用率
			String dirPath = (String) param.get("dirPath");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			}catch (Exception e) {
				e.printStackTrace();
			}

			return buildResult(1, "1", DiskUtil.getDiskUsage(dirPath));
		} else if ("getDiskFree".equals(action)) {
			// 获取磁盘剩余空间
			String dirPath = (String) param.get("dirPath");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			}catch (Exception e) {
				e.printStackTrace();
			}

			return buildResult(1, "1", DiskUtil.getDiskFree(dirPath));
		} else if ("split_test".equals(action)) {
			String jarname = (String) param.get("jarname");
			String libPath = (String) param.get("libPath");
			try {
				jarname = AESCoder.decrypt(jarname, getSalt());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			try {
				libPath = AESCoder.decrypt(libPath, getSalt());
			}catch (Exception e) {
				throw new RuntimeException(e);
			}
			List<String> jarnames = new ArrayList<>(Arrays.asList(jarname.split(",")));
			return buildResult(1, "",  SplitCommonHelper.checkJarUpgrade(jarnames, libPath));
		} else if ("systemProp".equals(action)) {
			String key = (String) param.get("key");
			try {
				key = AESCoder.decrypt(key, getSalt());
				String value = System.getProperty(key);
				return buildResult(1, "",  value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else if ("COPY_DIR".equals(action)) {
			String srcPath = (String) param.get("srcPath");
			String zipPath = (String) param.get("zipPath");
			String targetPath = (String) param.get("targetPath");
			try {
				srcPath = AESCoder.decrypt(srcPath, getSalt());
				zipPath = AESCoder.decrypt(zipPath, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				File srcServerDir = new File(srcPath);
				File zipFile = new File(zipPath.replace("${monitor.home}", RuntimeUtil.getAppPath()));
				if (!zipFile.getParentFile().exists()) {
					zipFile.getParentFile().mkdirs();
				}
				zipFile.createNewFile();
				UtilZip.toZip(srcServerDir.getAbsolutePath(), zipFile.getAbsolutePath(), true);
				boolean mv = srcServerDir.renameTo(new File(targetPath.replace("${monitor.home}", RuntimeUtil.getAppPath()), srcServerDir.getName()));
				if (!mv) {
					throw new Exception("move file error");
				}
				return buildResult(1, "", mv);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if ("checkFileAccess".equals(action)) {
			String filePath = (String) param.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				logger.error("checkFileAccess 参数解密失败", e);
				return buildResult(0, "参数解密失败", null);
			}
			FileAccessCheckResponse response = FileAccessHelper.check(filePath);
			return buildResult(1, "", response);
		} else if ("exists".equals(action)) {
			// 判断文件是否存在
			String path = (String) param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				return buildResult(1, "", file.exists());
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断文件是否存在发送异常,原因：",e);
				return buildResult(0, "", "判断文件是否存在发送异常");
			}
		} else if ("filesExists".equals(action)) {
			// 判断文件是否存在
			String paths = (String) param.get("paths");
			try {
				paths = AESCoder.decrypt(paths, getSalt());
				List<String> pathss = JSON.parseArray(paths, String.class);
				Map<String, Boolean> rs = new HashMap<>();
				for (String path: pathss) {
					rs.put(path, new File(path).exists());
				}
				return buildResult(1, "", rs);
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断文件是否存在发送异常1,原因：",e);
				return buildResult(0, "", "判断文件是否存在发送异常1");
			}
		} else if ("listFileLengthGt0".equals(action)) {
			// 判断路径下是否存在文件
			String path = (String) param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				return buildResult(1, "", file.exists() && file.listFiles().length > 0);
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断路径下是否存在文件发送异常,原因：",e);
				return buildResult(0, "", "判断路径下是否存在文件发送异常");
			}
		} else if ("agentConnect".equals(action)) {
			return buildResult(1, "", "代理连通性正常！");
		} else if ("registerServerDet".equals(action)) {
			String installPathParam = (String) param.get("installPath");
			String signClassParam = (String) param.get("signClassStr");
			try {
				String installPath = AESCoder.decrypt(installPathParam, getSalt());
				String signClassStr = AESCoder.decrypt(signClassParam, getSalt());
				return buildResult(1, "", registerServerDet(installPath, signClassStr));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if ("unregisteredServerDet".equals(action)) {
			String basePathParam = (String) param.get("basePath");
			try {
				String basePath = AESCoder.decrypt(basePathParam, getSalt());
				return buildResult(1, "", unregisteredServerDet(basePath));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else if("fileList".equals(action)){
			String path = (String)param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					return buildResult(0, "", "文件不存在，路径：" + path);
				}
				return buildResult(1, "", Arrays.asList(file.list()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("获取文件列表异常,原因：",e);
				return buildResult(0, "", "获取文件列表异常");
			}
		}else if("fileDetailList".equals(action)){
			String path = (String)param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					return buildResult(0, "", "文件不存在，路径：" + path);
				}
				String finalPath = path;
				return buildResult(1, "", Arrays.stream(Objects.requireNonNull(file.list()))
						.map(fileName -> {
							File childFile = new File(finalPath, fileName);
							Map<String, Object> detail = new HashMap<>();
							detail.put("fileName", fileName);
							detail.put("lastModifyTime", childFile.lastModified());
							detail.put("fileSize", childFile.length());
							return detail;
						})
						.collect(Collectors.toList()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("获取文件列表异常,原因：",e);
				return buildResult(0, "", "获取文件列表异常");
			}
		}else if("updateFile".equals(action)){
			String filePath = (String)param.get("filePath");
			String source = (String)param.get("source");
			String target = (String)param.get("target");
			String check = (String)param.get("check");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				source = AESCoder.decrypt(source, getSalt());
				target = AESCoder.decrypt(target, getSalt());
				check = AESCoder.decrypt(check, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：",e);
				return buildResult(0, "", "参数转换失败");
			}
			String contend = FileUtil.getContend(new File(filePath), "utf-8");
			if(!contend.contains(source)){
				LogUtil.writeLog("updateFile", "更新失败，文件中不包含需要更新的内容");
				return buildResult(0, "", "更新失败，文件中不包含需要更新的内容");
			}else{
				if(StringUtil.isNotEmpty(check)){
					if(contend.contains(check)){
						LogUtil.writeLog("updateFile", "文件中已包含需要更新的内容");
						return buildResult(1, "", true);
					}
				}
				String replace = contend.replace(source, target);
				List<String> contentList = new ArrayList<>();
				contentList.add(replace);
				try {
					FileUtil.writeToFile(filePath,contentList);
				} catch (IOException e) {
					LogUtil.writeErrorLog("写入文件失败，原因：",e);
					return buildResult(0, "", "写入文件失败");
				}
				return buildResult(1, "", true);
			}
		}else if("writeToFile".equals(action)){
			String filePath = (String)param.get("filePath");
			String content = (String)param.get("content");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				content = AESCoder.decrypt(content, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：",e);
				return buildResult(0, "", "参数转换失败");
			}
			List<String> contentList = new ArrayList<>();
			contentList.add(content);
			try {
				FileUtil.writeToFile(filePath,contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：",e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}else if("writeToFilePreservePermissions".equals(action)){
			String filePath = (String)param.get("filePath");
			String content = (String)param.get("content");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				content = AESCoder.decrypt(content, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：",e);
				return buildResult(0, "", "参数转换失败");
			}
			List<String> contentList = new ArrayList<>();
			contentList.add(content);
			try {
				FileUtil.writeToFilePreservePermissions(filePath,"utf-8",contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：",e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}else if("power".equals(action)){
			String filePath = (String)param.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：",e);
				return buildResult(0, "", "参数转换失败");
			}
			try {
				FileUtil.power(new File(filePath));
			} catch (Exception e) {
				LogUtil.writeErrorLog("文件赋权失败，原因：",e);
				return buildResult(0, "", "文件赋权失败");
			}
			return buildResult(1, "", true);
		}else if("getServerTimeZone".equals(action)){
			return buildResult(0, "", getServerTimeZone());
		}else if("PropUtilRemoveKey".equals(action)) {
			String filePath = (String) param.get("filePath");
			String key = (String) param.get("key");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				key = AESCoder.decrypt(key, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "参数转换失败", false);
			}
			File file = new File(filePath);
			if (!file.exists()) {
				LogUtil.writeLog("", file.getAbsolutePath() + "文件不存在：" + file.exists());
				return buildResult(0, "文件不存在", false);
			}
			boolean flag = PropUtil.remove(filePath, key);
			return buildResult(0, "", flag);
		}else if("backupAndDelFile".equals(action)) {
			String filePath = (String) param.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				File file = new File(filePath);
				if (!file.exists()) {
					logger.info("备份删除文件{},{}", file.getAbsolutePath(), "文件不存在");
					return buildResult(1, "", "-1");
				}
				FileUtils.copyFileToDirectory(file, new File(MonitroConfig.init().resinHome,"app/fusionTmp/"+filePath.replace(File.separator,"_")));
				boolean rs = FileUtils.deleteQuietly(file);
				logger.info("备份删除文件{},{}", file.getAbsolutePath(), rs ? "成功" : "失败");
				return buildResult(1, "", rs);
			} catch (Exception e) {
				LogUtil.writeErrorLog("备份删除文件异常,原因：", e);
				return buildResult(0, "", "备份删除文件异常");
			}
		}else if("getDiskSpace".equals(action)) {
			String directory = (String) param.get("directory");
			try {
				directory = AESCoder.decrypt(directory, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(directory);
			if (file.exists() && file.isDirectory()) {
				Path dir = Paths.get(directory);
				try {
					FileStore fileStore = Files.getFileStore(dir);
					Long space = fileStore.getUsableSpace() / 1024 / 1024;
					return buildResult(1, "", space);
				} catch (Exception e) {
					LogUtil.writeErrorLog("getDiskSpace", "获取磁盘空间异常，原因：", e);
					return buildResult(0, "", "获取磁盘空间异常");
				}
			} else {
				LogUtil.writeLog("getDiskSpace", "", directory + "目录不存在或不是一个目录");
				return null;
			}
		}else if("getOneStackContent".equals(action)){
			String dir = (String) param.get("dir");
			try {
				dir = AESCoder.decrypt(dir, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String endTime = (String) param.get("endTime");
			try {
				endTime = AESCoder.decrypt(endTime, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String path = Paths.get(RuntimeUtil.getAppPath(), "collect/monitor-robot-ecology/thread/", dir).toString();
			LocalDateTime localDateTime = LocalDateTime.parse(endTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			try {
				return buildResult(1, "", JStackBatchParser.getOneStackContent(path, localDateTime));
			} catch (IOException e) {
				return buildResult(0, "", "getOneStackContent解析堆栈内容异常");
			}
		}else if("getFileSize".equals(action)){
			String filePath = (String) param.get("file");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(filePath);
			try {
				return buildResult(1, "", cn.hutool.core.io.FileUtil.size(file));
			} catch (Exception e) {
				return buildResult(0, "", "getFileSize获取磁盘空间异常");
			}
		}else if("isDirectory".equals(action)){
			String filePath = (String) param.get("file");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(filePath);
			try {
				return buildResult(1, "", file.isDirectory());
			} catch (Exception e) {
				return buildResult(0, "", "getFileSize获取磁盘空间异常");
			}
		}else if("deleteFile".equals(action)){
			String path = (String)param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					LogUtil.writeLog("deleteFile", "要删除的文件不存在，路径：" + path);
					return buildResult(0, "", "要删除的文件不存在");
				}
				if(file.isDirectory()){
					FileUtils.deleteDirectory(file);
				}else{
					file.delete();
				}
				return buildResult(1, "", true);
			} catch (Exception e) {
				LogUtil.writeErrorLog("deleteFile", "删除文件发生异常,原因：",e);
				return buildResult(0, "", "删除文件发生异常");
			}
		}else if("clearDirectoryRetain1Day".equals(action)){
			//清理自己创建的文件夹保留一天
			String dirPath = (String)param.get("dirPath");
			String test = (String)param.get("test");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
				test = AESCoder.decrypt(test, getSalt());
				File file = new File(dirPath);
				if(!file.exists()){
					logger.info("要清理的文件夹不存在{}", dirPath);
					return buildResult(0, "", "要清理的文件夹不存在");
				}
				if(StringUtils.isEmpty(dirPath)){
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				if(new File(dirPath).getAbsolutePath().equals("/")){
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}

				if(new File(dirPath).getAbsolutePath().contains(test)){
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				if (!file.isDirectory()){
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				for (File f : file.listFiles()){
					try {
						if (!isToDay(new Date(f.lastModified()))){
							if(f.isDirectory()){
								FileUtils.deleteDirectory(f);
							}else{
								f.delete();
							}
						}
					} catch (Exception e) {
						logger.error("清理文件夹异常继续{}", e);
					}
				}
				return buildResult(1, "", true);
			} catch (Exception e) {
				logger.error("清理文件夹异常", e);
				return buildResult(0, "", "清理文件夹异常");
			}
		}else if("moveFile".equals(action)){
			String source = (String)param.get("path");
			String target = (String)param.get("targetPath");
			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if(!sourceFile.exists()){
					return buildResult(0, "文件不存在，path：" + source, "");
				}
				target = AESCoder.decrypt(target, getSalt());
				FileUtils.moveDirectory(sourceFile, new File(target));
				File targetFile = new File(target);
				if(targetFile.exists()){
					return buildResult(1, "移动成功,source:" + source + ",target:" + target, "");
				}else{
					return buildResult(0, "移动失败,source:" + source + ",target:" + target, "");
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile","文件移动失败，原因：",e);
			}
		}else if("executeShell".equals(action)){
			String executePath = (String)param.get("executePath");
			String executeCmd = (String)param.get("executeCmd");
			try {
				executePath = AESCoder.decrypt(executePath, getSalt());
				executeCmd = AESCoder.decrypt(executeCmd, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return buildResult(1, "", executeShell(executePath,executeCmd));
		}else if("zipFile".equals(action)){
			String source = (String)param.get("path");
			String target = (String)param.get("targetPath");
			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if(!sourceFile.exists()){
					return buildResult(0, "文件不存在，path：" + source, "");
				}
				target = AESCoder.decrypt(target, getSalt());
				File parent = new File(target).getParentFile();
				if(!parent.exists()){
					parent.mkdirs();
				}
				UtilZip.toZip(source,target,true);
				File targetFile = new File(target);
				if(targetFile.exists()){
					return buildResult(1, "压缩成功,source:" + source + ",target:" + target, "");
				}else{
					return buildResult(0, "压缩失败,source:" + source + ",target:" + target, "");
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile","文件移动失败，原因：",e);
				return buildResult(0, "压缩失败,source:" + source + ",target:" + target, "");
			}
		}else if("mvLib".equals(action)){
			String libPath = (String)param.get("libPath");
			String targetPath = (String)param.get("targetPath");
			try {
				libPath = AESCoder.decrypt(libPath, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				File lib = new File(libPath);
				File target = new File(targetPath);
				if (!target.exists()){
					target.mkdirs();
				}
				logger.info("Tools:mvLib:libPath:"+libPath+",target:"+targetPath);
				//全部jar
				List<String> all = Arrays.stream(lib.listFiles()).map(File::getName).collect(Collectors.toList());
				//需要保留的jar
				List<String> high = JarUtils.removeDuplicateJars(all);
				//需要移走的jar
				List<String> low = new ArrayList<>(all);
				//减掉保留的jar,剩下即为要移走的jar
				low.removeAll(high);
				low.forEach(lo -> logger.info("Tools:mvLib:"+lo));
				String finalLibPath = libPath;
				String finalTargetPath = targetPath;
				low.forEach(lo -> new File(finalLibPath, lo).renameTo(new File(finalTargetPath, lo)));
				return buildResult(1, "", 1);
			} catch (Exception e) {
				return buildResult(0, "Tools:mvLib失败,libPath:"+libPath+",target:"+targetPath, "");
			}
		}else if("getHttp".equals(action)){
			String url = (String)param.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				return buildResult(1, "getHttp", HttpUtil.get(url,5000));
			}catch(Exception e) {
				e.printStackTrace();
				return buildResult(0, "getHttp错误", false);
			}
		}else if("getOsProcesses".equals(action)){
			String filterNames = (String)param.get("filterNames");
			try {
				filterNames = AESCoder.decrypt(filterNames, getSalt());
			}catch(Exception e) {
				logger.error("获取所有进程异常",e);
			}
			String filterPaths = (String)param.get("filterPaths");
			try {
				filterPaths = AESCoder.decrypt(filterPaths, getSalt());
			}catch(Exception e) {
				logger.error("获取所有进程异常",e);
			}
			try {
				return buildResult(1, "获取所有进程", OshiScanHelper.getOsProcesses(filterNames,filterPaths));
			}catch(Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取所有进程错误", false);
			}
		}else if("getProcessMemTop10".equals(action)){
			try {
				return buildResult(1, "获取进程内存top10", as.getProcessMemTop10());
			}catch(Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取进程内存top10异常", false);
			}
		}else if("getProcessCpuTop10".equals(action)){
			try {
				return buildResult(1, "获取进程Cputop10", as.getProcessCpuTop10());
			}catch(Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取进程Cputop10异常", false);
			}
		}else if ("setMonitorProp".equals(action)) {
			String config = (String) param.get("config");
			String key = (String) param.get("key");
			String value = (String) param.get("value");
			try {
				config = AESCoder.decrypt(config, getSalt());
				key = AESCoder.decrypt(key, getSalt());
				value = AESCoder.decrypt(value, getSalt());
				File propFile = new File(RuntimeUtil.getAppConfPath(), config);
				if (!propFile.exists()) {
					propFile.getParentFile().mkdirs();
					propFile.createNewFile();
				}
				PropUtil.writeProperties(propFile.getAbsolutePath(), key, value);
				return buildResult(1, "保存配置成功", true);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "保存配置错误", false);
			}
		}else if ("unzipFile".equals(action)) {
			String srcPath = (String) param.get("srcPath");
			String dest = (String) param.get("dest");
			try {
				srcPath = AESCoder.decrypt(srcPath, getSalt());
				dest = AESCoder.decrypt(dest, getSalt());
				LogUtil.writeLog("unzipFile", "开始解压文件，source=" + srcPath + ",target=" + dest);
				ZipUtils.unpack(new File(srcPath), new File(dest));
				//授予解压后文件以及更目录权限
				chmod(dest);
				File file = new File(dest);
				if(file.exists()){
					LogUtil.writeLog("unzipFile", "解压文件成功");
					return buildResult(1, "解压文件成功", true);
				}else{
					LogUtil.writeLog("unzipFile", "解压文件失败");
					return buildResult(1, "解压文件失败", true);
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("unzipFile","解压文件异常，原因：",e);
				return buildResult(0, "解压文件异常", false);
			}
		}else if ("execSystemCommand".equals(action)){
			String path = (String) param.get("installPath");
			String command = (String) param.get("command");
			try {
				command = AESCoder.decrypt(command, getSalt());
				if (StrUtil.isBlank(path)){
					List<String> lines = CommandUtil.execSystemCommand(command, true);
					return buildResult(1, "执行成功", lines);
				}
				path = AESCoder.decrypt(path, getSalt());
				CommandUtil.execSystemCommand(command, path);
				return buildResult(1, "执行成功", true);
			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：",e);
				return buildResult(0, "执行系统命令失败" + e, false);
			}
		}
		else if ("safeRenameDirectory".equals(action)) {
			String sourcePath = (String) param.get("sourcePath");
			String targetPath = (String) param.get("targetPath");
			try {
				sourcePath = AESCoder.decrypt(sourcePath, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				WindowsHandleUtil.safeRenameDirectory(sourcePath, targetPath, 3);
				return buildResult(1, "移动文件成功", true);
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "移动文件失败");
				return buildResult(0, "移动文件失败" + e, false);
			}
		}else if ("arthasCreateJavaFileEdit".equals(action)) {
			String filepath = param.get("filepath").toString();
			String type = param.getString("type");
			try {
				filepath = AESCoder.decrypt(filepath, getSalt());
				type = AESCoder.decrypt(type, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.error("action" + action);
			logger.error("filepath" + filepath);
			logger.error("type" + type);
			if ("get".equals(type)) {
				BufferedReader br = null;
				StringBuffer fileContent = new StringBuffer();
				File file = new File(filepath);
				if (file != null) {
					try {
						 br = new BufferedReader(new FileReader(file));
						 //读取每一行文件内容
						 String line = null;
						// 读取每一行代码;
						int lineNumber = 0;
						while ((line = br.readLine()) != null) {
							fileContent.append("行号:" + lineNumber++).append("|").append(line).append("\n");
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				return buildResult(0, "文件获取正常", fileContent.toString());
			} else if("add".equals(type)){
				String logContent = param.getString("logContent");
				try {
					logContent = AESCoder.decrypt(logContent, getSalt());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				writeFilecontent(new File(filepath),logContent);
				return buildResult(0, "文件修改成功", true);

			}
			else if("delete".equals(type)){
				File file = new File(filepath);
				if(file.exists()){
					try {
						file.delete();
						return buildResult(0, "删除成功", true);
					} catch (Exception e) {
						logger.info("错误文件：" + filepath + ";错误信息：{}", e.getMessage(), e);
						return buildResult(0, "删除失败" + e, false);
					}
				}
			} else if("addByLineNum".equals(type)){
				String logContent = param.getString("logContent");
				String lineNumStr = param.getString("lineNum");
				try {
					logContent = AESCoder.decrypt(logContent, getSalt());
					lineNumStr = AESCoder.decrypt(lineNumStr, getSalt());
				} catch (Exception e) {
					e.printStackTrace();
				}
				int lineNum = Integer.parseInt(lineNumStr);
				File file = new File(filepath);
				if (file.exists()) {
					List<String> lines = new ArrayList<>();
					try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
						String line;
						while ((line = reader.readLine()) != null) {
							lines.add(line);
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
					lines.add(lineNum, logContent);
					// 将修改后的内容写回文件
					try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
						for (String line : lines) {
							writer.write(line);
							writer.newLine();
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
					return buildResult(0, "修改文件成功", "修改文件成功");
				} else {
					return buildResult(0, "修改文件失败", "未找到文件");
				}
			}
		}
		else if ("getAllClassName".equals(action)){
			String serverName = (String) param.get("serverName");
			String className = (String) param.get("className");
			try {
				serverName = AESCoder.decrypt(serverName, getSalt());
				className = AESCoder.decrypt(className, getSalt());
				String result = null;
				File folder = new File(FILE_PATH + serverName);
				List<String> filePaths = new ArrayList<>();
				searchClassFiles(folder,className.replace(".java",""), filePaths);
				result = String.join(",", filePaths);
				return buildResult(0, "true", result);
			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：",e);
				return buildResult(0, "执行系统命令失败" + e, false);
			}
		}else if("editNginxConfig".equals(action)){
			String result = "";
			String nginxConfPath = (String) param.get("nginxConfPath");
			String editStatus = (String) param.get("editStatus");
			try {
				nginxConfPath = AESCoder.decrypt(nginxConfPath, getSalt());
				editStatus = AESCoder.decrypt(editStatus, getSalt());
				boolean status = Boolean.valueOf(editStatus);
				//开启、关闭nginx日志采集
				try {
					List<String> lines = Files.readAllLines(Paths.get(nginxConfPath));
					List<String> modifiedLines = lines.stream().map(line -> {
						if(StringUtils.isNotBlank(line) && line.contains("access_log") && status){
							return "access_log logs/access.log main;";
						}else if(StringUtils.isNotBlank(line) && line.contains("access_log") && !status){
							return "#access_log logs/access.log main;";
						}else{
							return line;
						}
					}).collect(Collectors.toList());
					Files.write(Paths.get(nginxConfPath), modifiedLines);
					result = "nginx.conf has been modified successfully.";
				} catch (IOException e) {
					e.printStackTrace();
					result = "nginx.conf has been modified failure.";
				}
				return buildResult(0, "true", result);
			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：",e);
				return buildResult(0, "执行系统命令失败" + e, false);
			}
		}
		else if ("getRobotPID".equals(action)){
			try {
				SystemInfo systemInfo = new SystemInfo();
				int pid = systemInfo.getOperatingSystem().getProcessId();
				return buildResult(1, "true", pid);
			} catch (Exception e) {
				logger.error("获取pid错误",e);
				return buildResult(0, "获取pid错误" + e, false);
			}	
		}else if("getFilePermissionInfo".equals(action)){
			try {
				String fileName = param.getString("file");
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				FilePermissionInfoVO filePermissionInfoVO = new FilePermissionInfoVO();
				filePermissionInfoVO.setPath(fileName);
				filePermissionInfoVO.setUser(FilePermissionHelper.getOwnerForPath(fileName));
				filePermissionInfoVO.setRobotUser(FilePermissionHelper.getOwner());
				List<FilePermissionInfoVO> childs = new ArrayList<>();
				for (File childFile: Objects.requireNonNull(file.listFiles())) {
					FilePermissionInfoVO child = new FilePermissionInfoVO();
					child.setPath(childFile.getAbsolutePath());
					child.setUser(FilePermissionHelper.getOwnerForPath(childFile.getAbsolutePath()));
					childs.add(child);
				}
				filePermissionInfoVO.setChildUser(childs);
				return buildResult(1, "true", filePermissionInfoVO);
			}catch (Exception e) {
				logger.error("获取目录权限异常", e);
				return buildResult(0, "获取目录权限异常" + e, false);
			}
		}
		else if ("EXEC_SCRIPT_NORMAL_ARTHASCOMPLIER".equals(action)){
			String shellPath = param.getString("shellPath");
			String execPath = param.getString("execPath");
			String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
			String targetPage = param.getString("targetPage");
			String dataType = param.getString("dataType");
			long overTime = -1;
			try{
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
			}catch (Exception e){
				e.printStackTrace();
			}
			File director = StringUtil.hasText(execPath)?new File(execPath):null;
			//阿尔萨斯编译操作，使用当前进程的jdk中的javac
			shellPath = System.getProperty("java.home").replace("/jre", "") + shellPath.substring(shellPath.indexOf("/bin/javac"));
			return buildResult(1, "",UtilShell.getInstance().executeScriptNormal(shellPath, director, "\n", overTime,mark,targetPage,dataType));
		}else if("queryConfigList".equals(action)){
			String configPath = (String) param.get("configPath");
			try {
				configPath = AESCoder.decrypt(configPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			File file = new File(configPath);
			if (!file.exists()){
				return buildResult(0, "获取配置失败", "未找到配置文件");
			}
			String[] list = file.list();
			return buildResult(1, "获取配置成功", CollUtil.toList(list));
		}else if ("serviceCompression".equals(action)) {
			String serverDir = (String) param.get("serverDir");
			String serverName = (String) param.get("serverName");
			String realBakPath = (String) param.get("realBakPath");
			boolean hasLinuxZipExtraSkipCodes = param.containsKey(LINUX_ZIP_EXTRA_SKIP_CODES_KEY);
			String linuxZipExtraSkipCodes = (String) param.get(LINUX_ZIP_EXTRA_SKIP_CODES_KEY);
			try {
				serverDir = AESCoder.decrypt(serverDir, getSalt());
				serverName = AESCoder.decrypt(serverName, getSalt());
				realBakPath = AESCoder.decrypt(realBakPath, getSalt());
				if (hasLinuxZipExtraSkipCodes) {
					linuxZipExtraSkipCodes = AESCoder.decrypt(linuxZipExtraSkipCodes, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 判断服务文件是否存在，并创建备份目录
			if (!cn.hutool.core.io.FileUtil.exist(serverDir)) {
				LoggerUtil.writeInfoLog("Ecology Backup: 服务文件 " + serverDir + " 不存在");
				return buildResult(0, "文件不存在", "fileNotExists");
			}
			Map<String, Object> dirResult = createDirectorySecurely(realBakPath, "Ecology Backup");
			if (dirResult != null) {
				return dirResult;
			}
			// 开始进行备份
			try {
				List<String> excludeFolders = new ArrayList<>(Arrays.asList("log", "logs", "temp", "versionupgrade", "commondb", "sqlupgrade", "data", "languagepack"));
				// 在标准业务服务 classpath 目录排除集合中，逐项校验 webapps/ROOT/WEB-INF/classes 下目录存在后再加入排除
				List<String> classpathExcludes = Arrays.asList(
						"webapps/ROOT/WEB-INF/classes/commondb",
						"webapps/ROOT/WEB-INF/classes/sqlupgrade",
						"webapps/ROOT/WEB-INF/classes/data",
						"webapps/ROOT/WEB-INF/classes/languagepack"
				);
				for (String rel : classpathExcludes) {
					if (StringUtils.isBlank(rel)) {
						continue;
					}
					if (!new File(serverDir, rel).exists()) {
						continue;
					}
					if (excludeFolders.contains(rel)) {
						continue;
					}
					excludeFolders.add(rel);
				}
				boolean excludeE10Runtime = isE10BusinessServiceRoot(serverDir, serverName)
				        && StringUtils.isNotBlank(serverDir)
				        && new File(serverDir, E10_RUNTIME_DIR).exists();
				if (excludeE10Runtime && !excludeFolders.contains(E10_RUNTIME_DIR)) {
				    excludeFolders.add(E10_RUNTIME_DIR);
				    LoggerUtil.writeInfoLog("Ecology Backup: E10业务服务备份排除runtime目录");
				}
				if (serverName != null && serverName.contains("weaver-im") && !serverName.contains("leveldb")) {
					//设置不进行打包的文件
					List<String> weaverImExcludes = Arrays.asList(
							"db",
							"weaver-im/db"
					);
					for (String rel : weaverImExcludes) {
						if (StringUtils.isBlank(rel)) {
							continue;
						}
						if (!new File(serverDir, rel).exists()) {
							continue;
						}
						if (excludeFolders.contains(rel)) {
							continue;
						}
						excludeFolders.add(rel);
					}
					LoggerUtil.writeInfoLog("Ecology Backup: 集成部署weaver-im服务，排除leveldb相关目录");
				}
				compressFolder(serverDir, realBakPath + File.separator + serverName, excludeFolders,
				        StrUtil.emptyToDefault(linuxZipExtraSkipCodes, ""));
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩备份文件 " + serverName + " 失败");
				return buildResult(0, "压缩备份文件" + serverName + " 失败", "backupFailed");
			}
			return buildResult(1, "备份成功", realBakPath + File.separator + serverName);
		}else if("upgradeMiddleware".equals(action)){
			String installPath = (String) param.get("installPath");
			String tomcatFile = (String) param.get("tomcatFile");
			String targetId = (String) param.get("targetId");
			String ip = (String) param.get("ip");
			String backupTimestamp = (String) param.get("backupTimestamp");
			String serverName = (String) param.get("serverName");
			String serverPort = (String) param.get("serverPort");
			String parentPath;
			String dirName;
			String logPrefix;

			try {
				LoggerUtil.writeInfoLog("开始解密升级参数");
				installPath = AESCoder.decrypt(installPath, getSalt());
				tomcatFile = AESCoder.decrypt(tomcatFile, getSalt());
				targetId = AESCoder.decrypt(targetId, getSalt());
				ip = AESCoder.decrypt(ip, getSalt());
				backupTimestamp = AESCoder.decrypt(backupTimestamp, getSalt());
				serverName = StrUtil.isNotBlank(serverName) ? AESCoder.decrypt(serverName, getSalt()) : serverName;
				serverPort = StrUtil.isNotBlank(serverPort) ? AESCoder.decrypt(serverPort, getSalt()) : serverPort;

				LoggerUtil.writeInfoLog("解密参数成功: installPath=" + installPath + ", tomcatFile=" + tomcatFile);
				parentPath = "";
				dirName = "";
				logPrefix = "";
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "解密参数失败");
				return buildResult(0, "参数解密失败", e.getMessage());
			}
			try {
				if (SystemUtil.getOsInfo().isWindows()) {
					return upgradeMiddlewareWindows(installPath, tomcatFile, targetId, ip, backupTimestamp, serverName, serverPort);
				}
				parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
				dirName = new File(installPath).getName();
				logPrefix = "远程服务[" + dirName + "] IP[" + ip + "]: ";

				LoggerUtil.writeInfoLog(logPrefix + "开始处理远程Tomcat升级");

				if (!cn.hutool.core.io.FileUtil.exist(tomcatFile)) {
					String errorMsg = logPrefix + "升级包文件不存在: " + tomcatFile;
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：升级包文件不存在" + " " + dirName + " ip " + ip);
					return buildResult(0, "升级包文件不存在", errorMsg);
				}

				if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
					String errorMsg = logPrefix + "Tomcat安装路径不存在: " + installPath;
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：Tomcat安装路径不存在" + " " + dirName + " ip " + ip);
					return buildResult(0, "Tomcat安装路径不存在", errorMsg);
				}

				LoggerUtil.writeInfoLog(logPrefix + "开始备份当前服务文件");
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在备份当前服务文件" + " " + dirName + " ip " + ip);
				String backupBaseDir = parentPath + File.separator + "tomcat-update-bak";
				cn.hutool.core.io.FileUtil.mkdir(backupBaseDir);

				String backupTimestampDir = backupBaseDir + File.separator + backupTimestamp;
				cn.hutool.core.io.FileUtil.mkdir(backupTimestampDir);

				String targetDir = backupTimestampDir + File.separator + dirName;
				cn.hutool.core.io.FileUtil.move(new File(installPath), new File(targetDir), true);
				LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + targetDir);


				LoggerUtil.writeInfoLog(logPrefix + "开始解压Tomcat升级包");
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在解压 Tomcat " + dirName + " ip " + ip);
				String cmd = String.format("tar -zxf %s -C %s", tomcatFile, parentPath);
				LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: " + cmd);
				CommandUtil.execSystemCommand(cmd);

				if (!cn.hutool.core.io.FileUtil.exist(parentPath + File.separator + "tomcat")) {
					String errorMsg = logPrefix + "解压后的tomcat目录不存在";
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：解压后的tomcat目录不存在" + " " + dirName + " ip " + ip);
					return buildResult(0, "解压后的tomcat目录不存在", errorMsg);
				}

				try {
					String permissionCmd = String.format("chmod -R 755 %s", parentPath + File.separator + "tomcat");
					LoggerUtil.writeInfoLog(logPrefix + "执行赋权，命令: " + permissionCmd);
					// 发送消息到WebSocket
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在给解压后的Tomcat目录赋权" + " " + dirName + " ip " + ip);
					CommandUtil.execSystemCommand( permissionCmd);
				} catch (Exception e) {
					String errorMsg = logPrefix + "执行赋权失败: " + e.getMessage();
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
				}

				cn.hutool.core.io.FileUtil.rename(new File(parentPath + File.separator + "tomcat"), dirName, true);
				LoggerUtil.writeInfoLog(logPrefix + "重命名解压后的目录完成");

				LoggerUtil.writeInfoLog(logPrefix + "开始复制webapps目录");
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在复制服务文件" + " " + dirName + " ip " + ip);
				String oldWebappsPath = targetDir + File.separator + "webapps";
				if (!cn.hutool.core.io.FileUtil.exist(oldWebappsPath)) {
					String errorMsg = logPrefix + "原webapps目录不存在: " + oldWebappsPath;
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：原webapps目录不存在" + " " + dirName + " ip " + ip);
					return buildResult(0, "原webapps目录不存在", errorMsg);
				}
				try {
					cn.hutool.core.io.FileUtil.copy(oldWebappsPath, installPath, true);
					LoggerUtil.writeInfoLog(logPrefix + "复制webapps目录完成: " + oldWebappsPath + " -> " + installPath);
				} catch (Exception e) {
					String errorMsg = logPrefix + "复制webapps目录失败: " + e.getMessage();
					LoggerUtil.writeErrorLog(e, errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：复制webapps目录失败" + " " + dirName + " ip " + ip);
					return buildResult(0, "复制webapps目录失败", errorMsg);
				}

				LoggerUtil.writeInfoLog(logPrefix + "开始处理Tomcat配置文件");
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在处理 Tomcat 配置文件" + " " + dirName + " ip " + ip);
				String oldCatalinaPath = targetDir + File.separator + "bin" + File.separator + "catalina.sh";
				String newBinPath = installPath + File.separator + "bin";
				if (!cn.hutool.core.io.FileUtil.exist(oldCatalinaPath)) {
					String errorMsg = logPrefix + "原catalina.sh文件不存在: " + oldCatalinaPath;
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：原catalina.sh文件不存在" + " " + dirName + " ip " + ip);
					return buildResult(0, "原catalina.sh文件不存在", errorMsg);
				}

				try {
					cn.hutool.core.io.FileUtil.copy(oldCatalinaPath, newBinPath, true);
					LoggerUtil.writeInfoLog(logPrefix + "复制catalina.sh完成: " + oldCatalinaPath + " -> " + newBinPath);
				} catch (Exception e) {
					String errorMsg = logPrefix + "复制catalina.sh文件失败: " + e.getMessage();
					LoggerUtil.writeErrorLog(e, errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：复制catalina.sh文件失败" + " " + dirName + " ip " + ip);
					return buildResult(0, "复制catalina.sh文件失败", errorMsg);
				}

				try {
					LoggerUtil.writeInfoLog(logPrefix + "开始更新catalina.sh脚本");
					TomcatScriptUpdater.updateCatalinaScript(installPath + File.separator + "bin" + File.separator + "catalina.sh");
					LoggerUtil.writeInfoLog(logPrefix + "更新catalina.sh脚本成功");
				} catch (Exception e) {
					String errorMsg = logPrefix + "更新catalina.sh脚本失败: " + e.getMessage();
					LoggerUtil.writeErrorLog(e, errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：更新catalina.sh脚本失败" + " " + dirName + " ip " + ip);
					return buildResult(0, "更新catalina.sh脚本失败", errorMsg);
				}

				try {
					String oldServerXmlPath = targetDir + File.separator + "conf" + File.separator + "server.xml";
					String newServerXmlPath = installPath + File.separator + "conf" + File.separator + "server.xml";
					LoggerUtil.writeInfoLog(logPrefix + "开始更新server.xml配置文件");
					TomcatScriptUpdater.updateServerScript(oldServerXmlPath, newServerXmlPath);
					LoggerUtil.writeInfoLog(logPrefix + "更新server.xml配置文件成功");
				} catch (Exception e) {
					String errorMsg = logPrefix + "更新server.xml文件失败: " + e.getMessage();
					LoggerUtil.writeErrorLog(e, errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：更新server.xml文件失败" + " " + dirName + " ip " + ip);
					return buildResult(0, "更新server.xml文件失败", errorMsg);
				}


				LoggerUtil.writeInfoLog(logPrefix + "远程Tomcat升级成功完成");
			} catch (Exception e) {
				String errorMsg = logPrefix + "升级过程发生异常: " + e.getMessage();
				LoggerUtil.writeErrorLog(e, errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：" + e.getMessage() + " " + dirName + " ip " + ip);
				return buildResult(0, "升级失败", errorMsg);
			}
			LoggerUtil.writeInfoLog(logPrefix + "升级成功");
			return buildResult(1, "升级成功", "success");
		}else if ("createDir".equals(action)) {
			String path = (String) param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			cn.hutool.core.io.FileUtil.mkdir(path);
			return buildResult(1, "创建文件夹成功", "file creation complete");
		}else if ("cleanTempFiles".equals(action)) {
			String path = (String) param.get("tempFolderPath");
			String bakupPath = (String) param.get("bakupPath");
			String tempDirPrefix = (String) param.get("tempDirPrefix");

			try {
				if (StringUtils.isNotBlank(path)) {
					path = AESCoder.decrypt(path, getSalt());
				}
				if (StringUtils.isNotBlank(bakupPath)) {
					bakupPath = AESCoder.decrypt(bakupPath, getSalt());
				}
				if (StringUtils.isNotBlank(tempDirPrefix)) {
					tempDirPrefix = AESCoder.decrypt(tempDirPrefix, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 优先清理备份目录下的临时目录
			if (StringUtils.isNotBlank(bakupPath)) {
				if (StringUtils.isNotBlank(tempDirPrefix) && !ECOLOGY_BACKUP_TEMP_DIR_PREFIX.equals(tempDirPrefix)) {
					LoggerUtil.writeInfoLog("Ecology Backup: cleanTempFiles 收到不安全的临时目录前缀，已忽略 -> " + tempDirPrefix);
				}
				LoggerUtil.writeInfoLog("Ecology Backup: 待清理备份临时目录(按前缀扫描)，备份目录 " + bakupPath);
				int deletedCount = cleanBackupTempDirectories(Paths.get(bakupPath));
				LoggerUtil.writeInfoLog("Ecology Backup: 备份临时目录清理完成，删除数量 " + deletedCount + "，备份目录 " + bakupPath);
				return buildResult(1, "备份临时目录清理完成", deletedCount);
			}
			if (StringUtils.isBlank(path)) {
				LoggerUtil.writeInfoLog("Ecology Backup: cleanTempFiles 参数为空，跳过清理");
				return buildResult(0, "清理失败：参数为空", "tempFolderPath/bakupPath is blank");
			}
			LoggerUtil.writeInfoLog("Ecology Backup: 待清理临时文件目录 " + path);
			// 开始清理临时文件
			boolean success = cleanTempFile(Paths.get(path));
			if (success) {
				LoggerUtil.writeInfoLog("Ecology Backup: 文件清理成功 " + path);
				return buildResult(1, "文件清理成功", path);
			} else {
				LoggerUtil.writeInfoLog("Ecology Backup: 文件清理失败，请检查日志 " + path);
				return buildResult(0, "文件清理失败", path);
			}
		}else if("getFileContent".equals(action)){
			String path = (String) param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			String string = "";
			if (cn.hutool.core.io.FileUtil.exist(path)){
				string = cn.hutool.core.io.FileUtil.readUtf8String(path);
			}
			return buildResult(1, "获取内容成功", string);
		}else if("getAllCommands".equals(action)){
			return buildResult(1, "获取内容成功", CommandStatisticsService.getInstance().getAllCommands());
		}else if("getRealTimeCmdLogs".equals(action)){
			String pageCode = (String) param.get("page");
			String pageSizeCode = (String) param.get("pageSize");
			Integer page = null;
			Integer pageSize = null;
			try {
				page =Integer.parseInt(AESCoder.decrypt(pageCode, getSalt()));
				pageSize =Integer.parseInt(AESCoder.decrypt(pageSizeCode, getSalt()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return buildResult(1, "获取内容成功", CommandStatisticsService.getInstance().getRealTimeCmdLogs(page, pageSize));
		}else if("getFileSizeBatch".equals(action)){
			String filePaths = (String) param.get("files");
			String dirPath = (String) param.get("dirPath");
			try {
				filePaths = AESCoder.decrypt(filePaths, getSalt());
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			Map<String, Long> fileSizeMap = new HashMap<>();
			String finalDirPath = dirPath;
			Arrays.stream(filePaths.split(",")).forEach(n -> {
				try {
					Path filePath = Paths.get(finalDirPath).resolve(n);
					fileSizeMap.put(n, cn.hutool.core.io.FileUtil.size(filePath.toFile()));
				} catch (Exception e) {
					LogUtil.writeErrorLog("文件读取异常：" , e);
				}
			});
			return buildResult(1, "", fileSizeMap);
		}else if("getLargeDirectory".equals(action)){
			String path = (String) param.get("path");
			String threshold = (String) param.get("threshold");
			String currentPartitionOnly = (String) param.get("currentPartitionOnly");
			try {
				path = AESCoder.decrypt(path, getSalt());
				threshold = AESCoder.decrypt(threshold, getSalt());
				currentPartitionOnly = AESCoder.decrypt(currentPartitionOnly, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return buildResult(1, "", LargeDirectoryFinder.find(path, Long.parseLong(threshold), Boolean.parseBoolean(currentPartitionOnly)));
		}else if("getLargeSize".equals(action)){
			String path = (String) param.get("path");
			String topN = (String) param.get("topN");
			String skipPaths = (String) param.get("skipPaths");
			try {
				path = AESCoder.decrypt(path, getSalt());
				topN = AESCoder.decrypt(topN, getSalt());
				skipPaths = AESCoder.decrypt(skipPaths, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return buildResult(1, "", LargeSizeFinder.find(path, Integer.parseInt(topN),JSON.parseArray(skipPaths, LargeDirectoryFinder.DirectoryInfo.class)));
		}else if("messageLogReader".equals(action)){
			String start = (String) param.get("start");
			String end = (String) param.get("end");
			try {
				start = AESCoder.decrypt(start, getSalt());
				end = AESCoder.decrypt(end, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String rs = null;
				try {
					rs = MessageLogReader.read(DateUtil.parseDateTime(start),DateUtil.parseDateTime(end));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			return buildResult(1, "", rs);
		}else if("compressFrontResource".equals(action)){
			String dirPath = (String) param.get("dirPath");
			String filePaths = (String) param.get("files");
			String fileType = (String) param.get("fileType");
			String packName = (String) param.get("packName");
			String pageHash = (String) param.get("pageHash");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
				filePaths = AESCoder.decrypt(filePaths, getSalt());
				fileType = AESCoder.decrypt(fileType, getSalt());
				packName = AESCoder.decrypt(packName, getSalt());
				pageHash = AESCoder.decrypt(pageHash, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			try {
				// 创建合并后的目标文件
				File packFile = createFileWithDirs(dirPath, "build", ".merge-dist", pageHash, fileType, packName);
				logger.info(packFile.getAbsolutePath());
				// 创建一个打印流，用于将结果打印到指定文件中
				try (PrintWriter printWriter = new PrintWriter(new FileWriter(packFile))) {
					// 遍历需要合并的文件名数组
					for (String filePathStr : filePaths.split(",")) {
						//去掉文件引用的静态资源的hash值
						Path filePath = Paths.get(dirPath).resolve(filePathStr.replaceAll("\\?v=([0-9a-z]{8})", ""));
						File file = filePath.toFile();
						if (!file.exists()) {
							logger.error("Front-end resource does not exist, path: {}", file.getAbsolutePath());
							continue;
						}
						printWriter.println("/*" + filePathStr + "*/");
						try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
							String line;
							// 逐行读取文件内容，并将其打印到打印流中
							while ((line = reader.readLine()) != null) {
								printWriter.println(line);
							}
						} catch (IOException e) {
							LogUtil.writeErrorLog("Error reading file: " + file.getAbsolutePath(), e);
						}
					}
					if ("js".equals(fileType)) {
						String append = generateJsAppend(filePaths, pageHash, fileType, packName);
						printWriter.println(append);
					}
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("Error compressing front resource", e);
				// 设置错误消息和响应状态
				param.put("status", 0);
				param.put("message", "Error compressing front resource: " + e.getMessage());
			}
			return buildResult(1, "", "");
		}else if("writeFile".equals(action)){
			String filePath = (String)param.get("filePath");
			String fileContent = (String)param.get("fileContent");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				fileContent = AESCoder.decrypt(fileContent, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File targetFile = new File(filePath);
			if(!targetFile.getParentFile().exists()){
				targetFile.getParentFile().mkdirs();
			}
			if(!targetFile.exists()){
				try {
					targetFile.createNewFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			try (PrintWriter write = new PrintWriter(targetFile)) {
				write.println(fileContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", "");
		}else if("nginxAccessRequestMonitor".equals(action)){
			String logFilePath = (String)param.get("logFilePath");
			String startTimeStr = (String)param.get("startTimeStr");
			String endTimeStr = (String)param.get("endTimeStr");
			try {
				logFilePath = AESCoder.decrypt(logFilePath, getSalt());
				startTimeStr = AESCoder.decrypt(startTimeStr, getSalt());
				endTimeStr = AESCoder.decrypt(endTimeStr, getSalt());
				List<Map<String, Object>> results = getURICountMap(logFilePath, startTimeStr, endTimeStr);
				return buildResult(1, "true", results);
			}catch(Exception e) {
				logger.error("读取nginx access异常", e);
				return buildResult(0, "读取nginx access异常" + e, false);
			}
		}else if("clearDirtyNginxDir".equals(action)){
			new NginxLogArchiver().clearDirtyDir();
			logger.info("脏目录清理完成");
			return buildResult(0, "脏目录清理完成", true);
		}
		else if("getTomcatXmlTag".equals(action)){
			String contextXmlPath = (String) param.get("contextXmlPath");
			String attributeName = (String) param.get("attributeName");
			String tagName = (String) param.get("tagName");
			String attributeValue = (String) param.get("attributeValue");
			try {
				contextXmlPath = AESCoder.decrypt(contextXmlPath, getSalt());
				attributeName = AESCoder.decrypt(attributeName, getSalt());
				tagName = AESCoder.decrypt(tagName, getSalt());
				attributeValue = AESCoder.decrypt(attributeValue, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File contextXmlFile = new File(contextXmlPath);
			String value = "获取失败";
			if(contextXmlFile.exists()){
				Element shutdownTag = XmlUtil.getTag(contextXmlPath, tagName, attributeName, attributeValue);
				if(shutdownTag != null){
					value = shutdownTag.getAttribute("port");
				}
			}
			if("获取失败".equals(value)){
				return buildResult(0, "获取失败", value);
			}else{
				return buildResult(0, "获取成功", value);
			}
		}
		else if("getTomcatXmlAttribute".equals(action)){
			String contextXmlPath = (String)param.get("contextXmlPath");
			String attributeName = (String)param.get("attributeName");
			String tagName = (String)param.get("tagName");
			try {
				contextXmlPath = AESCoder.decrypt(contextXmlPath, getSalt());
				attributeName = AESCoder.decrypt(attributeName, getSalt());
				tagName = AESCoder.decrypt(tagName, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File contextXmlFile = new File(contextXmlPath);
			String value = "获取失败";
			if(contextXmlFile.exists()){
				value = XmlUtil.getAttribute(contextXmlPath,tagName,attributeName);
			}
			if("获取失败".equals(value)){
				return buildResult(0, "获取失败", value);
			}else{
				return buildResult(0, "获取成功", value);
			}
		}
		else if ("diskPerformanceCheck".equals(action)) {
		    String ip = param.getString("ip");
		    String esInstallPath = param.getString("esInstallPath");
		    return as.diskPerformanceCheck(ip, esInstallPath);
		}
		else if ("getDiskHardwareId".equals(action)) {
		    String esInstallPath = param.getString("esInstallPath");
		    return as.queryDiskHardwareId(esInstallPath);
		}
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", 0);
        logger.error("$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&&$$$$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&$:" + action);
        result.put("msg", "The Action : " + action + " is not supported");
        return result;
	}

}
