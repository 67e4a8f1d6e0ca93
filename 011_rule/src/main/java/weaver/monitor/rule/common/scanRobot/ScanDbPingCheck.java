/*
 * Checks, on a schedule, whether each business service's host can reach the database host named in
 * that service's JDBC url. process collects one row per service, drops rows whose source and
 * database IPs are equal, and collapses the rest to one task per source->target pair. It runs
 * those tasks on a fixed pool, locally through UtilShell or through the DO_LINUXSHELL endpoint on
 * the source host. Each result becomes one text line, which is appended to a per-source, per-day
 * file and also written as a batch to LogUtil under the dbPing tag. The RUNNING flag is
 * per-instance state that allows only one round at a time.
 */
package weaver.monitor.rule.common.scanRobot;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.UtilShell;

/**
 * 服务与数据库IP连通性检测类
 * <p>
 * 通过 {@link ServerInfoManager#getE10ServerInfoList()} 获取业务服务列表，按服务ID从
 * {@link DatabaseServerInfoManager#getServerDatabase} 读取数据库连接url并解析出数据库IP，
 * 汇总成「业务服务 -> 数据库IP」关系行。同机的关系不检测，其余按「源IP->目标IP」去重后，
 * 在源机器上执行ping：源机器为本机({@link MachineInfoManager#getLocalMachine()})时本地执行，
 * 否则通过HTTP调用源机器上的代理服务 DO_LINUXSHELL（{@link HttpClient#doPostSecurityByIp}）执行。
 * <p>
 * 结果按「源IP」聚合写到磁盘独立目录 {app.data.path}/dbPing/{sourceIp}/{yyyyMMdd}.log，
 * 每天一个文件，每个「源IP -> 目标IP」按次追加一行；同时本轮汇总写入平台日志。
 * Windows环境不执行检测。
 */
public class ScanDbPingCheck extends CronScheduleRuleTemplate {
    /**
     * 平台日志(LogUtil)维度标识
     */
    private static final String TAG = "dbPing";

    /**
     * 每轮平台日志最大保留行数
     */
    private static final int LOG_KEEP_LINES = 1000;

    /**
     * ping结果日志独立目录(磁盘，按天存放)
     * 结构: {app.data.path}/dbPing/{serverIp}/{yyyyMMdd}.log
     * serverIp为执行ping的源机器IP；每个「源IP -> 目标IP」按次追加一行
     */
    private static final String LOG_DIR = RuntimeUtil.getAppDataPath() + File.separator + TAG + File.separator;

    /**
     * 按天日志文件名后缀
     */
    private static final String PING_LOG_SUFFIX = ".log";

    /**
     * ping日志分隔符
     */
    private static final String SEP = " | ";

    /**
     * ping日志时间格式
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * linux ping统计行平均时延正则: min/avg/max = 1.2/2.3/4.5/0.6 ms
     */
    private static final Pattern LINUX_AVG_PATTERN = Pattern.compile("=\\s*[\\d.]+/([\\d.]+)/");

    /**
     * 丢包率正则: 0% packet loss
     */
    private static final Pattern LOSS_PATTERN = Pattern.compile("([\\d.]+)%\\s*packet\\s*loss");

    /**
     * windows ping 统计平均值正则: Average = 1ms / 平均 = 1ms
     */
    private static final Pattern WIN_AVG_PATTERN = Pattern.compile("(?:Average|平均)\\s*=\\s*([\\d.]+)ms");

    /**
     * 数据库地址允许的字符，防止拼入ping命令时被注入其它shell命令
     */
    private static final Pattern SAFE_HOST_PATTERN = Pattern.compile("[A-Za-z0-9._:\\[\\]-]+");

    /**
     * 防止本定时任务重叠执行
     */
    private final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * windows环境跳过日志只打印一次
     */
    private final AtomicBoolean WINDOWS_SKIP_LOGGED = new AtomicBoolean(false);

    /**
     * 名称为以下之一的服务，即使被判定为无数据库服务也不排除
     */
    private static final Set<String> NO_DB_SERVER_INCLUDES = Collections.singleton("weaver-im");

