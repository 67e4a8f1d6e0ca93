/*
 * Runs as a singleton worker that carries out follow-up actions for raised warnings. Its loop
 * takes warnings from WarningSharedResource.getOp() until that returns null, then sleeps half a
 * second and polls again. For each warning it may first gather diagnostic data through the
 * collectors. It then queries the enabled after-operations for the warning's option and level, and
 * hands each one to its own single-thread pool. Those pools clear the machine's logs, dump thread
 * stacks through a ScanCheckService loaded by reflection, or record the top CPU threads, so slow
 * actions never block the polling loop.
 */
package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.entity.warn.WarnAfterOperation;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.TopCpuThreadUtil;
import weaver.monitor.rule.common.warn.ai.group.BaseCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemCpuDataCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemDiskspaceDataCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemMemDataCollector;
import weaver.monitor.rule.common.warn.content.WarnAIContent;
import weaver.monitor.rule.common.warn.content.WarnOptionId;

/**
 * 告警后续操作消费者，只有单线程处理
 * <p>done:</p>
 * <ul>
 *     <li>删除日志并记录日志</li>
 *     <li>打印线程日志或者CPU占用靠前的线程</li>
 * </ul>
 */
public class WarningAfterOperationConsumer extends WarningConsumer implements Runnable{
    /**
     * 应用日志
     */
    private static Logger appLogger = Logger.getLogger(WarningAfterOperationConsumer.class);
    /**
     * Private so that getInstance is the only way to obtain the worker.
     */
    private WarningAfterOperationConsumer(){}

    /**
     * 静态内部类实现单例
     */
    private static class WarningAfterOperationConsumerHolder {
        /**
         * The JVM initialises this holder class once, on the first call to getInstance, so exactly
         * one consumer is created without any explicit locking.
         */
        private static final WarningAfterOperationConsumer HOLDER = new WarningAfterOperationConsumer();
    }
    /**
     * 获取单例实例
     */
    public static WarningAfterOperationConsumer getInstance() {
        return WarningAfterOperationConsumerHolder.HOLDER;
    }

    /**
     * Never returns; the thread that runs it is dedicated to this loop for its whole life.
     */
    @Override
    public void run() {
        while (true){
            try{
                // The pause only happens between drains; while getOp keeps returning warnings they
                // are processed back to back.
                Thread.sleep(500);
            }catch (Exception e){

            }
            // Null means nothing is pending, which ends the inner loop and goes back to sleeping.
            WarnInfoDTO warnInfoDTO = WarningSharedResource.getOp();
            while (warnInfoDTO != null){
                try{
                    WarnOption warnOption = warnInfoDTO.getWarnOption();
                    // Data collection happens before the operations lookup and on this consumer
                    // thread, so a slow collector delays the warnings that come after it.
                    if(WarnAIContent.isEnable()){
                        warnCollectData(warnInfoDTO);
                    }
                    // Only rows for this warning's option id that have enable set to 1 qualify.
                    LambdaQueryWrapper<WarnAfterOperation> queryWrapper = new LambdaQueryWrapper<WarnAfterOperation>()
                            .eq(WarnAfterOperation::getOptionId, warnOption.getId())
                            .eq(WarnAfterOperation::getEnable,1);
                    // The warning level picks which flag column must also equal 1. For example, a
                    // MID warning only matches rows with operationMiddle = 1. Any level other than
                    // HIGH or MID falls through to the low flag.
                    if(warnInfoDTO.getWarnLevel() == WarnLevel.HIGH){
                        queryWrapper.eq(WarnAfterOperation::getOperationHigh,1);
                    }else if(warnInfoDTO.getWarnLevel() == WarnLevel.MID){
                        queryWrapper.eq(WarnAfterOperation::getOperationMiddle,1);
                    }else{
                        queryWrapper.eq(WarnAfterOperation::getOperationLow,1);
                    }
                    // Zero rows is normal and simply means no follow-up action runs for this
                    // warning.
                    List<WarnAfterOperation> warnAfterOperation = warnAfterOperationMapper.selectList(queryWrapper);

                    // 按操作类型执行：1-清理日志，3-输出线程日志，4-输出CPU占用靠前的线程
                    for (WarnAfterOperation afterOperation : warnAfterOperation) {
                        // The pool name is "wo-" plus the operation name with one thread, so each
                        // action runs off the consumer thread and the loop does not wait for it to
                        // finish.
                        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("wo-"+afterOperation.getOperationName(), 1);
                        // An effectively final copy is needed for the lambda, because warnInfoDTO
                        // is reassigned in the finally block while the task may still be queued.
                        WarnInfoDTO finalWarnInfoDTO = warnInfoDTO;
                        executorService.execute(() -> {
                            try {
                                // Only types 1, 3 and 4 have an action; any other type is accepted
                                // but does nothing.
                                if (afterOperation.getOperationType() == 1) {
                                    deleteLogOperation(finalWarnInfoDTO);
                                } else if (afterOperation.getOperationType() == 3) {
                                    outputThreadOperation(finalWarnInfoDTO);
                                }else if(afterOperation.getOperationType() == 4){
                                    outputCpuTopThreadOperation(finalWarnInfoDTO);
                                }
                            } catch (Exception e) {
                                // The failure is logged with the operation name and stays inside
                                // the task instead of reaching the pool.
                                logger.error("告警触发动作执行异常，" + afterOperation.getOperationName(), e);
                            }
                        });
                    }
                }catch (Exception e){
                    // Because the next warning is fetched in finally, a failing warning is logged
                    // and skipped rather than stalling the drain.
                    logger.error("告警后操作失败02",e);
                }finally {
                    warnInfoDTO = WarningSharedResource.getOp();
                }
            }
        }
    }

