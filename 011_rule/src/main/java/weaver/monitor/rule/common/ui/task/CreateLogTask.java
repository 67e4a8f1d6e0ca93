/*
 * Builds a downloadable zip of application, middleware and monitoring logs for one host, and
 * reports the outcome to a web page over a WebSocket. createLog is the entry point. It expands
 * each requested log type into a list of days, then takes one of two paths. On the agent path it
 * asks the remote agent on that host to collect an archive, downloads it, and extends the archive
 * in place with zip4j. On the local path it resolves every log key to candidate paths in
 * transitionE10 and streams them through compressbyType into one shared ZipOutputStream. Local
 * compression runs on the logDownloadExecutor, so every write into that stream is serialized by
 * locking on it. Instance fields such as needCheck, oldFile and merge carry state from createLog
 * into the compress helpers, so one instance serves one request.
 */
package weaver.monitor.rule.common.ui.task;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.ui.services.warn.WarnAIService;
import weaver.monitor.rule.common.ui.util.GetLogFileUtils;
import weaver.monitor.rule.common.ui.util.LogFileCounterUtils;
import weaver.monitor.rule.common.ui.util.UncompressFileGZIP;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.content.WarnAIContent;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.CreateLogDTO;
import weaver.monitor.vo.input.CreateLogIptVO;
import weaver.monitor.websocket.WebSocketSender;

public class CreateLogTask {

    /**
     * Root of the web app's download folder, with a trailing separator. transitionE10 uses it in
     * container mode, where thread dumps and memory logs are staged under the server name.
     */
    private String robotDownloadPath;

    private static Logger logger = Logger.getLogger(CreateLogTask.class);
    /**
     * Resolved from the Spring context when the task is built. It runs the warning, warning-option
     * and event queries.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * WebSocket destination for every failure and completion message sent by createLog.
     */
    private String targetPage;
    /**
     * Base folder of the monitor installation. It is joined to "app", "log" and similar names
     * without an added separator, so it must end with one.
     */
    private String MonitorPath;
    /**
     * Folder where archives are written and downloaded. It is joined directly with file names, so
     * it ends with a separator, and it must lie under a download folder for the filePath that is
     * reported at the end.
     */
    private String monitorappdata;
    /**
     * Request body for the agent COLLECT call. It starts empty and is filled only on the agent
     * path; the key ID is added just before the download.
     */
    private Map<String, Object> req;
    private Map<String, List<String>> logMap;
    /**
     * Name of the file currently visited by compressFuzzy, reduced by trimStr to the text matched
     * by the wildcard. compressFile compares it with "1" to pick the entry name of an uncompressed
     * rotation.
     */
    private String oldFile = null;
    /**
     * Static, so it is shared by all instances. It maps a day to per-prefix file counts for a
     * server's logs folder. It is rebuilt in the Resin loop before each key, and compressFile
     * reads it to drop prefixes with more than five rotated files on one day.
     */
    private static Map<String, Map<String, Integer>> stringMapMap = new HashMap<>();
    /**
     * True while compressFuzzy is adding matched files, and reset once that folder is done.
     */
    private Boolean merge = false;
    private CreateLogIptVO reqIptVO;
    private String ip;
    /**
     * Servers to collect from. The first entry decides master status and is also used for the
     * warning summary; all entries are collected under the single ip of this task.
     */
    private List<ServerInfo> serverInfoList;
    /**
     * When true, Resin files are filtered by count or cut to the requested time window instead of
     * being copied whole. createLog sets it before any compression starts.
     */
    private Boolean needCheck = false;
    private Executor logDownloadExecutor;

    public CreateLogTask(String targetPage,
                         String MonitorPath,
                         String monitorappdata,
                         CreateLogIptVO reqIpt,
                         String ip,
                         List<ServerInfo> serverInfoList,
                         Map<String, List<String>> defineLogMap) {
        //目录下载地址
        this.robotDownloadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;
        // Looked up by bean name. Every local monitor compression task is submitted here, so the
        // pool bounds how many paths are resolved in parallel, while the zip writes themselves
        // still queue on the stream lock.
        logDownloadExecutor = SpringContextUtil.getBean("logDownloadExecutor", Executor.class);
        // 传入参数
        this.targetPage = targetPage;
        this.MonitorPath = MonitorPath;
        this.monitorappdata = monitorappdata;
        this.req = new HashMap<>();
        this.reqIptVO = reqIpt;
        this.ip = ip;
        // Maps a server IP to extra log paths. buildDefineLogPaths reads only the entries for this
        // task's ip.
        this.logMap = defineLogMap;
        this.serverInfoList = serverInfoList;
    }

    /**
     * Concatenates the extra paths registered for this task's ip, comparing keys after trimming
     * both sides and skipping null or empty paths. Each path keeps a trailing comma, so a key with
     * paths a and b gives "a,b,". If nothing matches, the result is an empty string.
     */
    private String buildDefineLogPaths(){
        String defineLogPaths = "";
        if(null != logMap && logMap.size() > 0) {
            Set<String> serverIpLogMap = logMap.keySet();
            for (String serverIp : serverIpLogMap) {
                if(null!= serverIp && serverIp.length()> 0 && (serverIp.trim().equals(this.ip.trim()))){
                    List<String> pathList = logMap.get(serverIp);
                    if(null != pathList && pathList.size()>0) {
                        for (String path : pathList) {
                            if (null != path && path.length() > 0) {
                                defineLogPaths += path + ",";
                            }
                        }
                    }
                }
            }
        }
        return defineLogPaths;
    }

    /**
     * Turns a comma-joined string from buildDefineLogPaths back into a list, dropping empty
     * pieces, so "a,b," yields [a, b]. A string without commas becomes a single-element list. Null
     * or empty input yields null rather than an empty list.
     */
    public List<String> getDownlogDefinePathList(String defineLogPaths){
        List<String> downDefineList = null;
        if(null != defineLogPaths && defineLogPaths.length()>0){
            if(defineLogPaths.contains(",")){
                String[] logPathArr = defineLogPaths.split(",");
                downDefineList = new ArrayList<>();
                for (String path : logPathArr) {
                    if(null != path && path.length() >0){
                        downDefineList.add(path);
                    }
                }
            }else {
                downDefineList = new ArrayList<>();
                downDefineList.add(defineLogPaths);
            }
        }
        return downDefineList;
    }

    /**
     * Lists regular files directly under dirPath whose names match a prefix and a day, as absolute
     * paths. It returns null when the path is not a directory. It returns an empty list, after
     * logging, when the folder holds more than 5000 entries, so that it is not scanned.
     */
    public List<String> getDownLoadFileName(String dirPath,String prefixName,String date,boolean isToDay){
        List list = new ArrayList();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        File fileDir = new File(dirPath);
        if(fileDir.isDirectory() == false){
            logger.error(">>>>无法获取路径对应文件夹 dirPath:"+dirPath);
            return null;
        }
        File[] files = fileDir.listFiles();
        // listFiles on an existing directory returns an array, so files is non-null here once the
        // isDirectory check has passed.
        int nums = files.length;
        if(nums > 5000){
            logger.error(">>>>该路径下的文件数量超 5000，不建议后缀迭代获取，请选择删除部分历史文件获取选择全路径文件名下载");
        }else {
            for (int i = 0;i<nums;i++){
                File file = files[i];
                String fileName = file.getName();
                String absFilePath = file.getAbsolutePath();
                boolean isFile = file.isFile();
                if(null != prefixName && prefixName.length() >0){
                    // For today, a file with the prefix qualifies if its name contains today's
                    // yyyy-MM-dd. It also qualifies if its name lacks the current four-digit year
                    // entirely, which admits undated active files such as prefix.log.
                    if(isToDay){
                        if (isFile && fileName.contains(prefixName)) {
                            if (fileName.contains(toDay)) {
                                list.add(absFilePath);
                            } else {//非当天的文件只收名称中不含当年年份的
                                if (!fileName.contains(toDay.substring(0, 4))) {
                                    list.add(absFilePath);
                                }
                            }
                        }
                    }else {
                        // For any other day, both the prefix and the given day string must appear
                        // in the name.
                        if (isFile && fileName.contains(prefixName) && fileName.contains(date)) {
                                list.add(absFilePath);
                            }
                        }

                }else {
                    // Without a prefix, the same today and other-day rules apply to every regular
                    // file in the folder.
                    if(isFile) {
                        if (isToDay) {
                            if (fileName.contains(toDay)) {
                                list.add(absFilePath);
                            } else {//非当天的文件只收名称中不含当年年份的
                                if (!fileName.contains(toDay.substring(0, 4))) {
                                    list.add(absFilePath);
                                }
                            }
                        } else {
                            if (fileName.contains(date)) {
                                list.add(absFilePath);
                            }
                        }
                    }
                    }
                }

        }
        return list;
    }