    /**
     * Runs once per cron tick: collect, build tasks, execute, then write. Each step consumes the
     * previous step's list, so the order cannot change.
     */
    @Override
    public void process() {
        // 默认开启；如需关闭可通过规则参数 dbPing.enable 设置为 false
        if (!"true".equalsIgnoreCase(getProperty("dbPing.enable", "true"))) {
            // Only the text "true", in any letter case, keeps the rule on; values such as "yes" or
            // "1" disable it just as "false" does.
            return;
        }

        // windows环境不支持该检测：跳过并提示信息（仅打印一次，避免每轮重复输出）
        if (SystemUtils.IS_OS_WINDOWS) {
            // The flag goes from false to true only once per instance, so only the first Windows
            // round logs and later rounds return silently.
            if (WINDOWS_SKIP_LOGGED.compareAndSet(false, true)) {
                logger.info("dbPing 当前为 Windows 环境，本规则不支持，已跳过整轮检测（仅提示一次）");
            }
            return;
        }

        // Claims the running flag atomically. This early return must stay outside the try: if it
        // were inside, the finally block would clear a flag still held by the round that is
        // running.
        if (!RUNNING.compareAndSet(false, true)) {
            logger.info("dbPing 上一轮检测未结束，跳过本轮");
            return;
        }
        try {
            List<DbRelationRow> relations = collectRelations();
            // With nothing collected, the round leaves a note in the platform log and returns. The
            // finally block still releases the flag.
            if (relations.isEmpty()) {
                LogUtil.writeLog(TAG, "", "dbPing ::开始检测 ::本轮未采集到任何「业务服务 -> 数据库」对应关系，跳过ping检测", LOG_KEEP_LINES);
                logger.info("dbPing 未获取到任何服务与数据库的对应关系，本轮跳过");
                return;
            }

            List<DbPingTask> tasks = buildPingTasks(relations);
            List<PingResult> results = executePingTasks(tasks);
            // writePingLog appends to the disk files first and returns the same text, which then
            // goes to the platform log capped at LOG_KEEP_LINES.
            String pingLog = writePingLog(results);
            LogUtil.writeLog(TAG, "", pingLog, LOG_KEEP_LINES);
        } catch (Throwable t) {
            logger.error("dbPing 服务与数据库IP连通性检测异常", t);
            LogUtil.writeLog(TAG, "", "dbPing ::检测异常 :: " + t.getMessage(), LOG_KEEP_LINES);
        } finally {
            // Always runs, even after the early return above, so the next tick can start.
            RUNNING.set(false);
        }
    }

    /**
     * 采集「业务服务 -> 数据库」对应关系
     * <p>
     * 业务服务来自 {@link ServerInfoManager#getE10ServerInfoList()}。无数据库服务
     * （{@link #NO_DB_SERVER_INCLUDES} 中的除外）、机器信息缺失、取不到或解析不出db url的服务跳过。
     * <br>
     * 最终返回「dbIp/dbPort/dbName、dbType、serverIp、serverName、sameHost」行：
     * 每个服务一行，相同「源IP -> 目标IP」的ping命令由 {@link #buildPingTasks} 去重，只ping一次。
     */
    private List<DbRelationRow> collectRelations() {
        List<DbRelationRow> relations = new ArrayList<>();

        // 查询所有平台服务，下面只保留有数据库连接的服务参与ping检测
        List<ServerInfo> allServers;
        try {
            // If the listing fails, the empty list is returned, and process treats that the same
            // as finding no relations.
            allServers = ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList();
        } catch (Exception e) {
            logger.error("dbPing 获取业务服务列表失败", e);
            return relations;
        }
        if (allServers == null || allServers.isEmpty()) {
            return relations;
        }

        DatabaseServerInfoManager dbManager = DatabaseServerInfoManager.getInstance();

        for (ServerInfo serverInfo : allServers) {
            String serverName = serverInfo.getServerName();

            // 过滤无数据库服务，但 NO_DB_SERVER_INCLUDES 中的服务除外
            if (dbManager.isNoDbServer(serverName) && !NO_DB_SERVER_INCLUDES.contains(serverName)) {
                continue;
            }

            // 服务所在(源)机器
            MachineInfo serverMachine = serverInfo.getMachineInfo();
            // The machine IP is required: it decides where the ping runs and becomes the directory
            // name of the log file.
            if (serverMachine == null || StringUtils.isBlank(serverMachine.getIp())) {
                logger.info("dbPing 服务[{}]机器信息缺失，跳过", serverName);
                continue;
            }

            // ---- 按服务ID读取数据库连接配置，取其中的 url ----
            String dbUrl = null;
            try {
                // A read failure is logged at info level and then handled like a missing url by
                // the blank check below.
                Map<String, String> dbConfig = dbManager.getServerDatabase(serverInfo.getId());
                dbUrl = dbConfig == null ? null : dbConfig.get("url");
            } catch (Exception e) {
                logger.info("dbPing 服务[{}]数据库连接配置读取失败：{}", serverName, e.getMessage());
            }
            if (StringUtils.isBlank(dbUrl)) {
                // Only an exempted service logs on this path; any other service without a url is
                // skipped silently.
                if (NO_DB_SERVER_INCLUDES.contains(serverName)) {
                    logger.info("dbPing 豁免服务[{}]未取到数据库连接配置(url为空)，跳过", serverName);
                }
                continue;
            }

            // ---- 从db url解析出 数据库IP + 端口 + 数据库名称 ----
            DbUrlInfo dbInfo = parseDbUrl(dbUrl);
            if (dbInfo == null || StringUtils.isBlank(dbInfo.dbIp)) {
                logger.info("dbPing 服务[{}]的db url无法解析出数据库地址，跳过", serverInfo.getServerName());
                continue;
            }

            boolean sameHost = serverMachine.getIp().equals(dbInfo.dbIp);
            relations.add(new DbRelationRow(
                    dbInfo.dbIp, dbInfo.dbPort, dbInfo.dbName, dbInfo.dbType,
                    serverMachine.getIp(), serverInfo.getServerName(), sameHost));
        }
        return relations;
    }