    /**
     * 采集处理数据
     * @param warnInfoDTO 告警处理数据
     * */
    private void warnCollectData(WarnInfoDTO warnInfoDTO) {
        // Catching Throwable means a collector failure, even an Error, never prevents the
        // after-operations that follow in run.
        try {
            // Memory warnings save the top 10 processes by memory and the system message log.
            if(warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_MEM.getWarnOptionId())){
                //采集内存占用前10的进程
                new SystemMemDataCollector().saveProcessMemTop10(warnInfoDTO.getIp());
                new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
            }else if(warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_CPU.getWarnOptionId())){
                // CPU warnings save the top 10 CPU processes, top output and the message log.
                new SystemCpuDataCollector().saveProcessCpuTop10(warnInfoDTO.getIp());
                new BaseCollector().saveLinuxTopInfo(warnInfoDTO.getIp());
                new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
            }else if(warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_DISKSPACE.getWarnOptionId()) || warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_GEN_DISKSPACE.getWarnOptionId())){
                new SystemDiskspaceDataCollector().saveLargeFiles(warnInfoDTO.getWarnContent(),warnInfoDTO.getIp());
            }else if(warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_LOADAVG.getWarnOptionId())){
                new BaseCollector().saveLinuxTopInfo(warnInfoDTO.getIp());
                new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
            }
        } catch (Throwable e) {
            logger.error("告警后采集数据异常", e);
        }
    }

    /**
     * 删除日志操作
     * @param finalWarnInfoDTO 当前处理的告警对象
     */
    private void deleteLogOperation(WarnInfoDTO finalWarnInfoDTO) {
        // The machine is resolved from the warning IP. An unknown IP returns before any clearing
        // and without writing the summary operation log.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(finalWarnInfoDTO.getIp());
        if (machineInfo == null) {
            return;
        }
        // Every log definition registered for that machine is cleared in turn.
        List<ServerLogManager> serverLogManagers = serverLogManagerMapper.selectList(new LambdaQueryWrapper<ServerLogManager>()
                .eq(ServerLogManager::getMachineId,machineInfo.getId()));

        for (ServerLogManager serverLogManager : serverLogManagers) {
            try{
                Long now = System.currentTimeMillis();
                // The time difference comes from the entry's clear time range measured against the
                // current time, and is then passed to doClearLog as the retention cut-off.
                Long timeDiff = ClearLogHelper.parseTimeDiff(serverLogManager.getClearTimeRange(), now, false);
                System.out.println("clear磁盘空间告警自动触发清理日志，ip:"+machineInfo.getIp()+"，路径："+serverLogManager.getLogPath()+"，日志："+serverLogManager.getFileName());
                LogUtil.writeLog("ClearMonitorLog", "", "磁盘空间告警自动触发清理日志");
                boolean rs = ClearLogHelper.doClearLog(serverLogManager, machineInfo.getId(),
                        serverLogManager.getClearTimeRange(), serverLogManager.getFileName(),
                        serverLogManager.getLogPath(), timeDiff, true);
                String msg = "磁盘空间告警自动触发清理日志，ip:"+machineInfo.getIp()+"，路径："+serverLogManager.getLogPath()+"，日志："+serverLogManager.getFileName()+"，结果："+rs;
                logger.info(msg);
            }catch (Exception e){
                e.printStackTrace();
                logger.error("告警触发自动清理日志异常日志类型"+serverLogManager.getId(),e);
            }
        }
        // One summary operation log is written after the loop, whatever the result of each
        // individual clear.
        String msg = "磁盘空间告警自动触发清理日志已完成";
        OperationLog ol = new OperationLog("system_operation",machineInfo.getIp(),"autoClearLog","告警触发清理日志",msg,"system");
        OperationLogUtil.getInstance().addLog(ol);
    }

    /** 包含如下告警id，打印所有节点服务的线程栈 */
    private final static Map<String,String> afterOutPutAllServerStack = new HashMap<String,String>(){
        {
            put("483aa654-a865-386a-7005-f4fc2fa47679","Mysql线程数");
            put("4cc086be-c014-87bc-90d7-0a03c1675998","Redis客户端连接数");
            put("082c434b-e504-4f84-84fd-7863383e3d85","周边服务状态异常告警");
            put("17f2d4f9-7855-1e9a-e666-cff8ae0b8b31","RedisQPS");
        }
    };

    /** 周边服务状态异常告警，服务状态为1时不输出线程日志 */
    private final static String aroundServerStatusWarn = "082c434b-e504-4f84-84fd-7863383e3d85";

    /**
     * 通过反射调用 ScanCheckService 类输出线程日志
     */
    private static ClassLoader ruleClassLoader = null;
    /**
     * These cached reflection handles belong to the classloader stored in ruleClassLoader.
     */
    private static Class<?> scanCheckServiceClass = null;
    private static Method createJstakMethod = null;

    /**
     * 打印线程，打印集群ip对应的所有java服务
     * @param warnInfoDTO 告警信息
     */
    private void outputThreadOperation(WarnInfoDTO warnInfoDTO) {
        List<ServerInfo> serverInfos;
        // There are three ways to pick targets. Listed option ids take every E10 Java server.
        // Warnings with an IP but no server id take the servers on that IP. All others take the
        // warning's own server by id.
        if(afterOutPutAllServerStack.containsKey(warnInfoDTO.getWarnOption().getId())){
            if(aroundServerStatusWarn.equals(warnInfoDTO.getWarnOption().getId())){
                try{
                    // A stopped server means no dump for this warning. If the status lookup fails,
                    // the error is logged and the dump over all servers still goes ahead.
                    ServerInfo serverInfo = ServerAction.getInstance().getStatus(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warnInfoDTO.getServerInfo().getId()).get(0));
                    if(serverInfo.getServerstatus() == ServerAction.STOPPED){
                        return;
                    }
                }catch(Exception e){
                    logger.error("outputThreadOperation error",e);
                }
            }
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
        }else if(warnInfoDTO.getIp() != null && (warnInfoDTO.getServerInfo() == null || warnInfoDTO.getServerInfo().getId() == null)){
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(warnInfoDTO.getIp());
        }else{
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warnInfoDTO.getServerInfo().getId());
        }
        // 只处理 serverType 为 E10_MICRO 的
        serverInfos = serverInfos.stream().filter(serverInfo1 -> StringUtils.equalsIgnoreCase(serverInfo1.getServertype(),"E10_MICRO")).filter(serverInfo1 -> {
            // Servers with these names are dropped even when their type is E10_MICRO.
            List<String> notJavaServers = new ArrayList<String>(){{
                add("ecode-ide");
                add("weaver-serverless");
                add("weaver-im");
                add("weaver-im-leveldb");
            }};
            return !notJavaServers.contains(serverInfo1.getServerName());
        }).collect(Collectors.toList());
        //如果为空，直接不管
        if(serverInfos.size() == 0){
            return;
        }
        String classname = "weaver.monitor.rule.common.scanRobot.ScanCheckService";
        try {
            // The class and method are kept in statics and resolved again whenever the latest
            // rule's classloader changes.
            ClassLoader loader = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader();
            if(scanCheckServiceClass == null || loader != ruleClassLoader){
                scanCheckServiceClass = loader.loadClass(classname);
                // Clearing the method forces a new lookup. A Method taken from the old class
                // cannot be invoked on an instance of the newly loaded class.
                createJstakMethod = null;
                ruleClassLoader = loader;
            }
            if(createJstakMethod == null){
                createJstakMethod = scanCheckServiceClass.getMethod("createJstak", ServerInfo.class);
            }
            // A single instance, built with the public no-argument constructor, is shared by all
            // servers in this call. Failures before the loop are logged and printed to stderr.
            Object instance = scanCheckServiceClass.newInstance();
            // Each server has its own catch, so one failed dump is logged and the loop moves on to
            // the next server.
            for (ServerInfo serverInfo : serverInfos) {
                try{
                    createJstakMethod.invoke(instance, serverInfo);
                    logger.info("告警触发输出{}线程日志", serverInfo.getIpPortServerName());
                    appLogger.info("告警触发输出{}线程日志", serverInfo.getIpPortServerName());
                    System.out.printf("告警触发输出%s线程日志%n", serverInfo.getIpPortServerName());
                }catch(Exception e){
                    logger.error("触发线程日志输出异常",e);
                    appLogger.error("触发线程日志输出异常",e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            logger.error("触发线程日志输出异常", e);
            appLogger.error("触发线程日志输出异常", e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the machine attached to the warning, not a lookup by IP. Any exception, including one
     * from missing machine info, is logged and printed, and goes no further.
     */
    private void outputCpuTopThreadOperation(WarnInfoDTO warnInfoDTO) {
        try {
            MachineInfo machineInfo = warnInfoDTO.getMachineInfo();
            TopCpuThreadUtil.createTopCpuThread(machineInfo.getId());
            logger.info("自动触发打CpuTop{}线程日志", machineInfo.getIp());
            appLogger.info("自动触发打CpuTop{}线程日志", machineInfo.getIp());
        } catch (Exception e) {
            logger.error("自动触发打CpuTop异常", e);
            appLogger.error("自动触发打CpuTop异常", e);
            e.printStackTrace();
        }
    }
}
