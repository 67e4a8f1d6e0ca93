/*
 * Drives a platform-wide change of server IP addresses, and its rollback, through static state
 * shared by all callers. A change runs on a daemon worker: it checks each new IP on live network
 * interfaces, then snapshots tables, local files, every /etc/hosts and the agent nodes under one
 * timestamp. It then rewrites the database, local configs, nacos or config-center, /etc/hosts and
 * business files, and last notifies agent nodes. The running flag allows one change or rollback at
 * a time, abortRequested halts the worker between steps once the ten-minute wait lapses, and each
 * stage change is saved to a session file so status and rollback survive a restart.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.BaseConfigModifyService;
import weaver.monitor.rule.common.ui.systemMigration.entity.IpChangeDeployMode;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * IP 变更服务（changeip 模型）
 * <p>
 * 在变更前自动备份（本地 + 各代理节点），变更失败时可根据 timestamp 一键回退。
 * <p>
 * 部署模式：
 * <pre>
 * 单体单机    SINGLE_STANDALONE：本地变更
 * 单体多机    SINGLE_MULTI：主节点 + 代理节点(robot)执行
 * 微服务      MICRO：主节点 + 代理节点(robot) + nacos 配置
 * </pre>
 */
public class IpChangeService {

    /** 备份根目录：${E-Monitor}/package/changeIpFileBak */
    public static final String BAK_ROOT = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "changeIpFileBak" + File.separator;
    /** 日志文件：${E-Monitor}/package/logs/changeIp.log */
    private static final String IP_CHANGE_LOG_FILE = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "logs" + File.separator + "changeIp.log";
    /** IP 变更校验/回退标识文件（changeIpCheck.properties 存在才允许执行，回退仅在 rollback=true 时） */
    public static final String CHANGE_IP_CHECK_FILE = RuntimeUtil.getMonitorAppConf() + File.separator + "changeIpCheck.properties";

    /**
     * Default node tag for log lines; setNodeLabel and the two-argument logInfo fall back to it
     * whenever they are given a blank label.
     */
    private static final String NODE_MASTER = "主节点";
    /**
     * Read by writeLog at the moment each line is written, so steps that loop over machines call
     * setNodeLabel before logging to tag lines with the node they concern; the value is static and
     * is not reset after a loop ends.
     */
    private static volatile String currentNodeLabel = NODE_MASTER;

    /** 主节点（监控节点）machine_info id */
    private static final String MASTER_MACHINE_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";

    /** 需要处理配置文件的业务服务关键字 */
    private static final String[] BIZ_SERVER_KEYS = {
            "E10", "e10-", "weaver-secondev-service", "weaver-im",
            "weaver-intunifyauth-backserver", "gateway", "intunifyauth",
            "nginx", "rabbitmq", "nacos"};

    /** 运维平台需要修改/备份的数据库表：表名 → ip 字段 */
    private static final String[][] PLATFORM_DB_TABLES = {
            {"machine_info", "ip"},
            {"around_server", "ip"},
            {"monitoragent", "ip"},
            {"connection_db", "ip"}
    };

    /** 单个变更动作的超时时间：10 分钟 */
    private static final int OP_TIMEOUT_MINUTES = 10;
    /** nacos 就绪超时（毫秒） */
    private static final long NACOS_READY_TIMEOUT_MS = 90 * 1000L;