    /**
     * 从db url解析出数据库IP、数据库名称；并尝试带出端口、数据库类型
     * <p>
     * 支持常见的jdbc url形式：
     * jdbc:mysql://10.1.1.1:3306/db?... 、jdbc:oracle:thin:@//10.1.1.1:1521/sid、
     * jdbc:oracle:thin:@10.1.1.1:1521:sid、jdbc:postgresql://10.1.1.1:5432/db 等。
     * 本方法不判断jdbc类型，统一按 [协议]://host 或 @host 的尾部结构解析。
     */
    private DbUrlInfo parseDbUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        String trimmed = url.trim();
        if (!trimmed.toLowerCase().startsWith("jdbc:")) {
            return null;
        }

        DbUrlInfo info = new DbUrlInfo();
        // 数据库类型：jdbc:后的第一个段，如 mysql
        int typeEnd = trimmed.indexOf(':', 5);
        info.dbType = typeEnd > 5 ? trimmed.substring(5, typeEnd).toLowerCase() : null;

        String hostPart;
        String pathPart = null;
        int idx = trimmed.indexOf("//");
        if (idx > -1) {
            String rest = trimmed.substring(idx + 2);
            // host部分截止到第一个 / 或 ?
            int end = rest.length();
            int slash = rest.indexOf('/');
            int qmark = rest.indexOf('?');
            // The host ends at whichever of '/' or '?' comes first. When neither appears, it takes
            // the whole rest, as in "h:5432".
            if (slash > -1 && (qmark < 0 || slash < qmark)) {
                end = slash;
            } else if (qmark > -1) {
                end = qmark;
            }
            hostPart = rest.substring(0, end);
            // 路径部分取第一个 / 之后并去掉参数，如 db?a=b -> db
            if (slash > -1) {
                String pathAndParam = rest.substring(slash + 1);
                int qm = pathAndParam.indexOf('?');
                pathPart = qm > -1 ? pathAndParam.substring(0, qm) : pathAndParam;
            }
        } else {
            // 兼容 jdbc:type:@host:port:sid 形式，取@之后
            int at = trimmed.indexOf('@');
            if (at < 0) {
                return null;
            }
            String payload = trimmed.substring(at + 1);
            // host:port[:sid]
            String[] seg = payload.split(":", 3);
            if (seg.length >= 2) {
                hostPart = seg[0];
                info.dbPort = parseIntSafely(seg[1]);
                pathPart = seg.length > 2 ? seg[2] : null;
            } else {
                return null;
            }
        }

