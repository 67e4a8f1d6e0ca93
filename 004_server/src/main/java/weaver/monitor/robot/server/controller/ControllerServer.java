/*
 * Handles the agent's remote commands: execute takes a JSON request, decrypts its action and
 * parameters with AESCoder and the salt from UtilProperties, and walks a long if/else chain to the
 * matching branch. Branches cover host metrics through ActionServer, file operations, script
 * execution through UtilShell, configuration edits, backup compression, nginx access-log counting
 * and Tomcat upgrades. Most branches answer through buildResult, a map with status, msg and data
 * keys. Backup compression goes through compressFolder to zip4j on Windows or the zip command
 * elsewhere, and the Windows upgrade stops the service, backs up, replaces Tomcat directories,
 * migrates service.bat and rolls back on failure.
 */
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
import weaver.monitor.robot.core.util.JdbcUtil;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.ShellUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.TomcatScriptUpdater;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.util.WindowsHandleUtil;
import weaver.monitor.robot.core.util.YamlUtil;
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

/**
 * Requests arrive through execute from PluginController. Apart from the helperRobot reference the
 * instance holds no fields, so each request's values live in local variables and are passed
 * explicitly to the private helpers further down. The static constants are read-only, and the two
 * formatters are immutable, so requests running on different threads share no mutable state
 * through this class.
 */
public class ControllerServer implements PluginController {
    private static final String E10_SERVICE_NAME = "E10";
    /**
     * Name of the subdirectory left out of a backup archive. serviceCompression adds it to the
     * exclude list only when isE10BusinessServiceRoot accepts the service directory or name and
     * the directory actually exists under serverDir.
     */
    private static final String E10_RUNTIME_DIR = "runtime";
    /**
     * Request key for extra zip exit codes. serviceCompression decrypts the value only when the
     * key is present, and buildLinuxZipSkipCodes parses it and appends the numbers after the
     * defaults below.
     */
    private static final String LINUX_ZIP_EXTRA_SKIP_CODES_KEY = "linuxZipExtraSkipCodes";
    /**
     * Exit codes always placed first in the array that zipFolderWithLinuxCommand hands to
     * CommandUtil.execSystemCommand. Codes taken from the request are appended after these, and a
     * code already present is not added twice.
     */
    private static final int[] DEFAULT_LINUX_ZIP_SKIP_CODES = {0, 1, 12};
    /**
     * This same list drives both replacement and rollback, so adding an entry changes what gets
     * overwritten and what gets restored.
     */
    private static final List<String> WINDOWS_TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");
    /**
     * Canonical spelling of every service.bat key this class reads, writes or strips; keys are
     * matched case-insensitively and stored under the spelling listed here.
     */
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
            "JvmMx",
            "JvmMs",
            "CATALINA_BASE",
            "CATALINA_HOME",
            "JAVA_HOME",
            "JvmArgs");
    /**
     * Install-command options copied from the new service.bat onto an existing service through
     * //US//. parseWindowsServiceInstallParameters and parseWindowsServicePrintParameters both
     * drop any option not listed here, and both map a listed key to this exact spelling regardless
     * of case. Adding a key therefore makes it both synced and verified, and the verification then
     * requires it to appear in the //PS// output.
     */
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

    /**
     * Looked up on every call rather than cached, so each decrypt in execute uses whatever salt
     * UtilProperties holds at that moment. Every encrypted request parameter in this class is
     * decrypted with this same value.
     */
    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    /**
     * Singleton that resolves the agent's own root and JDK locations; configAction uses it to
     * locate the agent's conf/systemSetting.properties.
     */
    private final HelperRobot helperRobot = HelperRobot.getInstance();
    /**
     * Base folder for getAllClassName. The request's serverName is appended directly without a
     * separator, so a name of app1 searches /tmp/arthasfile/app1.
     */
    private static final String FILE_PATH = "/tmp/arthasfile/";
    private static final Logger logger = LogManager.getLogger(ControllerServer.class.getName());
    public static final String NGINX_CONFIG_TEST_CMD = "./nginx -t";
    public static final String NGINX_RELOAD_CMD = "./nginx -s reload";
    // 定义 ZonedDateTime 解析器
    private static final DateTimeFormatter paramsTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses the local_time value taken from nginx log lines: a date and time joined by a literal
     * T and followed by an explicit offset such as +08:00, which ZonedDateTime keeps as the zone
     * so comparisons with the request bounds are offset-aware.
     */
    private static final DateTimeFormatter logTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Compared only against the tempDirPrefix a caller sends to cleanTempFiles. A different prefix
     * is logged and ignored, and matching of directory names always uses
     * ECOLOGY_BACKUP_TEMP_DIR_PATTERN and the length rule instead.
     */
    private static final String ECOLOGY_BACKUP_TEMP_DIR_PREFIX = "ecology_backup_temp_";
    /**
     * Minimum suffix length after the prefix that isEcologyBackupTempDirName accepts when the
     * suffix does not match the hex or UUID id pattern; 32 equals the length of a hex id written
     * without dashes.
     */
    private static final int ECOLOGY_BACKUP_TEMP_ID_MIN_LEN = 32;

/**
 * Once decrypted, the action is compared in order down the chain, so the first branch whose name
 * matches wins. The metric commands compare ignoring case and the string actions compare exactly.
 * Most branches decrypt their own parameters with the same salt; in many of them a decrypt that
 * throws is only printed, and the variable keeps the value as received. A branch that finishes
 * without returning reaches the status 0 not-supported map at the bottom.
 */