    /** 独立线程池：动作在此执行，接口线程 Future.get 限时等待 */
    private static final ExecutorService OP_EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactory() {
                // Cached pool: a new worker thread is created whenever none is idle, so a change
                // still running in the background after a timeout does not block a later
                // environment check.
                @Override
                public Thread newThread(Runnable r) {
                    // Every worker gets the same name, so worker threads cannot be told apart by
                    // name in thread dumps.
                    Thread t = new Thread(r, "ip-change-worker");
                    // Daemon threads do not keep the JVM alive, so shutting down the process does
                    // not wait for an unfinished change or rollback.
                    t.setDaemon(true);
                    return t;
                }
            });

    /** 中止标识：超时后，后台线程在各步骤检查点应停止 */
    private static volatile boolean abortRequested = false;

    /** 单例状态：进行中时拒绝并发执行 */
    private static volatile boolean running = false;

    /** 整个动作是否已经结束（含超时），用于状态接口返回 */
    private static volatile boolean finished = false;
    /**
     * Result of the last finished change; together with finished and message it is what getStatus
     * reports and what saveSession persists.
     */
    private static volatile boolean lastSuccess = false;
    /**
     * Human-readable stage name, updated only through setStage (which also persists it) except
     * when loadSessionIfNeeded restores it from disk.
     */
    private static volatile String stage = "空闲";
    /**
     * Final or failure text of the last action; doExecuteChangeIp clears it when a new change
     * session starts.
     */
    private static volatile String message = "";

    /** 当前变更会话信息 */
    private static volatile String timestamp;
    /**
     * Set by doCheckEnv, getSourceIps and doExecuteChangeIp (each may overwrite the others'
     * choice) and read by the backup, change and rollback steps to decide whether agent nodes and
     * nacos are involved.
     */
    private static volatile IpChangeDeployMode deployMode;
    /** 原 IP -> 新 IP 映射 */
    private static Map<String, String> ipChangeMap = new LinkedHashMap<>();
    /** 代理节点备份记录：机器IP -> 备份目录 */
    private static Map<String, String> backupRecord = new LinkedHashMap<>();
    /** 加密密码变更标志，默认 false */
    private static String diffPassword = "false";

    /**
     * Looked up once when the class initializes; every query, update and backup-table statement in
     * this class goes through this one instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Produces a 14-digit timestamp T that keys one whole session: backup directory BAK_ROOT/T,
     * backup tables such as machine_info_changeIpBakup_T, /etc/hosts.changeIpBak.T, the yml backup
     * suffix, and the bakId sent to agent nodes.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");

    // ------------------------------------------------------------------
    // 日志（写入 changeIp.log）
    // ------------------------------------------------------------------

    private static synchronized void logInfo(String content) {
        // Synchronized on the class, like the other log helpers, so lines from concurrent callers
        // are appended one at a time.
        writeLog("INFO", content);
    }

    /**
     * Logs without a stack trace; used for expected failures whose message already explains the
     * cause.
     */
    private static synchronized void logError(String content) {
        writeLog("ERROR", content);
    }

    /**
     * Renders the throwable's full stack trace into a string and appends it after a line
     * separator, so the trace lands in changeIp.log instead of standard error.
     */
    private static synchronized void logError(String content, Throwable e) {
        // StringWriter collects what printStackTrace would have printed, letting the trace be
        // written through the same writeLog path.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        writeLog("ERROR", content + System.lineSeparator() + sw.toString());
    }

    /**
     * Reopens the log file for every line, creating the parent directory on first use, and writes
     * one line in the form "### [yyyy-MM-dd HH:mm:ss.SSS] [LEVEL] [节点:label] content".
     */
    private static synchronized void writeLog(String level, String content) {
        PrintWriter pw = null;
        try {
            File logFile = new File(IP_CHANGE_LOG_FILE);
            File parentDir = logFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // Append mode keeps the lines of earlier sessions; the file is never truncated here.
            pw = new PrintWriter(new FileWriter(logFile, true));
            // A new formatter is built on each call instead of sharing one, since this method may
            // run on the caller's thread and the worker thread.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            String log = "### [" + time + "] [" + level + "] [节点:" + currentNodeLabel + "] " + content;
            pw.println(log);
            pw.flush();
        } catch (IOException e) {
            // A write failure is only printed to standard error and never propagates, so a broken
            // log file cannot make a change step fail.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file handle even when println or flush fails.
            if (pw != null) {
                pw.close();
            }
        }
    }

    private static void setNodeLabel(String label) {
        // A blank label, including null, falls back to the master label so log lines never carry
        // an empty node tag.
        currentNodeLabel = StringUtils.isBlank(label) ? NODE_MASTER : label;
    }

    /** 按指定节点标签记录一条日志 */
    public static void logInfo(String nodeLabel, String content) {
        // Saves the current label, tags one line with nodeLabel, then restores it, so code
        // elsewhere in the package can log on behalf of another node without disturbing the label
        // set by an ongoing step.
        String old = currentNodeLabel;
        currentNodeLabel = StringUtils.isBlank(nodeLabel) ? NODE_MASTER : nodeLabel;
        logInfo(content);
        // Restoring the previous label matters because setNodeLabel-driven loops rely on it
        // staying in place between their own log calls.
        currentNodeLabel = old;
    }

    /**
     * Every stage transition goes through here so the status shown by getStatus, both logs and the
     * session file stay in step; callers set finished, lastSuccess and message before calling it
     * so those values are saved too.
     */
    private static void setStage(String stageName) {
        // Written before saveSession runs so the persisted stage is always the new one.
        stage = stageName;
        SystemMigrationLogger.info("[IP变更] 阶段：" + stageName);
        logInfo("阶段：" + stageName);
        // Persisting on each stage change is what lets rollback find the session timestamp after a
        // monitor restart.
        saveSession();
    }

    // ------------------------------------------------------------------
    // 会话状态持久化/恢复（重启监控后仍能一键回退）
    // ------------------------------------------------------------------

    private static final String SESSION_FILE = BAK_ROOT + "currentSession.json";

    /**
     * Serializes the whole session (mode code, timestamp, stage, message, flags, mapping and
     * backup record) to one JSON file, overwriting it, so only the most recent session is kept;
     * failures are logged and swallowed.
     */
    private static synchronized void saveSession() {
        try {
            JSONObject obj = new JSONObject();
            // A null mode or timestamp is saved as an empty string so loadSessionIfNeeded reads a
            // string rather than a missing key.
            obj.put("deployMode", deployMode == null ? "" : deployMode.getCode());
            obj.put("timestamp", timestamp == null ? "" : timestamp);
            obj.put("stage", stage);
            obj.put("message", message);
            obj.put("finished", finished);
            obj.put("success", lastSuccess);
            obj.put("diffPassword", diffPassword);
            obj.put("ipChangeMap", ipChangeMap);
            obj.put("backupRecord", backupRecord);
            File file = new File(SESSION_FILE);
            // Creates the backup root when it is missing, since the session file may be saved
            // before any backup directory exists.
            FileUtil.mkdir(file.getParentFile());
            FileUtil.writeUtf8String(obj.toJSONString(), file);
        } catch (Exception e) {
            logError("保存变更会话状态失败", e);
        }
    }

    /**
     * Restores the session from disk only when memory holds no timestamp, which after startup
     * means the process restarted; once a session is live in memory the file is never read back
     * over it.
     */
    private static synchronized void loadSessionIfNeeded() {
        // An in-memory session always wins, so a stale file cannot override a change that is
        // running or just finished.
        if (StringUtils.isNotBlank(timestamp)) {
            return;
        }
        File file = new File(SESSION_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject obj = JSON.parseObject(FileUtil.readUtf8String(file));
            if (obj == null) {
                return;
            }
            // Keys missing from the file come back as null strings, so a damaged file can leave
            // stage or message null rather than failing.
            timestamp = obj.getString("timestamp");
            stage = obj.getString("stage");
            message = obj.getString("message");
            // getBooleanValue yields false for an absent key, so an old file without these flags
            // reads as unfinished and unsuccessful.
            finished = obj.getBooleanValue("finished");
            lastSuccess = obj.getBooleanValue("success");
            diffPassword = obj.getString("diffPassword");
            deployMode = IpChangeDeployMode.fromCode(obj.getString("deployMode"));
            // Fresh maps replace the static references instead of mutating the old ones, so a
            // caller holding the map from getIpChangeMap keeps its previous contents.
            ipChangeMap = new LinkedHashMap<>();
            JSONObject mapObj = obj.getJSONObject("ipChangeMap");
            if (mapObj != null) {
                // Every value is read back as a string, matching how saveSession wrote the maps as
                // JSON objects of string to string.
                for (String key : mapObj.keySet()) {
                    ipChangeMap.put(key, mapObj.getString(key));
                }
            }
            backupRecord = new LinkedHashMap<>();
            JSONObject bakObj = obj.getJSONObject("backupRecord");
            if (bakObj != null) {
                for (String key : bakObj.keySet()) {
                    backupRecord.put(key, bakObj.getString(key));
                }
            }
            logInfo("已从磁盘恢复上次 IP 变更会话，时间戳：" + timestamp + "，阶段：" + stage);
        } catch (Exception e) {
            logError("恢复变更会话状态失败", e);
        }
    }

    // ==================================================================
    // 1. 环境检测
    // ==================================================================

    private static void addError(List<String> errors, String msg) {
        // Collects the message for the step's combined result and logs it at once, so changeIp.log
        // shows each failure in the order it happened.
        errors.add(msg);
        logError(msg);
    }

    /**
     * 环境检测
     *
     * @param mode 用户选择的部署模式，null 则自动检测
     * @return success 或错误信息
     */
    public static String checkEnv(final IpChangeDeployMode mode) {
        // Runs the check on the worker pool with the quiet runner, which neither sets running nor
        // touches the status fields, so a check can run even while a change is in progress.
        return runWithTimeoutQuiet("环境检测", new Callable<String>() {
            @Override
            public String call() {
                return doCheckEnv(mode);
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure returns its message; "success" is returned
     * only after every applicable check passes, and unexpected exceptions become an error string
     * rather than propagating.
     */
    private static String doCheckEnv(IpChangeDeployMode mode) {
        try {
            // 首先判断是否存在变更校验文件
            File checkFile = new File(CHANGE_IP_CHECK_FILE);
            // Both conditions are needed: a directory with the same name as the check file must
            // not count as the file being present.
            if (!checkFile.exists() || !checkFile.isFile()) {
                String tip = "校验文件不存在，请参考手册进行创建：" + CHANGE_IP_CHECK_FILE;
                setNodeLabel(NODE_MASTER);
                logError(tip);
                return tip;
            }
            // Label reset to master because an earlier step may have left a node label in place.
            setNodeLabel(NODE_MASTER);
            logInfo("校验文件已存在：" + CHANGE_IP_CHECK_FILE);
            // 1. 确定部署模式
            IpChangeDeployMode deployMode = (mode != null) ? mode : IpChangeDeployMode.detect();
            if (!running) {
                IpChangeService.deployMode = deployMode;
            }
            logInfo("当前部署模式：" + deployMode.getCode() + "(" + deployMode.getDesc() + ")");
            // 1.1 自检 monitoragent：补齐缺失的代理记录（不阻断）
            String agentRepair = repairMonitorAgent();
            if (!"success".equals(agentRepair)) {
                logInfo("monitoragent 自检提示（不阻断）：" + agentRepair);
            }
            // Rejection happens after the mode is stored and monitoragent is repaired, so those
            // side effects remain on Windows too.
            if (SystemUtils.IS_OS_WINDOWS) {
                return "Windows 环境不支持IP变更";
            }
            // 2. 单体单机需满足单体单机变更条件
            if (deployMode == IpChangeDeployMode.SINGLE_STANDALONE) {
                // Only the standalone mode has this extra condition; the multi-machine modes are
                // judged by agent connectivity instead.
                boolean flag = EnvCheck.checkSingleStandMethod();
                if (!flag) {
                    return "当前环境不满足单体单机 IP 变更条件，请确认安装任务类型或参考变更手册";
                }
            }
            // 3. 多机/微服务需检测所有代理节点联通性
            if (deployMode == IpChangeDeployMode.SINGLE_MULTI || deployMode == IpChangeDeployMode.MICRO) {
                // Multi-machine and microservice modes need every agent node reachable, because
                // backup, change and rollback all call them over HTTP.
                String robotCheck = SingleMulityChangeIpService.checkRobotStatus();
                // A pass requires the returned text to contain "success"; a null result fails and
                // the message then shows "null".
                if (robotCheck == null || !robotCheck.contains("success")) {
                    return "代理节点联通性检测未通过：" + robotCheck;
                }
            }
            logInfo("环境检测通过");
            return "success";
        } catch (Exception e) {
            // Caught here so the quiet runner receives an ordinary result string instead of an
            // ExecutionException.
            logError("环境检测异常", e);
            return "环境检测异常：" + e.toString();
        }
    }

    // ==================================================================
    // 2. 获取旧 IP 列表
    // ==================================================================

    /**
     * 获取需要调整的原 IP 列表
     */
    public static Set<String> getSourceIps() {
        // Unlike checkEnv, the mode is always re-detected here, so a mode chosen earlier by the
        // user in checkEnv is overwritten in the shared field when no change or rollback is running.
        setNodeLabel(NODE_MASTER);
        IpChangeDeployMode deployMode = IpChangeDeployMode.detect();
        if (!running) {
            IpChangeService.deployMode = deployMode;
        }
        logInfo("开始扫描需要调整的原 IP，部署模式：" + deployMode.getDesc());
        // A LinkedHashSet keeps first-seen order across the three sources while dropping
        // duplicates, so an IP found in both files and the database is listed once.
        Set<String> ipSet = new LinkedHashSet<>();
        // 1. 配置文件中的 IP
        try {
            // Each source is wrapped separately; a failure in one is logged and the scan continues
            // with the others.
            Set<String> scanned = SingleStandAloneChangeIpService.getSourceIpByConfig();
            if (scanned != null) {
                ipSet.addAll(scanned);
            }
        } catch (Exception e) {
            logError("扫描配置文件中的 IP 异常", e);
        }
        // 2. 微服务需额外扫描 nacos 配置
        if (deployMode == IpChangeDeployMode.MICRO) {
            try {
                Set<String> nacosIps = NacosIpChangeService.scanIpsFromNacos();
                if (nacosIps != null && !nacosIps.isEmpty()) {
                    ipSet.addAll(nacosIps);
                    logInfo("从 nacos 配置中扫描到 IP：" + nacosIps);
                }
            } catch (Exception e) {
                logError("扫描 nacos 配置中的 IP 异常", e);
            }
        }
        // 3. 补充数据库已纳管的机器 IP
        try {
            // Only machines with enable = '1' contribute; IPs are trimmed so a padded database
            // value still matches the same IP from the files.
            List<Map<String, Object>> rows = jdbcTemplate.queryForList("select ip from machine_info where enable = '1'");
            for (Map<String, Object> row : rows) {
                Object ip = row.get("ip");
                if (ip != null) {
                    ipSet.add(ip.toString().trim());
                }
            }
        } catch (Exception e) {
            // Logged as info rather than error because the other two sources still give a usable
            // result.
            logInfo("补充数据库 IP 时异常（不影响主流程）：" + e.toString());
        }
        // 过滤非法与回环
        ipSet.remove("127.0.0.1");
        ipSet.remove("0.0.0.0");
        // An explicit iterator is used so entries can be removed while walking the set; blank
        // strings and anything IPUtil.isIp rejects are dropped.
        Iterator<String> it = ipSet.iterator();
        while (it.hasNext()) {
            String ip = it.next();
            if (StringUtils.isBlank(ip) || !IPUtil.isIp(ip, false)) {
                it.remove();
            }
        }
        logInfo("扫描到需要调整的原 IP：" + ipSet);
        return ipSet;
    }

    /**
     * 同包可访问的简单查询
     */
    static List<Map<String, Object>> queryForList(String sql, Object... args) {
        // Package-visible pass-through so other services in this package reuse the same
        // JdbcTemplate; positional ? parameters are bound from args.
        return jdbcTemplate.queryForList(sql, args);
    }

    // ==================================================================
    // 新 IP 在对应服务器上的校验（变更前拦截）
    // ------------------------------------------------------------------
    //   - 新 IP 在服务器网卡上 -> 通过
    //   - 新 IP 不在服务器网卡上 -> 终止
    //   - 旧 IP 不是平台纳管的服务器 -> 跳过网卡校验，提示自行确认新 IP 是否正确，不阻断
    //   - 无法访问服务器 -> 校验不了，不阻断，只打提示
    // ==================================================================

    /**
     * 校验新 IP 是否已在对应服务器的网卡上；
     * 旧 IP 不是纳管服务器或无法连接服务器时不阻断，只打提示
     *
     * @param map 原 IP -> 新 IP 的映射
     * @return null 校验通过；非 null 为错误信息（用于前端提示与终止）
     */
    private static String validateTargetIps(Map<String, String> map) {
        // Null means pass, any other value is the joined error text; an empty mapping passes
        // immediately without touching any server.
        if (map == null || map.isEmpty()) {
            return null;
        }
        // Label reset so the NIC lines below are tagged with the master node, not with whatever
        // node a previous step set.
        setNodeLabel(NODE_MASTER);
        // 1. 查询服务器列表（仅用于把 IP 映射到纳管的服务器）
        List<MachineInfo> machines = new ArrayList<>();
        try {
            // Loads all machines, not only enabled ones, so an old IP is still recognised as
            // managed even when its machine is disabled.
            List<MachineInfo> all = MachineInfoManager.getInstance().getAllMachinInfo();
            if (all != null) {
                machines.addAll(all);
            }
        } catch (Exception e) {
            logError("读取服务器列表异常", e);
        }
        // IPs are trimmed before use as keys; when two machines share an IP the later one in the
        // list wins.
        Map<String, MachineInfo> ipToMachine = new LinkedHashMap<>();
        for (MachineInfo m : machines) {
            if (m != null && StringUtils.isNotBlank(m.getIp())) {
                ipToMachine.put(m.getIp().trim(), m);
            }
        }
        // 2. 只为「旧 IP 是平台纳管服务器 IP」的机器采集网卡 IP
        Set<String> needMachineIds = new LinkedHashSet<>();
        // First pass only gathers machine ids whose old IP is managed, so NIC data is collected
        // once per machine and unmanaged IPs never trigger a remote connection.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String oldIp = entry.getKey() == null ? "" : entry.getKey().trim();
            String newIp = entry.getValue() == null ? "" : entry.getValue().trim();
            // Rows with a blank new IP take no part in validation, mirroring doExecuteChangeIp
            // which drops such rows.
            if (StringUtils.isBlank(newIp)) {
                continue;
            }
            MachineInfo owner = ipToMachine.get(oldIp);
            if (owner != null) {
                needMachineIds.add(owner.getId());
            }
        }
        // machineId to live NIC IPs; an empty set marks a machine that could not be reached by any
        // route.
        Map<String, Set<String>> machineIps = new LinkedHashMap<>();
        for (MachineInfo m : machines) {
            if (m == null || StringUtils.isBlank(m.getId()) || !needMachineIds.contains(m.getId())) {
                continue;
            }
            String oldIp = m.getIp() == null ? "" : m.getIp().trim();
            // The machine's own trimmed IP is used to look up its new IP so collectHostIps can
            // also try connecting through the new address.
            Set<String> live = collectHostIps(m, oldIp, map.get(oldIp));
            machineIps.put(m.getId(), live);
            if (live.isEmpty()) {
                logInfo("未能连接服务器 " + describeMachine(m) + "，跳过该机的网卡 IP 采集");
            } else {
                logInfo("服务器 " + describeMachine(m) + " 网卡上的 IP：" + live);
            }
        }
        // 3. 逐条校验
        List<String> errors = new ArrayList<>();
        // Second pass applies the rules per row: unmanaged old IP and unreachable machine only
        // produce a hint, while a reachable machine without the new IP is an error.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String oldIp = entry.getKey() == null ? "" : entry.getKey().trim();
            String newIp = entry.getValue() == null ? "" : entry.getValue().trim();
            if (StringUtils.isBlank(newIp)) {
                continue;
            }
            MachineInfo owner = ipToMachine.get(oldIp);
            if (owner == null) {
                // 旧 IP 不是平台纳管的服务器 IP：跳过网卡校验，提示自行确认
                logInfo("提示：旧 IP " + oldIp + " 不是平台纳管的服务器，跳过网卡校验，请自行确认新 IP "
                        + newIp + " 是否正确");
                continue;
            }
            Set<String> live = machineIps.get(owner.getId());
            // Treating an unreachable machine as non-blocking lets a change proceed when the
            // server has already moved to an address the monitor cannot yet reach.
            if (live == null || live.isEmpty()) {
                // 无法连接服务器：不阻断，只打提示
                logInfo("未能连接服务器 " + describeMachine(owner) + "，无法校验新 IP " + newIp
                        + "（旧 IP、新 IP 均不可达）");
                continue;
            }
            // Exact string match against the collected set; for example, a new IP B passes only if
            // B is one of the IPv4 addresses the shell command printed on that machine.
            if (!live.contains(newIp)) {
                errors.add("新 IP " + newIp + " 不在服务器 " + describeMachine(owner)
                        + " 的网卡上（该机当前网卡 IP：" + live + "），请确认服务器 IP 是否已修改完毕");
            }
        }
        if (!errors.isEmpty()) {
            // All failing rows are reported together, joined by a full-width semicolon, so the
            // user sees every wrong entry in one message.
            String msg = String.join("；", errors);
            logError("新 IP 校验未通过：" + msg);
            return msg;
        }
        logInfo("新 IP 校验通过：均已在对应服务器的网卡上查到");
        return null;
    }

    /**
     * 采集某台服务器上的网卡 IP 集合（用于校验新 IP 是否已配置）
     */
    private static Set<String> collectHostIps(MachineInfo machine, String oldIp, String newIp) {
        // Tries routes in order and stops at the first one that yields any IP: a local shell when
        // the machine is the master monitor, a remote shell by machineId, then by old IP, and
        // finally by new IP; every route runs CMD_LIST_LOCAL_IPS.
        Set<String> result = new LinkedHashSet<>();
        // 1) 本机且为主监控：用本地命令采集
        try {
            // A local command is used only for the master monitor; if it prints nothing, the
            // remote routes are still tried.
            if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
                result.addAll(parseIpLines(XcShellUtils.doLinuxShellLocal_Root(CMD_LIST_LOCAL_IPS)));
                if (!result.isEmpty()) {
                    return result;
                }
            }
        } catch (Exception e) {
            // Logged as info because the remote routes may still succeed.
            logInfo("采集本机网卡 IP 失败：" + e.toString());
        }
        // 2) 通过 machineId 远程连接
        result.addAll(parseIpLines(safeRunRemoteById(machine.getId())));
        // The old-IP route is tried only when the machineId route returned nothing; remote
        // failures come back as empty strings, never exceptions.
        if (!result.isEmpty()) {
            return result;
        }
        // 3) 通过旧 IP 远程连接
        if (StringUtils.isNotBlank(oldIp)) {
            result.addAll(parseIpLines(safeRunRemoteByIp(oldIp)));
        }
        // 4) 通过新 IP 远程连接（老 IP 不通但新 IP 已生效时）
        if (result.isEmpty() && StringUtils.isNotBlank(newIp)) {
            result.addAll(parseIpLines(safeRunRemoteByIp(newIp)));
        }
        return result;
    }

    /**
     * Converts any failure into an empty string, which parseIpLines turns into an empty set, so a
     * failed route simply falls through to the next one.
     */
    private static String safeRunRemoteById(String machineId) {
        try {
            return XcShellUtils.doLinuxShellRemoteWithMachineId_Root(machineId, CMD_LIST_LOCAL_IPS);
        } catch (Exception e) {
            logInfo("连接服务器（machineId=" + machineId + "）失败：" + e.toString());
            return "";
        }
    }

    /**
     * Same contract as safeRunRemoveById's sibling: never throws, returns "" on failure so the
     * caller can try another address.
     */
    private static String safeRunRemoteByIp(String ip) {
        try {
            return XcShellUtils.doLinuxShellRemote_Root(ip, CMD_LIST_LOCAL_IPS);
        } catch (Exception e) {
            logInfo("连接服务器 " + ip + " 失败：" + e.toString());
            return "";
        }
    }

    /**
     * Returns the set of valid IPs taken from the last whitespace-separated token of each
     * non-blank line; blank or null output gives an empty set.
     */
    private static Set<String> parseIpLines(String out) {
        Set<String> set = new LinkedHashSet<>();
        if (StringUtils.isBlank(out)) {
            return set;
        }
        // Accepts both \n and \r\n line endings.
        for (String line : out.split("\\r?\\n")) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            String[] parts = line.trim().split("\\s+");
            // Taking the last token means a line like "inet X" still yields X, while the usual
            // one-address-per-line output yields the line itself; a token that is not a valid IP
            // is dropped.
            String ip = parts[parts.length - 1].trim();
            if (IPUtil.isIp(ip, false)) {
                set.add(ip);
            }
        }
        return set;
    }

    /**
     * Formats "name(ip)", using the machine id in place of a blank name, for log and error
     * messages.
     */
    private static String describeMachine(MachineInfo m) {
        if (m == null) {
            return "未知服务器";
        }
        String name = StringUtils.isBlank(m.getMachineName()) ? m.getId() : m.getMachineName();
        return name + "(" + m.getIp() + ")";
    }

    /** 获取采集网卡 IP 的命令：有 ip 命令用 ip，否则用 ifconfig */
    private static final String CMD_LIST_LOCAL_IPS =
            "export LC_ALL=C; "
                    + "if command -v ip >/dev/null 2>&1; then "
                    + "ip -4 -o addr show 2>/dev/null | awk '{print $4}' | cut -d/ -f1; "
                    + "else "
                    + "ifconfig -a 2>/dev/null | awk '/inet /{print $2}' | sed 's/addr://'; "
                    + "fi";

    // ==================================================================
    // 3. 执行变更（异步线程实现，超时自动中止）
    // ==================================================================

    /**
     * 执行 IP 变更（diffPassword 默认 false）
     *
     * @param map  原 IP -> 新 IP 映射
     * @param mode 部署模式
     * @return success 或错误信息
     */
    public static String executeChangeIp(Map<String, String> map, IpChangeDeployMode mode) {
        // Delegates with the password flag fixed to "false".
        return executeChangeIp(map, mode, "false");
    }

    /**
     * 执行 IP 变更
     *
     * @param map              原 IP -> 新 IP 映射
     * @param mode             部署模式
     * @param diffPasswordFlag 加密密码变更标志，为空时按 false 处理
     * @return success 或错误信息
     */
    public static String executeChangeIp(final Map<String, String> map, final IpChangeDeployMode mode,
                                         final String diffPasswordFlag) {
        // The check and the set of running happen under the class lock, so two simultaneous
        // requests cannot both start; rollback takes the same lock, so a change and a rollback
        // also exclude each other.
        synchronized (IpChangeService.class) {
            if (running) {
                return "已有一个 IP 变更任务正在执行中，请等待其结束或先做回退";
            }
            running = true;
            // Cleared for the new session; a timeout in the previous session would otherwise make
            // every checkpoint abort immediately.
            abortRequested = false;
        }
        // The caller waits at most ten minutes; running stays true until the worker's finally
        // block clears it, even if the wait times out first.
        return runWithTimeout("IP 变更", new Callable<String>() {
            @Override
            public String call() {
                return doExecuteChangeIp(map, mode, diffPasswordFlag);
            }
        });
    }

    /**
     * Runs the whole change on the worker thread. Errors from steps after the backup are collected
     * and the remaining steps still run; the backup, validation and abort checkpoints are the
     * points that end the run early.
     */
    private static String doExecuteChangeIp(Map<String, String> map, IpChangeDeployMode mode,
                                            String diffPasswordFlag) {
        // Reset before any check so getStatus does not report the previous session as finished
        // while this one is starting.
        finished = false;
        lastSuccess = false;
        List<String> errors = new ArrayList<>();
        try {
            // Early rejections from here to the check-file test return before any session field
            // changes, so the previous session's timestamp stays available for rollback.
            if (map == null || map.isEmpty()) {
                return "未获取到 IP 变更映射关系";
            }
            // 已从前端收到 IP 修改列表，再次验证是否存在校验文件
            if (!new File(CHANGE_IP_CHECK_FILE).isFile()) {
                String tip = "校验文件不存在，请参考手册进行创建：" + CHANGE_IP_CHECK_FILE;
                setNodeLabel(NODE_MASTER);
                logError(tip);
                return tip;
            }
            // 过滤空映射
            Map<String, String> effectiveMap = new LinkedHashMap<>();
            // Keys and values are trimmed; a row is kept only when both sides are non-blank. For
            // example {A -> "", C -> D} keeps only C -> D.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String src = entry.getKey() == null ? "" : entry.getKey().trim();
                String dst = entry.getValue() == null ? "" : entry.getValue().trim();
                if (!StringUtils.isBlank(src) && !StringUtils.isBlank(dst)) {
                    // IP 会拼入 shell 命令，只接受合法 IP
                    if (!IPUtil.isIp(src, false) || !IPUtil.isIp(dst, false)) {
                        return "IP 格式不正确：" + src + " -> " + dst;
                    }
                    effectiveMap.put(src, dst);
                }
            }
            // Reached when every row had a blank side, which means there is nothing to change.
            if (effectiveMap.isEmpty()) {
                return "没有需要变更的 IP（所有行的新 IP 都为空）";
            }
            // Session fields are assigned only after the request is fully validated; from here on
            // the previous session is replaced, including its timestamp.
            ipChangeMap = effectiveMap;
            // A blank flag is stored as "false"; the value is forwarded only to agent nodes in the
            // change stage.
            diffPassword = StringUtils.isBlank(diffPasswordFlag) ? "false" : diffPasswordFlag;
            deployMode = (mode != null) ? mode : IpChangeDeployMode.detect();
            // The new timestamp keys every backup made below, and it is the timestamp that
            // rollback will use.
            timestamp = SDF.format(new Date());
            // A new map, so backup directories reported for the previous session are dropped.
            backupRecord = new LinkedHashMap<>();
            message = "";
            setNodeLabel(NODE_MASTER);
            logInfo("========== IP 变更开始，模式：" + deployMode.getDesc() + "，映射：" + ipChangeMap + "，时间戳：" + timestamp + " ==========");

            // 0. 变更前校验：新 IP 必须在对应机器的网卡上
            setStage("校验新 IP");
            String ipCheckRes = validateTargetIps(ipChangeMap);
            if (ipCheckRes != null) {
                // 校验失败：尚未做任何修改，直接终止
                finished = true;
                lastSuccess = false;
                message = "新 IP 校验未通过，已中止变更（未做任何修改）：" + ipCheckRes;
                setStage("校验未通过");
                logError(message);
                return message;
            }

            // 1. 全部备份（本地 + 代理节点），失败终止
            setStage("备份");
            // Any backup failure stops the change, because without a complete snapshot rollback
            // could not restore the environment.
            String bakRes = backupAll();
            if (!"success".equals(bakRes)) {
                finished = true;
                lastSuccess = false;
                message = "备份失败，已中止变更：" + bakRes;
                setStage("备份失败");
                logError(message);
                return message;
            }
            String abortMsg;
            // Checkpoint: abortRequested is only set by runWithTimeout on timeout, and it is read
            // between steps, so a step already running always finishes.
            if ((abortMsg = abortCheck()) != null) {
                return abortMsg;
            }

            // 2. 运维平台数据库数据修改
            setStage("修改运维平台数据");
            // Database errors are recorded but do not stop later steps, so the file and host
            // changes still go ahead.
            String dbRes = updatePlatformDb();
            if (!"success".equals(dbRes)) {
                errors.add("修改运维平台数据库失败：" + dbRes);
            }
            if ((abortMsg = abortCheck()) != null) {
                return abortMsg;
            }

            // 3. 主节点自身配置修改（connection_hosts）
            setStage("修改主节点配置");
            // Followed directly by the elasticsearch step with no checkpoint in between, so both
            // run once the database step has passed its checkpoint.
            String masterRes = updateMasterNodeConfigs();
            if (!"success".equals(masterRes)) {
                errors.add("修改主节点配置失败：" + masterRes);
            }
            // 3.5 修改 elasticsearch 安装包目录下的 config/my_elasticsearch.yml
            setStage("修改 elasticsearch 配置");
            // Errors are recorded like the other steps; a node without elasticsearch or without
            // the yml file counts as success.
            String esRes = updateElasticsearchConfig();
            if (!"success".equals(esRes)) {
                errors.add("修改 elasticsearch 配置失败：" + esRes);
            }
            if ((abortMsg = abortCheck()) != null) {
                return abortMsg;
            }

            // 4. 配置中心修改（微服务：重载 nginx -> nacos 配置修改）
            setStage("修改配置中心");
            String ccRes;
            // In microservice mode nginx is rewritten and reloaded first, since nacos is reached
            // through nginx and must already point at the new addresses.
            if (deployMode == IpChangeDeployMode.MICRO) {
                // 4.1 先重载 nginx（nacos 接口走 nginx 代理）
                setStage("重载 nginx（nacos 代理）");
                String ngxRes = prepareNginxForNacos();
                // An nginx failure is logged only; the nacos step is still attempted and reports
                // its own result.
                if (!"success".equals(ngxRes)) {
                    // nginx 重载失败可能影响 nacos 配置读取，但仍尝试改 nacos，仅记录
                    logError("nginx 重载失败（可能影响 nacos 配置读取）：" + ngxRes);
                }
                // 4.2 修改 nacos 配置
                setStage("修改配置中心");
                // The session timestamp is passed so rollbackNacosIp can later restore with the
                // same key.
                ccRes = NacosIpChangeService.changeNacosIp(ipChangeMap, timestamp);
            } else {
                // Other modes rewrite config-center directories and nginx conf.d of services on
                // the master's own machine.
                ccRes = updateConfigCenter();
            }
            if (!"success".equals(ccRes)) {
                errors.add("修改配置中心失败：" + ccRes);
            }
            if ((abortMsg = abortCheck()) != null) {
                return abortMsg;
            }

            // 5. 修改 /etc/hosts
            setStage("修改 /etc/hosts");
            // Edits /etc/hosts on every enabled machine, the master included.
            String hostsRes = updateEtcHosts();
            if (!"success".equals(hostsRes)) {
                errors.add("修改 /etc/hosts 失败：" + hostsRes);
            }
            if ((abortMsg = abortCheck()) != null) {
                return abortMsg;
            }

            // 6. 修改业务服务配置文件
            setStage("修改业务服务配置");
            // Rewrites regist.sh, weaver-im files and middleware configs of matching services on
            // the master's machine only.
            String bizRes = updateBusinessConfigs();
            if (!"success".equals(bizRes)) {
                errors.add("修改业务服务配置失败：" + bizRes);
            }
            if ((abortMsg = abortCheck()) != null) {
                return abortMsg;
            }

            // 7. 通知代理节点执行（多机/微服务）
            if (deployMode == IpChangeDeployMode.SINGLE_MULTI || deployMode == IpChangeDeployMode.MICRO) {
                setStage("通知代理节点");
                String robotRes = notifyRobotsChange();
                if (!"success".equals(robotRes)) {
                    errors.add("代理节点执行失败：" + robotRes);
                }
            }

            // The last step has no checkpoint after it, so a timeout during agent notification is
            // reported here instead of the collected errors.
            if (abortRequested) {
                return abortCheck();
            }
            // Any collected error marks the session failed with all messages listed line by line,
            // even though the other steps were applied.
            if (!errors.isEmpty()) {
                finished = true;
                lastSuccess = false;
                message = "IP 变更过程中出现以下问题：" + System.lineSeparator() + String.join(System.lineSeparator(), errors);
                setStage("变更失败");
                logError(message);
                return message;
            }
            // All three status fields are set before setStage so the saved session records the
            // success.
            finished = true;
            lastSuccess = true;
            message = "变更完成";
            setStage("变更完成");
            logInfo("========== IP 变更完成 ==========");
            return "success";
        } catch (Exception e) {
            // An unexpected exception marks the session finished and failed; the backups already
            // made remain usable for rollback.
            finished = true;
            lastSuccess = false;
            message = "IP 变更异常：" + e.toString();
            setStage("变更异常");
            logError("IP 变更异常", e);
            return message;
        } finally {
            // Clears running on every exit from the worker, including early returns and
            // exceptions, which is what allows the next change or rollback.
            running = false;
        }
    }

    /**
     * 在独立线程池中运行变更动作并等待，超时返回失败信息并请求中止后续步骤
     */
    private static String runWithTimeout(String actionName, Callable<String> task) {
        // Waits up to OP_TIMEOUT_MINUTES (10) for the worker. A timeout does not cancel the task:
        // it marks the session failed and sets abortRequested so the worker stops at its next
        // checkpoint, while running stays true until the worker ends.
        Future<String> future = OP_EXECUTOR.submit(task);
        try {
            return future.get(OP_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            // Raised only here; abortCheck reads it between steps and the next change or rollback
            // clears it under the class lock.
            abortRequested = true;
            finished = true;
            lastSuccess = false;
            String msg = actionName + "超时：超过 " + OP_TIMEOUT_MINUTES
                    + " 分钟未完成，已返回失败。后台任务会在当前步骤结束后停止，已执行的部分可查看 changeIp.log，必要时请执行一键回退。";
            message = msg;
            // The stage is saved as a timeout so getStatus shows the session ended even though the
            // worker may still be running.
            setStage("超时");
            logError(msg);
            return msg;
        } catch (Exception e) {
            // Reached when the wait is interrupted or the task threw; running is cleared here so
            // later requests are not refused.
            finished = true;
            lastSuccess = false;
            String msg = actionName + "执行异常：" + e.toString();
            message = msg;
            setStage("异常");
            logError(msg, e);
            running = false;
            return msg;
        }
    }

    /**
     * 在独立线程池中运行环境检测（无需备份/长耗时动作），超时返回失败
     */
    private static String runWithTimeoutQuiet(String actionName, Callable<String> task) {
        // Same ten-minute wait as runWithTimeout but with no effect on running, abortRequested or
        // the status fields; used for the environment check, whose failure only needs a message.
        Future<String> future = OP_EXECUTOR.submit(task);
        try {
            return future.get(OP_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            String msg = actionName + "超时：超过 " + OP_TIMEOUT_MINUTES
                    + " 分钟未完成，已返回失败，请稍后重试或查看 changeIp.log";
            logError(msg);
            return msg;
        } catch (Exception e) {
            String msg = actionName + "执行异常：" + e.toString();
            logError(msg);
            return msg;
        }
    }

    /** 步骤检查点：若已请求中止则返回中止信息并终止后续步骤 */
    private static String abortCheck() {
        // Null means carry on; any other value is the text the worker returns immediately, having
        // marked the session finished and failed.
        if (!abortRequested) {
            return null;
        }
        finished = true;
        lastSuccess = false;
        String msg = "操作已超时（超过 " + OP_TIMEOUT_MINUTES + " 分钟），已中止后续步骤。"
                + "已执行的部分可通过一键回退还原，详细进度见 changeIp.log。";
        message = msg;
        setStage("超时中止");
        logError(msg);
        return msg;
    }

    // ==================================================================
    // 4. 一键回退
    // ==================================================================

    /**
     * 一键回退（需在 changeIpCheck.properties 中 rollback=true 才允许执行，否则首先报错）
     *
     * @return success 或错误信息
     */
    public static String rollback() {
        // The rollback flag is checked before the lock and before the session is loaded, so a
        // disabled rollback never touches state.
        String rollbackFlag = readRollbackFlag();
        if (!"true".equalsIgnoreCase(rollbackFlag)) {
            String tip = "未检测到存在回退标识，暂禁回退（请在 " + CHANGE_IP_CHECK_FILE + " 中配置 rollback=true）";
            setNodeLabel(NODE_MASTER);
            logError(tip);
            return tip;
        }
        // Same lock as executeChangeIp, so a rollback cannot start while a change or another
        // rollback is running.
        synchronized (IpChangeService.class) {
            if (running) {
                return "变更正在执行中，请等待结束后再回退";
            }
            // Restores the last session from disk after a restart, which supplies the timestamp
            // and mode the rollback needs.
            loadSessionIfNeeded();
            // Without a timestamp there are no backup names to restore from.
            if (StringUtils.isBlank(timestamp)) {
                return "没有可回退的变更记录（未执行过 IP 变更）";
            }
            running = true;
            abortRequested = false;
        }
        // Runs on the worker with the same ten-minute wait and abort handling as a change; the
        // worker clears running in its finally block.
        return runWithTimeout("一键回退", new Callable<String>() {
            @Override
            public String call() {
                return doRollback();
            }
        });
    }

    /** 读取校验文件中的 rollback 标识（true 才允许回退；不存在/读取失败一律当作未开启） */
    private static String readRollbackFlag() {
        // Returns the trimmed rollback property, or "" when the file is missing, unreadable or has
        // no such key; callers compare case-insensitively with "true".
        try {
            File file = new File(CHANGE_IP_CHECK_FILE);
            if (!file.isFile()) {
                return "";
            }
            Properties properties = PropUtil.getProperties(file);
            if (properties == null) {
                return "";
            }
            return StringUtils.trimToEmpty(properties.getProperty("rollback"));
        } catch (Exception e) {
            logError("读取回退标识失败：" + e.toString());
            return "";
        }
    }

    /**
     * Restores in reverse dependency order: agent nodes first, then local files, nacos,
     * elasticsearch, /etc/hosts and finally the database tables. Each part runs even if an earlier
     * one failed, and all failures are joined into one message.
     */
    private static String doRollback() {
        List<String> errors = new ArrayList<>();
        try {
            setNodeLabel(NODE_MASTER);
            logInfo("========== 开始一键回退，时间戳：" + timestamp + " ==========");
            setStage("回退中");
            // 1. 通知代理节点回退
            if (deployMode == IpChangeDeployMode.SINGLE_MULTI || deployMode == IpChangeDeployMode.MICRO) {
                String robotRes = notifyRobotsRollback();
                if (!"success".equals(robotRes)) {
                    errors.add("代理节点回退失败：" + robotRes);
                }
            }
            // 2. 主节点本地文件还原
            String fileRes = rollbackLocalFiles();
            if (!"success".equals(fileRes)) {
                errors.add("主节点文件回退失败：" + fileRes);
            }
            // 3. nacos 配置回退
            if (deployMode == IpChangeDeployMode.MICRO) {
                String nacosRes = NacosIpChangeService.rollbackNacosIp(timestamp);
                if (!"success".equals(nacosRes)) {
                    errors.add("nacos 配置回退失败：" + nacosRes);
                }
            }
            // 4. elasticsearch yml 配置还原
            String esRes = rollbackElasticsearchConfig();
            if (!"success".equals(esRes)) {
                errors.add("elasticsearch 配置回退失败：" + esRes);
            }
            // 5. /etc/hosts 还原
            String hostsRes = rollbackEtcHosts();
            if (!"success".equals(hostsRes)) {
                errors.add("/etc/hosts 回退失败：" + hostsRes);
            }
            // 6. 运维平台数据库表还原
            String dbRes = rollbackPlatformDb();
            if (!"success".equals(dbRes)) {
                errors.add("运维平台数据库回退失败：" + dbRes);
            }
            if (!errors.isEmpty()) {
                finished = true;
                lastSuccess = false;
                message = "回退过程中出现以下问题：" + System.lineSeparator() + String.join(System.lineSeparator(), errors);
                setStage("回退失败");
                logError(message);
                return message;
            }
            finished = true;
            lastSuccess = true;
            message = "回退完成";
            setStage("回退完成");
            logInfo("========== 一键回退完成 ==========");
            return "success";
        } catch (Exception e) {
            finished = true;
            lastSuccess = false;
            message = "回退异常：" + e.toString();
            setStage("回退异常");
            logError("回退异常", e);
            return message;
        } finally {
            // Cleared on every exit so another rollback or change may start.
            running = false;
        }
    }

    // ==================================================================
    // 5. 进度查询
    // ==================================================================

    public static JSONObject getStatus() {
        // Loads the session from disk first so status survives a restart, then builds a snapshot
        // for the UI; rollbackEnabled re-reads the check file on every call.
        loadSessionIfNeeded();
        JSONObject statusObj = new JSONObject();
        statusObj.put("deployMode", deployMode != null ? deployMode.getCode() : "");
        statusObj.put("deployModeDesc", deployMode != null ? deployMode.getDesc() : "");
        statusObj.put("timestamp", timestamp == null ? "" : timestamp);
        statusObj.put("stage", stage);
        statusObj.put("message", message);
        statusObj.put("running", running);
        statusObj.put("finished", finished);
        statusObj.put("success", lastSuccess);
        statusObj.put("diffPassword", diffPassword);
        statusObj.put("rollbackEnabled", "true".equalsIgnoreCase(readRollbackFlag()));
        // 备份记录
        JSONObject bakObj = new JSONObject();
        // Copies the backup record into a new JSON object, so the response reflects its contents
        // at this moment.
        bakObj.putAll(backupRecord);
        statusObj.put("backupRecord", bakObj);
        // Blank when no session exists; otherwise BAK_ROOT followed by the timestamp, without a
        // trailing separator.
        statusObj.put("bakRoot", StringUtils.isBlank(timestamp) ? "" : BAK_ROOT + timestamp);
        return statusObj;
    }

    public static Map<String, String> getIpChangeMap() {
        // Returns the live static map, not a copy, so changes made by a caller affect the session.
        return ipChangeMap;
    }

    public static IpChangeDeployMode getDeployMode() {
        // May be null before any check, scan or change has set it.
        return deployMode;
    }

    public static String getTimestamp() {
        // Blank or null until a change has started or a session was restored.
        return timestamp;
    }

    public static Map<String, String> getBackupRecord() {
        // Live map of agent IP to backup directory, plus the __bakRoot__ entry once backupAll
        // succeeds.
        return backupRecord;
    }

    // ==================================================================
    // 6. 备份
    // ==================================================================

    /**
     * 全部备份：本地 + 代理节点，成功才继续变更，失败则终止
     */
    private static String backupAll() {
        // 备份目录按本次变更时间戳区分，每次变更各自独立
        String bakRoot = BAK_ROOT + timestamp + File.separator;
        // One directory per session timestamp, so backups from different sessions never overwrite
        // each other.
        FileUtil.mkdir(bakRoot);
        logInfo("备份根目录：" + bakRoot);

        // 1. 备份运维平台数据库表（用 create table as select，对当前表原样快照）
        for (String[] table : PLATFORM_DB_TABLES) {
            // Any table failure returns immediately, so no file or host backup is made and the
            // change does not start.
            String tableName = table[0];
            String bakTable = tableName + "_changeIpBakup_" + timestamp;
            try {
                // Dropping a same-named table first lets the backup be repeated within one session
                // without a name clash.
                jdbcTemplate.execute("drop table if exists " + bakTable);
                // CREATE TABLE AS SELECT copies both columns and rows, so rollbackPlatformDb can
                // reinsert them with select * in the same column order.
                jdbcTemplate.execute("create table " + bakTable + " as select * from " + tableName);
                logInfo("备份数据库表：" + tableName + " -> " + bakTable);
            } catch (Exception e) {
                logError("备份数据库表失败：" + tableName, e);
                return "备份数据库表失败：" + tableName + "，" + e.toString();
            }
        }

        // 2. 备份主节点本地文件（connection_hosts、各服务 config-center、catalina.sh 等）
        try {
            // connection_hosts
            String connHosts = RuntimeUtil.getAnsibleConfPath() + File.separator + "connection_hosts";
            // Skipped silently when connection_hosts does not exist.
            if (new File(connHosts).exists()) {
                FileUtil.copy(new File(connHosts), new File(bakRoot + "connection_hosts"), true);
                logInfo("备份 connection_hosts：" + connHosts);
            }
            // 各服务 config-center 与中间件配置：仅备份本机上的服务
            String localMachineId = getLocalMachineId();
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if (infoList != null) {
                for (ServerInfo info : infoList) {
                    String machineId = info.getMachineInfo() == null ? null : info.getMachineInfo().getId();
                    if (!Objects.equals(localMachineId, machineId)) {
                        continue;
                    }
                    String serverName = info.getServerName();
                    // nacos is skipped here because its configuration is handled by
                    // NacosIpChangeService.
                    if (StringUtils.isBlank(serverName) || "nacos".equals(serverName)) {
                        continue;
                    }
                    // Layout is bakRoot/local/<serverName>/ with config-center, conf.d,
                    // middleware, catalina.sh and regist.sh; rollbackLocalFiles reads exactly this
                    // layout. Two local services with the same name share one folder.
                    String serverBak = bakRoot + "local" + File.separator + serverName + File.separator;
                    // config-center 目录
                    backupDirIfExist(configCenterPath(info), serverBak + "config-center");
                    // nginx conf.d 目录
                    backupDirIfExist(nginxConfPath(info), serverBak + "conf.d");
                    // 中间件配置文件
                    backupFileIfExist(middlewareConfigPath(info.getInstallPath(), serverName), serverBak + "middleware");
                    // catalina.sh
                    backupFileIfExist(installPathOf(info) + File.separator + "bin" + File.separator + "catalina.sh", serverBak + "catalina.sh");
                    // regist.sh
                    backupFileIfExist(installPathOf(info) + File.separator + "script" + File.separator + "regist.sh", serverBak + "regist.sh");
                }
            }
            // sourceIps.txt
            FileUtil.writeUtf8String(String.join(",", ipChangeMap.keySet()), new File(bakRoot + "sourceIps.txt"));
            // changeIpMap.json
            FileUtil.writeUtf8String(JSON.toJSONString(ipChangeMap), new File(bakRoot + "changeIpMap.json"));
            // Reached only when every local copy succeeded; the mapping files hold the old IPs
            // joined by commas (for example "A,C") and the full mapping as JSON.
            logInfo("主节点本地文件备份完成");
        } catch (Exception e) {
            logError("备份主节点本地文件失败", e);
            return "备份主节点本地文件失败：" + e.toString();
        }

        // 3. 备份各服务器的 /etc/hosts
        for (MachineInfo machine : getEnableMachines()) {
            String ip = machine.getIp();
            setNodeLabel("节点 " + ip);
            try {
                XcShellUtils.doLinuxShellRemote_Root(ip, "cp -f /etc/hosts /etc/hosts.changeIpBak." + timestamp);
                logInfo("备份 /etc/hosts：" + ip);
            } catch (Exception e) {
                logError("/etc/hosts 备份失败：" + ip, e);
                return "/etc/hosts 备份失败：" + ip + "，" + e.toString();
            }
        }

        // 4. 通知代理节点备份（多机/微服务）
        if (deployMode == IpChangeDeployMode.SINGLE_MULTI || deployMode == IpChangeDeployMode.MICRO) {
            // Agent backups run last, after the local snapshots are complete, and any agent
            // failure stops the change.
            String res = notifyRobotsBackup();
            if (!"success".equals(res)) {
                return "代理节点备份失败：" + res;
            }
        }

        // 记录根备份路径
        backupRecord.put("__bakRoot__", bakRoot);
        logInfo("全部备份完成：" + backupRecord);
        return "success";
    }

    /** 备份目录（不存在则跳过） */
    private static void backupDirIfExist(String dirPath, String bakDirPath) {
        // A blank path comes from a service without an install path and is skipped; copyContent
        // copies the folder's contents into the backup folder, overwriting files there.
        if (StringUtils.isBlank(dirPath)) {
            return;
        }
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            FileUtil.copyContent(dir, new File(bakDirPath), true);
            logInfo("备份目录：" + dirPath + " -> " + bakDirPath);
        }
    }

    /** 备份文件（不存在则跳过） */
    private static void backupFileIfExist(String filePath, String bakFilePath) {
        // Skips blank paths and anything that is not a regular file, so a missing catalina.sh or
        // regist.sh is not an error.
        if (StringUtils.isBlank(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            FileUtil.copy(file, new File(bakFilePath), true);
            logInfo("备份文件：" + filePath + " -> " + bakFilePath);
        }
    }

    // ==================================================================
    // 7. 运维平台数据库数据修改
    // ==================================================================

    private static String updatePlatformDb() {
        // For each old-to-new pair, updates the ip column of every table in PLATFORM_DB_TABLES
        // with bound parameters; table and column names come only from the constant array. Each
        // update failure is recorded and the loop continues.
        List<String> errors = new ArrayList<>();
        // 1. 替换 machine_info / around_server / monitoragent / connection_db 中 ip 的新旧值
        for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
            String oldIp = entry.getKey();
            String newIp = entry.getValue();
            for (String[] table : PLATFORM_DB_TABLES) {
                String tableName = table[0];
                String column = table[1];
                try {
                    // Matches on exact equality, so with A -> B only rows whose ip is exactly A
                    // change; the affected row count is logged per table.
                    int rows = jdbcTemplate.update("update " + tableName + " set " + column + " = ? where " + column + " = ?",
                            newIp, oldIp);
                    logInfo("更新 " + tableName + "：" + oldIp + " -> " + newIp + "，影响 " + rows + " 行");
                } catch (Exception e) {
                    addError(errors, "更新表 " + tableName + " 失败（" + oldIp + "->" + newIp + "）：" + e.toString());
                }
            }
        }
        // 1.5 清理失联且 IP 已不在 machine_info 中的 agent，并补齐缺失的代理记录
        String agentRes = cleanupMonitorAgent();
        if (!"success".equals(agentRes)) {
            addError(errors, "处理 monitoragent 失败：" + agentRes);
        }
        // 2. dbsetting / server_info_databases 置空（等待平台重新生成）
        for (String tableName : new String[]{"dbsetting", "server_info_databases"}) {
            try {
                if (!tableExists(tableName)) {
                    logInfo("表 " + tableName + " 不存在，跳过清空");
                    continue;
                }
                jdbcTemplate.execute("delete from " + tableName);
                logInfo("已清空表 " + tableName + "，等待平台重新生成");
            } catch (Exception e) {
                addError(errors, "清空表 " + tableName + " 失败：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /**
     * 清理 monitoragent 中已失联且 IP 已不在 machine_info 中的代理记录，再补齐缺失记录。
     * 失联但 IP 仍在 machine_info 中的代理不动。
     */
    private static String cleanupMonitorAgent() {
        // Deletes stale agent rows, then repairs missing ones; both outcomes are joined into one
        // result.
        List<String> errors = new ArrayList<>();
        try {
            // Only rows with monitorstatus 0 whose IP matches no machine are removed. The subquery
            // filters null IPs because NOT IN against a list containing NULL matches no rows at
            // all.
            int rows = jdbcTemplate.update(
                    "delete from monitoragent where monitorstatus = 0"
                            + " and ip is not null and ip not in (select ip from machine_info where ip is not null)");
            logInfo("清理 monitoragent 中已失联且 IP 不存在的记录：" + rows + " 行");
        } catch (Exception e) {
            errors.add("清理 monitoragent 失败：" + e.toString());
        }
        // Repair runs even when the delete failed, so missing rows are still added.
        String repair = repairMonitorAgent();
        if (!"success".equals(repair)) {
            errors.add(repair);
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /**
     * 补齐 monitoragent 缺失记录（监控自检）。
     * <p>
     * 先补齐主节点的 monitoragent 记录，再为每台已启用但在 monitoragent 中无记录的机器
     * 补一条占位记录（ID 等于 machine_id，IP 为真实 IP），agent 重连后按 IP 覆盖为真实记录。
     */
    public static String repairMonitorAgent() {
        // Registers the local agent first, then finds enabled, non-deleted machines with an IP and
        // no monitoragent row, and inserts one placeholder per machine; each insert fails
        // independently.
        List<String> errors = new ArrayList<>();
        try {
            // A failure here is recorded but the scan of other machines still runs.
            MonitorAgentManager.getInstance().setLocalAgent();
        } catch (Exception e) {
            errors.add("补齐主节点 monitoragent 失败：" + e.toString());
        }
        try {
            List<Map<String, Object>> missing = jdbcTemplate.queryForList(
                    "select m.id, m.ip from machine_info m where m.enable = '1' and m.isDeleted is null"
                            + " and m.ip is not null and not exists"
                            + " (select 1 from monitoragent ma where ma.machine_id = m.id)");
            for (Map<String, Object> row : missing) {
                String machineId = row.get("id") == null ? "" : row.get("id").toString();
                String ip = row.get("ip") == null ? "" : row.get("ip").toString();
                // Rows with a blank id or IP are skipped, since the placeholder uses the id as its
                // primary key and needs the IP.
                if (StringUtils.isBlank(machineId) || StringUtils.isBlank(ip)) {
                    continue;
                }
                try {
                    // The placeholder uses the machine id as both ID and machine_id, port "9081",
                    // monitorstatus 0 and empty agenttype and code.
                    jdbcTemplate.update("insert into monitoragent(ID,machine_id,ip,port,agenttype,monitorstatus,code) values(?,?,?,?,?,?,?)",
                            machineId, machineId, ip, "9081", "", 0, "");
                    logInfo("补齐 monitoragent 占位记录：machineId=" + machineId + "，ip=" + ip);
                } catch (Exception e) {
                    errors.add("补齐 " + ip + " 的 monitoragent 记录失败：" + e.toString());
                }
            }
            // The count includes rows that failed or were skipped, since it is the size of the
            // query result.
            if (!missing.isEmpty()) {
                logInfo("monitoragent 自检完成，本次补齐 " + missing.size() + " 条记录；agent 重连后会按 IP 自动覆盖为真实记录");
            }
        } catch (Exception e) {
            errors.add("检查 monitoragent 缺失记录失败：" + e.toString());
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** 从备份表还原运维平台数据库 */
    private static String rollbackPlatformDb() {
        // For each table, deletes all current rows and reinserts the rows of its backup copy for
        // this session's timestamp; a missing backup table is recorded and the other tables are
        // still restored.
        List<String> errors = new ArrayList<>();
        for (String[] table : PLATFORM_DB_TABLES) {
            String tableName = table[0];
            String bakTable = tableName + "_changeIpBakup_" + timestamp;
            try {
                if (!tableExists(bakTable)) {
                    addError(errors, "找不到备份表 " + bakTable + "，跳过还原");
                    continue;
                }
                // Delete and insert are separate statements; the insert relies on the backup table
                // having the same column order as the original, which CREATE TABLE AS SELECT
                // gives.
                jdbcTemplate.execute("delete from " + tableName);
                jdbcTemplate.execute("insert into " + tableName + " select * from " + bakTable);
                logInfo("还原数据库表：" + tableName + " <- " + bakTable);
            } catch (Exception e) {
                addError(errors, "还原表 " + tableName + " 失败：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /**
     * Probes with a query that can return no rows; any exception, whatever the cause, is taken to
     * mean the table is absent.
     */
    private static boolean tableExists(String tableName) {
        try {
            // 兼容不同数据库，用 select 1 探测
            jdbcTemplate.queryForList("select 1 from " + tableName + " where 1 = 0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ==================================================================
    // 8. 主节点自身配置修改
    // ==================================================================

    private static String updateMasterNodeConfigs() {
        // Replaces each old IP with its new IP in connection_hosts, one pair at a time in map
        // order; a missing file is logged and counts as success.
        List<String> errors = new ArrayList<>();
        // 1. 修改 connection_hosts
        try {
            String connHosts = RuntimeUtil.getAnsibleConfPath() + File.separator + "connection_hosts";
            File file = new File(connHosts);
            if (file.exists()) {
                for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                    // Pairs are applied one after another to the result of the previous one, so
                    // with A -> B followed by B -> C an original A ends up as C.
                    SingleStandAloneChangeIpService.changeIpInFile(connHosts, entry.getKey(), entry.getValue());
                }
                logInfo("已修改 connection_hosts");
            } else {
                logInfo("connection_hosts 不存在（单机环境），跳过");
            }
        } catch (Exception e) {
            addError(errors, "修改 connection_hosts 失败：" + e.toString());
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /**
     * 修改 elasticsearch 安装包目录下的 config/my_elasticsearch.yml，把其中的旧 IP 替换为新 IP。
     * 只对存在 elasticsearch 服务的节点处理；找不到文件则跳过不报错。
     */
    private static String updateElasticsearchConfig() {
        // For each elasticsearch service, builds one remote shell script that backs up and
        // rewrites config/my_elasticsearch.yml only if the file exists and contains at least one
        // old IP; the echoed marker tells the three outcomes apart.
        List<String> errors = new ArrayList<>();
        List<ServerInfo> esList;
        try {
            esList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
        } catch (Exception e) {
            return "查询 elasticsearch 服务异常：" + e.toString();
        }
        if (esList == null || esList.isEmpty()) {
            logInfo("未发现 elasticsearch 服务，跳过 my_elasticsearch.yml 处理");
            return "success";
        }
        for (ServerInfo info : esList) {
            // Services without a machine are skipped because there is no host to run the command
            // on.
            if (info == null || info.getMachineInfo() == null) {
                continue;
            }
            String ip = info.getMachineInfo().getIp();
            String machineId = info.getMachineInfo().getId();
            String installPath = installPathOf(info);
            setNodeLabel("elasticsearch " + ip);
            if (StringUtils.isBlank(installPath)) {
                logInfo("elasticsearch(" + ip + ") 安装路径为空，跳过");
                continue;
            }
            String ymlPath = installPath + File.separator + "config" + File.separator + "my_elasticsearch.yml";
            try {
                // 文件存在且至少命中一个旧 IP，才做本次备份 + 修改
                StringBuilder cmd = new StringBuilder();
                // Builds a chain of grep tests joined by ||; for old IPs A and C it reads: grep -q
                // 'A' path || grep -q 'C' path.
                StringBuilder hitCheck = new StringBuilder();
                for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                    if (hitCheck.length() > 0) {
                        hitCheck.append(" || ");
                    }
                    hitCheck.append("grep -q '").append(entry.getKey()).append("' ").append(ymlPath);
                }
                // The backup copy, path.changeIpBak.T, is made before any sed runs, and
                // rollbackElasticsearchConfig looks for exactly that name.
                cmd.append("if [ -f ").append(ymlPath).append(" ]; then ")
                        .append("if ").append(hitCheck).append("; then ")
                        .append("cp -f ").append(ymlPath).append(" ").append(ymlPath).append(".changeIpBak.").append(timestamp).append("; ");
                for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                    // One in-place sed per pair, applied in map order to the same file.
                    cmd.append("sed -i 's/").append(ipPattern(entry.getKey())).append("/").append(entry.getValue()).append("/g' ").append(ymlPath).append("; ");
                }
                // Exactly one marker is printed per run; output with none of them, such as a
                // failed connection, is treated as an error below.
                cmd.append("echo __ES_CHANGED__; else echo __ES_NO_HIT__; fi; else echo __ES_NOT_FOUND__; fi");
                // Routes by machineId when there is one, otherwise by IP.
                String out = runShell(machineId, ip, cmd.toString());
                if (out != null && out.contains("__ES_CHANGED__")) {
                    logInfo("已修改 " + ip + " 的 my_elasticsearch.yml：" + ymlPath);
                } else if (out != null && out.contains("__ES_NO_HIT__")) {
                    logInfo("elasticsearch(" + ip + ") 的 my_elasticsearch.yml 不含原 IP，跳过");
                } else if (out != null && out.contains("__ES_NOT_FOUND__")) {
                    logInfo("elasticsearch(" + ip + ") 未找到文件：" + ymlPath + "，跳过");
                } else {
                    errors.add("修改 " + ip + " 的 my_elasticsearch.yml 失败，命令输出：" + out);
                }
            } catch (Exception e) {
                errors.add("修改 " + ip + " 的 my_elasticsearch.yml 异常：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** 回退 elasticsearch 的 my_elasticsearch.yml（还原本次备份） */
    private static String rollbackElasticsearchConfig() {
        // For each elasticsearch service, copies path.changeIpBak.T back over my_elasticsearch.yml
        // when that backup exists; no backup is logged and is not an error.
        List<String> errors = new ArrayList<>();
        List<ServerInfo> esList;
        try {
            esList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
        } catch (Exception e) {
            return "查询 elasticsearch 服务异常：" + e.toString();
        }
        if (esList == null || esList.isEmpty()) {
            return "success";
        }
        for (ServerInfo info : esList) {
            if (info == null || info.getMachineInfo() == null) {
                continue;
            }
            String ip = info.getMachineInfo().getIp();
            String installPath = installPathOf(info);
            if (StringUtils.isBlank(installPath)) {
                continue;
            }
            setNodeLabel("elasticsearch " + ip);
            String ymlPath = installPath + File.separator + "config" + File.separator + "my_elasticsearch.yml";
            try {
                // 仅当存在本次变更的备份时才还原
                String out = runShell(info.getMachineInfo().getId(), ip,
                        "if [ -f " + ymlPath + ".changeIpBak." + timestamp + " ]; then "
                                + "cp -f " + ymlPath + ".changeIpBak." + timestamp + " " + ymlPath
                                + "; echo __ES_RESTORED__; else echo __ES_NO_BAK__; fi");
                // Any output without the restore marker, including empty output, is treated as "no
                // backup" rather than as a failure.
                if (out != null && out.contains("__ES_RESTORED__")) {
                    logInfo("已还原 " + ip + " 的 my_elasticsearch.yml");
                } else {
                    logInfo("elasticsearch(" + ip + ") 没有本次的 yml 备份，跳过还原");
                }
            } catch (Exception e) {
                errors.add("还原 " + ip + " 的 my_elasticsearch.yml 异常：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** sed 匹配完整 IP 的正则（转义点号，按单词边界锚定） */
    static String ipPattern(String ip) {
        return "\\<" + ip.replace(".", "\\.") + "\\>";
    }

    /** 在节点执行 shell（有 machineId 时通过 machineId，否则通过 IP） */
    private static String runShell(String machineId, String ip, String cmd) {
        // Prefers the machineId route; falls back to connecting by IP only when the id is blank.
        if (StringUtils.isNotBlank(machineId)) {
            return XcShellUtils.doLinuxShellRemoteWithMachineId_Root(machineId, cmd);
        }
        return XcShellUtils.doLinuxShellRemote_Root(ip, cmd);
    }

    // ==================================================================
    // 9. 微服务：重载 nginx（nacos 接口通过 nginx 代理）
    // ==================================================================

    /**
     * 微服务模式下，nacos 的接口经 nginx 代理访问。
     * 这里在修改 nacos 配置前先替换 nginx conf.d 中的旧 IP 并重新加载 nginx，
     * 后续的 nacos 配置读取/修改就会走到新 IP。
     *
     * @return success 或错误信息
     */
    private static String prepareNginxForNacos() {
        // For every nginx service (on any machine), rewrites each old IP to its new IP in all
        // files under conf.d that contain it, then reloads nginx, so that nacos requests sent
        // through nginx reach the new addresses.
        List<String> errors = new ArrayList<>();
        List<ServerInfo> nginxList;
        try {
            nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        } catch (Exception e) {
            return "查询 nginx 服务异常：" + e.toString();
        }
        // No nginx service means nothing to reload, which is treated as success.
        if (nginxList == null || nginxList.isEmpty()) {
            logInfo("未发现 nginx 服务，跳过 nginx 重载（nacos 地址可能没有走 nginx 代理）");
            return "success";
        }
        for (ServerInfo info : nginxList) {
            if (info == null || info.getMachineInfo() == null) {
                continue;
            }
            String ip = info.getMachineInfo().getIp();
            String machineId = info.getMachineInfo().getId();
            String installPath = installPathOf(info);
            setNodeLabel("nginx节点 " + ip);
            if (StringUtils.isBlank(installPath)) {
                logInfo("nginx(" + ip + ") 安装路径为空，跳过");
                continue;
            }
            // 先把 nginx conf.d 下的旧 IP 替换为新 IP，再重新加载配置（-s reload）
            String confd = installPath + File.separator + "conf.d";
            try {
                StringBuilder cmd = new StringBuilder();
                for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                    // grep -rl lists only the files that contain the old IP, so sed touches only
                    // those; errors from a missing conf.d are discarded by 2>/dev/null.
                    cmd.append("for f in $(grep -rl '").append(entry.getKey()).append("' ").append(confd).append(" 2>/dev/null); do ")
                            .append("sed -i 's/").append(ipPattern(entry.getKey())).append("/").append(entry.getValue()).append("/g' \"$f\"; done; ");
                }
                // The marker is echoed after the reload command whatever its exit status, so its
                // presence shows the script ran to the end.
                cmd.append(nginxReloadCmd(info)).append("; echo __NGX_DONE__");
                String out = runShell(machineId, ip, cmd.toString());
                // Missing marker output, for example from a failed connection, is recorded as a
                // failed reload for that host.
                if (out != null && out.contains("__NGX_DONE__")) {
                    logInfo("已替换 nginx conf.d 中的 IP 并重新加载配置：" + confd);
                } else {
                    errors.add("nginx(" + ip + ") 重新加载配置失败，输出：" + out);
                }
            } catch (Exception e) {
                errors.add("nginx(" + ip + ") 重载异常：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /**
     * 生成 nginx 热加载命令：
     * 通过 nginx 二进制 -s reload 重新加载配置（docker 部署时在容器内执行），
     * 失败再换一个常见路径重试一次。
     */
    private static String nginxReloadCmd(ServerInfo info) {
        // Docker detection failures are ignored and treated as a non-docker deployment.
        boolean docker = false;
        try {
            docker = ServiceUtil.isDockerDeploy("nginx");
        } catch (Exception ignored) {
        }
        // In docker the reload runs inside the container named nginx, trying two binary locations;
        // || runs the second only if the first fails, and each try is capped at 60 seconds by
        // timeout.
        if (docker) {
            return "timeout 60 docker exec nginx /opt/weaver/slb/sbin/nginx -s reload"
                    + " || timeout 60 docker exec nginx /opt/nginx/sbin/nginx -s reload";
        }
        // Outside docker it tries the service's own sbin/nginx first, then whatever nginx is on
        // the PATH.
        String sbin = installPathOf(info) + File.separator + "sbin" + File.separator + "nginx";
        return "timeout 60 " + sbin + " -s reload || timeout 60 nginx -s reload";
    }

    // ==================================================================
    // 9. 配置中心修改（非微服务）
    // ==================================================================

    private static String updateConfigCenter() {
        // Only for the non-microservice modes: rewrites nginx conf.d or config-center directories
        // of services on the master's machine whose names match BIZ_SERVER_KEYS; an empty service
        // list is an error here.
        List<String> errors = new ArrayList<>();
        String localMachineId = getLocalMachineId();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (infoList == null || infoList.isEmpty()) {
            return "没有查询到任何服务信息";
        }
        for (ServerInfo info : infoList) {
            String serverName = info.getServerName();
            if (StringUtils.isBlank(serverName) || !needHandleServer(serverName)) {
                continue;
            }
            String machineId = info.getMachineInfo() == null ? null : info.getMachineInfo().getId();
            // 仅修改主节点（监控节点）所在机器的配置，其他机器经代理节点修改
            if (!Objects.equals(localMachineId, machineId)) {
                continue;
            }
            try {
                // Any service name containing "nginx" gets conf.d rewritten instead of
                // config-center.
                if (serverName.contains("nginx")) {
                    // nginx 修改 conf.d
                    String confd = nginxConfPath(info);
                    // A missing directory is skipped without error; each pair is applied to the
                    // whole directory in map order.
                    if (new File(confd).exists()) {
                        for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                            SingleStandAloneChangeIpService.changeIpByDir(confd, entry.getKey(), entry.getValue());
                        }
                        logInfo("已修改 nginx conf.d：" + confd);
                    }
                } else {
                    // 普通服务修改 config-center
                    String configCenter = configCenterPath(info);
                    if (new File(configCenter).exists()) {
                        for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                            SingleStandAloneChangeIpService.changeIpByDir(configCenter, entry.getKey(), entry.getValue());
                        }
                        logInfo("已修改 config-center：" + configCenter);
                    }
                    // weaver-im 额外修改 config/etc
                    if (serverName.contains("weaver-im")) {
                        String configEtc = installPathOf(info) + File.separator + "config" + File.separator + "etc";
                        if (new File(configEtc).exists()) {
                            for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                                SingleStandAloneChangeIpService.changeIpByDir(configEtc, entry.getKey(), entry.getValue());
                            }
                            logInfo("已修改 weaver-im config/etc：" + configEtc);
                        }
                    }
                }
            } catch (Exception e) {
                addError(errors, "修改服务 " + serverName + " 的 config-center 失败：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    // ==================================================================
    // 10. 修改 /etc/hosts
    // ==================================================================

    private static String updateEtcHosts() {
        // For each enabled machine and each pair, runs one remote sed on /etc/hosts; failures are
        // recorded per machine and pair, and the other edits still run.
        if (SystemUtils.IS_OS_WINDOWS) {
            logInfo("Windows 环境跳过 /etc/hosts 修改");
            return "success";
        }
        List<String> errors = new ArrayList<>();
        List<MachineInfo> machines = getEnableMachines();
        for (MachineInfo machine : machines) {
            String ip = machine.getIp();
            setNodeLabel("节点 " + ip);
            for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                try {
                    String cmd = "sed -i 's/" + ipPattern(entry.getKey()) + "/" + entry.getValue() + "/g' /etc/hosts";
                    XcShellUtils.doLinuxShellRemote_Root(ip, cmd);
                    logInfo("已修改 " + ip + " 的 /etc/hosts：" + entry.getKey() + " -> " + entry.getValue());
                } catch (Exception e) {
                    addError(errors, "修改 " + ip + " 的 /etc/hosts 失败：" + e.toString());
                }
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** 还原 /etc/hosts（按本次时间戳的备份） */
    private static String rollbackEtcHosts() {
        // Restores /etc/hosts from /etc/hosts.changeIpBak.T on each enabled machine; the existence
        // test runs on the remote host, so a machine without that backup is left as it is.
        if (SystemUtils.IS_OS_WINDOWS) {
            return "success";
        }
        List<String> errors = new ArrayList<>();
        List<MachineInfo> machines = getEnableMachines();
        for (MachineInfo machine : machines) {
            String ip = machine.getIp();
            setNodeLabel("节点 " + ip);
            try {
                XcShellUtils.doLinuxShellRemote_Root(ip, "if [ -f /etc/hosts.changeIpBak." + timestamp
                        + " ]; then cp -f /etc/hosts.changeIpBak." + timestamp + " /etc/hosts; fi");
                logInfo("已还原 " + ip + " 的 /etc/hosts");
            } catch (Exception e) {
                addError(errors, "还原 " + ip + " 的 /etc/hosts 失败：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    // ==================================================================
    // 11. 修改业务服务配置文件（gateway regist.sh、weaver-im、中间件配置）
    // ==================================================================

    private static String updateBusinessConfigs() {
        // For matching services on the master's machine: gateway gets script/regist.sh rewritten,
        // weaver-im gets its whole install folder rewritten, and every other matching name goes
        // through changeMiddlewareIp. A null service list counts as success.
        List<String> errors = new ArrayList<>();
        String localMachineId = getLocalMachineId();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (infoList == null) {
            return "success";
        }
        for (ServerInfo info : infoList) {
            String serverName = info.getServerName();
            if (StringUtils.isBlank(serverName) || !needHandleServer(serverName)) {
                continue;
            }
            String machineId = info.getMachineInfo() == null ? null : info.getMachineInfo().getId();
            // 仅修改主节点（监控节点）所在机器的配置，其他机器经代理节点修改
            if (!Objects.equals(localMachineId, machineId)) {
                continue;
            }
            try {
                // Checked before weaver-im, so a name containing both words is handled as gateway.
                if (serverName.contains("gateway")) {
                    // gateway 修改 script/regist.sh
                    String registSh = installPathOf(info) + File.separator + "script" + File.separator + "regist.sh";
                    if (new File(registSh).exists()) {
                        for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                            SingleStandAloneChangeIpService.changeIpInFile(registSh, entry.getKey(), entry.getValue());
                        }
                        logInfo("已修改 " + serverName + " 的 regist.sh");
                    }
                } else if (serverName.contains("weaver-im")) {
                    // weaver-im 目录文件内容替换
                    String imDir = installPathOf(info);
                    // Returns the number of files whose content actually changed.
                    int changed = replaceIpInDir(imDir);
                    logInfo("weaver-im 目录内替换完成，涉及文件：" + changed);
                } else {
                    // 中间件配置文件修改
                    changeMiddlewareIp(info.getInstallPath(), serverName);
                }
            } catch (Exception e) {
                addError(errors, "修改 " + serverName + " 的业务配置失败：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** 修改中间件配置文件里的 IP（按已支持的中间件类型分支） */
    static void changeMiddlewareIp(String installPath, String serverName) {
        // Picks one config file by the middleware type reported by PlatformConfigHelper, checked
        // in a fixed order, and rewrites it; most types keep it under the parent of the install
        // folder. Unsupported types are logged and skipped.
        String parentInstallPath = new File(installPath).getParent();
        String targetFile = null;
        if (PlatformConfigHelper.isServicesTongWeb()) {
            targetFile = parentInstallPath + File.separator + "middleware" + File.separator
                    + "domains" + File.separator + serviceDomainName(serverName) + File.separator
                    + "bin" + File.separator + "external.vmoptions";
        } else if (PlatformConfigHelper.isServicesTongWeb8()) {
            targetFile = parentInstallPath + File.separator + "middleware" + File.separator
                    + "domains" + File.separator + serviceDomainName(serverName) + File.separator
                    + "conf" + File.separator + "tongweb.xml";
        } else if (PlatformConfigHelper.isServicesAasV10()) {
            targetFile = parentInstallPath + File.separator + "middleware" + File.separator
                    + "aas" + File.separator + "domains" + File.separator + "mydomain"
                    + File.separator + "config" + File.separator + "domain.xml";
            String das = parentInstallPath + File.separator + "middleware" + File.separator
                    + "aas" + File.separator + "nodes" + File.separator + "localhost-mydomain"
                    + File.separator + "agent" + File.separator + "das.properties";
            // This middleware type has a second file, das.properties, rewritten as well.
            replaceIpInFile(das);
        } else if (PlatformConfigHelper.isServicesInforSuiteV10()) {
            targetFile = parentInstallPath + File.separator + "middleware" + File.separator
                    + "as" + File.separator + "domains" + File.separator + "domain1"
                    + File.separator + "config" + File.separator + "domain.xml";
        } else if (PlatformConfigHelper.isServicesTomcat()) {
            // This type keeps catalina.sh inside the install folder itself, not under its parent.
            targetFile = installPath + File.separator + "bin" + File.separator + "catalina.sh";
        } else {
            // Nothing is changed for other middleware types; the method returns without touching
            // any file.
            logInfo("当前中间件（" + PlatformConfigHelper.ServicesMidType() + "）不支持直接改配置文件，跳过：" + serverName);
            return;
        }
        replaceIpInFile(targetFile);
    }

    /** IntUnifyAuth 后台服务在中间件里的 domain 名称映射 */
    private static String serviceDomainName(String serverName) {
        // weaver-intunifyauth-backserver 服务对应的 domain 名为 weaver-intunifyauth-backserver-service
        if (serverName != null && serverName.contains("weaver-intunifyauth-backserver")) {
            return "weaver-intunifyauth-backserver-service";
        }
        return serverName;
    }

    /**
     * Does nothing for a blank path or a path that is not a regular file; otherwise applies every
     * pair in map order.
     */
    private static void replaceIpInFile(String filePath) {
        if (StringUtils.isBlank(filePath) || !new File(filePath).isFile()) {
            return;
        }
        for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
            SingleStandAloneChangeIpService.changeIpInFile(filePath, entry.getKey(), entry.getValue());
        }
        logInfo("已修改配置文件：" + filePath);
    }

    /** 将目录下所有文本文件中的旧 IP 替换为新 IP，返回涉及文件数 */
    private static int replaceIpInDir(String dirPath) {
        // Walks the folder recursively, treating every file not on the isTextFile extension list
        // as UTF-8 text, replaces each old IP with its new one and writes the file back only when
        // its content changed.
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        int changed = 0;
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be read; that counts as zero changed
        // files.
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                changed += replaceIpInDir(file.getAbsolutePath());
            } else if (isTextFile(file)) {
                String content = FileUtil.readUtf8String(file);
                String newContent = content;
                for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                    // Whole-IP replacement in map order, so with A -> B and B -> C an original
                    // A becomes C.
                    if (newContent.contains(entry.getKey())) {
                        newContent = SingleStandAloneChangeIpService.replaceIp(newContent, entry.getKey(), entry.getValue());
                    }
                }
                // Unchanged files are not rewritten, and only rewritten files are counted.
                if (!newContent.equals(content)) {
                    FileUtil.writeUtf8String(newContent, file);
                    changed++;
                }
            }
        }
        return changed;
    }

    private static boolean isTextFile(File file) {
        // Lowercased so .JAR or .Log are excluded the same way as their lowercase forms; any other
        // extension, or none, counts as text.
        String name = file.getName().toLowerCase();
        return !(name.endsWith(".log") || name.endsWith(".jar") || name.endsWith(".war")
                || name.endsWith(".zip") || name.endsWith(".gz")
                || name.endsWith(".class") || name.endsWith(".png") || name.endsWith(".jpg"));
    }

    // ==================================================================
    // 12. 周边服务配置修改（rabbitmq /etc/hosts、run.txt）
    // ==================================================================

    /** rabbitmq /etc/hosts 补充映射与 run.txt 替换 */
    private static String updateAroundServices() {
        // For rabbitmq services on the master's machine, appends hosts entries named dockermq plus
        // the new IP without dots, and rewrites the same names in run.txt from old to new.
        List<String> errors = new ArrayList<>();
        try {
            // rabbitmq / run.txt
            List<ServerInfo> rabbitList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("rabbitmq");
            if (rabbitList == null || rabbitList.isEmpty()) {
                logInfo("未发现 rabbitmq 服务，跳过");
            } else {
                String localMachineId = getLocalMachineId();
                for (ServerInfo info : rabbitList) {
                    // Services on other machines are skipped.
                    String machineId = info.getMachineInfo() == null ? null : info.getMachineInfo().getId();
                    // 仅处理主节点（监控节点）所在机器上的服务
                    if (!Objects.equals(localMachineId, machineId)) {
                        continue;
                    }
                    String ip = info.getMachineInfo().getIp();
                    String installPath = installPathOf(info);
                    // /etc/hosts 写入 dockermq<newIp去点> 映射
                    StringBuilder hosts = new StringBuilder();
                    for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                        String hostname = "dockermq" + entry.getValue().replace(".", "");
                        // The Java "\\n" is a literal backslash-n, which printf expands; a new IP
                        // a.b.c.d adds the line "a.b.c.d dockermqabcd".
                        hosts.append(entry.getValue()).append(" ").append(hostname).append("\\n");
                    }
                    if (hosts.length() > 0) {
                        // Nothing is appended when any dockermq line already exists in /etc/hosts,
                        // so running this twice adds no duplicate entries.
                        String cmd = "grep -q 'dockermq' /etc/hosts || printf '" + hosts + "' >> /etc/hosts";
                        XcShellUtils.doLinuxShellRemote_Root(ip, cmd);
                        logInfo("已补充 rabbitmq /etc/hosts 映射");
                    }
                    // run.txt 把 dockermq<oldIp去点> 替换为 dockermq<newIp去点>
                    String runTxt = installPath + File.separator + "run.txt";
                    if (new File(runTxt).exists()) {
                        for (Map.Entry<String, String> entry : ipChangeMap.entrySet()) {
                            // For old IP a.b.c.d and new IP e.f.g.h, dockermqabcd becomes
                            // dockermqefgh in run.txt.
                            BaseConfigModifyService.replaceFileStr(runTxt,
                                    "dockermq" + entry.getKey().replace(".", ""),
                                    "dockermq" + entry.getValue().replace(".", ""));
                        }
                        logInfo("已修改 rabbitmq run.txt");
                    }
                }
            }
        } catch (Exception e) {
            addError(errors, "修改 rabbitmq 配置失败：" + e.toString());
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    // ==================================================================
    // 13. 代理节点交互（robot）
    // ==================================================================

    /** 通知代理节点备份 */
    private static String notifyRobotsBackup() {
        // Posts a backup request to each enabled non-master machine; a node succeeds only when its
        // response yields a backup directory, which is stored in backupRecord under its IP.
        List<String> errors = new ArrayList<>();
        List<MachineInfo> machines = getEnableMachines();
        for (MachineInfo machine : machines) {
            // The master is skipped because it backs itself up in backupAll.
            if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
                continue; // 主节点自己不通知自己
            }
            setNodeLabel("代理节点 " + machine.getIp());
            Map<String, Object> params = new HashMap<>();
            params.put("bakId", timestamp);
            params.put("masterIp", getMasterIp());
            // Mapping sent as "old:new" pairs joined by commas.
            params.put("changeIpMap", mapToStr(ipChangeMap));
            params.put("deployMode", deployMode.getCode());
            params.put("stage", "backup");
            // Lists the matching services on that machine so the agent knows which installations
            // to back up.
            params.put("serverJson", buildServerJsonForIp(machine.getIp()));
            try {
                // 1000 * 3600 is 3,600,000, one hour in milliseconds.
                String resp = HttpClient.doPostSecurity("robotIpChange", "e-monitor-robot-e10",
                        machine.getIp(), params, 1000 * 3600, 60 * 1000);
                // 期望返回结构：{"status":1,"data":{"bakDir":"..."},...}
                String bakDir = parseRobotBackupDir(resp);
                // A null directory covers both a failed status and a response without usable data.
                if (bakDir == null) {
                    addError(errors, "代理节点 " + machine.getIp() + " 备份失败：" + resp);
                    continue;
                }
                backupRecord.put(machine.getIp(), bakDir);
                logInfo("代理节点 " + machine.getIp() + " 备份完成：" + bakDir);
                logRobotLogFile(machine.getIp(), resp);
            } catch (Exception e) {
                addError(errors, "代理节点 " + machine.getIp() + " 备份异常：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** 通知代理节点执行变更 */
    private static String notifyRobotsChange() {
        // Posts the change request to each enabled non-master machine; success is recognised only
        // when the raw response text contains "status":1 exactly, without spaces.
        List<String> errors = new ArrayList<>();
        List<MachineInfo> machines = getEnableMachines();
        for (MachineInfo machine : machines) {
            if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
                continue;
            }
            setNodeLabel("代理节点 " + machine.getIp());
            Map<String, Object> params = new HashMap<>();
            params.put("bakId", timestamp);
            params.put("masterIp", getMasterIp());
            params.put("changeIpMap", mapToStr(ipChangeMap));
            params.put("deployMode", deployMode.getCode());
            // The password flag is sent only in the change stage.
            params.put("diffPassword", diffPassword);
            params.put("stage", "change");
            params.put("serverJson", buildServerJsonForIp(machine.getIp()));
            try {
                // 调用 robotIpChange 接口（stage=change），变更耗时较长，超时给 6 小时
                String resp = HttpClient.doPostSecurity("robotIpChange", "e-monitor-robot-e10",
                        machine.getIp(), params, 1000 * 3600 * 6, 60 * 1000);
                if (resp != null && resp.contains("\"status\":1")) {
                    logInfo("代理节点 " + machine.getIp() + " 执行成功");
                    logRobotLogFile(machine.getIp(), resp);
                } else {
                    addError(errors, "代理节点 " + machine.getIp() + " 执行失败：" + resp);
                }
            } catch (Exception e) {
                addError(errors, "代理节点 " + machine.getIp() + " 执行异常：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** 通知代理节点回退 */
    private static String notifyRobotsRollback() {
        // Posts a rollback request with the session timestamp and mapping to each enabled
        // non-master machine; success detection is the same substring test as for the change
        // stage.
        List<String> errors = new ArrayList<>();
        List<MachineInfo> machines = getEnableMachines();
        for (MachineInfo machine : machines) {
            if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
                continue;
            }
            setNodeLabel("代理节点 " + machine.getIp());
            Map<String, Object> params = new HashMap<>();
            // bakId tells the agent which backup to restore: the timestamp used in the backup
            // stage.
            params.put("bakId", timestamp);
            params.put("changeIpMap", mapToStr(ipChangeMap));
            params.put("stage", "rollback");
            params.put("serverJson", buildServerJsonForIp(machine.getIp()));
            try {
                // 回退超时给 1 小时
                String resp = HttpClient.doPostSecurity("robotIpChange", "e-monitor-robot-e10",
                        machine.getIp(), params, 1000 * 3600, 60 * 1000);
                if (resp != null && resp.contains("\"status\":1")) {
                    logInfo("代理节点 " + machine.getIp() + " 回退成功");
                    logRobotLogFile(machine.getIp(), resp);
                } else {
                    addError(errors, "代理节点 " + machine.getIp() + " 回退失败：" + resp);
                }
            } catch (Exception e) {
                addError(errors, "代理节点 " + machine.getIp() + " 回退异常：" + e.toString());
            }
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /** 若 robot 返回中带有详细日志文件路径，则记录到本地日志 */
    private static void logRobotLogFile(String robotIp, String resp) {
        // Logs the agent's log file path when the response has a data object with a non-blank
        // logFile; any parse failure is ignored.
        try {
            JSONObject json = JSON.parseObject(resp);
            if (json == null) {
                return;
            }
            Object data = json.get("data");
            if (data instanceof JSONObject) {
                String logFile = ((JSONObject) data).getString("logFile");
                if (StringUtils.isNotBlank(logFile)) {
                    logInfo("代理节点 " + robotIp + " 的详细变更日志：" + logFile);
                }
            }
        } catch (Exception ignore) {
            // 非 JSON 返回不影响主流程
        }
    }

    /** 从 robot 响应中解析备份目录 */
    private static String parseRobotBackupDir(String resp) {
        // Returns the agent's backup directory, or null on blank input, a status other than 1, or
        // unparseable JSON.
        if (StringUtils.isBlank(resp)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(resp);
            // Compared as a string so numeric 1 and the string "1" both pass.
            if (json == null || !"1".equals(String.valueOf(json.get("status")))) {
                return null;
            }
            Object data = json.get("data");
            // An object gives its bakDir field (null if absent); an array gives its first element;
            // any other value gives its text form.
            if (data instanceof JSONObject) {
                return ((JSONObject) data).getString("bakDir");
            } else if (data instanceof JSONArray) {
                return ((JSONArray) data).isEmpty() ? null : String.valueOf(((JSONArray) data).get(0));
            }
            return data == null ? null : data.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ==================================================================
    // 13. 本地回退文件还原
    // ==================================================================

    /** 从主节点本地备份目录还原 config-center 与中间件配置 */
    private static String rollbackLocalFiles() {
        // Restores connection_hosts and each local service's files from the layout written by
        // backupAll; fails as a whole when this session's backup directory is missing.
        String bakRoot = BAK_ROOT + timestamp + File.separator;
        if (!new File(bakRoot).exists()) {
            return "找不到备份目录：" + bakRoot + "，无法回退本地文件";
        }
        List<String> errors = new ArrayList<>();
        try {
            setNodeLabel(NODE_MASTER);
            // 1. 还原 connection_hosts
            File connBak = new File(bakRoot + "connection_hosts");
            if (connBak.exists()) {
                String connHosts = RuntimeUtil.getAnsibleConfPath() + File.separator + "connection_hosts";
                FileUtil.copy(connBak, new File(connHosts), true);
                logInfo("已还原 connection_hosts");
            }
            // 2. 还原各服务 config-center 与中间件
            File localBakDir = new File(bakRoot + "local");
            File[] serverDirs = localBakDir.listFiles();
            // With no local folder, only connection_hosts is restored, which still counts as
            // success.
            if (serverDirs == null) {
                return errors.isEmpty() ? "success" : String.join("；", errors);
            }
            // 仅处理主节点（监控节点）所在机器上的服务
            String localMachineId = getLocalMachineId();
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            for (File serverDir : serverDirs) {
                if (!serverDir.isDirectory()) {
                    continue;
                }
                String serverName = serverDir.getName();
                // The service is found again by name on the local machine so paths follow its
                // current install folder; a name with no match is recorded and skipped.
                ServerInfo info = findLocalServer(infoList, serverName, localMachineId);
                if (info == null) {
                    addError(errors, "回退时找不到本机服务 " + serverName + "，跳过");
                    continue;
                }
                // config-center
                File ccBak = new File(serverDir.getAbsolutePath() + File.separator + "config-center");
                if (ccBak.exists()) {
                    // copyContent copies the backup folder's contents over the live folder,
                    // overwriting changed files.
                    FileUtil.copyContent(ccBak, new File(configCenterPath(info)), true);
                    logInfo("已还原 " + serverName + " 的 config-center");
                }
                // nginx conf.d
                File nginxBak = new File(serverDir.getAbsolutePath() + File.separator + "conf.d");
                if (nginxBak.exists()) {
                    FileUtil.copyContent(nginxBak, new File(nginxConfPath(info)), true);
                    logInfo("已还原 " + serverName + " 的 nginx conf.d");
                }
                // middleware
                File mwBak = new File(serverDir.getAbsolutePath() + File.separator + "middleware");
                // The target path is recomputed from the current middleware type, and the copy is
                // skipped when that path is blank.
                if (mwBak.exists() && mwBak.isFile()) {
                    String mw = middlewareConfigPath(info.getInstallPath(), serverName);
                    if (StringUtils.isNotBlank(mw)) {
                        FileUtil.copy(mwBak, new File(mw), true);
                        logInfo("已还原 " + serverName + " 的中间件配置");
                    }
                }
                // catalina.sh
                File catalinaBak = new File(serverDir.getAbsolutePath() + File.separator + "catalina.sh");
                if (catalinaBak.exists()) {
                    FileUtil.copy(catalinaBak, new File(installPathOf(info) + File.separator + "bin" + File.separator + "catalina.sh"), true);
                }
                // regist.sh
                File registBak = new File(serverDir.getAbsolutePath() + File.separator + "regist.sh");
                if (registBak.exists()) {
                    FileUtil.copy(registBak, new File(installPathOf(info) + File.separator + "script" + File.separator + "regist.sh"), true);
                }
            }
        } catch (Exception e) {
            logError("回退本地文件异常", e);
            return "回退本地文件异常：" + e.toString();
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    // ==================================================================
    // 工具方法
    // ==================================================================

    private static List<MachineInfo> getEnableMachines() {
        // A null list becomes an empty one so callers can loop without a null check.
        List<MachineInfo> list = MachineInfoManager.getInstance().getEnableMachineInfo();
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 构建指定 IP 机器上需处理的业务服务的 serverJson（按机器 IP 匹配，同名服务只取一次），
     * 用于调用 robotIpChange 代理接口时一并传递。
     * 格式：[{"name":"服务名","path":"安装路径"},...]
     */
    private static String buildServerJsonForIp(String ip) {
        // Builds a JSON array of {"name","path"} for services on the machine with exactly this IP
        // whose names match BIZ_SERVER_KEYS and which have an install path; the first service of
        // each name wins. A blank IP gives "[]".
        JSONArray array = new JSONArray();
        if (StringUtils.isBlank(ip)) {
            return array.toJSONString();
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (infoList == null) {
            return array.toJSONString();
        }
        Set<String> added = new HashSet<>();
        for (ServerInfo info : infoList) {
            if (info.getMachineInfo() == null || !Objects.equals(ip, info.getMachineInfo().getIp())) {
                continue;
            }
            String serverName = info.getServerName();
            String installPath = installPathOf(info);
            if (StringUtils.isBlank(serverName) || StringUtils.isBlank(installPath)
                    || !needHandleServer(serverName)) {
                continue;
            }
            // Set.add returns false for a name already seen, which is how later duplicates are
            // dropped.
            if (added.add(serverName)) {
                JSONObject obj = new JSONObject();
                obj.put("name", serverName);
                obj.put("path", installPath);
                array.add(obj);
            }
        }
        return array.toJSONString();
    }

    /** 主节点（监控节点）所在机器的 machine_info id：优先实际本机，其次固定 MASTER_MACHINE_ID */
    private static String getLocalMachineId() {
        // Prefers the real local machine record; MASTER_MACHINE_ID is used only when no local
        // machine with an id is known.
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        if (local != null && StringUtils.isNotBlank(local.getId())) {
            return local.getId();
        }
        return MASTER_MACHINE_ID;
    }

    private static String getMasterIp() {
        // Looks up MASTER_MACHINE_ID first and falls back to the local machine; returns "" when
        // neither is known.
        MachineInfo master = MachineInfoManager.getInstance().getMachineInfoById(MASTER_MACHINE_ID);
        if (master != null && StringUtils.isNotBlank(master.getIp())) {
            return master.getIp();
        }
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        return local == null ? "" : local.getIp();
    }

    private static String getMasterMonitorDir() {
        // Same lookup order as getMasterIp; falls back to E_MONITOR_ROOT_PATH only when no local
        // machine is known.
        MachineInfo master = MachineInfoManager.getInstance().getMachineInfoById(MASTER_MACHINE_ID);
        if (master != null && StringUtils.isNotBlank(master.getMonitorDir())) {
            return master.getMonitorDir();
        }
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        return local == null ? RuntimeUtil.E_MONITOR_ROOT_PATH : local.getMonitorDir();
    }

    /** 服务安装路径：优先 installPath，否则 serverDir */
    private static String installPathOf(ServerInfo info) {
        // Falls back to the server folder and returns "" when both are blank, so callers can test
        // with isBlank.
        if (StringUtils.isNotBlank(info.getInstallPath())) {
            return info.getInstallPath();
        }
        String dir = info.getServerDir();
        return StringUtils.isBlank(dir) ? "" : dir;
    }

    /** config-center 路径：{安装路径}/webapps/ROOT/WEB-INF/classes/weaver/config/config-center */
    private static String configCenterPath(ServerInfo info) {
        // Returns "" when there is no install path, which backupDirIfExist treats as nothing to
        // back up.
        String installPath = installPathOf(info);
        if (StringUtils.isBlank(installPath)) {
            return "";
        }
        return installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator
                + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator
                + "config" + File.separator + "config-center";
    }

    /** nginx 配置目录：安装路径/conf.d */
    private static String nginxConfPath(ServerInfo info) {
        // Returns "" when there is no install path.
        String installPath = installPathOf(info);
        if (StringUtils.isBlank(installPath)) {
            return "";
        }
        return installPath + File.separator + "conf.d";
    }

    /** 中间件配置文件路径 */
    private static String middlewareConfigPath(String installPath, String serverName) {
        // Mirrors the file choice of changeMiddlewareIp so backup and rollback address the same
        // file; returns "" for no path, no parent or an unsupported middleware type.
        if (StringUtils.isBlank(installPath)) {
            return "";
        }
        String parent = new File(installPath).getParent();
        if (parent == null) {
            return "";
        }
        if (PlatformConfigHelper.isServicesTongWeb()) {
            return parent + File.separator + "middleware" + File.separator + "domains"
                    + File.separator + serviceDomainName(serverName) + File.separator + "bin"
                    + File.separator + "external.vmoptions";
        } else if (PlatformConfigHelper.isServicesTongWeb8()) {
            return parent + File.separator + "middleware" + File.separator + "domains"
                    + File.separator + serviceDomainName(serverName) + File.separator + "conf"
                    + File.separator + "tongweb.xml";
        } else if (PlatformConfigHelper.isServicesAasV10()) {
            return parent + File.separator + "middleware" + File.separator + "aas"
                    + File.separator + "domains" + File.separator + "mydomain"
                    + File.separator + "config" + File.separator + "domain.xml";
        } else if (PlatformConfigHelper.isServicesInforSuiteV10()) {
            return parent + File.separator + "middleware" + File.separator + "as"
                    + File.separator + "domains" + File.separator + "domain1"
                    + File.separator + "config" + File.separator + "domain.xml";
        } else if (PlatformConfigHelper.isServicesTomcat()) {
            return installPath + File.separator + "bin" + File.separator + "catalina.sh";
        }
        return "";
    }

    /**
     * Returns the first service with this exact name on the given machine, or null when there is
     * none.
     */
    private static ServerInfo findLocalServer(List<ServerInfo> infoList, String serverName, String localMachineId) {
        if (infoList == null) {
            return null;
        }
        for (ServerInfo info : infoList) {
            if (!Objects.equals(serverName, info.getServerName())) {
                continue;
            }
            String machineId = info.getMachineInfo() == null ? null : info.getMachineInfo().getId();
            if (Objects.equals(localMachineId, machineId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Case-sensitive substring test against each key; for example "weaver-im-server" matches
     * through "weaver-im", while a name that contains only "e10" without a dash matches none.
     */
    private static boolean needHandleServer(String serverName) {
        for (String key : BIZ_SERVER_KEYS) {
            if (serverName.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins entries in map order as "old:new" separated by commas; {A -> B, C -> D} becomes
     * "A:B,C:D" and an empty map gives "".
     */
    private static String mapToStr(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }
}