        // hostPart可能为 ip、ip:port、[ipv6]、[ipv6]:port 等，统一处理
        // 去掉用户信息部分 user:pass@
        int atIn = hostPart.lastIndexOf('@');
        if (atIn > -1) {
            hostPart = hostPart.substring(atIn + 1);
        }

        // 处理带端口的场景: [ipv6]:port 或 ipv4:port
        if (hostPart.startsWith("[")) {
            int rb = hostPart.indexOf(']');
            if (rb < 0) {
                return null;
            }
            info.dbIp = hostPart.substring(0, rb + 1);
            String portPart = hostPart.substring(rb + 1);
            if (portPart.startsWith(":")) {
                info.dbPort = parseIntSafely(portPart.substring(1));
            }
        } else {
            int colon = hostPart.indexOf(':');
            if (colon > -1) {
                info.dbIp = hostPart.substring(0, colon).trim();
                info.dbPort = parseIntSafely(hostPart.substring(colon + 1).trim());
            } else {
                info.dbIp = hostPart.trim();
            }
        }

        if (StringUtils.isBlank(info.dbIp)) {
            return null;
        }
        // 数据库地址会拼入shell命令，含其它字符时视为无法解析
        if (!SAFE_HOST_PATTERN.matcher(info.dbIp).matches()) {
            return null;
        }
        // A blank path leaves dbName null, which the log line shows as "-".
        if (StringUtils.isNotBlank(pathPart)) {
            info.dbName = pathPart;
        }
        return info;
    }

    /**
     * 基于采集到的关系构建ping任务去重集合
     * <p>
     * 同一个数据库IP可能被多个业务服务使用。这里按「源IP -> 目标IP」作键去重，
     * 每个唯一组合只执行一次ping；本机内部的组合(sameHost)直接跳过不ping。
     */
    private List<DbPingTask> buildPingTasks(List<DbRelationRow> relations) {
        // LinkedHashMap keeps first-seen order, so tasks, and therefore log lines, follow the
        // order of the service list.
        Map<String, DbPingTask> taskMap = new LinkedHashMap<>();
        for (DbRelationRow rel : relations) {
            if (rel.sameHost) {
                continue;
            }
            String key = rel.serverIp + "->" + rel.dbIp;
            if (!taskMap.containsKey(key)) {
                taskMap.put(key, new DbPingTask(rel.serverIp, rel.dbIp, rel.dbPort, rel.dbName, rel.dbType));
            }
        }
        return new ArrayList<>(taskMap.values());
    }

    /**
     * 并发执行所有去重后的ping任务
     * <p>
     * 源机器不是本机时通过HTTP代理到源机器本地执行ping
     * （{@link HttpClient#doPostSecurityByIp}）。
     */
    private List<PingResult> executePingTasks(List<DbPingTask> tasks) {
        if (tasks.isEmpty()) {
            return Collections.emptyList();
        }
        int threadCount = getIntProperty("dbPing.threadCount", 8);
        // The pool size comes from dbPing.threadCount (default 8), which caps how many pings run
        // at once.
        ExecutorService executor = ExecutorFactory.getFixedThreadPool("DbPingCheck", threadCount);
        List<Future<PingResult>> futures = new ArrayList<>();
        for (DbPingTask task : tasks) {
            // Every task is submitted before any result is awaited, so the pings run concurrently
            // instead of one after another.
            futures.add(executor.submit(() -> executePing(task)));
        }

        List<PingResult> results = new ArrayList<>();
        // ping本身有超时，这里给足执行等待时间
        int pingCount = getIntProperty("dbPing.pingCount", 3);
        int pingTimeoutSec = getIntProperty("dbPing.pingTimeoutSec", 2);
        // With the defaults the wait is 3 * 2 + 10 = 16 seconds. It applies to each get call,
        // counted from when that call starts. With the defaults the 30 s remote timeout is longer
        // than this wait, so a stalled remote call shows up here as a wait failure.
        long waitSec = pingCount * pingTimeoutSec + 10L;
        // Futures were added in task order, so index i pairs each future with its own task.
        for (int i = 0; i < futures.size(); i++) {
            Future<PingResult> future = futures.get(i);
            DbPingTask task = tasks.get(i);
            PingResult result;
            try {
                result = future.get(waitSec, TimeUnit.SECONDS);
            } catch (Exception e) {
                // cancel(true) interrupts the task if it is still running. The result then records
                // the exception text as the reason.
                future.cancel(true);
                result = PingResult.fail(task.serverIp, task.dbIp, "执行等待超时或异常：" + e.getMessage());
            }
            // 把数据库名称/端口透传到结果上，便于落盘时使用
            result.dbName = task.dbName;
            result.dbPort = task.dbPort;
            results.add(result);
        }
        return results;
    }

    /**
     * 在源机器(serverIp)上向目标数据库IP(dbIp)执行ping
     * <p>
     * serverIp是本机则本地执行(UtilShell)，否则走HTTP代理到源机器本地执行。
     */
    private PingResult executePing(DbPingTask task) {
        try {
            String shellResult;
            // Only a source IP equal to the local machine's IP runs the ping here; every other
            // source is handled over HTTP.
            if (isMasterMachine(task.serverIp)) {
                String cmd = buildPingCommand(task.dbIp);
                // The local shell timeout reads the same dbPing.remoteTimeoutMs key, as a long,
                // with a default of 30000 ms.
                shellResult = UtilShell.doLinuxShellByJava(cmd, getLongProperty("dbPing.remoteTimeoutMs", 30000L), null, TAG);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("shell", buildPingCommand(task.dbIp));
                // The command travels in the "shell" parameter. The same property value is passed
                // for both int timeout arguments.
                String respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", task.serverIp, params,
                        getIntProperty("dbPing.remoteTimeoutMs", 30000), getIntProperty("dbPing.remoteTimeoutMs", 30000));
                shellResult = parseRemoteShellOutput(respon);
            }
            // Every failure path of parseRemoteShellOutput returns "", so all of them end up here
            // as "命令无输出".
            if (StringUtils.isBlank(shellResult)) {
                return PingResult.fail(task.serverIp, task.dbIp, "命令无输出");
            }
            return parsePingResult(task, shellResult);
        } catch (Exception e) {
            logger.error("dbPing 在机器[{}]上ping[{}]异常", task.serverIp, task.dbIp, e);
            return PingResult.fail(task.serverIp, task.dbIp, "执行异常：" + e.getMessage());
        }
    }

    /**
     * 判断IP是否为本机(监控服务所在机器)
     * <p>
     * 数据库IP必须由源机器执行ping，因此只有源机器就是本机时才能走本地，
     * 否则一律通过HTTP代理到源机器本地执行。
     */
    private boolean isMasterMachine(String ip) {
        // The local machine is looked up on every call. A null machine makes the result false,
        // which sends the task down the remote path.
        MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
        return localMachine != null && ip.equals(localMachine.getIp());
    }

    /**
     * 构建ping命令（按操作系统区分参数）
     */
    private String buildPingCommand(String targetIp) {
        int count = getIntProperty("dbPing.pingCount", 3);
        int timeoutSec = getIntProperty("dbPing.pingTimeoutSec", 2);
        if (SystemUtils.IS_OS_WINDOWS) {
            // windows的ping单位是毫秒
            return "ping -n " + count + " -w " + timeoutSec * 1000 + " " + targetIp;
        }
        return "ping -c " + count + " -W " + timeoutSec + " " + targetIp;
    }

    /**
     * 解析代理服务DO_LINUXSHELL返回的报文，取出shell执行输出(data字段)；
     * data为空时记录message字段。
     */
    private String parseRemoteShellOutput(String respon) {
        // All failures return an empty string rather than null, which the caller treats as no
        // output.
        if (StringUtils.isBlank(respon)) {
            return "";
        }
        try {
            Map<String, Object> result = JsonUtil.toObjectMap(respon);
            if (result == null) {
                return "";
            }
            Object data = result.get("data");
            // data is converted with toString, so any non-blank JSON value counts as the shell
            // output.
            if (data != null && StringUtils.isNotBlank(data.toString())) {
                return data.toString();
            }
            // data为空时记录message(缺失则记录原始报文)，便于排查
            Object msg = result.get("message");
            logger.info("dbPing 代理执行ping返回失败：{}", msg == null ? respon : msg);
            return "";
        } catch (Exception e) {
            logger.error("dbPing 解析代理返回报文失败", e);
            return "";
        }
    }

    /**
     * 解析ping输出结果
     */
    private PingResult parsePingResult(DbPingTask task, String output) {
        // Starts with alive false and all text fields null. Only the fields set below change.
        PingResult result = new PingResult(task.serverIp, task.dbIp);
        boolean isWin = output.contains("TTL=");
        // 连通性：linux出现 bytes from，windows出现 TTL=
        result.alive = isWin ? output.contains("TTL=") : output.contains("bytes from");

        // The value is stored without the % sign: "0% packet loss" gives "0", and "100% packet
        // loss" gives "100".
        result.lossRate = matchFirstGroup(LOSS_PATTERN, output);
        // For "rtt min/avg/max/mdev = 0.41/0.52/0.66/0.10 ms" the Linux pattern captures the
        // second number, 0.52, which becomes "0.52ms".
        String avg = isWin ? matchFirstGroup(WIN_AVG_PATTERN, output) : matchFirstGroup(LINUX_AVG_PATTERN, output);
        result.avgDelayMs = avg == null ? "" : avg + "ms";

        // 不通且取不到丢包率时，把压缩空白后的原始输出(最多300字符)写入日志，便于定位原因
        if (!result.alive && StringUtils.isBlank(result.lossRate)) {
            result.rawOutput = StringUtils.abbreviate(output.replaceAll("\\s+", " "), 300);
        }
        return result;
    }

    /**
     * Returns group 1 of the first match anywhere in the output, or null when the pattern never
     * matches.
     */
    private String matchFirstGroup(Pattern pattern, String output) {
        Matcher matcher = pattern.matcher(output);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * 将本轮全部ping结果落到磁盘独立目录，并返回汇总文本用于写入平台日志。
     * <p>
     * <b>按「源IP」维度聚合写盘</b>：同一源机器(sourceIp)上ping的所有目标数据库的
     * 结果落到同一文件，每个目标数据库一行。
     * <p>
     * 磁盘目录结构如下（每天一个文件）：
     * <pre>
     *   {app.data.path}/dbPing/
     *     └── {sourceIp}/                  ← 源（执行ping）机器IP
     *           └── {yyyyMMdd}.log         ← 该源机器当天ping各数据库IP的结果
     *
     *   一行格式：
     *   {时间} | {源IP} -> {目标IP}[:端口] | 数据库={名称} | 结果={通/不通} | 平均时延={时延} | 丢包率={丢包率}[ | 原始输出={输出}]
     * </pre>
     */
    private String writePingLog(List<PingResult> results) {
        // The date is read once per round and its hyphens are removed to form the yyyyMMdd file
        // name. A round that crosses midnight therefore stays in the first day's file.
        String dateDir = DateUtil.today();
        String fileName = dateDir.replace("-", "") + PING_LOG_SUFFIX;
        // 按源IP(执行ping的机器)聚合，同一源机器的多次ping结果落同一文件
        Map<String, StringBuilder> sourceLogMap = new LinkedHashMap<>();
        StringBuilder total = new StringBuilder();
        for (PingResult result : results) {
            // ---- 拼装单条ping结果文本(既写入平台日志，也写入磁盘独立文件) ----
            StringBuilder line = new StringBuilder();
            line.append(formatNow()).append(SEP)
                    .append(result.sourceIp)
                    .append(" -> ")
                    .append(result.targetIp)
                    .append(result.dbPort == null ? "" : ":" + result.dbPort)
                    .append(SEP).append("数据库=").append(result.dbName == null ? "-" : result.dbName)
                    .append(SEP)
                    .append("结果=").append(result.alive ? "通" : "不通")
                    .append(SEP)
                    .append("平均时延=").append(StringUtils.isBlank(result.avgDelayMs) ? "-" : result.avgDelayMs)
                    .append(SEP)
                    .append("丢包率=").append(StringUtils.isBlank(result.lossRate) ? "-" : result.lossRate);
            if (StringUtils.isNotBlank(result.rawOutput)) {
                line.append(SEP).append("原始输出=").append(result.rawOutput);
            }
            // Uses the platform line separator, so each result is one line in both the file and
            // the platform log.
            line.append(System.lineSeparator());
            total.append(line);
            // The same line text goes into the round total and into the builder for its source IP,
            // so both outputs match line for line.
            sourceLogMap.computeIfAbsent(result.sourceIp, k -> new StringBuilder()).append(line);
        }

        // ---- 按源IP维度追加到磁盘独立文件(每天一个文件，每个源IP独立目录) ----
        for (Map.Entry<String, StringBuilder> entry : sourceLogMap.entrySet()) {
            // The source machine IP is used directly as the directory name under LOG_DIR.
            String logFilePath = LOG_DIR + entry.getKey() + File.separator + fileName;
            // Creates dbPing/{sourceIp}/ on the first write for a new source or day.
            FileUtil.mkParentDirs(logFilePath);
            // Appends rather than overwrites, so repeated rounds on the same day accumulate in one
            // file.
            FileUtil.appendString(entry.getValue().toString(), logFilePath, "UTF-8");
        }

        // ---- 返回本轮全部结果文本，写入平台日志 ----
        return total.toString();
    }

    /**
     * Called once per line, so lines within one round can carry slightly different times.
     */
    private String formatNow() {
        return DateUtil.format(new Date(), DATE_PATTERN);
    }

    /**
     * Returns null for blank text, for non-numbers such as "port", and for overflowing values such
     * as "99999999999". Surrounding spaces are trimmed, so " 1521 " gives 1521.
     */
    private Integer parseIntSafely(String s) {
        try {
            return StringUtils.isBlank(s) ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 从db url解析出的数据库信息
     */
    private static class DbUrlInfo {
        // 数据库类型，如 mysql/oracle/postgresql
        private String dbType;
        // 数据库服务IP
        private String dbIp;
        // 端口，可为null
        private Integer dbPort;
        // 数据库名称/service_name/sid，可为null
        private String dbName;
    }

    /**
     * 一条「业务服务 -> 数据库」对应关系（按服务逐行展开）
     */
    private static class DbRelationRow {
        // 数据库服务IP
        private String dbIp;
        // 端口，可为null
        private Integer dbPort;
        // 数据库名称
        private String dbName;
        // 数据库类型
        private String dbType;
        // 源机器IP(执行ping的机器)
        private String serverIp;
        // 业务服务名称
        private String serverName;
        // 是否同机(同机则跳过ping)
        private boolean sameHost;

        DbRelationRow(String dbIp, Integer dbPort, String dbName, String dbType,
                      String serverIp, String serverName, boolean sameHost) {
            this.dbIp = dbIp;
            this.dbPort = dbPort;
            this.dbName = dbName;
            this.dbType = dbType;
            this.serverIp = serverIp;
            this.serverName = serverName;
            this.sameHost = sameHost;
        }
    }

    /**
     * 一条ping任务（去重后的「源IP -> 目标IP」唯一组合）
     */
    private static class DbPingTask {
        // 源机器IP(执行ping的机器)
        private String serverIp;
        // 目标数据库IP(被ping的机器)
        private String dbIp;
        // 端口，可为null
        private Integer dbPort;
        // 数据库名称
        private String dbName;
        // 数据库类型
        private String dbType;

        /**
         * Values come from the first relation row seen for this source->target pair.
         */
        DbPingTask(String serverIp, String dbIp, Integer dbPort, String dbName, String dbType) {
            this.serverIp = serverIp;
            this.dbIp = dbIp;
            this.dbPort = dbPort;
            this.dbName = dbName;
            this.dbType = dbType;
        }
    }

    /**
     * ping结果
     */
    private static class PingResult {
        // 源机器IP(执行ping的机器)
        private String sourceIp;
        // 目标数据库IP(被ping的机器)
        private String targetIp;
        // 数据库名称
        private String dbName;
        // 端口，可为null
        private Integer dbPort;
        // 是否连通
        private boolean alive;
        // 平均时延
        private String avgDelayMs;
        // 丢包率
        private String lossRate;
        // 原始输出或失败原因
        private String rawOutput;

        /**
         * alive starts false and the text fields start null. parsePingResult or fail fills them in
         * afterwards.
         */
        PingResult(String sourceIp, String targetIp) {
            this.sourceIp = sourceIp;
            this.targetIp = targetIp;
        }

        /**
         * 构造失败结果
         */
        static PingResult fail(String sourceIp, String targetIp, String reason) {
            // The reason is stored in rawOutput, so the log line prints it as "原始输出=". The delay
            // and loss rate stay null and print as "-".
            PingResult r = new PingResult(sourceIp, targetIp);
            r.alive = false;
            r.rawOutput = reason;
            return r;
        }
    }
}