@Override
    public Map<String, Object> execute(Object req) {
        // The cast assumes the host passes a fastjson JSONObject; any other type raises
        // ClassCastException out of execute before any branch runs.
        JSONObject param = (JSONObject) req;
        String action = param.getString("action");
        try{
            // The action itself is encrypted. A decryption failure ends the request here with
            // status 0, so no branch ever compares against undecrypted text.
            action = AESCoder.decrypt(action, getSalt());
        }catch (Exception e){
            logger.error("AESCoder.decrypt action error ", e);
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg","decrypt action error");
            return result;
        }
        // Checked on the decrypted text, so a request whose action decrypts to nothing gets this
        // message instead of the not-supported one at the end.
        if(UtilString.isEmpty(action)){
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg","Please set the action parameter");
            return result;
        }

        // The metric, cleanup and configuration calls below all share this one ActionServer
        // instance, fetched once per request.
        ActionServer as = ActionServer.getInstance();

        // The metric commands compare with equalsIgnoreCase against ConstantServerCmd names, so
        // cpu and CPU both reach getCpu. The string actions further down compare with equals and
        // are case-sensitive.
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
        	// If decryption throws, the empty catch keeps the value as received, and that raw
        	// value is what gets stored under jstackOpen.
        	String jstackOpen = param.getString("jstackOpen");
        	logger.info("changeJstackOpen jstackOpen=" + jstackOpen);
        	try{
        		jstackOpen = AESCoder.decrypt(jstackOpen, getSalt());
        	}catch (Exception e){

			}
        	// setProperty changes the in-memory settings and saveProp writes them out. The
        	// response then reads the flag back from UtilProperties, so it reports what was stored
        	// rather than echoing the request.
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
            // Unlike the metric branches above, this comparison uses equals, so the disk action
            // must match ConstantServerCmd.DISK's name exactly, including case.
            return as.getDiskSpace();
        }else if("UNZIP".equals(action)){
            // UNZIP extracts srcPath into dest with UtilZip.unzip and then runs chmod on dest,
            // which does nothing on Windows. Any exception from decryption, extraction or the
            // permission change returns status 0 carrying the exception message.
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
            // Same flow as UNZIP except extraction goes through UtilZip.unzipFileNatively with
            // File arguments, and the archive parameter is named source instead of srcPath.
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
            // Returns LinuxOP's free-memory figure as data with status 1; this branch reads no
            // parameters.
            Long machineFreeMem = LinuxOP.getMachineFreeMem();
            return buildResult(1, "", machineFreeMem);
        }else if("CLEAR_LIBREOFFICE_SERVER".equals(action)){
            try {
                // shLibreofficeClear reports false only when scanning /opt throws, so status 0
                // here means the scan itself failed, not that an individual uninstall script
                // failed.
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
            // paths is a comma-separated list. An entry ending in redis is widened to every
            // sibling whose name contains redis, and each of those is passed to shClear; other
            // entries go to shClear as given. Status 1 means the loop completed without an
            // exception; the boolean that shClear returns for each path is not part of the reply.
            String paths = param.getString("paths");
            String physicallyDelete = param.getString("physicallyDelete");
            try{
                paths = AESCoder.decrypt(paths, getSalt());
                physicallyDelete = AESCoder.decrypt(physicallyDelete, getSalt());
                // Entries are not trimmed, so a space after a comma stays part of the path that
                // follows it.
                String[] pathArr = paths.split(",");
                for(int i=0;i<pathArr.length;i++){
                    String path = pathArr[i];
                    if(path.endsWith("redis")) {
                        // 清理同级目录下所有redis相关目录
                        File file = new File(path);
                        // For example, /opt/app/redis lists /opt/app and clears redis, redis-6 and
                        // any other child whose name contains redis. A parent that lists as null
                        // or empty skips the entry without clearing anything.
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
            // Each comma-separated path goes to shE10Clear, which stops the service through
            // bin/shutdown.sh and optionally deletes the directory. As in CLEAR_AROUND_SERVER,
            // per-path results do not change the reply.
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
            // The deletion outcome travels in data while status stays 1. A decryption or delete
            // exception leaves success at false, so data false covers both a refused and a failed
            // deletion.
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
            // ADD_CONFIG serves two sub-operations chosen by the decrypted type: checkFileExist
            // reports whether catalinaPath exists, and addConfig hands path and value to
            // MigrationUtil.addConfig. Any other type returns nothing here and falls through to
            // the not-supported result.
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
            // The boolean from MigrationUtil is both appended to msg and returned as data; status
            // is 1 whichever way the edit went, so callers must read data.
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
            // Only the path is sent; MigrationUtil.updateConfigForTomcat decides what to change in
            // the file.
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
            // The request key is weappPath even though the local is named catalinaPath. Each
            // parameter is decrypted in its own try, and either failure returns status 0 with that
            // exception's message before MigrationUtil is called.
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
            // The configuration text from MigrationUtil is placed both in msg, after the fixed
            // prefix, and in data.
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
            // Sends sourcePath to destPath through SendMsgProcessor with overTime from the
            // request. Status is 1 only when sendFileToServer returns true; a false return gives
            // status 0 with no message, and an exception gives status 0 with its message.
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
        	// Pre-check before migration. For each entry parsed from the install configuration it
        	// writes a check configuration with buidConfigForCheckEnv and then runs the shell
        	// script. The first response whose status is true ends the loop with success;
        	// otherwise the response's data is judged by checkResp, and a false result ends it
        	// with failure. Decryption errors are only printed, and a missing or empty entry list
        	// counts as success.
        	String shellPath = param.getString("shellPath");
        	String execPath = param.getString("execPath");
        	String overTimeStr = param.getString("overTime");
			String mark = param.getString("mark");
			String targetPage = param.getString("targetPage");
			String dataType = param.getString("dataType");
			String javaHome = param.getString("javaHome");
             String targetPath = param.getString("targetPath");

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
             // parseInstallConf takes no path argument, so which configuration it reads is decided
             // inside MigrationUtil. Entries lacking serverName or serverPort are skipped by the
             // loop below.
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
                 // The configuration for this entry is written just before the script runs, so
                 // each run sees the values of the entry being checked. A blank execPath passes
                 // null as the working directory.
                 response = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark,targetPage,dataType);
                 // The script response must be JSON with a status field; a parse failure or a
                 // missing status throws out of execute, since nothing in this branch catches it.
                 JSONObject resObj = JSON.parseObject(response);
                 if (resObj.get("status").toString().equals("true")) {
                     return buildResult(1, "", true);
                 }
                 String data = resObj.getString("data");
                 // checkResp reads only its first argument. A data string that is blank, or whose
                 // status is not exactly true, makes the whole pre-check fail immediately without
                 // trying the remaining entries.
                 boolean success = checkResp(data, targetPage, dataType);
                 if(!success) {
                     return buildResult(0, "", false);
                 }
             }

             return buildResult(1, "", true);

        }else if("MigrationRenameFile".equals(action)){
             // Renames the installPath directory inside its parent to bak_<dataStr>_<name>; for
             // example /opt/app/node with dataStr v1 becomes /opt/app/bak_v1_node. A path that
             // does not exist or is not a directory returns failed.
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
            // Passes the decrypted install paths, both IPs and the JDK path to
            // MigrationUtil.modifyServerCatalinaSh. Decryption errors are printed only, and the
            // values are logged before the call.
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
        	// EXEC_SCRIPT packages a node for migration. Parameters go through null2String before
        	// decryption, so an absent key does not hand null to AESCoder. Old PreMigrate archives
        	// in installPath are deleted first, gateway systemd unit files are copied into
        	// installPath, and then the script runs. Status is always 1; data holds the script
        	// output, or null if the script threw.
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
            // Only regular files whose names end with -PreMigrate.tar.gz are removed;
            // subdirectories and other files in installPath stay.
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
            // The two gateway checks are independent contains tests. The unit file is chosen by
            // the request port, so a port of 8000 copies the matching _8000.service file from
            // /usr/lib/systemd/system into installPath, and the copy result is only logged.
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

        	// A blank execPath passes null as the working directory, leaving the choice of
        	// directory to UtilShell.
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
            // EXEC_SCRIPT_INSTALL unpacks a migrated node on the target host. Required values are
            // checked after decryption; the second check covers the port and IP fields, which are
            // required for every service, not only gateways. The install directory is targetPath
            // joined with serverName, the script runs, and for gateway services the packed unit
            // file is copied back to /usr/lib/systemd/system under the target port before
            // MigrationUtil.handlerGateWay updates ports, IPs and paths.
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
            // Avoids a doubled separator: /data/ plus app gives /data/app, and /data plus app
            // gives the same result.
            if (targetPath.endsWith(File.separator)) {
                installPath = targetPath + serverName;
            } else {
                installPath = targetPath + File.separator + serverName;
            }

            File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
            String shellExecuteStr = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);

            logger.info("解压文件返回值shellExecuteStr:" + shellExecuteStr);
            // Any file in installPath whose name contains the gateway prefix is copied to the unit
            // file named for targetPort, so a unit packed as _8000 and installed with target port
            // 9000 lands as _9000.service. The copy and the gateway rewrite results are only
            // logged; the reply carries the unpack output.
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
        	// Same parameters as EXEC_SCRIPT_NORMAL without the logging option; the script goes to
        	// executeScriptPushMsg, whose return value becomes data with status 1.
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
        	// start and end bound the range passed to PortUtil.getRandomFreePort. Both must
        	// decrypt to integers, since parseInt runs outside the try and a NumberFormatException
        	// would leave execute.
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
			// Reports the java.home of the agent's own JVM, not of any monitored service.
			return buildResult(1, "", System.getProperties().getProperty("java.home"));
		}else if("EXEC_SCRIPT_JAVA".equals(action)){
        	// Only shellPath and execPath are passed to executeScriptJavaWithResult. Status
        	// follows XcShellResult.isSuccess, data carries its result text, and the whole result
        	// object is logged.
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
			// writeLog is optional and decrypted only when present. The value 1 wraps the run with
			// a start entry and a result entry in LogUtil's EXEC_SCRIPT_NORMAL log; anything else
			// runs silently.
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
			// hasResponse set to 1 selects doWindowsBatHasResponse, any other or absent value
			// selects doWindowsBat; both receive execPath as the directory. Decryption and
			// execution share one try, so a decryption error aborts with status 0 instead of
			// running with encrypted text.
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
			// The initial value is replaced from the request before use. Decryption, parsing and
			// the run sit in one try, so a bad timeout returns status 0 rather than running with
			// this value.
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
				// Runs with a fixed 60000 ms timeout and a null mark; only the script path is read
				// from the request.
				String result = UtilShell.getInstance().doWindowsBat(shellPath,  60000L,null);
				return buildResult(1, "", result);
			}catch (Exception e){
				LogUtil.writeErrorLog("EXEC_BAT_SILENCE","EXEC_BAT_SILENCE发生异常,原因：",e);
				return buildResult(0, "EXEC_BAT_SILENCE发生异常", "");
			}

		} else if ("NettyShutdown".equals(action)) {
			// The offline mark and the client stop happen before the kill, because kill -9 ends
			// the JVM without running shutdown hooks or finally blocks.
			as.nettyMarkOff();
			NettyCommon nettyCommon = NettyCommon.getInstance();
			nettyCommon.getSocketClient().stop();
			List<String> cmds = new ArrayList<String>();
			String name = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime bean's name has the form pid@host on HotSpot JVMs, so the text before @
			// is this agent process's pid.
			String pid = name.split("@")[0];
			logger.info("update：当前运维平台代理pid:{}", pid);
			cmds.add("kill");
			cmds.add("-9");
			cmds.add(pid);
			UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 10000l,"kill monitor");
			return buildResult(1, "", 1);
		}else if ("configAction".equals(action)){
			// configAction reads and writes a configuration file chosen by fileName. The name
			// e-monitor-robot maps to the agent's own conf/systemSetting.properties; names ending
			// in .yaml or .yml go to ymlAction and all others to propAction. An operation those
			// helpers do not know returns null, and any exception is printed, and both cases fall
			// through to the not-supported result.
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
			// Returns ActionServer.getDiskCapacity for the decrypted path with status 1 and msg 1;
			// a blank path is rejected before decryption.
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
			// Builds the jstat path from the agent's configured JDK, for example <jdk>/bin/jstat,
			// and lets OtherJavaProcessMonitorService query the given pid with it. Any failure
			// returns status 0 with the exception message as data.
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
			// readFile returns content through FileUtil.getLineContendByChart with UTF-8, whereas
			// the read action below uses FileUtil.read on the absolute path.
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
			// A missing file, a decryption error or a read error all give status 0 with null data.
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
			// The decrypted port text is passed as a string to checkPortByNetStat; any failure
			// gives status 0 with null data.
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
			// Sends input to host and port over TCP through the helper's tcp method. port must
			// decrypt to an integer; otherwise parseInt throws inside the try and status 0 with
			// null data is returned.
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
			// Opens the decrypted WebSocket URL through the helper and returns its result as data.
			String url = (String) param.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				return buildResult(1, "", WeaverImHelper.webSocket(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);
		} else if ("tcps".equals(action)) {
			// ports decrypts to a JSON array of integers, for example [80,443], parsed with
			// fastjson; every port is probed on the same host with the same input.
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
			// clearLog hands the decrypted age window, file name, log path, service name and
			// warning flag to ActionServer.doClear. timeDiff stays null if decryption or parsing
			// fails, and doClear then receives null.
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
			// Extra matching options travel as request keys with a prefix: cmr_ keys form the
			// replace map and cms_ keys the split map, each with the prefix removed, so cmr_host
			// becomes host. Their values are decrypted in place after collection. fileType must
			// decrypt to an integer, because parseInt runs outside the try.
			String configMatch = (String)param.get("configMatch");
			String filePath = (String)param.get("filePath");
			String fileType = (String)param.get("fileType");
			Map<String, String> configMatchReplace = new LinkedHashMap<String, String>();
			for(String key : param.keySet()) {
				if(key.startsWith("cmr_")) {
					// replace removes every occurrence of the prefix, not just the leading one, so
					// a key such as cmr_a_cmr_b becomes a_b.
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
					// Replacing values for keys already present does not change the map's
					// structure, so updating during keySet iteration does not throw
					// ConcurrentModificationException.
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
			// configMatch is a comma-separated list; each entry is looked up in filePath with
			// MonitorConfigUtils, and all found values are concatenated in list order into one
			// result list.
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
			// For each configured value holding -XX:HeapDumpPath=, the path after it is taken up
			// to the next whitespace, and every .hprof file in that path's parent directory is
			// deleted. For example -XX:HeapDumpPath=/data/dump/heap.hprof clears all .hprof files
			// in /data/dump, not only heap.hprof.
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
							// The lazy group stops at the first whitespace or the end of the
							// value, so later JVM options on the same line are not taken into the
							// path.
							Pattern pattern = Pattern.compile("-XX:HeapDumpPath=(.*?)(?:\\s|$)");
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
			// When no oldValue is sent, newValue is passed as both the old and the new value to
			// updateMonitorConfigValue.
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
			// Same collection scheme as getConfigValue, but the cmr_ map is a HashMap here while
			// the cms_ map is a LinkedHashMap, so only the split map keeps insertion order. value
			// and configVerify are decrypted as well and passed to ActionServer.modifyConfig;
			// fileType must again decrypt to an integer.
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
			// copyFile checks that the source exists before decrypting target and type. A
			// directory source is copied as a tree even when type is not dir. Success is judged by
			// whether target exists afterwards, so a target that existed before the copy also
			// reports success. An exception is logged and falls through to the not-supported
			// result.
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
			// Hands the decrypted path to ImUtil.covertFile; conversion errors are only written to
			// LogUtil's error log.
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

			// getDiskUsage and getDiskFree both use DiskUtil on the decrypted directory and return
			// status 1 with msg 1; a decryption error is printed and the value as received is
			// used.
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
			// Decryption failures here are rethrown as RuntimeException, so they leave execute
			// instead of producing a status 0 result. jarname is a comma-separated list copied
			// into a mutable ArrayList before SplitCommonHelper.checkJarUpgrade checks it against
			// libPath.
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
			// Reads a system property of the agent's own JVM; an unset key gives null data with
			// status 1, and a decryption error is rethrown.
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
			// COPY_DIR zips srcPath into zipPath and then moves srcPath under targetPath, keeping
			// its name. ${monitor.home} in either path is replaced by RuntimeUtil.getAppPath().
			// The move uses File.renameTo, which may fail across file systems; a failed move
			// becomes an exception that execute rethrows as RuntimeException, and the archive
			// already written stays in place.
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
			// A decryption failure is reported with status 0; otherwise FileAccessHelper.check's
			// response object is returned as data.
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
			// paths decrypts to a JSON array of strings, and the result maps each path to whether
			// it exists. Duplicate paths collapse into one key.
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
			// True only when the path exists and lists at least one child. A path that exists but
			// is a file lists as null, and the resulting exception is reported as status 0.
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
			// Checks whether a node is present by looking for marker classes under installPath's
			// webapps/ROOT/WEB-INF/classes; decryption errors are rethrown as RuntimeException.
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
			// Lists second-level directory names under basePath through unregisteredServerDet;
			// decryption errors are rethrown as RuntimeException.
			String basePathParam = (String) param.get("basePath");
			try {
				String basePath = AESCoder.decrypt(basePathParam, getSalt());
				return buildResult(1, "", unregisteredServerDet(basePath));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else if("fileList".equals(action)){
			// Returns the bare child names from File.list. A file path lists as null,
			// Arrays.asList then throws, and the catch answers with status 0.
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
			// Each child becomes a map with fileName, lastModifyTime in epoch milliseconds and
			// fileSize in bytes. A path that lists as null makes requireNonNull throw, which gives
			// the error result.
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
			// updateFile rewrites one file by text replacement. The whole file is read as UTF-8;
			// if source is absent nothing changes and status is 0. If check is non-empty and
			// already present, the file is taken as updated and left alone, so repeated calls do
			// not apply the replacement twice. Otherwise every occurrence of source becomes
			// target, and the content is written back as a single list element.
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
			// Writes the decrypted content through FileUtil.writeToFile as one element; decryption
			// and write failures each return their own status 0 message.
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
			// Same as writeToFile but through writeToFilePreservePermissions with an explicit
			// UTF-8 charset.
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
			// Applies FileUtil.power to the decrypted path; data is true on success, and any
			// exception returns status 0 with a message.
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
			// Removes one key from a properties file through PropUtil.remove after confirming the
			// file exists; the removal result is returned as data.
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
			// Copies the file into a backup folder under MonitroConfig's resinHome, then deletes
			// it. The folder name is the whole path with separators turned into underscores, so
			// /opt/a/b.conf is copied to app/fusionTmp/_opt_a_b.conf/b.conf. A missing file
			// returns status 1 with data -1, and data otherwise reports whether the delete
			// succeeded.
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
			// Reports the usable space of the file store holding the directory, in whole MiB by
			// integer division; for example 5,368,709,120 usable bytes give 5120.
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
			// Reads one stack dump from the thread collection folder under the agent home, in
			// subfolder dir. endTime must match yyyy-MM-dd HH:mm:ss, because LocalDateTime.parse
			// runs outside any try.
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
			// Hutool's size sums a directory's contents recursively, so a directory path gives its
			// total size in bytes, and a plain file gives its length.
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
			// A directory is removed with all its contents by FileUtils.deleteDirectory; a single
			// file goes through File.delete. A missing path returns status 0.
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
			// Clears entries in the given directory, keeping only those last modified today.
			// Before deleting it refuses a missing path, a blank path, the root /, a path whose
			// absolute form contains the test value, and anything that is not a directory.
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
				// isToDay compares calendar days, so an entry modified just before midnight is
				// deleted soon after it. A failure on one entry is logged and the loop goes on
				// with the rest.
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
			// FileUtils.moveDirectory requires the source to be a directory and the target not to
			// exist, throwing otherwise. Exceptions are logged and fall through to the
			// not-supported result.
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
			// The decrypted working directory and command go to executeShell, whose boolean is
			// returned as data with status 1.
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
			// Creates the target's parent directories, zips source into target with UtilZip.toZip,
			// and judges success by the target existing afterwards; any exception answers status
			// 0.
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
			// mvLib moves out of libPath every entry that JarUtils.removeDuplicateJars does not
			// keep. All entry names are listed, the kept names are removed from a copy of that
			// list, and the rest are renamed into targetPath. For example, with [a-1.jar, a-2.jar,
			// b.jar] listed and [a-2.jar, b.jar] kept, only a-1.jar moves.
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
			// Fetches the decrypted URL with Hutool's HttpUtil.get using a 5000 ms timeout and
			// returns the response body as data.
			String url = (String)param.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				return buildResult(1, "getHttp", HttpUtil.get(url,5000));
			}catch(Exception e) {
				e.printStackTrace();
				return buildResult(0, "getHttp错误", false);
			}
		}else if("getOsProcesses".equals(action)){
			// Both filters are optional; a failed decryption is logged and the value as received
			// is still passed to OshiScanHelper.getOsProcesses.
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
				// Memory and CPU top-ten lists come from ActionServer; any exception answers
				// status 0 with data false.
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
			// Writes one key into a properties file under the agent's conf directory, creating the
			// file and its parent directories first when missing.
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
			// Extracts with ZipUtils.unpack, then runs chmod on dest on non-Windows hosts; whether
			// dest exists afterwards decides which message is logged and returned.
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
			// A blank installPath runs the command and returns its output lines; otherwise the
			// path is decrypted, the command runs in that directory, and only true is returned.
			// installPath is decrypted only when present, so a blank value is never passed to
			// AESCoder.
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
			// This branch edits a source file chosen by type: get returns the file with zero-based
			// line numbers prefixed, add overwrites it with logContent, delete removes it, and
			// addByLineNum inserts logContent before the given zero-based line.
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
							// Numbering starts at zero, matching the index that addByLineNum
							// expects, so a number read from get can be sent back unchanged.
							fileContent.append("行号:" + lineNumber++).append("|").append(line).append("\n");
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException ignore) {
							}
						}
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
				// writeFilecontent replaces the whole file with logContent in UTF-8, creating the
				// file if it is absent.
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
				// lineNum must decrypt to an integer from 0 to the line count; lines.add throws
				// IndexOutOfBoundsException outside that range. For example, with lines a and b
				// and lineNum 1 the file becomes a, X, b. Reading and writing here go through
				// FileReader and FileWriter, so the platform default charset applies, unlike add,
				// which writes UTF-8.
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
			// Searches the direct children of FILE_PATH plus serverName for .class files whose
			// names contain className with its .java suffix removed; matches are joined with
			// commas. Subdirectories are not searched.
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
			// Toggles nginx access logging: every non-blank line containing access_log, commented
			// or not, is replaced whole by a fixed directive, with a leading # when editStatus is
			// false. Indentation and any custom format on those lines are lost; for example an
			// indented access_log off; becomes access_log logs/access.log main; when enabling.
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
				// Uses OSHI to read the agent's own process id.
				SystemInfo systemInfo = new SystemInfo();
				int pid = systemInfo.getOperatingSystem().getProcessId();
				return buildResult(1, "true", pid);
			} catch (Exception e) {
				logger.error("获取pid错误",e);
				return buildResult(0, "获取pid错误" + e, false);
			}	
		}else if("getFilePermissionInfo".equals(action)){
			try {
				// Returns the owner of the path, of each direct child and of the agent process. A
				// path that is not a listable directory makes requireNonNull throw, which is
				// reported as status 0.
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
			// Rewrites shellPath to use javac from the agent's own JDK: java.home with /jre
			// removed is joined to the text from /bin/javac onward. With java.home /usr/jdk/jre,
			// /x/jdk/bin/javac -d out A.java becomes /usr/jdk/bin/javac -d out A.java. shellPath
			// must contain /bin/javac, otherwise substring receives -1 and throws.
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
			// Lists the entry names in configPath with File.list; a path that does not exist gives
			// status 0.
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
			// serviceCompression archives one service directory into realBakPath/serverName. It
			// checks the source exists, prepares the backup directory with
			// createDirectorySecurely, builds the relative exclude list, and calls compressFolder.
			// The archive path gets no extension added, and data returns that path on success.
			String serverDir = (String) param.get("serverDir");
			String serverName = (String) param.get("serverName");
			String realBakPath = (String) param.get("realBakPath");
			// containsKey is recorded separately so an absent key is never passed to decrypt; an
			// absent or blank value is later replaced by an empty string before compressFolder.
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
			// A non-null map from createDirectorySecurely is already a complete failure result and
			// is returned as is; null means the directory exists and is writable.
			Map<String, Object> dirResult = createDirectorySecurely(realBakPath, "Ecology Backup");
			if (dirResult != null) {
				return dirResult;
			}
			// 开始进行备份
			try {
				// Entries are paths relative to serverDir. The top-level names are listed whether
				// or not they exist; isExcluded simply never matches a missing one, and the Linux
				// path drops missing names before building its -x options.
				List<String> excludeFolders = new ArrayList<>(Arrays.asList("log", "logs", "temp", "versionupgrade", "commondb", "sqlupgrade", "data", "languagepack"));
				// 在标准业务服务 classpath 目录排除集合中，逐项校验 webapps/ROOT/WEB-INF/classes 下目录存在后再加入排除
				List<String> classpathExcludes = Arrays.asList(
						"webapps/ROOT/WEB-INF/classes/commondb",
						"webapps/ROOT/WEB-INF/classes/sqlupgrade",
						"webapps/ROOT/WEB-INF/classes/data",
						"webapps/ROOT/WEB-INF/classes/languagepack"
				);
				// Each classes subdirectory is added only if it exists under serverDir and is not
				// already listed, so the list holds no duplicates.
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
				// The runtime directory is left out only for a recognised business service root
				// that actually contains it.
				boolean excludeE10Runtime = isE10BusinessServiceRoot(serverDir, serverName)
				        && StringUtils.isNotBlank(serverDir)
				        && new File(serverDir, E10_RUNTIME_DIR).exists();
				if (excludeE10Runtime && !excludeFolders.contains(E10_RUNTIME_DIR)) {
				    excludeFolders.add(E10_RUNTIME_DIR);
				    LoggerUtil.writeInfoLog("Ecology Backup: E10业务服务备份排除runtime目录");
				}
				// For a service whose name contains the IM service marker but not leveldb, its db
				// folders are excluded when present, checked both at the root and one level down.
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
				// The archive is written as realBakPath, a separator, then serverName; a blank
				// extra-codes value means only the default codes are used.
				compressFolder(serverDir, realBakPath + File.separator + serverName, excludeFolders,
				        StrUtil.emptyToDefault(linuxZipExtraSkipCodes, ""));
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩备份文件 " + serverName + " 失败");
				return buildResult(0, "压缩备份文件" + serverName + " 失败", "backupFailed");
			}
			return buildResult(1, "备份成功", realBakPath + File.separator + serverName);
		}else if("upgradeMiddleware".equals(action)){
			// upgradeMiddleware replaces a Tomcat installation. Windows hosts are handed to
			// upgradeMiddlewareWindows. Elsewhere the install directory is moved into a
			// timestamped backup, the tar.gz package is unpacked next to it, its tomcat folder is
			// renamed to the old name, and webapps, catalina.sh and server.xml settings are
			// carried over from the backup. Progress and failures are pushed to targetId through
			// UpgradeNettyHandler.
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
			String movedBackupDir = null;

			try {
				LoggerUtil.writeInfoLog("开始解密升级参数");
				installPath = AESCoder.decrypt(installPath, getSalt());
				tomcatFile = AESCoder.decrypt(tomcatFile, getSalt());
				targetId = AESCoder.decrypt(targetId, getSalt());
				ip = AESCoder.decrypt(ip, getSalt());
				backupTimestamp = AESCoder.decrypt(backupTimestamp, getSalt());
				// serverName and serverPort are optional and decrypted only when present; the
				// Windows path uses them to choose the service name and as a fallback port.
				serverName = StrUtil.isNotBlank(serverName) ? AESCoder.decrypt(serverName, getSalt()) : serverName;
				serverPort = StrUtil.isNotBlank(serverPort) ? AESCoder.decrypt(serverPort, getSalt()) : serverPort;

				LoggerUtil.writeInfoLog("解密参数成功: installPath=" + installPath + ", tomcatFile=" + tomcatFile);
				// Assigning here satisfies Java's definite-assignment rule: the catch of the next
				// try uses logPrefix and dirName, and this catch returns, so every path that
				// reaches the next try has set them.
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
				// Hutool's getParent with level 1 gives the directory holding installPath, where
				// both the backup root and the unpacked package go.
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

				// A zip package holds a Windows Tomcat, which the tar extraction below cannot unpack.
				if (StrUtil.endWithIgnoreCase(tomcatFile, ".zip")) {
					String errorMsg = logPrefix + "Linux Tomcat升级不支持 zip 升级包: " + tomcatFile;
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：Linux Tomcat升级不支持 zip 升级包" + " " + dirName + " ip " + ip);
					return buildResult(0, "升级包格式不支持", errorMsg);
				}

				if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
					String errorMsg = logPrefix + "Tomcat安装路径不存在: " + installPath;
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：Tomcat安装路径不存在" + " " + dirName + " ip " + ip);
					return buildResult(0, "Tomcat安装路径不存在", errorMsg);
				}

				LoggerUtil.writeInfoLog(logPrefix + "开始备份当前服务文件");
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在备份当前服务文件" + " " + dirName + " ip " + ip);
				// Backups are laid out as <parent>/tomcat-update-bak/<backupTimestamp>/<dirName>;
				// reusing a timestamp points at the same folder.
				String backupBaseDir = parentPath + File.separator + "tomcat-update-bak";
				cn.hutool.core.io.FileUtil.mkdir(backupBaseDir);

				String backupTimestampDir = backupBaseDir + File.separator + backupTimestamp;
				cn.hutool.core.io.FileUtil.mkdir(backupTimestampDir);

				String targetDir = backupTimestampDir + File.separator + dirName;
				// A failed step from here on has the backup moved back in the finally below.
				cn.hutool.core.io.FileUtil.move(new File(installPath), new File(targetDir), true);
				// Set right after the move, so any return or exception from here on makes the
				// finally block restore the old directory. The validation returns above this point
				// leave the installation untouched.
				movedBackupDir = targetDir;
				LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + targetDir);


				LoggerUtil.writeInfoLog(logPrefix + "开始解压Tomcat升级包");
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在解压 Tomcat " + dirName + " ip " + ip);
				// The package is expected to hold a top-level folder named tomcat, which the
				// existence check below confirms after extraction.
				String cmd = String.format("tar -zxf %s -C %s", tomcatFile, parentPath);
				LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: " + cmd);
				CommandUtil.execSystemCommand(cmd);

				if (!cn.hutool.core.io.FileUtil.exist(parentPath + File.separator + "tomcat")) {
					String errorMsg = logPrefix + "解压后的tomcat目录不存在";
					LoggerUtil.writeInfoLog(errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：解压后的tomcat目录不存在" + " " + dirName + " ip " + ip);
					return buildResult(0, "解压后的tomcat目录不存在", errorMsg);
				}

				// A failed chmod is logged and reported to the caller but does not stop the
				// upgrade.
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

				// Renaming parent/tomcat to the old directory name recreates installPath, which
				// the earlier move had taken away.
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
					// Hutool copies the webapps folder into installPath, so it lands at
					// installPath/webapps and overwrites files of the same name that came with the
					// package.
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
					// The old catalina.sh replaces the package's copy inside the new bin folder,
					// and updateCatalinaScript then edits that file in place.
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
					// updateServerScript receives both the backed-up and the new server.xml, so
					// settings can be carried from the old file into the new one.
					TomcatScriptUpdater.updateServerScript(oldServerXmlPath, newServerXmlPath);
					LoggerUtil.writeInfoLog(logPrefix + "更新server.xml配置文件成功");
				} catch (Exception e) {
					String errorMsg = logPrefix + "更新server.xml文件失败: " + e.getMessage();
					LoggerUtil.writeErrorLog(e, errorMsg);
					UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：更新server.xml文件失败" + " " + dirName + " ip " + ip);
					return buildResult(0, "更新server.xml文件失败", errorMsg);
				}


				LoggerUtil.writeInfoLog(logPrefix + "远程Tomcat升级成功完成");
				// Clearing the marker is the last step of the success path; it tells the finally
				// block not to roll back.
				movedBackupDir = null;
			} catch (Exception e) {
				String errorMsg = logPrefix + "升级过程发生异常: " + e.getMessage();
				LoggerUtil.writeErrorLog(e, errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：" + e.getMessage() + " " + dirName + " ip " + ip);
				return buildResult(0, "升级失败", errorMsg);
			} finally {
				// Rollback deletes the partly built installPath and then moves the backup
				// directory back into its place; a failure during rollback is only logged, and the
				// reply already chosen is kept.
				if (movedBackupDir != null) {
					try {
						cn.hutool.core.io.FileUtil.del(installPath);
						cn.hutool.core.io.FileUtil.move(new File(movedBackupDir), new File(installPath), true);
						LoggerUtil.writeInfoLog(logPrefix + "升级失败，已按备份回滚: " + movedBackupDir);
					} catch (Exception e) {
						LoggerUtil.writeErrorLog(e, logPrefix + "回滚失败: " + e.getMessage());
					}
				}
			}
			LoggerUtil.writeInfoLog(logPrefix + "升级成功");
			return buildResult(1, "升级成功", "success");
		}else if ("createDir".equals(action)) {
			// Creates the directory and any parents with Hutool's mkdir and reports completion; a
			// decryption error is printed and the value as received is used.
			String path = (String) param.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			cn.hutool.core.io.FileUtil.mkdir(path);
			return buildResult(1, "创建文件夹成功", "file creation complete");
		}else if ("cleanTempFiles".equals(action)) {
			// cleanTempFiles has two modes. With bakupPath it scans that directory for backup temp
			// folders by name and deletes them; tempDirPrefix is only compared for logging and
			// never widens the match. Without bakupPath it deletes tempFolderPath through
			// cleanTempFile. Each parameter is decrypted only when present.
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
			// Returns the file as a UTF-8 string; a missing path yields an empty string with
			// status 1.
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
			// page and pageSize stay null if decryption or parsing fails, and those nulls are
			// passed on to getRealTimeCmdLogs.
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
			// files is a comma-separated list resolved against dirPath. A name whose size cannot
			// be read is logged and left out of the map, so an absent key in the reply marks a
			// failed entry.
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
			// Finds directories above a size threshold with LargeDirectoryFinder; threshold is
			// parsed as a long, and currentPartitionOnly as a boolean, where anything other than
			// true means false.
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
			// Finds the topN largest entries under path; skipPaths decrypts to a JSON array of
			// DirectoryInfo objects describing entries to leave out.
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
			// start and end are parsed by Hutool's parseDateTime, which expects yyyy-MM-dd
			// HH:mm:ss; a parse or read failure is rethrown as RuntimeException.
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
			// Concatenates front-end files into one pack at
			// dirPath/build/.merge-dist/<pageHash>/<fileType>/<packName>. Each listed file is read
			// from dirPath after its version suffix is removed, and is preceded by a comment
			// holding the name as listed. Missing files are logged and skipped, and for js packs a
			// loader callback naming the pack and its files is appended at the end.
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
						// For example js/a.js?v=1a2b3c4d is read from dirPath/js/a.js, while its
						// header comment keeps the text with the suffix. Only ?v= followed by
						// eight lowercase letters or digits is removed.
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
				return buildResult(0, "Error compressing front resource: " + e.getMessage(), "");
			}
			return buildResult(1, "", "");
		}else if("writeFile".equals(action)){
			// Creates parent directories and the file when needed, then overwrites it through
			// PrintWriter; println adds a line separator after the content, and the platform
			// default charset is used.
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
			// Counts nginx access-log requests between the two times, which must be yyyy-MM-dd
			// HH:mm:ss in the host's default zone, and returns at most 100 URIs with their counts.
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
			// Delegates to NginxLogArchiver.clearDirtyDir and reports completion.
			new NginxLogArchiver().clearDirtyDir();
			logger.info("脏目录清理完成");
			return buildResult(0, "脏目录清理完成", true);
		}
		else if("getTomcatXmlTag".equals(action)){
			// Finds the tag in contextXmlPath whose attributeName equals attributeValue and
			// returns that tag's port attribute. The initial failure text doubles as a sentinel,
			// so a missing file or tag returns it as both msg and data.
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
			// Reads attributeName from tagName through XmlUtil.getAttribute; the failure text is
			// kept when the file does not exist.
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
		    // These values are passed to ActionServer as received, without decryption, and its
		    // result map is returned directly.
		    String ip = param.getString("ip");
		    String esInstallPath = param.getString("esInstallPath");
		    return as.diskPerformanceCheck(ip, esInstallPath);
		}
		else if ("getDiskHardwareId".equals(action)) {
		    String esInstallPath = param.getString("esInstallPath");
		    return as.queryDiskHardwareId(esInstallPath);
		}
        // Reached for unknown actions and for branches that end without returning; the map has
        // status and msg but no data key.
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", 0);
        logger.error("$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&&$$$$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&$:" + action);
        result.put("msg", "The Action : " + action + " is not supported");
        return result;
	}

    /**
     * 判断是否最后更新时间是否为当天
     * @param date
     * @return
     */
    private boolean isToDay(Date date){
        // SimpleDateFormat is not thread-safe, so a new one is built per call. Comparing the
        // formatted "yyyy-MM-dd" strings checks the calendar day in the default time zone, not a
        // 24-hour window.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateFormat = sdf.format(date);
        String toDay = sdf.format(new Date());
        return dateFormat.equals(toDay);
    }

    /**
     * Only InterruptedException and RuntimeException are turned into false. A normal return from
     * ShellUtil.execute counts as success.
     */
    private Boolean executeShell(String executePath,String executeCmd){
        try {
            // The command is passed as a single array element with executePath as the working
            // directory; how ShellUtil splits and runs it is decided inside that class.
            ShellUtil.execute(new File(executePath)
                    , new String[]{executeCmd});
        } catch (InterruptedException e) {
            LogUtil.writeErrorLog("脚本执行中断,原因：",e);
            return false;
        }catch (RuntimeException e){
            LogUtil.writeErrorLog("脚本执行失败,原因：",e);
            return false;
        }
        return true;
    }


    /**
     * 列出 basePath 下除 weaver-im 以外（e10-server 始终包含）各目录中的子目录名称
     * @param basePath
     * @return
     */
    private List<String> unregisteredServerDet(String basePath){
        // Two levels are read: children of basePath kept by the filter, then the directory names
        // inside each. For example, basePath/s1 holding a and b plus basePath/s2 holding c gives
        // [a, b, c] in listing order.
        List<String> list = new ArrayList<>();
        File file = new File(basePath);
        // Entries containing "e10-server" are always kept, even if they also contain "weaver-im".
        // Any other entry is kept only when its name lacks "weaver-im".
        File[] files = file.listFiles(path ->
                path.getName().contains("e10-server")
        || !path.getName().contains("weaver-im"));
        if (ArrayUtils.isEmpty(files)){
            return  list;
        }
        for (File e10File : files) {
            // A child that is a plain file lists as null and is skipped by the isEmpty check.
            File[] serverFile = e10File.listFiles(File::isDirectory);
            if (ArrayUtils.isEmpty(serverFile)){
                continue;
            }
            Arrays.stream(serverFile).forEach(subFile ->list.add(subFile.getName()));
        }
        return list;
    }

    /**
     *
     * @param installPath URL中的installPath来判断节点是否存在
     * @param signClassStr
     * @return
     */
    private boolean registerServerDet(String installPath,String signClassStr){
        // For example "com.x.Sign.class" becomes "com/x/Sign.class" on Linux. Every "." becomes a
        // separator, then "/class" is turned back into ".class". Several classes may be listed,
        // separated by commas.
        List<String> signClassList = Arrays.stream(((signClassStr.replace(".", File.separator)).replace(File.separator+"class", ".class")).split(",")).collect(Collectors.toList());
        // All marker classes are looked up under installPath/webapps/ROOT/WEB-INF/classes.
        String basePath = installPath + File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes";
        for (String signClass : signClassList) {
            String signClassPath = basePath + File.separator + signClass;
            // Each class is looked up both under classes/ and under classes/com/. The names may
            // therefore be given with or without a leading "com" package.
            String com_pre = basePath + File.separator + "com" + File.separator + signClass;
            if (!new File(signClassPath).exists()&&!new File(com_pre).exists()){
                continue;
            }else{
                // One marker class found under either path is enough to treat the node as present.
                return true;
            }
        }

        return false;
    }

    /**
     * json返回解析
     * @param respStr
     * @param command
     * @param moduleWeaverPath
     * @return
     */
    private boolean checkResp(String respStr,String command,String moduleWeaverPath){

        boolean success = false;
        String reason = "";
        if (StringUtil.hasText(respStr)) {
            JSONObject respObj = JSON.parseObject(respStr);
            if (respObj != null) {
                String status = respObj.getString("status");
                reason = (String) respObj.get("reason");
                // Only the exact string "true" counts as success. fastjson's getString also turns
                // a JSON boolean true into "true". Blank or null input returns false. Text that is
                // not valid JSON makes parseObject throw, and this method does not catch it.
                if (StringUtil.hasText(status) && "true".equals(status)) {
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * 安全创建目录的统一方法
     * @param dirPath 目录路径
     * @param purpose 用途说明（用于日志）
     * @return 创建结果Map，包含status、msg、data字段，null表示成功，非null表示失败需要提前返回
     */
    private Map<String, Object> createDirectorySecurely(String dirPath, String purpose) {
        // 1. 入参验证
        if (StringUtil.isEmpty(dirPath)) {
            String errorMsg = purpose + ":" + dirPath + " 目录路径为空，无法创建目录";
            LoggerUtil.writeInfoLog(errorMsg);
            return buildResult(0, "目录路径为空", "invalidPath");
        }

        // 2. 规范路径校验
        File targetDir = new File(dirPath);
        try {
            // The guard compares the path with its normalized form, so input with . or ..
            // segments, such as /bak/../x, is rejected with unsafePath; the canonical path appears
            // only in the log. getCanonicalPath can throw IOException, which gives
            // pathValidationFailed.
            String canonicalPath = targetDir.getCanonicalPath();
            String normalizedInput = targetDir.toPath().normalize().toString();
            if (!targetDir.toPath().toString().equals(normalizedInput)) {
                String errorMsg = purpose + ": 检测到不安全路径 " + dirPath + " -> " + canonicalPath;
                LoggerUtil.writeInfoLog(errorMsg);
                return buildResult(0, "路径不安全", "unsafePath");
            }
        } catch (IOException e) {
            String errorMsg = purpose + ": 路径验证失败 " + dirPath;
            LoggerUtil.writeErrorLog(e, errorMsg);
            return buildResult(0, "路径验证失败", "pathValidationFailed");
        }

        // 3. 目录存在性检查
        if (targetDir.exists()) {
            // An existing directory is accepted without creation only if writable, and an existing
            // file at the path is rejected, so the creation strategies below run only when nothing
            // is there.
            if (targetDir.isDirectory()) {
                // 检查写权限
                if (targetDir.canWrite()) {
                    String successMsg = purpose + ": 目录已存在且可写 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                    return null; // 目录已存在且可写，返回null表示成功
                }
                String errorMsg = purpose + ": 目录已存在但没有写权限 " + dirPath;
                LoggerUtil.writeInfoLog(errorMsg);
                return buildResult(0, "目录没有写权限", "noWritePermission");
            } else {
                String errorMsg = purpose + ": 路径已存在但不是目录 " + dirPath;
                LoggerUtil.writeInfoLog(errorMsg);
                return buildResult(0, "路径不是目录", "notDirectory");
            }
        }

        // 4. 依次尝试多种目录创建方式
        boolean dirCreated = false;
        Exception lastException = null;

        // 策略1: 使用 Hutool 创建
        if (!dirCreated) {
            try {
                cn.hutool.core.io.FileUtil.mkdir(dirPath);
                // Each strategy is checked by an existence test rather than by its return value.
                // The next strategy runs only when the directory is still missing.
                if (cn.hutool.core.io.FileUtil.exist(dirPath)) {
                    dirCreated = true;
                    String successMsg = purpose + ": 使用hutool成功创建目录 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                }
            } catch (Exception e) {
                lastException = e;
                String errorMsg = purpose + ": hutool创建目录失败 " + dirPath;
                LoggerUtil.writeErrorLog(e, errorMsg);
            }
        }

        // 策略2: 使用 Apache Commons IO 创建
        if (!dirCreated) {
            try {
                FileUtils.forceMkdir(targetDir);
                if (targetDir.exists() && targetDir.isDirectory()) {
                    dirCreated = true;
                    String successMsg = purpose + ": 使用Apache Commons IO成功创建目录 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                }
            } catch (IOException e) {
                lastException = e;
                String errorMsg = purpose + ": Apache Commons IO创建目录失败 " + dirPath;
                LoggerUtil.writeErrorLog(e, errorMsg);
            }
        }

        // 策略3: 使用 Java 原生 File.mkdirs() 创建
        if (!dirCreated) {
            try {
                // mkdirs returns false if the directory already exists. A directory left behind by
                // an earlier strategy that threw therefore does not count as created here.
                boolean result = targetDir.mkdirs();
                if (result && targetDir.exists() && targetDir.isDirectory()) {
                    dirCreated = true;
                    String successMsg = purpose + ": 使用Java原生API成功创建目录 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                }
            } catch (Exception e) {
                lastException = e;
                String errorMsg = purpose + ": Java原生API创建目录失败 " + dirPath;
                LoggerUtil.writeErrorLog(e, errorMsg);
            }
        }

        // 5. 最终验证和错误处理
        if (!dirCreated) {
            String errorMsg = "所有目录创建方法均失败";
            if (lastException != null) {
                errorMsg += "，最后错误: " + lastException.getMessage();
            }
            String finalMsg = purpose + ": " + errorMsg + " 路径: " + dirPath;
            LoggerUtil.writeInfoLog(finalMsg);
            return buildResult(0, "目录创建失败", "dirCreationFailed");
        }

        // 6. 最终权限验证
        if (!targetDir.canWrite()) {
            String errorMsg = purpose + ": 目录 " + dirPath + " 没有写权限";
            LoggerUtil.writeInfoLog(errorMsg);
            return buildResult(0, "目录没有写权限", "noWritePermission");
        }

        // 成功，返回null表示没有问题
        return null;
    }


    /**
     * 构建返回结果的辅助方法
     * @param status 状态码
     * @param msg 消息
     * @param data 数据
     * @return 结果Map
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {
        // Every key is set even when its value is null, so status, msg and data are always present
        // in the map.
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * 判断目录是否应当视为 E10 中间件入口目录
     */
    private boolean isE10BusinessServiceRoot(String serverDir, String serverName) {
        // For example "e10", "E10_node1", or a serverDir ending in "/E10" all match. "E100" does
        // not.
        if (StringUtils.equalsIgnoreCase("E10", serverName)) {
            return true;
        }
        if (StringUtils.startsWithIgnoreCase(serverName, "E10_")) {
            return true;
        }
        return StringUtils.isNotBlank(serverDir)
                && StringUtils.equalsIgnoreCase("E10", new File(serverDir).getName());
    }

    /**
     * 压缩文件夹，失败时清理不完整文件并重试
     *
     * @param sourcePath   被压缩的文件夹路径
     * @param targetPath   目标zip文件路径
     * @param excludeFolders 需要排除的文件夹（相对sourcePath的路径）
     * @param linuxZipExtraSkipCodes 传给 Linux zip 命令压缩的附加配置
     */
    private void compressFolder(String sourcePath, String targetPath, List<String> excludeFolders,
                                String linuxZipExtraSkipCodes) throws IOException {
        // At most two attempts, 2 seconds apart. A zero-length or missing archive counts as a
        // failed attempt, just like an exception.
        int maxRetries = 2; // 最大重试次数
        IOException lastException = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                // The OS check is repeated on each attempt; Windows uses zip4j, every other system
                // the zip command.
                if (SystemUtil.getOsInfo().isWindows()) {
                    zipFolderWithZip4j(sourcePath, targetPath, excludeFolders);
                } else {
                    zipFolderWithLinuxCommand(sourcePath, targetPath, excludeFolders, linuxZipExtraSkipCodes);
                }

                // 验证压缩文件是否创建成功
                File zipFile = new File(targetPath);
                // A zero-length archive counts as failure, because the zip command redirects into
                // targetPath and the shell creates that file before zip writes anything.
                if (zipFile.exists() && zipFile.length() > 0) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 压缩文件创建成功，大小: " +
                            FileUtils.byteCountToDisplaySize(zipFile.length()));
                    return;
                } else {
                    throw new IOException("压缩文件创建失败或为空文件: " + targetPath);
                }

            } catch (IOException e) {
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩尝试 %d/%d 失败: %s",
                        attempt, maxRetries, e.getMessage()));

                // The incomplete archive is removed only between attempts; after the last failed
                // attempt it is left on disk.
                if (attempt < maxRetries) {
                    // 清理不完整的文件
                    File zipFile = new File(targetPath);
                    if (zipFile.exists()) {
                        try {
                            Files.delete(zipFile.toPath());
                            LoggerUtil.writeInfoLog("Ecology Backup: 清理不完整的压缩文件，准备重试");
                        } catch (IOException cleanupException) {
                            LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
                        }
                    }

                    // 等待后重试
                    try {
                        Thread.sleep(2000); // 等待2秒
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored, and the IOException ends the loop
                        // without any further attempt.
                        Thread.currentThread().interrupt();
                        throw new IOException("压缩过程被中断", ie);
                    }
                }
            }
        }

        // 所有重试都失败了，抛出最后的异常
        LoggerUtil.writeErrorLog(lastException, "Ecology Backup: 压缩最终失败，已尝试 " + maxRetries + " 次");
        // lastException is never null here, since the loop ends without returning only after every
        // attempt has failed and set it.
        throw new IOException("压缩过程最终失败: " + lastException.getMessage(), lastException);
    }

    /**
     * 使用zip4j进行压缩
     */
    private void zipFolderWithZip4j(String sourcePath, String targetPath,
                                    List<String> excludeFolders) throws IOException {
        // Fast mode falls back to the legacy archiver only when it throws; locked files that fast
        // mode skips do not count as a failure.
        if (isWindowsFastModeEnabled()) {
            try {
                zipFolderWithZip4jFast(sourcePath, targetPath, excludeFolders);
                return;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: Windows 快速压缩失败，回退普通压缩");
                // 清理可能存在的不完整输出文件
                try {
                    // The half-written fast-mode archive is removed so the legacy path starts from
                    // no file.
                    Files.deleteIfExists(Paths.get(targetPath));
                } catch (Exception ignore) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 清理失败的压缩文件 " + targetPath);
                }
            }
        }
        zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
    }

    /**
     * Windows 快速模式：可选先复制到 staging 目录，再流式遍历压缩；
     * 被占用或拒绝访问的文件按配置重试，重试耗尽后跳过
     */
    private void zipFolderWithZip4jFast(String sourcePath, String targetPath,
                                        List<String> excludeFolders) throws IOException {
        long startTime = System.currentTimeMillis();

        // 预复制阶段：将源目录复制到 staging 后再压缩
        String actualSourcePath = sourcePath;
        String stagingPath = null;
        // Staging is off unless windowsStagingCopy is true. When enabled, robocopy mirrors the
        // source, minus excluded folders, into a staging directory, and the archive is built from
        // that copy.
        if (isWindowsStagingCopyEnabled()) {
            try {
                // If the staging copy throws, stagingPath stays null. The original folder is then
                // zipped and nothing is deleted in finally.
                stagingPath = performWindowsStagingCopy(sourcePath, excludeFolders);
                if (StringUtils.isNotBlank(stagingPath)) {
                    actualSourcePath = stagingPath;
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退直接压缩");
            }
        }

        // Checks the directory actually being zipped, which is the staging copy when one was made.
        File sourceFile = new File(actualSourcePath);
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + actualSourcePath);
        }

        final String finalSourcePath = actualSourcePath;
        // rootPath and finalSourcePath both point at the staging copy when one is used. Relative
        // entry names then match the walked paths.
        final Path rootPath = sourceFile.toPath();

        // 跟踪被跳过的文件数量
        List<String> skippedSamples = new ArrayList<>();
        AtomicInteger skippedCount = new AtomicInteger(0);
        AtomicInteger totalCount = new AtomicInteger(0);
        AtomicLong totalSize = new AtomicLong(0);

        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        // FAST level trades compression ratio for speed, unlike the NORMAL level used by the
        // legacy path.
        zipParameters.setCompressionLevel(CompressionLevel.FAST);

        // The walk stream is lazy and must be closed. Resources close in reverse order, so the
        // stream closes before the zip file.
        try (ZipFile zipFile = new ZipFile(targetPath);
             Stream<Path> stream = Files.walk(rootPath)) {
            stream.filter(Files::isRegularFile)
                  .filter(path -> !isExcluded(path, rootPath, excludeFolders))
                  .forEach(path -> {
                      // totalCount and totalSize include files that are later skipped. A file
                      // whose size cannot be read adds 0 bytes.
                      totalCount.incrementAndGet();
                      try {
                          // The size total feeds only the throughput figure in the final log line.
                          totalSize.addAndGet(Files.size(path));
                      } catch (IOException ignore) {
                          // 忽略获取大小失败的文件
                      }

                      String relativePath = getRelativePathSafely(finalSourcePath, path.toString());
                      // Each file gets its own copy of the parameters, so a file name set for one
                      // entry does not carry over to the next. A blank relative path leaves
                      // zip4j's default entry name.
                      ZipParameters fileParams = new ZipParameters(zipParameters);
                      if (StringUtils.isNotBlank(relativePath)) {
                          fileParams.setFileNameInZip(relativePath);
                      }

                      // Both retry settings are read from UtilProperties for every file, so a
                      // property change takes effect mid-archive. With the defaults of one retry
                      // and 300 ms, a locked file gets two attempts 300 ms apart before it is
                      // skipped.
                      int maxRetry = getWindowsLockRetryCount();
                      long retryInterval = getWindowsLockRetryIntervalMs();
                      // The loop allows maxRetry + 1 attempts. For example, maxRetry 3 gives 4
                      // tries with 3 sleeps before the file is skipped.
                      for (int i = 0; i <= maxRetry; i++) {
                          try {
                              zipFile.addFile(path.toFile(), fileParams);

                              break;
                          } catch (Exception e) {
                              // Only errors whose message looks like a lock or an access denial
                              // are retried or skipped; any other failure aborts the whole
                              // archive.
                              if (isLockOrAccessError(e)) {
                                  if (i < maxRetry) {
                                      sleepQuietly(retryInterval);
                                      continue;
                                  }
                                  // 重试耗尽仍被占用，跳过并记录样例文件
                                  skippedCount.incrementAndGet();
                                  // Only the first 5 skipped files are kept as log samples.
                                  // skippedCount still counts every one.
                                  if (skippedSamples.size() < 5) {
                                      skippedSamples.add(relativePath + " (" + e.getMessage() + ")");
                                  }
                                  LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用或拒绝访问，已跳过 " + relativePath);
                                  return;
                              }
                              // forEach cannot throw checked exceptions, so other errors are
                              // wrapped here and unwrapped at the catch below. zip4j's
                              // ZipException is an IOException, so it reaches compressFolder as
                              // one and can trigger a retry.
                              throw new RuntimeException(e);
                          }
                      }
                  });
        } catch (RuntimeException re) {
            // Unwraps IOExceptions thrown inside forEach; either kind of exception reaches
            // zipFolderWithZip4j, which falls back to the legacy archiver on any exception.
            if (re.getCause() instanceof IOException) {
                throw (IOException) re.getCause();
            }
            throw re;
        } finally {
            // 清理 staging 目录
            if (StringUtils.isNotBlank(stagingPath)) {
                try {
                    // The staging copy is deleted whether compression succeeded or failed.
                    FileUtils.deleteDirectory(new File(stagingPath));
                    LoggerUtil.writeInfoLog("Ecology Backup: 清理 staging 目录 " + stagingPath);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理 staging 目录失败 " + stagingPath);
                }
            }
        }

        // 输出统计信息
        long cost = System.currentTimeMillis() - startTime;
        // For example, 200 MB in 4000 ms gives 50.00 MB/s. A cost of 0 ms reports 0 instead of
        // dividing by zero.
        double speed = cost > 0 ? (totalSize.get() / (1024.0 * 1024.0)) / (cost / 1000.0) : 0;
        // Counts and throughput are logged only after the archive and the walk stream have closed.
        LoggerUtil.writeInfoLog(String.format(
            "Ecology Backup: Windows 快速压缩完成，耗时 %d ms，文件数 %d，跳过 %d，吞吐 %.2f MB/s",
            cost, totalCount.get(), skippedCount.get(), speed));

        if (!skippedSamples.isEmpty()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 被跳过文件示例: " + String.join(", ", skippedSamples));
        }
    }

	/**
	 * Legacy archiver, used when fast mode is off or has thrown. It walks the tree itself and
	 * records each file problem as a skip instead of failing, so only archive-level errors leave
	 * this method.
	 */
	private void zipFolderWithZip4jLegacy(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {//在压缩文件时，选择适当的压缩方法和级别
		// One ZipParameters object serves every file in this archive; addSingleFileToZip
		// overwrites its entry name before each add.
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParameters.setCompressionLevel(CompressionLevel.NORMAL);//在压缩选项上，使用正常级别的压缩，以在压缩率和速度之间取得平衡
		List<String> skippedFiles = new ArrayList<>();//记录跳过的文件列表和统计信息
		AtomicInteger totalFiles = new AtomicInteger(0);
		AtomicInteger successFiles = new AtomicInteger(0);
		File sourceFile = new File(sourcePath);//先检查源路径是否存在
		if (!sourceFile.exists()) {
			throw new IOException("源路径不存在: " + sourcePath);
		}
		// The ZipFile is closed by try-with-resources; exceptions from processing or closing are
		// wrapped in an IOException, which compressFolder can retry.
		try (ZipFile zipFile = new ZipFile(targetPath)) {
			// A directory is walked recursively with entry names relative to sourcePath; a single
			// file is added under its own name.
			if (sourceFile.isDirectory()) {
				// 目录：手动遍历并逐个文件处理
				processDirectoryManually(sourceFile, zipFile, zipParameters, excludeFolders, 
				                        skippedFiles, totalFiles, successFiles, sourcePath);
			} else {
				// 单个文件：直接添加
				totalFiles.set(1);
				// A blank relative path leaves the entry name unset, so the archive uses the
				// file's own name.
				if (addSingleFileToZip(zipFile, sourceFile, zipParameters, skippedFiles, "")) {
					successFiles.set(1);
				}
			}
			LoggerUtil.writeInfoLog(String.format(
				"Ecology Backup: 压缩完成 - 总文件数: %d, 成功: %d, 跳过: %d",
				totalFiles.get(), successFiles.get(), skippedFiles.size()
			));
			if (!skippedFiles.isEmpty()) {
				LoggerUtil.writeInfoLog("Ecology Backup: 跳过的文件列表（前10个）: " + 
					skippedFiles.stream().limit(10).collect(Collectors.joining(", ")));
				// The full count is logged only when the ten-name preview leaves names out.
				if (skippedFiles.size() > 10) {
					LoggerUtil.writeInfoLog("Ecology Backup: 总共跳过 " + skippedFiles.size() + " 个文件");
				}
			}
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩过程发生异常");
			// Per-file problems are collected as skips, so this only sees failures of the archive
			// as a whole.
			throw new IOException("压缩失败: " + e.getMessage(), e);
		}
	}
	/**
	 * 是否启用 Windows 快速模式，默认 true。
	 * 配置 windowsFastMode=false 时关闭。
	 */
	private boolean isWindowsFastModeEnabled() {
		try {
			Object val = UtilProperties.getInstance().get("windowsFastMode");
			if (val == null) return true; // 未配置时默认启用快速模式
			// Any value other than "false", in any case, keeps fast mode on.
			return !"false".equalsIgnoreCase(val.toString());
		} catch (Exception e) {
			return true; // 出错时默认启用快速模式
		}
	}

	private boolean isWindowsStagingCopyEnabled() {
		try {
			Object val = UtilProperties.getInstance().get("windowsStagingCopy");
			if (val == null) return false;
			// Only "true", in any case, turns staging on.
			return "true".equalsIgnoreCase(val.toString());
		} catch (Exception e) {
			return false;
		}
	}

	private int getWindowsLockRetryCount() {
		try {
			// Read for every file in fast mode. A value of 0 gives one attempt and no retry.
			Object val = UtilProperties.getInstance().get("windowsLockRetryCount");
			if (val == null) return 1;
			// A non-numeric value falls back to 1; other numbers are used as given.
			return Integer.parseInt(val.toString());
		} catch (Exception e) {
			return 1;
		}
	}

	private long getWindowsLockRetryIntervalMs() {
		try {
			// Pause between lock retries in milliseconds; an unset or non-numeric value gives 300.
			Object val = UtilProperties.getInstance().get("windowsLockRetryIntervalMs");
			if (val == null) return 300L;
			return Long.parseLong(val.toString());
		} catch (Exception e) {
			return 300L;
		}
	}

	private boolean isLockOrAccessError(Exception e) {
		// An exception without a message is never treated as a lock error, so it aborts the fast
		// archive instead of being skipped.
		String msg = e.getMessage();
		if (org.apache.commons.lang3.StringUtils.isBlank(msg)) return false;
		String lower = msg.toLowerCase();
		// English text is matched in lower case and Chinese text as given.
		return lower.contains("in use") || lower.contains("being used") || lower.contains("cannot access")
				|| lower.contains("access is denied") || msg.contains("被占用") || msg.contains("拒绝访问")
				|| msg.contains("另一个程序正在使用此文件") || msg.contains("正在使用此文件")
				|| msg.contains("进程无法访问");
	}

	private void sleepQuietly(long intervalMs) {
		try {
			Thread.sleep(intervalMs);
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 使用 robocopy 将源目录中的文件镜像到 staging 目录，excludeFolders 中存在的目录不被复制。
	 * 成功时返回 staging 目录路径，失败时返回 null。
	 */
	private String performWindowsStagingCopy(String sourcePath, List<String> excludeFolders) {
		// Returns null whenever staging cannot be used, and the caller then zips the source
		// directly.
		if (!robocopyAvailable()) {
			LoggerUtil.writeInfoLog("Ecology Backup: robocopy 不可用，跳过 staging 旁路");
			return null;
		}
		File src = new File(sourcePath);
		if (!src.exists()) return null;
		String parent = src.getParent();
		// getParent is null for a bare name, so the staging directory is then placed under the
		// source itself.
		if (org.apache.commons.lang3.StringUtils.isBlank(parent)) parent = src.getAbsolutePath();
		// Example: "my app" becomes "my_app"; every character outside the allowed set becomes an
		// underscore.
		String sanitizedName = src.getName().replaceAll("[^a-zA-Z0-9._-]", "_");
		if (org.apache.commons.lang3.StringUtils.isBlank(sanitizedName)) sanitizedName = "root";
		// The timestamp keeps each run's staging directory distinct.
		String stagingDir = parent + File.separator + "ecology_backup_temp_" + sanitizedName + "_" 
			+ System.currentTimeMillis() + "_staging";
		try {
			Files.createDirectories(Paths.get(stagingDir));
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "Ecology Backup: 创建 staging 目录失败 " + stagingDir);
			return null;
		}
		// Only excluded folders that exist are passed as robocopy /XD options, each as an absolute
		// quoted path.
		List<String> existingExcludePaths = new ArrayList<>();
		if (CollUtil.isNotEmpty(excludeFolders)) {
			for (String entry : excludeFolders) {
				String normalized = normalizeExcludeEntry(entry);
				if (org.apache.commons.lang3.StringUtils.isBlank(normalized)) continue;
				File excludedDir = new File(sourcePath, normalized);
				if (excludedDir.exists()) {
					existingExcludePaths.add(excludedDir.getAbsolutePath());
				}
			}
		}
		String exclude = existingExcludePaths.stream()
			.map(path -> "/XD \"" + path + "\"")
			.collect(Collectors.joining(" "));
		// /MIR mirrors the tree, /ZB uses restartable or backup mode, /R:1 /W:1 allows one retry
		// after one second, and /MT:16 copies with 16 threads.
		String cmd = String.format("robocopy \"%s\" \"%s\" /MIR /ZB /R:1 /W:1 /MT:16 %s", sourcePath, stagingDir, exclude);
		long begin = System.currentTimeMillis();
		try {
			// A command failure falls into the catch, which deletes the partial staging directory
			// and returns null.
			CommandUtil.execSystemCommand(cmd);
			long cost = System.currentTimeMillis() - begin;
			LoggerUtil.writeInfoLog("Ecology Backup: staging 预复制完成，耗时 " + cost + " ms -> " + stagingDir);
			return stagingDir;
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退主路径");
			// A partial staging copy is removed so the fallback path does not leave it behind.
			try { FileUtils.deleteDirectory(new File(stagingDir)); } catch (Exception ignore) {}
			return null;
		}
	}

	/**
	 * Runs where robocopy each time staging is attempted; nothing is cached between calls.
	 */
	private boolean robocopyAvailable() {
		try {
			// Any exception from the lookup is treated as robocopy being unavailable.
			CommandUtil.execSystemCommand("where robocopy");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Used on relativized walk paths so both sides of the exclude match use forward slashes with
	 * no leading or trailing separators.
	 */
	private static String normalizeRelativePath(Path path) {
		if (path == null) return "";
		String rel = path.toString().replace("\\", "/");
		// Example: "\\a\\b\\" becomes "a/b", matching the form produced by normalizeExcludeEntry.
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		while (rel.startsWith("./")) {
			rel = rel.substring(2);
		}
		while (rel.endsWith("/")) {
			rel = rel.substring(0, rel.length() - 1);
		}
		return rel;
	}

	/**
	 * Trims the entry as well, so ' ./logs/ ' and '\logs\' both become logs.
	 */
	private static String normalizeExcludeEntry(String entry) {
		if (org.apache.commons.lang3.StringUtils.isBlank(entry)) return "";
		String normalized = entry.trim().replace("\\", "/");
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		while (normalized.startsWith("./")) {
			normalized = normalized.substring(2);
		}
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	private boolean isExcluded(Path path, Path root, List<String> excludeFolders) {
		// With no exclusions, or a null path or root, nothing is excluded.
		if (CollUtil.isEmpty(excludeFolders) || path == null || root == null) return false;
		Path relative;
		try {
			// relativize throws when one path is absolute and the other is relative, or when they
			// have different roots; such paths count as not excluded.
			relative = root.relativize(path);
		} catch (Exception e) {
			return false;
		}
		String rel = normalizeRelativePath(relative);
		// The root itself relativizes to an empty path, so it is never excluded.
		if (org.apache.commons.lang3.StringUtils.isBlank(rel)) return false;
		for (String entry : excludeFolders) {
			String exclude = normalizeExcludeEntry(entry);
			if (org.apache.commons.lang3.StringUtils.isBlank(exclude)) continue;
			// Matching is by whole path segment, so an entry "log" excludes "log" and "log/a.txt"
			// but not "logs".
			if (rel.equals(exclude) || rel.startsWith(exclude + "/")) {
				return true;
			}
		}
		return false;
	}
	private void processDirectoryManually(File directory, ZipFile zipFile, ZipParameters zipParameters, 
	                                     List<String> excludeFolders, List<String> skippedFiles,
	                                     AtomicInteger totalFiles, AtomicInteger successFiles,
	                                     String basePath) {
		// Directories are not counted in totalFiles; only entries reaching the file branch below
		// are.
		File[] files = directory.listFiles();
		// listFiles returns null on an I/O error or when the path is unreadable as a directory.
		if (files == null) {
			LoggerUtil.writeInfoLog("Ecology Backup: 无法读取目录内容: " + directory.getAbsolutePath());
			return;
		}
		// basePath is passed down unchanged through the recursion, so exclusions and entry names
		// are always relative to the top source directory.
		Path rootPath = Paths.get(basePath).normalize();
		// Exclusions are tested on directories as well as files, so an excluded directory is
		// skipped whole without descending into it.
		for (File file : files) {
			// 检查是否在排除列表中
			if (isExcluded(file.toPath(), rootPath, excludeFolders)) {
				LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
				continue;
			}
			try {
				if (file.isDirectory()) {
					// 递归处理子目录
					processDirectoryManually(file, zipFile, zipParameters, excludeFolders, 
					                        skippedFiles, totalFiles, successFiles, basePath);
				} else {
					// 处理文件
					totalFiles.incrementAndGet();
					
					// 计算相对路径
					String relativePath = getRelativePathSafely(basePath, file.getAbsolutePath());
					
					// relativePath is non-blank for files under basePath, so each entry name
					// overwrites the shared parameters just before its add.
					if (addSingleFileToZip(zipFile, file, zipParameters, skippedFiles, relativePath)) {
						successFiles.incrementAndGet();
					}
				}
			} catch (Exception e) {
				// A failure on one entry is recorded and the walk continues; it does not abort the
				// archive.
				skippedFiles.add(file.getAbsolutePath() + " (处理异常: " + e.getMessage() + ")");
				LoggerUtil.writeInfoLog("Ecology Backup: 处理文件时发生异常，跳过: " + 
				                      file.getAbsolutePath() + " - " + e.getMessage());
			}
		}
	}

	/**
	 * 添加单个文件到ZIP（带错误处理）
	 */
	private boolean addSingleFileToZip(ZipFile zipFile, File file, ZipParameters zipParameters, 
	                                  List<String> skippedFiles, String relativePath) {
		// 文件可访问性检查
		if (!file.exists()) {
			skippedFiles.add(file.getAbsolutePath() + " (文件不存在)");
			LoggerUtil.writeInfoLog("Ecology Backup: 文件不存在，跳过: " + file.getAbsolutePath());
			return false;
		}
		// Unreadable and locked files are recorded with a reason and skipped, so one bad file
		// never ends the archive.
		if (!file.canRead()) {
			skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
			LoggerUtil.writeInfoLog("Ecology Backup: 文件无读取权限，跳过: " + file.getAbsolutePath());
			return false;
		}
		if (isFileLocked(file)) {
			skippedFiles.add(file.getAbsolutePath() + " (文件被占用)");
			LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用，跳过: " + file.getAbsolutePath());
			return false;
		}
		try {
			// 设置ZIP中的相对路径
			if (StringUtils.isNotBlank(relativePath)) {
				// The parameters object is shared by every file in one archive, and each non-blank
				// path overwrites the entry name before the add.
				zipParameters.setFileNameInZip(relativePath);
			}
			zipFile.addFile(file, zipParameters);
			return true;
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorType = "处理异常";
			if (errorMsg != null) {
				// The first matching message wins, so a lock message is never reported as a
				// permission error.
				if (errorMsg.contains("另一个程序正在使用此文件") || 
				    errorMsg.contains("正在使用此文件") || 
				    errorMsg.contains("进程无法访问") ||
				    errorMsg.contains("file is being used") ||
				    errorMsg.contains("process cannot access")) {
					errorType = "文件被占用";
				} else if (errorMsg.contains("权限") || errorMsg.contains("access denied")) {
					errorType = "权限不足";
				} else if (errorMsg.contains("空间") || errorMsg.contains("space")) {
					errorType = "磁盘空间不足";
				}
			}
			skippedFiles.add(file.getAbsolutePath() + " (" + errorType + ")");
			LoggerUtil.writeInfoLog("Ecology Backup: 添加文件到ZIP失败，跳过: " + 
			                      file.getAbsolutePath() + " - " + errorMsg);
			return false;
		}
	}

	/**
	 * 安全获取相对路径（防止路径计算错误）
	 */
	private String getRelativePathSafely(String basePath, String fullPath) {
		try {
			// Blank input gives an empty name, which makes callers leave the zip entry name unset.
			if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
				return "";
			}
			
			String normalizedBasePath = Paths.get(basePath).normalize().toString();
			String normalizedFullPath = Paths.get(fullPath).normalize().toString();
			
			// The comparison is a plain string prefix on normalized paths; a file outside basePath
			// falls back to its bare file name.
			if (normalizedFullPath.startsWith(normalizedBasePath)) {
				// Example: base "C:\\data" and file "C:\\data\\a\\b.txt" give "a/b.txt".
				String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
				if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
					relativePath = relativePath.substring(1);
				}
				// 统一使用正斜杠，因为ZIP文件内部使用正斜杠
				return relativePath.replace("\\", "/");
			}
			
			// 如果无法计算相对路径，使用文件名
			return Paths.get(fullPath).getFileName().toString();
			
		} catch (Exception e) {
			LoggerUtil.writeInfoLog("Ecology Backup: 计算相对路径失败: " + e.getMessage() + 
			                      ", 使用文件名: " + Paths.get(fullPath).getFileName().toString());
			return Paths.get(fullPath).getFileName().toString();
		}
	}

	/**
	 * 检测文件是否被占用
	 */
	private boolean isFileLocked(File file) {
		// Directories and missing paths are reported as unlocked; the caller checks existence
		// separately.
		if (!file.exists() || !file.isFile()) {
			return false;
		}
		
		// 方法1：尝试打开文件通道并获取锁
		try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
			
			// 尝试获取共享锁（读锁）
			try (FileLock lock = fileChannel.tryLock(0, Long.MAX_VALUE, true)) {
				if (lock == null) {
					// 无法获取锁，文件被占用
					return true;
				}
				// 成功获取锁，文件未被占用（锁会自动释放）
				return false;
			}
		} catch (NoSuchFileException e) {
			// 文件不存在，返回false
			return false;
		} catch (Exception e) {
			// 捕获所有异常，特别是文件被占用时的异常
			String errorMsg = e.getMessage();
			// A lock already held inside this JVM throws instead of returning null, and it falls
			// through to the read test below.
			if (errorMsg != null && 
			    (errorMsg.contains("另一个程序正在使用此文件") || 
			     errorMsg.contains("正在使用此文件") ||
			     errorMsg.contains("进程无法访问") ||
			     errorMsg.contains("file is being used") ||
			     errorMsg.contains("process cannot access"))) {
				// 明确是文件被占用的错误
				return true;
			}
			// 对于其他异常，尝试方法2
		}
		
		// 方法2：尝试读取文件（备用检测方法）
		try (FileInputStream fis = new FileInputStream(file)) {
			// 尝试读取第一个字节
			fis.read();
			// 如果能读取到数据或到达文件末尾（文件为空），文件可访问
			return false;
		} catch (Exception e) {
			// 读取失败，可能是文件被锁定
			return true;
		}
	}
	private void zipFolderWithLinuxCommand(String sourcePath, String targetPath, List<String> excludeFolders, String linuxZipExtraSkipCodes) {
		// 1. 处理排除文件夹：仅保留存在的文件夹，且格式化排除参数
		List<String> existingFolders = (excludeFolders == null ? Collections.<String>emptyList() : excludeFolders).stream()
			.filter(folder -> new File(sourcePath, folder).exists()) // 过滤不存在的文件夹
			.collect(Collectors.toList());

		// 排除逻辑：使用 -x 参数排除子文件夹
		String excludeOptions = String.join(" ", existingFolders.stream()
			.map(folder -> "-x " + shellQuote("./" + folder + "/*"))
			.collect(Collectors.toList()));

		// 2. 构建zip命令（使用shell单引号，避免路径解析问题）
		String cmd = String.format(
			"cd %s && zip -rq - . %s > %s",
			shellQuote(sourcePath),
			excludeOptions,
			shellQuote(targetPath)
		);

		// 3. 执行命令
		CommandUtil.execSystemCommand(cmd, buildLinuxZipSkipCodes(linuxZipExtraSkipCodes));
	}

	private String shellQuote(String value) {
		if (value == null) {
			// A null value still yields one argument, an empty one, so the command keeps its
			// argument positions.
			return "''";
		}
		// Each embedded single quote closes the quoted span, emits a double-quoted quote, then
		// reopens, so a'b becomes 'a'"'"'b' and the shell sees one literal argument.
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}

    /**
     * Merges the defaults with caller codes, keeping order and dropping duplicates. The caller
     * string may separate codes with ASCII or full-width commas and semicolons, or whitespace; for
     * example '2， 18;x' gives [0, 1, 12, 2, 18], and x is logged and ignored.
     */
    private int[] buildLinuxZipSkipCodes(String extraSkipCodes) {
        Set<Integer> skipCodes = new LinkedHashSet<Integer>();
        for (int code : DEFAULT_LINUX_ZIP_SKIP_CODES) {
            skipCodes.add(code);
        }
        if (StringUtils.isNotBlank(extraSkipCodes)) {
            String[] tokens = extraSkipCodes.split("[,，;；\\s]+");
            for (String token : tokens) {
                if (StringUtils.isBlank(token)) {
                    continue;
                }
                try {
                    skipCodes.add(Integer.parseInt(token.trim()));
                } catch (NumberFormatException e) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 忽略非法Linux zip跳过码配置 " + token);
                }
            }
        }
        int[] codes = new int[skipCodes.size()];
        int i = 0;
        for (Integer code : skipCodes) {
            codes[i++] = code;
        }
        return codes;
    }

    /**
     * Stops the service through bin/shutdown.sh under path and, when physicallyDelete is exactly
     * true, removes path with rm -rf. A path without shutdown.sh returns true with nothing done,
     * including no deletion.
     */
    private static boolean shE10Clear(String path, String physicallyDelete){
        boolean success = false;
        try {
            File uninstallFile = new File(  path + File.separator +"bin" + File.separator+"shutdown.sh");
            if (!uninstallFile.exists()) return true;
            String commond = "sh "+ uninstallFile.getAbsolutePath();
            UtilShell.getInstance().doLinuxShellScrollByStrings(commond,null,null);
            if (physicallyDelete.equals("true")){
                // The -- ends rm's option parsing, so a path starting with a dash is still taken
                // as a path, and the argument array keeps spaces in the path from being split.
                // exec returns without waiting for rm to finish.
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", "--", path});
            }
            success =true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return success;
    }
    /**
     * Runs sh uninstall.sh inside every /opt child whose name starts with libreoffice. A failure
     * listing /opt leaves files null, and the resulting exception is caught and reported as false.
     */
    private boolean shLibreofficeClear() {
        boolean success = false;
        try {
                File dir = new File( "/opt");
                File[] files = dir.listFiles();
                for (int i = 0,len = files.length; i <len ; i++) {
                    if (files[i].getName().startsWith("libreoffice")) {
                        String commond = "sh uninstall.sh";
                        UtilShell.getInstance().doLinuxShellScrollByStrings(commond,files[i].getAbsoluteFile(),"");
                    }
                }
            success = true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }
    /**
     * shClear runs uninstall scripts for one service directory. A path ending in nacos first runs
     * uninstall.sh in a fixed database directory under /opt, if present. A redis path runs the
     * uninstall scripts in every sibling starting with redis and returns true without deleting
     * anything. Otherwise each uninstall*.sh directly in path runs, then path is removed when
     * physicallyDelete is exactly true.
     */
    private boolean shClear(String path, String physicallyDelete){
        boolean success = false;
        try {
            File uninstallFile = new File(  path );
            if (path.endsWith("nacos")) {
                File dir = new File("/opt/weaverdb/mysql");
                if (dir.exists()) {
                    String commond = "sh uninstall.sh";
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, dir, "");
                }
            }
            // The nacos step runs before this existence check, so it happens even when path itself
            // is missing.
            if (!uninstallFile.exists()) return true;
            if (path.endsWith("redis")) {
                File[] itemsAround = new File(path).getParentFile().listFiles();
                for (File file : itemsAround) {
                    if (file.getName().startsWith("redis")) {
                        File[] itemsRedis = file.listFiles();
                        for (File fileRedis :itemsRedis) {
                            if (fileRedis.getName().startsWith("uninstall") && fileRedis.getName().endsWith(".sh")) {
                                String commond = "sh "+ fileRedis.getAbsolutePath();
                                UtilShell.getInstance().doLinuxShellScrollByStrings(commond,null,null);
                            }
                        }
                    }
                }
                return true;
            }
            File[] items = uninstallFile.listFiles();
            for (File file : items) {
                if (file.getName().startsWith("uninstall") && file.getName().endsWith(".sh")) {
                    String commond = "sh "+ file.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond,null,null);
                }
            }
            if (physicallyDelete.equals("true")){
                // As in shE10Clear, the removal is started with an argument array and not waited
                // for, so success is set before rm has finished.
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", "--", path});
            }
            success =true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }
    // 操作properties文件
    private Map<String, Object> propAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        // Operations: query returns one key's value, update writes either a JSON map from propMap
        // or a single key and value, save writes the whole decrypted map, and queryAll returns
        // every property. Unknown operations return null so the caller falls through.
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = PropUtil.getProperties(fileName, key);
            return buildResult(1, "", value);
        } else if (operation.equals("update")) {
            String propMap = (String) jsonObject.get("propMap");
            Map<String, Object> map = new HashMap<>();
            // propMap takes precedence when present; a blank decrypted key leaves the map empty,
            // and putSafeObjectProperties still decides the reported success.
            if (StringUtil.isNotEmpty(propMap)) {
                propMap = AESCoder.decrypt(propMap, getSalt());
                map = JSON.parseObject(propMap);
            } else {
                String key = (String) jsonObject.get("key");
                key = AESCoder.decrypt(key, getSalt());
                String value = (String) jsonObject.get("value");
                value = AESCoder.decrypt(value, getSalt());
                if (StringUtil.isNotEmpty(key)) {
                    map.put(key, value);
                }
            }
            boolean b = PropUtil.putSafeObjectProperties(fileName, map);
            if (b) {
                return buildResult(1, "修改成功", null);
            } else {
                return buildResult(0, "修改失败", null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            PropUtil.writeProperties(fileName, map);
            return buildResult(1, "", null);
        } else if (operation.equals("queryAll")) {
            Properties properties = PropUtil.getProperties(new File(fileName));
            return buildResult(1, "", properties);
        }

        return null;
    }

    // 操作yaml文件
    private Map<String, Object> ymlAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        // query and save mirror propAction; update writes the key and reads it back, reporting
        // success only when the stored text equals the requested value.
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) YamlUtil.getProperty(fileName, key);
            return buildResult(1, "", value);
        } else if (operation.equals("update")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) jsonObject.get("value");
            value = AESCoder.decrypt(value, getSalt());
            YamlUtil.setProperty(fileName, key, value);
            String newValue = (String) YamlUtil.getProperty(fileName, key);
            // An empty requested value always reports failure, since isNotEmpty rejects the value
            // read back.
            if (StringUtil.isNotEmpty(newValue) && newValue.equals(value)) {
                return buildResult(1, "修改成功", null);
            } else {
                return buildResult(0, "修改失败", null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            try {
                YamlUtil.dumpYaml(fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                return buildResult(0, "设置失败", e.getMessage());
            }
            return buildResult(1, "设置成功", null);
        }
        return null;
    }

    /**
     * Does nothing on Windows; elsewhere runs chmod -R with the +755 argument on path with a
     * 10-second timeout, and the output is not inspected.
     */
    private void chmod(String path) {
        if (SystemUtils.IS_OS_WINDOWS) return;

        long overTime = 1000 * 10;

        List<String> cmds = new ArrayList<String>();
        cmds.add("chmod");
        cmds.add("-R");
        cmds.add("+755");
        cmds.add(path);

        UtilShell.getInstance().doLinuxShell(cmds, null, System.lineSeparator(), overTime, "");
    }

    /**
     * Clearing the default time zone and user.timezone makes the next TimeZone.getDefault detect
     * the zone again from the operating system and store its id back into user.timezone, which is
     * then read. This resets the default zone for the whole JVM, not only for this call.
     */
    public String getServerTimeZone() {
        String msg = "";
        try {
            synchronized (TimeZone.class) {
                TimeZone.setDefault(null);
                System.setProperty("user.timezone", "");
                TimeZone.getDefault();
            }
            msg = System.getProperty("user.timezone");
            LogUtil.writeLog("timeZone", "Robot [ZoneId.systemDefault().toString()]: " + ZoneId.systemDefault());
            LogUtil.writeLog("timeZone", "Robot [ZoneOffset.systemDefault().normalized().toString()]: " + ZoneOffset.systemDefault().normalized());
            LogUtil.writeLog("timeZone", "Robot [TimeZone.getDefault().getID()]: " + TimeZone.getDefault().getID());
            LogUtil.writeLog("timeZone", "Robot use [System.getProperty(user.timezone)]：" + msg);
        } catch (Exception e) {
            LogUtil.writeErrorLog("timeZone", "时区检测失败", e);
        }
        return msg;
    }

    // 写入内容到某个文件中，如果没有则会创建
    private void writeFilecontent(File file, String content) {

        // Overwrites the file in UTF-8, creating it if absent; errors are logged and not reported
        // to the caller.
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writer.write(content);
        } catch (Exception e) {
            logger.error(e.toString());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 用于搜索指定文件夹下名称包含搜索内容的class文件
     *
     * @param folder     文件夹{@link File}对象
     * @param searchTerm 搜索的内容
     * @param filePaths  用于存放结果的List集合
     */
    private static void searchClassFiles(File folder, String searchTerm, List<String> filePaths) {
        // Only direct children are examined; a folder that does not exist or cannot be listed
        // gives no results.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".class") && file.getName().contains(searchTerm)) {
                    filePaths.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 获取dataId列表通过内置数据库
     *
     * @param dbUrl 数据库类型+数据库url
     * @param sql   sql语句
     */
    private List<String> getDataIdsByInnerDb(String dbUrl, String sql) {
        List<String> dataIds = new ArrayList<>();
        try (Connection connection = JdbcUtil.getConnectionByUrl(0, dbUrl)) {
            if (connection == null) {
                return dataIds;
            }
        ResultSet resultSet = JdbcUtil.excuteQuery(connection, sql);
            if (resultSet == null) {
                LogUtil.writeLog("nacos","","查询到的nacos的dataId数据为null");
                return dataIds;
            }
            while (resultSet.next()) {
                dataIds.add(resultSet.getString("data_id"));
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("执行查询dataIds的sql异常，原因：", e);
        }
        return dataIds;
    }

    /**
     * Joins the segments with the platform separator and creates parents and an empty file as
     * needed; an existing file is returned untouched, and the caller's writer then overwrites it.
     */
    private static File createFileWithDirs(String... paths) throws IOException {
        File file = new File(String.join(File.separator, paths));
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    private static String generateJsAppend(String filePaths, String pageHash, String fileType, String packName) {
        // Each name becomes a quoted string with a leading slash, and List.toString renders them
        // as a JavaScript array, for example ["/a.js", "/b.js"]. The pack path is built with
        // File.separator, so on Windows it contains backslashes.
        List<String> fileNames = Arrays.stream(filePaths.split(",")).map(n-> "\"/" + n + "\"").collect(Collectors.toList());
        return "if (window.webpackIntercepter && window.webpackIntercepter.jsonpLoadCallback) {\n" +
                "  window.webpackIntercepter.jsonpLoadCallback.call(null, \"/build/.merge-dist" + File.separator + pageHash + File.separator + fileType + File.separator + packName + "\", " + fileNames + ");\n" +
                "}";
    }

    public  List<Map<String, Object>> getURICountMap(String logFilePath, String startTimeStr, String endTimeStr) {
        // Both bounds are parsed as yyyy-MM-dd HH:mm:ss in the host's default zone, then compared
        // with log times that carry their own offset.
        ZonedDateTime startTime = ZonedDateTime.parse(startTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        ZonedDateTime endTime = ZonedDateTime.parse(endTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        List<Map<String, Object>> results = parseAndCountURIs(logFilePath, startTime, endTime);
        return results;
    }

    // 解析日志文件的URI，并统计结果
    public static List<Map<String, Object>> parseAndCountURIs(String logFilePath, ZonedDateTime startTime, ZonedDateTime endTime) {
        // Reads the log in batches of 1000 lines and counts request values whose local_time lies
        // strictly between startTime and endTime. processBatch waits for each task, so batches run
        // one at a time even though the pool has a thread per processor. The 100 highest counts
        // are returned as uri and count maps, with ties in no fixed order; an I/O failure or
        // interrupt gives an empty list.
        ConcurrentMap<String, Integer> uriCountMap = new ConcurrentHashMap<>();

        // 设置批处理大小
        int batchSize = 1000; // 每次读取的日志条目数
        int numThreads = Runtime.getRuntime().availableProcessors(); // 使用可用的处理器核心数

        // 创建一个线程池
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);

        // 使用 try-with-resources 语句确保 BufferedReader 安全关闭
        try (BufferedReader br = new BufferedReader(new FileReader(logFilePath))) {
            String line;
            List<String> batch = new ArrayList<>(batchSize);

            while ((line = br.readLine()) != null) {
                batch.add(line);

                // 当达到批处理大小时，提交给线程池处理
                if (batch.size() >= batchSize) {
                    processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
                    // Clearing happens only after processBatch returns, and processBatch waits for
                    // its task, so the task never sees the list change while reading it.
                    batch.clear();
                }
            }

            // 处理剩余的日志条目
            if (!batch.isEmpty()) {
                processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
            }

            // 等待所有线程池任务完成
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // 查找出现次数最多的前100个URI
            List<Map.Entry<String, Integer>> topURIs = uriCountMap.entrySet()
                    .stream()
                    .sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue()))
                    .limit(100)
                    .collect(Collectors.toList());
            List<Map<String, Object>> results = new ArrayList<>();
            topURIs.forEach(entry -> {
                Map<String, Object> map = new HashMap<>();
                map.put("uri", entry.getKey());
                map.put("count", entry.getValue());
                results.add(map);
            });
            return results;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    private static void processBatch(List<String> batch, ConcurrentMap<String, Integer> uriCountMap, ExecutorService executor, ZonedDateTime startTime, ZonedDateTime endTime, DateTimeFormatter formatter) {
        Future<?> future = executor.submit(() -> {
            for (String line : batch) {
                Map<String, String> logEntry = parseLogLine(line);
                if (logEntry.containsKey("request") && logEntry.containsKey("local_time")) {
                    String uri = logEntry.get("request");
                    String localTimeString = logEntry.get("local_time");
                    try {
                        ZonedDateTime localTime = ZonedDateTime.parse(localTimeString, formatter);
                        if (localTime.isAfter(startTime) && localTime.isBefore(endTime)) {
                            // getOrDefault followed by put is not atomic, but only one batch task
                            // runs at a time, so no count is lost.
                            uriCountMap.put(uri, uriCountMap.getOrDefault(uri, 0) + 1);
                        }
                    } catch (Exception parseException) {
                        // 日志解析异常时打印异常栈
                        parseException.printStackTrace();
                    }
                }
            }
        });
        // 等待任务完成
        try {
            // Blocking here serialises the batches; an error inside a task is printed and the next
            // batch still runs.
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects quoted key and value pairs, as in a JSON-formatted log line. Quoted strings are
     * collected in order and read as pairs, even positions as keys; for example "request":"GET /a
     * HTTP/1.1" gives request = GET /a HTTP/1.1. The pattern does not handle escaped quotes, so
     * one inside a value shifts the pairing for the rest of the line.
     */
    private static Map<String, String> parseLogLine(String line) {
        Map<String, String> logEntry = new HashMap<>();
        List<String> result = new ArrayList<>();
        // 正则表达式模式
        Pattern pattern = Pattern.compile("\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(line);
        // 找到所有引号内的内容
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        // 获取 request 和 local_time 的值
        for (int i = 0; i < result.size() - 1; i = i + 2) {
            if (result.get(i).equals("request") || result.get(i).equals("local_time")) {
                logEntry.put(result.get(i), result.get(i + 1));
            }
        }

        return logEntry;
    }

    /**
     * Accepts the prefix followed by a 32-digit hex id or a dashed UUID, with anything allowed
     * after it. The prefix must match exactly, while hex digits may be of either case.
     */
    private static final Pattern ECOLOGY_BACKUP_TEMP_DIR_PATTERN = Pattern.compile(
        "^" + Pattern.quote("ecology_backup_temp_") +
            "(?:[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}).*$");

    private static boolean isEcologyBackupTempDirName(String dirName) {
        if (StringUtils.isBlank(dirName)) {
            return false;
        }
        if (!dirName.startsWith("ecology_backup_temp_")) {
            return false;
        }
        String suffix = dirName.substring("ecology_backup_temp_".length());
        if (suffix.isEmpty()) {
            return false;
        }
        if (ECOLOGY_BACKUP_TEMP_DIR_PATTERN.matcher(dirName).matches()) {
            return true;
        }
        // Names not matching the id pattern pass when the suffix has at least 32 characters. For
        // example a suffix of tomcat_, a 13-digit millisecond count and _staging is 28 characters
        // and is rejected.
        return suffix.length() >= ECOLOGY_BACKUP_TEMP_ID_MIN_LEN;
    }
    /**
     * 删除策略接口
     */
    @FunctionalInterface
    private interface FileDeleteStrategy {
        /**
         * Each strategy either returns a result or throws; cleanTempFile treats a throw as that
         * strategy failing and moves on to the next.
         */
        boolean delete() throws Exception;
    }

    /**
     * 清理备份目录中由 Ecology 备份命令生成的临时目录。
     * <p>扫描备份根目录下符合临时目录命名规则的目录并删除，保留其他备份内容。</p>
     *
     * @param backupRoot 备份根目录
     * @return 成功删除的临时目录数量
     */
    private int cleanBackupTempDirectories(Path backupRoot) {
        // Only direct children of backupRoot are considered, and symbolic links are excluded, so a
        // link's target is never deleted through it.
        if (backupRoot == null) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录为空，跳过备份临时目录清理");
            return 0;
        }
        if (!Files.exists(backupRoot) || !Files.isDirectory(backupRoot)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在或不是目录，跳过备份临时目录清理 -> " + backupRoot);
            return 0;
        }

        // The counter lives outside the try, so a failure partway through the scan still returns
        // the number deleted before it.
        int deletedCount = 0;
        try (Stream<Path> stream = Files.list(backupRoot)) {
            List<Path> candidates = stream.filter(Objects::nonNull)
                    .filter(path -> Files.isDirectory(path) && !Files.isSymbolicLink(path))
                    .filter(path -> {
                        Path fileName = path.getFileName();
                        // getFileName is null only for a root path, which can never match a temp
                        // directory name.
                        if (fileName == null) {
                            return false;
                        }
                        return isEcologyBackupTempDirName(fileName.toString());
                    })
                    .collect(Collectors.toList());
            if (candidates.isEmpty()) {
                return 0;
            }
            for (Path candidate : candidates) {
                boolean success = cleanTempFile(candidate);
                LoggerUtil.writeInfoLog("Ecology Backup: 删除备份临时目录结果: " + (success ? "成功" : "失败") + " -> " + candidate);
                if (success) {
                    deletedCount++;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 扫描/清理备份临时目录失败 -> " + backupRoot);
        }
        return deletedCount;
    }

    /**
     * Deletes a file or directory tree, trying Hutool, Commons IO and NIO in turn. The NIO
     * strategy removes only a file or an empty directory.
     */
    public boolean cleanTempFile(Path filePath) {
        if (filePath == null) {
            LoggerUtil.writeInfoLog("文件路径为空，无法清理");
            return false;
        }
        if (!Files.exists(filePath)) {
            LoggerUtil.writeInfoLog("文件不存在，无需清理: " + filePath);
            // An already missing path counts as success, so cleanBackupTempDirectories still
            // counts it as deleted.
            return true;
        }

        List<FileDeleteStrategy> strategies = Arrays.asList(
                // 策略1：Hutool FileUtil
                () -> {
                    boolean result = cn.hutool.core.io.FileUtil.del(filePath.toFile());
                    // Turning a false result into an exception records it as lastException, so the
                    // final error log has a cause, and the loop moves on to the next strategy.
                    if (!result) throw new RuntimeException("hutool删除返回false");
                    return result;
                },

                // 策略2：FileUtils (Apache Commons IO)
                () -> {
                    FileUtils.forceDelete(filePath.toFile());
                    return true;
                },

                // 策略3：NIO Files.deleteIfExists
                () -> {
                    Files.deleteIfExists(filePath);
                    return true;
                }
        );

        Exception lastException = null;
        // The strategies run in list order and the first success returns. Strategies 2 and 3
        // either return true or throw, so reaching the end always means every strategy threw.
        for (int i = 0; i < strategies.size(); i++) {
            try {
                boolean success = strategies.get(i).delete();
                if (success) {
                    LoggerUtil.writeInfoLog(String.format("策略%d成功清理临时文件: %s", i + 1, filePath));
                    return true;
                }
            } catch (Exception e) {
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("策略%d删除失败: %s", i + 1, e.getMessage()));
                // 继续尝试下一个策略
            }
        }
        // 所有策略都失败了
        LoggerUtil.writeErrorLog(lastException, "所有删除策略均失败: " + filePath);
        return false;
    }

    /**
     * Windows Tomcat 升级主流程。
     */
    private Map<String, Object> upgradeMiddlewareWindows(String installPath, String tomcatFile, String targetId, String ip, String backupTimestamp, String serverName, String serverPort) {
        // Parent, folder name and log prefix are computed before the try so the catch and finally
        // blocks can use them.
        String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
        String dirName = new File(installPath).getName();
        String logPrefix = "远程服务[" + dirName + "] IP[" + ip + "]: ";
        String serviceName = null;
        File backupDir = null;
        String workDir = null;

        try {
            // The package file name must start with apache-tomcat and end with .zip, ignoring
            // case; any other name is rejected before anything on the host changes.
            String packageName = new File(tomcatFile).getName();
            if (!StrUtil.startWithIgnoreCase(packageName, "apache-tomcat") || !StrUtil.endWithIgnoreCase(packageName, ".zip")) {
                String errorMsg = logPrefix + "Windows Tomcat升级包必须直接上传 apache-tomcat-*.zip，当前文件: " + packageName;
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                return buildResult(0, "升级包结构不正确", errorMsg);
            }
            if (!cn.hutool.core.io.FileUtil.exist(tomcatFile)) {
                String errorMsg = logPrefix + "升级包文件不存在: " + tomcatFile;
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：升级包文件不存在 " + dirName + " ip " + ip);
                return buildResult(0, "升级包文件不存在", errorMsg);
            }
            if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
                String errorMsg = logPrefix + "Tomcat安装路径不存在: " + installPath;
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：Tomcat安装路径不存在 " + dirName + " ip " + ip);
                return buildResult(0, "Tomcat安装路径不存在", errorMsg);
            }

            serviceName = resolveWindowsServiceName(serverName, installPath, logPrefix);
            // This is read before the service is stopped. ensureWindowsServiceRegistered later
            // uses it to tell whether the service was already registered.
            boolean serviceExisted = windowsServiceExists(serviceName, installPath);
            // The service is stopped, soffice.exe is killed and handles are released before backup
            // and copy, so no running process holds files under installPath.
            stopWindowsService(serviceName, installPath, logPrefix);
            terminateWindowsSofficeProcesses(installPath, logPrefix);
            try {
                // A failed handle release is only logged and does not stop the upgrade.
                boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
                LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, logPrefix + "调用 Handle 工具释放句柄异常: {}", e.getMessage());
            }

            // Unlike the Linux path, the Windows backup copies the directory's contents and leaves
            // installPath in place, so the service keeps its path while files are replaced.
            backupDir = backupWindowsTomcatDir(installPath, backupTimestamp, logPrefix, targetId);
            // For parentPath "D:\apps", backupTimestamp "123" and dirName "tomcat", this gives
            // "D:\apps\tomcat-update-win-123\tomcat".
            workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp + File.separator + dirName;
            // extractWindowsTomcatPackage wipes and recreates workDir/package before unpacking,
            // and resolveWindowsTomcatSource finds the Tomcat home inside it, which may be nested.
            File packageRoot = extractWindowsTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
            File tomcatSourceDir = resolveWindowsTomcatSource(packageRoot, logPrefix, targetId);
            // Only bin, conf, work and lib are replaced; webapps and any other folders in
            // installPath stay as they were.
            copyWindowsTomcatSource(tomcatSourceDir, new File(installPath), logPrefix, targetId);

            // The port is read from the backup's conf, because the copy has already replaced
            // installPath's conf. It falls back to serverPort, then to "".
            String port = readWindowsServerPort(new File(backupDir, "conf"));
            if (StrUtil.isBlank(port)) {
                port = StrUtil.emptyToDefault(serverPort, "");
            }
            // The port read from the backup is written into the new server.xml; a blank or
            // out-of-range port throws, which triggers rollback.
            replaceWindowsServerXmlPort(new File(installPath, "conf" + File.separator + "server.xml"), port, logPrefix);
            // service.bat is migrated from the backup's bin after the copy, because the copy has
            // replaced bin with the package's version.
            updateWindowsServiceBat(new File(installPath), new File(backupDir, "bin"), serviceName, logPrefix, targetId);
            ensureWindowsServiceRegistered(serviceName, installPath, serviceExisted, logPrefix, targetId);

            LoggerUtil.writeInfoLog(logPrefix + "升级成功");
            return buildResult(1, "升级成功", "success");
        } catch (Exception e) {
            String errorMsg = "Windows 升级异常: " + e.getMessage();
            // Rollback runs only once a backup exists and a service name is known. A rollback
            // failure is appended to the message, and the original exception is still the one
            // logged.
            if (backupDir != null && StrUtil.isNotBlank(serviceName)) {
                try {
                    rollbackWindowsTomcatUpgrade(installPath, backupDir, serviceName, logPrefix, targetId, e);
                } catch (Exception rollbackException) {
                    errorMsg = errorMsg + "；回滚失败: " + rollbackException.getMessage();
                }
            }
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            return buildResult(0, "升级失败", errorMsg);
        } finally {
            // This runs on every exit, including the early validation returns where workDir is
            // still null.
            cleanWindowsUpgradeWorkDir(workDir, logPrefix);
        }
    }

    /**
     * Walks the candidates in priority order and returns the first service that exists, skipping
     * default TomcatN names whose configured path points elsewhere.
     */
    private String resolveWindowsServiceName(String serverName, String installPath, String logPrefix) {
        List<String> candidates = buildWindowsServiceNameCandidates(serverName, installPath);
        for (String candidate : candidates) {
            if (windowsServiceExists(candidate, installPath)) {
                // A TomcatN service is accepted only if its sc qc output contains this install
                // path. Otherwise another Tomcat's service could be stopped and reconfigured.
                if (isDefaultTomcatServiceName(candidate) && !windowsServiceBinaryPathMatches(candidate, installPath, logPrefix)) {
                    LoggerUtil.writeInfoLog(logPrefix + "跳过默认 Tomcat 服务名，服务路径不匹配: " + candidate);
                    continue;
                }
                LoggerUtil.writeInfoLog(logPrefix + "识别到 Windows 服务名: " + candidate);
                return candidate;
            }
        }
        // With no existing service, the highest-priority candidate becomes the name to register.
        String fallback = candidates.isEmpty() ? "weaver_" + normalizeWindowsServerName(serverName) : candidates.get(0);
        LoggerUtil.writeInfoLog(logPrefix + "未查询到已有 Windows 服务，使用服务名: " + fallback);
        return fallback;
    }

    /**
     * Order: known mappings for serverName and for the install folder name, the prefixed
     * normalized serverName and folder name, the prefixed raw serverName, then Tomcat10, Tomcat9
     * and Tomcat8. A blank serverName drops every candidate built from it.
     */
    private List<String> buildWindowsServiceNameCandidates(String serverName, String installPath) {
        // LinkedHashSet keeps the priority order below and drops duplicate names.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String dirName = new File(StrUtil.emptyToDefault(installPath, "")).getName();

        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(serverName));
        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(dirName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(serverName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(dirName));
        // This is the raw serverName, with its case and any "-service" suffix kept, unlike the
        // normalized candidates above.
        addWindowsServiceNameCandidate(candidates, "weaver_" + StrUtil.emptyToDefault(serverName, ""));
        addWindowsServiceNameCandidate(candidates, "Tomcat10");
        addWindowsServiceNameCandidate(candidates, "Tomcat9");
        addWindowsServiceNameCandidate(candidates, "Tomcat8");

        return new ArrayList<>(candidates);
    }

    private void addWindowsServiceNameCandidate(Set<String> candidates, String serviceName) {
        // Blank names come from mapKnownWindowsServiceName's "" result. Names ending in "_" come
        // from "weaver_" plus an empty server name. Neither is added.
        if (StrUtil.isNotBlank(serviceName) && !serviceName.endsWith("_")) {
            candidates.add(serviceName);
        }
    }

    /**
     * For example, "E10-service" normalizes to "e10" and maps to "weaver_E10". Unknown names
     * return "".
     */
    private String mapKnownWindowsServiceName(String name) {
        String normalized = normalizeWindowsServerName(name);
        if ("e10".equals(normalized)) {
            return "weaver_E10";
        }
        if ("weaver-secondev".equals(normalized)) {
            return "weaver_weaver-secondev";
        }
        if ("weaver-intunifyauth-backserver".equals(normalized)) {
            return "weaver_weaver-intunifyauth-backserver";
        }
        return "";
    }

    private String normalizeWindowsServerName(String name) {
        String normalized = StrUtil.emptyToDefault(name, "").trim();
        // Trimming happens before the suffix check. For example, " Weaver-SecondEv-Service "
        // becomes "weaver-secondev".
        if (StrUtil.endWithIgnoreCase(normalized, "-service")) {
            normalized = normalized.substring(0, normalized.length() - "-service".length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private boolean isDefaultTomcatServiceName(String serviceName) {
        // The whole name must match, ignoring case: "Tomcat9" matches, while "Tomcat" and
        // "Tomcat9x" do not.
        return StrUtil.emptyToDefault(serviceName, "").matches("(?i)tomcat\\d+");
    }

    /**
     * Runs sc qc and searches every output line for the normalized install path; a query failure
     * counts as no match.
     */
    private boolean windowsServiceBinaryPathMatches(String serviceName, String installPath, String logPrefix) {
        try {
            List<String> outputLines = execWindowsDirectCommandChecked(new File(installPath), "sc.exe", "qc", serviceName);
            String normalizedInstallPath = normalizeWindowsPathForCompare(new File(installPath).getAbsolutePath());
            for (String line : outputLines) {
                // Both sides drop quotes, use backslashes and are lower-cased, so the path
                // comparison ignores case and slash direction.
                if (normalizeWindowsPathForCompare(line).contains(normalizedInstallPath)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务路径失败: " + serviceName + ", " + e.getMessage());
            return false;
        }
    }

    /**
     * Drops quotes, turns slashes into backslashes and lower-cases, so "C:/App" and c:\app compare
     * equal.
     */
    private String normalizeWindowsPathForCompare(String value) {
        return StrUtil.emptyToDefault(value, "")
                .replace("\"", "")
                .replace('/', '\\')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Any exception from the query, including a failure to run sc.exe, is read as the service not
     * existing.
     */
    private boolean windowsServiceExists(String serviceName, String workDir) {
        // sc query exits non-zero for an unknown service, and the checked runner turns that into
        // an exception, which this method reads as the service not existing.
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }
        try {
            execWindowsDirectCommandChecked(new File(workDir), "sc.exe", "query", serviceName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Skips a service that is missing or already stopped; otherwise sends sc stop and waits until
     * a query reports it stopped.
     */
    private void stopWindowsService(String serviceName, String workDir, String logPrefix) {
        if (!windowsServiceExists(serviceName, workDir)) {
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
            return;
        }
        try {
            List<String> queryResult = CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", "query", serviceName);
            if (isWindowsServiceStopped(queryResult)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已处于停止状态: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "停止 Windows 服务: " + serviceName);
            CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", "stop", serviceName);
            waitWindowsServiceStopped(serviceName, workDir, logPrefix);
        } catch (Exception e) {
            // If the service disappeared during the stop, it is treated as stopped. Any other
            // failure aborts the upgrade before a backup exists, so no rollback runs.
            if (!windowsServiceExists(serviceName, workDir)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
                return;
            }
            throw new RuntimeException(logPrefix + "停止 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private void waitWindowsServiceStopped(String serviceName, String workDir, String logPrefix) {
        // This polls up to 90 times, one second apart, so it waits at least 90 seconds before the
        // timeout. A failed query is logged and retried.
        for (int i = 1; i <= 90; i++) {
            try {
                List<String> outputLines = CommandUtil.execDirectCommand(new File(workDir), null, "sc.exe", "query", serviceName);
                if (isWindowsServiceStopped(outputLines)) {
                    LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已停止: " + serviceName);
                    return;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务停止状态失败: " + serviceName + ", " + e.getMessage());
            }
            sleepQuietly(1000L);
        }
        throw new RuntimeException(logPrefix + "等待 Windows 服务停止超时: " + serviceName);
    }

    private boolean isWindowsServiceStopped(List<String> outputLines) {
        // Null output counts as not stopped, so waiting continues.
        if (outputLines == null) {
            return false;
        }
        for (String line : outputLines) {
            String normalized = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
            // Output is upper-cased first. The sc query state code 1 means STOPPED, and \b keeps a
            // code such as 10 from matching.
            if (normalized.contains("STOPPED") || normalized.matches(".*STATE\\s*:\\s*1\\b.*")) {
                return true;
            }
        }
        return false;
    }

    private void terminateWindowsSofficeProcesses(String workDir, String logPrefix) {
        try {
            // /IM ends every soffice.exe on the machine, not only those under workDir. A failure
            // is logged and the upgrade goes on.
            CommandUtil.execSystemCommand("taskkill /F /IM soffice.exe", workDir, 0, 128);
            LoggerUtil.writeInfoLog(logPrefix + "已尝试强制停止 soffice.exe 进程");
            // The pause gives killed processes time to exit before handles are released.
            sleepQuietly(2000L);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "强制停止 soffice.exe 进程失败，继续升级: " + e.getMessage());
        }
    }

    /**
     * copyContent copies the children of installDir into backupDir with overwrite, so reusing a
     * timestamp merges into an earlier backup.
     */
    private File backupWindowsTomcatDir(String installPath, String backupTimestamp, String logPrefix, String targetId) {
        File installDir = new File(installPath);
        String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
        String dirName = installDir.getName();
        // Layout is <parent>/tomcat-update-bak/<timestamp>/<install dir name>. For example,
        // D:\app\tomcat is backed up to D:\app\tomcat-update-bak\<timestamp>\tomcat, so it sits
        // outside the directory being replaced.
        File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
        File backupDir = new File(backupTimestampDir, dirName);
        try {
            cn.hutool.core.io.FileUtil.mkdir(backupDir);
            cn.hutool.core.io.FileUtil.copyContent(installDir, backupDir, true);
            LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + backupDir.getAbsolutePath());
            return backupDir;
        } catch (Exception e) {
            String errorMsg = logPrefix + "服务备份失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private File extractWindowsTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");
        try {
            // The whole work directory is removed before unpacking, so leftovers from an earlier
            // run cannot be mistaken for the new package.
            cn.hutool.core.io.FileUtil.del(workDirFile);
            cn.hutool.core.io.FileUtil.mkdir(packageRoot);
            ZipUtils.unpack(new File(tomcatFile), packageRoot);
            LoggerUtil.writeInfoLog(logPrefix + "解压 Windows Tomcat 包完成，目录: " + packageRoot.getAbsolutePath());
            return packageRoot;
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 Windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private File resolveWindowsTomcatSource(File packageRoot, String logPrefix, String targetId) {
        File tomcatHome = findWindowsTomcatHome(packageRoot);
        if (tomcatHome == null) {
            String errorMsg = logPrefix + "未找到有效 Tomcat 目录，缺少 bin/service.bat 或 conf/server.xml";
            LoggerUtil.writeInfoLog(errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 模板目录: " + tomcatHome.getAbsolutePath());
        return tomcatHome;
    }

    /**
     * Returns the first directory that has bin/service.bat, conf/server.xml and a lib directory,
     * checking root itself before its children.
     */
    private File findWindowsTomcatHome(File root) {
        if (root == null || !root.exists()) {
            return null;
        }
        if (isWindowsTomcatHome(root)) {
            return root;
        }
        // Only subdirectories are listed. listFiles returns null on an I/O error, and that is
        // treated as not found.
        File[] children = root.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        // 优先查找 apache-tomcat* 目录，再递归查找其他子目录
        for (File child : children) {
            // Direct apache-tomcat* children are checked before any recursion. After that the
            // search is depth-first in listing order, and the first match is returned.
            if (StrUtil.startWithIgnoreCase(child.getName(), "apache-tomcat") && isWindowsTomcatHome(child)) {
                return child;
            }
        }
        for (File child : children) {
            File found = findWindowsTomcatHome(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * All three markers must be present. A directory with only bin/service.bat does not qualify.
     */
    private boolean isWindowsTomcatHome(File dir) {
        return new File(dir, "bin" + File.separator + "service.bat").exists()
            && new File(dir, "conf" + File.separator + "server.xml").exists()
            && new File(dir, "lib").isDirectory();
    }

    /**
     * Creates installDir if missing, then replaces each listed directory with the package's copy,
     * in list order.
     */
    private void copyWindowsTomcatSource(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
        cn.hutool.core.io.FileUtil.mkdir(installDir);
        for (String dirName : WINDOWS_TOMCAT_REPLACE_DIRS) {
            File source = new File(tomcatSourceDir, dirName);
            File target = new File(installDir, dirName);
            // A missing entry aborts the upgrade, but entries earlier in the list may already have
            // been replaced.
            if (!source.exists() || !source.isDirectory()) {
                String errorMsg = logPrefix + "Tomcat 模板目录缺少 " + dirName + ": " + source.getAbsolutePath();
                LoggerUtil.writeInfoLog(errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg);
            }
            try {
                // The old directory is deleted first so that files missing from the new package do
                // not linger. copy then places the source directory under installDir with the same
                // name. A failure on a later entry leaves earlier entries already replaced, and
                // only the backup can restore them.
                cn.hutool.core.io.FileUtil.del(target);
                cn.hutool.core.io.FileUtil.copy(source, installDir, true);
                LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg, e);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 目录替换完成: " + String.join(", ", WINDOWS_TOMCAT_REPLACE_DIRS));
    }

    /**
     * Restores the replaced directories from the backup, then makes sure the service exists and
     * points at the restored bin. Exceptions from restoring or repairing the service propagate to
     * upgradeMiddlewareWindows, which appends them to the failure message.
     */
    private void rollbackWindowsTomcatUpgrade(String installPath, File backupDir, String serviceName,
        String logPrefix, String targetId, Exception upgradeException) {
        // Without a backup nothing is restored. The failure is only logged and is not sent to the
        // target.
        if (backupDir == null || !backupDir.exists()) {
            LoggerUtil.writeInfoLog(logPrefix + "未生成有效备份，无法执行回滚: "
                + (upgradeException == null ? "" : upgradeException.getMessage()));
            return;
        }
        String rollbackMsg = logPrefix + "升级失败，开始按备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(rollbackMsg);
        UpgradeNettyHandler.sendMsgToWSHandler(targetId, rollbackMsg);

        restoreWindowsTomcatDirs(installPath, backupDir, logPrefix);
        restoreWindowsServiceIfNeeded(serviceName, installPath, logPrefix, targetId);

        String successMsg = logPrefix + "回滚完成";
        LoggerUtil.writeInfoLog(successMsg);
        UpgradeNettyHandler.sendMsgToWSHandler(targetId, successMsg);
    }

    /**
     * Only the directories in WINDOWS_TOMCAT_REPLACE_DIRS are restored; the server.xml and
     * service.bat edits are undone as well, since those files live inside conf and bin.
     */
    private void restoreWindowsTomcatDirs(String installPath, File backupDir, String logPrefix) {
        File installDir = new File(installPath);
        cn.hutool.core.io.FileUtil.mkdir(installDir);
        for (String dirName : WINDOWS_TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            File targetItem = new File(installDir, dirName);
            // The target is deleted even when the backup lacks that directory, so after rollback
            // it stays absent rather than keeping upgraded content.
            cn.hutool.core.io.FileUtil.del(targetItem);
            if (backupItem.exists()) {
                cn.hutool.core.io.FileUtil.copy(backupItem, installDir, true);
                LoggerUtil.writeInfoLog(logPrefix + "回滚 Tomcat 目录完成: " + dirName);
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "备份中不存在目录，回滚后保持缺失: " + dirName);
            }
        }
    }

    private void restoreWindowsServiceIfNeeded(String serviceName, String installPath, String logPrefix, String targetId) {
        // If the service is gone it is registered again. Otherwise its executable path and startup
        // settings are pointed back at the restored bin directory.
        if (!windowsServiceExists(serviceName, installPath)) {
            registerWindowsService(serviceName, installPath, logPrefix, targetId);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务缺失，已重新注册: " + serviceName);
            return;
        }
        File binDir = new File(installPath, "bin");
        updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
        updateWindowsServiceStartup(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务存在，已恢复服务可执行路径: " + serviceName);
    }

    /**
     * Removes workDir and then its parent folder, tomcat-update-win-<timestamp>, only if nothing
     * else is left in it.
     */
    private void cleanWindowsUpgradeWorkDir(String workDir, String logPrefix) {
        if (StrUtil.isBlank(workDir)) {
            return;
        }
        try {
            File workDirFile = new File(workDir);
            // The parent directory is removed only if deleting the work directory left it empty.
            File workRoot = workDirFile.getParentFile();
            cn.hutool.core.io.FileUtil.del(workDirFile);
            if (workRoot != null && workRoot.isDirectory()) {
                File[] files = workRoot.listFiles();
                if (files == null || files.length == 0) {
                    cn.hutool.core.io.FileUtil.del(workRoot);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已清理 Windows Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理 Windows Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    /**
     * An empty string is returned when no conf backup or server.xml exists.
     * replaceWindowsServerXmlPort treats a blank port as fatal.
     */
    private String readWindowsServerPort(File confBackupDir) {
        // Reads the HTTP port from the backed-up server.xml. While parsing, DOCTYPE declarations
        // are refused and external entities are not resolved.
        if (confBackupDir == null) {
            return "";
        }
        File serverXml = new File(confBackupDir, "server.xml");
        if (!serverXml.exists()) {
            return "";
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                // Only Connectors that carry URIEncoding are considered. The first one whose port
                // passes the range check wins.
                if (connector.hasAttribute("URIEncoding") && connector.hasAttribute("port")) {
                    String port = connector.getAttribute("port");
                    if (isValidWindowsServicePort(port)) {
                        LoggerUtil.writeInfoLog("从备份 server.xml 读取端口: " + port);
                        return port;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("解析备份 server.xml 端口失败: " + e.getMessage());
        }
        // The text scan runs both when no DOM Connector qualified and when parsing threw. Because
        // DOCTYPE is disallowed, a server.xml with a DOCTYPE always ends up here.
        return readWindowsServerPortByText(serverXml);
    }

    private String readWindowsServerPortByText(File serverXml) {
        try {
            // The file is read with the platform default charset, the same charset used later when
            // the new server.xml is rewritten.
            String content = new String(Files.readAllBytes(serverXml.toPath()), Charset.defaultCharset());
            // Two patterns cover both attribute orders. [^>]* stops at the first '>', so port and
            // URIEncoding must sit in the same tag.
            Pattern portBeforeEncoding = Pattern.compile(
                "<Connector[^>]*port\\s*=\\s*\"(\\d+)\"[^>]*URIEncoding",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = portBeforeEncoding.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
            Pattern encodingBeforePort = Pattern.compile(
                "<Connector[^>]*URIEncoding[^>]*port\\s*=\\s*\"(\\d+)\"",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            matcher = encodingBeforePort.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("按文本解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    private boolean isValidWindowsServicePort(String port) {
        if (StrUtil.isBlank(port) || !port.matches("\\d+")) {
            return false;
        }
        try {
            int portNum = Integer.parseInt(port);
            // Ports below 20000 fail, for example 8080 is rejected and 20080 is accepted. A digit
            // string too long for an int fails in parseInt and also counts as invalid.
            return portNum >= 20000 && portNum <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The checks run before any write, so a bad port or a missing file leaves server.xml
     * untouched.
     */
    private void replaceWindowsServerXmlPort(File serverXml, String port, String logPrefix) {
        if (StrUtil.isBlank(port)) {
            throw new RuntimeException(logPrefix + "未获取到有效端口，停止 Windows Tomcat 升级");
        }
        if (!isValidWindowsServicePort(port)) {
            throw new RuntimeException(logPrefix + "端口不满足 Windows 升级脚本规则，停止 Windows Tomcat 升级: " + port);
        }
        if (!serverXml.exists()) {
            throw new RuntimeException(logPrefix + "新的 server.xml 不存在，停止 Windows Tomcat 升级: " + serverXml.getAbsolutePath());
        }

        try {
            Charset charset = Charset.defaultCharset();
            String content = new String(Files.readAllBytes(serverXml.toPath()), charset);
            String replaced = replaceWindowsConnectorPort(content, port);
            // An unchanged string means no Connector pattern matched, so the upgrade stops here.
            // This also happens when the matched port already equals the target port, because the
            // replacement then leaves the text identical.
            if (content.equals(replaced)) {
                throw new RuntimeException(logPrefix + "未找到可替换的 Connector 端口，停止 Windows Tomcat 升级");
            }
            Files.write(serverXml.toPath(), replaced.getBytes(charset));
            LoggerUtil.writeInfoLog(logPrefix + "server.xml 端口替换完成，目标端口: " + port);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "替换 server.xml 端口失败: " + e.getMessage(), e);
        }
    }

    /**
     * Each step is tried only if the previous one changed nothing, and at most one port is
     * rewritten. For example, with port="85" and port="8443" and no URIEncoding, only 85 becomes
     * the target port. If neither 85 nor 6666 is present, the first Connector's port is rewritten.
     */
    private String replaceWindowsConnectorPort(String content, String port) {
        // 优先替换带 URIEncoding 的 Connector 端口，其次依次尝试端口 85、6666，最后替换第一个 Connector 端口
        String replaced = replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b(?=[^>]*\\bURIEncoding\\b)[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
            port);
        // The first step's lookahead requires URIEncoding somewhere in the same tag, before or
        // after port; group 1 keeps everything up to the opening quote of port and group 2 the
        // closing quote.
        if (!content.equals(replaced)) {
            return replaced;
        }

        // Used when no Connector carrying URIEncoding matched: a Connector whose port is exactly
        // 85 is rewritten.
        replaced = replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")85(\")"),
            port);
        if (!content.equals(replaced)) {
            return replaced;
        }

        replaced = replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")6666(\")"),
            port);
        if (!content.equals(replaced)) {
            return replaced;
        }

        // Last resort: the first Connector's port, whatever its value.
        return replaceFirstRegex(content,
            Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
            port);
    }

    private String replaceFirstRegex(String content, Pattern pattern, String port) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        StringBuffer buffer = new StringBuffer();
        // quoteReplacement keeps any "$" or "\" in the captured text from being read as group
        // references. Only the first match is replaced, and the rest of the text is appended
        // unchanged.
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1) + port + matcher.group(2)));
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void updateWindowsServiceBat(File installDir, File binBackupDir, String serviceName, String logPrefix, String targetId) {
        if (binBackupDir == null) {
            String errorMsg = logPrefix + "未找到 bin 备份目录，停止 Windows Tomcat 升级";
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        // The old service.bat comes from the backup's bin, and the new one is the package's copy
        // now in installPath/bin.
        File oldServiceBat = new File(binBackupDir, "service.bat");
        File newServiceBat = new File(installDir, "bin" + File.separator + "service.bat");
        if (!oldServiceBat.exists()) {
            String errorMsg = logPrefix + "旧 service.bat 不存在，停止 Windows Tomcat 升级: " + oldServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        if (!newServiceBat.exists()) {
            String errorMsg = logPrefix + "新 service.bat 不存在: " + newServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        try {
            // Order matters here. Old values come from the backed-up service.bat, registry values
            // are then merged into them, the result is inserted after echo off, and
            // applyWindowsServiceBatOptions9 runs last on the combined lines.
            Map<String, String> oldConfig = parseWindowsServiceBat(oldServiceBat);
            Map<String, Object> registryConfig = queryRegJavaConfig(serviceName);
            mergeWindowsRegistryConfig(oldConfig, registryConfig);
            List<String> configLines = buildWindowsServiceBatConfigLines(oldConfig);
            List<String> newLines = Files.readAllLines(newServiceBat.toPath(), Charset.defaultCharset());
            List<String> finalLines = insertAfterEchoOff(newLines, configLines);
            finalLines = applyWindowsServiceBatOptions9(finalLines, registryConfig);
            // This overwrites the new service.bat in place using the platform default charset, the
            // same charset it was read with.
            Files.write(newServiceBat.toPath(), finalLines, Charset.defaultCharset());
            LoggerUtil.writeInfoLog(logPrefix + "service.bat 参数迁移完成，JAVA_HOME="
                + StrUtil.emptyToDefault(oldConfig.get("JAVA_HOME"), "未设置"));
        } catch (Exception e) {
            String errorMsg = logPrefix + "更新 service.bat 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 保留 service.bat 原始配置行，只用注册表采集到的配置补缺或覆盖对应键。
     */
    private void mergeWindowsRegistryConfig(Map<String, String> oldConfig, Map<String, Object> registryConfig) {
        // Blank registry values never clear an existing bat value.
        putConfigIfNotBlank(oldConfig, "JAVA_HOME", (String) registryConfig.get("javaHome"));
        // Registry names map onto bat keys: javaHome to JAVA_HOME, xms to JvmMs and xmx to JvmMx;
        // a non-blank registry value wins over the old bat's value.
        putConfigIfNotBlank(oldConfig, "JvmMs", (String) registryConfig.get("xms"));
        putConfigIfNotBlank(oldConfig, "JvmMx", (String) registryConfig.get("xmx"));
        // The cast relies on queryRegJavaConfig storing lists of strings under options and
        // options9.
        List<String> options = (List<String>) registryConfig.get("options");
        if (options != null && !options.isEmpty()) {
            // A non-empty option list replaces JvmArgs entirely, joined with ';'. A null or empty
            // list leaves the old value.
            oldConfig.put("JvmArgs", String.join(";", options));
        }
    }

    private void putConfigIfNotBlank(Map<String, String> config, String key, String value) {
        if (StrUtil.isNotBlank(value)) {
            config.put(key, value);
        }
    }

    /**
     * 从 service.bat 的 @echo off 后配置块提取环境变量，缺失的回退键再从全文补取。
     */
    private Map<String, String> parseWindowsServiceBat(File serviceBat) throws IOException {
        Map<String, String> config = new HashMap<>();
        // The file is read with the platform default charset, the same as in
        // parseWindowsServiceInstallParameters.
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());

        // For example, with lines @echo off, set JvmMx=1024, set "JAVA_HOME=C:\jdk", rem x and set
        // JvmMs=512, the header block yields JvmMx and JAVA_HOME and stops at rem, and the
        // fallback pass then adds JvmMs=512.
        boolean headerConfigBlock = false;
        for (String line : lines) {
            if (!headerConfigBlock) {
                if (line.trim().matches("(?i)@echo\\s+off")) {
                    headerConfigBlock = true;
                }
                continue;
            }
            if (StrUtil.isBlank(line)) {
                continue;
            }
            String key = readBatSetName(line);
            if (!isWindowsServiceBatConfigKey(key)) {
                // The header block ends at the first non-blank line that is not a set of a known
                // key, so later sets are reached only by the fallback pass below.
                break;
            }
            putSetValue(config, line, key);
        }

        // The fallback pass scans the whole file and fills only keys still missing, so the first
        // match wins. CATALINA_BASE and CATALINA_HOME are not fallback keys and come only from the
        // header block.
        for (String line : lines) {
            String key = readBatSetName(line);
            if (isFallbackWindowsServiceBatConfigKey(key) && !containsWindowsServiceBatConfigKey(config, key)) {
                putSetValue(config, line, key);
            }
        }
        return config;
    }

    /**
     * Case-insensitive membership test against WINDOWS_SERVICE_BAT_CONFIG_KEYS; blank and null
     * keys are rejected.
     */
    private boolean isWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return false;
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFallbackWindowsServiceBatConfigKey(String key) {
        return "JvmMx".equalsIgnoreCase(key)
                || "JvmMs".equalsIgnoreCase(key)
                || "JAVA_HOME".equalsIgnoreCase(key)
                || "JvmArgs".equalsIgnoreCase(key);
    }

    private boolean containsWindowsServiceBatConfigKey(Map<String, String> config, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        return StrUtil.isNotBlank(canonicalKey) && config.containsKey(canonicalKey);
    }

    /**
     * Returns the listed spelling for a known key, the key itself for an unknown one, and an empty
     * string for a blank one.
     */
    private String canonicalWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return configKey;
            }
        }
        return key;
    }

    /**
     * Keeps an existing service object, including its account, and updates its path, template
     * parameters and start type. A service that did not exist before the upgrade, or has vanished
     * since, is registered through service.bat instead.
     */
    private void ensureWindowsServiceRegistered(String serviceName, String installPath, boolean serviceExisted,
            String logPrefix, String targetId) {
        File binDir = new File(installPath, "bin");
        // Both the caller's flag and a live check must hold. Otherwise the service is registered
        // from scratch.
        if (serviceExisted && windowsServiceExists(serviceName, installPath)) {
            try {
                // Path, then template parameters, then start type. Any failure is logged, sent to
                // targetId and rethrown, and there is no fallback to re-registration.
                updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
                syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
                updateWindowsServiceStartup(serviceName, binDir, logPrefix);
                LoggerUtil.writeInfoLog(logPrefix + "保留原 Windows 服务对象和运行账号，已更新可执行路径、模板参数和启动类型: " + serviceName);
                return;
            } catch (Exception e) {
                String errorMsg = logPrefix + "更新 Windows 服务配置失败: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg, e);
            }
        }
        registerWindowsService(serviceName, installPath, logPrefix, targetId);
    }

    /**
     * 只更新服务的 ImagePath，不删除服务对象。
     */
    private void updateWindowsServiceExecutablePath(String serviceName, File binDir, String logPrefix) {
        // The new command line is the executable found in binDir followed by //RS// and the
        // service name, and it is verified through sc qc after sc config writes it.
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        // The executable is quoted so spaces in the path survive, for example
        // "C:\app\bin\tomcat9.exe" //RS//Tomcat9.
        String imagePath = "\"" + serviceExecutable.getAbsolutePath() + "\" //RS//" + serviceName;
        // sc.exe expects a space after "binPath=", so the option and its value are passed as
        // separate arguments.
        CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "config", serviceName, "binPath=", imagePath });
        verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径已更新: " + imagePath);
    }

    /**
     * 按 sc qc 输出反查服务实际路径。
     */
    private void verifyWindowsServiceExecutablePath(String serviceName, File serviceExecutable, File binDir,
            String logPrefix) {
        // Runs sc qc and requires one line containing both the expected executable and
        // //RS//<name>, compared after normalization; otherwise it throws with the whole output.
        List<String> outputLines = CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "qc", serviceName });
        String expectedExecutable = normalizeWindowsPathForCompare(serviceExecutable.getAbsolutePath());
        String expectedServiceArg = normalizeWindowsPathForCompare("//RS//" + serviceName);
        for (String line : outputLines) {
            String normalizedLine = normalizeWindowsPathForCompare(line);
            // The same sc qc line must contain both the executable and the //RS// argument.
            if (normalizedLine.contains(expectedExecutable) && normalizedLine.contains(expectedServiceArg)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务可执行路径更新后反查不匹配，期望: "
                + serviceExecutable.getAbsolutePath() + " //RS//" + serviceName
                + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * Preference order is serviceName.exe, then tomcatN.exe, then the first other .exe not ending
     * in w.exe. listFiles order is unspecified, so that last choice depends on the file system.
     */
    private File resolveWindowsServiceExecutable(File binDir, String serviceName) {
        // A file named after the service wins first, then any tomcatN.exe, then the first other
        // .exe whose name does not end in w.exe.
        File serviceNameExecutable = new File(binDir, serviceName + ".exe");
        if (serviceNameExecutable.isFile()) {
            return serviceNameExecutable;
        }
        File[] files = binDir.listFiles();
        if (files == null) {
            return null;
        }
        File fallback = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Names are lower-cased, so .EXE also counts.
            if (!file.isFile() || !name.endsWith(".exe") || name.endsWith("w.exe")) {
                continue;
            }
            if (name.matches("tomcat\\d+\\.exe")) {
                return file;
            }
            if (fallback == null) {
                fallback = file;
            }
        }
        return fallback;
    }

    /**
     * 确保 Windows 服务按系统启动流程自动启动。
     */
    private void updateWindowsServiceStartup(String serviceName, File binDir, String logPrefix) {
        // start= and auto are passed as separate arguments, as with binPath=, and the result is
        // read back with sc qc.
        CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "config", serviceName, "start=", "auto" });
        verifyWindowsServiceStartupAuto(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型已更新为自动: " + serviceName);
    }

    private void verifyWindowsServiceStartupAuto(String serviceName, File binDir, String logPrefix) {
        List<String> outputLines = CommandUtil.execDirectCommand(binDir, null,
                "sc.exe", new String[] { "qc", serviceName });
        for (String line : outputLines) {
            String normalizedLine = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
            // sc qc reports automatic start as START_TYPE 2 with AUTO_START. Delayed automatic
            // start also matches.
            if (normalizedLine.contains("AUTO_START") || normalizedLine.matches(".*START_TYPE\\s*:\\s*2\\b.*")) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务启动类型更新后反查不匹配，期望: AUTO_START，实际: "
                + String.join(" | ", outputLines));
    }

    private void putSetValue(Map<String, String> config, String line, String key) {
        // Stores under the canonical spelling so later lookups such as JAVA_HOME work whatever
        // case the bat used; a line whose name differs from key yields null and is ignored.
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        String value = readBatSetValue(line, canonicalKey);
        if (value != null) {
            config.put(canonicalKey, value);
        }
    }

    private String readBatSetValue(String line, String key) {
        String name = readBatSetName(line);
        if (!key.equalsIgnoreCase(StrUtil.emptyToDefault(name, ""))) {
            return null;
        }
        String body = normalizeBatSetBody(line);
        // eqIndex is never negative here, because a non-null name means the body contains '='. The
        // value is everything after the first '=', so "set \"JvmArgs=-Da=b\"" yields "-Da=b".
        int eqIndex = body.indexOf('=');
        return body.substring(eqIndex + 1).trim();
    }

    /**
     * Returns the trimmed text before the first = of a set line; null for lines that are not set
     * lines and for set lines without =.
     */
    private String readBatSetName(String line) {
        String body = normalizeBatSetBody(line);
        if (body == null) {
            return null;
        }
        int eqIndex = body.indexOf('=');
        if (eqIndex < 0) {
            return null;
        }
        return body.substring(0, eqIndex).trim();
    }

    /**
     * 兼容 service.bat 中 set "KEY=value" 的引号写法，返回 KEY=value 主体。
     */
    private String normalizeBatSetBody(String line) {
        String trimmed = line == null ? "" : line.trim();
        // Requires a space after "set". A tab or a bare "set" line is not treated as an
        // assignment.
        if (!StrUtil.startWithIgnoreCase(trimmed, "set ")) {
            return null;
        }
        // Drops "set" and the spaces after it. Quotes are removed only when both ends have one, so
        // set "JAVA_HOME=C:\jdk" becomes JAVA_HOME=C:\jdk.
        String body = trimmed.substring(3).trim();
        if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) {
            body = body.substring(1, body.length() - 1);
        }
        return body;
    }

    /**
     * 按固定顺序输出配置行。
     */
    private List<String> buildWindowsServiceBatConfigLines(Map<String, String> oldConfig) {
        // Blank values produce no line.
        List<String> configLines = new ArrayList<>();
        // Keys are always written in this order, so the migrated header block has a stable layout
        // regardless of the old file's order.
        addBatConfigLine(configLines, "JvmMx", oldConfig.get("JvmMx"));
        addBatConfigLine(configLines, "JvmMs", oldConfig.get("JvmMs"));
        addBatConfigLine(configLines, "CATALINA_BASE", oldConfig.get("CATALINA_BASE"));
        addBatConfigLine(configLines, "CATALINA_HOME", oldConfig.get("CATALINA_HOME"));
        addBatConfigLine(configLines, "JAVA_HOME", oldConfig.get("JAVA_HOME"));
        addBatConfigLine(configLines, "JvmArgs", oldConfig.get("JvmArgs"));
        return configLines;
    }

    private void addBatConfigLine(List<String> lines, String key, String value) {
        if (StrUtil.isNotBlank(value)) {
            lines.add("set " + key + "=" + value);
        }
    }

    /**
     * 在 @echo off 后插入配置（没有时插到开头），并移除旧值以避免重复覆盖。
     */
    private List<String> insertAfterEchoOff(List<String> originalLines, List<String> configLines) {
        // For example, new lines @echo off, set JvmMx=512 and rem go with configLines [set
        // JvmMx=2048] give @echo off, set JvmMx=2048, rem go: the package's JvmMx line is dropped
        // because the same key is written.
        List<String> finalLines = new ArrayList<>();
        Set<String> overrideKeys = collectBatConfigKeys(configLines);
        boolean inserted = false;
        for (String line : originalLines) {
            // Config is inserted only after the first @echo off line.
            if (!inserted && line.trim().matches("(?i)@echo\\s+off")) {
                finalLines.add(line);
                finalLines.addAll(configLines);
                inserted = true;
                continue;
            }
            // Only set lines for keys that configLines actually writes are dropped, wherever they
            // appear. A key whose value was blank keeps its old line.
            if (isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                continue;
            }
            finalLines.add(line);
        }

        // With no @echo off line, the partly built list is replaced: config lines go first, then
        // every original line except managed ones.
        if (!inserted) {
            finalLines = new ArrayList<>(configLines);
            for (String line : originalLines) {
                if (!isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                    finalLines.add(line);
                }
            }
        }
        return finalLines;
    }

    private Set<String> collectBatConfigKeys(List<String> configLines) {
        // Names are lower-cased so the membership test in isManagedWindowsServiceBatConfigLine
        // ignores case.
        Set<String> keys = new HashSet<>();
        for (String line : configLines) {
            String name = readBatSetName(line);
            if (StrUtil.isNotBlank(name)) {
                keys.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return keys;
    }

    private boolean isManagedWindowsServiceBatConfigLine(String line, Set<String> overrideKeys) {
        // With nothing to write, no original line is removed.
        if (overrideKeys == null || overrideKeys.isEmpty()) {
            return false;
        }
        // A line is managed when it sets one of the listed keys and that key is among those being
        // written; readBatSetValue returns null for lines setting a different key or not setting
        // anything.
        for (String key : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (overrideKeys.contains(key.toLowerCase(Locale.ROOT))
                    && readBatSetValue(line, key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将 service.bat 安装命令中的模板参数通过 //US// 同步到服务配置。
     */
    private void syncWindowsServiceTemplateParameters(String serviceName, File binDir, String logPrefix) {
        // Copies the install options of the new service.bat onto an existing service with the
        // Procrun executable's //US// command and then verifies them; nothing is done when no sync
        // key is found.
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            throw new RuntimeException("service.bat 不存在，无法同步 Windows 服务模板参数: " + serviceBat.getAbsolutePath());
        }
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        try {
            Map<String, String> parameters = parseWindowsServiceInstallParameters(serviceBat, serviceName, binDir,
                    serviceExecutable);
            if (parameters.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未解析到可同步的 Windows 服务模板参数，跳过: " + serviceName);
                return;
            }
            // For example, Description My Svc and StartMode jvm become the arguments //US//<name>,
            // --Description, My Svc, --StartMode, jvm.
            List<String> args = new ArrayList<>();
            args.add("//US//" + serviceName);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A blank value becomes a single "--Key=" argument. Otherwise key and value go as
                // two arguments, so a value with spaces stays one argument.
                if (StrUtil.isBlank(entry.getValue())) {
                    args.add("--" + entry.getKey() + "=");
                } else {
                    args.add("--" + entry.getKey());
                    args.add(entry.getValue());
                }
            }
            execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(),
                    args.toArray(new String[0]));
            verifyWindowsServiceTemplateParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数同步完成: " + String.join(", ", parameters.keySet())
                    + "；已保留服务账号、JAVA_HOME、JvmOptions、JvmOptions9、JvmMs、JvmMx");
        } catch (Exception e) {
            String errorMsg = logPrefix + "同步 Windows 服务模板参数失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private Map<String, String> parseWindowsServiceInstallParameters(File serviceBat, String serviceName, File binDir,
            File serviceExecutable) throws IOException {
        // The bat is parsed first so CATALINA_HOME and CATALINA_BASE from its header feed the
        // variables used to expand %NAME% references in option values.
        Map<String, String> batConfig = parseWindowsServiceBat(serviceBat);
        Map<String, String> variables = buildWindowsServiceTemplateVariables(serviceName, binDir, serviceExecutable,
                batConfig);
        Map<String, String> parameters = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean inInstallCommand = false;
        // For example, after a line holding //IS//%SERVICE_NAME% ^, the lines --Description "x" ^,
        // --StartMode jvm ^ and --JvmMs 128 give Description x and StartMode jvm; JvmMs is not a
        // sync key, and its line ends the scan.
        for (String line : lines) {
            String trimmed = StrUtil.emptyToDefault(line, "").trim();
            if (!inInstallCommand) {
                // The install command starts at the line containing //IS//. That line is skipped,
                // so options written on it are not read.
                if (trimmed.contains("//IS//")) {
                    inInstallCommand = true;
                }
                continue;
            }

            boolean continued = trimmed.endsWith("^");
            String optionLine = stripWindowsBatchContinuation(trimmed);
            if (StrUtil.startWith(optionLine, "--")) {
                Map.Entry<String, String> parameter = parseWindowsServiceParameterLine(optionLine);
                if (parameter != null) {
                    String canonicalKey = canonicalWindowsServiceTemplateSyncKey(parameter.getKey());
                    if (StrUtil.isNotBlank(canonicalKey)) {
                        // Keys with no canonical sync key are dropped. A repeated key keeps its
                        // last value but its first position in the map.
                        parameters.put(canonicalKey, expandWindowsServiceVariables(parameter.getValue(), variables));
                    }
                }
            }
            // Each line ending in ^ continues the command. The first line without ^ is still
            // parsed and then ends the scan.
            if (!continued) {
                break;
            }
        }
        return parameters;
    }

    private Map<String, String> buildWindowsServiceTemplateVariables(String serviceName, File binDir,
            File serviceExecutable, Map<String, String> batConfig) {
        Map<String, String> variables = new HashMap<>();
        // The install path is the parent of bin. CATALINA_HOME defaults to it, and CATALINA_BASE
        // defaults to CATALINA_HOME.
        String installPath = binDir.getParentFile().getAbsolutePath();
        String catalinaHome = StrUtil.emptyToDefault(batConfig.get("CATALINA_HOME"), installPath);
        String catalinaBase = StrUtil.emptyToDefault(batConfig.get("CATALINA_BASE"), catalinaHome);
        variables.put("SERVICE_NAME", serviceName);
        variables.put("CATALINA_HOME", catalinaHome);
        variables.put("CATALINA_BASE", catalinaBase);
        // Keys are upper case because expandWindowsServiceVariables upper-cases each %NAME% before
        // looking it up.
        variables.put("EXECUTABLE", serviceExecutable.getAbsolutePath());
        variables.put("CLASSPATH", buildWindowsServiceClasspath(catalinaHome, catalinaBase));
        // Kept as auto so template parameters agree with the start type set by sc config.
        variables.put("SERVICE_STARTUP_MODE", "auto");
        return variables;
    }

    private String buildWindowsServiceClasspath(String catalinaHome, String catalinaBase) {
        // For home C:\t and base C:\b this gives
        // C:\t\bin\bootstrap.jar;C:\b\bin\tomcat-juli.jar;C:\t\bin\tomcat-juli.jar. When home
        // equals base, only the first two entries appear.
        String classpath = catalinaHome + File.separator + "bin" + File.separator + "bootstrap.jar;"
                + catalinaBase + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!normalizeWindowsPathForCompare(catalinaHome).equals(normalizeWindowsPathForCompare(catalinaBase))) {
            classpath += ";" + catalinaHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        }
        return classpath;
    }

    private String stripWindowsBatchContinuation(String line) {
        String trimmed = StrUtil.emptyToDefault(line, "").trim();
        // Only one trailing caret is removed.
        if (trimmed.endsWith("^")) {
            return trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    private Map.Entry<String, String> parseWindowsServiceParameterLine(String line) {
        // 将以 `--` 开头的参数行解析成键值对，键名不含横杠前缀。
        String body = StrUtil.emptyToDefault(line, "").trim();
        // A null or empty line becomes "", so it is rejected here like any line without `--`.
        if (!StrUtil.startWith(body, "--")) {
            return null;
        }
        body = body.substring(2).trim();
        if (StrUtil.isBlank(body)) {
            return null;
        }
        int whitespaceIndex = firstWhitespaceIndex(body);
        int equalsIndex = body.indexOf('=');
        String key;
        String value;
        // The form is chosen by whichever comes first. For example, `--Classpath=a b` gives key
        // Classpath and value "a b", while `--StartParams start;x=y` splits at the space first,
        // giving key StartParams and value "start;x=y".
        if (equalsIndex >= 0 && (whitespaceIndex < 0 || equalsIndex < whitespaceIndex)) {
            // 同时支持 `--Key=Value` 和 `--Key value` 两种格式。
            key = body.substring(0, equalsIndex).trim();
            value = body.substring(equalsIndex + 1).trim();
        } else if (whitespaceIndex >= 0) {
            key = body.substring(0, whitespaceIndex).trim();
            value = body.substring(whitespaceIndex + 1).trim();
        } else {
            key = body.trim();
            value = "";
        }
        if (StrUtil.isBlank(key)) {
            return null;
        }
        return new AbstractMap.SimpleEntry<String, String>(key, stripOuterQuotes(value));
    }

    /**
     * Uses Character.isWhitespace, so a tab separates key and value as well as a space.
     */
    private int firstWhitespaceIndex(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private String stripOuterQuotes(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        int length = trimmed.length();
        // Quotes are removed only when both ends have one. A lone `"` is returned as is.
        if (length >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, length - 1);
        }
        return trimmed;
    }

    private String canonicalWindowsServiceTemplateSyncKey(String key) {
        // 只识别需要同步的模板参数键，忽略大小写并返回标准写法。
        if (StrUtil.isBlank(key)) {
            return "";
        }
        // Matching ignores case and returns the spelling from the list. For example, "startmode"
        // gives "StartMode". Unknown keys give "", which callers treat as skip.
        for (String syncKey : WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS) {
            if (syncKey.equalsIgnoreCase(key)) {
                return syncKey;
            }
        }
        return "";
    }

    private String expandWindowsServiceVariables(String value, Map<String, String> variables) {
        // 替换 %NAME% 形式的变量（按大写名称查找），未知变量保持原样。
        Matcher matcher = Pattern.compile("%([^%]+)%").matcher(StrUtil.emptyToDefault(value, ""));
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // Names are upper-cased before lookup, so %catalina_home% and %CATALINA_HOME% expand
            // alike; for example %CATALINA_HOME%\lib;%FOO% becomes C:\t\lib;%FOO% when home is
            // C:\t.
            String variableName = matcher.group(1).toUpperCase(Locale.ROOT);
            String replacement = variables.get(variableName);
            if (replacement == null) {
                replacement = matcher.group(0);
            }
            // Replacement values are quoted because Windows paths hold backslashes and may hold
            // `$`. appendReplacement would otherwise read these as escapes or group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void verifyWindowsServiceTemplateParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> parameters, String logPrefix) {
        // 任一反查不通过即抛出异常。
        if (parameters.containsKey("Install")) {
            // When Install was synced, the service's executable path is checked again with sc qc
            // instead of comparing the Install text.
            verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        }
        verifyWindowsServicePrintParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
        String description = parameters.get("Description");
        // Description is also checked through sc.exe, but only when it is not blank.
        if (StrUtil.isNotBlank(description)) {
            verifyWindowsServiceDescription(serviceName, description, binDir, logPrefix);
        }
    }

    private void verifyWindowsServicePrintParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> expectedParameters, String logPrefix) {
        // 通过 //PS// 打印服务参数，逐项与期望值比对。
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), "//PS//" + serviceName);
        // The //PS// output is parsed into canonical keys, and each expected value is compared
        // after the same quote, slash and case normalization.
        Map<String, String> actualParameters = parseWindowsServicePrintParameters(outputLines);
        for (Map.Entry<String, String> entry : expectedParameters.entrySet()) {
            // Install is not compared here. When present, it is checked through the executable
            // path in verifyWindowsServiceTemplateParameters.
            if ("Install".equals(entry.getKey())) {
                continue;
            }
            String actualValue = actualParameters.get(entry.getKey());
            // A key missing from the print output is a failure, and the whole output is included
            // in the message.
            if (actualValue == null) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查缺失: " + entry.getKey() + "，实际: " + String.join(" | ", outputLines));
            }
            if (!windowsServiceParameterEquals(entry.getValue(), actualValue)) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查不匹配: " + entry.getKey()
                        + "，期望: " + entry.getValue()
                        + "，实际: " + actualValue);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数反查通过: " + String.join(", ", expectedParameters.keySet()));
    }

    private Map<String, String> parseWindowsServicePrintParameters(List<String> outputLines) {
        // 解析 //PS// 输出中的 `--Key` 参数，只保留需要同步的键。
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String line : outputLines) {
            String optionLine = stripWindowsBatchContinuation(StrUtil.emptyToDefault(line, "").trim());
            int optionStart = findWindowsServiceOptionStart(optionLine);
            if (optionStart < 0) {
                continue;
            }
            // Tokens are read only from the first option onward, so text before it on the line is
            // ignored.
            List<String> tokens = splitWindowsCommandLine(optionLine.substring(optionStart));
            // For example, tokens --StartMode jvm --Classpath=a;b give StartMode jvm and Classpath
            // a;b.
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (!StrUtil.startWith(token, "--")) {
                    continue;
                }
                String body = token.substring(2).trim();
                if (StrUtil.isBlank(body)) {
                    continue;
                }
                String key;
                String value = "";
                int equalsIndex = body.indexOf('=');
                if (equalsIndex >= 0) {
                    key = body.substring(0, equalsIndex).trim();
                    value = body.substring(equalsIndex + 1).trim();
                } else {
                    key = body;
                    // A key with no `=` takes the next token as its value unless that token is
                    // itself an option. In that case the value stays "".
                    if (i + 1 < tokens.size() && !StrUtil.startWith(tokens.get(i + 1), "--")) {
                        value = tokens.get(i + 1);
                        i++;
                    }
                }
                String canonicalKey = canonicalWindowsServiceTemplateSyncKey(key);
                if (StrUtil.isNotBlank(canonicalKey)) {
                    // A repeated key keeps its first position in the map but takes the later
                    // value.
                    parameters.put(canonicalKey, stripOuterQuotes(value));
                }
            }
        }
        return parameters;
    }

    private int findWindowsServiceOptionStart(String line) {
        String value = StrUtil.emptyToDefault(line, "");
        // The bound stops at length - 2 so that charAt(i + 2) stays in range. A match needs `--`
        // at line start or after whitespace, followed by a letter. So "  --Classpath x" gives 2,
        // while "a--b" and "-- x" are skipped.
        for (int i = 0; i < value.length() - 2; i++) {
            if (value.charAt(i) != '-' || value.charAt(i + 1) != '-') {
                continue;
            }
            if (i > 0 && !Character.isWhitespace(value.charAt(i - 1))) {
                continue;
            }
            if (Character.isLetter(value.charAt(i + 2))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Quotes toggle quoting and are dropped from the token. For example, `--Description "My
     * Service" --StartMode jvm` gives [--Description, My Service, --StartMode, jvm]. An empty `""`
     * yields no token, and an unclosed quote runs to the end of the line.
     */
    private List<String> splitWindowsCommandLine(String commandLine) {
        // 输出里带双引号和空格时不能简单 split(" ")，引号内的空格不作为分隔符。
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        String value = StrUtil.emptyToDefault(commandLine, "");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (Character.isWhitespace(ch) && !inQuotes) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                continue;
            }
            current.append(ch);
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private boolean windowsServiceParameterEquals(String expected, String actual) {
        // 比较前统一规范化两侧取值。
        return normalizeWindowsPathForCompare(expected).equals(normalizeWindowsPathForCompare(actual));
    }

    private void verifyWindowsServiceDescription(String serviceName, String expectedDescription, File binDir, String logPrefix) {
        // 通过 sc.exe qdescription 反查服务描述。
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qdescription", serviceName);
        for (String line : outputLines) {
            // This is a substring match, not equality. The first line containing the expected text
            // passes.
            if (StrUtil.emptyToDefault(line, "").contains(expectedDescription)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务描述反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务描述更新后反查不匹配，期望: " + expectedDescription + "，实际: " + String.join(" | ", outputLines));
    }

    private List<String> execWindowsDirectCommandChecked(File workDir, String executable, String... args) {
        // 以参数列表直接启动进程，退出码非 0 时抛出异常。
        List<String> command = new ArrayList<String>();
        command.add(executable);
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        Process process = null;
        try {
            LoggerUtil.writeInfoLog("直接执行命令(检查退出码): " + String.join(" ", command));
            // No shell is involved, so an argument containing spaces reaches the program as one
            // argument; both checked and unchecked failures surface as RuntimeException with the
            // command text.
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            if (workDir != null) {
                processBuilder.directory(workDir);
            }
            // Stderr is merged into stdout so that one read drains all output. The read runs to
            // end of stream before waitFor, so the child cannot block on a full pipe.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            byte[] outputBytes = readProcessOutput(process.getInputStream());
            int exitCode = process.waitFor();
            List<String> outputLines = decodeProcessOutput(outputBytes);
            if (exitCode != 0) {
                throw new RuntimeException("命令执行失败，exit=" + exitCode + "，cmd=" + String.join(" ", command) + "，输出: " + String.join(" | ", outputLines));
            }
            return outputLines;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("命令执行异常，cmd=" + String.join(" ", command) + "，原因: " + e.getMessage(), e);
        } finally {
            // The process is destroyed in every case, including after a normal exit.
            if (process != null) {
                process.destroy();
            }
        }
    }

    private byte[] readProcessOutput(InputStream inputStream) throws IOException {
        // Drains the stream to its end into memory in 4 KB reads; the stream is not closed here,
        // and the caller destroys the process afterwards.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    private List<String> decodeProcessOutput(byte[] bytes) {
        // Output is decoded with the platform default charset. Blank output gives an empty list,
        // and split drops trailing empty lines.
        String output = new String(bytes, Charset.defaultCharset());
        if (StrUtil.isBlank(output)) {
            return Collections.emptyList();
        }
        // Splits on LF or CRLF, so Windows line endings leave no stray carriage returns in the
        // lines.
        return Arrays.asList(output.split("\\r?\\n"));
    }

    private List<String> applyWindowsServiceBatOptions9(List<String> lines, Map<String, Object> registryConfig) {
        // 只替换第一处 --JvmOptions9 为注册表中的 Options9，其余行保持不变。
        List<String> options9 = (List<String>) registryConfig.get("options9");
        List<String> cleaned = new ArrayList<String>();
        if (options9 != null) {
            for (String option : options9) {
                if (StrUtil.isNotBlank(option)) {
                    cleaned.add(option.trim());
                }
            }
        }
        // When there are no non-blank options, the input list itself is returned unchanged.
        if (cleaned.isEmpty()) {
            return lines;
        }

        // For example, ["-Xss1m", "-Dx=1"] becomes `--JvmOptions9 "-Xss1m#-Dx=1"`.
        String joinedOptions9 = String.join("#", cleaned);
        List<String> finalLines = new ArrayList<String>();
        boolean replaced = false;
        for (String line : lines) {
            if (!replaced && line.contains("--JvmOptions9")) {
                // A trailing caret continuation is kept and text before the option is kept.
                // Anything after `--JvmOptions9` on that line is dropped.
                String suffix = line.trim().endsWith("^") ? " ^" : "";
                // For example an indented --JvmOptions9 "-Xss512k" ^ line with options [-Xss1m]
                // becomes the same indentation followed by --JvmOptions9 "-Xss1m" ^.
                String prefix = line.substring(0, line.indexOf("--JvmOptions9"));
                finalLines.add(prefix + "--JvmOptions9 \"" + joinedOptions9 + "\"" + suffix);
                replaced = true;
            } else {
                finalLines.add(line);
            }
        }
        return finalLines;
    }

    private void waitWindowsServiceExists(String serviceName, String workDir, String logPrefix) {
        // 最多轮询 30 次，每次间隔 1 秒，仍未注册则超时失败。
        for (int i = 1; i <= 30; i++) {
            if (windowsServiceExists(serviceName, workDir)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已注册: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "等待 Windows 服务注册完成: " + serviceName + " attempt=" + i);
            sleepQuietly(1000L);
        }
        throw new RuntimeException("等待 Windows 服务注册超时: " + serviceName);
    }

    private void registerWindowsService(String serviceName, String installPath, String logPrefix, String targetId) {
        // 执行 service.bat install 注册服务，并等待注册生效。
        File binDir = new File(installPath, "bin");
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            String errorMsg = logPrefix + "service.bat 不存在，无法注册服务: " + serviceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        try {
            // A batch file is run through cmd.exe /c, with bin as the working directory.
            execWindowsDirectCommandChecked(binDir, "cmd.exe", "/c", "service.bat", "install", serviceName);
            waitWindowsServiceExists(serviceName, binDir.getAbsolutePath(), logPrefix);
            // The startup update runs only after the service is seen as registered.
            updateWindowsServiceStartup(serviceName, binDir, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务注册完成，未修改服务运行账号: " + serviceName);
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "注册 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private Map<String, Object> queryRegJavaConfig(String serviceName) {
        // The first registry path that yields any value wins, and the native view is tried before
        // WOW6432Node. If both are empty, the result is an empty map.
        for (String regPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            Map<String, Object> map = new HashMap<>();
            List<String> opts = queryRegMulti(regPath, "Options");
            List<String> opts9 = queryRegMulti(regPath, "Options9");
            if (opts != null && !opts.isEmpty()) {
                map.put("options", opts);
            }
            if (opts9 != null && !opts9.isEmpty()) {
                map.put("options9", opts9);
            }

            // JavaHome, JvmMs and JvmMx are single values read with queryRegSingle; each is stored
            // only when non-blank, under javaHome, xms and xmx.
            String javaHome = queryRegSingle(regPath, "JavaHome");
            if (StrUtil.isNotBlank(javaHome)) {
                map.put("javaHome", javaHome);
            }
            String jvmMs = queryRegSingle(regPath, "JvmMs");
            if (StrUtil.isNotBlank(jvmMs)) {
                map.put("xms", jvmMs);
            }
            String jvmMx = queryRegSingle(regPath, "JvmMx");
            if (StrUtil.isNotBlank(jvmMx)) {
                map.put("xmx", jvmMx);
            }
            if (!map.isEmpty()) {
                LoggerUtil.writeInfoLog("读取注册表 JVM 参数成功: " + regPath);
                return map;
            }
        }
        return new HashMap<>();
    }

    private List<String> buildWindowsServiceJavaRegistryPaths(String serviceName) {
        List<String> paths = new ArrayList<String>();
        // For service Tomcat9 this gives HKLM\SOFTWARE\Apache Software Foundation\Procrun
        // 2.0\Tomcat9\Parameters\Java, then the same path under WOW6432Node.
        String suffix = "\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
        paths.add("HKLM\\SOFTWARE" + suffix);
        paths.add("HKLM\\SOFTWARE\\WOW6432Node" + suffix);
        return paths;
    }

    /**
     * Reads a multi-string registry value; only the first value line with at least three columns
     * is used.
     */
    private List<String> queryRegMulti(String regPath, String key) {
        List<String> options = new ArrayList<>();
        try {
            // The command string goes through cmd /c with the key path in quotes, so spaces in the
            // service name stay inside the path.
            String cmd = "reg query \"" + regPath + "\" /v " + key;
            // Output is decoded as GBK with a 60 second timeout. Failures are logged and give an
            // empty list.
            String rs = UtilShell.getInstance().doWindowsCmd(Arrays.asList("cmd", "/c", cmd), null, "\n", 60000L, "reg_query", "GBK");
            if (StrUtil.isBlank(rs)) {
                return options;
            }
            String[] arr = rs.split("\\n");
            for (String line : arr) {
                if (line.contains("REG_MULTI_SZ") || line.contains("REG_EXPAND_SZ") || line.contains("REG_SZ")) {
                    // Name, type and data are separated by runs of spaces, so the split needs two
                    // or more spaces. Single spaces inside the data stay, and the last part is the
                    // data.
                    String[] parts = line.trim().split("\\s{2,}");
                    if (parts.length >= 3) {
                        String val = parts[parts.length - 1];
                        // reg query prints REG_MULTI_SZ entries joined by a literal
                        // backslash-zero. For example, `-Xss1m\0-Dx=1` becomes ["-Xss1m",
                        // "-Dx=1"]. Only the first value line found is used.
                        options.addAll(Arrays.asList(val.split("\\\\0")));
                        return options;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("读取注册表 " + key + " 失败: " + e.getMessage());
        }
        return options;
    }

    /**
     * Like queryRegMulti but returns the whole data column as one string, or an empty string when
     * the value is missing or the query fails.
     */
    private String queryRegSingle(String regPath, String key) {
        try {
            String cmd = "reg query \"" + regPath + "\" /v " + key;
            String rs = UtilShell.getInstance().doWindowsCmd(Arrays.asList("cmd", "/c", cmd), null, "\n", 60000L, "reg_query", "GBK");
            if (StrUtil.isBlank(rs)) {
                return "";
            }
            String[] arr = rs.split("\\n");
            for (String line : arr) {
                // Any REG_ type is accepted. The first line with at least three columns is
                // returned.
                if (line.contains("REG_")) {
                    // Splitting on two or more spaces keeps single spaces inside the data, so a
                    // JavaHome such as C:\Program Files\Java stays whole.
                    String[] parts = line.trim().split("\\s{2,}");
                    if (parts.length >= 3) {
                        return parts[parts.length - 1];
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("读取注册表 " + key + " 失败: " + e.getMessage());
        }
        return "";
    }

}
