/*
 * Collects server log files for download, first checking whether a requested time window was
 * already cleaned away, and stores user-defined log paths in DOWNLOAD_LOGTYPE. In container
 * deployments createLog scans a shared log root for directories named after the apps, picks dated
 * entries per pod, gathers files through getLog, zips them and sends a WebSocket message.
 * Otherwise it groups the apps by IP and hands each group to CreateLogTask. Custom paths pass
 * checkServiceIp and checkLogPath, locally or through an agent, before saveLogMsg inserts them.
 * State is shared through the singleton, the static download root and the logtype map.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.ThreadPoolTaskConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.ui.dto.LogListDTO;
import weaver.monitor.rule.common.ui.task.CreateLogTask;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.CreateLogDTO;
import weaver.monitor.vo.input.CreateLogIptVO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Holder-based singleton. Static initialization follows text order: the mapper lookup, the cluster
 * IP and monitorappdata's null default come first. The static block near the end then fills
 * monitorappdata and the thread pool.
 */
public class SystemLogServer {

    private static Logger logger = Logger.getLogger(SystemLogServer.class);

    /**
     * 集群管理
     */
    private static final AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * Looked up from the Spring context once, when this class is first initialized.
     */
    private static ServerLogManagerMapper serverLogManagerMapper = (ServerLogManagerMapper) SpringContextUtil.getBean(ServerLogManagerMapper.class);
    /**
     * Assigned only in the static block, from a separate annotation context built on
     * ThreadPoolTaskConfig. It stays null if building that context or fetching the "createLog"
     * bean throws.
     */
    private static ThreadPoolTaskExecutor createLogThreadPool;
    private Map<String, List<File>> podList;

    /**
     * Returns a message naming the server whose logs for the requested window are judged already
     * removed, or null when no check fires. For every IP from getServersMap and every server on
     * it, three checks run in order: the enabled cleanup rules' retention, the newest disk-space
     * warning, then the -Dlog.delete.age argument of the server's running process. The first check
     * that fires ends the method. All date tests compare a cutoff with rangeEnd, so a request
     * without both parseable dates falls through to null.
     */
    public String checkCreateLog(CreateLogIptVO req) {
    // 校验请求参数
    if (ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy()) {
        // Container deployments are not checked at all; the caller gets null, the same answer as
        // when nothing was cleaned.
        return null;
    }
    String targetPage = req.getTargetPage();
    String appIds = req.getAppIds();
    String[] serverName = appIds.split(",");
    // logIds is the literal "1,2", so the test below always holds and handleDefineLogId is queried
    // for IDs 1 and 2 on every call.
    String logIds = "1,2";
    Map<String, List<String>> defineLogMap = null;
    if (logIds.length() > 0 && !logIds.contains("null")) {
        defineLogMap = handleDefineLogId(logIds);
    }
    List<CreateLogDTO> logList = req.getLogList();
    LocalDateTime rangeStart = null;
    LocalDateTime rangeEnd = null;
    DateTimeFormatter rangeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Only the first DTO's dates define the window, and both must match yyyy-MM-dd HH:mm:ss. On a
    // parse failure the error is logged. If the start parsed but the end did not, rangeStart stays
    // set while rangeEnd is null; every later test needs both, so all date checks are then
    // skipped.
    if (logList != null && !logList.isEmpty()) {
        CreateLogDTO first = logList.get(0);
        String startDate = first.getStartDate();
        String endDate = first.getEndDate();
        if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
            try {
                rangeStart = LocalDateTime.parse(startDate, rangeFormatter);
                rangeEnd = LocalDateTime.parse(endDate, rangeFormatter);
            } catch (Exception e) {
                logger.error("解析时间区间失败,startDate=" + startDate + ", endDate=" + endDate, e);
            }
        }
    }

    // 构建服务器信息 Map 对象,key 为服务器 ip,value 为此服务器下某应用的信息
    Map<String, List<ServerInfo>> serversInfoMap = getServersMap(appIds);

