/*
 * Holds the mutable state of one upgrade run that many steps and threads read and update. That
 * state covers per-server UpProcess entries keyed by server id, the batches of selected server
 * ids, the packages to apply, progress and batch counters, and one-shot flags for shared SQL,
 * MongoDB and database checks. Selection flows from the id lists through upProcessMap to each
 * server's UpServerInfo, which lets the task group servers by IP or drop a server by name. The
 * constructor supplies a fresh id, empty collections, CREATE_TASK status and a SQL timing tracker,
 * and Builder then overwrites persisted fields on such an instance.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpTimeUtil;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.tools.JvmConfigUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

public class UpTask {

    UpgradeLogger logger = new UpgradeLogger();

    /**
     * Static, so one value is shared by every task in the JVM; assigning it for one task changes
     * it for all of them.
     */
    public static String targetPage = "";

    /**
     * id and taskId are separate values: the constructor generates taskId as a UUID, while id
     * stays null unless it is set or copied by Builder.
     */
    private String id;

    private String taskId;

    /**
     * IP shown to other operators by both message methods, as the owner of the running task.
     */
    private String ip;
    private int isPreUpgrade;
    private boolean ipChanged = false;
    /**
     * Must be set before getCurrentTaskMsg is called, because that method reads its name without a
     * null check.
     */
    private ContainerTypeEnum containerType;

    private UpPolicyEnum upPolicy;

    private String emonitorVersion;

    private String upgradeToolVersion;


    /**
     * Keyed by server id. Every id placed in the selection lists is expected to have an entry
     * here, since the grouping and removal methods use the looked-up UpProcess directly.
     */
    private Map<String, UpProcess> upProcessMap;

    // 冷启,热启等，界面配置的数据，因为分批升级之后会动态移除已经成功的，所以在另一个变量存储一下
    private List<List<String>> selectedServerIdsList;
    private List<String> autoSkipErrorRestartServerIds;
    /**
     * Ids of the servers in the batch being processed; getSelectServerIdsGroupByIp reads this
     * list, not the full selection held in selectedServerIdsList.
     */
    private List<String> runningSelectServerIds;
    // 存储配置JVM失败的机器名称
    private CopyOnWriteArrayList<String> jvmConfigFailedServers = new CopyOnWriteArrayList<>();

    // 存储JVM配置项信息（异步加载）
    private volatile List<JvmConfigUtil.JvmConfigItem> jvmConfigItems;

    // 缓存每台机器的onlyI18nMark配置
    // key: 机器名称（serverName），value: onlyI18nMark配置值
    // 使用ConcurrentHashMap保证线程安全，在并行场景下多个线程可能同时访问此Map
    private Map<String, String> onlyI18nMarkCache = new ConcurrentHashMap<>();




    /**
     * Copy-on-write, so readers can iterate while packages are added. The first element supplies
     * the package name in getCurrentTaskMsg, and all elements feed getUpLables.
     */
    private CopyOnWriteArrayList<UpPackageFile> upgradePackages;

    /**
     * Starts as CREATE_TASK from the constructor. Builder may replace it with null, which both
     * message methods render as 未知.
     */
    private Status status;
    // 跳过此包，只有在锁定状态可以使用，跳过此包，后续的包正常执行
    private String skipPackage;


    /**
     * Null until setOperateRequestIp is called; the constructor does not create this set.
     */
    private HashSet<String> operateRequestIp;

    private float percent = 0;

    /**
     * Builder copies percent but not percentBase, so a rebuilt task starts percentBase at 0.
     */
    private float percentBase = 0;

    /**
     * Held in AtomicIntegers so each value is read and written atomically across threads; Builder
     * restores them with set rather than replacing the objects.
     */
    private AtomicInteger currentIndex = new AtomicInteger(0);

    private AtomicInteger total = new AtomicInteger(0);
    
    /**
     * 当前批次号，从1开始
     * 主要用于前端展示，方便用户理解任务处于第几批升级
     */
    private AtomicInteger currentBatch = new AtomicInteger(1);
    
    /**
     * 总批次数，记录整个升级任务总共需要分成多少批次
     */
    private AtomicInteger totalBatch = new AtomicInteger(0);
    // 是否已执行公共SQL
    private AtomicBoolean executedPublicSql = new AtomicBoolean(false);
    // 是否已执行MongoDB脚本
    private AtomicBoolean executedMongodb = new AtomicBoolean(false);
    // 数据库一致性检查是否已通过（true=通过或不需要检查，false=未通过）
    private AtomicBoolean dbCheckPassed = new AtomicBoolean(false);
    // 无需进行账套校验（一般是模块升级） false 代表需要进行检验
    private boolean notNeedVerifyCheck = false;
    
    // SQL执行时间跟踪器
    private SqlExecTimeTracker sqlExecTimeTracker;
    
    // 当前任务的描述，用于UI展示
    private String currentOperation;

    public String getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(String currentOperation) {
        this.currentOperation = currentOperation;
    }
    private String backupPath;
    private boolean canceled;
    /**
     * Stamped by the constructor, but Builder overwrites it unconditionally, including with null
     * when no createTime was given.
     */
    private String createTime;
    private String updateTime;
    // 升级记录创建的时候crmId
    private String crmId;

    private String dontExecuteSql;

    private boolean hasExtractAllPackageSqls = false;

    /**
     * 批量SQL去重标记位
     * 仅当 env.batch_execute_sql=true 时有效：
     * - false（默认）：执行前，将所有 alwaysexecute.sql 文件的内容合并后进行去重
     * - true：不做统一去重，在每个 alwaysexecute.sql 文件执行时单独进行去重
     */
    public boolean alreadyParseCommondbSql = false;

    /**
     * 重复升级标记位
     * 当 openRepeatedUpgrade=true 时并且存在ignoreerror.setting文件才生效：
     * - true：允许重复升级，遇到重复表、字段、索引等报错时忽略该报错继续执行
     * - false：正常执行，遇到重复相关报错时也会正常报错
     */
    public boolean openRepeatedUpgrade = false;

    /**
     * 是否不需要来源升级检查
     */
    private boolean isNotNeedCheck = false;
    private Integer addInstallStatus = 0;  //0 未应用加包；1 已加包
    private String configFilePath;

    // 自动断线重连升级，重连后的flag标识，用来处理页面二次升级前，断开连接的节点手动上线，再怎么点击，页面都不返回节点的问题。
    private int reconnectUpgradeFlag = 0;

    // 标记当前是否正在进行自动化升级
    public static volatile AtomicBoolean isAutoUpgradeRunning = new AtomicBoolean(false);

    //任务维度的升级结果东西，是根据每次的升级进行记录
    private JSONObject upgradeResultJson;

    public JSONObject getUpgradeResultJson() {
        return upgradeResultJson;
    }

    /**
     * Synchronized on the task, so concurrent writers replace the result object one at a time.
     */
    public synchronized void setUpgradeResultJson(JSONObject upgradeResultJson) {
        this.upgradeResultJson = upgradeResultJson;
    }

    /**
     * Hook执行失败时的上下文信息
     * 包含Hook类名和描述信息，用于在日志中记录失败原因
     */
    public static class HookFailureContext {
        /**
         * 失败的Hook类名
         */
        private String hookClassName;
        
        /**
         * Hook的简单名称（仅类名，不含包名）
         */
        private String hookSimpleName;
        
        /**
         * Hook的描述信息
         */
        private String descInfo;
        
        public HookFailureContext() {
        }
        
        public HookFailureContext(String hookClassName, String hookSimpleName, String descInfo) {
            this.hookClassName = hookClassName;
            this.hookSimpleName = hookSimpleName;
            this.descInfo = descInfo;
        }
        
        public String getHookClassName() {
            return hookClassName;
        }
        
        public void setHookClassName(String hookClassName) {
            this.hookClassName = hookClassName;
        }
        
        public String getHookSimpleName() {
            return hookSimpleName;
        }
        
        public void setHookSimpleName(String hookSimpleName) {
            this.hookSimpleName = hookSimpleName;
        }
        
        public String getDescInfo() {
            return descInfo;
        }
        
        public void setDescInfo(String descInfo) {
            this.descInfo = descInfo;
        }
        
        /**
         * 获取显示名称，优先使用简单名称，如果没有则从类名提取
         */
        public String getDisplayName() {
            // Prefers the short name whenever it is non-blank.
            if (Util.isNotBlank(hookSimpleName)) {
                return hookSimpleName;
            }
            // With neither name available, falls back to the fixed placeholder text.
            if (Util.isBlank(hookClassName)) {
                return "未知Hook";
            }
            // Strips the package part. For hookClassName "a.b.FooHook", lastIndexOf('.') is 3 and
            // the result is "FooHook"; a name without dots is returned whole.
            int lastIndex = hookClassName.lastIndexOf('.');
            return lastIndex > -1 ? hookClassName.substring(lastIndex + 1) : hookClassName;
        }
    }
    
    /**
     * 记录因Hook接口执行失败导致的最新失败信息
     */
    private HookFailureContext hookFailureContext;
    // 裸机升级前是否需重启monitor服务端
    // 0:不重启  1：重启（默认为不重启）
    private String upgradeMonitorRestart = "0";
    /**
     * Starts empty, then the constructor replaces it with DBUtil.getFinalDB("eteams"). There is no
     * setter, so it stays fixed for the task's life.
     */
    private String commondbName = "";
    private String autoUpdateImageMode;


    private Thread executesqlThread = null;

    private long restartTime;
    // 特殊升级
    private int isSpecialUpgrade;
    // 对比的总的备份文件数量
    public int allbakfilecount = 0;
    // 对比的总的备份文件中，同名且相同的文件数量
    public int bakfilecount = 0;
    /**
     * Each task owns its own UpHelper and WebSocketUtil instances; these are public instance
     * fields, not shared statics.
     */
    public UpHelper helper = new UpHelper();

    public WebSocketUtil webSocket = new WebSocketUtil();

    /**
     * Static and public, built with double-brace initialisation, which creates an anonymous
     * HashMap subclass. The map stays mutable and is shared by every task.
     */
    public static final Map<String, String> projectToFolderMap = new HashMap<String, String>() {{
        put("workflowcharts", "weapp-workflowchart");
        put("intcommon", "weapp-intcenter-common-ui");
        put("em", "weapp-emmessage");
        put("em-jssdk", "weapp-emjssdk");
        put("corpInvoice", "weapp-corp_invoice");
        put("invoiceWeb", "weapp-web_invoice");
    }};

    public UpTask() {

        // The UUID must exist before the tracker is built further down, because SqlExecTimeTracker
        // receives this.taskId.
        this.taskId = Util.getUUID();
        // Only the process map and the package list are built for concurrent access; the three id
        // lists are plain ArrayLists.
        this.upProcessMap = new ConcurrentHashMap<>();
        this.selectedServerIdsList = new ArrayList<>();
        this.runningSelectServerIds = new ArrayList<>();
        this.autoSkipErrorRestartServerIds = new ArrayList<>();
        this.upgradePackages = new CopyOnWriteArrayList<>();
        this.status = Status.CREATE_TASK;
        this.createTime = UpTimeUtil.getCurrentTimeString();
        //初始化commondbName
        this.commondbName = DBUtil.getFinalDB("eteams");
        // 初始化SQL执行时间跟踪器
        this.sqlExecTimeTracker = new SqlExecTimeTracker(this.taskId);
    }

    /**
     * Groups the running batch's server ids by the IP of each server's machine. For running ids
     * [s1, s2, s3], where s1 and s3 share host A and s2 is on host B, the result is {A: [s1, s3],
     * B: [s2]}. Id order within a group follows the running list, while key order is unspecified
     * because a HashMap is used.
     */
    public Map<String, List<String>> getSelectServerIdsGroupByIp() {
        Map<String, List<String>> resMap = new HashMap<>();
        for (int i = 0; i < getRunningSelectServerIds().size(); i++) {
            String serverId = getRunningSelectServerIds().get(i);
            UpProcess upProcess = getUpProcessById(serverId);
            UpServerInfo upServerInfo = upProcess.getUpServerInfo();
            String ip = upServerInfo.getMachineInfo().getIp();
            List<String> serverIds;
            if (resMap.containsKey(ip)) {
                // Copies the existing group before appending, then puts the copy back, so each put
                // stores a new list.
                serverIds = new ArrayList<>(resMap.get(ip));
            } else {
                serverIds = new ArrayList<>();
            }
            serverIds.add(serverId);
            resMap.put(ip, serverIds);
        }
        return resMap;
    }


    /**
     * Returns null when the id has no process entry.
     */
    public UpProcess getUpProcessById(String serverId) {
        return upProcessMap.get(serverId);
    }

    /**
     * Stores only the index and total. The percent argument is not written to the percent field,
     * which is set separately through setPercent.
     */
    public void changeProcess(float percent, int index, int total) {
        this.currentIndex.set(index);
        this.total.set(total);
    }

    /**
     * Collects the distinct labels of all packages, so duplicate labels collapse to one entry. It
     * then sorts them in place with VersionUtil.comparatorVersion using the false flag.
     */
    public List<String> getUpLables() {
        Set<String> set = this.upgradePackages.stream().map(UpPackageFile::getLable).collect(Collectors.toSet());
        List<String> list = new ArrayList<>(set);
        VersionUtil.comparatorVersion(list, false);
        return list;

    }

    /**
     * Flattens the batches into one list, keeping the first position of each id and dropping
     * repeats: [[a, b], [b, c]] gives [a, b, c]. Returns a new empty list when Util.isEmpty
     * reports no batches, so this method never returns null.
     */
    public List<String> getAllSelectServerIds() {
        Set<String> idsList = new LinkedHashSet<>();
        if (!Util.isEmpty(selectedServerIdsList)) {
            for (List list : selectedServerIdsList) {
                idsList.addAll(list);
            }
            return new ArrayList(idsList);
        }
        return new ArrayList<>();
    }

    public String getCurrentTaskMsg(HttpServletRequest request) {
        String statusStr = "任务状态：" + ((status == null) ? "未知" : status.getName()) + "，";
        // With no packages, the package segment is left out of the message entirely.
        String upgNameStr = Util.isEmpty(upgradePackages) ? "" : "补丁包名：" + upgradePackages.get(0).getPgFileName() + "，";
        String containerTypeStr = "升级类型为：" + containerType.getName() + "，";
        String username = "";
        try {
            // Any exception while reading the current authentication is printed and leaves
            // username empty, which the next step renders as 未知.
            username = SecurityContextHolder.getContext().getAuthentication().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String emonitorUser = "用户名：" + (Util.isBlank(username) ? "未知" : username) + "，";
        String ipStr = "升级人员IP：" + ip + "。";
        return statusStr + upgNameStr + containerTypeStr + emonitorUser + ipStr;
    }

    /**
     * Returns an HTML fragment with an inline SVG icon. It asks the current operator whether to
     * take over the task started from the recorded IP, and shows the current step name, or 未知 when
     * status is null.
     */
    public String getCurrentTaskMsgNew(HttpServletRequest request) {
        String svg = "<svg viewBox=\"64 64 896 896\" focusable=\"false\" data-icon=\"exclamation-circle\" width=\"1em\" height=\"1em\" fill=\"currentColor\" aria-hidden=\"true\"><path d=\"M512 64C264.6 64 64 264.6 64 512s200.6 448 448 448 448-200.6 448-448S759.4 64 512 64zm-32 232c0-4.4 3.6-8 8-8h48c4.4 0 8 3.6 8 8v272c0 4.4-3.6 8-8 8h-48c-4.4 0-8-3.6-8-8V296zm32 440a48.01 48.01 0 010-96 48.01 48.01 0 010 96z\"></path></svg>";
        String statusStr = "<div style='color: #faad14;line-height:1.9;'>" + svg + " 检测到来自另一台计算机（IP：" + ip + "）的升级任务正在执行（当前步骤：" + ((status == null) ? "未知" : status.getName()) + "）！请确认是否由本机接管此升级任务。<br/><span style='color:#000000d9'>接管影响：若确认接管，原计算机上的升级任务将中断，转由本机继续执行，原计算机将不再显示此任务。</span><br/><span style='color:#000000d9'>接管步骤：<span style='color:red'>运维平台>升级中心->历史升级->升级任务右侧“下载接回码”</span><span style='color:#000000d9'>，获取填入后继续升级。</span></div>";
        return statusStr;
    }

    public HookFailureContext getHookFailureContext() {
        return hookFailureContext;
    }

    public void setHookFailureContext(HookFailureContext hookFailureContext) {
        this.hookFailureContext = hookFailureContext;
    }

    /**
     * Resets the context to null, so getHookFailureContext returns null until the next failure is
     * recorded.
     */
    public void clearHookFailureContext() {
        this.hookFailureContext = null;
    }

    public List<String> getRunningSelectServerIds() {
        return runningSelectServerIds;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes the caller makes are
     * visible to the task.
     */
    public void setRunningSelectServerIds(List<String> runningSelectServerIds) {
        this.runningSelectServerIds = runningSelectServerIds;
    }

    public List<String> getAutoSkipErrorRestartServerIds() {
        return autoSkipErrorRestartServerIds;
    }

    public void setAutoSkipErrorRestartServerIds(List<String> autoSkipErrorRestartServerIds) {
        this.autoSkipErrorRestartServerIds = autoSkipErrorRestartServerIds;
    }

    public CopyOnWriteArrayList<String> getJvmConfigFailedServers() {
        return jvmConfigFailedServers;
    }

    // 由于它是异步初始化的，返回值可能为null
    public List<JvmConfigUtil.JvmConfigItem> getJvmConfigItems() {
        return jvmConfigItems;
    }

    /**
     * 设置JVM配置项信息
     * @param jvmConfigItems JVM配置项信息
     */
    public void setJvmConfigItems(List<JvmConfigUtil.JvmConfigItem> jvmConfigItems) {
        this.jvmConfigItems = jvmConfigItems;
    }

    /**
     * 添加配置JVM失败的机器名称
     * @param serverName 机器名称
     */
    public void addJvmConfigFailedServer(String serverName) {
        // Skips a name already present, so repeated calls for the same server add it only once.
        if (!jvmConfigFailedServers.contains(serverName)) {
            jvmConfigFailedServers.add(serverName);
        }
    }

    /**
     * 获取onlyI18nMark缓存
     * 用于缓存每台机器的onlyI18nMark配置
     * @return onlyI18nMark缓存Map，key为机器名称，value为onlyI18nMark配置值
     */
    public Map<String, String> getOnlyI18nMarkCache() {
        // Returns the live map, so entries put by callers are shared with every thread using this
        // task.
        return onlyI18nMarkCache;
    }

    /**
     * 设置onlyI18nMark缓存
     * @param onlyI18nMarkCache onlyI18nMark缓存Map
     */
    public void setOnlyI18nMarkCache(Map<String, String> onlyI18nMarkCache) {
        // Replaces the ConcurrentHashMap created at construction; thread safety afterwards depends
        // on the map type passed in.
        this.onlyI18nMarkCache = onlyI18nMarkCache;
    }

    public int getReconnectUpgradeFlag() {
        return reconnectUpgradeFlag;
    }

    public void setReconnectUpgradeFlag(int reconnectUpgradeFlag) {
        this.reconnectUpgradeFlag = reconnectUpgradeFlag;
    }

    public boolean isNotNeedCheck() {
        return isNotNeedCheck;
    }

    public void setNotNeedCheck(boolean notNeedCheck) {
        isNotNeedCheck = notNeedCheck;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isIpChanged() {
        return ipChanged;
    }

    public void setIpChanged(boolean ipChanged) {
        this.ipChanged = ipChanged;
    }

    public boolean isAlreadyParseCommondbSql() {
        return alreadyParseCommondbSql;
    }

    public void setAlreadyParseCommondbSql(boolean alreadyParseCommondbSql) {
        this.alreadyParseCommondbSql = alreadyParseCommondbSql;
    }

    public boolean isOpenRepeatedUpgrade() {
        return openRepeatedUpgrade;
    }

    public void setOpenRepeatedUpgrade(boolean openRepeatedUpgrade) {
        this.openRepeatedUpgrade = openRepeatedUpgrade;
    }

    public boolean getHasExtractAllPackageSqls() {
        return hasExtractAllPackageSqls;
    }

    public void setHasExtractAllPackageSqls(boolean hasExtractAllPackageSqls) {
        this.hasExtractAllPackageSqls = hasExtractAllPackageSqls;
    }

    public SqlExecTimeTracker getSqlExecTimeTracker() {
        return sqlExecTimeTracker;
    }

    public void setSqlExecTimeTracker(SqlExecTimeTracker sqlExecTimeTracker) {
        this.sqlExecTimeTracker = sqlExecTimeTracker;
    }

    /**
     * Removes every id whose server name matches from all batches and marks each matching process
     * UPGRADE_FAILED. Matching is by name, not id, so several ids sharing that name are all
     * removed. Iterator.remove allows deletion during traversal, so each batch list must support
     * removal. A batch that becomes empty stays in selectedServerIdsList as an empty list.
     */
    public void removeUpgradeServer(String serverName) {
        Iterator<List<String>> iterator = selectedServerIdsList.iterator();
        while (iterator.hasNext()) {
            List<String> list = iterator.next();
            Iterator<String> iterator1 = list.iterator();
            while (iterator1.hasNext()) {
                String serverId = iterator1.next();
                UpProcess upProcess = this.getUpProcessById(serverId);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                if (upServerInfo.getServerName().equals(serverName)) {
                    iterator1.remove();
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
                }
            }
        }
    }

    public long getRestartTime() {
        return restartTime;
    }

    public void setRestartTime(long restartTime) {
        this.restartTime = restartTime;
    }

    public int getCurrentIndex() {
        return currentIndex.get();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex.set(currentIndex);
    }

    public int getTotal() {
        return total.get();
    }

    public void setTotal(int total) {
        this.total.set(total);
    }
    
    public int getCurrentBatch() {
        return currentBatch.get();
    }
    
    public void setCurrentBatch(int currentBatch) {
        this.currentBatch.set(currentBatch);
    }
    
    public int getTotalBatch() {
        return totalBatch.get();
    }
    
    public void setTotalBatch(int totalBatch) {
        this.totalBatch.set(totalBatch);
    }

    /**
     * Returns the AtomicBoolean itself rather than its value, so callers change the shared flag
     * directly; no setter exists for it.
     */
    public AtomicBoolean getExecutedPublicSql() {
        return executedPublicSql;
    }

    public AtomicBoolean getExecutedMongodb() {
        return executedMongodb;
    }

    public AtomicBoolean getDbCheckPassed() {
        return dbCheckPassed;
    }

    public boolean getNotNeedVerifyCheck() {
        return notNeedVerifyCheck;
    }

    public void setNotNeedVerifyCheck(boolean notNeedVerifyCheck) {
        this.notNeedVerifyCheck = notNeedVerifyCheck;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getSkipPackage() {
        return skipPackage;
    }

    public void setSkipPackage(String skipPackage) {
        this.skipPackage = skipPackage;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(String crmId) {
        this.crmId = crmId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public HashSet<String> getOperateRequestIp() {
        return operateRequestIp;
    }

    public void setOperateRequestIp(HashSet<String> operateRequestIp) {
        this.operateRequestIp = operateRequestIp;
    }

    public CopyOnWriteArrayList<UpPackageFile> getUpgradePackages() {
        return upgradePackages;
    }

    public void setUpgradePackages(CopyOnWriteArrayList<UpPackageFile> upgradePackages) {
        this.upgradePackages = upgradePackages;
    }

    public String getCommondbName() {
        return commondbName;
    }

    /**
     * Returns the live list that removeUpgradeServer and getAllSelectServerIds also work on.
     */
    public List<List<String>> getSelectedServerIdsList() {
        return selectedServerIdsList;
    }

    public void setSelectedServerIdsList(List<List<String>> selectedServerIdsList) {
        this.selectedServerIdsList = selectedServerIdsList;
    }


    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public float getPercentBase() {
        return percentBase;
    }

    public void setPercentBase(float percentBase) {
        this.percentBase = percentBase;
    }

    public ContainerTypeEnum getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerTypeEnum containerType) {
        this.containerType = containerType;
    }


    /**
     * Returns the live concurrent map, so callers add processes to it directly; there is no
     * setter.
     */
    public Map<String, UpProcess> getUpProcessMap() {
        return upProcessMap;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getDontExecuteSql() {
        return dontExecuteSql;
    }

    public void setDontExecuteSql(String dontExecuteSql) {
        this.dontExecuteSql = dontExecuteSql;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public UpPolicyEnum getUpPolicy() {
        return upPolicy;
    }

    public void setUpPolicy(UpPolicyEnum upPolicy) {
        this.upPolicy = upPolicy;
    }

    public String getUpgradeToolVersion() {
        return upgradeToolVersion;
    }

    public void setUpgradeToolVersion(String upgradeToolVersion) {
        this.upgradeToolVersion = upgradeToolVersion;
    }

    public String getEmonitorVersion() {
        return emonitorVersion;
    }

    public void setEmonitorVersion(String emonitorVersion) {
        this.emonitorVersion = emonitorVersion;
    }

    /**
     * Static factory with the same name as the nested class; each call returns a new, empty
     * Builder.
     */
    public static Builder Builder(){
        return new Builder();
    }

    /**
     * Returns the boxed value, 0 by default; the setter stores whatever it is given, including
     * null.
     */
    public Integer getAddInstallStatu(){
        return addInstallStatus;
    }

    public void setAddInstallStatu(Integer status){

        this.addInstallStatus=status;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public int getIsPreUpgrade() {
        return isPreUpgrade;
    }

    public void setIsPreUpgrade(int isPreUpgrade) {
        this.isPreUpgrade = isPreUpgrade;
    }

    public String getUpgradeMonitorRestart() {
        return upgradeMonitorRestart;
    }

    public void setUpgradeMonitorRestart(String upgradeMonitorRestart) {
        this.upgradeMonitorRestart = upgradeMonitorRestart;
    }

    public String getAutoUpdateImageMode() {
        return autoUpdateImageMode;
    }

    public void setAutoUpdateImageMode(String autoUpdateImageMode) {
        this.autoUpdateImageMode = autoUpdateImageMode;
    }

    /**
     * Collects persisted task fields and applies them to a newly constructed UpTask. Fields it
     * does not carry, such as packages, the process map and the selection lists, keep the
     * constructor's defaults.
     */
    public static class Builder {
        private String id;
        private String taskId;
        private String ip;
        private ContainerTypeEnum containerType;
        private Status status;
        /**
         * Plain ints here; build copies them into the task's AtomicIntegers instead of replacing
         * those objects.
         */
        private int currentBatch;
        private int totalBatch;
        private int currentIndex;
        private int total;
        private float percent;
        private String dontExecuteSql;
        private String createTime;
        private String updateTime;
        private boolean canceled;
        private UpPolicyEnum upPolicy;

        private String upgradeToolVersion;


        private String emonitorVersion;

        private String crmId;
        private int isPreUpgrade;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder containerType(ContainerTypeEnum containerType) {
            this.containerType = containerType;
            return this;
        }

        public Builder status(Status status) {
            this.status = status;
            return this;
        }

        public Builder currentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
            return this;
        }

        public Builder total(int total) {
            this.total = total;
            return this;
        }

        public Builder percent(float percent) {
            this.percent = percent;
            return this;
        }

        public Builder dontExecuteSql(String dontExecuteSql) {
            this.dontExecuteSql = dontExecuteSql;
            return this;
        }

        public Builder createTime(String createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder updateTime(String updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public Builder canceled(boolean canceled) {
            this.canceled = canceled;
            return this;
        }

        public Builder upPolicy(UpPolicyEnum upPolicy) {
            this.upPolicy = upPolicy;
            return this;
        }

        public Builder upgradeToolVersion(String upgradeToolVersion) {
            this.upgradeToolVersion = upgradeToolVersion;
            return this;
        }


        public Builder emonitorVersion(String emonitorVersion) {
            this.emonitorVersion = emonitorVersion;
            return this;
        }

        public Builder crmId(String crmId) {
            this.crmId = crmId;
            return this;
        }

        public Builder currentBatch(int currentBatch) {
            this.currentBatch = currentBatch;
            return this;
        }
        
        public Builder totalBatch(int totalBatch) {
            this.totalBatch = totalBatch;
            return this;
        }
        
        public Builder isPreUpgrade(int isPreUpgrade) {
            this.isPreUpgrade = isPreUpgrade;
            return this;
        }
        
        /**
         * 构建UpTask对象
         * @return UpTask对象
         */
        public UpTask build() {
            // new UpTask() runs the normal constructor first, so a UUID taskId, createTime,
            // commondbName and a SqlExecTimeTracker are created. The tracker keeps that generated
            // id even after taskId is overwritten below.
            UpTask o = new UpTask();
            o.id = this.id;
            // Assigned unconditionally: an unset builder field writes null over the generated
            // taskId, and the same holds for createTime and status.
            o.taskId = this.taskId;
            o.ip = this.ip;
            o.containerType = this.containerType;
            o.status = this.status;
            // The builder's currentBatch defaults to 0, so a built task reports batch 0 unless
            // currentBatch was given. A directly constructed task starts at 1 instead.
            o.currentBatch.set(this.currentBatch);
            o.totalBatch.set(this.totalBatch);
            o.currentIndex.set(this.currentIndex);
            o.total.set(this.total);
            o.percent = this.percent;
            o.dontExecuteSql = this.dontExecuteSql;
            o.createTime = this.createTime;
            o.updateTime = this.updateTime;
            o.canceled = this.canceled;
            o.upPolicy = this.upPolicy;
            o.upgradeToolVersion = this.upgradeToolVersion;
            o.emonitorVersion = this.emonitorVersion;
            o.crmId = this.crmId;
            o.isPreUpgrade = this.isPreUpgrade;
            return o;
        }

    }


}