    /**
     * Always returns null. Success or failure reaches the user only through WebSocketSender
     * messages to targetPage, which carry msg and downurl and, when the task ends, finish and
     * progress set to 1.
     */
    public Boolean createLog(){

        List<CreateLogDTO> logDtoList = reqIptVO.getLogList();
        // Collectors.toMap throws IllegalStateException when two entries share a log type, so each
        // type may appear only once per request.
        Map<String, CreateLogDTO> logListMap = logDtoList.stream().collect(Collectors.toMap(CreateLogDTO :: getLogType, Function.identity()));
        Map<String, List<String>> dates = new HashMap<>();
        for (CreateLogDTO createLogDTO : logDtoList) {
            // Every entry needs both a start and an end. getDateList expands them into inclusive
            // yyyy-MM-dd days; for example, a start two days before the end gives three days.
            if(createLogDTO.getStartDate()!=null&&createLogDTO.getEndDate()!=null){
                dates.put(createLogDTO.getLogType(), getDateList(createLogDTO.getStartDate(), createLogDTO.getEndDate()));
            }else {
                throw new BaseException("500","startDate字段不能为空");
            }
        }
        //是否为主监控节点
        ServerInfo serverInfo1 = serverInfoList.get(0);
        // Only the first server's machine decides whether this node is the master monitor. That
        // answer selects between the agent path and the local path below.
        MachineInfo machineInfo = serverInfo1.getMachineInfo();
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
        boolean isLocal = masterMonitor;
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        //所有日志类型合并后的时间区间，用于告警信息
        Date overallStart = null;
        // Merges every type's range into one window for the warning summary. parseRangeDate widens
        // a bare end day to 23:59:59, so ranges ending on consecutive days produce 23:59:59 of the
        // later day as the end. A parse failure is only logged; if every parse fails, both bounds
        // stay null and the summary reports no records.
        Date overallEnd = null;
        for (CreateLogDTO dto : logDtoList) {
            try {
                Date s = parseRangeDate(dto.getStartDate(), false);
                Date e = parseRangeDate(dto.getEndDate(), true);
                if (overallStart == null || s.before(overallStart)) {
                    overallStart = s;
                }
                if (overallEnd == null || e.after(overallEnd)) {
                    overallEnd = e;
                }
            } catch (Exception ex) {
                logger.warn("解析日志收集时间区间失败", ex);
            }
        }
        // The agent path is taken when this node is not the master monitor and either the
        // container flag is unset or not "1", or the first requested type is not monitor. A master
        // node, or a non-master in container mode whose first type is monitor, builds the archive
        // locally.
        if (!isLocal && (StringUtils.isEmpty(dockerEnv) || (!"1".equals(dockerEnv)) || (!logDtoList.get(0).getLogType().equals("monitor")))) {
            //由代理节点收集日志，再下载到本地
            StringBuffer targetAppIds = new StringBuffer();
            // targetAppIds becomes a comma-joined id list with a trailing comma. It is sent to the
            // agent together with the whole request serialized as JSON and the task type 2.
            for (int n = 0, len = serverInfoList.size(); n < len; n++) {
                ServerInfo serverInfo = serverInfoList.get(n);
                String id = serverInfo.getId();
                targetAppIds.append(id).append(",");
            }
            String filesize = null;
            req.put("type", "2");
            req.put("ipStr", ip);
            req.put("targetAppIds", targetAppIds.toString());
            req.put("reqIptVO", JSONObject.toJSONString(reqIptVO));
            Map<String, Object> resultMap = new HashMap<>();
            // Blocks until the agent finishes collecting, using the two timeouts as passed. An
            // empty response counts as the agent being unreachable: a failure message is sent and
            // the task ends without a finish flag.
            String respon = HttpClient.doPostSecurityByIp("COLLECT", ip, req, 6000000, 60000);
            if (StringUtils.isEmpty(respon)) {
                resultMap.put("msg", ip + "代理失联，请检查代理连通性");
                resultMap.put("downurl", ip + "日志收集失败");
                new WebSocketSender().send(resultMap, targetPage);
                return null;
            }
            try {
                Map<String, Object> resmap = JsonUtil.toObjectMap(respon);
                // A status of 1 means the agent built an archive, and its data map supplies
                // fileName, filePath and fileSize. A missing or non-Integer status throws, and the
                // catch below reports that as a generic failure.
                if (((Integer) resmap.get("status")).intValue() == 1) {
                    String id = serverInfoList.get(0).getId();
                    req.put("ID", id);
                    // A failed download is reported as a collection failure and ends the task.
                    if (!downlog(resmap, req, ip, targetPage)) {
                        logger.info("日志下载失败");
                        resultMap.put("msg", ip + "日志收集失败请联系管理员");
                        resultMap.put("downurl", ip + "日志收集失败");
                        new WebSocketSender().send(resultMap, targetPage);
                        return null;
                    }
                    logger.info("日志下载结束");
                    Map resData = (Map) resmap.get("data");
                    String filename = resData.get("fileName") + "";
                    File file = new File(monitorappdata + filename);
                    // The zip4j ZipFile edits the downloaded archive in place. Every addition
                    // below goes into monitorappdata plus fileName.
                    ZipFile zipFile = new ZipFile(file);
                    if (logListMap.containsKey("monitor")) {
                        // Monitor extras are staged under MonitorPath/app/data/system/<ip>. The
                        // folder is deleted first so that exports from earlier requests stay out
                        // of this archive; deletion errors are ignored.
                        String systemDir = MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip;
                        File system = new File(systemDir);
                        if (system.exists()) {
                            try {
                                FileUtils.deleteDirectory(system);
                            } catch (IOException e1) {
                            }
                        }
                        ZipParameters parameters = new ZipParameters();
                        // Every day folder staged below is added under the root folder "system"
                        // inside the archive.
                        parameters.setRootFolderNameInZip("system");
                        List<String> datesList = dates.get("monitor");
                        if (datesList != null) {
                            for (String monitorDate : datesList) {
                                String dayDir = systemDir + File.separator + monitorDate + File.separator + "system" + File.separator;
                                // Exports each metric table's rows for this ip whose INFO_TIME
                                // starts with the day: day yyyy-MM-dd matches the LIKE pattern
                                // yyyy-MM-dd%. The rows go to a file named by metric and compact
                                // day, such as CPU_yyyyMMdd.log, inside the per-day system
                                // subfolder.
                                FileUtil.writeDBToFile("select * from CPU_INFO where IP = ? and INFO_TIME LIKE ?", new Object[]{ip, monitorDate + "%"}, dayDir + "CPU_" + getDateStr(monitorDate) + ".log");
                                FileUtil.writeDBToFile("select * from IO_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, dayDir + "IO_" + getDateStr(monitorDate) + ".log");
                                FileUtil.writeDBToFile("select * from LOADAVG_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, dayDir + "LOADAVG_" + getDateStr(monitorDate) + ".log");
                                FileUtil.writeDBToFile("select * from MEM_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, dayDir + "MEM_" + getDateStr(monitorDate) + ".log");
                                FileUtil.writeDBToFile("select * from NET_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, dayDir + "NET_" + getDateStr(monitorDate) + ".log");
                                FileUtil.writeDBToFile("select * from PORT_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, dayDir + "PORT_" + getDateStr(monitorDate) + ".log");
                                FileUtil.writeDBToFile("select * from THREAD_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, dayDir + "PROCESS_" + getDateStr(monitorDate) + ".log");
                            }
                        }
                        try {
                            File parentfile = new File(systemDir);
                            if (parentfile.exists()) {
                                // Adds each staged day folder with its contents. When no day was
                                // exported, systemDir does not exist and nothing is added.
                                for (File f : parentfile.listFiles()) {
                                    zipFile.addFolder(f, parameters);
                                }
                            }
                        } catch (ZipException e1) {
                            //追加失败时删除压缩包，只重新打包系统数据目录
                            String zippath = file.getAbsolutePath();
                            // The rebuilt archive keeps the original path, so the filePath
                            // reported at the end still points to the file that was replaced.
                            FileUtils.deleteQuietly(file);
                            List<String> paths = new ArrayList<>();
                            paths.add(systemDir);
                            ZipUtil.zip(paths, zippath);
                        }
                        // Looks up the requested app ids only to get a server name and port for
                        // the pool-log folder. When the lookup is empty, serverName stays null and
                        // the pool path contains the text null.
                        List<ServerInfo> serverInfosByID = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(reqIptVO.getAppIds());
                        String serverName = null;
                        if (!CollectionUtils.isEmpty(serverInfosByID)) {
                            serverName = serverInfosByID.get(0).getServerName();
                        }
                        //连接池日志
                        File logpath = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data"
                                + File.separator + "pool" + File.separator + ip + File.separator + serverName);
                        // Pool logs live under data/pool/<ip>/<serverName>. A .log or .zip file
                        // whose name contains a requested compact day is added under
                        // <serverName>-<port>/applog/<day>.
                        if (logpath.listFiles() != null) {
                            for (File ecology : logpath.listFiles()) {
                                if (ecology.getName().endsWith(".log") || ecology.getName().endsWith(".zip")) {
                                    for (String s : datesList) {
                                        if (ecology.getName().contains(getDateStr(s))) {
                                            parameters = new ZipParameters();
                                            parameters.setRootFolderNameInZip(serverName + "-" + serverInfosByID.get(0).getServerport() + File.separator + "applog" + File.separator + s);
                                            zipFile.addFile(ecology, parameters);
                                        }
                                    }
                                }
                            }
                        }
                        //数据库日志
                        for (ServerInfo serverInfo : serverInfoList) {
                            // Resolves each server's database host from the config read through
                            // getNacosDbConfig. On failure, dbIp stays empty and the lookup path
                            // has no host segment.
                            Map<String, String> db = null;
                            String dbIp = "";
                            try {
                                db = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
                                dbIp = AppDbUtils.getDbIp(db.get("url"), "mysql");
                            } catch (Exception e1) {
                            }
                            if (datesList != null) {
                                for (String dbDate : datesList) {
                                    logpath = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data"
                                            + File.separator + "db" + File.separator + dbIp + File.separator + getDateStr(dbDate));
                                    // listFiles returns null for a missing directory, which is how
                                    // absent days and hosts are skipped.
                                    if (logpath.listFiles() != null) {
                                        for (File ecology : logpath.listFiles()) {
                                            if (ecology.getName().endsWith(".log")) {
                                                for (String s : datesList) {
                                                    // The parent folder name is the compact day, so each
                                                    // file is added once, under the db folder of the
                                                    // requested day it belongs to.
                                                    if (ecology.getParentFile().getName().contains(getDateStr(s))) {
                                                        parameters = new ZipParameters();
                                                        parameters.setRootFolderNameInZip(serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + s + File.separator + "db");
                                                        zipFile.addFile(ecology, parameters);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        //数据库连通性日志
                        for (ServerInfo serverInfo : serverInfoList) {
                            MachineInfo pingMachineInfo = serverInfo.getMachineInfo();
                            // Connectivity logs are keyed by each server's machine IP and compact
                            // day. Servers without a machine, or whose machine has a blank IP, are
                            // skipped.
                            if (pingMachineInfo != null && !StringUtils.isBlank(pingMachineInfo.getIp()) && datesList != null) {
                                for (String s : datesList) {
                                    File dbPingFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "dbPing"
                                            + File.separator + pingMachineInfo.getIp() + File.separator + getDateStr(s) + ".log");
                                    if (dbPingFile.exists()) {
                                        parameters = new ZipParameters();
                                        parameters.setRootFolderNameInZip(serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + s + File.separator + "dbPing");
                                        zipFile.addFile(dbPingFile, parameters);
                                    }
                                }
                            }
                        }
                        //服务进程日志
                        for (ServerInfo serverInfo : serverInfoList) {
                            // Same layout as the connectivity logs, read from data/serverProcess
                            // and stored under a serverProcess folder.
                            MachineInfo processMachineInfo = serverInfo.getMachineInfo();
                            if (processMachineInfo != null && !StringUtils.isBlank(processMachineInfo.getIp()) && datesList != null) {
                                for (String s : datesList) {
                                    File serverProcessFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "serverProcess"
                                            + File.separator + processMachineInfo.getIp() + File.separator + getDateStr(s) + ".log");
                                    if (serverProcessFile.exists()) {
                                        parameters = new ZipParameters();
                                        parameters.setRootFolderNameInZip(serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + s + File.separator + "serverProcess");
                                        zipFile.addFile(serverProcessFile, parameters);
                                    }
                                }
                            }
                        }
                        // Adds the topH files kept on this node for the monitor days. The file is
                        // then re-read to take the size of the extended archive.
                        appendLocalTophToZip(zipFile, ip, dates.get("monitor"), serverInfoList);
                        file = new File(monitorappdata + filename);
                        filesize = ZipUtil.readableFileSize(file.length());
                    }
                    try {
                        // The warning summary is added whatever types were requested, under its
                        // own root folder. The temporary file is deleted once it is inside the
                        // archive, and any failure is logged without affecting the download.
                        String alertServerId = serverInfoList.get(0).getId();
                        String alertServerName = serverInfoList.get(0).getServerName();
                        File wf = generateWarningInfoFile(alertServerId, ip, alertServerName, overallStart, overallEnd);
                        if (wf != null) {
                            ZipParameters wp = new ZipParameters();
                            wp.setRootFolderNameInZip("告警信息");
                            zipFile.addFile(wf, wp);
                            wf.delete();
                        }
                    } catch (Exception e1) {
                        logger.warn("追加告警信息文件失败, ip=" + ip, e1);
                    }
                    try {
                        // Close errors are ignored.
                        zipFile.close();
                    } catch (Exception e1) {
                    }
                    // The size shown to the user is the fileSize the agent reported for its
                    // archive.
                    resultMap.put("msg", resData.get("fileSize") + "");
                    resultMap.put("downurl", ip + "downLog.zip");
                    if (SystemUtils.IS_OS_WINDOWS) {
                        // filePath is the archive's location relative to the download root: the
                        // part of monitorappdata after download plus a separator, with separators
                        // turned into slashes, followed by the file name. On Windows, the split
                        // pattern is a regex-escaped backslash.
                        resultMap.put("filePath", "downLog/" + monitorappdata.split("download\\\\")[1].replace(File.separator, "/") + resData.get("fileName") + "");
                    } else {
                        resultMap.put("filePath", "downLog/" + monitorappdata.split("download" + File.separator)[1].replace(File.separator, "/") + resData.get("fileName") + "");
                    }
                } else {
                    resultMap.put("msg", ip + "日志收集失败" + resmap.get("msg"));
                    resultMap.put("downurl", ip + "日志收集失败");
                }
                // finish and progress at 1 tell the page the task has ended, whether collection
                // succeeded or not.
                resultMap.put("finish", 1);
                resultMap.put("progress", 1);
                new WebSocketSender().send(resultMap, targetPage);
            } catch (Exception e1) {
                System.out.println("日志下载报错：" + e1.getMessage());
                e1.printStackTrace();
                System.out.println("日志下载报错：" + e1.toString());
                // Any failure after the response arrived is reported as a generic collection
                // failure, without the finish flag.
                resultMap.put("msg", ip + "日志收集失败请联系管理员");
                resultMap.put("downurl", ip + "日志收集失败");
                new WebSocketSender().send(resultMap, targetPage);
                e1.printStackTrace();
            }
        }else {
            // Local path: the archive is written straight into monitorappdata, which is created if
            // it is missing.
            String outLogPath = monitorappdata;
            if (!new File(outLogPath).exists()) {
                new File(outLogPath).mkdirs();
            }
            // Brackets and colons in a bracketed ip are replaced so the file name is valid; for
            // example, [a:b] gives _a_b_downLog.zip.
            if (!ip.contains("[")&&!ip.contains("]")){
                outLogPath = outLogPath + ip +  "downLog.zip";
            }else {
                outLogPath = outLogPath +ip.replace("[", "_").replace("]", "_").replace(":", "_") + "downLog.zip";
            }

            // needCheck ends up true only when the Resin range covers exactly one day and its
            // start and end strings differ, meaning a window with times inside one day. For a
            // start and end given as the same bare day, the strings match and it stays false, so
            // Resin files are copied whole.
            if (dates.get("Resin") != null && dates.get("Resin").size() == 1) {
                needCheck = true;
            }
            CreateLogDTO resin = logListMap.get("Resin");
            if(resin!=null&&resin.getStartDate().equals(resin.getEndDate())){
                needCheck = false;
            }

            if (logListMap.containsKey("monitor")) {
                logger.info("createLog:monitor" + logListMap);
                // The monitor metrics are exported flat into data/system/<ip>, after earlier
                // exports are removed. transitionE10 later looks there for CPU_, IO_ and similar
                // files.
                File system = new File(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                if (system.exists()) {
                    try {
                        FileUtils.deleteDirectory(system);
                    } catch (IOException e1) {
                    }
                }
                List<String> monitorDates = dates.get("monitor");
                if (monitorDates != null) {
                    monitorDates.forEach(monitorDate->{
                        FileUtil.writeDBToFile("select * from CPU_INFO where IP = ? and INFO_TIME LIKE ?", new Object[]{ip, monitorDate + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "CPU_" + getDateStr(monitorDate) + ".log");
                        FileUtil.writeDBToFile("select * from IO_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "IO_" + getDateStr(monitorDate) + ".log");
                        FileUtil.writeDBToFile("select * from LOADAVG_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "LOADAVG_" + getDateStr(monitorDate) + ".log");
                        FileUtil.writeDBToFile("select * from MEM_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "MEM_" + getDateStr(monitorDate) + ".log");
                        FileUtil.writeDBToFile("select * from NET_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "NET_" + getDateStr(monitorDate) + ".log");
                        FileUtil.writeDBToFile("select * from PORT_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "PORT_" + getDateStr(monitorDate) + ".log");
                        FileUtil.writeDBToFile("select * from THREAD_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, monitorDate + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "PROCESS_" + getDateStr(monitorDate) + ".log");
                    });
                }

            }
            // Expands the requested types into the fine-grained keys that transitionE10 resolves
            // to paths.
            List<String> logList = getLogType(logDtoList);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outLogPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            ZipOutputStream zos = new ZipOutputStream(fos);
            // BEST_SPEED trades compression ratio for speed on large log files.
            zos.setLevel(Deflater.BEST_SPEED);
            // Holds the futures of every task submitted for every server, key and day. The list is
            // never cleared, so each join pass also walks over earlier tasks that have already
            // finished.
            final List<CompletableFuture<Object>> result = new ArrayList<>();

            // Monitor keys use the monitor day list. The Resin key is skipped here and handled one
            // path at a time in the next loop, with the Resin days.
            for (int n = 0, len = serverInfoList.size(); n < len; n++) {

                final ServerInfo serverInfo = serverInfoList.get(n);
                try {
                    if(dates.get("monitor")!=null){
                        for (String key : logList) {
                            for (int i = 0; i < dates.get("monitor").size(); i++) {

                                final String date = dates.get("monitor").get(i);
                                boolean isToDay = isToDay(date);
                                // Each key and day yields candidate paths, some with * wildcards.
                                // Paths that do not exist are skipped inside compressbyType.
                                final List<String> fileNames = transitionE10(key, serverInfo.getId(), date, isToDay);
                                for (String fileName : fileNames) {
                                    // Each path is compressed in its own task. compressbyType
                                    // locks on zos, so entries never interleave, and tasks overlap
                                    // only outside the lock.
                                    CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                                        // Empty paths, or paths equal to the text null, add
                                        // nothing.
                                        if (StringUtils.isEmpty(fileName) || fileName.equals("null")) {
                                            return null;
                                        }
                                        // Entry folder inside the zip: by default
                                        // <serverName>-<port>/applog/<day>/. The checks below
                                        // override or extend it per key.
                                        String basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                        if ("thread".equals(key)) {
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator + "thread" + File.separator;
                                        }
                                        if ("mem".equals(key)) {
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                        }
                                        if ("memlog".equals(key)) {
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                        }
                                        if ("cpu".equals(key)) {
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                        }
                                        if ("warnAiAnalyse".equals(key)) {
                                            // AI analysis reports go into a single top-level
                                            // folder shared by all servers and days.
                                            basePath1 = "告警AI分析报告和数据" + File.separator;
                                        }
                                        if ("monitorevent".equals(key)) {
                                            basePath1 = basePath1 + "event" + File.separator;
                                        }
                                        if ("monitorlog".equals(key)) {
                                            basePath1 = basePath1 + "monitorlog" + File.separator;
                                        }
                                        if ("monitorThread".equals(key)) {
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator + "monitorThread" + File.separator;
                                        }
                                        if ("toph".equals(key)) {
                                            // topH files sit under <serverName>-<port>/toph/<day>/
                                            // instead of the applog tree.
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "toph" + File.separator + date + File.separator;
                                        }

                                        if ("DbPing".equals(key)) {
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator + "dbPing" + File.separator;
                                        }
                                        if ("serverProcess".equals(key)) {
                                            basePath1 = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator + "serverProcess" + File.separator;
                                        }
                                        if ("monitorsqlana".equals(key)) {
                                            basePath1 = basePath1 + "monitorSqlAna" + File.separator;
                                        }
                                        if ("monitornetstat".equals(key)) {
                                            basePath1 = basePath1 + "monitorNetStat" + File.separator;
                                        }
                                        if ("monitorRedis".equals(key)) {
                                            basePath1 = basePath1 + "monitorRedis" + File.separator;
                                        }
                                        if ("systemLog".equals(key)) {
                                            // System-wide keys are stored by day under
                                            // system/<day>/ instead of under the server folder, so
                                            // every server in the list writes into the same place.
                                            basePath1 = "system" + File.separator + date + File.separator;
                                            basePath1 = basePath1 + "systemLog" + File.separator;
                                        }
                                        if ("app".equals(key)) {
                                            basePath1 = basePath1 + "app" + File.separator;
                                        }
                                        if ("mysql".equals(key)) {
                                            basePath1 = basePath1 + "mysql" + File.separator;
                                        }

                                        if ("redis".equals(key)) {
                                            basePath1 = basePath1 + "redis" + File.separator;
                                        }

                                        if ("CPU".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }
                                        if ("FILEHANDLER".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }
                                        if ("IO".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }

                                        if ("LOADAVG".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }
                                        if ("MEM".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }
                                        if ("NET".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }
                                        if ("PORT".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }
                                        if ("THREAD".equals(key)) {
                                            basePath1 = "system" + File.separator + date + File.separator;
                                        }
                                        // Resin paths are compressed in the second loop, with the
                                        // Resin range instead of the monitor range.
                                        if ("Resin".equals(key)) {
                                            return null;
                                        }

                                        try {
                                            // Monitor files are cut or filtered with the monitor
                                            // range. A failure is printed and leaves that path out
                                            // of the archive.
                                            compressbyType(fileName, zos, basePath1, logListMap.get("monitor").getStartDate(), logListMap.get("monitor").getEndDate(), key);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        return null;
                                    },logDownloadExecutor);
                                    result.add(objectCompletableFuture);
                                }
                                //等待已提交的压缩任务完成
                                result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }


            for (int n = 0, len = serverInfoList.size(); n < len; n++) {
                final ServerInfo serverInfo = serverInfoList.get(n);
                try {
                    if(dates.get("Resin")!=null){
                        for (String key : logList) {

                            // Counts the server's logs files by day and prefix before its paths
                            // are resolved. compressFile reads this shared map when needCheck is
                            // on, and it is recomputed for each key.
                            stringMapMap = LogFileCounterUtils.countFilesByDateAndPrefix(serverInfo.getServerDir() + File.separator + "logs");
                            for (int i = 0; i < dates.get("Resin").size(); i++) {
                                final String date = dates.get("Resin").get(i);
                                boolean isToDay = isToDay(date);
                                List fileNames = transitionE10(key, serverInfo.getId(), date, isToDay);
                                for(int j = 0; j< fileNames.size(); j++) {
                                    final String fileName = (String)fileNames.get(j);

                                    // Resin paths run on this thread one after another. They write
                                    // into the same stream as the monitor tasks, which have all
                                    // been joined by this point.
                                    if(!StringUtils.isEmpty(fileName) && !fileName.equals("null")) {

                                        String basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                        if ("Resin".equals(key)) {
                                            // Resin logs go under
                                            // <serverName>-<port>/middleware/<day>/.
                                            basePath = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "middleware" + File.separator + date + File.separator;
                                            try {
                                                compressbyType(fileName, zos,
                                                        basePath,
                                                        logListMap.get("Resin").getStartDate(),
                                                        logListMap.get("Resin").getEndDate(), key);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            try {
                // The warning summary for the first server and the merged window is written to a
                // temporary file, copied under a warning folder in the archive, and then deleted.
                File wf = generateWarningInfoFile(serverInfo1.getId(), ip, serverInfo1.getServerName(), overallStart, overallEnd);
                if (wf != null) {
                    insertZip(wf, zos, "告警信息" + File.separator);
                    wf.delete();
                }
            } catch (Exception e) {
                logger.warn("追加告警信息文件失败, ip=" + ip, e);
            }

            try {
                // Closing zos writes the zip's central directory; errors here are ignored.
                zos.close();
            } catch (Exception e) {
            }

            if ( fos != null ) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File outLog = new File(outLogPath);
            // Size text from getFileSize, such as 500.0KB or 3.0M, shown in the completion
            // message.
            String fileSize = getFileSize(outLog);

            //返回相关信息
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("msg", ip+"downLog.zip("+fileSize+") ");
            resultMap.put("downurl", ip +"downLog.zip");
            resultMap.put("finish", 1);
            resultMap.put("progress", 1);
            if (SystemUtils.IS_OS_WINDOWS) {
                resultMap.put("filePath","downLog/"+outLogPath.split("\\\\app\\\\download\\\\")[1].replace("\\", "/"));
            }else {
                // filePath is the part of outLogPath after app/download. monitorappdata must
                // therefore lie under that folder, or indexing [1] on the split result throws.
                resultMap.put("filePath","downLog/"+outLogPath.split("/app/download/")[1]);
            }

            new WebSocketSender().send(resultMap, targetPage);
        }

        return null;
    }

    /** 把主节点本地保存的 topH 日志追加到代理返回的压缩包 */
    private void appendLocalTophToZip(ZipFile zipFile, String ip, List<String> dateList, List<ServerInfo> serverInfoList) {
        // Nothing is added without an archive or monitor days. Missing day folders and empty
        // folders are skipped silently, and any error is only logged.
        if (zipFile == null || dateList == null || dateList.isEmpty()) {
            return;
        }
        try {
            File tophIpDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "toph" + File.separator + ip);
            if (!tophIpDir.exists()) {
                logger.info("追加 topH 日志跳过，主节点无该 IP 目录: " + tophIpDir.getAbsolutePath());
                return;
            }
            int total = 0;
            for (ServerInfo serverInfo : serverInfoList) {
                String baseDir = serverInfo.getServerName() + "-" + serverInfo.getServerport() + File.separator + "toph" + File.separator;
                for (String date : dateList) {
                    File dayDir = new File(tophIpDir, getDateStr(date));
                    if (!dayDir.exists()) {
                        continue;
                    }
                    File[] files = dayDir.listFiles();
                    if (files == null || files.length == 0) {
                        continue;
                    }
                    // Sorting by name gives the entries a stable order.
                    Arrays.sort(files, Comparator.comparing(File::getName));
                    ZipParameters parameters = new ZipParameters();
                    // Files land under <serverName>-<port>/toph/<day>/<compact day>, mirroring the
                    // local folder layout. The same files are added once for each server in the
                    // list.
                    parameters.setRootFolderNameInZip(baseDir + date + File.separator + getDateStr(date));
                    for (File f : files) {
                        if (f != null && f.isFile()) {
                            zipFile.addFile(f, parameters);
                            total++;
                        }
                    }
                }
            }
            logger.info("追加 topH 日志完成, ip=" + ip + ", 文件数=" + total);
        } catch (Exception e) {
            logger.error("追加 topH 日志失败, ip=" + ip, e);
        }
    }

    /**
     * Downloads the archive the agent just built. The agent's port comes from its registered data,
     * and the request names the agent-side filePath with the COLLECTLOAD action. The body is saved
     * to monitorappdata plus the agent's fileName, the same path createLog opens afterwards. The
     * map passes targetPage, ip and the reported size along with the download.
     */
    private boolean downlog(Map<String, Object> resmap, Map<String, Object> req, String ip, String targetPage) {
        MonitorAgentService service = new MonitorAgentService();
        Map<String, Object> data = new HashMap<>();
        data.put("filePath",((Map)resmap.get("data")).get("filePath") +"");
        data.put("action", "COLLECTLOAD");
        data.put("pluginId", "e-monitor-robot-e10");
        Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
        String url = "http://" + ip + ":" + monitoragent.get("port") + "/robot";
        String filepath = monitorappdata +((Map)resmap.get("data")).get("fileName") +"";
        logger.info("日志下载开始downlog"+filepath);
        HashMap<String, String> map = new HashMap<String,String>();
        map.put("targetPage", targetPage);
        map.put("ip", ip);
        map.put("msg", ((Map)resmap.get("data")).get("fileSize") +"");
        boolean postDownLoad = HttpClient.postDownLoadSecurity(url, data, filepath, 1800000, 60000,map);
        return postDownLoad;
    }

    /**
     * Reports the size in KB with two decimals, switching to M above 1024 KB. For example, 512000
     * bytes gives 500.0KB, and 3145728 bytes gives 3072.00 KB and then 3.0M; float printing drops
     * trailing zeros. A missing file gives 0KB.
     */
    public String getFileSize(File file) {

        if (!file.exists()){
            return "0KB";
        }
        long length = file.length();
        BigDecimal bytes = new BigDecimal(Double.toString(length));
        BigDecimal unit = new BigDecimal(Double.toString(1024));
        BigDecimal kb = bytes.divide(unit, 2, BigDecimal.ROUND_HALF_UP);
        if(kb.floatValue() > 1024){
            return kb.divide(unit,2,BigDecimal.ROUND_HALF_UP).floatValue()+"M";
        }
        return kb.floatValue()+"KB";
    }

    /**
     * Entry point for one path. Holding the zos lock for the whole call keeps each entry's bytes
     * contiguous while several executor tasks compress at once. A path with * goes to wildcard
     * matching, a file is copied or cut, and a directory expands one level; a missing path adds
     * nothing.
     */
    private void compressbyType(String src, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key){
        synchronized (zos){
            if (src.contains("*")) {
                compressFuzzy(src,zos,baseDir,startStr,endStr, key);
            }else {
                File srcFile = new File(src);

                if(!srcFile.exists()) {
                    return;
                }

                if (srcFile.isFile()) {
                    compressFile(null,srcFile,zos,baseDir,startStr,endStr, key);
                }else if (srcFile.isDirectory()) {
                    compressDir(srcFile,zos,baseDir,startStr,endStr, key);
                }
            }
        }

    }

    /**
     * Resolves a wildcard path by splitting it at the last separator into a folder and a name
     * pattern, then cutting the pattern at each *. For example, sys-D-*.log.gz gives the parts
     * sys-D- and .log.gz. A missing folder adds nothing.
     */
    private void compressFuzzy(String dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) {

        File file = null;
        String filesname = null;
        if (SystemUtils.IS_OS_WINDOWS) {
            file = new File(dir.substring(0, dir.lastIndexOf("\\")));
            filesname = dir.substring(dir.lastIndexOf("\\") + 1);
        }else {
            file = new File(dir.substring(0, dir.lastIndexOf("/")));
            filesname =  dir.substring(dir.lastIndexOf("/") + 1);
        }

        List<String> nameParts = Arrays.asList(filesname.split("\\*"));
        if (!file.exists()) {
            return ;
        }
        File[] files = file.listFiles();
        // Files are visited in path order, so the rotations of one prefix are added in name order.
        paiXu1(files);
        for (int i =0;i<files.length;i++) {
            File f = files[i];
            boolean flag = true;
            oldFile = f.getName();
            // A name matches when it contains every part and ends with the second part. With the
            // parts above, sys-D-1.log.gz matches and sys-D-1.out.gz does not.
            for (String s:nameParts){

                if (!f.getName().contains(s)){
                    flag = false;
                    break;
                }else {

                    if (!f.getName().endsWith(nameParts.get(1))){
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                merge = true;
                // Strips each part from the name to keep the wildcard text. sys-D-1.log.gz minus
                // sys-D- gives 1.log.gz, and minus .log.gz gives 1; compressFile reads the result
                // from oldFile.
                for (String s:nameParts) {
                    oldFile = trimStr(oldFile,s);
                }
                if (filesname.contains(".gz")){
                    compressFile(nameParts,f,zos,baseDir,startStr,endStr, key);
                }else {
                    compressFile(nameParts,f,zos,baseDir,startStr,endStr, key);
                }
            }
        }
        merge = false;
    }
    /**
     * Removes indexStr once, depending on where it first occurs. At the start it drops the prefix,
     * at the very end it drops the suffix, and elsewhere it keeps only the text before it. For
     * example, trimStr("a-b-c", "-b") finds the match at index 1, which is before the tail
     * position 3, and keeps "a".
     */
    public static String trimStr(String str, String indexStr) {
        if (str == null) {
            return null;
        }

        StringBuilder newStr = new StringBuilder(str);
        if (newStr.indexOf(indexStr) == 0) {
            newStr = new StringBuilder(newStr.substring(indexStr.length()));
        } else if (newStr.indexOf(indexStr) == (newStr.length() - indexStr.length())) {
            newStr = new StringBuilder(newStr.substring(0, newStr.lastIndexOf(indexStr)));
        } else if (newStr.indexOf(indexStr) < (newStr.length() - indexStr.length())) {
            newStr = new StringBuilder(newStr.substring(0, newStr.indexOf(indexStr)));
        }
        return newStr.toString();
    }
    /**
     * Sorts in place into ascending File.compareTo order, which compares abstract path names, so
     * files in one folder end up ordered by name. Each pair is compared and swapped when out of
     * order.
     */
    public void paiXu1(File[] files){
        for (int i = 0; i < files.length; i++) {
            for (int j = i + 1; j < files.length; j++) {
                if (files[i].compareTo(files[j]) > 0) {
                    File temp = files[i];
                    files[i] = files[j];
                    files[j] = temp;
                }
            }
        }
    }

    private void compressDir(File dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key){
        if(!dir.exists()) {
            return;
        }


        File[] files = dir.listFiles();
        for (int i =0;i<files.length;i++) {
            File file = files[i];
            if (key.equals("DB")){
                compressFile(null,file, zos, baseDir+"db"+File.separator, startStr, endStr, key);
            }else if (key.equals("TopCpu")){
                compressFile(null,file, zos, baseDir+"TopCpu"+File.separator, startStr, endStr, key);
            }else {
                compressFile(null,file, zos, baseDir + dir.getName() + File.separator, startStr, endStr, key);
            }
        }
    }

    /**
     * Collects the names of .log files that were cut to their last 1 GiB minus 4 bytes, each
     * preceded by a separator mark.
     */
    private StringBuilder messageStr = new StringBuilder("");

    /** 二开日志全量打包（不按 startStr/endStr 切割） */
    private boolean isSecondDevWholeFile(String fileName) {
        return "sys-seconddev-err.log".equals(fileName) || "sys-seconddev.log".equals(fileName);
    }

    /**
     * Writes one file into zos. With needCheck on and key Resin, it either copies the file whole,
     * filters rotated gz files by count, or cuts the text to the [startStr, endStr] window.
     * Otherwise the file is copied whole, except that a .log longer than 1 GiB minus 4 bytes keeps
     * only its tail.
     */
    private void compressFile(List<String> nameParts, File file, ZipOutputStream zos, String baseDir,String startStr, String endStr, String key){
        if(!file.exists()) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        // The two second-development logs are always taken whole and fall through to the plain
        // copy below.
        if (needCheck && key.equals("Resin") && isSecondDevWholeFile(file.getName())) {
            logger.info("二开日志当天收集不做切割，整份收集：{}", file.getAbsolutePath());
            // 不走切割逻辑，直接按全文件打包
        } else if (needCheck && key.equals("Resin")) {
            String oldFileName = file.getName();
            // Rotated .log.gz and .out.gz files are never cut. A name with a recognizable prefix
            // and day is kept only while that prefix has at most five files on that day in the
            // counts built in createLog. For example, six sys files on one day means none of them
            // is added.
            if (  (file.getName().endsWith("log.gz") || file.getName().endsWith("out.gz"))  ){
                String[] info = LogFileCounterUtils.extractInfoFromFilename(file.getName());
                if (info!=null) {
                    System.out.println("  " + file.getName() + " -> 前缀: " + info[0] + ", 日期: " + info[1]);
                    assert info != null;
                    Map<String, Integer> stringIntegerMap = stringMapMap.get(info[1]);
                    Integer i = stringIntegerMap.get(info[0]);
                    if(i>5){
                        return;
                    }else {
                        try {
                            insertZip(file, zos, baseDir);
                        } catch (Exception e) {
                        }
                    }
                }else {
                    System.out.println("  " + file.getName() + " -> 格式不匹配");
                    // Names without a recognizable prefix and day fall back to the last-modified
                    // time, which must lie strictly between startStr and endStr, in either order.
                    // Both bounds must parse as yyyy-MM-dd HH:mm:ss, or the file is skipped.
                    long creationTime = file.lastModified();
                    Date date = new Date(creationTime);
                    try {
                        int i = date.compareTo(dateFormat.parse(startStr));
                        int i1 = date.compareTo(dateFormat.parse(endStr));
                        if ((i>0&&i1<0)||(i<0&&i1>0)){
                            insertZip(file,zos,baseDir);
                        }
                    } catch (Exception e) {
                    }
                }
                return;
            }

            // Other files go through the gzip decompressor into a uniquely named temporary .log,
            // which is deleted after use. An empty result means nothing was decompressed, and the
            // original is read instead under its own name.
            String newFile = UncompressFileGZIP.doUncompressFile(file.getPath(), file.getParentFile()+ UUID.randomUUID().toString()+ ".log");
            ZipEntry entry = null;
            if (!StringUtils.isEmpty(newFile)) {
                file = new File(newFile);
                // For wildcard matches, the entry name is the first part, then 1, then the second
                // part minus its last three characters. If trimStr left oldFile equal to 1, the
                // source name minus its last three characters is used instead.
                if (nameParts != null) {
                    StringBuilder fileNames = new StringBuilder();

                    fileNames.append(nameParts.get(0));
                    fileNames.append(1);
                    fileNames.append(nameParts.get(1).substring(0, nameParts.get(1).length() - 3));

                    if (!"1".equals(this.oldFile)) {
                        entry = new ZipEntry(baseDir + fileNames.toString());
                    } else {
                        entry = new ZipEntry(baseDir + oldFileName.substring(0,oldFileName.length()-3));
                    }
                }
            } else {
                entry = new ZipEntry(baseDir + oldFileName);
            }


            try {
                // getIndexFindTime locates where the window starts in the file and returns -1 when
                // the window is not there. A wildcard match still gets an empty entry in that
                // case. Otherwise getIndexListByKeys copies the text from that position up to
                // endStr.
                Long indexStartTime = GetLogFileUtils.getIndexFindTime(startStr, endStr, file,"");
                zos.setLevel(Deflater.BEST_SPEED);

                if (nameParts != null || indexStartTime != -1) {
                    zos.putNextEntry(entry);

                    if (indexStartTime == -1) {
                        if (!StringUtils.isEmpty(newFile)) {
                            file.delete();
                        }
                        return;
                    }

                    GetLogFileUtils.getIndexListByKeys(indexStartTime, endStr, file, zos, startStr);
                }
            } catch (Exception e) {

            }
            if (!StringUtils.isEmpty(newFile)) {
                file.delete();
            }

            return;
        }

        RandomAccessFile fileRead = null;
        try {
            fileRead =  new RandomAccessFile(file,"r");
            long fileLength = fileRead.length();
            // 1024*1024*1024-4 bytes is 1073741820. A longer .log file is seeked so that exactly
            // that many final bytes are kept; for example, a file of 1073741830 bytes is read from
            // offset 10.
            if (file.getName().endsWith(".log") && fileLength > 1024*1024*1024-4){
                messageStr.append("、").append(file.getName());
                fileRead.seek(fileLength-(1024*1024*1024-4));
            }else {
                fileRead.seek(0);
            }
            // No closeEntry here: the next putNextEntry, or closing zos, closes the open entry.
            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            logger.debug("downlog-zip:{}", file.getAbsolutePath());
            zos.putNextEntry(entry);
            byte[] buf = new byte[1024];
            int hasRead = 0;
            while ((hasRead = fileRead.read(buf)) != -1) {
                zos.write(buf,0,hasRead);
            }
        }catch (Exception e){

        }finally {
            try {
                fileRead.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a whole file as baseDir plus its name and closes the entry. Callers either hold the
     * zos lock or run after every compression task has been joined.
     */
    private static void insertZip(File file, ZipOutputStream zos,String baseDir) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath());
        zos.putNextEntry(new ZipEntry(baseDir + file.getName()));
        byte[] buffer = new byte[1024];
        int len;
        while ((len = fileInputStream.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
        }
        fileInputStream.close();
        zos.closeEntry();
    }

    /** 按服务器ID+ip查询指定时间范围内的告警记录（最多5000条），异常返回空列表 */
    private List<WarningMessage> queryWarningMessages(String serverId, String ip, Date start, Date end) {
        List<WarningMessage> result = new ArrayList<>();
        try {
            // A null bound means no merged window could be parsed, so no query runs.
            if (start == null || end == null) {
                return result;
            }
            // Rows match by server id or by ip, so warnings recorded under either key are
            // included, newest first.
            String sql = "SELECT * FROM warning_message WHERE (server_id = ? OR ip = ?) AND time >= ? AND time <= ? ORDER BY time DESC LIMIT 5000";
            result = jdbcTemplate.query(sql, new Object[]{serverId, ip, start, end}, new BeanPropertyRowMapper<>(WarningMessage.class));
        } catch (Exception e) {
            logger.warn("查询告警信息失败, ip=" + ip + ", serverId=" + serverId, e);
        }
        return result;
    }

    /** 查询告警中心的告警项，返回 id->告警项名称 的映射，异常返回空map */
    private Map<String, String> loadWarnOptionNameMap() {
        Map<String, String> map = new HashMap<>();
        try {
            // Every option is read. Ids are turned into strings so they can be looked up with a
            // message's msgType.
            List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT id, warnName FROM warn_center_option");
            for (Map<String, Object> row : rows) {
                Object id = row.get("id");
                Object name = row.get("warnName");
                if (id != null) {
                    map.put(id.toString(), (name == null ? "" : name.toString()));
                }
            }
        } catch (Exception e) {
            logger.warn("加载告警项名称映射失败", e);
        }
        return map;
    }

    /** 生成告警信息临时文件并返回；异常返回null，不影响日志压缩 */
    private File generateWarningInfoFile(String serverId, String ip, String serverName, Date start, Date end) {
        File warningFile = null;
        BufferedWriter bw = null;
        try {
            List<WarningMessage> warnings = queryWarningMessages(serverId, ip, start, end);
            Map<String, String> optionNameMap = loadWarnOptionNameMap();
            // Temporary files go under download/_warning_tmp with a random name, so concurrent
            // tasks write separate files. The caller deletes the file after adding it.
            String tmpDir = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + "_warning_tmp";
            File dir = new File(tmpDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            warningFile = new File(dir, "warning_info_" + UUID.randomUUID().toString().replace("-", "") + ".txt");
            if (!warningFile.exists()) {
                warningFile.createNewFile();
            }
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(warningFile), Const.UTF8_CHARSET));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A missing bound prints as "-", which happens when the merged window could not be
            // parsed and the query therefore returned nothing.
            String range = (start != null ? sdf.format(start) : "-") + " ~ " + (end != null ? sdf.format(end) : "-");
            bw.write("========== 告警信息汇总 ==========");
            bw.newLine();
            bw.write("服务器：" + (serverName == null ? "" : serverName) + "(" + (ip == null ? "" : ip) + ")");
            bw.newLine();
            bw.write("收集区间：" + range);
            bw.newLine();
            bw.write("命中告警条数：" + (warnings == null ? 0 : warnings.size()));
            bw.newLine();
            bw.write("==================================");
            bw.newLine();
            bw.newLine();
            if (warnings == null || warnings.isEmpty()) {
                bw.write("该时间区间内无告警记录。");
                bw.newLine();
            } else {
                bw.write("序号 | 时间 | 级别 | 告警项 | 标题 | 服务器");
                bw.newLine();
                int idx = 1;
                for (WarningMessage w : warnings) {
                    String levelName = "未知";
                    // Levels are mapped by level name to high, medium or low text. Any other known
                    // name prints as low, and a level code that WarnLevel.of does not recognize
                    // prints as unknown.
                    WarnLevel wl = WarnLevel.of(w.getLevel());
                    if (wl != null) {
                        String ln = wl.getLevelName();
                        levelName = "HIGH".equals(ln) ? "高" : ("MID".equals(ln) ? "中" : "低");
                    }
                    // The option name comes from the warning option table by msgType. When it is
                    // missing or empty, the raw msgType is printed.
                    String optionName = optionNameMap.get(w.getMsgType());
                    if (optionName == null || optionName.isEmpty()) {
                        optionName = w.getMsgType();
                    }
                    String timeStr = (w.getTime() != null ? sdf.format(w.getTime()) : "-");
                    String line = (idx) + " | " + timeStr + " | " + levelName + " | " + (optionName == null ? "" : optionName) + " | " + (w.getTitle() == null ? "" : w.getTitle()) + " | " + (w.getServerName() == null ? "" : w.getServerName());
                    bw.write(line);
                    bw.newLine();
                    if (w.getStackTrace() != null && !w.getStackTrace().isEmpty()) {
                        String st = w.getStackTrace();
                        // Stack traces are cut to 200 characters plus a truncation marker, so each
                        // warning takes at most two lines.
                        if (st.length() > 200) {
                            st = st.substring(0, 200) + " ...(已截断)";
                        }
                        bw.write("    详情：" + st);
                        bw.newLine();
                    }
                    idx++;
                }
            }
        } catch (Exception e) {
            logger.warn("生成告警信息文件失败, ip=" + ip, e);
            // Returning null tells callers to skip the summary. The writer is still closed by the
            // finally block.
            return null;
        } finally {
            IOUtils.closeQuietly(bw);
        }
        return warningFile;
    }

    /** 解析时间区间，支持 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss，为空或非法抛 ParseException */
    private Date parseRangeDate(String value, boolean isEnd) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            throw new ParseException("时间字符串为空", 0);
        }
        String v = value.trim();
        SimpleDateFormat fullSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Non-lenient parsing rejects values such as month 13 instead of rolling them into the
        // next year.
        fullSdf.setLenient(false);
        // Anything longer than ten characters is parsed as a full timestamp, so yyyy-MM-dd
        // HH:mm:ss is used as is, while a bare yyyy-MM-dd goes to the day branch.
        if (v.length() > 10) {
            return fullSdf.parse(v);
        } else {
            SimpleDateFormat daySdf = new SimpleDateFormat("yyyy-MM-dd");
            daySdf.setLenient(false);
            Date d = daySdf.parse(v);
            // A bare start day means midnight. A bare end day is moved to 23:59:59 of that day so
            // the whole day is included; milliseconds keep the parsed value of zero.
            if (!isEnd) {
                return d;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            return c.getTime();
        }
    }

    /**
     * Returns each day from start to end inclusive, as yyyy-MM-dd. Only the leading date is
     * parsed, so timestamps collapse to their day. An end before the start gives an empty list,
     * and a parse error is printed and returns whatever was collected so far.
     */
    private List getDateList(String startDate,String endDate){
        ArrayList list = new ArrayList();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);

            Calendar tempStart = Calendar.getInstance();
            tempStart.setTime(start);
            // Stepping through Calendar by DAY_OF_YEAR rolls over month and year boundaries.
            while (start.getTime()<=end.getTime()){
                list.add(sdf.format(tempStart.getTime()));
                tempStart.add(Calendar.DAY_OF_YEAR,1);
                start = tempStart.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Only the Resin and monitor types produce keys; any other type contributes nothing. The
     * monitor list covers the sub-sources that compression loops over, and keys that transitionE10
     * does not resolve yield no paths.
     */
    private List getLogType(List<CreateLogDTO> logList){
        List resultList = new ArrayList();
        for (CreateLogDTO createLogDTO : logList) {
            String str = createLogDTO.getLogType();
            if(str.equals("Resin")){
                resultList.add("Resin");
            }
            if(str.equals("monitor")){
                resultList.add("systemLog");
                resultList.add("CPU");
                resultList.add("FILEHANDLER");
                resultList.add("IO");
                resultList.add("LOADAVG");
                resultList.add("MEM");
                resultList.add("NET");
                resultList.add("PORT");
                resultList.add("THREAD");
                resultList.add("DB");
                resultList.add("TopCpu");
                resultList.add("DbPing");
                resultList.add("serverProcess");
                resultList.add("toph");
                resultList.add("thread");
                resultList.add("mem");
                resultList.add("memlog");
                resultList.add("cpu");
                resultList.add("system_mem");
                resultList.add("monitorPool");
                resultList.add("monitorevent");
                resultList.add("monitorconcurrent");
                resultList.add("monitorconnetwork");
                resultList.add("monitoruserexp");
                resultList.add("monitoruserexpbase");
                resultList.add("monitorsqlana");
                resultList.add("monitornetstat");
                resultList.add("monitorneEnv");
                resultList.add("monitorlog");
                resultList.add("monitorThread");
                resultList.add("warnAiAnalyse");
                resultList.add("monitorCpuDetail");
                resultList.add("serverHandle");
                resultList.add("processHandle");
            }
        }
        return resultList;
    }

    /**
     * Maps one log key, server and day to candidate paths without checking that they exist.
     * Compression later skips missing paths and expands * patterns. The server is re-read by
     * appId, and get(0) requires the lookup to return at least one entry. Container mode is read
     * from the dockerEnv setting on every call.
     */
    public List<String> transitionE10(String key,String appId,String date,boolean isToDay){
        List<String> list = new ArrayList<>();
        ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);

        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        Boolean docker = false;
        if(!StringUtils.isEmpty(dockerEnv)&&"1".equals(dockerEnv)){
            docker = true;
        }
        if("thread".equals(key)){
                // In container mode, the staged copy under robotDownloadPath is listed first. The
                // server's own thread folder for the day is always listed.
                if(docker){
                    list.add(robotDownloadPath+serverInfo.getServerName()+ File.separator + "applog" + File.separator+ "thread" + File.separator + date);
                }else {
                    list.add(serverInfo.getServerDir() + File.separator + "applog" + File.separator + "thread" + File.separator + date);
                }
            list.add(serverInfo.getServerDir() + File.separator + "applog" + File.separator + "thread" + File.separator +date);
        }else if("DB".equals(key)){
            Map<String, String> db = null;
            try {
                db = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
            }catch (Exception e){
            }
            if (db == null) {
                return list;
            }
            // dbIp is derived from the datasource url of the server's config. DB files are read
            // from MonitorPath data/db/<dbIp>/<compact day>.
            String dbIp = AppDbUtils.getDbIp(db.get("url"), "mysql");
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "db" + File.separator + dbIp +File.separator+ getDateStr(date));
        }else if ("TopCpu".equals(key)){
            // topCpuThread and toph files are keyed by this task's ip rather than by the server's
            // machine.
            list.add(MonitorPath + "app" + File.separator + "data" +File.separator+"topCpuThread"+File.separator+ip+ File.separator+ getDateStr(date));
        }else if ("toph".equals(key)){
            list.add(MonitorPath + "app" + File.separator + "data" +File.separator+"toph"+File.separator+ip+ File.separator+ getDateStr(date));
        }else if ("DbPing".equals(key)){
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            if (machineInfo != null && StringUtils.isNotBlank(machineInfo.getIp())) {
                list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "dbPing" + File.separator + machineInfo.getIp() + File.separator + getDateStr(date) + ".log");
            }
        }else if ("serverProcess".equals(key)){
            MachineInfo processMachineInfo = serverInfo.getMachineInfo();
            if (processMachineInfo != null && StringUtils.isNotBlank(processMachineInfo.getIp())) {
                list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "serverProcess" + File.separator + processMachineInfo.getIp() + File.separator + getDateStr(date) + ".log");
            }
        }else if ("mem".equals(key)){
                if(docker){
                    list.add(robotDownloadPath + serverInfo.getServerName() +File.separator+"applog"+File.separator+"mem"+File.separator+ "mem_" + date+ ".log");
                }else {
                    list.add(serverInfo.getServerDir() + File.separator + "applog"+File.separator+"memlog"+File.separator+ "mem_" + date+ ".log");
                }
        }else if ("warnAiAnalyse".equals(key)){
                try {
                   // Runs only when AI warnings and their download option are enabled. A failure
                   // anywhere is logged and leaves the list with whatever was already added.
                   if (WarnAIContent.isEnable() && WarnAIContent.isEnableForDownlog()) {
                       // 开启生成时先生成当天报告
                       if (WarnAIContent.isEnableForDownlogGen()) {
                           // When generation is enabled, the report for this day is produced first
                           // so that the folder scan below can find it.
                           WarnAIService warnAIService = WarnAIService.getInstance();
                           warnAIService.generateTodayReport(date, appId, ip);
                       }

                       // 根据机器 IP、服务器名、和报告日期，获取到需要下载的ai报告文件
                       File[] allDownloadFiles = new File(MonitorPath, "app/download").listFiles();
                       if (allDownloadFiles != null) {
                           F1:
                           for (File downloadFile : allDownloadFiles) {
                               // Reports sit in a folder named <ip>-<day>. Files naming this ip
                               // are kept only if they also name this server, while files without
                               // the ip in their name are always taken. Only the first matching
                               // folder is read.
                               if (downloadFile.isDirectory() && downloadFile.getName().equals(ip + "-" + date)) {
                                   File[] ipFiles = downloadFile.listFiles();
                                   if (ipFiles != null) {
                                       for (File ipFile : ipFiles) {
                                           if (ipFile.getName().contains(ip)) {
                                               if (ipFile.getName().contains(serverInfo.getServerName())) {
                                                   list.add(ipFile.getAbsolutePath());
                                               }
                                           } else {
                                               list.add(ipFile.getAbsolutePath());
                                           }
                                       }
                                   }
                                   break F1;
                               }
                           }
                       }
                   }
                } catch (Exception e) {
                    logger.error("收集ai日志异常",e);
                }
        }else if ("Resin".equals(key)){
            // Active files are listed only for today; past days rely on the rotated patterns added
            // below.
            if(isToDay){
                if(serverInfo.getServerName().contains("weaver-im")){
                    // Servers whose name contains this marker keep their component logs in a log
                    // folder. For most components, a file qualifies when it names the day and ends
                    // in gz, or when it is an active .log. A missing folder aborts the whole
                    // request with a BaseException.
                    File[] files = new File(serverInfo.getServerDir() + File.separator + "log").listFiles();
                    if (files == null){
                        throw new BaseException("500", "服务路径不存在，请联系管理员");
                    }
                    List<File> collect = Arrays.stream(files).filter(x -> {
                        if (x.getName().contains("api-connector-http") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("api-connector-http") &&x.getName().endsWith("log")) {
                            return true;
                        } else  if (x.getName().contains("ai-server-") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("ai-server-") && x.getName().endsWith("log")) {
                            return true;
                        } else  if (x.getName().contains("apns-push") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("apns-push") && x.getName().endsWith("log")) {
                            return true;
                        } else  if (x.getName().contains("connect") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("connect") && x.getName().endsWith("log")) {
                            return true;
                        } else  if (x.getName().contains("connect-ws") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("connect-ws") && x.getName().endsWith("log")) {
                            return true;
                        } else  if (x.getName().contains("data-server") && x.getName().contains(date) && x.getName().endsWith("log")) {
                            return true;
                        } else  if (x.getName().contains("data-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("data-server") && x.getName().endsWith("go.log")) {
                            return true;
                        } else  if (x.getName().contains("db-proxy") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("db-proxy") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("group-server-") && x.getName().contains(date) && x.getName().endsWith("log")) {
                            return true;
                        } else  if (x.getName().contains("group-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("group-server") && x.getName().endsWith("-go.log")) {
                            return true;
                        } else  if (x.getName().contains("helper-server-") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("helper-server-") && x.getName().endsWith("-go.log")) {
                            return true;
                        } else  if (x.getName().contains("hook-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("hook-server") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("im-async") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("im-async") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("login-server") && x.getName().contains(date) && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("login-server-") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("login-server-") && x.getName().endsWith("-go.log")) {
                            return true;
                        } else  if (x.getName().contains("msg-handle") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("msg-handle") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("nosql-middle") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("nosql-middle") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".log") || x.getName().contains("ppchat-server") && x.getName().endsWith("-go.log")) {
                            return true;
                        } else  if (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".gz")) {
                            return true;
                        } else  if (x.getName().contains("proxy") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("proxy") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("push-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("push-server") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("sql-middle") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("sql-middle") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("state-server") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("state-server") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("log") || x.getName().contains("sysmsg-server-") && x.getName().endsWith("go.log")) {
                            return true;
                        } else  if (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("gz")) {
                            return true;
                        } else  if (x.getName().contains("third-party") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("third-party") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("user-center") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("user-center") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("weaver-im-leveldb-master-g") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-master-g") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("weaver-im-leveldb-master-p") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-master-p") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("weaver-im-leveldb-slave-g") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-slave-g") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("weaver-im-leveldb-slave-p") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im-leveldb-slave-p") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("weaver-im") && x.getName().contains(date) && x.getName().endsWith("gz") || x.getName().contains("weaver-im") && x.getName().endsWith(".log")) {
                            return true;
                        } else  if (x.getName().contains("wrap-server-") && x.getName().endsWith(".log")) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
                    // Reverse name order lists later names first.
                    List<File> sortedFiles = collect.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                    for (File file : sortedFiles) {
                        list.add(serverInfo.getServerDir() + File.separator + "log" + File.separator + file.getName());
                    }
                }else {
                    // Other servers list fixed active log names under logs. Names that do not
                    // exist are skipped at compression time.
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "server.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-err.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-common.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-sharding.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-seconddev-err.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-http.log");
                }
            }
            // Gateway servers also keep a log named after the server, directly in the server
            // folder.
            if (serverInfo.getServerName().contains("gateway")) {
                list.add( serverInfo.getServerDir() + File.separator + serverInfo.getServerName() + ".log");
            }
            // Rotated files for each prefix are requested as wildcard patterns. When needCheck is
            // on, compressFile filters them by count.
            addFileNameLogAndGz(date, list, serverInfo,"sys",isToDay);
            addFileNameLogAndGz(date, list, serverInfo,"sys-seconddev",isToDay);
            addFileNameLogAndGz(date, list, serverInfo,"sys-err",isToDay);
            addFileNameLogAndGz(date, list, serverInfo,"catalina",isToDay);
            addFileNameLogAndGz(date, list, serverInfo,"sys-sharding",isToDay);
            addFileNameLogAndGz(date, list, serverInfo,"sys-seconddev-err",isToDay);
            addFileNameLogAndGz(date, list, serverInfo,"sys-common",isToDay);
            addFileNameLogAndGz(date, list, serverInfo,"sys-http",isToDay);
        }else if ("systemLog".equals(key)){
            // The host's messages file is listed for every requested day, so it is written once
            // into each system day folder.
            list.add(File.separator+"var" + File.separator + "log" + File.separator + "messages");
        }else if ("CPU".equals(key)) {
            // System metrics are read from the flat per-ip export that createLog writes just
            // before compression.
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "CPU_" + getDateStr(date) + ".log");
        }  else if ("cpu".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "cpu" + File.separator + "cpu_" + getDateStr(date) + ".log");
        } else if ("FILEHANDLER".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "FILEHANDLER_" + getDateStr(date) + ".log");
        } else if ("IO".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "IO_" + getDateStr(date) + ".log");
        } else if ("LOADAVG".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "LOADAVG_" + getDateStr(date) + ".log");
        } else if ("MEM".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "MEM_" + getDateStr(date) + ".log");
        } else if ("NET".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "NET_" + getDateStr(date) + ".log");
        } else if ("PORT".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "PORT_" + getDateStr(date) + ".log");
        } else if ("THREAD".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "PROCESS_" + getDateStr(date) + ".log");
        }else if ("serverHandle".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "serverHandle"  + File.separator + "serverHandle_" + getDateStr(date) + ".log");
        }else if ("processHandle".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "processHandle"  + File.separator + "processHandle_" + getDateStr(date) + ".log");
        }else if("monitorevent".equals(key)){
            // eventLog rewrites the day's event file from the database and returns it together
            // with any files in the event folder that name that day.
            list.addAll(eventLog(MonitorPath+"app"+File.separator+"data"+File.separator+"event",date));
        }else if("monitorPool".equals(key)){
            File logpath = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data"
                    + File.separator + "pool"+File.separator+ip+File.separator + serverInfo.getServerName());
            if (logpath.listFiles()!=null){
                for (File ecology : logpath.listFiles()) {
                    // Pool files are matched by compact day in their names; both plain logs and
                    // zipped ones are taken.
                    if ((ecology.getName().endsWith(".log")||ecology.getName().endsWith(".zip")) && ecology.getName().contains(getDateStr(date))){
                        list.add(ecology.getAbsolutePath());
                    }
                }}
        }else if("monitorlog".equals(key)){
            if(isToDay){
                // Today's monitor output is the live stdout and stderr files. Past days use the
                // compressed rotations named by compact day.
                list.add( MonitorPath+"log"+File.separator+"stdout.log");
                list.add( MonitorPath+"log"+File.separator+"stderr.log");
            }else {
                list.add( MonitorPath+"log"+File.separator+"stdout-"+getDateStr(date)+".log.gz");
                list.add( MonitorPath+"log"+File.separator+"stderr-"+getDateStr(date)+".log.gz");
            }
        }else if("monitorconcurrent".equals(key)){
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"concurrent"+File.separator+"concurrent_"+getDateStr(date)+".log");
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"concurrent"+File.separator+"concurrent_"+getDateStr(date)+".zip");
        }else if("monitorcpu".equals(key)){
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"cpu"+File.separator+"cpu_"+getDateStr(date)+".log");
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"cpu"+File.separator+"cpu_"+getDateStr(date)+".zip");
        }else if("monitorCpuDetail".equals(key)){
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"cpuDetail"+File.separator+"cpuDetail_"+getDateStr(date)+".log");
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"cpuDetail"+File.separator+"cpuDetail_"+getDateStr(date)+".zip");
        } else if ("system_mem".equals(key)) {
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"system_mem"+File.separator+"system_mem_"+getDateStr(date)+".log");
        }
        // These keys are tested with separate if statements after the chain, so they are resolved
        // whatever branch above ran.
        if ("monitorThread".equals(key)){
            String serverNamePort = serverInfo.getServerName()+"-"+serverInfo.getServerport();
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"thread"+File.separator+serverNamePort+File.separator+getDateStr(date));
        }
        if("monitorsqlana".equals(key)){
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"sqlana"+File.separator+getDateStr(date));
        }
        if("monitornetstat".equals(key)){
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"autoNetstat"+File.separator+getDateStr(date));
        }else if("monitorneEnv".equals(key)){
            // monitorneEnv yields no paths; only a log line is written.
            logger.info("---env.properties中包含敏感信息,不进行日志收集");
        }
        if("monitorconnetwork".equals(key)){
            // Network logs are named with the hyphenated day, unlike the compact day used by the
            // other monitor files.
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"network"+File.separator+"network_"+date+".log");
        }
        if("monitoruserexp".equals(key)){
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"userexp"+File.separator+"userexp_"+getDateStr(date)+".log");
        }
        if("monitoruserexpbase".equals(key)){
            list.add(MonitorPath+"app"+File.separator+"data"+File.separator+"userexpbase"+File.separator+"userexp_"+getDateStr(date)+".log");
        }
        return list;
    }

    /**
     * Adds three patterns per prefix under logs. For today: the active prefix.log plus today's
     * rotated .log.gz and .out.gz. For other days: the rotated .log.gz, the plain rotated .log and
     * the .out.gz. For prefix sys and day D, the gz pattern is sys-D-*.log.gz, which does not
     * match files of a longer prefix such as sys-err.
     */
    private void addFileNameLogAndGz(String date, List list, ServerInfo serverInfo, String fileName,Boolean isToDay) {
        if(isToDay){
            list.add(  serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName+".log");
            list.add( serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName+"-"+date+"-*.log.gz");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName+"-"+date+"-*.out.gz");
        }else {
            list.add( serverInfo.getServerDir() + File.separator + "logs" + File.separator  + fileName+"-"+date+"-*.log.gz");
            list.add( serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName+"-"+date+"-*.log");
            list.add( serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName + "-"+date+"-*.out.gz");
        }
    }

    /**
     * Produces one tab-separated line per event: id, time, cluster, version, name, type, problem
     * group, description, client description, file path and signature. Null string fields print as
     * null.
     */
    public static String eventToString(EventInfo e) {
        String split = "\t";
        return e.getId() +
                split +
                Const.SIMPLE_DATE_FORMAT.format(e.getInfoTime()) +
                split +
                e.getClusterId() +
                split +
                e.getVersion() +
                split +
                e.getEventName() +
                split +
                e.getEventType() +
                split +
                e.getProblemGroup() +
                split +
                e.getEventDesc() +
                split +
                e.getEventClientDesc() +
                split +
                e.getEventFilePath() +
                split +
                e.getSignature();
    }

    /**
     * Maps columns by position, so the order must match the SELECT in eventLog. INFO_TIME is read
     * as text and parsed with Const.SIMPLE_DATE_FORMAT. A row that fails to map is logged and
     * becomes null.
     */
    private RowMapper<EventInfo> eventInfoRowMapper = new RowMapper<EventInfo>() {
        public EventInfo mapRow(ResultSet rs, int i) throws SQLException {
            try {
                EventInfo e = new EventInfo();
                e.setId(rs.getLong(1));
                e.setInfoTime(Const.SIMPLE_DATE_FORMAT.parse(rs.getString(2)));
                e.setClusterId(rs.getString(3));
                e.setVersion(rs.getString(4));
                e.setEventName(rs.getString(5));
                e.setResult(rs.getInt(6));
                e.setEventType(rs.getInt(7));
                e.setEventDesc(rs.getString(8));
                e.setSignature(rs.getString(9));
                e.setProblemGroup(rs.getInt(10));
                e.setEventClientDesc(rs.getString(11));
                e.setEventFilePath(rs.getString(12));
                return e;
            } catch (Exception e) {
                logger.warn("EventInfo row mapper error, {}", e.getMessage());
                return null;
            }
        }
    };

    /**
     * Rewrites event_<day>.log in the event folder, then returns the paths of that folder's files
     * for the day.
     */
    private List eventLog(String path, String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");

        BufferedWriter bw = null;
        File ef = new File(path, "event_" + date + ".log");
        try {
            if (!ef.exists()) {
                ef.createNewFile();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            //查询当天 00:00 至次日 00:00 的事件
            Date startTime = sdf.parse(date);
            // The window runs from the day's midnight to the next midnight, both inclusive,
            // written as minute-precision text for comparison with INFO_TIME. At most 1000 events
            // of type 1 are read, lowest id first.
            long endTimeLogn = startTime.getTime() + 24 * 60 * 60 * 1000;
            String startStr = date + " 00:00";
            String endStr = sdf.format(endTimeLogn) + " 00:00";
            String sqlQuery = "SELECT ID, INFO_TIME, CLUSTER_ID, VERSION, EVENT_NAME, RESULT, EVENT_TYPE, EVENT_DESC," +
                    "SIGNATURE,PROBLEM_GROUP,EVENT_CLIENT_DESC,EVENT_FILE_PATH FROM EVENT_INFO WHERE EVENT_TYPE=1 AND INFO_TIME>=? AND INFO_TIME<=? ORDER BY ID ASC LIMIT 1000";
            List<EventInfo> es = jdbcTemplate.query(sqlQuery, new Object[]{startStr, endStr}, eventInfoRowMapper);

            // Opening the stream truncates the file, so each call replaces any earlier content for
            // that day.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ef), Const.UTF8_CHARSET));
            for (EventInfo e : es) {
                bw.write(eventToString(e));
                bw.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bw);
        }

        List list = new ArrayList();
        File file = new File(path);
        if (!file.exists()) {
            return list;
        }
        File[] filelists = new File(path).listFiles();
        // Other files are matched by compact day. event_<day>.log carries the hyphenated day, so
        // it does not match and is appended explicitly at the end.
        date = getDateStr(date);
        for (int i = 0; i < filelists.length; i++) {
            File filelist = filelists[i];
            if (filelist.getName().indexOf(date) != -1) {
                list.add(filelist.getAbsolutePath());
            }
        }
        list.add(ef.getAbsolutePath());

        return list;
    }

    private String getDateStr(String date, String replacement) {
        // As a regex, "-" matches only the literal hyphen, so yyyy-MM-dd becomes yyyyMMdd with the
        // empty replacement.
        date = date.replaceAll("-", replacement);
        return date;
    }
    private String getDateStr(String date) {
        return getDateStr(date, "");
    }

    /**
     * Compares the date with the server's current day as yyyy-MM-dd, so a date with a time part
     * never counts as today.
     */
    private boolean isToDay(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        return date.equals(toDay) ;
    }
}