    Iterator<Map.Entry<String, List<ServerInfo>>> it = serversInfoMap.entrySet().iterator();
    // Built from the download root, then the current minute as yyyyMMddHHmm, then a number from
    // 1000 to 2000. Math.random() is in [0,1); adding 1 and multiplying by 1000 gives [1000,2000),
    // and Math.round can reach 2000.
    String uuidPath = monitorappdata
            + DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmm") + ""
            + Math.round((Math.random() + 1.0) * 1000.0) + File.separator;
    while (it.hasNext()) {
        Map<String, Object> response = new HashMap<>();
        Map.Entry<String, List<ServerInfo>> entry = it.next();
        String ip = entry.getKey();
        List<ServerInfo> serverInfoList = entry.getValue();
        for (ServerInfo serverInfo : serverInfoList) {
                    // 查询该服务的日志清理规则
                    Map<String, Object> requestBody = new HashMap<>();
                    // Asks for the enabled cleanup rules of this server only, first page with ten
                    // rows, so at most ten rule records are examined.
                    requestBody.put("enable",1);
                    requestBody.put("page", 1);
                    requestBody.put("rows", 10);
                    requestBody.put("serverName",serverInfo.getServerName());
                    IPage<ServerLogManager> allLogManagerMsg = LogManagementService.getInstance().getAllLogManagerMsg(requestBody);
                    String saveLog=null;
                    List<ServerLogManager> records = allLogManagerMsg.getRecords();
                    if(records !=null && !records.isEmpty()){
                        String firstClearTimeRange = records.get(0).getClearTimeRange();
                        // saveLog keeps the first rule's clearTimeRange even when the rules
                        // disagree. It is compared with the process argument further down, and
                        // stays null when the server has no enabled rule.
                        saveLog=firstClearTimeRange;
                        // Retention is tested only when every returned rule has the same
                        // clearTimeRange (Objects.equals also treats two nulls as equal). With
                        // differing values this first check is skipped for the server.
                        boolean isConsistent = records.stream()
                                .allMatch(record -> Objects.equals(record.getClearTimeRange(), firstClearTimeRange));

                        if (isConsistent) {
                            System.out.println("所有记录的clearTimeRange值一致: " + firstClearTimeRange);
                            for (ServerLogManager record : allLogManagerMsg.getRecords()) {
                                // 获取时间范围
                                String clearTimeRange = record.getClearTimeRange();
                                // clearTimeRange is expected to start with a day count followed by
                                // d: "30d" splits into ["30"], giving day "30". A value whose
                                // leading part is not an integer makes Integer.parseInt throw
                                // NumberFormatException, which leaves checkCreateLog uncaught.
                                String[] ds = clearTimeRange.split("d");
                                String day= ds[0].trim();
                                // 获取当前时间
                                LocalDateTime now = LocalDateTime.now();

                                // 计算day天前的时间
                                LocalDateTime daysAgoTime = now.minusDays(Integer.parseInt(day));

                                // 定义时间格式
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

                                // 格式化时间为字符串
                                String formattedTime = daysAgoTime.format(formatter);

                                // 打印结果
                                System.out.println("当前时间: " + now.format(formatter));
                                System.out.println(day+"天前的时间: " + formattedTime);

                                // 判断计算后的时间是否晚于查询结束时间
                                if (rangeStart != null && rangeEnd != null && daysAgoTime.isAfter(rangeEnd)) {
                                    // Reached when the cutoff (now minus the retention days) is
                                    // later than rangeEnd, meaning the whole window is older than
                                    // the retention. Example: retention 7 and a window ending 10
                                    // days ago give a cutoff 7 days ago, which is after the end,
                                    // so this message is returned. A window ending 3 days ago
                                    // passes. rangeStart is only tested for null, never compared.
                                    return "服务器["+ip+"]上的日志已被清理（日志清理规则中设置的保留时间为"+Integer.parseInt(day)+"天）";
                                }
                            }


                        }

                    }



                    // 查询是否因触发磁盘占比量超多阈值，被自动清理
                    WeiXinService weiXinService = WeiXinService.getInstance();
                    // Second query: the first 20 warning messages whose text matches the search
                    // word for disk, limited to this IP, to the listed delivery channels and to
                    // entries outside the white list.
                    requestBody = new HashMap<>();
                    requestBody.put("currentPage", 1);
                    requestBody.put("pageSize", 20);
                    requestBody.put("searchInput", "磁盘");
                    requestBody.put("ip", Arrays.asList(ip));
                    requestBody.put("warnWay", Arrays.asList("日志", "微信公众号", "短信", "IM", "邮件", "webHook"));
                    requestBody.put("inWhiteList", 0);

                    IPage<WarningMessage> msgData = null;
                    try {
                        // Any exception from getMsgData, including a failed cast to IPage, is
                        // logged as a warning and treated like an empty result. The disk check is
                        // then skipped and the process check still runs.
                        msgData = (IPage<WarningMessage>) weiXinService.getMsgData(requestBody);
                    } catch (Exception e) {
                        logger.warn("调用weiXinService.getMsgData异常, ip=" + ip, e);
                    }

                    Date time = null;
                    if (msgData == null) {
                        logger.info("weiXinService.getMsgData返回null，跳过磁盘告警检查，ip=" + ip);
                    } else {
                        List<WarningMessage> recordss = msgData.getRecords();
                        if (recordss == null || recordss.isEmpty()) {
                            logger.info("weiXinService返回的告警记录为空，ip=" + ip);

                        } else {
                            // Only the first record is used, and it is treated as the latest disk
                            // warning; the ordering comes from getMsgData.
                            WarningMessage warningMessage = recordss.get(0);
                            logger.info("weiXinService返回的告警记录为空，ip=" + ip);
                            LogUtil.writeLog("checkCreateLog", "",
                                    "获取最新的告警信息：" + JSONObject.toJSONString(warningMessage));
                            if (warningMessage == null) {
                                // 处理 warningMessage 为 null 的情况
                                logger.info("第一条告警记录为null，ip=" + ip);
                            } else {
                                // time stays null when there is no data, no record or a null first
                                // record, which disables the warning-time test below.
                                time = warningMessage.getTime();
                            }
                        }
                    }

                    // 判断磁盘告警时间是否在查询区间内
                    if (time != null && rangeStart != null && rangeEnd != null) {
                        // 将时间转换为LocalDateTime进行比较
                        LocalDateTime warningTime = LocalDateTime.ofInstant(
                                time.toInstant(), ZoneId.systemDefault());
                        
                        // 判断磁盘告警时间是否晚于查询结束时间（超出查询区间）
                        if (warningTime.isAfter(rangeEnd)) {
                            // 格式化告警时间为 yyyy-MM-dd HH:mm:ss，转换为String类型
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            // Reached when the warning time, converted in the system default zone,
                            // lies after rangeEnd. The message reports that time as the moment
                            // disk-space cleanup removed the logs. A warning inside or before the
                            // window does not stop the method.
                            String warningTimeDate = warningTime.format(formatter);

                            // 返回：服务器[ip]上的日志已被清理（告警时间因触发磁盘空间告警，被自动清理！）
                            return "服务器["+ip+"]上的日志已被清理（"+ warningTimeDate + "因触发磁盘空间告警，被自动清理！）";
                        }
                    }

                    List<OSProcessSimple> osProcesses = null;
                    try {
                        // The process list of the server's machine is fetched once per server and
                        // searched for the server's own pid.
                        osProcesses = OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo());
                    } catch (RobotStatusException e) {
                        // A RobotStatusException is rethrown unchecked, so a failed process scan
                        // ends checkCreateLog for all remaining servers instead of skipping only
                        // this one.
                        throw new RuntimeException(e);
                    }
                    // With a null pid no process matches, so the third check is skipped for this
                    // server.
                    Integer pid = serverInfo.getPid();

                    for (OSProcessSimple osProcess : osProcesses) {
                        if (pid != null && pid.equals(osProcess.getProcessID())) {
                            // 获取进程的命令行信息
                            String commandLine = osProcess.getCommandLine();
                            // The option must appear in the command line; without it the else
                            // branch assumes a default of seven days.
                            if (commandLine != null && commandLine.contains("-Dlog.delete.age=")) {
                                // 解析 -Dlog.delete.age 的值
                                String[] parts = commandLine.split("\\s+");
                                for (String part : parts) {
                                    if (part.startsWith("-Dlog.delete.age=")) {
                                        String ageValue = part.substring("-Dlog.delete.age=".length());
                                        System.out.println("服务器[" + ip + "] 进程PID=" + pid + " 的-Dlog.delete.age参数值为: " + ageValue);
                                            // An age equal to the rule text was already covered by
                                            // the retention check, so the token loop ends. The
                                            // break after the option loop then also ends the
                                            // process loop.
                                            if (ageValue.equals(saveLog)) {
                                                break;

                                            }
                                            String ageDaysStr = ageValue;
                                            String saveDaysStr = saveLog;
                                            // A trailing d is cut from both values, so "5d"
                                            // becomes "5" and "30d" becomes "30". A value without
                                            // the suffix is used as is, and must then be a plain
                                            // integer for parseInt.
                                            if (ageDaysStr != null && ageDaysStr.endsWith("d")) {
                                                ageDaysStr = ageDaysStr.substring(0, ageDaysStr.length() - 1);
                                            }
                                            if (saveDaysStr != null && saveDaysStr.endsWith("d")) {
                                                saveDaysStr = saveDaysStr.substring(0, saveDaysStr.length() - 1);
                                            }

                                            // 判断 ageValue 和 saveLog 的大小，ageValue 的数值小于 saveLog 时才可能被底层规则提前清理
                                            if (saveDaysStr != null && Integer.parseInt(ageDaysStr)  >= Integer.parseInt(saveDaysStr)) {
                                                break;
                                            }
                                            // 获取当前时间
                                            LocalDateTime nowAge = LocalDateTime.now();

                                            // 计算ageDaysStr天前的时间（根据ageValue数值计算）
                                            LocalDateTime ageDaysAgoTime = nowAge.minusDays(Integer.parseInt(ageDaysStr));


                                            // Same cutoff test as the rule check, but with the
                                            // process age. Age 5 and a window ending 6 days ago
                                            // give a cutoff 5 days ago, which is after the end, so
                                            // the message is returned.
                                            if (rangeStart != null && rangeEnd != null && ageDaysAgoTime.isAfter(rangeEnd)) {
                                                return "服务器[" + ip + "]上的日志已被清理（被E10底层规则清理！）如有疑问，请联系王小明";
                                            }

                                        // Only the first -Dlog.delete.age token is considered.
                                        break; // 找到配置后退出循环
                                    }
                                }
                            } else {
                                // 没有 -Dlog.delete.age 启动参数，按默认保留7天处理
                                System.out.println("服务器[" + ip + "] 进程PID=" + pid + " 未配置-Dlog.delete.age启动参数");

                                // 获取当前时间
                                LocalDateTime nowAge = LocalDateTime.now();

                                // 计算7天前的时间
                                LocalDateTime ageDaysAgoTime = nowAge.minusDays(7);

                                // 判断是否在查询区间之前
                                if (rangeStart != null && rangeEnd != null && ageDaysAgoTime.isAfter(rangeEnd)) {
                                    return "服务器[" + ip + "]上的日志已被清理（被E10底层规则清理！）如有疑问，请联系王小明";
                                }

                            }
                            // 只处理第一个匹配的进程
                            break;
                        }
                    }

            }

            }
    // Reached when no check fired for any server, or when the window could not be parsed.
    return null;
}







    /**
     * The JVM initializes the nested holder class on first access. The instance is therefore built
     * on the first getInstance call, and the same instance is returned to every caller.
     */
    private static class SystemLogServerHolder {
        private final static SystemLogServer monitor_interface = new SystemLogServer();
    }

    public static SystemLogServer getInstance() {
        return SystemLogServerHolder.monitor_interface;
    }

    /**
     * ResinPath and MonitorPath hold the same value: the monitor root plus a separator. Because
     * the Resin entry appends another separator, its path has two separators before logs.
     */
    final String ResinPath = String.format("%s%s", RuntimeUtil.E_MONITOR_ROOT_PATH, File.separator);
    final String MonitorPath = String.format("%s%s", RuntimeUtil.E_MONITOR_ROOT_PATH, File.separator);
    /**
     * Declared after appClusterConfig, so static initialization in text order has the cluster
     * config ready when the local intranet IP is read. The constructor puts this IP into every
     * system-metric path.
     */
    private static String ip = appClusterConfig.getLOCAL_INTRANET_IP_USE();
    /**
     * The null here is replaced by the static block near the end of the class, which runs after
     * this initializer in text order.
     */
    private static String monitorappdata = null;
    /**
     * Raw map from log-type key to a file or directory path. The constructor replaces it; an
     * exception while building leaves this empty map in place.
     */
    Map logtype = new HashMap();

    /**
     * Instance field initializers, including ResinPath, MonitorPath, jdbcTemplate and
     * SIMPLE_DATE_FORMAT, have already run when this body starts, so the path map below can read
     * them.
     */
    private SystemLogServer() {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

        try {
            // Double-brace initialization: an anonymous HashMap subclass whose instance
            // initializer fills the entries. It reads the enclosing instance's path fields and
            // keeps a reference to that instance.
            logtype = new HashMap() {
                {
                    put("Resin", ResinPath + File.separator + "logs");

                    // sqlStat and sqlText resolve to the same database data directory.
                    put("sqlStat", MonitorPath + "app" + File.separator + "data" + File.separator + "database");
                    put("sqlText", MonitorPath + "app" + File.separator + "data" + File.separator + "database");

                    put("monitorevent", MonitorPath + "app" + File.separator + "data" + File.separator + "event");
                    put("monitorPool", MonitorPath + "app" + File.separator + "data" + File.separator + "pool");
                    put("monitorcpu", MonitorPath + "app" + File.separator + "data" + File.separator + "cpu");
                    put("monitorCpuDetail",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "cpuDetail");
                    put("monitorconcurrent",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "concurrent");
                    put("monitorconnetwork",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "network");
                    put("monitorThread", MonitorPath + "app" + File.separator + "data" + File.separator + "thread");
                    put("monitoruserexp", MonitorPath + "app" + File.separator + "data" + File.separator + "userexp");
                    put("monitoruserexpbase",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "userexpbase");
                    put("monitorsqlana", MonitorPath + "app" + File.separator + "data" + File.separator + "sqlana");
                    put("monitornetstat",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "autoNetstat");

                    put("monitorRedis",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "redisMonitor");

                    // Unlike most entries, this points to a single properties file, not a
                    // directory.
                    put("monitorneEnv", MonitorPath + "app" + File.separator + "config" + File.separator + "env.properties");
                    put("monitorlog", MonitorPath + "log");
                    // The system log is the fixed absolute path /var/log/messages, independent of
                    // the monitor root.
                    put("systemLog",
                            File.separator + "var" + File.separator + "log" + File.separator + "messages");
                    // The eight keys CPU through THREAD all map to the same per-IP system data
                    // directory, so selecting any of them names the same folder.
                    put("CPU",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                    put("FILEHANDLER",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                    put("IO",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                    put("LOADAVG",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                    put("MEM",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                    put("NET",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                    put("PORT",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                    put("THREAD",
                            MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                }
            };
        } catch (Exception e) {
            // Errors are only printed; logtype keeps the empty map from its field initializer.
            e.printStackTrace();
        }
    }

    /**
     * Turns a comma-separated list of category tokens into a map from result key to a path looked
     * up in the given map. Tokens match by exact, case-sensitive equality, and unknown tokens add
     * nothing. Repeated or overlapping tokens write the same keys again with the same values. A
     * key absent from the given map is still added, mapped to null, so callers see the key but no
     * path.
     */
    @SuppressWarnings("unchecked")
    private Map getLogType(String logTypeStr, Map logtype) {
        Map resultmap = new HashMap();
        String[] strs = logTypeStr.split(",");
        for (int i = 0; i < strs.length; i++) {
            String str = strs[i];
            // "monitor" selects the broad set of monitoring keys. This includes the ebridge,
            // esearch and emobile memory and thread keys that the narrower tokens below also
            // select.
            if (str.equals("monitor")) {
                resultmap.put("thread", logtype.get("thread"));
                resultmap.put("mem", logtype.get("mem"));
                resultmap.put("sql", logtype.get("sql"));
                resultmap.put("conn", logtype.get("conn"));
                resultmap.put("status", logtype.get("status"));
                resultmap.put("monitorevent", logtype.get("monitorevent"));
                resultmap.put("monitorPool", logtype.get("monitorPool"));
                resultmap.put("monitorcpu", logtype.get("monitorcpu"));
                resultmap.put("monitorCpuDetail", logtype.get("monitorCpuDetail"));
                resultmap.put("resinconf", logtype.get("resinconf"));
                resultmap.put("resinprop", logtype.get("resinprop"));
                resultmap.put("resinxml", logtype.get("resinxml"));
                resultmap.put("webxml", logtype.get("webxml"));
                resultmap.put("monitorconcurrent", logtype.get("monitorconcurrent"));
                resultmap.put("monitorconnetwork", logtype.get("monitorconnetwork"));
                resultmap.put("monitoruserexp", logtype.get("monitoruserexp"));
                resultmap.put("monitoruserexpbase", logtype.get("monitoruserexpbase"));
                resultmap.put("monitorsqlana", logtype.get("monitorsqlana"));
                resultmap.put("monitornetstat", logtype.get("monitornetstat"));
                resultmap.put("monitorneEnv", logtype.get("monitorneEnv"));

                resultmap.put("sqlCache", logtype.get("sqlCache"));
                resultmap.put("sqlMem", logtype.get("sqlMem"));

                resultmap.put("monitorRedis", logtype.get("monitorRedis"));

                resultmap.put("ecoloyweaver", logtype.get("ecoloyweaver"));
                resultmap.put("monitorlog", logtype.get("monitorlog"));

                resultmap.put("ebridgeMem", logtype.get("ebridgeMem"));
                resultmap.put("ebridgeThread", logtype.get("ebridgeThread"));
                resultmap.put("esearchMem", logtype.get("esearchMem"));
                resultmap.put("esearchThread", logtype.get("esearchThread"));
                resultmap.put("emobileMem", logtype.get("emobileMem"));
                resultmap.put("emobileThread", logtype.get("emobileThread"));

                resultmap.put("runtime", logtype.get("runtime"));

                resultmap.put("workflow", logtype.get("workflow"));

            }
            // "server" selects the system log plus the eight system-metric keys.
            if (str.equals("server")) {
                resultmap.put("systemLog", logtype.get("systemLog"));
                resultmap.put("CPU", logtype.get("CPU"));
                resultmap.put("FILEHANDLER", logtype.get("FILEHANDLER"));
                resultmap.put("IO", logtype.get("IO"));
                resultmap.put("LOADAVG", logtype.get("LOADAVG"));
                resultmap.put("MEM", logtype.get("MEM"));
                resultmap.put("NET", logtype.get("NET"));
                resultmap.put("PORT", logtype.get("PORT"));
                resultmap.put("THREAD", logtype.get("THREAD"));
            }
            if (str.equals("monitorThread")) {
                resultmap.put("monitorThread", logtype.get("monitorThread"));
            }
            if (str.equals("Resin")) {
                resultmap.put("Resin", logtype.get("Resin"));
            }
            if (str.equals("security")) {
                resultmap.put("security", logtype.get("security"));
            }
            if (str.equals("ecology")) {
                resultmap.put("ecology", logtype.get("ecology"));
            }
            if (str.equals("hrmkq")) {
                resultmap.put("hrmkq", logtype.get("hrmkq"));

            }
            if (str.equals("sql")) {
                resultmap.put("sql", logtype.get("sql"));
                resultmap.put("sqllog", logtype.get("sqllog"));
            }
            if (str.equals("integration")) {
                resultmap.put("integration", logtype.get("integration"));
            }
            if (str.equals("monitorem7")) {
                resultmap.put("em7Mem", logtype.get("em7Mem"));
                resultmap.put("em7Thread", logtype.get("em7Thread"));
            }
            if (str.equals("app")) {
                resultmap.put("app", logtype.get("app"));
            }
            if (str.equals("sqlStat")) {
                resultmap.put("sqlStat", logtype.get("sqlStat"));
            }
            if (str.equals("sqlTest")) {
                resultmap.put("sqlTest", logtype.get("sqlTest"));
            }
            if (str.equals("mysql")) {
                resultmap.put("mysql", logtype.get("mysql"));
            }
            if (str.equals("openfile")) {
                resultmap.put("openfile", logtype.get("openfile"));
            }

            if (str.equals("redis")) {
                resultmap.put("redis", logtype.get("redis"));
            }
            if (str.equals("tomcat")) {
                resultmap.put("tomcat", logtype.get("tomcat"));
            }

            if (str.equals("monitorEs")) {
                resultmap.put("esearchMem", logtype.get("esearchMem"));
                resultmap.put("esearchThread", logtype.get("esearchThread"));

            }

            if (str.equals("resinEs")) {
                resultmap.put("esearchResin", logtype.get("esearchResin"));
            }

            if (str.equals("accessEs")) {
                resultmap.put("esearchAccess", logtype.get("esearchAccess"));
            }

            if (str.equals("monitorEb")) {
                resultmap.put("ebridgeMem", logtype.get("ebridgeMem"));
                resultmap.put("ebridgeThread", logtype.get("ebridgeThread"));

            }

            if (str.equals("catalinaEb")) {
                // These four tokens store the single ebridgeApp path under different result keys,
                // so one path can appear several times in the result.
                resultmap.put("ebridgeCatalina", logtype.get("ebridgeApp"));
            }
            if (str.equals("host-managerEb")) {
                resultmap.put("ebridgeH-m", logtype.get("ebridgeApp"));
            }
            if (str.equals("localhostEb")) {
                resultmap.put("ebridgeLocalhost", logtype.get("ebridgeApp"));
            }
            if (str.equals("managerEb")) {
                resultmap.put("ebridgeManager", logtype.get("ebridgeApp"));
            }

            if (str.equals("monitorEm")) {
                resultmap.put("emobileMem", logtype.get("emobileMem"));
                resultmap.put("emobileThread", logtype.get("emobileThread"));
            }

            if (str.equals("resinEm")) {
                resultmap.put("emobileResin", logtype.get("emobileResin"));
            }
            if (str.equals("sqllog")) {
                resultmap.put("sqllog", logtype.get("sqllog"));
            }
        }
        return resultmap;
    }

    /**
     * Depth-first walk that appends every regular file under dir to the caller's list; a missing
     * path or non-directory returns without change. Entries that are not regular files are
     * recursed into, and return at once unless they are directories.
     */
    public static void findFileList(File dir, List<File> fileNames) {
        if (!dir.exists() || !dir.isDirectory()) {// 判断是否存在目录
            return;
        }
        String[] files = dir.list();// 读取目录下的所有目录文件信息
        for (int i = 0; i < files.length; i++) {// 循环，添加文件名或回调自身
            File file = new File(dir, files[i]);
            if (file.isFile()) {// 如果文件
                fileNames.add(file);// 添加文件全路径名
            } else {// 如果是目录
                findFileList(file, fileNames);// 回调自身继续查询

            }
        }
    }

    /**
     * Lists, without recursion, the absolute paths of regular files directly in path whose names
     * contain gchlog, dateStr followed by an underscore, and .log. These are substring tests, so
     * position within the name does not matter. A missing path or a non-directory gives an empty
     * list.
     */
    private List startadminLog(String gchlog, String path, String dateStr) {
        File pathfile = new File(path);
        if (pathfile == null || !pathfile.exists() || !pathfile.isDirectory()) {
            return new ArrayList();
        }
        File[] logs = pathfile.listFiles();
        List<String> result = new ArrayList<String>();
        if (logs != null && logs.length > 0) {
            for (File f : logs) {
                if (f.isDirectory()) {
                    continue;
                }
                if (!f.getName().contains(gchlog)) {
                    continue;
                }
                if (!(f.getName().contains(dateStr + "_"))) {
                    continue;
                }
                if (!f.getName().contains(".log")) {
                    continue;
                }
                result.add(f.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Copies a properties file to outFile with ecology.password set to asterisks; the key is added
     * even if the source lacks it. A missing source writes nothing. Properties.store writes the
     * empty comment and a timestamp comment first, and does not keep the source's key order or
     * comments. The reader uses the platform default charset. The finally block closes streams
     * again, which has no effect once they are closed.
     */
    private void dealWidthWeaverProp(String path, File outFile) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        InputStreamReader reader = null;
        Writer outWriter = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            Properties registerProp = new Properties();
            reader = new InputStreamReader(new FileInputStream(file));
            registerProp.load(reader);
            reader.close();

            outWriter = new FileWriter(outFile);
            registerProp.put("ecology.password", "***********");
            registerProp.store(outWriter, "");
            outWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (outWriter != null) {
                    outWriter.close();
                }
            } catch (Exception e) {

            }
        }
    }

    private String getDateStr(String date) {
        return getDateStr(date, "");
    }

    /**
     * Replaces each dash with rp via regex replaceAll: with the one-argument form "yyyy-MM-dd"
     * becomes "yyyyMMdd". rp is a regex replacement string, so a dollar sign or backslash in it
     * would be interpreted.
     */
    private String getDateStr(String date, String rp) {
        date = date.replaceAll("-", rp);
        return date;
    }

    /**
     * Turns a dashed date into nested folders: "yyyy-MM-dd" becomes yyyy, MM and dd joined by the
     * platform separator.
     */
    private String getSqlPathByDate(String date) {
        return date.replace("-", File.separator);
    }

    /**
     * Divides bytes by 1024 to two decimals, rounded half up; above 1024 KB the value is divided
     * again and suffixed M. Example: 2,097,152 bytes gives 2048.00 KB, then 2.00, printed through
     * floatValue as "2.0M". 512 bytes gives "0.5KB". A missing file gives "0KB".
     */
    public String getFileSize(File file) {
        if (!file.exists()) {
            return "0KB";
        }

        long length = file.length();

        BigDecimal b1 = new BigDecimal(Double.toString(length));
        BigDecimal b2 = new BigDecimal(Double.toString(1024));
        BigDecimal b3 = b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP);

        if (b3.floatValue() > 1024) {
            return b3.divide(b2, 2, BigDecimal.ROUND_HALF_UP).floatValue() + "M";
        } else {

            return b3.floatValue() + "KB";
        }
    }

    public static boolean innerIP(String ip) {
        String pattern = "((192\\.168|172\\.([1][6-9]|[2]\\d|3[01]))(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){2}|^(\\D)*10(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){3})";
        Pattern reg = Pattern.compile(pattern);
        Matcher match = reg.matcher(ip);
        return match.find() || ip.equals("127.0.0.1");
    }

    /**
     * 构建服务器信息 map 对象，key 为服务器 ip，value 为该 ip 下的服务器信息列表
     *
     * @param appIds 前端页面传递过来的服务器 appId，多个用逗号分隔
     * @return 构建完成的服务器信息 map 对象
     */
    private Map<String, List<ServerInfo>> getServersMap(String appIds) {
        Map<String, List<ServerInfo>> serversInfoMap = new HashMap<>();
        String[] appIdArr = appIds.split(",");
        for (String appId : appIdArr) {
            // Each appId takes the first ServerInfo returned for it; an unknown ID with an empty
            // result throws IndexOutOfBoundsException. Servers are grouped by machine IP in
            // request order, so a repeated appId adds the same server twice. The HashMap gives no
            // order across IPs.
            ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
            String ip = serverInfo.getMachineInfo().getIp();
            List<ServerInfo> serverInfoList;
            if (serversInfoMap.containsKey(ip)) {
                serverInfoList = serversInfoMap.get(ip);
                serverInfoList.add(serverInfo);
                serversInfoMap.put(ip, serverInfoList);
            } else {
                serverInfoList = new ArrayList<>();
                serverInfoList.add(serverInfo);
                serversInfoMap.put(ip, serverInfoList);
            }

        }
        return serversInfoMap;
    }

    /**
     * Empty; calling it has no effect.
     */
    public void health() {

    }

    /**
     * 将已保存的自定义日志配置信息标记为删除
     */
    public Object deleteCustomizeLog(Map<String, Object> req) {
        Map<String, String> result = new HashMap<>();
        // String concatenation turns a missing logId into "null", which has length 4 and passes
        // this check; only an empty string is rejected here.
        String logId = req.get("logId") + "";
        if (logId.length() < 1) {
            result.put("status", "0");
            result.put("message", "删除失败");
            return result;
        }
        // Soft delete: the row stays in the table and is hidden from later queries that filter on
        // ISDELETE='n'.
        String deleteSql = "update DOWNLOAD_LOGTYPE set ISDELETE ='y' where ID=?";
        Integer respon = null;
        try {
            respon = jdbcTemplate.update(deleteSql, logId);
        } catch (Exception e) {
            logger.error(">>>>执行删除自定义日志语句异常阻断，查询sql为：" + deleteSql + "//异常信息为：" + e.getMessage());
        }
        // respon is null only when update threw. An update that matched no row returns 0 and is
        // still reported as success.
        if (null == respon) {
            result.put("status", "0");
            result.put("message", "删除失败");
        } else {
            result.put("status", "1");
            result.put("message", "删除成功");
        }
        return result;
    }

    /**
     * Lists only rows not soft-deleted by deleteCustomizeLog.
     */
    private final String QUERY_DEFINE_LOGSQL = "select ID ,LOGTYPE ,SERVERIP,LOGPATH from DOWNLOAD_LOGTYPE " +
            "where ISDELETE='n' ";

    /**
     * 查询用户自定义保存的日志信息
     */
    public List<Map<String, String>> getCustomizeLogInfos(Map<String, Object> req) {
        List<Map<String, String>> listResult = new ArrayList<>();
        List<Map<String, Object>> list = null;
        try {
            // A query failure is logged and leaves list null, so an empty list is returned.
            list = jdbcTemplate.queryForList(QUERY_DEFINE_LOGSQL);
        } catch (Exception e) {
            logger.error(new StringBuilder().append(">>>>>获取已保存的日志信息异常阻断，阻断信息为").append(e.getMessage())
                    .append("////查询语句为：")
                    .append(QUERY_DEFINE_LOGSQL).toString());
        }
        if (null != list && list.size() > 0 && null != list.get(0)) {
            for (Map<String, Object> map : list) {
                try {
                    String ID = map.get("ID") + "";
                    String LOGTYPE = map.get("LOGTYPE") + "";
                    String SERVERIP = map.get("SERVERIP") + "";
                    String LOGPATH = map.get("LOGPATH") + "";
                    // Columns are concatenated with an empty string, so a NULL column becomes the
                    // text "null" and passes the length test; only empty strings drop a row.
                    if (ID.length() > 0 && LOGTYPE.length() > 0 && SERVERIP.length() > 0 && LOGPATH.length() > 0) {
                        Map<String, String> mapRes = new HashMap<>();
                        mapRes.put("logId", ID);
                        mapRes.put("logType", LOGTYPE);
                        mapRes.put("serverIp", SERVERIP);
                        mapRes.put("logPath", LOGPATH);
                        listResult.add(mapRes);
                    }
                } catch (Exception e) {
                    logger.error(">>>解析sql结果集获取字段值失败：" + e.getMessage());
                }
            }
        }
        return listResult;
    }

    /**
     * 自定义日志信息保存
     */
    public Object customizeLogSave(Map<String, Object> req) {
        // Validation runs in order: IP present, IP known, log type, path, path exists on that
        // node, then insert. The first failure returns status "0" with its message. Values read
        // with + "" are never null. The contains("null") tests reject missing keys, but also any
        // value containing that word.
        String serviceIp = req.get("serviceIp") + "";
        Map<String, String> result = new HashMap<>();
        if (null == serviceIp || serviceIp.length() < 1 || serviceIp.contains("null")) {
            result.put("status", "0");
            result.put("message", "请输入服务器IP信息");
            return result;
        }
        //校验IP填写是否正确
        Map<String, Boolean> mapCheck = checkServiceIp(serviceIp);
        if (!mapCheck.get("serviceExists")) {
            result.put("status", "0");
            result.put("message", "没有该IP对应的服务器");
            return result;
        }
        String logtypeSave = req.get("logtype") + "";
        if (null == logtypeSave || logtypeSave.length() < 1 || logtypeSave.contains("null")) {
            result.put("status", "0");
            result.put("message", "请输入自定义日志类型");
            return result;
        }

        String logpath = req.get("logpath") + "";
        if (null == logpath || logpath.length() < 1 || logpath.contains("null")) {
            result.put("status", "0");
            result.put("message", "请输入需要收集日志的路径");
            return result;
        }
        boolean isMasterNode = mapCheck.get("isMasterNode");
        // On the master node the path is tested on local disk; otherwise the agent on serviceIp is
        // asked.
        if (!checkLogPath(logpath, isMasterNode, serviceIp)) {
            result.put("status", "0");
            result.put("message", "输入的路径信息有无，请输入正确路径信息");
            return result;
        }

        result = saveLogMsg(serviceIp, logtypeSave, logpath);

        return result;
    }

    /**
     * Quoted literals make this the plain yyyy-MM-dd HH:mm:ss layout used for FIRST_STORAGE_TIME.
     */
    private final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
    /**
     * Eight placeholders, bound in saveLogMsg in the same column order.
     */
    private final String INSERT_DOWNLOG_SQL = "INSERT INTO DOWNLOAD_LOGTYPE(LOGTYPE, LOGFLAG, SERVERIP, LOGPATH, " +
            "FIRST_STORAGE_TIME, MODIFY_TIME,STATUS,ISDELETE) VALUES (?,?,?,?,?,?,?,?)";
    /**
     * Instance field resolved from the Spring context when the singleton is constructed.
     */
    private final JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Inserts one row and maps success to status "1". LOGFLAG is "1" for a path ending in *,
     * marking a prefix match, and "0" otherwise. MODIFY_TIME is null, STATUS "0" and ISDELETE "n",
     * so the row shows up in QUERY_DEFINE_LOGSQL. An exception leaves respon null and returns
     * status "0".
     */
    private Map<String, String> saveLogMsg(String serverIp, String logtypeSave, String logPath) {
        Map<String, String> result = new HashMap<>();
        String FIRST_STORAGE_TIME = SIMPLE_DATE_FORMAT.format(new Date());
        String logFlag = "0";
        if (logPath.endsWith("*")) {
            logFlag = "1";
        }
        String MODIFY_TIME = null;
        String status = "0";

        String isDelete = "n";
        Integer respon = null;
        try {
            respon = jdbcTemplate.update(INSERT_DOWNLOG_SQL,
                    new Object[]{logtypeSave, logFlag, serverIp, logPath, FIRST_STORAGE_TIME, MODIFY_TIME
                            , status, isDelete});
        } catch (Exception e) {
            logger.error(">>>>>>执行插入自定义日志语句异常阻断," +
                    "异常信息为：" + e.getMessage());
        }
        if (null == respon) {
            result.put("status", "0");
            result.put("message", "保存自定义数据入库失败");
        } else {
            result.put("status", "1");
            result.put("message", "保存成功");
        }
        return result;
    }

    /**
     * 检验用户输入的自定义日志信息是否存在
     * 主节点走IO流判断
     * 代理节点通过代理获取
     *
     * @param logpath      日志路径
     * @param isMasterNode 该IP是否为主节点，true：是主节点，false：不是主节点
     *                     不是主节点的话，通过代理来判断
     * @param serviceIp    服务器IP
     * @return 该路径信息存在与否信息，存在返回true，不存在返回false
     */
    private boolean checkLogPath(String logpath, boolean isMasterNode, String serviceIp) {
        // Master-node checks touch the local file system; any other node is asked over HTTP.
        if (isMasterNode) {
            File file = new File(logpath);
            // The wildcard form needs a trailing * and at least one separator. A * path without a
            // separator falls to the literal existence test below.
            if (logpath.endsWith("*") && logpath.contains(File.separator)) {
                //针对路径信息当中存在“*”的前缀匹配信息进行文件的获取
                //例如 /path/to/resin* 去除resin*之后
                //对前缀进行文件夹读取，获取匹配所有resin信息的日志
                String prefixPath = logpath.substring(0, logpath.lastIndexOf(File.separator));
                File prefixFile = new File(prefixPath);
                if (!prefixFile.exists()) {
                    logger.info("前缀匹配日志下载无法获取对应路径信息，" + logpath);
                    return false;
                }
                if (prefixFile.isDirectory()) {
                    File[] files = prefixFile.listFiles();
                    // prefixName is the text between the last separator and the trailing *:
                    // "/opt/logs/resin*" gives folder /opt/logs and prefixName "resin".
                    String prefixName = logpath.substring(logpath.lastIndexOf(File.separator) + 1, logpath.length() - 1);
                    if (null == files || files.length < 1) {
                        logger.info("前缀匹配的路径下没有文件");
                        return false;
                    }
                    for (File fi : files) {
                        String filename = fi.getName();
                        // Names match by contains, not by prefix, so "old-resin.log" also matches
                        // "resin". A one-character prefixName never matches, so the method ends
                        // with false. A prefix path that is a file rather than a folder also ends
                        // with false.
                        if (null != prefixName && prefixName.length() > 1 && null != filename && filename.length() > 1) {
                            if (filename.contains(prefixName)) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                if (file.exists()) {
                    logger.info(">>>本机节点日志，存在对应路径的,路径信息为：" + logpath);
                    return true;
                } else {
                    logger.info(">>>>本机节点日志下载，不存在对应路径，路径信息为：" + logpath);
                    return false;
                }
            }

        } else {
            //非主节点，调用代理身份
            Map<String, Object> req = new HashMap<>();
            //自定义日志
            req.put("type", "4");
            //设置IP
            req.put("ipStr", serviceIp);
            // The agent request carries type "4", the IP and the path; its JSON reply is parsed
            // below.
            req.put("logpath", logpath);
            String respon = HttpClient.doPostSecurityByIp("COLLECT", serviceIp, req, 6000000,
                    60000);
            Map<String, Object> resmap = null;
            try {
                // A parse failure leaves resmap null, and the method returns false.
                resmap = JsonUtil.toObjectMap(respon);
            } catch (IOException e) {
                logger.error(">>>>解析代理自定义日志下载返回信息异常：" + e.getMessage());
                e.printStackTrace();
            }
            // Only status 1 reads the data; any other status falls through to false.
            if (null != resmap && (Integer) resmap.get("status") == 1) {
                //返回结果集status为1，则证明代理调用成功
                try {
                    // A missing data map or fileExists value throws inside the try (a null Boolean
                    // fails when unboxed on return). The exception is caught and reported as
                    // false.
                    Boolean fileExists = (Boolean) ((Map<String, Object>) resmap.get("data")).get("fileExists");
                    logger.info(">>>获取代理节点是否有用户输入的自定义日志信息：" + fileExists);
                    return fileExists;
                } catch (Exception e) {
                    logger.error(">>>解析代理resmap获取信息失败：" + e.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 校验用户输入的IP地址该IP是否存在
     *
     * @param serviceIp IP地址
     * @return 判断返回信息，serviceExists表示IP在服务关系表当中是否存在，true：存在该服务 false：服务不存在
     * isMasterNode表示该IP服务信息是否为master节点下的信息，true：是master节点的服务信息 false：不是master节点下的服务信息
     * isMasterNode=false时，该IP服务信息属于代理节点的服务信息
     */
    private Map<String, Boolean> checkServiceIp(String serviceIp) {
        // The input is compared as given against each trimmed machine IP, and the first matching
        // ServerInfo decides isMasterNode. With no match, both keys are false.
        Map<String, Boolean> booleanMap = new HashMap<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null != serverInfos && serverInfos.size() > 0) {
            //服务当中存在
            for (ServerInfo info : serverInfos) {
                if (null != info.getMachineInfo() && null != info.getMachineInfo().getIp()) {
                    String machineIp = info.getMachineInfo().getIp().trim();
                    if (serviceIp.equals(machineIp)) {
                        booleanMap.put("serviceExists", true);
                        booleanMap.put("isMasterNode", info.isMasterNode());
                        return booleanMap;
                    }
                }
            }
        }
        //服务器不存在该IP的信息
        booleanMap.put("serviceExists", false);
        booleanMap.put("isMasterNode", false);
        return booleanMap;
    }

    /**
     * 处理自定义日志的主节点下载信息
     *
     * @param logIds 前台页面传入的自定义日志logId字段信息
     * @return 拼装完成的map信息，key为自定义日志对应服务器IP，
     * value为服务器IP对应的日志路径集合
     */
    public Map<String, List<String>> handleDefineLogId(String logIds) {

        // Builds one placeholder per ID: "1,2" gives "... ID in (?,?)  and ISDELETE='n'" with
        // parameters "1" and "2"; a single ID without a comma gives "(?)". IDs are not trimmed.
        // Returns null when the query fails, finds no rows, or any row fails to parse. Otherwise
        // it returns paths grouped by trimmed SERVERIP, in row order.
        String[] logIdArr = null;
        if (logIds.contains(",")) {
            logIdArr = logIds.split(",");
        }
        String queryDefineLogSql = " select SERVERIP,LOGPATH from DOWNLOAD_LOGTYPE where ID in (";
        List<Object> params = new ArrayList<>();
        if (null == logIdArr) {
            queryDefineLogSql = queryDefineLogSql + "?)  and ISDELETE='n'";
            params.add(logIds);
        } else {
            //针对多个自定义logId进行数据库查询
            StringBuffer sb = new StringBuffer();
            for (String logId : logIdArr) {
                sb.append("?,");
                params.add(logId);
            }
            String endPrefix = sb.toString();
            // For input made only of commas, split returns no elements and the clause stays open.
            // The query then throws and is logged, and null is returned.
            if (endPrefix.length() > 0) {
                // 去掉末尾多余的逗号
                endPrefix = endPrefix.substring(0, endPrefix.length() - 1);
                endPrefix = endPrefix + ")  and ISDELETE='n'";
            }
            queryDefineLogSql = queryDefineLogSql + endPrefix;
        }
        logger.info(">>>>开始根据前台页面传入的logId信息查询已保存的自定义日志信息queryDefineLogSql:" + queryDefineLogSql);
        List<Map<String, Object>> list = null;
        try {
            list = jdbcTemplate.queryForList(queryDefineLogSql, params.toArray());
        } catch (Exception e) {
            logger.error(">>>>>-根据logId查询自定义日志信息失败：" + e.getMessage() + "////查询语句为：" + queryDefineLogSql);
        }

        Map<String, List<String>> resultMap = null;
        if (null != list && list.size() > 0 && null != list.get(0)) {
            resultMap = new HashMap<>();
            for (Map<String, Object> map : list) {
                try {
                    String serverIp = map.get("SERVERIP") + "";
                    String logPath = map.get("LOGPATH") + "";
                    //确定mapKey为服务器IP，value 为集合
                    //判断原有map当中是否有服务器IP存在
                    if (null != resultMap.get(serverIp.trim())) {
                        //key下集合已有数据，获取后追加再重新put
                        List<String> oldServerPathList = resultMap.get(serverIp.trim());
                        oldServerPathList.add(logPath);
                        resultMap.put(serverIp.trim(), oldServerPathList);
                    } else {
                        //新的key，重新建立集合
                        List<String> newServerPathList = new ArrayList<>();
                        newServerPathList.add(logPath);
                        resultMap.put(serverIp.trim(), newServerPathList);
                    }
                } catch (Exception e) {
                    logger.error("<<>>解析查询自定义日志结果失败" + e.getMessage());
                    // One bad row discards the whole result, not just that row.
                    return null;
                }
            }
        }
        if (null != resultMap) {
            logger.info("获取到需要下载的自定义日志数量为：" + resultMap.size());
        }
        return resultMap;
    }

    /**
     * Lists log files per server IP; container deployments get an empty list. On the master node
     * each install path's logs folder is read directly, one level deep. Other nodes are asked
     * through the agent with action GETDISHLIST and a JSON list of install paths. The data string
     * of a status-1 reply is parsed and appended.
     */
    public List<LogListDTO> getLogFileList(CreateLogIptVO req) {
        // 校验请求参数
        List<LogListDTO> result = new ArrayList<>();
        if (ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy()) {
            return result;
        }

        String appIds = req.getAppIds();
        String[] serverName = appIds.split(",");

        // 构建服务器信息 Map 对象,key 为服务器 ip,value 为此服务器下某应用的信息
        Map<String, List<ServerInfo>> serversInfoMap = getServersMap(appIds);
        serversInfoMap.forEach((x, y) -> {
            // Install paths of all servers on this IP; the agent receives them as a JSON array
            // string.
            List<String> installPath = y.stream().map(ServerInfo::getInstallPath).collect(Collectors.toList());
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("installPath", JSONObject.toJSONString(installPath));
            paramMap.put("ip", x);
            String response = "";

            // 主节点直接读取本地日志目录，其他节点通过代理获取
            if ("运维平台主节点".equals(y.get(0).getMachineInfo().getMachineName())) {
                List<LogListDTO> fileList = new ArrayList<>();
                // 遍历文件夹，获取信息
                for (String folderPath : installPath) {
                    File folder = new File(folderPath + File.separator + "logs");
                    // 判断是否为文件夹
                    if (folder.isDirectory()) {
                        // 获取文件夹下的所有文件
                        File[] files = folder.listFiles();
                        if (files != null) {
                            // Every entry of the folder is listed with its length in whole
                            // kilobytes: integer division turns 1536 bytes into 1kb and anything
                            // under 1024 bytes into 0kb.
                            for (File file : files) {
                                // 获取文件大小（单位：字节）并转换为kb
                                long fileSize = file.length() / 1024;
                                // 获取文件最后一次修改的时间
                                long lastModified = file.lastModified();
                                // 格式化日期为字符串
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // Last-modified time in the server's default time zone, as
                                // yyyy-MM-dd HH:mm:ss.
                                String lastModifiedStr = sdf.format(lastModified);
                                fileList.add(LogListDTO.builder()
                                        .fileName(file.getPath())
                                        .ip(y.get(0).getMachineInfo().getIp())
                                        .fileSize(fileSize + "kb")
                                        .lastModifiedStr(lastModifiedStr)
                                        .build());
                            }
                        }
                    }
                }
                result.addAll(fileList);

            } else {
                // 发送http，获取日志
                response = HttpClient.doPostSecurityByIp("GETDISHLIST", x, paramMap,
                        6000000, 60000);
            }

            boolean isMoved = false;
            // Only agent replies reach this parse; a status of 1 carries the file list as a JSON
            // string in data.
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result2 = JSON.parseObject(response);
                Integer status = (Integer) result2.get("status");
                if (status == 1) {
                    String data = (String) result2.get("data");
                    List<LogListDTO> logListDTO = (List<LogListDTO>) JSONObject.parseObject(data, List.class);
                    result.addAll(logListDTO);
                }
            }

        });


        return result;
    }

    /**
     * Returns how many work units were started: in container deployments, the number of matching
     * server directories under the shared log root; otherwise, the number of distinct machine IPs.
     * The target page is first stored in the JVM-wide system property createlogSocket, so the last
     * call's page wins. System.setProperty throws NullPointerException when the page is null.
     */
    public Integer createLog(CreateLogIptVO req) {
        String targetPage1 = req.getTargetPage();
        System.setProperty("createlogSocket", targetPage1);
        // 校验请求参数
        if (ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy()) {
            // Container branch: works only from files below the shared log root, and sends its own
            // results over WebSocket.
            String appIds = req.getAppIds();
            String[] serverName = appIds.split(",");

            // 定义日期时间格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // 执行逻辑：将查询结束时间往后推5分钟，再查询对应时间内的日志文件。

            // 获取 list 对象
            List<CreateLogDTO> logList = req.getLogList();

            // 遍历列表并修改 endDate 字段
            for (CreateLogDTO createLogDTO : logList) {
                // 获取原始的 endDate 字段
                String endDate = createLogDTO.getEndDate();

                // 将字符串转换为 LocalDateTime 对象
                LocalDateTime dateTime = LocalDateTime.parse(endDate, formatter);

                // 将时间往后推 5 分钟
                LocalDateTime newDateTime = dateTime.plusMinutes(5);

                // 将新的 LocalDateTime 对象转换为字符串
                String newTimeStr = newDateTime.format(formatter);

                // 更新 createLogDTO 中的 endDate 字段
                createLogDTO.setEndDate(newTimeStr);
            }

            // The loop above moved every DTO's endDate five minutes later in place, so all later
            // reads see the shifted value. 23:58 becomes 00:03 of the next day, which also moves
            // the date used for file selection. From here on, only the first DTO's log type and
            // dates are used.
            CreateLogDTO createLogDTO1 = req.getLogList().get(0);
            String logType = createLogDTO1.getLogType();
            // The shared log root comes from SystemSetting, falling back to /nfs/data/logs when
            // the setting is empty.
            String logPath = SystemSetting.getProperty("logPath");
            if(StringUtils.isEmpty(logPath)){
                logPath = "/nfs/data/logs";
            }
            List<String> serverNameList = Arrays.stream(serverName).collect(Collectors.toList());
            File file = new File(logPath);
            // 查询服务器命名所有日志文件
            File[] files = file.listFiles();
            // A missing or unreadable root gives an empty array; nothing is processed and 0 is
            // returned.
            if (files == null) {
                files = new File[0];
            }
            List<File> searchFile = new ArrayList<>();
            for(File x : files){
                // A directory qualifies only when its name equals one of the requested appIds
                // exactly.
                if(serverNameList.contains(x.getName())){
                    searchFile.add(x);
                }
            }

            for(File fileServer : searchFile){
                List<String> download = new ArrayList<String>();
                // 拼接打包后的路径
                String outLogPath = monitorappdata
                        + DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmm") + ""
                        + Math.round((Math.random() + 1.0) * 1000.0) + File.separator;
                // Keeps entries whose name contains an underscore. In the grouping and filtering
                // below, the part before the first underscore names the pod and the second part is
                // a yyyy-MM-dd date, as in "podA_yyyy-MM-dd".
                List<File> files1 = Arrays.stream(fileServer.listFiles()).filter((x) -> {
                    String[] s1 = x.getName().split("_");
                    if (s1.length < 2) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());

                // No dated entries: a zero-size message is sent and no zip is created. outLogPath
                // here is still only the folder, so filePath names that folder.
                if (CollectionUtils.isEmpty(files1)){
                    // 查询的日志文件不存在，直接通知空结果
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("msg",
                            String.join("_ ", fileServer.getName()) + "downLog.zip(0.00) ");
                    resultMap.put("downurl", String.join("_ ", fileServer.getName()) + "downLog.zip");
                    resultMap.put("finish", 1);
                    resultMap.put("progress", 1);
                    if (SystemUtils.IS_OS_WINDOWS) {
                        // filePath is the part of outLogPath after the app/download segment, with
                        // backslashes turned into slashes on Windows. The download root must
                        // contain that segment; otherwise index 1 does not exist and an exception
                        // is thrown.
                        resultMap.put("filePath",
                                outLogPath.split("\\\\app\\\\download\\\\")[1].replace("\\", "/"));
                    } else {
                        resultMap.put("filePath",
                                outLogPath.split("/app/download/")[1]);
                    }
                    new WebSocketSender().send(resultMap, req.getTargetPage());
                    continue;
                }

                // Sorts newest first by the text after the last underscore, parsed as an ISO date;
                // names that fail to parse compare as equal. groupingBy keeps this order inside
                // each pod list, which the tie-break further down depends on.
                Collections.sort(files1, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        try {
                            String dateStr1 = extractDate(file1.getName());
                            String dateStr2 = extractDate(file2.getName());

                            LocalDate date1 = LocalDate.parse(dateStr1);
                            LocalDate date2 = LocalDate.parse(dateStr2);

                            return date2.compareTo(date1);
                        } catch (Exception e) {
                            // 处理解析异常
                            e.printStackTrace();
                            return 0;
                        }
                    }
                });
                // Local map from pod name (the text before the first underscore) to its dated
                // entries; it shadows the field of the same name.
                Map<String, List<File>> podList = files1.stream().collect(Collectors.groupingBy(file2 -> {
                    String[] s1 = file2.getName().split("_");
                    // 分组键为文件名中第一个下划线之前的部分
                    return s1[0];
                }));
                // 定义日志文件日期格式
                DateTimeFormatter logDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                // 指定时间区间
                LocalDate startDate = LocalDate.parse(createLogDTO1.getStartDate().substring(0,10), logDateFormatter);
                // Only the first ten characters, the date part, are used, so selection works by
                // whole days; endDate already includes the five-minute shift.
                LocalDate endDate = LocalDate.parse(createLogDTO1.getEndDate().substring(0,10), logDateFormatter);


                // 存储符合条件的文件
                Iterator<Map.Entry<String, List<File>>> iterator = podList.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, List<File>> next = iterator.next();

                    List<File> value = next.getValue();
                    // Keeps entries whose second name part parses as yyyy-MM-dd and falls within
                    // start and end, inclusive; parse failures are printed and excluded.
                    List<File> resultFile = value.stream()
                            .filter(podFile -> {
                                String[] nameParts = podFile.getName().split("_");
                                if (nameParts.length < 2) return false;

                                try {
                                    LocalDate fileDate = LocalDate.parse(nameParts[1].toString(), logDateFormatter);
                                    // 条件1：存在位于 startDate ~ endDate 区间内的文件
                                    return !fileDate.isBefore(startDate) && !fileDate.isAfter(endDate);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            })
                            .collect(Collectors.toList());

                    // With in-range entries, the latest entry dated before startDate is also added
                    // at the front. Example: with a start on day 0, entries on days -3, -1 and 0
                    // select day 0 and prepend day -1.
                    if (!resultFile.isEmpty()) {
                        // 分支1：存在区间内的文件

                        // 查找最接近 startDate 的前一天的值
                        File beforeStart = value.stream()
                                .map(podFile -> {
                                    String[] nameParts = podFile.getName().split("_");
                                    if (nameParts.length < 2) return null;
                                    try {
                                        LocalDate fileDate = LocalDate.parse(nameParts[1].toString(), logDateFormatter);
                                        return new AbstractMap.SimpleEntry<>(podFile, fileDate);
                                    } catch (Exception e) {
                                        return null;
                                    }
                                })
                                .filter(Objects::nonNull)
                                .filter(entry -> entry.getValue().isBefore(startDate)) // 找到小于 startDate 的最接近的值
                                .max(Comparator.comparing(Map.Entry::getValue))       // 取其中最接近 startDate 的那个
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        // 添加到列表首位
                        if (beforeStart != null && !resultFile.contains(beforeStart)) {
                            resultFile.add(0, beforeStart);
                        }

                    } else {
                        // 分支2：不存在区间内的文件
                        File nearest = value.stream()
                                .map(podFile -> {
                                    String[] nameParts = podFile.getName().split("_");
                                    if (nameParts.length < 2) return null;
                                    try {
                                        LocalDate fileDate = LocalDate.parse(nameParts[1].toString(), logDateFormatter);
                                        return new AbstractMap.SimpleEntry<>(podFile, fileDate);
                                    } catch (Exception e) {
                                        return null;
                                    }
                                })
                                .filter(Objects::nonNull)
                                .min(Comparator.comparingLong(entry -> {
                                    // Without in-range entries, the one whose date is closest to
                                    // either end of the window wins. Example: a window from day 10
                                    // to day 12 with entries on days 7 and 15 scores both as 3.
                                    // The JDK's reduction for min keeps the earlier of equal
                                    // elements, and the list is newest first, so day 15 is chosen.
                                    long toStart = Math.abs(ChronoUnit.DAYS.between(entry.getValue(), startDate));
                                    long toEnd = Math.abs(ChronoUnit.DAYS.between(entry.getValue(), endDate));
                                    return Math.min(toStart, toEnd);
                                }))
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        // When no entry of the pod parses, resultFile stays the empty list and the
                        // pod contributes nothing.
                        if (nearest != null) {
                            resultFile = Collections.singletonList(nearest);
                        }
                    }
                    // The chosen list replaces the pod's entries in place through
                    // Map.Entry.setValue.
                    next.setValue(resultFile);

                }


                Iterator<Map.Entry<String, List<File>>> iteratorResult = podList.entrySet().iterator();
                while (iteratorResult.hasNext()) {
                    Map.Entry<String, List<File>> next = iteratorResult.next();

                    List<File> value = next.getValue();
                    for (File filesub : value){
                        // getLog treats each chosen entry as a directory and adds matching file
                        // paths to download.
                        getLog(download, logList, logType, filesub);
                    }
                    }
                // Final archive path: the request folder, then the server directory name, then
                // downLog.zip.
                outLogPath = outLogPath + String.join("_ ", fileServer.getName()) + "downLog.zip";
                // getLog can add the same path more than once, for instance from repeated
                // jstack-logs scans. distinct keeps the first occurrence, because duplicate zip
                // entry names would otherwise fail.
                download = download.stream().distinct().collect(Collectors.toList());
                try {
                    // Entry names are relative to the log root: root /nfs/data/logs and file
                    // /nfs/data/logs/app1/podA_x/out.log give app1/podA_x/out.log.
                    compressFilesToZip(download, outLogPath, logPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                File outLog = new File(outLogPath);
                // Size text comes from getFileSize; if zipping failed before the file was created,
                // it reads "0KB".
                String fileSize = getFileSize(outLog);
                // 执行打包，然后走socket
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("msg",
                        String.join("_ ", fileServer.getName()) + "downLog.zip(" + fileSize + ") ");
                resultMap.put("downurl", String.join("_ ", fileServer.getName()) + "downLog.zip");
                resultMap.put("finish", 1);
                resultMap.put("progress", 1);
                if (SystemUtils.IS_OS_WINDOWS) {
                    resultMap.put("filePath",
                            outLogPath.split("\\\\app\\\\download\\\\")[1].replace("\\", "/"));
                } else {
                    resultMap.put("filePath",
                            outLogPath.split("/app/download/")[1]);
                }
                // One message per server directory, sent after its zip is written.
                new WebSocketSender().send(resultMap, req.getTargetPage());
            }
            // Counts matched directories, including those answered with the empty-result message.
            return searchFile.size();
        }
        List<String> download = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String targetPage = req.getTargetPage();
        String appIds = req.getAppIds();
        String[] serverName = appIds.split(",");
        // Same fixed ID list as in checkCreateLog; the resulting map is handed to every
        // CreateLogTask.
        String logIds = "1,2";
        Map<String, List<String>> defineLogMap = null;
        if (logIds.length() > 0 && !logIds.contains("null")) {
            defineLogMap = handleDefineLogId(logIds);
        }
        // 构建服务器信息 Map 对象,key 为服务器 ip,value 为此服务器下某应用的信息
        Map<String, List<ServerInfo>> serversInfoMap = getServersMap(appIds);
        Iterator<Map.Entry<String, List<ServerInfo>>> it = serversInfoMap.entrySet().iterator();
        // One folder name for the whole request, shared by every IP's task.
        String uuidPath = monitorappdata
                + DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmm") + ""
                + Math.round((Math.random() + 1.0) * 1000.0) + File.separator;
        while (it.hasNext()) {
            Map<String, Object> response = new HashMap<>();
            Map.Entry<String, List<ServerInfo>> entry = it.next();
            String ip = entry.getKey();
            List<ServerInfo> serverInfoList = entry.getValue();
            // 按服务器逐个创建日志
            CreateLogTask createLogTask = new CreateLogTask(targetPage, MonitorPath, uuidPath, req, ip,
                    serverInfoList, defineLogMap);
            // Tasks are created and their createLog called one after another in this loop, in the
            // HashMap's iteration order of IPs.
            createLogTask.createLog();
        }
        // Number of distinct IPs, not of servers.
        return serversInfoMap.size();
    }

    /**
     * Expects timeQueue in ascending order of the second underscore-separated part, read as
     * yyyy-MM-dd. Returns the last file dated on or before targetTime, stopping at the first later
     * one. Example: files dated days 1, 3 and 5 with target day 4 give the day 3 file; a first
     * file after the target, or an empty list, gives null. SimpleDateFormat.parse reads a leading
     * date and ignores trailing text. A name without an underscore throws
     * ArrayIndexOutOfBoundsException.
     */
    public static File findClosestTime(List<File> timeQueue, String targetTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date targetDate = sdf.parse(targetTime);

        File closestTime = null;
        for (File timeStr : timeQueue) {
            Date currentDate = sdf.parse(timeStr.getName().split("_")[1]);
            if (currentDate.before(targetDate) || currentDate.equals(targetDate)) {
                closestTime = timeStr;
            } else {
                break;
            }
        }

        return closestTime;
    }




    /**
     * With more than one DTO, both kinds are gathered: regular files in the pod directory through
     * getResinLog and, for each subdirectory found, the pod's jstack-logs folder through
     * getJstackLog. The jstack-logs path is built from the pod, not the subdirectory, so two
     * subdirectories scan the same folder twice; the later distinct removes the repeats. With one
     * DTO, logType "Resin" gathers only the regular files, and any other type only jstack-logs.
     */
    private void getLog(List<String> download, List<CreateLogDTO> logList, String logType, File filesub) {
        if (logList.size() > 1) {
            // 查询该文件夹下所有的文件
            File[] files2 = filesub.listFiles();
            for (File file1 : files2) {
                if (!file1.isDirectory()) {
                    getResinLog(download, logList, file1);
                } else {
                    // 拼接jstack路径
                    String jstackLog = filesub.getAbsolutePath() + File.separator + "jstack-logs";
                    File file3 = new File(jstackLog);
                    File[] files4 = file3.listFiles();
                    if (files4 != null) {
                        for (File file2 : files4) {
                            getJstackLog(download, logList, file2);
                        }
                    }
                }
            }
        } else {
            if ("Resin".equals(logType)) {
                // 标准添加，获取对应时间区间日志
                File[] files2 = filesub.listFiles();
                if (files2 != null) {
                    for (File file1 : files2) {
                        if (!file1.isDirectory()) {
                            getResinLog(download, logList, file1);
                        }
                    }
                }
            } else {
                String jstackLog = filesub.getAbsolutePath() + File.separator + "jstack-logs";
                File file1 = new File(jstackLog);
                File[] files2 = file1.listFiles();
                if (files2 != null) {
                    for (File file2 : files2) {
                        getJstackLog(download, logList, file2);
                    }
                }
            }
        }
    }

    /**
     * Runs two independent tests on the name, each adding the path when it passes, so one file can
     * be added twice. First, the first 14-digit run, read as yyyyMMddHHmmss, must lie strictly
     * between the first DTO's start and end times. Second, names containing jstat with an 8-digit
     * run are compared by day.
     */
    private void getJstackLog(List<String> download, List<CreateLogDTO> lastTime, File file2) {
        // 获取jstack属性文件当中的生成日期
        String regex = "\\d{14}";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(file2.getName());
        String timeString = null;
        if (matcher.find()) {
            timeString = matcher.group();
            // 将时间字符串按照指定的格式转换为Date对象
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date fileTime = null;
            try {
                fileTime = dateFormat.parse(timeString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date compareDate = null;
            try {
                compareDate = compareDateFormat.parse(lastTime.get(0).getStartDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat compareDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date compareDate2 = null;
            try {
                compareDate2 = compareDateFormat2.parse(lastTime.get(0).getEndDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Strict bounds: a file stamped exactly at the start or end time is not added.
            if (fileTime.after(compareDate) && fileTime.before(compareDate2)) {
                // 该文件需要
                download.add(file2.getPath());
            }
        }

        String regex2 = "\\d{8}";
        Pattern patternJstat = Pattern.compile(regex2);

        Matcher matcherJstat = patternJstat.matcher(file2.getName());
        String matcherJstattimeString = null;
        // find takes the first 8-digit run. In a name with a 14-digit stamp that is its yyyyMMdd
        // part, so such a jstat file can pass both tests.
        if (matcherJstat.find() && file2.getName().contains("jstat")) {
            matcherJstattimeString = matcherJstat.group();

            // 将时间字符串按照指定的格式转换为Date对象
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Date fileTime = null;
            try {
                fileTime = dateFormat.parse(matcherJstattimeString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Parsing yyyy-MM-dd HH:mm:ss text with a date-only pattern reads just the date and
            // ignores the rest, so both bounds become midnight. The inclusive compare therefore
            // accepts files dated from the start day through the end day: an end on day 12 at
            // 15:00 still admits a day 12 file.
            SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date compareDatestart = null;
            try {
                compareDatestart = compareDateFormat.parse(lastTime.get(0).getStartDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date compareDateend = null;
            try {
                compareDateend = compareDateFormat.parse(lastTime.get(0).getEndDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            assert fileTime != null;
            if (fileTime.compareTo(compareDatestart) >= 0 && fileTime.compareTo(compareDateend) <= 0) {
                // 该文件需要
                download.add(file2.getPath());
            }
        }
    }

    /**
     * Skips names containing .nfs. Names with a yyyy-MM-dd date need a creation time strictly
     * inside the window; the date in the name only selects this rule. Other names, such as
     * stdout.log, need an active span that overlaps the window: created at or before the end and
     * last modified at or after the start. So a file created 10 days ago and written an hour ago
     * matches a window covering the last two hours.
     */
    private void getResinLog(List<String> download, List<CreateLogDTO> lastTime, File file1) {
        if (file1.getName().contains(".nfs")) {
            return;
        }
        String regex = "(\\d{4}-\\d{2}-\\d{2})";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(file1.getName());
        String dateString = null;
        if (matcher.find()) {
            dateString = matcher.group(1);
            BasicFileAttributes attributes = null;
            try {
                attributes = Files.readAttributes(Paths.get(file1.getPath()), BasicFileAttributes.class);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Where the file system keeps no creation time, BasicFileAttributes.creationTime
            // returns an implementation default, typically the last-modified time or the epoch,
            // which changes which files pass.
            FileTime fileTime = attributes.creationTime();
            Date fileUpdateTime = new Date(fileTime.toMillis());
            SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date compareDate = null;
            try {
                compareDate = compareDateFormat.parse(lastTime.get(0).getStartDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat compareDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date compareDate2 = null;
            try {
                compareDate2 = compareDateFormat2.parse(lastTime.get(0).getEndDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (fileUpdateTime.after(compareDate) && fileUpdateTime.before(compareDate2)) {
                // 该文件需要
                download.add(file1.getPath());
            }
        } else {
            // 文件为stdout.log,stderror.log
            BasicFileAttributes attributes = null;
            try {
                attributes = Files.readAttributes(Paths.get(file1.getPath()), BasicFileAttributes.class);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            FileTime fileTime = attributes.creationTime();
            // 带有毫秒的时间戳
            long millis = fileTime.toMillis();
            Date fileCreationTime = new Date(millis);

            FileTime lastAccessTime = attributes.lastModifiedTime();
            // 带有毫秒的时间戳
            long lastAccessTimeMillis = lastAccessTime.toMillis();
            Date lastAccessTimeMillisUpdateTime = new Date(lastAccessTimeMillis);
            SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date compareDatestart = null;
            try {
                compareDatestart = compareDateFormat.parse(lastTime.get(0).getStartDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date compareDateend = null;
            try {
                compareDateend = compareDateFormat.parse(lastTime.get(0).getEndDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (fileCreationTime.compareTo(compareDateend) <= 0 && lastAccessTimeMillisUpdateTime.compareTo(compareDatestart) >= 0) {
                download.add(file1.getPath());
            }
        }
    }

    /**
     * Returns the text after the last underscore, or the whole name when there is none.
     */
    private static String extractDate(String str) {
        String[] parts = str.split("_");
        return parts[parts.length - 1]; // 获取最后一个部分作为日期字符串
    }

    /**
     * Lists every day from the start date to the end date inclusive as yyyy-MM-dd strings, using
     * only the first ten characters of each input: days 1 to 3 give three entries. An end before
     * the start still yields the start day alone.
     */
    private List<String> getTimeList(CreateLogDTO createLogDTO) {
        String startDateTimeStr = createLogDTO.getStartDate();
        String endDateTimeStr = createLogDTO.getEndDate();

// 将时间字符串转换为LocalDate对象
        LocalDate startDate = LocalDate.parse(startDateTimeStr.substring(0, 10), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        LocalDate endDate = LocalDate.parse(endDateTimeStr.substring(0, 10), DateTimeFormatter.ofPattern("yyyy-MM-dd"));

// 存储日期的列表
        List<LocalDate> dateList = new ArrayList<>();
        List<String> dateListStr = new ArrayList<>();
        dateList.add(startDate);
        LocalDate currentDate = startDate.plusDays(1);
        while (currentDate.isBefore(endDate) || currentDate.isEqual(endDate)) {
            dateList.add(currentDate);
            currentDate = currentDate.plusDays(1);
        }

// 输出间隔日期列表
        System.out.println("包含开始和结束日期的间隔日期列表:");
        for (LocalDate date : dateList) {
            dateListStr.add(date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        }
        return dateListStr;
    }

    /**
     * 压缩文件
     *
     * @param filePaths     文件全路径列表
     * @param outputZipFile 压缩后的ZIP文件路径
     * @param baseDir       压缩条目相对路径的基准目录
     */
    public static void compressFilesToZip(List<String> filePaths, String outputZipFile, String baseDir) {
        // Parent folders are created first. A file that fails to open or be added is printed and
        // skipped while the rest continue; any other failure is printed and ends the method. The
        // streams are closed only when the loop finishes without an outer exception.
        try {
            // 创建输出文件夹
            java.nio.file.Files.createDirectories(Paths.get(outputZipFile).getParent());

            // 创建 zip 输出流
            FileOutputStream fos = new FileOutputStream(outputZipFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);

            // 遍历文件路径列表
            for (String filePath : filePaths) {
                try {
                    // 获取相对于 baseDir 的子路径
                    String relativePath = Paths.get(baseDir).relativize(Paths.get(filePath)).toString();

                    // 创建压缩条目
                    File fileToZip = new File(filePath);
                    FileInputStream fis = new FileInputStream(fileToZip);
                    // A repeated entry name makes putNextEntry throw, which the per-file catch
                    // absorbs; createLog removes duplicate paths before calling.
                    ZipEntry zipEntry = new ZipEntry(relativePath);
                    zipOut.putNextEntry(zipEntry);

                    // 读取文件内容并写入压缩流
                    byte[] bytes = new byte[1024];
                    int length;
                    // read returns -1 at the end of the file; any non-negative count, including 0,
                    // is written and the loop goes on.
                    while ((length = fis.read(bytes)) >= 0) {
                        zipOut.write(bytes, 0, length);
                    }

                    // 关闭文件输入流
                    fis.close();

                    // 关闭当前压缩条目
                    zipOut.closeEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 关闭 zip 输出流和文件输出流
            zipOut.close();
            fos.close();

            System.out.println("Files compressed successfully into " + outputZipFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 从代理节点下载已收集的日志文件
     *
     * @param resmap 代理返回的结果，data 中包含 fileName
     * @param req
     * @param ip     代理节点IP
     * @return 是否下载成功
     */
    private boolean downlog(Map<String, Object> resmap, Map<String, Object> req, String ip) {
        // Asks the agent on ip to send back a collected file. The file name from the earlier agent
        // reply, action COLLECTLOAD and the plugin ID are posted to the agent's /robot endpoint,
        // on the port reported by MonitorAgentService. The body is saved under the download root
        // with the same name, and the result of postDownLoadSecurity is returned as is.
        MonitorAgentService service = new MonitorAgentService();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("fileName", ((Map<String, Object>) resmap.get("data")).get("fileName") + "");
        data.put("action", "COLLECTLOAD");
        data.put("pluginId", "e-monitor-robot-e10");
        Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
        String url = "http://" + ip + ":" + monitoragent.get("port") + "/robot";
        String filepath = monitorappdata + (data.get("fileName") + "");
        return HttpClient.postDownLoadSecurity(url, data, filepath, 1800000,
                60000, null);
    }

    /**
     * Paths containing * go to compressFuzzy. Other paths are added as one file or as a folder's
     * direct children; a missing path adds nothing.
     */
    private void compressbyType(String src, ZipOutputStream zos, String baseDir) {
        if (src.contains("*")) {
            // 存在*
            compressFuzzy(src, zos, baseDir);

        } else {

            File srcFile = new File(src);
            if (!srcFile.exists()) {
                return;
            }
            if (srcFile.isFile()) {
                compressFile(srcFile, zos, baseDir);
            } else if (srcFile.isDirectory()) {
                compressDir(srcFile, zos, baseDir);
            }
        }
    }

    // 匹配*在压缩
    private void compressFuzzy(String dir, ZipOutputStream zos, String baseDir) {
        // Splits at the last forward slash, not at File.separator. Every piece between asterisks
        // must occur in a file name, in any order: "/opt/logs/resin*.log" keeps names containing
        // both "resin" and ".log". split drops a trailing empty piece; a leading * yields an empty
        // piece, which every name contains.
        File file = new File(dir.substring(0, dir.lastIndexOf("/")));
        String filesname = dir.substring(dir.lastIndexOf("/") + 1);
        List<String> fS = Arrays.asList(filesname.split("\\*"));

        if (!file.exists()) {
            return;
        }
        // 路径存在
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            boolean flag = true;
            for (String s : fS) {
                if (!f.getName().contains(s)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                // Matches go under a folder named by the pattern text itself, such as baseDir
                // followed by "resin*.log" and a separator.
                compressFile(f, zos, baseDir + filesname + File.separator);
            }
        }
    }

    /*
     * 压缩文件夹
     */
    private void compressDir(File dir, ZipOutputStream zos, String baseDir) {
        // Adds only direct children. A subfolder reaches compressFile, where opening it with
        // RandomAccessFile throws; the swallowed exception leaves no entry for it.
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            compressFile(file, zos, baseDir + dir.getName() + File.separator);
        }
    }

    /**
     * compressFile appends the names of cut-down log files here, each after "、". Nothing in the
     * class clears it, so names pile up across calls on the singleton.
     */
    private StringBuilder messageStr = new StringBuilder("");

    // 初始化下载目录与创建日志线程池
    static {
        // Download root: web-app root, separator, download, separator. The thread pool comes from
        // a new annotation context for ThreadPoolTaskConfig. On failure the error is printed and
        // the pool stays null, while monitorappdata is already set.
        monitorappdata = String.format("%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "download",
                File.separator);
        try {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ThreadPoolTaskConfig.class);
            createLogThreadPool = (ThreadPoolTaskExecutor) context.getBean("createLog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 压缩文件
     */
    private void compressFile(File file, ZipOutputStream zos, String baseDir) {
        // Writes one file into the open zip as baseDir plus its name. A missing file adds nothing,
        // and any read error is dropped without a message.
        if (!file.exists()) {
            return;
        }
        try {
            RandomAccessFile fileRead = new RandomAccessFile(file, "r");

            long fileLength = fileRead.length();
            // 如果文件超1G则定位到最后1G
            if (file.getName().endsWith(".log") && fileLength > 1073741820) {
                // .log files longer than 1,073,741,820 bytes, four bytes under one GiB, keep only
                // their tail of that length: a 1,500,000,000-byte file starts reading at
                // 426,258,180. Other files are copied whole.
                messageStr.append("、").append(file.getName());
                fileRead.seek(fileLength - 1073741820);
            } else {
                fileRead.seek(0);
            }

            // The entry is not closed here; the next putNextEntry, or closing the stream, closes
            // it.
            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            zos.putNextEntry(entry);
            int hasRead = 0;
            byte[] buf = new byte[1024]; // 读取缓冲区
            while ((hasRead = fileRead.read(buf)) != -1) {
                zos.write(buf, 0, hasRead);
            }
            fileRead.close();
        } catch (Exception e) {

        }
    }

    /**
     * Keeps files in threadPath modified within the last num minutes: num 30 keeps those changed
     * in the past 1,800,000 ms.
     */
    private List<String> getTimeFile(File threadPath, int num) {
        List<String> list = new ArrayList<String>();
        File[] files = threadPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (System.currentTimeMillis()
                        - pathname.lastModified() > num * 1000 * 60L) {
                    return false;
                } else {
                    return true;
                }
            }
        });
        for (File f : files) {
            list.add(f.getPath());
        }
        return list;
    }

    /**
     * Keeps files whose last-modified time lies strictly between start and end, in epoch
     * milliseconds.
     */
    private List<String> getTimeFile(File threadPath, long start, long end) {
        List<String> list = new ArrayList<String>();
        File[] files = threadPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.lastModified() < end
                        && pathname.lastModified() > start) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        for (File f : files) {
            list.add(f.getPath());
        }
        return list;
    }

    /**
     * Lists the folder newest first by last-modified time. Arrays.sort uses only compare, so the
     * equals override has no effect on the order.
     */
    private File[] sortFile(File file) {
        File[] files = file.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }

        });
        return files;
    }
}
