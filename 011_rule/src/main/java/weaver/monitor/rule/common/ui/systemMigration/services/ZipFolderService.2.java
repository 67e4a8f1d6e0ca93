package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationTask;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * 全系统迁移打包：按步骤备份nacos、mongo及各服务，最后打包e-monitor.zip
 */
public class ZipFolderService {
    public MigrationWsUtil wsUtil;


    /**
     * The root is joined with no separator, so emonitorRootPath must end with one. The chmod of
     * *.sh below relies on the same rule.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";
    /**
     * 定义AtomicBoolean标识，用来判断各微服务的打包状况，如果任意服务打包不成功标记为false，否则不标记
     */
    public AtomicBoolean serverPackFlag = new AtomicBoolean(true);
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();
    /**
     * Stays null until step 1 runs. A null latch sends the run down the nginx-config path instead
     * of waiting.
     */
    public static volatile CountDownLatch latch=null;

    // 记录所有已经（刚刚）打包成功的服务名称，这个是用来后续自动统计打包的数量
    public static Set<String> alreadyPackServer = ConcurrentHashMap.newKeySet();


    /**
     * Resumable packaging driven by the static MigrationService.pack_Step. Each block runs only at
     * its own step and then advances the step, so a call that returns early keeps its step and the
     * next call starts again at that block. With restoreFlag set, services are not packaged, the
     * step stays at 5 and no zip is produced.
     */
    public void startAllSystemServiceByIp(boolean restoreFlag) {
        HashMap<String, Boolean> result = new HashMap<>();
        result.put("nacos",false);
        result.put("server",false);
        // The SSH pre-check runs on every call, before any step logic, and only on XC when
        // services are not Tomcat or a migrationTarget is set. Setting mig_check_ssh to "0" turns
        // it off.
        if(PlatformConfigHelper.isXC() && (!PlatformConfigHelper.isServicesTomcat()||StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget))) {
            showMsg("新版精简信创打包标识20260416");
            showMsg("若未报错，请不要关闭当前窗口");
            String mig_check_ssh = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "mig_check_ssh");
            if(!"0".equals(mig_check_ssh)){
                List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
                // Collects every unreachable ip with a trailing comma, e.g. "ip1,ip2,". Any
                // non-blank value aborts before the step logic starts.
                String errIps = "";
                for (MachineInfo machineInfo : enableMachineInfo) {
                    String ip = machineInfo.getIp();
                    try{
                        XcShellUtils.doLinuxShellRemote2(ip, "date","transfer");
                    }catch (Exception e){
                        errIps = errIps + ip + ",";
                    }
                }
                if(StringUtils.isNotBlank(errIps)){
                    showMsg(errIps + "ssh连接失败，中止本次打包操作,请检查，日志位置" + Paths.get(EnvCheck.emonitorRootPath + "/package/logs/initRemoteUtil.log"), 1);
                    return;
                }
            }
        }
        try {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
            if (MigrationService.pack_Step == 0) {
                // The step moves to 1 before the environment check. A failure below therefore
                // returns without resetting it.
                MigrationService.pack_Step = 1;
                if (envCheckMethod(infoList, machineInfos)) return;
                // 更新打包信息表
                boolean deletFlag = migrationServerMpper.logicDelete();
                if (!deletFlag) {
                    showMsg("逻辑删除的迁移记录数据失败，停止本次迁移打包操作", 1);
                    return;
                }
                //生成迁移ID
                String taskId = MigrationTask.createTaskId();
                MigrationService.migrationMap.put("taskId", taskId);
                if(PlatformConfigHelper.isXC() && StringUtils.isBlank(taskId)) {
                    taskId = MigrationTask.taskId;
                    MigrationService.migrationMap.put("taskId", taskId);
                }
                if(PlatformConfigHelper.isXC() && StringUtils.isBlank(taskId) && StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)) {
                    taskId = MigrationTask.taskId;
                    MigrationService.migrationMap.put("taskId", taskId);
                }
                // Stop when every source above produced no taskId.
                if (null == taskId || taskId.length() < 1) {
                    showMsg("未获取到taskId,暂停迁移", 1);
                    return;
                }
            }

            // 1:创建迁移数据临时文件目录：migration/uuid/
            if (MigrationService.pack_Step == 1) {
                String migration_uuid = mkdirMigrationDir();
                MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                showMsg("开始创建迁移打包文件夹成功");
                MigrationWsUtil.setProcess(1);
                writerMigrationIdToFile(migration_uuid);
                /**
                 * 打包状态
                */
                writePackStatus("running", migration_uuid,null);
                // One count per entry in machineInfos. This is the same list the Tomcat branch of
                // step 5 loops over. The wait further down returns only once the count reaches
                // zero.
                latch = new CountDownLatch(machineInfos.size());
                MigrationService.pack_Step = 2;
            }

            // 2:备份nacos到上述目录
            if (MigrationService.pack_Step == 2) {
                // Standalone nacos has no backup to take and counts as a success.
                if (NacosService.isStandAlone()) {
                    result.put("nacos",true);
                } else {
                    String migration_uuid = MigrationService.migrationMap.get("migration_uuid");
                    // A value that is null, shorter than 6 characters, or contains the text null
                    // is treated as unset and reloaded through getMigrationUuid. The same check is
                    // repeated in steps 3 and 5.
                    if (null == migration_uuid || migration_uuid.length() < 6 || migration_uuid.contains("null")) {
                        migration_uuid = getMigrationUuid();
                        SystemMigrationLogger.info("getMigrationUuid-->:" + migration_uuid);
                        MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                    }

                    MigrationWsUtil.setProcess(2);
                    boolean bakNacos = NacosBakup(migration_uuid);
                    result.put("nacos",bakNacos);
                    if (!bakNacos) {
                        SystemMigrationLogger.info("非单体环境，nacos备份异常直接停止迁移导出");
                        showMsg("nacos备份异常,暂停迁移", 1);
                        return;
                    }
                    // 备份本地的nacos信息到单独的nacos目录
                    String nacosDataDir = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData";
                    File file = new File(nacosDataDir);
                    if (!file.exists() || !file.isDirectory()) {
                        showMsg("nacos备份文件夹不存在，迁移暂停", 1);
                        result.put("nacos",false);
                        return;
                    }
                    File[] files = file.listFiles();
                    // Fewer than 100 entries stops the run. A null listing skips this count check.
                    if (null != files && files.length < 100) {
                        /// 暂时小于100的时候报错
                        showMsg("nacos备份文件数量异常，文件数量小于100，请反馈给管理员排查，迁移暂停", 1);
                        result.put("nacos",false);
                        return;
                    }
                    // A copy failure is only reported. The step still advances to 3.
                    try {
                        XcUtils.copyFile(nacosDataDir, TransferUtils.workDir + "nacosData");
                        showMsg("备份nacos打包文件");
                    } catch (Exception e) {
                        showMsg("备份nacos打包文件异常" + e.getMessage());
                    }
                    showMsg("备份nacos数据结束...");
                }
                MigrationService.pack_Step = 3;
            }

            // 3:备份mongo到上述目录
            if (MigrationService.pack_Step == 3) {
                String migration_uuid = MigrationService.migrationMap.get("migration_uuid");
                if (null == migration_uuid || migration_uuid.length() < 6 || migration_uuid.contains("null")) {
                    migration_uuid = getMigrationUuid();
                    SystemMigrationLogger.info("getMigrationUuid-->:" + migration_uuid);
                    MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                }
                if (ServiceUtil.isContainerServer("mongodb")) {
                    String res = MongodbService.dockerMongoDataHandler(MIGRATION_DIR + File.separator + migration_uuid, migration_uuid, wsUtil);
                    wsUtil.sendWsMessage(res, 0);
                } else {
                    MongodbService.MangodbBak(migration_uuid, MIGRATION_DIR, wsUtil);
                }
                MigrationService.pack_Step = 4;
            }
            // count：进度条,nacos、mg数据打包完成为6
            MigrationWsUtil.setProcess(6);
            if (MigrationService.pack_Step == 4) {
                MigrationService.pack_Step = 5;
            }
            if (MigrationService.pack_Step == 5) {
                if (restoreFlag) {
                    wsUtil.sendWsMessage("正在打包各个服务请等待...", 0);
                } else {
                    wsUtil.sendWsMessage("开始打包备份各个服务...", 0);
                    String taskId = MigrationService.migrationMap.get("taskId");
                    String migration_uuid = MigrationService.migrationMap.get("migration_uuid");
                    if (null == migration_uuid || migration_uuid.length() < 6 || migration_uuid.contains("null")) {
                        migration_uuid = getMigrationUuid();
                        SystemMigrationLogger.info("getMigrationUuid-->:" + migration_uuid);
                        MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                    }
                    // Tomcat services without a migrationTarget are packaged per machine and
                    // awaited through the latch. Every other case generates the wars inline
                    // through TransferUtils.
                    if(PlatformConfigHelper.isServicesTomcat()&& StringUtils.isEmpty(PlatformConfigHelper.migrationTarget)) {
                    for (MachineInfo machineInfo : machineInfos) {
                        String ip = machineInfo.getIp();
                        // The machine with this fixed id takes the master packaging path. Every
                        // other machine takes the robot path. Both share one latch.
                        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineInfo.getId())) {
                            masterPackageMethod(migration_uuid, latch, ip, taskId);
                            if (MigrationWsUtil.getProcess() < 50) {
                                MigrationWsUtil.setProcess(MigrationWsUtil.getProcess() + 2);
                            }
                        } else {
                            robotPackageMethod(migration_uuid, latch, ip, taskId);
                            // Each machine adds 2 while the value is under 50. From 6 with 10
                            // machines this ends at 26, and from 49 a single add reaches 51.
                            if (MigrationWsUtil.getProcess() < 50) {
                                MigrationWsUtil.setProcess(MigrationWsUtil.getProcess() + 2);
                            }
                        }
                    }
                } else{
                        MigrationWsUtil.setProcess(30);
                        TransferUtils.doGenerateAllServerWar("all", null, wsUtil.getTargetPage());
                        // 打包结果统计
                        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
                        MigrationWsUtil.setProcess(80);
                        List<TransferInfo> failList = transferInfos.stream().filter(t -> t.isSuccess() == false).collect(Collectors.toList());
                        // Any failed node stops the run at step 5, so the next call regenerates
                        // all wars.
                        if (failList.size() > 0) {
                            String reason = failList.stream().map(t -> t.getReason()).distinct().collect(Collectors.joining(","));
                            showMsg("存在打包失败的节点,暂停打包[" + reason + "]..", 1);
                            result.put("server",false);
                            return;
                        } else {
                            result.put("server",true);
                        }

                        showMsg("打包微服务源码结束，开始打包build");
                        boolean bakBuild = false;
                        if (EnvHelper.isAroundContainer()) {
                            // 打包前端nginx等文件
                            bakBuild = bakBuild();
                        } else {
                            bakBuild = nginxBakUpXc(MigrationService.migrationMap.get("migration_uuid"));
                        }
                        showMsg("备份nginx build数据结束..." + bakBuild);
                        showMsg("开始保存迁移服务信息...");

                        MigrationWsUtil.setProcess(81);
                        // 存储相关信息到数据库
                        HashSet<String> serverNameSet = new HashSet<>();
                        List<ServerInfo> e10MicroServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
                        // Set.add returns false for a name already seen, so only the first
                        // ServerInfo per server name is recorded.
                        List<ServerInfo> needToRecordList = e10MicroServerInfos.stream().filter(serverInfo -> serverNameSet.add(serverInfo.getServerName())).collect(Collectors.toList());
                        List<ServerRelation> all = MicroServerManager.getInstance().getAll();
                        // The merge function keeps the first xmx when a server name repeats, so
                        // duplicates do not throw IllegalStateException. Collectors.toMap still
                        // throws on a null initXmx, so every relation must have one.
                        Map<String, Long> serverNameXmxMap = all.stream().collect(Collectors.toMap(sm -> sm.getServerName(), sm -> sm.getInitXmx(), (s1, s2) -> s1));
                        result.put("sql",true);
                        MigrationWsUtil.setProcess(82);
                        saveServerNameDbidMap();
                        MigrationWsUtil.setProcess(85);
                        for (ServerInfo serverInfo : needToRecordList) {
                            Long xmx = serverNameXmxMap.get(serverInfo.getServerName());
                            // A server with no known xmx is stored with an empty string.
                            serverInfo.setXmx(String.valueOf(xmx == null ? "" : xmx));
                            boolean suc = insertDataPackage(serverInfo, taskId, migration_uuid);
                            if (!suc) {
                                result.put("sql",false);
                                showMsg(String.format("记录生成失败[%s]", serverInfo.getXmx()));
                            }
                        }
                        showMsg(String.format("整体打包结果:%s", JSONUtil.toJsonStr(result)));
                    }

                    MigrationService.pack_Step = 6;
                }
            }
            // 其他文件处理
            String migration_uuid = getMigration_uuid();

            if (PlatformConfigHelper.isXC()) {
                showMsg("开始收集配置");
                // 收集前端的配置
                collectImConfigXc(migration_uuid);
            }

            try {
                /**
                 * 主线程等待子线程执行结束
                 */
                Boolean isTomcat = null!=latch && PlatformConfigHelper.isServicesTomcat() && StringUtils.isEmpty(PlatformConfigHelper.migrationTarget);
                if (isTomcat) {
                    SystemMigrationLogger.info("主线程" + Thread.currentThread().getName() + "等待子线程执行完成...");
                    wsUtil.sendWsMessage("正在打包中，请耐心等待...",0);
                    // Waits with no timeout.
                    latch.await();
                    // With restoreFlag set, ES auth, config collection, JDK packaging and the zip
                    // are all skipped.
                    if(!restoreFlag) {
                        curlEsAuth(migration_uuid);
                        Thread.sleep(2000L);
                        collectImConfig(migration_uuid);
                        String sourcePath = EnvCheck.emonitorRootPath;
                        MigrationWsUtil.setProcess(65);
                        try{
                            String res = packageJDK17(migration_uuid);
                            // A JDK packaging failure is only reported and does not stop the zip.
                            if(!"success".equals(res)){
                                wsUtil.sendWsMessage("JDK打包异常，但不影响迁移，将此问题反馈给管理员即可");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            SystemMigrationLogger.info("打包整个JDK17失败：" + e.toString());
                        }
                        saveNginxAndDbConfig(migration_uuid);
                        // 尝试删除环境判断标识文件
                        removeAroundFlagIfExists();
                        wsUtil.sendWsMessage("开始打包e-monitor.zip文件，最后一步操作，请耐心等待",0);
                        try {
                            startWeaverImByMigrationEd();
                            // Runs before the zip is built from the same root folder.
                            String shFilePower = "chmod 755 " + EnvCheck.emonitorRootPath + "*.sh";
                            SystemMigrationLogger.info("执行" + shFilePower + "命令");
                            UtilShell.getInstance().doLinuxShellScrollByStrings(shFilePower,null,null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            wsUtil.sendWsMessage("拉起IM相关服务失败，请打包完成后手动拉起weaver-im相关",0);
                        }
                        try {
                            if (NacosService.isStandAlone()) {
                                List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
                                // The source IPs are written only for standalone nacos on a single
                                // enabled machine, with loopback removed.
                                if (machineInfoList.size() == 1) {
                                    List<String> list = IPUtil.getInnerIps();
                                    if (list.contains("127.0.0.1")) {
                                        list.remove("127.0.0.1");
                                    }
                                    String ips = String.join(",", list);
                                    String filePath = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceServerIp.txt";
                                    SystemMigrationLogger.info("当前环境是单体单机，收集下服务器IP，写入文件，用作迁移后IP替换,ips:" + ips);
                                    writeStringToFile(ips, filePath);
                                }
                            }


                            // Failures while collecting IPs are logged only and do not stop the
                            // zip.
                            boolean flag = new CompareIPDiffEnv().getNowEnvIpConfig();
                            SystemMigrationLogger.info("生成EnvIp_ip.txt文件是否成功:" + flag);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("汇算当前环境配置文件以及catalina.sh中出现的IP情况抛出异常：" + e.toString());
                            SystemMigrationLogger.info("请检查好CompareIPDiffEnv().getNowEnvIpConfig方法内部异常情况");
                        }
                        StartMigrationService.renameMigrationTable(migration_uuid);
                        // The zip is written to the parent of the root folder being zipped, so it
                        // is not inside its own source. For a root /a/b/ this gives
                        // /a/<uuid>_e-monitor.zip.
                        String allZipName = new File(sourcePath).getParent() + File.separator + migration_uuid + "_e-monitor.zip";
                        // False here means at least one service failed to pack. The zip is skipped
                        // and the run is recorded as failed.
                        if (serverPackFlag.get()) {
                            SystemMigrationLogger.info("主线程" + Thread.currentThread().getName() + "开始继续执行打包...allZipName："+allZipName);
                            boolean flag = zipForMigration(sourcePath, allZipName, sourcePath);
                            if (flag) {
                                // 记录为已完成状态，防止后续异常导致误判为失败
                                writePackStatus("completed", migration_uuid, new File(allZipName).getName());
                                MigrationWsUtil.setProcess(100);
                                Thread.sleep(2000L);
                                SystemMigrationLogger.info("全系统迁移第一步打包完成,打包后的文件:" + allZipName);
                                wsUtil.sendWsMessage("全系统迁移第一步打包完成,打包后的文件:" + allZipName, 2);
                                // The success message stays up for 10 seconds before the taskId
                                // file is removed and the counters are cleared.
                                Thread.sleep(10000L);
                                // 删除taskId文件
                                MigrationTask.destoryTakId();
                                alreadyPackServer.clear();// 清空缓存的元素
                                MigrationWsUtil.isPackageing = false;
                            } else {
                                MigrationWsUtil.isPackageing = false;
                                // 记录为打包失败状态
                                writePackStatus("failed", migration_uuid, null);
                                wsUtil.sendWsMessage("全系统迁移，打包e-monitor.zip失败", 1);
                                SystemMigrationLogger.info("全系统迁移，打包e-monitor.zip失败");
                                // 删除taskId文件
                                MigrationTask.destoryTakId();
                                alreadyPackServer.clear();// 清空缓存的元素
                                migrationServerMpper.logicDelete();
                                SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
                            }
                        } else {
                            MigrationWsUtil.isPackageing = false;
                            // 记录为打包失败状态
                            writePackStatus("failed", migration_uuid, null);
                            wsUtil.sendWsMessage("服务打包过程异常，不进行e-monitor.zip打包，全系统迁移第一步打包任务失败", 1);
                            SystemMigrationLogger.info("服务打包过程异常，不进行e-monitor.zip打包，全系统迁移第一步打包任务失败");
                            // 删除taskId文件
                            MigrationTask.destoryTakId();
                            alreadyPackServer.clear();// 清空缓存的元素
                            migrationServerMpper.logicDelete();
                            SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
                        }
                    }else {  // 仅仅还原插件情况
                        wsUtil.sendWsMessage("正在打包e-monitor.zip文件", 0);
                    }
                }else {
                    showMsg("开始收集nginx配置");
                    saveNginxAndDbConfig(migration_uuid);
                }

                // Runs for both the Tomcat and non-Tomcat paths, after the nacos, server and sql
                // flags in result are final.
                xcZipSh(result);
            }catch (Exception e){
                wsUtil.sendWsMessage("服务打包过程异常:" + e.toString(), 1);
                e.printStackTrace();
                // 避免将已打包成功的记录更新为失败
                if (!isPackCompleted()) {
                    writePackStatus("failed", migration_uuid,null);
                }
                migrationServerMpper.logicDelete();
                SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
            }
        }catch (Exception e){
            e.printStackTrace();
            MigrationWsUtil.isPackageing = false;
            // 避免记录为失败状态
            if (!isPackCompleted()) {
                writePackStatus("failed", MigrationService.migrationMap!= null? MigrationService.migrationMap.get("migration_uuid") : null,null);
            }
            LogUtil.writeLog("transfer", "", XcUtils.getExceptionString(e));
            showMsg("迁移出现异常:"+e.getMessage());
            // 删除taskId文件
            MigrationTask.destoryTakId();
            alreadyPackServer.clear();// 清空缓存的元素
            wsUtil.sendWsMessage("迁移打包过程结束.....", 1);
            migrationServerMpper.logicDelete();
            SystemMigrationLogger.info("打包失败，将把MIGRATION_SERVER_MESSAGE表字段置为不可用");
            return;
        }finally {
            // Runs on every exit from the outer try, including the early step returns and the
            // return in its catch. The SSH pre-check return above comes before this try, so it
            // never reaches this line.
            MonitorCheckService.closeMutEvent("migration_createTaskId.json");
            SystemMigrationLogger.info("走到了finally");
        }
    }






}
