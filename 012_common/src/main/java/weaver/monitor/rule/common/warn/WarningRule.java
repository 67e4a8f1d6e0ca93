/*
 * Evaluates every enabled, non-deleted warn option on a cron schedule and pushes the warnings it
 * finds. At class load it syncs warn ways found in secondary-development jars into the warn-way
 * table, and rewrites the comma-separated warnWayId lists of warn options to match. Each process()
 * call adjusts container-only options, starts two consumer tasks and refreshes the
 * upgrading-server cache. It then queues one task per option on a shared pool, guarded by a
 * per-option running flag. A task queries the option's data source per target, turns raw rows into
 * WarnInfoDTOs through a buildWarnInfoBywarnRule overload and hands them to
 * WarningSharedResource.pushMsg.
 */
package weaver.monitor.rule.common.warn;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.dfault.warn.SystemTimeWarning;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.warn.context.WarnOptionSimpleContent;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.rule.common.warnCenter.manager.MonitorDataSourceOperating;
import weaver.monitor.rule.secondev.manager.SecondDevManager;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * All fields are static, so every instance and every pool thread shares the mappers, the
 * upgrading-server cache, the pool and the running flags; process() overrides the template's entry
 * point.
 */
public class WarningRule extends CronScheduleRuleTemplate {

    private static final Logger logger = Logger.getLogger(WarningRule.class);

    /**
     * Mappers are fetched from the Spring context once, during class initialization, and reused by
     * the static methods and by all worker tasks.
     */
    private static MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);
    private static WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);

    /**
     * Base of every request built in sendEmMessage; the query string, including the message, is
     * appended to it there.
     */
    private final static String url = "https://em-service.example/apply/cs/CreateEMGroup.jsp";
    /**
     * Only sendEmMessage uses this mapper, to find server machines whose machine_id matches an
     * event's server names.
     */
    private static ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);

    // 升级中服务器id缓存
    private static List<String> upgradingServerIds = new ArrayList<>();

    /**
     * Name passed to ExecutorFactory for the shared warn pool.
     */
    private static final String WARN_EXECUTOR_NAME = "warning-rule-executor";
    /**
     * Pool size used when warn.rule.executor.size is absent or is not an integer.
     */
    private static final int DEFAULT_EXECUTOR_SIZE = 10;

    // volatile 双重检查锁定保证可见性
    private static volatile ExecutorService warnExecutor;
    /**
     * Lock held only while the pool is being created, so two threads that both see null cannot
     * build two pools.
     */
    private static final Object EXECUTOR_INIT_LOCK = new Object();

    /**
     * One flag per warn option id. buildWarnInfos sets it when it queues the option's task, and
     * the task clears it when done, so an option whose previous run is still executing is skipped
     * instead of queued a second time. Entries are kept for the life of the class.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> RUNNING_FLAGS = new ConcurrentHashMap<>();

    /**
     * Assigned in the static block and read by sendEmMessage to expand a service name into its
     * merge modules.
     */
    private static MergeModuleManager mergeModuleManager;

    static {
        // Static initializers run in textual order, so the mapper fields above are already set
        // when initSecondDev runs; initSecondDev catches Exception itself, so a failure there is
        // logged instead of stopping class initialization.
        initSecondDev();
        mergeModuleManager = MergeModuleManager.getInstance();
    }

    /**
     * Creates the shared pool on first use with double-checked locking: the volatile read outside
     * the lock is the fast path, and the second null check inside stops a thread that waited on
     * the lock from creating a second pool. The size setting is read only at creation, so changing
     * it later has no effect on an existing pool.
     */
    private ExecutorService getWarnExecutor() {
        if (warnExecutor == null) {
            synchronized (EXECUTOR_INIT_LOCK) {
                if (warnExecutor == null) {
                    // 配置化线程池大小
                    String prop = SystemSetting.getProperty("warn.rule.executor.size", String.valueOf(DEFAULT_EXECUTOR_SIZE));
                    int size = DEFAULT_EXECUTOR_SIZE;
                    try {
                        // A value such as "abc" throws here, is logged and leaves size at 10; "16"
                        // gives a 16-thread pool.
                        size = Integer.parseInt(prop);
                    } catch (NumberFormatException e) {
                        logger.error("warn.rule.executor.size 配置值非法：{}，使用默认值 {}", prop, DEFAULT_EXECUTOR_SIZE);
                    }
                    // The pool is published through the volatile field only after it is fully
                    // built, so readers outside the lock see a complete object.
                    warnExecutor = ExecutorFactory.getFixedDiscardPolicyThreadPool(WARN_EXECUTOR_NAME, size);
                    logger.info("告警规则共享线程池初始化完成，线程数：{}", size);
                }
            }
        }
        return warnExecutor;
    }

    /**
     * Reconciles the warn-way table with the jars returned by SecondDevManager.getAllWarnWay().
     * updateWarnWay first inserts or renames each scanned way. Then every row that is neither id
     * "1" to "6" nor backed by a scanned main class is deleted, and its id is removed from all
     * warn options. The rows to delete are selected before the delete so that their ids are still
     * known for the option cleanup.
     */
    private static void initSecondDev() {
        try {
            List<SecondevJarParseResult> secondevJarParseResults = SecondDevManager.getAllWarnWay();
            WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);
            updateWarnWay(secondevJarParseResults, warnWayMapper);
            // Built once and used for both the select and the delete, so willDel holds the same
            // rows the delete removes.
            LambdaQueryWrapper<WarnWayInfo> wrapper = new LambdaQueryWrapper<WarnWayInfo>()
                    .notIn(WarnWayInfo::getId, CollectionUtil.newArrayList("1", "2", "3", "4", "5", "6"));
            // With no scanned jars only the id filter applies, so every row other than ids "1" to
            // "6" is selected for removal.
            if (secondevJarParseResults.size() > 0) {
                wrapper.notIn(WarnWayInfo::getClassName, secondevJarParseResults.stream().map(
                        secondevJarParseResult -> secondevJarParseResult.getMainClasses().getName()
                ).collect(Collectors.toList()));
            }
            List<WarnWayInfo> willDel = warnWayMapper.selectList(wrapper);
            // A failed delete is logged, and the option cleanup below still runs for the selected
            // rows.
            try {
                warnWayMapper.delete(wrapper);
            } catch (Exception e) {
                logger.error("清理历史自定义告警方式异常", e);
            }
            for (WarnWayInfo warnWayInfo : willDel) {
                try {
                    // like matches the id anywhere in the list, so options whose list contains it
                    // only as part of a longer id are also returned; the exact, case-insensitive
                    // filter below leaves their entries as they were.
                    List<WarnOption> warnOptions = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>().like(WarnOption::getWarnWayId, warnWayInfo.getId()));
                    for (WarnOption warnOption : warnOptions) {
                        // Splits on commas, drops entries equal to the deleted id ignoring case
                        // and joins again; for example "2,abc,5" with id abc becomes "2,5".
                        String warnWayId = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(","))).stream()
                                .filter(wi -> !StringUtils.equalsIgnoreCase(wi, warnWayInfo.getId()))
                                .collect(Collectors.joining(","));
                        warnOption.setWarnWayId(warnWayId);
                        // Each returned option is written back, even when its list did not change.
                        warnOptionMapper.updateById(warnOption);
                    }
                } catch (Exception e) {
                    logger.error("清理历史自定义告警方式异常", e);
                }
            }
        } catch (Exception e) {
            logger.error("加载二开告警方式异常", e);
        }
    }

    /**
     * Handles each scanned jar, matched by its main class name. An existing row only gets its name
     * and showName refreshed, and its option links are left alone. A new row gets a random UUID id
     * and is then linked to warn options. Each jar has its own try block, so one failing jar is
     * logged and the rest are still processed.
     */
    private static void updateWarnWay(List<SecondevJarParseResult> secondevJarParseResults, WarnWayMapper warnWayMapper) {
        for (SecondevJarParseResult secondevJarParseResult : secondevJarParseResults) {
            try {
                WarnWayInfo warnWayInfo = warnWayMapper.selectOne(
                        new LambdaQueryWrapper<WarnWayInfo>().eq(WarnWayInfo::getClassName, secondevJarParseResult.getMainClasses().getName()));
                // Match found: refresh the display names and continue, so the linking below runs
                // only for newly inserted ways.
                if (warnWayInfo != null) {
                    warnWayInfo.setName(secondevJarParseResult.getWarnWayName());
                    warnWayInfo.setShowName(secondevJarParseResult.getWarnWayName());
                    warnWayMapper.updateById(warnWayInfo);
                    logger.info("更新扫描到的自定义开发告警方式：{}", secondevJarParseResult);
                    logger.info("更新自定义开发告警方式：{}", warnWayInfo);
                    continue;
                }
                // The UUID id is the value later appended to warnWayId lists.
                warnWayInfo = WarnWayInfo.builder().id(UUID.randomUUID().toString())
                        .name(secondevJarParseResult.getWarnWayName())
                        .className(secondevJarParseResult.getMainClasses().getName())
                        .description("自定义告警方式" + secondevJarParseResult.getWarnWayName())
                        .showName(secondevJarParseResult.getWarnWayName())
                        .build();
                warnWayMapper.insert(warnWayInfo);
                // A non-empty list of option names takes precedence; isAllDefaultWarnOption is
                // consulted only when that list is null or empty.
                if ((secondevJarParseResult.getCusDefaultWarnOption() != null) && (secondevJarParseResult.getCusDefaultWarnOption().size() > 0)) {

                    // Selects enabled, non-deleted options whose warnName is in the jar's list and
                    // whose warnWayId does not already contain the new id.
                    List<WarnOption> warnOptions = warnOptionMapper.selectList(
                            new LambdaQueryWrapper<WarnOption>()
                                    .in(WarnOption::getWarnName, CollectionUtil.newArrayList(secondevJarParseResult.getCusDefaultWarnOption()))
                                    .notLike(WarnOption::getWarnWayId, warnWayInfo.getId())
                                    .eq(WarnOption::getEnable, 1)
                                    .eq(WarnOption::getDeleted, 0));
                    for (WarnOption warnOption : warnOptions) {
                        // Repeats the contains check in Java, ignoring case, before appending.
                        if (!StringUtils.containsIgnoreCase(warnOption.getWarnWayId(), warnWayInfo.getId())) {
                            // Appends the id as a new entry, so "2,4" becomes "2,4,<id>". The
                            // ArrayList copy is needed because Arrays.asList returns a fixed-size
                            // list that rejects add.
                            List<String> warnWayIds = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
                            warnWayIds.add(warnWayInfo.getId());
                            String warnWayId = String.join(",", warnWayIds);
                            warnOption.setWarnWayId(warnWayId);
                            warnOptionMapper.updateById(warnOption);
                        }
                    }
                } else if (secondevJarParseResult.isAllDefaultWarnOption()) {
                    List<WarnOption> warnOptions = warnOptionMapper.selectList(
                            new LambdaQueryWrapper<WarnOption>()
                                    .notLike(WarnOption::getWarnWayId, warnWayInfo.getId())
                                    .likeRight(WarnOption::getWarnWayId, "2,")
                                    .eq(WarnOption::getEnable, 1)
                                    .eq(WarnOption::getDeleted, 0));
                    for (WarnOption warnOption : warnOptions) {
                        if (!StringUtils.containsIgnoreCase(warnOption.getWarnWayId(), warnWayInfo.getId())) {
                            // Same append as above, done by string concatenation.
                            warnOption.setWarnWayId(warnOption.getWarnWayId() + "," + warnWayInfo.getId());
                            warnOptionMapper.updateById(warnOption);
                        }
                    }
                }
                logger.info("新增扫描到的自定义开发告警方式：{}", secondevJarParseResult);
                logger.info("新增自定义开发告警方式：{}", warnWayInfo);
            } catch (Exception e) {
                logger.error("加载二开告警方式异常:" + secondevJarParseResult, e);
            }
        }
    }


    /**
     * The order matters. Container option flags are written before buildWarnInfos reads the
     * options. The upgrading cache is refreshed before warnings are built, so their text can mark
     * servers under upgrade.
     */
    @Override
    public void process() {
        // Only in a new container deploy: listed options are marked deleted, then the cancel list
        // is marked not deleted; an id present in both lists ends up not deleted because the
        // second loop runs last.
        if (ContainerUtil.isNewContainerDeploy()) {
            for (ContainerUtil.ContainerDeleteWarnOption containerDeletedWarnOption : ContainerUtil.ContainerDeleteWarnOption.containerDeletedWarnOptions) {
                warnOptionMapper.update(new WarnOption(),
                        new LambdaUpdateWrapper<WarnOption>().set(WarnOption::getDeleted, 1).
                                eq(WarnOption::getId, containerDeletedWarnOption.getId()));
            }
            for (ContainerUtil.ContainerDeleteWarnOption containerDeletedWarnOption : ContainerUtil.ContainerDeleteWarnOption.containerCancelDeleteWarnOptions) {
                warnOptionMapper.update(new WarnOption(),
                        new LambdaUpdateWrapper<WarnOption>().set(WarnOption::getDeleted, 0).
                                eq(WarnOption::getId, containerDeletedWarnOption.getId()));
            }
        }

        // Both consumers are submitted on every run, each to the executor ExecutorFactory returns
        // for its name.
        WarningDataPushConsumer warnConsumer = WarningDataPushConsumer.getInstance();
        ExecutorFactory.getSingleDiscardPolicyThreadExecutor("WarningDataPushConsumer").execute(warnConsumer);
        ExecutorFactory
                .getSingleDiscardPolicyThreadExecutor("WarningAfterOperationConsumer")
                .execute(WarningAfterOperationConsumer.getInstance());

        // 更新升级中服务器id缓存
        updateUpServerIdCache();

        // 构建告警信息
        buildWarnInfos();
    }

    /**
     * 更新升级中服务器id缓存（反射调用 upgrade 模块）
     */
    public void updateUpServerIdCache() {
        // A fresh list is assigned before the lookups, so if any step below fails no server stays
        // marked as upgrading from an earlier run.
        upgradingServerIds = new ArrayList<>();
        try {
            String classname = "weaver.monitor.upgrade.microup.TaskManager";

            Set<Object> rs = null;
            // The task classes are loaded through the class loader of the latest "rule-ui" rule
            // and reached by reflection; getAllTask is invoked with a null receiver, so it must be
            // static.
            Class taskManagerClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
            try {
                Method method = taskManagerClass.getMethod("getAllTask");
                Object result = method.invoke(null);
                rs = (Set<Object>) result;
            } catch (Exception e) {

                e.printStackTrace();
            }


            // If the reflective call failed, rs is still null, this copy throws and the outer
            // catch leaves the cache empty.
            List<Object> upTasks = new ArrayList<>(rs);

            // Only the first task in the set is asked for its running server ids, and its list
            // becomes the cache directly.
            if (upTasks.size() > 0) {
                String upTaskClassName = "weaver.monitor.upgrade.domain.UpTask";
                List<String> runningServerIds = new ArrayList<>();
                Class upTaskClass = null;
                try {
                    upTaskClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(upTaskClassName);
                    Method method = upTaskClass.getMethod("getRunningSelectServerIds");
                    Object result = method.invoke(upTasks.get(0));
                    runningServerIds = (List<String>) result;
                } catch (Exception e) {

                    e.printStackTrace();
                }
                upgradingServerIds = runningServerIds;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Loads all enabled, non-deleted options and queues one pool task per option; this method
     * returns without waiting, and each task pushes its own results.
     */
    private void buildWarnInfos() {
        List<WarnOption> warnOptions = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>()
                .eq(WarnOption::getEnable, 1)
                .eq(WarnOption::getDeleted, 0));
        for (WarnOption warnOption : warnOptions) {
            // computeIfAbsent creates the flag atomically, and compareAndSet from false to true
            // both checks and claims it, so overlapping process() runs cannot queue the same
            // option twice.
            AtomicBoolean running = RUNNING_FLAGS.computeIfAbsent(warnOption.getId(), k -> new AtomicBoolean(false));
            if (!running.compareAndSet(false, true)) {
                continue;
            }
            // The task captures warnOption and its flag; everything it collects is pushed only at
            // the end.
            getWarnExecutor().execute(() -> {
                try {
                    List<WarnInfoDTO> warnInfoDTOS = new ArrayList<>();
                    WarnRawDataList warnData = null;
                    // Loaded fresh on each run, so edits to the data source apply from the next
                    // run.
                    MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
                    // getCategory() is unboxed here. An exception outside the per-target try
                    // blocks ends the task, but the finally block still clears the flag.
                    if (warnOption.getCategory() == 1) {
                        // This branch targets only servers whose type is E10_MICRO; category 3
                        // takes the rest and category 4 all of them.
                        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
                        for (ServerInfo serverInfo : serverInfos) {
                            // Each server has its own try block, so a failure for one server skips
                            // only that server and the loop moves on.
                            try {
                                String simpleClassName = extractSimpleClassName(monitorDataSource.getClassName());
                                // Disable entries are checked per data source simple class name
                                // and server name, so one server can be silenced without affecting
                                // the others.
                                if (WarnDisableCache.isDisabled(simpleClassName, serverInfo.getServerName())) {
                                    logger.info("告警已禁用: {} {}", simpleClassName, serverInfo.getServerName());
                                    continue;
                                }
                                Map<String, Object> conditions = new HashMap<>();
                                // The condition key is whatever field name the data source
                                // declares, and the value is the server id; the three threshold
                                // values are added next.
                                conditions.put(monitorDataSource.getConditionFields(), serverInfo.getId());
                                putCidition(warnOption, monitorDataSource, conditions);
                                // warnData is shared across iterations but is read only in the
                                // same iteration that set it.
                                warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                                List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(monitorDataSource.getResultType(), warnOption, serverInfo, warnData);
                                if (warnInfoDTOList != null) {
                                    warnInfoDTOS.addAll(warnInfoDTOList);
                                }
                            } catch (Exception e1) {
                                logger.error("构建告警信息异常:" + serverInfo.getServerName(), e1);
                            }
                        }
                    } else if (warnOption.getCategory() == 2) {
                        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
                        // The system time source is recognised by comparing the full class name
                        // stored on the data source, rule prefix included, with
                        // SystemTimeWarning's name.
                        boolean systemTimeWarning = ("rule-WarningRule/" + SystemTimeWarning.class.getName()).equals(monitorDataSource.getClassName());
                        // The system time check runs against getAllNormalMachineInfos(true); every
                        // other data source runs only against enabled machines.
                        List<MachineInfo> machineInfos = systemTimeWarning ? machineInfoManager.getAllNormalMachineInfos(true) : machineInfoManager.getEnableMachineInfo();
                        for (MachineInfo machineInfo : machineInfos) {
                            try {
                                // 构建查询条件
                                String simpleClassName = extractSimpleClassName(monitorDataSource.getClassName());
                                // For machines the disable key is the IP rather than a server
                                // name.
                                if (WarnDisableCache.isDisabled(simpleClassName, machineInfo.getIp())) {
                                    logger.info("告警已禁用: {} {}", simpleClassName, machineInfo.getIp());
                                    continue;
                                }

                                Map<String, Object> conditions = new HashMap<>();
                                // If the configured field name contains "ip", ignoring case and
                                // surrounding spaces, the condition value is the machine IP;
                                // otherwise it is the machine id. For example "machine_ip" gets
                                // the IP and "machineId" gets the id.
                                if (monitorDataSource.getConditionFields().trim().toLowerCase().contains("ip")) {
                                    conditions.put(monitorDataSource.getConditionFields(), machineInfo.getIp());
                                } else {
                                    conditions.put(monitorDataSource.getConditionFields(), machineInfo.getId());
                                }
                                putCidition(warnOption, monitorDataSource, conditions);
                                warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                                List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(
                                        monitorDataSource.getResultType(), warnOption, machineInfo, warnData);

                                // Unlike the server branches, an empty result is treated like null
                                // here. When a disk option then has no warning but the query did
                                // return data, the key formed from IP, underscore and option id is
                                // marked recovered in DiskWarnFirstSuppressManager.
                                if (warnInfoDTOList != null && !warnInfoDTOList.isEmpty()) {
                                    warnInfoDTOS.addAll(warnInfoDTOList);
                                } else if (DiskWarnFirstSuppressManager.isDiskWarn(warnOption.getId()) && warnData != null) {
                                    // 规则轮询未产生预警且已有数据返回，标记该磁盘已恢复正常
                                    DiskWarnFirstSuppressManager.markRecovered(machineInfo.getIp() + "_" + warnOption.getId());
                                }
                            } catch (Exception e) {
                                logger.error("构建告警信息异常:" + machineInfo.getIp(), e);
                            }
                        }
                    } else if (warnOption.getCategory() == 3) {
                        // All servers except the E10_MICRO ones; each server is handled as in
                        // category 1.
                        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()
                                .stream().filter(serverInfo -> !serverInfo.getServertype().equals("E10_MICRO")).collect(Collectors.toList());
                        for (ServerInfo serverInfo : serverInfos) {
                            try {
                                String simpleClassName = extractSimpleClassName(monitorDataSource.getClassName());
                                if (WarnDisableCache.isDisabled(simpleClassName, serverInfo.getServerName())) {
                                    logger.info("告警已禁用: {} {}", simpleClassName, serverInfo.getServerName());
                                    continue;
                                }
                                // 构建查询条件
                                Map<String, Object> conditions = new HashMap<>();
                                conditions.put(monitorDataSource.getConditionFields(), serverInfo.getId());
                                putCidition(warnOption, monitorDataSource, conditions);
                                warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                                List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(
                                        monitorDataSource.getResultType(), warnOption, serverInfo, warnData);

                                if (warnInfoDTOList != null) {
                                    warnInfoDTOS.addAll(warnInfoDTOList);
                                }
                            } catch (Exception e1) {
                                logger.error("构建告警信息异常:" + serverInfo.getServerName(), e1);
                            }
                        }
                    } else if (warnOption.getCategory() == 0) {
                        // One query without a target condition; only a global disable entry for
                        // the class name applies.
                        String simpleClassName = extractSimpleClassName(monitorDataSource.getClassName());
                        if (WarnDisableCache.isDisabled(simpleClassName)) {
                            logger.info("告警已全局禁用: {}", simpleClassName);
                            // Returning from the lambda skips pushMsg; the finally block still
                            // runs and clears the flag.
                            return;
                        }
                        Map<String, Object> conditions = new HashMap<>();
                        putCidition(warnOption, monitorDataSource, conditions);
                        warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                        // The overload without a target is used, so warnings carry the IP reported
                        // in each raw row instead of a server or machine.
                        List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(monitorDataSource.getResultType(), warnOption, warnData);

                        if (warnInfoDTOList != null) {
                            warnInfoDTOS.addAll(warnInfoDTOList);
                        }
                    } else if (warnOption.getCategory() == 4) {
                        // Every server, E10_MICRO included, with the same per-server flow as
                        // category 1.
                        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                        for (ServerInfo serverInfo : serverInfos) {
                            try {
                                String simpleClassName = extractSimpleClassName(monitorDataSource.getClassName());
                                if (WarnDisableCache.isDisabled(simpleClassName, serverInfo.getServerName())) {
                                    logger.info("告警已禁用: {} {}", simpleClassName, serverInfo.getServerName());
                                    continue;
                                }
                                // 构建查询条件
                                Map<String, Object> conditions = new HashMap<>();
                                conditions.put(monitorDataSource.getConditionFields(), serverInfo.getId());
                                putCidition(warnOption, monitorDataSource, conditions);
                                warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                                List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(
                                        monitorDataSource.getResultType(), warnOption, serverInfo, warnData);

                                if (warnInfoDTOList != null) {
                                    warnInfoDTOS.addAll(warnInfoDTOList);
                                }
                            } catch (Exception e1) {
                                logger.error("构建告警信息异常:" + serverInfo.getServerName(), e1);
                            }
                        }
                    }
                    // Warnings are pushed only after all targets of this option are evaluated; a
                    // category not handled above leaves the list empty, so nothing is pushed.
                    warnInfoDTOS.forEach(WarningSharedResource::pushMsg);
                } finally {
                    // Cleared in finally, so an exception or early return still lets the next run
                    // queue this option.
                    running.set(false);
                    // Pool threads are reused across tasks, so OshiScanHelper's thread-local value
                    // is removed here rather than left for the next task on this thread.
                    OshiScanHelper.osProcessThreadLocal.remove();
                }
            });
        }
    }

    /**
     * 从类全路径中提取类名
     *
     * @param monitorDataSourceClassName 类全路径
     * @return 类名
     */
    private String extractSimpleClassName(String monitorDataSourceClassName) {
        // A null name maps to an empty name. Otherwise the part after the last dot is returned
        // when that dot follows the last slash: "rule-WarningRule/a.b.SystemTimeWarning" gives
        // "SystemTimeWarning", while "rule-x/Foo" has no dot after the slash and is returned
        // whole.
        if (monitorDataSourceClassName == null) {
            return "";
        }
        // 处理"rule-xxx/..."格式
        int lastSlash = monitorDataSourceClassName.lastIndexOf('/');
        int lastDot = monitorDataSourceClassName.lastIndexOf('.');
        if (lastDot > lastSlash) {
            return monitorDataSourceClassName.substring(lastDot + 1);
        }
        return monitorDataSourceClassName;
    }

    /**
     * Parses the option's high, middle and low strings into two-decimal BigDecimals and adds them
     * under highLimitValue, middleLimitValue and lowLimitValue. Each one is parsed in its own try,
     * so a null or non-numeric threshold omits only that key. For example "80.456" becomes 80.46
     * and "75" becomes 75.00.
     */
    private static void putCidition(WarnOption warnOption, MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        try {
            // Built from the parsed double rather than from the string, so the exact binary value
            // of the double is what gets rounded HALF_UP to two places.
            BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
            conditions.put("highLimitValue", highLimitValue);
        } catch (Exception e) {

        }

        try {
            BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
            conditions.put("middleLimitValue", middleLimitValue);
        } catch (Exception e) {

        }
        try {
            BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
            conditions.put("lowLimitValue", lowLimitValue);
        } catch (Exception e) {

        }
    }


    /**
     * Server overload: returns null for a null or empty raw list, and otherwise one DTO per row
     * that reaches a level. Any exception, such as a missing threshold in numeric mode or a server
     * without machine info, is logged, and the DTOs built before it are returned.
     */
    private List<WarnInfoDTO> buildWarnInfoBywarnRule(Integer resultType, WarnOption warnOption, ServerInfo serverInfo, WarnRawDataList warnRawDataList) {
        List<WarnInfoDTO> rs = new ArrayList<>();
        try {
            if (warnRawDataList == null || warnRawDataList.getWarnRawDataList().isEmpty()) {
                return null;
            }
            boolean upgrading = false;
            // The text gets an upgrade mark when this server id is in the cache refreshed at the
            // start of process().
            if (serverInfo != null && serverInfo.getId() != null) {
                upgrading = upgradingServerIds.contains(serverInfo.getId());
            }
            for (WarnRawData warnRawData : warnRawDataList.getWarnRawDataList()) {
                // 服务告警信息
                String adress;
                // In a new container deploy where the service is a k8s deployment, the machine
                // name identifies it; otherwise the address is the machine IP and server port.
                if (ContainerUtil.isNewContainerDeploy() && ServiceUtil.isK8sDeploy(serverInfo.getServerName())) {
                    adress = serverInfo.getMachineInfo().getMachineName();
                } else {
                    adress = serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport();
                }
                if (resultType == 1) {
                    // Numeric mode: the value goes through String.valueOf, so Integer, Double or
                    // numeric String data are accepted. Levels are tested high, then middle, then
                    // low, each strictly greater, and only the first crossed is emitted. With low
                    // 60, middle 80 and high 90, a value of 95 gives HIGH, 90 gives MID because it
                    // is not above 90, and 60 gives nothing.
                    Double data = Double.parseDouble(String.valueOf(warnRawData.getData()));
                    BigDecimal maxWarnValue = new BigDecimal(data).setScale(2, RoundingMode.HALF_UP);
                    // All three thresholds must parse, or the method stops in the catch below.
                    BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
                    if (maxWarnValue.compareTo(highLimitValue) > 0) {
                        // The text holds the server name; the address and upgrade mark in
                        // parentheses; the short warn name; the value in parentheses; the level
                        // phrase with the configured threshold; and finally the row detail.
                        String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "(" + maxWarnValue + "),超高危阈值" + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .serverInfo(serverInfo)
                                .warnLevel(WarnLevel.HIGH)
                                .warnOption(warnOption).warnContent(warnContent)
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    } else if (maxWarnValue.compareTo(middleLimitValue) > 0) {
                        String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "(" + maxWarnValue + "),超中危阈值" + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .serverInfo(serverInfo)
                                .warnLevel(WarnLevel.MID)
                                .warnOption(warnOption).warnContent(warnContent)
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    } else if (maxWarnValue.compareTo(lowLimitValue) > 0) {
                        String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "(" + maxWarnValue + "),超预警阈值" + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .serverInfo(serverInfo)
                                .warnLevel(WarnLevel.LOW)
                                .warnOption(warnOption).warnContent(warnContent)
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    }
                } else if (resultType == 2) {
                    // Boolean mode: the flag, detail and stack trace come from the current row. A
                    // true flag picks
                    // the level of the first non-null threshold in the order high, middle, low,
                    // and that threshold's text becomes the message.
                    Boolean warnData = (Boolean) warnRawData.getData();
                    if (warnData) {
                        // Only presence is checked here; the threshold is not parsed as a number.
                        if ((warnOption.getHigh() != null)) {
                            String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + "," + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .serverInfo(serverInfo)
                                    .warnLevel(WarnLevel.HIGH)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if ((warnOption.getMiddle() != null)) {
                            String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + "," + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .serverInfo(serverInfo)
                                    .warnLevel(WarnLevel.MID)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if ((warnOption.getLow() != null)) {
                            String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + "," + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .serverInfo(serverInfo)
                                    .warnLevel(WarnLevel.LOW)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        }
                    }

                } else if (resultType == 3) {
                    // String mode: a non-empty string from the current row becomes the message, and
                    // the level comes from the first non-null threshold, as in Boolean mode.
                    String warnData = (String) warnRawData.getData();
                    if (StringUtils.isNotEmpty(warnData)) {
                        if (warnOption.getHigh() != null) {
                            String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + warnData + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .serverInfo(serverInfo)
                                    .warnLevel(WarnLevel.HIGH)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if (warnOption.getMiddle() != null) {
                            String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + warnData + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .serverInfo(serverInfo)
                                    .warnLevel(WarnLevel.MID)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if (warnOption.getLow() != null) {
                            String warnContent = serverInfo.getServerName() + "(" + adress + (upgrading ? "升级中" : "") + ")" + warnData + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .serverInfo(serverInfo)
                                    .warnLevel(WarnLevel.LOW)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logged through errorOneDay under a key that differs for each overload.
            logger.errorOneDay("buildWarnInfoBywarnRule error!", "buildWarnInfoBywarnRule2", new Object[]{e.getMessage()});
        }
        return rs;
    }

    /**
     * Machine overload: uses the same level rules as the server overload, but the text starts with
     * the value or message and has no server name, address or upgrade mark.
     */
    private List<WarnInfoDTO> buildWarnInfoBywarnRule(Integer resultType, WarnOption warnOption, MachineInfo machineInfo, WarnRawDataList warnRawDataList) {
        List<WarnInfoDTO> rs = new ArrayList<>();
        try {
            if (warnRawDataList == null || warnRawDataList.getWarnRawDataList().isEmpty()) {
                return null;
            }
            for (WarnRawData warnRawData : warnRawDataList.getWarnRawDataList()) {
                if (resultType == 1) {
                    Double data = Double.parseDouble(String.valueOf(warnRawData.getData()));
                    BigDecimal maxWarnValue = new BigDecimal(data).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
                    if (maxWarnValue.compareTo(highLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超高危阈值" + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .machineInfo(machineInfo)
                                .warnLevel(WarnLevel.HIGH)
                                .warnOption(warnOption).warnContent(warnContent)
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    } else if (maxWarnValue.compareTo(middleLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超中危阈值" + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .machineInfo(machineInfo)
                                .warnLevel(WarnLevel.MID)
                                .warnOption(warnOption).warnContent(warnContent)
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    } else if (maxWarnValue.compareTo(lowLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超预警阈值" + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .machineInfo(machineInfo)
                                .warnLevel(WarnLevel.LOW)
                                .warnOption(warnOption).warnContent(warnContent)
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    }
                } else if (resultType == 2) {
                    // The Boolean and String modes here read each row's own data.
                    Boolean warnData = (Boolean) warnRawData.getData();
                    if (warnData) {
                        if ((warnOption.getHigh() != null)) {
                            String warnContent = warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .machineInfo(machineInfo)
                                    .warnLevel(WarnLevel.HIGH)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if ((warnOption.getMiddle() != null)) {
                            String warnContent = warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .machineInfo(machineInfo)
                                    .warnLevel(WarnLevel.MID)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if ((warnOption.getLow() != null)) {
                            String warnContent = warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .machineInfo(machineInfo)
                                    .warnLevel(WarnLevel.LOW)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        }
                    }

                } else if (resultType == 3) {
                    // The raw string is used as the content unchanged.
                    String warnData = (String) warnRawData.getData();
                    if (StringUtils.isNotEmpty(warnData)) {
                        if (warnOption.getHigh() != null) {
                            rs.add(WarnInfoDTO.builder()
                                    .machineInfo(machineInfo)
                                    .warnLevel(WarnLevel.HIGH)
                                    .warnOption(warnOption).warnContent(warnData)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if (warnOption.getMiddle() != null) {
                            rs.add(WarnInfoDTO.builder()
                                    .machineInfo(machineInfo)
                                    .warnLevel(WarnLevel.MID)
                                    .warnOption(warnOption).warnContent(warnData)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if (warnOption.getLow() != null) {
                            rs.add(WarnInfoDTO.builder()
                                    .machineInfo(machineInfo)
                                    .warnLevel(WarnLevel.LOW)
                                    .warnOption(warnOption).warnContent(warnData)
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.errorOneDay("buildWarnInfoBywarnRule error!", "buildWarnInfoBywarnRule4", new Object[]{e.getMessage()});
        }
        return rs;
    }

    /**
     * Overload with no target: a null raw list returns null, but a null or empty inner list
     * returns an empty list. Each DTO carries the row's IP as otherIp.
     */
    private List<WarnInfoDTO> buildWarnInfoBywarnRule(Integer resultType, WarnOption warnOption, WarnRawDataList warnRawDataList) {
        List<WarnInfoDTO> rs = new ArrayList<>();
        try {
            if (warnRawDataList == null) {
                return null;
            }
            List<WarnRawData> warnRawDatas = warnRawDataList.getWarnRawDataList();
            if (warnRawDatas == null || warnRawDatas.size() == 0) {
                return rs;
            }
            for (WarnRawData warnRawData : warnRawDatas) {
                if (resultType == 1) {
                    // Cast straight to Double, so an Integer or String value throws and ends the
                    // method with the rows built so far.
                    BigDecimal maxWarnValue = new BigDecimal((Double) warnRawData.getData()).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
                    if (maxWarnValue.compareTo(highLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超高危阈值" + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .warnLevel(WarnLevel.HIGH)
                                .warnOption(warnOption).warnContent(warnContent)
                                .otherIp(warnRawData.getIp())
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    } else if (maxWarnValue.compareTo(middleLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超中危阈值" + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .warnLevel(WarnLevel.MID)
                                .warnOption(warnOption).warnContent(warnContent)
                                .otherIp(warnRawData.getIp())
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    } else if (maxWarnValue.compareTo(lowLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超预警阈值" + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder()
                                .warnLevel(WarnLevel.LOW)
                                .warnOption(warnOption).warnContent(warnContent)
                                .otherIp(warnRawData.getIp())
                                .exceptionStackTrace(warnRawData.getStackTrace())
                                .build());
                    }
                } else if (resultType == 2) {
                    Boolean warnData = (Boolean) warnRawData.getData();
                    if (warnData) {
                        if ((warnOption.getHigh() != null)) {
                            String warnContent = warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .warnLevel(WarnLevel.HIGH)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .otherIp(warnRawData.getIp())
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if ((warnOption.getMiddle() != null)) {
                            String warnContent = warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .warnLevel(WarnLevel.MID)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .otherIp(warnRawData.getIp())
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if ((warnOption.getLow() != null)) {
                            String warnContent = warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder()
                                    .warnLevel(WarnLevel.LOW)
                                    .warnOption(warnOption).warnContent(warnContent)
                                    .otherIp(warnRawData.getIp())
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        }
                    }
                } else if (resultType == 3) {
                    String warnData = (String) warnRawData.getData();
                    if (StringUtils.isNotEmpty(warnData)) {
                        // A level set on the row itself wins; otherwise the first non-null
                        // threshold decides, as in the other overloads.
                        if (warnRawData.getWarnLevel() != null) {
                            rs.add(WarnInfoDTO.builder()
                                    .warnLevel(warnRawData.getWarnLevel())
                                    .warnOption(warnOption).warnContent(warnData)
                                    .otherIp(warnRawData.getIp())
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if (warnOption.getHigh() != null) {
                            rs.add(WarnInfoDTO.builder()
                                    .warnLevel(WarnLevel.HIGH)
                                    .warnOption(warnOption).warnContent(warnData)
                                    .otherIp(warnRawData.getIp())
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if (warnOption.getMiddle() != null) {
                            rs.add(WarnInfoDTO.builder()
                                    .warnLevel(WarnLevel.MID)
                                    .warnOption(warnOption).warnContent(warnData)
                                    .otherIp(warnRawData.getIp())
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        } else if (warnOption.getLow() != null) {
                            rs.add(WarnInfoDTO.builder()
                                    .warnLevel(WarnLevel.LOW)
                                    .warnOption(warnOption).warnContent(warnData)
                                    .otherIp(warnRawData.getIp())
                                    .exceptionStackTrace(warnRawData.getStackTrace())
                                    .build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.errorOneDay("buildWarnInfoBywarnRule error!", "buildWarnInfoBywarnRule6", new Object[]{e.getMessage()});
        }

        return rs;
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Sends one GET per target service, each carrying the message prefixed by a bracketed label
     * for this host. Targets come from server_machine rows whose machine_id equals
     * eventInfo.getServerNammes(). Each row's server name is a target, or its merge modules when
     * it has any. With no such rows, the event's server name is expanded the same way. Each
     * response is logged with its service name.
     */
    static void sendEmMessage(EventInfo eventInfo, String message) {
        Map<String, Object> mapService = new HashMap<>();

        mapService.put("machine_id", eventInfo.getServerNammes());
        List<ServerMachine> serverMachines = serverMachineMapper.selectByMap(mapService);
        Map<String, String> map = new HashMap<>();
        map.put("10.12.102.10", "环境名称：test:mysql,运维平台地址：10.12.102.10:9081");
        map.put("10.12.106.120", "环境名称：test:sqlserver环境,运维平台地址：10.12.106.120:9081");
        map.put("10.12.106.110", "环境名称：test:Oracle环境,运维平台地址：10.12.106.110:9081");
        map.put("10.12.105.120", "环境名称：test:PG环境,运维平台地址：10.12.105.120:9081");
        map.put("10.12.107.60", "环境名称：test:ST环境,运维平台地址：10.12.107.60:9081");
        map.put("10.12.107.50", "环境名称：test:DM环境,运维平台地址：10.12.107.50:9081");
        map.put("10.12.107.33", "环境名称：test:单体环境,运维平台地址：10.12.107.33:9081");
        map.put("10.12.107.147", "环境名称：test:组合环境,运维平台地址：10.12.107.147:9081");
        map.put("10.12.102.101", "环境名称：release:mysql环境,运维平台地址：10.12.102.101:9081");
        map.put("10.12.106.141", "环境名称：release:sqlserver环境,运维平台地址：10.12.106.141:9081");
        map.put("10.12.106.131", "环境名称：release:Oracle环境,运维平台地址：10.12.106.131:9081");
        map.put("10.12.106.151", "环境名称：release:PG环境,运维平台地址：10.12.106.151:9081");
        map.put("10.12.106.171", "环境名称：release:ST环境,运维平台地址：10.12.106.171:9081");
        map.put("10.12.106.161", "环境名称：release:DM环境,运维平台地址：10.12.106.161:9081");
        map.put("10.12.107.22", "环境名称：release:单体环境,运维平台地址：10.12.107.22:9081");
        map.put("10.12.106.50", "环境名称：release:模块合体环境,运维平台地址：10.12.106.50:9081");
        map.put("10.12.105.66", "环境名称：release:mysql组合环境,运维平台地址：10.12.105.66:9081");
        String address = "";
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostAddress = localHost.getHostAddress();
            // The label comes from a fixed table keyed by the local host address; a host missing
            // from the table gets a generic label built from its own address and port.
            address = map.get(hostAddress);
            if (weaver.monitor.rule.common.util.StringUtils.isEmpty(address)) {
                address = "运维平台地址：" + hostAddress + ":" + 9081;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // This branch and the loop below never both send: the loop has nothing to iterate when the
        // list is empty.
        if (CollectionUtils.isEmpty(serverMachines)) {
            // A service with merge modules is notified once per module, under the module's service
            // name instead of its own.
            List<MergeModule> mergeModuleList = mergeModuleManager.queryByServiceName(eventInfo.getServerNammes());
            if (!CollectionUtils.isEmpty(mergeModuleList)) {
                for (MergeModule mergeModule : mergeModuleList) {
                    StringBuilder stringUrl = new StringBuilder();
                    stringUrl.append(url);
                    stringUrl.append("?");
                    stringUrl.append("code=EM_API_CODE_PLACEHOLDER&operation=emonitorServerRemind" +
                            "&groupname=test&remark=");
                    stringUrl.append(encodeParam("[" + address + "]" + message));
                    stringUrl.append("&isnogroup=1&creator=1&serverName=");
                    stringUrl.append(mergeModule.getServiceName());
                    String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                    logger.info(mergeModule.getServiceName() + "em消息推送结果！" + result);
                }
            } else {
                StringBuilder stringUrl = new StringBuilder();
                stringUrl.append(url);
                stringUrl.append("?");
                stringUrl.append("code=EM_API_CODE_PLACEHOLDER&operation=emonitorServerRemind" +
                        "&groupname=test&remark=");
                stringUrl.append(encodeParam("[" + address + "]" + message));
                stringUrl.append("&isnogroup=1&creator=1&serverName=");
                stringUrl.append(eventInfo.getServerNammes());
                String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                logger.info(eventInfo.getServerNammes() + "em消息推送结果！" + result);
            }
        }
        // One machine row may expand into several requests through its merge modules.
        for (ServerMachine serverMachine : serverMachines) {
            List<MergeModule> mergeModuleList = mergeModuleManager.queryByServiceName(serverMachine.getServerName());
            if (!CollectionUtils.isEmpty(mergeModuleList)) {
                for (MergeModule mergeModule : mergeModuleList) {
                    StringBuilder stringUrl = new StringBuilder();
                    stringUrl.append(url);
                    stringUrl.append("?");
                    stringUrl.append("code=EM_API_CODE_PLACEHOLDER&operation=emonitorServerRemind" +
                            "&groupname=test&remark=");
                    stringUrl.append(encodeParam("[" + address + "]" + message));
                    stringUrl.append("&isnogroup=1&creator=1&serverName=");
                    stringUrl.append(mergeModule.getServiceName());
                    String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                    logger.info(mergeModule.getServiceName() + "em消息推送结果！" + result);
                }
            } else {
                StringBuilder stringUrl = new StringBuilder();
                stringUrl.append(url);
                stringUrl.append("?");
                stringUrl.append("code=EM_API_CODE_PLACEHOLDER&operation=emonitorServerRemind" +
                        "&groupname=test&remark=");
                stringUrl.append(encodeParam("[" + address + "]" + message));
                stringUrl.append("&isnogroup=1&creator=1&serverName=");
                stringUrl.append(serverMachine.getServerName());
                String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                logger.info(serverMachine.getServerName() + "em消息推送结果！" + result);
            }
        }
    }
}
