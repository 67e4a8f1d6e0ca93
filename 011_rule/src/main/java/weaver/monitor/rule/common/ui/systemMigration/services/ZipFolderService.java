/*
 * Exports a full-system migration package. startAllSystemServiceByIp moves the shared counter
 * MigrationService.pack_Step through its stages: environment checks, creation of a
 * MIGRATION_DIR/<uuid> directory, the Nacos and MongoDB backups, then per-service packing. Because
 * each stage only runs at its own step, a failed call can later resume at the stage that stopped
 * it. Services are zipped locally or by node agents over HTTP, on worker threads that share the
 * static latch, alreadyPackServer and serverPackFlag. The main thread awaits the latch, collects
 * configuration facts and zips the whole root, while pack_status.properties records running,
 * completed or failed. compressFolderV2 and zipByLinuxCommand do the archiving, and xcZipSh writes
 * tar scripts for the XC path.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import cn.hutool.json.JSONUtil;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationTask;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Iterator;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.VersionUtil;
import java.io.IOException;
import java.util.Arrays;
import org.springframework.util.CollectionUtils;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.util.DateUtils;
import weaver.monitor.rule.common.license.LicenseUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import java.util.zip.ZipOutputStream;
import org.apache.commons.lang3.SystemUtils;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.zip.ZipEntry;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.AnsibleConfig;

/**
 * 全系统迁移打包：按步骤备份nacos、mongo及各服务，最后打包e-monitor.zip
 */
/**
 * Records facts about the source environment as marker files under MIGRATION_DIR/<migration
 * uuid>/, such as nacos.txt and es.txt, each holding "true". An absent file is the only sign that
 * a feature is off, so every "not enabled" or failure path simply writes nothing.
 */
// Packs and copies nginx, e10 front and standalone Nacos configuration files for a migration.
/**
 * Builds a migration backup under MIGRATION_DIR/<migration_uuid>: Nacos data, RabbitMQ definitions
 * and one zip per service, packed on each node and downloaded here.
 */
//压缩文件
/*
 * Packs folders into zip archives for migration, excluding selected paths, generates migration
 * scripts, and handles flags in the manual environment properties file.
 */
public class ZipFolderService {
    /**
     * Receives every progress and error message, through showMsg and through direct sendWsMessage
     * calls. The no-argument constructor leaves it null, so it must be assigned before any method
     * that reports progress runs.
     */
    public MigrationWsUtil wsUtil;

    public ZipFolderService() {}

    public ZipFolderService(MigrationWsUtil wsUtil) {
        this.wsUtil = wsUtil;
    }

    /**
     * EnvCheck.emonitorRootPath is joined without a separator, here and elsewhere (for example
     * root + "app"), so the root is expected to end with one: a root of /opt/e-monitor/ gives
     * /opt/e-monitor/migration. This directory sits inside the root, so whatever is written under
     * it also lands in the final e-monitor.zip.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";

    public static String BAK_DB_IP_BAK = MIGRATION_DIR + File.separator + "BakDBSouce";
    
    /**
     * Written by saveServerNameDbidMap as a pretty-printed JSON object that maps server_name to
     * db_id. It lives directly in MIGRATION_DIR, not in a per-migration folder, so each XC run
     * replaces it.
     */
    public static String SERVERNAME_DBID_MAP = MIGRATION_DIR + "/servernameDbidMap.info";

    public static String REGISTER_MODE = MIGRATION_DIR + "/RegisterMode.info";

    /**
     * One status file shared by all runs rather than one per migration. Each writePackStatus call
     * replaces its whole content, and isPackCompleted reads it so that a completed result is not
     * overwritten with failed.
     */
    private static final String PACK_STATUS_FILE = MIGRATION_DIR + File.separator + "pack_status.properties";

    /**
     * 写入打包状态到 properties 文件
     *
     * @param status 打包状态，如 "running"、"completed"
     * @param migrationUuid 迁移 UUID 标识
     * @param zipFileName 生成的 zip 文件名
     */
    public static void writePackStatus(String status, String migrationUuid, String zipFileName) {
        // Errors are logged and swallowed, so calls made from catch blocks and finishing code
        // never throw. A null uuid or zip name is stored as an empty string. The status running
        // records startTime and every other status records completeTime instead; because the file
        // is rewritten whole, a completed file no longer holds the start time.
        try {
            File dir = new File(MIGRATION_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            Properties props = new Properties();
            props.setProperty("migrationUuid", migrationUuid != null ? migrationUuid : "");
            props.setProperty("status", status);
            props.setProperty("zipFileName", zipFileName != null ? zipFileName : "");
            if ("running".equals(status)) {
                props.setProperty("startTime", TimeUtil.getCurrentTimeString());
            } else {
                props.setProperty("completeTime", TimeUtil.getCurrentTimeString());
            }

            // 原子性：先写临时文件，再重命名
            String tmpFile = PACK_STATUS_FILE + ".tmp";
            // Properties.store writes ISO-8859-1 with escapes and adds the comment plus a
            // timestamp line. The temporary name sits next to the target, so the rename stays
            // within one directory.
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                props.store(fos, "Pack status");
            }
            File tmp = new File(tmpFile);
            File target = new File(PACK_STATUS_FILE);
            // Deleting first lets renameTo succeed where it will not replace an existing file. In
            // the short gap the status file is absent, and isPackCompleted reports false.
            if (target.exists()) {
                target.delete();
            }
            tmp.renameTo(target);

            SystemMigrationLogger.info("写入打包状态文件成功:" + status + "//" + migrationUuid);
        } catch (Exception e) {
            SystemMigrationLogger.info("写入打包状态文件失败:" + e.toString());
        }
    }

    /**
     * 检查打包状态是否为 completed
     */
    private static boolean isPackCompleted() {
        // Returns true only for an exact status of completed. A missing file, an unreadable file
        // or any other status returns false, which lets the failure handlers write failed.
        File statusFile = new File(PACK_STATUS_FILE);
        if (!statusFile.exists()) {
            return false;
        }
        try {
            try (FileInputStream fis = new FileInputStream(statusFile)) {
                Properties props = new Properties();
                props.load(fis);
                return "completed".equals(props.getProperty("status", ""));
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unless EnvCheck.getStopOrStartMigration() is on, services keep running while they are packed
     * and true is returned without any call; weaver-im is the one service that is always stopped.
     * When a stop is made, the result is whatever ServerAction.stopServer returns for the service
     * id. An exception is logged and yields false.
     */
    public boolean closeServer(ServerInfo info) {
        if (!EnvCheck.getStopOrStartMigration() && !info.getServerName().equals("weaver-im")) {
            SystemMigrationLogger.info("默认进行不停服打包模式:" + info.getIpPortServerName());
            return true;
        }
        Map<String, Object> requestBody = new HashMap<>();
        requestBody .put("id", info.getId());
        boolean restartRes = false;
        try {
            restartRes = ServerAction.getInstance().stopServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
        }
        return restartRes;
    }

    /**
     * Mirrors closeServer with ServerAction.startServer but has no no-stop shortcut. Exceptions
     * are logged and reported as false.
     */
    public boolean startServer(ServerInfo info) {
        boolean restartRes = false;
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody .put("id", info.getId());
            restartRes = ServerAction.getInstance().startServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("启动服务抛出异常:" + info.getServerName());
        }
        return restartRes;
    }

    /**
     * Restarts the IM services after packing, since closeServer stops weaver-im even in no-stop
     * mode. Every weaver-im-leveldb instance is started first, then every weaver-im instance, and
     * each result is only logged. Both lookups use the ActionType.UPGRADE manager instance, not
     * the OTHER instance used for packing.
     */
    public void startWeaverImByMigrationEd() {
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im-leveldb");
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                SystemMigrationLogger.info("启动服务weaver-im-leveldb结果:" + startServer(info));
            }
        }

        List<ServerInfo> infoListIM = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
        if (null != infoListIM && infoListIM.size() > 0) {
            for (ServerInfo info : infoListIM) {
                SystemMigrationLogger.info("启动服务weaver-im结果:" + startServer(info));
            }
        }
    }


    /**
     * Shared by the packing threads: any zip, download or thread failure sets it to false. After
     * latch.await, the main thread builds e-monitor.zip only while it is still true. Nothing in
     * this class sets it back to true, so a failure lasts for the life of the instance.
     */
    public AtomicBoolean serverPackFlag = new AtomicBoolean(true);

    /**
     * Inserts and logically deletes MIGRATION_SERVER_MESSAGE records. insertDataPackage adds one
     * record per packed service, and each failure path calls logicDelete to mark the run's records
     * unusable.
     */
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Created in step 1 with one count per machine in machineInfos; every masterPackageMethod and
     * robotPackageMethod call counts down exactly once, whatever its outcome. It is static and
     * volatile so worker threads and later calls see the same instance. A call that resumes past
     * step 1 reuses whatever latch the earlier call left, and a null latch skips the wait.
     */
    public static volatile CountDownLatch latch = null;

    private void showMsg(String msg) {
        showMsg(msg, 0);
    }

    /**
     * Sends msg to the web socket with the given type, then to the migration log and the transfer
     * log. Callers pass 1 with messages that stop the run and 2 with the final success message;
     * the one-argument form uses 0 for progress.
     */
    private void showMsg(String msg, int type) {
        wsUtil.sendWsMessage(msg, type);
        SystemMigrationLogger.info(msg);
        LogUtil.writeLog("transfer", "", msg);
    }


    // 记录所有已经（刚刚）打包成功的服务名称，这个是用来后续自动统计打包的数量
    public static Set<String> alreadyPackServer = ConcurrentHashMap.newKeySet();


    /**
     * Each stage block runs only when pack_Step equals its number and raises the step as its last
     * action. An early return therefore leaves pack_Step at the failing stage, and the next call
     * resumes there. With restoreFlag true, service packing is skipped, step 5 is never left, and
     * in the waiting branch the collection and final zip are skipped. The result map gathers
     * nacos, server and sql flags for xcZipSh.
     */
    public void startAllSystemServiceByIp(boolean restoreFlag) {
        // Both flags start false, so xcZipSh stays off until the Nacos stage and the XC service
        // packing each report success explicitly. On the Tomcat path server is never set true.
        HashMap<String, Boolean> result = new HashMap<>();
        result.put("nacos",false);
        result.put("server",false);
        // On XC, when the services-Tomcat layout is not used or a migration target is set, SSH to
        // every enabled machine is tested by running date remotely. This check runs on every call,
        // resumed ones included, and setting mig_check_ssh to 0 in the install config skips it.
        // Any failure stops the run with pack_Step untouched.
        if(PlatformConfigHelper.isXC() && (!PlatformConfigHelper.isServicesTomcat()||StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget))) {
            showMsg("新版精简信创打包标识20260416");
            showMsg("若未报错，请不要关闭当前窗口");
            String mig_check_ssh = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "mig_check_ssh");
            if(!"0".equals(mig_check_ssh)){
                List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
                // Each failing IP is appended with a trailing comma, so two failures show as
                // first,second, in the message.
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
                // The step moves to 1 only after every check below passes, so a failure leaves
                // it at 0 and the next call runs the checks again.
                if (envCheckMethod(infoList, machineInfos)) return;
                // 更新打包信息表
                boolean deletFlag = migrationServerMpper.logicDelete();
                // Earlier MIGRATION_SERVER_MESSAGE rows are logically deleted before new ones are
                // inserted, so the table describes only this run. If that fails, the run stops
                // with pack_Step still 0.
                if (!deletFlag) {
                    showMsg("逻辑删除的迁移记录数据失败，停止本次迁移打包操作", 1);
                    return;
                }
                //生成迁移ID
                String taskId = MigrationTask.createTaskId();
                // On XC, a blank result from createTaskId falls back to MigrationTask.taskId. A
                // taskId that is still empty stops the run before pack_Step changes, so no
                // migration directory has been created yet.
                MigrationService.migrationMap.put("taskId", taskId);
                if(PlatformConfigHelper.isXC() && StringUtils.isBlank(taskId)) {
                    taskId = MigrationTask.taskId;
                    MigrationService.migrationMap.put("taskId", taskId);
                }
                if(PlatformConfigHelper.isXC() && StringUtils.isBlank(taskId) && StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)) {
                    taskId = MigrationTask.taskId;
                    MigrationService.migrationMap.put("taskId", taskId);
                }
                if (null == taskId || taskId.length() < 1) {
                    showMsg("未获取到taskId,暂停迁移", 1);
                    return;
                }
                MigrationService.pack_Step = 1;
            }

            // 1:创建迁移数据临时文件目录：migration/uuid/
            if (MigrationService.pack_Step == 1) {
                // The id returned by mkdirMigrationDir is both the directory name under
                // MIGRATION_DIR and the key every later stage reads from migrationMap. It is also
                // persisted to uuidFile.txt.
                String migration_uuid = mkdirMigrationDir();
                MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                showMsg("开始创建迁移打包文件夹成功");
                MigrationWsUtil.setProcess(1);
                writerMigrationIdToFile(migration_uuid);
                /**
                 * 打包状态
                */
                writePackStatus("running", migration_uuid,null);
                // One count per machine, because step 5 calls exactly one pack method per entry of
                // this same list. Only that Tomcat loop counts down, which is why the later await
                // is guarded by the same Tomcat condition; the XC branch never waits.
                latch = new CountDownLatch(machineInfos.size());
                MigrationService.pack_Step = 2;
            }

            // 2:备份nacos到上述目录
            if (MigrationService.pack_Step == 2) {
                // A standalone Nacos is marked successful without any backup in this stage.
                if (NacosService.isStandAlone()) {
                    result.put("nacos",true);
                } else {
                    String migration_uuid = MigrationService.migrationMap.get("migration_uuid");
                    // A uuid that is null, shorter than six characters or containing the text null
                    // (as concatenating a null gives) is rebuilt by getMigrationUuid from the
                    // newest directory of the current month. The same guard repeats in the later
                    // stages.
                    if (null == migration_uuid || migration_uuid.length() < 6 || migration_uuid.contains("null")) {
                        migration_uuid = getMigrationUuid();
                        SystemMigrationLogger.info("getMigrationUuid-->:" + migration_uuid);
                        MigrationService.migrationMap.put("migration_uuid", migration_uuid);
                    }

                    MigrationWsUtil.setProcess(2);
                    // A failed download returns with pack_Step still 2, so the next call retries
                    // only the Nacos stage onward.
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
                    // Fewer than 100 entries in nacosData is treated as an incomplete export: for
                    // example, 80 files stop the run with pack_Step still 2.
                    File[] files = file.listFiles();
                    if (null != files && files.length < 100) {
                        /// 暂时小于100的时候报错
                        showMsg("nacos备份文件数量异常，文件数量小于100，请反馈给管理员排查，迁移暂停", 1);
                        result.put("nacos",false);
                        return;
                    }
                    try {
                        // The copy into TransferUtils.workDir is best effort. An exception is only
                        // reported, and the stage still completes.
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
                // Neither Mongo branch reports failure back here, so this stage always advances to
                // 4. The container handler's message is forwarded to the web socket as it is.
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
            // The progress call just above runs on every pass whatever the step, so a resumed call
            // resets the bar to 6. Step 4 carries no work and moves straight to 5.
            if (MigrationService.pack_Step == 4) {
                MigrationService.pack_Step = 5;
            }
            if (MigrationService.pack_Step == 5) {
                // In restore mode only a message is sent, and pack_Step stays 5.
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
                    // Tomcat layout without a migration target: one pack call per machine. The
                    // machine with the fixed id is packed in-process by masterPackageMethod, and
                    // every other machine by its agent through robotPackageMethod. Both start
                    // their work and return, except the XC branch of masterPackageMethod, which
                    // zips before returning. The bar climbs 2 per machine until it reaches 50:
                    // from 6 that takes 22 machines, and later machines leave it at 50.
                    if(PlatformConfigHelper.isServicesTomcat()&& StringUtils.isEmpty(PlatformConfigHelper.migrationTarget)) {
                    for (MachineInfo machineInfo : machineInfos) {
                        String ip = machineInfo.getIp();
                        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineInfo.getId())) {
                            masterPackageMethod(migration_uuid, latch, ip, taskId);
                            if (MigrationWsUtil.getProcess() < 50) {
                                MigrationWsUtil.setProcess(MigrationWsUtil.getProcess() + 2);
                            }
                        } else {
                            robotPackageMethod(migration_uuid, latch, ip, taskId);
                            if (MigrationWsUtil.getProcess() < 50) {
                                MigrationWsUtil.setProcess(MigrationWsUtil.getProcess() + 2);
                            }
                        }
                    }
                } else{
                        // XC or migration-target path: TransferUtils.doGenerateAllServerWar builds
                        // every service package synchronously, moving the bar from 30 to 80. Any
                        // TransferInfo marked unsuccessful stops the run at step 5 with server
                        // false, showing the distinct reasons joined by commas.
                        MigrationWsUtil.setProcess(30);
                        TransferUtils.doGenerateAllServerWar("all", null, wsUtil.getTargetPage());
                        // 打包结果统计
                        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
                        MigrationWsUtil.setProcess(80);
                        List<TransferInfo> failList = transferInfos.stream().filter(t -> t.isSuccess() == false).collect(Collectors.toList());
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
                        // The build backup result is only reported and does not enter the result
                        // map. In an around-container setup, bakBuild pulls a zip of the nginx
                        // build into InstallConstant.TRANSFER_DIR. Otherwise nginxBakUpXc, which
                        // also backs up e10-front, pulls into the migration directory.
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
                        // HashSet.add used as a filter keeps only the first ServerInfo per server
                        // name. Two instances of one service on two machines yield one record,
                        // carrying the first instance's IP, path and port.
                        List<ServerInfo> needToRecordList = e10MicroServerInfos.stream().filter(serverInfo -> serverNameSet.add(serverInfo.getServerName())).collect(Collectors.toList());
                        List<ServerRelation> all = MicroServerManager.getInstance().getAll();
                        // Duplicate server names keep the first initXmx. A service absent from the
                        // map gets an empty xmx string; otherwise it gets its number as text, such
                        // as 2048.
                        Map<String, Long> serverNameXmxMap = all.stream().collect(Collectors.toMap(sm -> sm.getServerName(), sm -> sm.getInitXmx(), (s1, s2) -> s1));
                        // sql starts true and any failed insert flips it, which later keeps
                        // xcZipSh from writing its scripts.
                        result.put("sql",true);
                        MigrationWsUtil.setProcess(82);
                        // An IOException from writing the map file escapes to the outer catch and
                        // fails the whole run.
                        saveServerNameDbidMap();
                        MigrationWsUtil.setProcess(85);
                        for (ServerInfo serverInfo : needToRecordList) {
                            Long xmx = serverNameXmxMap.get(serverInfo.getServerName());
                            serverInfo.setXmx(String.valueOf(xmx == null ? "" : xmx));
                            boolean suc = insertDataPackage(serverInfo, taskId, migration_uuid);
                            if (!suc) {
                                result.put("sql",false);
                                showMsg(String.format("记录生成失败[%s]", serverInfo.getXmx()));
                            }
                        }
                        // The final flags appear as JSON, for example
                        // {"nacos":true,"server":true,"sql":true}.
                        showMsg(String.format("整体打包结果:%s", JSONUtil.toJsonStr(result)));
                    }

                    // Step 6 is reached only when not restoring. On the Tomcat path, the worker
                    // threads may still be running at this point.
                    MigrationService.pack_Step = 6;
                }
            }
            // 其他文件处理
            String migration_uuid = getMigration_uuid();

            // The migration id above is resolved on every call, restore runs included, and written
            // back into migrationMap. On XC the IM config files are collected here, independently
            // of the wait below.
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
                // The wait applies only to the Tomcat path without a target, the only path whose
                // pack calls count the latch down. On other paths nothing would release it.
                if (isTomcat) {
                    SystemMigrationLogger.info("主线程" + Thread.currentThread().getName() + "等待子线程执行完成...");
                    wsUtil.sendWsMessage("正在打包中，请耐心等待...",0);
                    // Blocks without a timeout until each pack call has counted down. Agent HTTP
                    // calls use 6-hour timeouts (21600000 ms), so one stalled node can hold this
                    // thread that long per request.
                    latch.await();
                    // Everything up to the final zip writes into MIGRATION_DIR/<uuid>, which lies
                    // inside the root being zipped. These steps must therefore finish before
                    // zipForMigration runs, or their files are missing from e-monitor.zip.
                    if(!restoreFlag) {
                        curlEsAuth(migration_uuid);
                        Thread.sleep(2000L);
                        collectImConfig(migration_uuid);
                        String sourcePath = EnvCheck.emonitorRootPath;
                        MigrationWsUtil.setProcess(65);
                        try{
                            // A fail result only warns and does not stop the final zip.
                            String res = packageJDK17(migration_uuid);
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
                            // closeServer always stops weaver-im, so it is restarted here before
                            // the final zip, and the chmod then makes the root's shell scripts
                            // executable. If either fails, the user is only told to start IM by
                            // hand.
                            startWeaverImByMigrationEd();
                            String shFilePower = "chmod 755 " + EnvCheck.emonitorRootPath + "*.sh";
                            SystemMigrationLogger.info("执行" + shFilePower + "命令");
                            UtilShell.getInstance().doLinuxShellScrollByStrings(shFilePower,null,null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            wsUtil.sendWsMessage("拉起IM相关服务失败，请打包完成后手动拉起weaver-im相关",0);
                        }
                        try {
                            // Runs only for standalone Nacos on a single enabled machine. The
                            // inner IPs, minus loopback, are joined by commas into
                            // sourceServerIp.txt, so a host with loopback and two addresses writes
                            // just those two.
                            if (NacosService.isStandAlone()) {
                                List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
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


                            // Exceptions from the IP inventory are logged and do not stop the run.
                            boolean flag = new CompareIPDiffEnv().getNowEnvIpConfig();
                            SystemMigrationLogger.info("生成EnvIp_ip.txt文件是否成功:" + flag);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("汇算当前环境配置文件以及catalina.sh中出现的IP情况抛出异常：" + e.toString());
                            SystemMigrationLogger.info("请检查好CompareIPDiffEnv().getNowEnvIpConfig方法内部异常情况");
                        }
                        // The migration table is renamed before zipping. Unlike the checks above,
                        // this call is not wrapped, so an exception goes to the inner catch and
                        // marks the run failed.
                        StartMigrationService.renameMigrationTable(migration_uuid);
                        // The archive goes into the root's parent, so it is not inside the folder
                        // it is built from: a root of /opt/e-monitor/ gives
                        // /opt/<uuid>_e-monitor.zip.
                        String allZipName = new File(sourcePath).getParent() + File.separator + migration_uuid + "_e-monitor.zip";
                        // False means at least one packing thread failed. In that case no archive
                        // is built, the status becomes failed, the taskId file is destroyed and
                        // the run's records are logically deleted.
                        if (serverPackFlag.get()) {
                            SystemMigrationLogger.info("主线程" + Thread.currentThread().getName() + "开始继续执行打包...allZipName："+allZipName);
                            // The root is passed as both source and install path, so the root
                            // exclusion list from getEmonitorExcludePath applies.
                            boolean flag = zipForMigration(sourcePath, allZipName, sourcePath);
                            if (flag) {
                                // 记录为已完成状态，防止后续异常导致误判为失败
                                writePackStatus("completed", migration_uuid, new File(allZipName).getName());
                                MigrationWsUtil.setProcess(100);
                                Thread.sleep(2000L);
                                SystemMigrationLogger.info("全系统迁移第一步打包完成,打包后的文件:" + allZipName);
                                wsUtil.sendWsMessage("全系统迁移第一步打包完成,打包后的文件:" + allZipName, 2);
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
                    // Without the wait branch, only the nginx conf.d, the database address, the
                    // crontab and the version facts are collected.
                    showMsg("开始收集nginx配置");
                    saveNginxAndDbConfig(migration_uuid);
                }

                // Reached after either branch. xcZipSh decides for itself from the platform and
                // the result map.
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
            // Outer failures, including those from stages 0 to 6, release isPackageing, destroy
            // the taskId and clear the claimed names, as well as marking the status failed.
            // pack_Step keeps its value, so a later call resumes at the stage that threw.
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
            // Runs on every exit, the early returns in the stages included, so closeMutEvent is
            // always called for migration_createTaskId.json.
            MonitorCheckService.closeMutEvent("migration_createTaskId.json");
            SystemMigrationLogger.info("走到了finally");
        }
    }

    /**
     * Creates migrationMap when it is null, applies the same validity guard as the stages, and
     * always writes the result back. Callers get the stored id or one rebuilt from disk, which is
     * empty when no directory of this month exists.
     */
    private String getMigration_uuid(){
        String migration_uuid ="";

        if (MigrationService.migrationMap == null ){
            migration_uuid =  getMigrationUuid();
            MigrationService.migrationMap = new HashMap<>();
            SystemMigrationLogger.info("getMigrationUuid-->:"+migration_uuid);
            MigrationService.migrationMap.put("migration_uuid",migration_uuid);
            return migration_uuid;
        }
        migration_uuid = MigrationService.migrationMap.get("migration_uuid");
        //如果原来有迁移UUID则返回，没有则读取返回重新写入内存
        if (null==migration_uuid || migration_uuid.length()<6 || migration_uuid.contains("null")){
            migration_uuid=getMigrationUuid();
        }
        SystemMigrationLogger.info("getMigrationUuid-->:"+migration_uuid);
        MigrationService.migrationMap.put("migration_uuid",migration_uuid);
        return migration_uuid;
    }
    private static String jdbc_msg_sql = "select ip,port from connection_db where enable =1";
    /**
     * Resolved from the Spring context when the class is first initialized, so the context must be
     * up before ZipFolderService is loaded.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Copies /etc/crontab into the migration directory when it exists. It then writes
     * envVersionFlag.txt holding the baseline version, but only when that version compares
     * strictly greater than 10.0.2505.01: 10.0.2506.01 gets the file, 10.0.2505.01 itself does
     * not.
     */
    private void crontableAndEcVersionRecord(String migration_uuid){
        //保存环境的crontab定时任务配置
        File file = new File("/etc/crontab");
        if (file.exists()){
            boolean crontabFlag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(),MIGRATION_DIR+File.separator+migration_uuid+File.separator+file.getName());
            SystemMigrationLogger.info("crontab文件打包结果"+crontabFlag);
        }else{
            SystemMigrationLogger.info("找不到crontab这个文件，不进行处理："+file.getAbsolutePath());
        }

        //基线版本高于10.0.2505.01时记录版本信息
        String versionEcNow = new DashBoardService().getVersion();

        if (null!=versionEcNow && versionEcNow.length()>1 && VersionUtil.compareVersion(versionEcNow,"10.0.2505.01")>0){
            SystemMigrationLogger.info("基线版本高于250501，可以进行env收敛配置");
            String sourceIpFilePath = MIGRATION_DIR+File.separator+migration_uuid + File.separator + "envVersionFlag.txt";
            writeStringToFile(versionEcNow,sourceIpFilePath);
        }else{
            SystemMigrationLogger.info("基线版本读取情况:"+versionEcNow);
        }
    }
    private void saveNginxAndDbConfig(String migration_uuid){
        try{
            packageNginxConfigDir(migration_uuid);
            Map<String,String> map = MigrationService.getIpMsgMap();
            if ( null==map || map.size()<1){
                if (null==map){
                    map = new HashMap<>();
                }
                SystemMigrationLogger.info("获取源环境IP地址失败,从connction_db表中读取ip和端口写入");
                //读取connection_db，获取数据库地址，ip和port
                List<Map<String, Object>> dbList = jdbcTemplate.queryForList("select ip,port from connection_db where enable =1");
                // Only the first enabled row is used when several exist.
                if (null!=dbList && dbList.size()>=1){
                    Map<String,Object> dbMap = dbList.get(0);
                    String ip = dbMap.get("ip").toString();
                    String port = dbMap.get("port").toString();
                    map.put("ip",ip);
                    map.put("port",port);
                }else {
                    SystemMigrationLogger.info("从connction_db表中没有找到有效的ip和端口，直接给出127.0.0.1:3306");
                    map.put("ip","127.0.0.1");
                    map.put("port","3306");
                }
            }
            if (map.size()==2){
                String ip = map.get("ip").toString();
                String port = map.get("port").toString();

                String messageDb = ip+":"+port;
                //保存配置信息
                String sourceIpFilePath = MIGRATION_DIR+File.separator+migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
                writeStringToFile(messageDb,sourceIpFilePath);
            }else{
                SystemMigrationLogger.info("获取源环境IP地址失败，源环境有多个数据库IP");
                wsUtil.sendWsMessage("获取源环境IP地址失败，源环境有多个数据库IP,请联系李雷处理", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("记录源环境的数据库地址信息失败："+e.toString());
        }
        //保存环境的crontab定时任务配置和版本信息
        crontableAndEcVersionRecord(migration_uuid);
    }

    /**
     * Replaces the file rather than appending to it: an existing file is deleted, then the text is
     * written with FileWriter's platform default charset. Failures are logged, never thrown.
     */
    private static void writeStringToFile(String messageDb, String sourceIpFilePath) {
        if(new File(sourceIpFilePath).exists()){
            new File(sourceIpFilePath).delete();
        }
        try (FileWriter fw = new FileWriter(sourceIpFilePath);
             BufferedWriter bw = new BufferedWriter(fw)) {

            // 将字符串写入文件
            bw.write(messageDb);
            SystemMigrationLogger.info("持久化"+messageDb+"成功");
        } catch (Exception e) {
            // 捕获并处理异常
            e.printStackTrace();
            SystemMigrationLogger.info("持久化"+messageDb+"到"+sourceIpFilePath+"文件失败："+e.toString());
        }
    }

    /**
     * 打包Nginx的conf.d文件夹
     */
    public String packageNginxConfigDir(String migration_uuid){
        // The machine comes from the first nginx row of AroundServerManager, and the path from the
        // first nginx ServerInfo. On the fixed-id machine conf.d is zipped straight to
        // sourceNnginxConfig.zip. Elsewhere, the agent zips it and returns the path in data, and
        // the file is downloaded under the same name. Returns a status text, success or fail,
        // which saveNginxAndDbConfig ignores.
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        if (null!=mapList && mapList.size()>=1){

            String ip = "";
            for (Map<String, Object> map : mapList){
                ip = map.get("ip").toString();
                break;
            }
            MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
            MachineInfo machineInfo = machineInfoManager.getMachineInfoByIp(ip);
            String machineId = machineInfo.getId();

            List<ServerInfo> infoList =  ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (null!=infoList && infoList.size()>=1){
                ServerInfo serverInfo = infoList.get(0);
                String installPath = serverInfo.getInstallPath();
                if (null!=installPath && installPath.length()>=1){
                    String nginxConfigDir = installPath+File.separator+"conf.d";
                    // conf.d is also passed as the install path, so the exclusion list is built
                    // under conf.d rather than under the root.
                    if (("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").equals(machineId)){
                        if (!new File(nginxConfigDir).exists()){
                            SystemMigrationLogger.info("没有找到nginx/conf.d文件夹，无法备份");
                            return "没有找到nginx/conf.d文件夹，无法备份";
                        }
                        String nginxConfigZipName = MIGRATION_DIR + File.separator+migration_uuid + File.separator+"sourceNnginxConfig.zip";
                        boolean flag = zipForMigration(nginxConfigDir,nginxConfigZipName,nginxConfigDir);
                        if (flag){
                            SystemMigrationLogger.info("nginx/conf.d文件夹打包成功，打包后的文件:"+nginxConfigZipName);
                            return "打包nginx/config.d文件夹完成";
                        }else{
                            SystemMigrationLogger.info("nginx/conf.d文件夹打包失败");
                            wsUtil.sendWsMessage("nginx/conf.d文件夹打包失败", 0);
                            return "打包nginx/config.d文件夹失败";
                        }
                    }else{
                        try {
                            //不在该机器上，调用远程接口打包
                            Map<String,Object> map = new HashMap();
                            map.put("migration_uuid",migration_uuid);
                            map.put("nginxConfigDir",nginxConfigDir);
                            // The request takes two timeouts, 6 hours and 15 seconds; the download
                            // below uses 6 hours and 60 seconds.
                            String respon = HttpClient.doPostSecurity("packageNginxConfigDir","e-monitor-robot-e10",ip,map,6*3600*1000,15*1000);
                            SystemMigrationLogger.info("打包nginx/config.d文件夹返回值:"+respon);

                            JSONObject jsonObject = JSON.parseObject(respon);
                            String dataPath = jsonObject.getString("data");
                            SystemMigrationLogger.info("打包nginx/config.d文件夹，路径:"+dataPath);
                            if (null==dataPath || dataPath.length()<1){
                                wsUtil.sendWsMessage("打包nginx/config.d文件夹失败,请联系李雷",0);
                                return "fail";
                            }
                            //下载将备份文件下载打包在此机器
                             String nginxConfFile = MIGRATION_DIR + File.separator + migration_uuid + File.separator+"sourceNnginxConfig.zip";
                            boolean flagBoo = HttpClient.postDownLoadSecurity(ip,dataPath,nginxConfFile,6*3600*1000,60*1000);
                            if (flagBoo){
                                SystemMigrationLogger.info("打包nginx/config.d成功，打包后的文件:"+nginxConfFile);
                                return "success";
                            }else{
                                wsUtil.sendWsMessage("打包nginx/config.d失败,请联系李雷",0);
                                return "fail";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("获取打包nginx/config.d打包路径失败，请联系李雷");
                            return "fail";
                        }
                    }
                }else {
                    SystemMigrationLogger.info("没有找到nginx服务installPath，无法备份nginx/conf.d文件夹");
                    return "没有找到nginx服务installPath，无法备份nginx/con.d文件夹";
                }
            }else{
                SystemMigrationLogger.info("没有找到nginx服务，无法备份nginx/con.d文件夹");
                return "没有找到nginx服务，无法备份nginx/conf.d文件夹";
            }
        }else{
            SystemMigrationLogger.info("没有找到nginx服务，无法备份nginx/conf.d文件夹");
            return "没有找到nginx服务，无法备份nginx/conf.d文件夹";
        }
    }


    /**
     * MigrationJDKVersion.checkJDKVersion fills jdk17Flag and jdk17Map. When the flag is off
     * nothing is packed and success is returned, so the caller treats the no-op as done. Only the
     * first entry the map yields is used. Its machine decides between zipping locally to jdk17.zip
     * and asking the agent to pack, then downloading to that name.
     */
    public String packageJDK17(String migration_uuid){
        //JDK处理
        try {
            MigrationJDKVersion.checkJDKVersion();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理JDK问题失败，"+e.toString());
        }

        //当前版本不是jdk17，直接返回success
        if (!MigrationJDKVersion.jdk17Flag){
            return "success";
        }
        SystemMigrationLogger.info("当前环境是jdk17，最初安装的时候是jdk8,开始打包JDK17");

        Map<String,String> jdk17Map = MigrationJDKVersion.jdk17Map;
        String jdk17Path = "";
        String id ="";
        if (null!=jdk17Map && jdk17Map.size()>0){
            Set<String> machineIdSet = jdk17Map.keySet();
            for (String machineId : machineIdSet){
                id = machineId;
                jdk17Path = jdk17Map.get(machineId);
                break;
            }
        }

        String ip = MachineInfoManager.getInstance().getMachineInfoById(id).getIp();
        // An empty machine id or path means no JDK17 location was recorded, which returns fail.
        if (id.length()>0 && jdk17Path.length()>0){
            if (("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").equals(id)){
                String jdk17ZipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip";
                boolean flag = zipForMigration(jdk17Path,jdk17ZipName,jdk17Path);
                if (flag){
                    SystemMigrationLogger.info("JDK17打包成功，打包后的文件:"+jdk17ZipName);
                    return "success";
                }else{
                    return "fail";
                }
            }else{
                //不在该机器上，调用远程接口打包
                Map<String,Object> map = new HashMap();
                map.put("migration_uuid",migration_uuid);
                map.put("jdk17Path",jdk17Path);
                String respon = HttpClient.doPostSecurity("packageJDK17","e-monitor-robot-e10",ip,map,6*3600*1000,15*1000);
                SystemMigrationLogger.info("打包jdk17返回值:"+respon);
                JSONObject jsonObject = JSON.parseObject(respon);

                try {
                    String dataPath = jsonObject.getString("data");
                    SystemMigrationLogger.info("获取JDK17打包路径成功，路径:"+dataPath);
                    if (null==dataPath || dataPath.length()<1){
                        return "fail";
                    }
                    //下载将备份文件下载打包在此机器
                    String jdl17ZipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip";
                    boolean flagBoo = HttpClient.postDownLoadSecurity(ip,dataPath,jdl17ZipName,6*3600*1000,60*1000);
                    if (flagBoo){
                        SystemMigrationLogger.info("JDK17打包成功，打包后的文件:"+jdl17ZipName);
                        return "success";
                    }else{
                        return "fail";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("获取JDK17打包路径失败，请联系李雷");
                    return "fail";
                }
            }
        }else{
            return "fail";
        }
    }

    /**
     * 判断当前环境的nginx和e10-front有没有合并
     */
    public boolean mergeNginxAndFrontFlag() {
        // True only when no e10-front service exists and the nginx install holds a build folder.
        // The folder is checked on disk for the fixed-id machine and by the agent elsewhere.
        // Packing loops call this once per service, so on agent machines each call is another HTTP
        // request.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (null == serverInfoList || serverInfoList.size() == 0) {
            SystemMigrationLogger.info("找不到e10-front，开始检测nginx路径下是否有build");
            List<ServerInfo> nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (null != nginxList && nginxList.size() > 0) {
                ServerInfo info = nginxList.get(0);
                if (!"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                    String ip = info.getMachineInfo().getIp();
                    String buildPath = info.getInstallPath() + File.separator + "build";
                    Map<String, Object> map = new HashMap<>();
                    map.put("buildPath", buildPath);
                    String respon = HttpClient.doPostSecurity("mergeNginxAndFrontFlag", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("mergeNginxAndFrontFlag--" + ip + "--respon:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    try {
                        String status = jsonObject.getString("status");
                        // Only status 1 counts as merged; a missing status throws inside the try
                        // and gives false.
                        if (!status.equals("1")) {
                            return false;
                        }
                        SystemMigrationLogger.info("当前环境nginx和e10-front已合并");
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    String buildPath = info.getInstallPath() + File.separator + "build";
                    File buildFile = new File(buildPath);
                    // More than one entry is required, so a build folder holding a single file
                    // counts as not merged.
                    if (buildFile.exists() && buildFile.isDirectory() && buildFile.listFiles().length > 1) {
                        SystemMigrationLogger.info("当前环境nginx和e10-front已合并");
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * 获取当月已有的migrationUuid，有多个时取最大的一个，没有时返回空串
     */
    public String getMigrationUuid() {
        // Scans MIGRATION_DIR for directories whose names contain the current yyyyMM. A single
        // match is returned as it is; several are compared as numbers, so those names must be all
        // digits or parseLong throws. No match returns an empty string, as happens when this month
        // has no migration directory yet.
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMM");
        File file = new File(MIGRATION_DIR);
        List<String> uuidList = new ArrayList<>();
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fi : files) {
                if (fi.isDirectory() && fi.getName().contains(dataStr)) {
                    uuidList.add(fi.getName());
                }
            }
        }
        if (null != uuidList && uuidList.size() > 0) {
            if (uuidList.size() == 1) {
                return uuidList.get(0);
            } else {
                // The numerically largest name among the matches wins.
                Long start = 0l;
                for (String uuid : uuidList) {
                    if (Long.parseLong(uuid) > start) {
                        start = Long.parseLong(uuid);
                    }
                }
                SystemMigrationLogger.info("getMigrationUuid:" + start.toString());
                return String.valueOf(start);
            }
        }
        return "";
    }

    /**
     * XC only. Rows without a db_id are skipped, and a repeated server_name keeps the last db_id.
     * An empty result writes nothing, leaving any earlier file in place.
     */
    public void saveServerNameDbidMap() throws IOException {
        if (!PlatformConfigHelper.isXC()) {
            return;
        }

        List<Map<String, Object>> serverNameDbidMap = ServerMachineManager.getInstance().getServerNameDbidMap();
        if (!CollectionUtils.isEmpty(serverNameDbidMap)) {
            HashMap<String, String> map = new HashMap<>();
            for (Map<String, Object> stringObjectMap : serverNameDbidMap) {
                Object db_id = stringObjectMap.get("db_id");
                if (db_id != null) {
                    map.put(stringObjectMap.get("server_name").toString(), db_id.toString());
                }
            }
            XcUtils.writeContent2File(SERVERNAME_DBID_MAP, JSONUtil.toJsonPrettyStr(map));
        }
    }

    public void saveRegisterMode() {
    }

    /**
     * 搜集本机E10_MICRO服务的config-center配置目录
     */
    public boolean coolectExceptE10ServerProperties(String migrationUUid) {
        // Copies only the top-level files of each E10_MICRO service's config/config-center folder
        // on the fixed-id machine into MIGRATION_DIR/<uuid>/<serverName>_config. Subfolders are
        // not copied, and services on other machines are skipped. The first missing local folder
        // returns false at once, leaving later services uncopied.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("当前环境没有服务信息，不需要进行搜集动作coolectExceptE10ServerProperties");
            return true;
        }
        Set<ServerInfo> serverNameSet = new HashSet<>();
        for (ServerInfo info : infoList) {
            // getServertype is upper-cased first, so e10_micro also matches.
            if (info.getServertype().toUpperCase().equals("E10_MICRO")) {
                serverNameSet.add(info);
            }
        }
        for (ServerInfo info : serverNameSet) {
            String machineId = info.getMachineInfo().getId();
            String ip = info.getMachineInfo().getIp();
            String installPath = info.getInstallPath();
            String configPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "config" + File.separator + "config-center";
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                File dir = new File(configPath);
                if (!dir.exists()) {
                    SystemMigrationLogger.info("搜集异常，找不到该文件:" + configPath);
                    return false;
                } else {
                    String targetDirName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + info.getServerName() + "_config";
                    SystemMigrationLogger.info("targetDirName:" + targetDirName);
                    File targetDir = new File(targetDirName);
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    File[] sourceFileDir = dir.listFiles();
                    if (null != sourceFileDir && sourceFileDir.length > 0) {
                        for (File file : sourceFileDir) {
                            if (file.isFile()) {
                                FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), targetDirName + File.separator + file.getName());
                            }
                        }
                    }
                }

            }
        }
        return true;
    }

    /**
     * 搜集im配置的两个文件
     */
    public boolean collectImConfigXc(String migrationUuid) {
        // Local or remote handling is chosen by MachineInfoManager.isMasterMonitor for the first
        // weaver-im instance. For each of imConfig.txt and fileConfig.properties, the candidate
        // paths are tried in order, and the first successful copy ends the search. Remote files
        // are pulled over the remote shell, trying the domain form of the monitor path first.
        // Always returns true, even when nothing was found.
        List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null != imInfoList && imInfoList.size() < 1) {
            showMsg("当前环境没有IM信息，不需要进行搜集动作");
            return true;
        }

        ServerInfo info = imInfoList.get(0);

        String machineId = info.getMachineInfo().getId();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            List<String> imPathList = Arrays.asList(EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt");
            for (String path : imPathList) {
                if (!new File(path).exists()) {
                    continue;
                }
                boolean copyImFlag = FileUtil.copyFileUsingFileChannels(path, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt");
                if (copyImFlag) {
                    showMsg(path + "搜集完成");
                    break;
                } else {
                    showMsg(path + "搜集失败");
                }
            }
            imPathList = Arrays.asList(EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties",
                    EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties");
            for (String path : imPathList) {
                if (new File(path).exists()) {
                    boolean copyImFlag = FileUtil.copyFileUsingFileChannels(path, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "fileConfig.properties");
                    if (copyImFlag) {
                        showMsg(path + "搜集完成");
                        break;
                    } else {
                        showMsg(path + "搜集失败");
                    }
                }
            }
        } else {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfo.getIp();
            String monitorDir = machineInfo.getMonitorDir();
            String monitorDir_domain = XcUtils.transToDomainsPath(monitorDir);
            List<String> imPathList = Arrays.asList(
                    monitorDir_domain + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    monitorDir + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    monitorDir + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt",
                    monitorDir_domain + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt"
            );
            for (String path : imPathList) {
                if (XcShellUtils.isRemoteFileExist(ip, path)) {
                    XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, path, MIGRATION_DIR + File.separator + migrationUuid + File.separator);
                    if (fileFromRemote.isSuccess()) {
                        showMsg(path + "搜集完成");
                        break;
                    } else {
                        showMsg(path + "搜集失败");
                    }
                }
            }
            imPathList = Arrays.asList(
                    monitorDir_domain + File.separator + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties",
                    monitorDir + File.separator + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties",
                    monitorDir + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties",
                    monitorDir_domain + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties"
            );
            for (String path : imPathList) {
                if (XcShellUtils.isRemoteFileExist(ip, path)) {
                    XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, path, MIGRATION_DIR + File.separator + migrationUuid + File.separator);
                    if (fileFromRemote.isSuccess()) {
                        showMsg(path + "搜集完成");
                        break;
                    } else {
                        showMsg(path + "搜集失败");
                    }
                }

            }
        }


        return true;
    }

    /**
     * 搜集im配置的两个文件
     */
    public boolean collectImConfig(String migrationUuid) {
        // Tomcat counterpart of collectImConfigXc. Locally, both files come from
        // app/importantConfig, or both from the installer config folder when imConfig.txt is
        // missing there. No imConfig.txt at all returns false, while the fileConfig copy result is
        // only logged. Remotely, the agent's collectImConfig returns a folder in data and both
        // files are downloaded from it; a data value of one character or less downloads nothing.
        List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null != imInfoList && imInfoList.size() < 1) {
            SystemMigrationLogger.info("当前环境没有IM信息，不需要进行搜集动作");
            return true;
        }
        ServerInfo info = imInfoList.get(0);
        String machineId = info.getMachineInfo().getId();
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
            String imconfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            String fileConfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
            if (!new File(imconfigPath).exists()) {
                imconfigPath = EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
                fileConfigPath = EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
            }
            File imConfigFile = new File(imconfigPath);
            if (!imConfigFile.exists()) {
                SystemMigrationLogger.info("搜集异常，找不到改文件:" + imconfigPath);
                return false;
            }
            boolean copyImFlag = FileUtil.copyFileUsingFileChannels(imconfigPath, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt");
            SystemMigrationLogger.info("copyImFlag:" + copyImFlag);
            boolean fileConfigFlag = FileUtil.copyFileUsingFileChannels(fileConfigPath, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "fileConfig.properties");
            SystemMigrationLogger.info("fileConfigFlag:" + fileConfigFlag);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("migration_uuid", migrationUuid);
            String respon = HttpClient.doPostSecurity("collectImConfig", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
            JSONObject jsonObject = JSON.parseObject(respon);
            try {
                String dataPath = jsonObject.getString("data");
                SystemMigrationLogger.info("代理节点收集IM数据信息dataPath值为:" + dataPath);
                if (null != dataPath && dataPath.length() > 1) {
                    String imconfigPath = dataPath + File.separator + "imConfig.txt";
                    String destImConfigPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt";
                    String fileConfigPath = dataPath + File.separator + "fileConfig.properties";
                    String destFileConfigPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator + "fileConfig.properties";
                    boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), imconfigPath, destImConfigPath, 21600000, 60000);
                    SystemMigrationLogger.info("下载imconfigPath结束:" + flagBoo + "//imconfigPath:" + imconfigPath + "//destImConfigPath:" + destImConfigPath);
                    flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), fileConfigPath, destFileConfigPath, 21600000, 60000);
                    SystemMigrationLogger.info("下载fileConfigPath结束:" + flagBoo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("解析代理节点收集IM信息抛出异常:" + e.toString());
            }

        }
        return true;
    }

    //nacos认证检测
    public static void nacosAuthSource(String migrationUUid) {
        // Detects Nacos authentication from the security service's catalina.sh. The real service
        // name comes from LicenseUtil, and only its first ServerInfo is checked: locally for the
        // fixed-id machine, through the agent's checkNacosAuthMigration otherwise. All exceptions
        // are swallowed after printing.
        try {
            String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
            if (null != real_security_name && real_security_name.length() > 0) {
                //根据名字securityName,获取ServerInfo
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(
                        real_security_name
                );
                if (null != infoList && infoList.size() > 0) {
                    ServerInfo info = infoList.get(0);
                    //如果是主，本机做检测catalina.sh，如果是代理节点，需要请接口，获取返回信息
                    SystemMigrationLogger.info("开始检测"+ info.getIpPortServerName() +"中是否开启nacos鉴权");
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                        //本机做检测catalina.sh
                        String catalinaShFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";

                        if (new File(catalinaShFilePath).exists()) {
                            //判断这个文件中是否存在: -Dweaver.framework.configcenter.username=，如果存在，说明鉴权开启了
                            String content = NacosBakProperties.readFileToString(catalinaShFilePath);
                            // Any occurrence of the text counts, wherever it appears in the file.
                            if (content.contains("Dweaver.framework.configcenter.username")) {
                                SystemMigrationLogger.info("catalina.sh中存在:Dweaver.framework.configcenter.username鉴权配置");
                                //开启了，需要持久化开启的信息到文件
                                String fileName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacos.txt";
                                if (new File(fileName).exists()) {
                                    //先清除，后面再持久化
                                    new File(fileName).delete();
                                }
                                try {
                                    File file = new File(fileName);
                                    FileWriter fw = new FileWriter(file);
                                    BufferedWriter bw = new BufferedWriter(fw);
                                    bw.write("true");
                                    bw.close();
                                    SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化文件成功");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化" + fileName + "文件失败：" + e.toString());
                                }

                            } else {
                                SystemMigrationLogger.info("源环境nacos未开启鉴权nacosAuthSource");
                            }
                        } else {//文件不存在打印

                            SystemMigrationLogger.info("不存在这个文件，不开启鉴权模式:" + catalinaShFilePath);
                        }
                    } else {//代理节点，需要请代理节点接口的方式来做检测
                        //做代理检测，需要判断catalina是否存在，远程调用方法来做检测，也可能被删除了

                        String catalinaShPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                        //请求
                        Map<String, Object> map = new HashMap<>();
                        map.put("catalinaFilePath", catalinaShPath);
                        String respon = HttpClient.doPostSecurity("checkNacosAuthMigration", "e-monitor-robot-e10",
                                info.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15000);
                        SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                        //status为1表示未开启，其余情况都按开启处理
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null != jsonObject && null != jsonObject.getString("status")
                                && "1".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("未开启鉴权");
                        } else {
                            //开启了，需要持久化开启的信息到文件
                            SystemMigrationLogger.info("开启了鉴权");
                            String fileName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacos.txt";
                            if (new File(fileName).exists()) {
                                //先清除，后面再持久化
                                new File(fileName).delete();
                            }
                            try {
                                File file = new File(fileName);
                                FileWriter fw = new FileWriter(file);
                                BufferedWriter bw = new BufferedWriter(fw);
                                bw.write("true");
                                bw.close();
                                SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化文件成功");
                            } catch (Exception e) {
                                e.printStackTrace();
                                SystemMigrationLogger.info("源环境nacos已经开启鉴权持久化" + fileName + "文件失败：" + e.toString());
                            }
                        }
                    }
                } else {
                   SystemMigrationLogger.info("根据:" + real_security_name + "获取不到ServerInfo");
                }

            } else {
                SystemMigrationLogger.info("nacosAuthSource--->未获取到安全服务真是服务名");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //探知es是否鉴权开启
    public static void curlEsAuth(String migrationUUid) {
        try {
            //先检测nacos认证开启
            nacosAuthSource(migrationUUid);
            SystemMigrationLogger.info("nacos鉴权检测处理完成");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测nacos鉴权抛出异常" + e.toString());
        }
        //读取所有的elasticsearch的消息
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch").stream()
                .filter(serverInfo -> serverInfo.getServertype().equals("around_server"))
                .collect(Collectors.toList());
        if (null != serverInfos && serverInfos.size() > 0) {
            String ip = serverInfos.get(0).getMachineInfo().getIp();
            String port = serverInfos.get(0).getServerport();
            if (null != ip && ip.length() > 0 && null != port && port.length() > 0) {
                String curlStr = "curl http://" + ip + ":" + port;
                String res = UtilShell.getInstance().doLinuxShellByJava(curlStr, 0L, null, null);
                SystemMigrationLogger.info("探测鉴权返回信息:" + res);
                if (null != res && res.length() > 0 && res.contains("status") && res.contains("401")) {
                    SystemMigrationLogger.info("源环境ES已经开启鉴权，产生文件，认为是鉴权存在");
                    String fileName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + "es.txt";
                    if (new File(fileName).exists()) {
                        //先清除，后面再持久化
                        new File(fileName).delete();
                    }
                    try {
                        File file = new File(fileName);
                        FileWriter fw = new FileWriter(file);
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write("true");
                        bw.close();
                        SystemMigrationLogger.info("源环境ES已经开启鉴权持久化文件成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("源环境ES已经开启鉴权持久化" + fileName + "文件失败：" + e.toString());
                    }
                } else {
                    SystemMigrationLogger.info("ES未开启鉴权-----");
                }
            } else {
                SystemMigrationLogger.info("获取不到ES信息，无法探知是否开启鉴权，默认为不开启鉴权");
            }
            SystemMigrationLogger.info("nacos鉴权检测处理完成");
        } else {
            SystemMigrationLogger.info("ES鉴权检测获取不到ES信息");
        }
    }

    //全局的一份，去持久化migration_uuid
    private static String fileName = MIGRATION_DIR + File.separator + "uuidFile.txt";

    /**
     * fileName is one global uuidFile.txt holding the latest migration id, overwritten by each
     * run; locals named fileName in other methods hide it. A failed write is only logged, since
     * the later stages in this class read the id from migrationMap or from directory names, not
     * from this file.
     */
    public void writerMigrationIdToFile(String migration_uuid) {
        if (new File(fileName).exists()) {
            //先清除，后面再持久化
            new File(fileName).delete();
        }

        try (FileWriter fw = new FileWriter(fileName);
             BufferedWriter bw = new BufferedWriter(fw)) {

            bw.write(migration_uuid);
            SystemMigrationLogger.info("持久化migration_uuid成功");

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化migration_uuid到" + fileName + "文件失败：" + e.toString());
        }
    }

    //nginx文件备份
    private void NginxBakUp(String migration_uuid) {
        // Of the nginx entries, the last whose install path contains slb is used. On the fixed-id
        // machine the whole install folder is zipped to <ipPortServerName>.zip. Otherwise the
        // agent's nginxPackageLogic packs it and checkZipFileExist confirms the remote file before
        // it is downloaded under the same name. Every outcome is reported as a message; nothing is
        // returned.
        SystemMigrationLogger.info("nginx文件需要备份");
        List<ServerInfo> infoNginx = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if (null != infoNginx && infoNginx.size() >= 1) {
            //取安装路径中包含slb的最后一个
            ServerInfo info=null;
            for (ServerInfo serverInfo : infoNginx){
                if(serverInfo.getInstallPath().contains("slb")){
                    info=serverInfo;
                }
            }

            if (null != info && null != info.getInstallPath() && info.getInstallPath().length() >= 1) {
                String installPath = info.getInstallPath();
                String macineId = info.getMachineInfo().getId();
                String ip = info.getMachineInfo().getIp();
                boolean isMaster = false;
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(macineId)) {
                    // 说明是主节点
                    isMaster = true;
                }
                try {
                    if (isMaster) {//是主才会执行本机打包
                        wsUtil.sendWsMessage("nginx文件打包", 0);
                        String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + info.getIpPortServerName() + ".zip";
                        zipForMigration(installPath, zipName, installPath);
                        wsUtil.sendWsMessage("nginx文件备份:" + false, 0);
                    } else {//主节点请代理节点做压缩
                        wsUtil.sendWsMessage("nginx在代理节点上，调用代理节点备份打包nginx文件", 0);
                        String nginxZipName = info.getIpPortServerName() + ".zip";
                        wsUtil.sendWsMessage("需要打包的nginx文件nginxZipName：" + nginxZipName, 0);
                        // 调用代理节点的接口，然后下载
                        Map<String, Object> map = new HashMap<>();
                        map.put("migration_uuid", migration_uuid);
                        map.put("installPath", installPath);
                        map.put("nginxZipName", nginxZipName);
                        String respon = HttpClient.doPostSecurity("nginxPackageLogic", "e-monitor-robot-e10",
                                ip, map, 6 * 60 * 60 * 1000, 15000);
                        SystemMigrationLogger.info("调用文件打包返回值:" + respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if (null != jsonObject && null != jsonObject.getString("data")) {
                            String data = jsonObject.getString("data");
                            if (data.length() < 1) {
                                wsUtil.sendWsMessage("打包nginx失败", 0);
                            } else {
                                //接着去下载文件
                                Map<String, Object> dataPram = new HashMap();
                                String fileName = data;
                                dataPram.put("fileName", fileName);
                                dataPram.put("action", "COLLECTLOAD");
                                dataPram.put("pluginId", "e-monitor-robot-e10");
                                String filepath = MIGRATION_DIR + File.separator + migration_uuid + File.separator + nginxZipName;
                                Map<String, Object> mapCheck = new HashMap<>();
                                mapCheck.put("checkFilePath", fileName);
                                // 远程下载之前需要确认远程服务器下进行需要下载的文件是否存在
                                String checkRes = HttpClient.doPostSecurity("checkZipFileExist", "e-monitor-robot-e10",
                                        ip, mapCheck, 6 * 60 * 60 * 1000, 15000);
                                JSONObject jsonObjectCheck = JSON.parseObject(checkRes);
                                if (null != jsonObjectCheck && null != jsonObjectCheck.getString("data")
                                        && jsonObjectCheck.getString("data").length() >= 1) {
                                    SystemMigrationLogger.info("开始下载fileName文件:" + fileName + "///:" + ip);
                                    boolean flagBoo = HttpClient.postDownLoadSecurity(ip, fileName,
                                            filepath, 6 * 60 * 60 * 1000, 60000);
                                    wsUtil.sendWsMessage("nginx文件备份下载:" + flagBoo, 0);
                                } else {
                                    SystemMigrationLogger.info("nginx文件备份代理节点不存在这个文件，不做下载处理:" + fileName);
                                    wsUtil.sendWsMessage("nginx文件备份代理节点不存在这个文件", 0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("打包nginx文件抛出异常");
                    wsUtil.sendWsMessage("打包nginx文件抛出异常", 0);
                }
            } else {
                wsUtil.sendWsMessage("获取nginx对应serverInfo信息失败，停止备份nginx数据", 0);
            }
        } else {
            wsUtil.sendWsMessage("找不到当前环境的nginx,停止备份ngixn", 0);
        }
    }



    /**
     * nginx文件备份
     */

    private boolean nginxBakUpXc(String migration_uuid) {
        // e10FrontBakUpXc runs first in every case, and its result is not used. The first
        // around_server named nginx or slb is zipped from its parent folder, so the archive holds
        // the folder by name: /data/slb gives cd /data; zip -r <name>.zip slb. An archive already
        // on the node is reused unchanged and pulled into the migration directory; the pull result
        // is returned.
        SystemMigrationLogger.info("nginx文件需要备份");
        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        Optional<ServerInfo> nginxOrSlb = around_server.stream().filter(s -> s.getServerName().equals("nginx") || s.getServerName().equals("slb")).findFirst();
        e10FrontBakUpXc(migration_uuid);
        if (!nginxOrSlb.isPresent() || StringUtils.isEmpty(nginxOrSlb.get().getInstallPath())) {
            showMsg("找不到当前环境的nginx,停止备份nginx");
            return false;
        } else {
            ServerInfo info = nginxOrSlb.get();
            String installPath = info.getInstallPath();
            //从nginx安装路径上一层进行打包压缩
            String workDir = Paths.get(installPath).getParent().toString();
            String ip = info.getMachineInfo().getIp();
            String zipName = info.getIpPortServerName() + ".zip";

            if (XcShellUtils.isRemoteFileExist(ip, workDir + "/" + zipName)) {
                showMsg(workDir + "/" + zipName + "已压缩过，这里不重复压缩");
            } else {
                String script = "cd " + workDir + ";zip -r " + zipName + " " + Paths.get(installPath).getFileName().toString();
                showMsg(script + "开始压缩slb");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, workDir + "/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
            showMsg(String.format("拉取slb结果:%s", fromRemote.isSuccess()));
            return fromRemote.isSuccess();
        }

    }
    /**
     * Runs only in around-container setups. The zip name carries today's date, so a rerun on the
     * same day reuses the archive already on the node. The zip is checked to exist before it is
     * pulled into InstallConstant.TRANSFER_DIR. The node copy is deleted only after a successful
     * pull, so a failed pull leaves it for the next try.
     */
    private boolean bakBuild() {
        try{
            if(EnvHelper.isAroundContainer()){
            }else{
                return false;
            }
            showMsg("开始备份容器周边nginx");
            Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName("nginx");
            if(serverMapByName==null){
                showMsg("未查询到容器周边nginx");
                return false;
            }
            String installPath = (String) serverMapByName.get("installPath");
            String machineIdByName = (String) serverMapByName.get("machineId");
            String ip = (String) serverMapByName.get("ip");
            if(StringUtils.isBlank(installPath)){
                showMsg("容器周边nginx安装目录为空");
                return false;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String yyyyMMdd = sdf.format(new Date());
            String zipName = "build_for_migration_only_"+yyyyMMdd+".zip";
            String remoteFilePath = installPath +"/"+zipName;
            remoteFilePath = XcUtils.beautyPath(remoteFilePath);
            if (XcShellUtils.isRemoteFileExist(ip, remoteFilePath)) {
                showMsg(remoteFilePath + "已压缩过了，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩"+ip+"容器周边nginx "+"中build,耗时长耐心等待");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            if(!XcShellUtils.isRemoteFileExist(ip,remoteFilePath)){
                showMsg(remoteFilePath+"压缩失败");
                return false;
            }

            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, remoteFilePath, InstallConstant.TRANSFER_DIR);
            showMsg(String.format("拉取nginx 中build结果:%s", fromRemote.isSuccess()));
            if(fromRemote.isSuccess()){
                //删除远程文件
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "rm -f " + remoteFilePath);
                showMsg("删除临时打包文件"+result.isSuccess());
            }
            return fromRemote.isSuccess();
        }catch (Exception e){
            LogUtil.writeLog("xcMigation","", XcUtils.getExceptionString(e));
            showMsg("备份容器周边nginx build 异常 "+e.getMessage());
        }
        return false;

    }

    /**
     * Prefers e10-front, zipping <installPath>/nginx/build as <ipPortServerName>.zip. If no
     * e10-front with an install path exists, it falls back to the first nginx or slb and zips
     * <installPath>/build as build.zip. Either way an existing archive on the node is reused, the
     * file is pulled into the migration directory, and the pull result is returned.
     */
    private boolean e10FrontBakUpXc(String migration_uuid) {
        showMsg("开始备份nginx");
        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        Optional<ServerInfo> e10Front = around_server.stream().filter(s -> s.getServerName().equals("e10-front")).findFirst();
        if (!e10Front.isPresent() || StringUtils.isEmpty(e10Front.get().getInstallPath())) {
            showMsg("找不到当前环境的e10Front,停止备份e10Front");
            Optional<ServerInfo> nginxOrSlb = around_server.stream().filter(s -> s.getServerName().equals("nginx") || s.getServerName().equals("slb")).findFirst();
            if (!nginxOrSlb.isPresent()) {
                showMsg("找不到当前环境的nginx");
                return false;
            }
            e10Front = nginxOrSlb;
            ServerInfo info = e10Front.get();
            String installPath = info.getInstallPath();
            String ip = info.getMachineInfo().getIp();
            String zipName = "build.zip";
            if (XcShellUtils.isRemoteFileExist(ip, installPath + "/" + zipName)) {
                showMsg(installPath + "/" + zipName + "已压缩过了，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩nginx 中build");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, installPath + "/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
            showMsg(String.format("拉取nginx 中build结果:%s", fromRemote.isSuccess()));
            return fromRemote.isSuccess();
        } else {
            ServerInfo info = e10Front.get();
            String installPath = info.getInstallPath();
            String ip = info.getMachineInfo().getIp();
            String zipName = info.getIpPortServerName() + ".zip";
            if (XcShellUtils.isRemoteFileExist(ip, installPath + "/nginx/" + zipName)) {
                showMsg(installPath + "/nginx/" + zipName + "已压缩过，这里不重复压缩");
            } else {
                String script = "cd " + installPath + "/nginx/;zip -r " + zipName + " build";
                showMsg(script + "开始压缩front");
                XcShellUtils.doLinuxShellRemote(ip, script);
            }
            XcShellResult fromRemote = XcShellUtils.getFileFromRemote(ip, installPath + "/nginx/" + zipName, MIGRATION_DIR + File.separator + migration_uuid);
            showMsg(String.format("拉取e10Front结果:%s", fromRemote.isSuccess()));
            return fromRemote.isSuccess();
        }
    }


    //单体环境备份nacos文件
    public boolean standAloneNacosBak(String migration_uuid,ServerInfo serverInfo,String nacosDataDir) {
        // Copies one service's Nacos config into nacosDataDir for standalone setups;
        // weaver-im-leveldb is a no-op. intunifyauth-backserver contributes only
        // application.properties, downloaded or copied. Other services copy every entry of
        // weaver/config/config-center. Locally, a single failed copy is logged but the method
        // still returns true.
        if (!new File(nacosDataDir).exists()) {
            new File(nacosDataDir).mkdirs();
        }
        if(serverInfo.getServerName().contains("weaver-im-leveldb")){
            SystemMigrationLogger.info("单体leveledb不需要处理文件");
            return true;
        }
        SystemMigrationLogger.info("nacosDataDir-单体环境备份nacos文件-->"+nacosDataDir);
        String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
        if(!serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            //这里会联系代理节点打包文件
            if(serverInfo.getServerName().contains("intunifyauth-backserver")){
                String appliacationProperties = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
                String destAppliacationProperties = nacosDataDir + File.separator + "application.properties";
                boolean flagBoo = HttpClient.postDownLoadSecurity(serverInfo.getMachineInfo().getIp(), appliacationProperties, destAppliacationProperties, 6 * 60 * 60 * 1000, 60000);
                SystemMigrationLogger.info("下载代理节点改文件:"+appliacationProperties+"//是否成功:"+flagBoo+"//newFIle(exis):"+new File(destAppliacationProperties).exists());
                if(!flagBoo){
                    wsUtil.sendWsMessage("单体环境下载intunifyauth-backserver服务nacos文件application.properties异常，请联系管理员处理",0);
                }
                return flagBoo;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("sourceNacosPath", sourceNacosPath);
            map.put("installPath", serverInfo.getInstallPath());
            map.put("migration_uuid", migration_uuid);
            map.put("servername",serverInfo.getServerName());
            SystemMigrationLogger.info("入参servername:"+map.get("servername"));
            // For other remote services, the agent zips the config folder and returns a path that
            // must contain nacosData. The archive is downloaded to nacosDataDir.zip and unpacked
            // into nacosDataDir. A path without nacosData, or a failed download, falls through to
            // false.
            String respon = HttpClient.doPostSecurity("migrationStandAloneNacos", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15000);
            SystemMigrationLogger.info("打包单体环境nacos配置文件代理节点返回值:"+respon);
            try{
                String downloadNacosPath = JSON.parseObject(respon).get("data").toString();
                SystemMigrationLogger.info("downloadNacosPath:"+downloadNacosPath);
                if(downloadNacosPath.contains("nacosData")){
                    String filepath = nacosDataDir + ".zip";
                    SystemMigrationLogger.info("开始下载fileName文件:" + downloadNacosPath+"///:"+serverInfo.getMachineInfo().getId());
                    boolean flagBoo = HttpClient.postDownLoadSecurity(serverInfo.getMachineInfo().getIp(), downloadNacosPath, filepath, 6 * 60 * 60 * 1000, 60000);
                    if(!flagBoo){
                        wsUtil.sendWsMessage("单体环境下载服务nacos文件异常，请联系管理员处理",0);
                    }
                    SystemMigrationLogger.info("下载nacos文件:"+flagBoo);
                    if(flagBoo && new File(filepath).exists() && new File(filepath).isFile()){
                        SystemMigrationLogger.info("开始解压文件:"+filepath);
                        ZipUtils.unpack(new File(filepath),new File(nacosDataDir));
                        //第一层的目录不要，这个应该是一个config-center目录 ，这个自己转移文件
                        if(null!= new File(nacosDataDir).listFiles() && new File(nacosDataDir).listFiles().length>0){
                            // The unpacked tree starts with a config-center folder. Its files are
                            // moved one level up and the folder is removed, so nacosDataDir
                            // matches the flat layout of the local copy. One failed copy returns
                            // false and leaves the rest in place.
                            File configCenterDir = new File(nacosDataDir+File.separator+"config-center");
                            if(null!=configCenterDir && configCenterDir.exists() && configCenterDir.isDirectory() && configCenterDir.listFiles().length>0){
                                for(File fi :configCenterDir.listFiles()){
                                    String fileName = fi.getName();
                                    String sourceFilePath = fi.getAbsolutePath();
                                    String destFilePath = nacosDataDir+File.separator+fileName;
                                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                                    if (!copyFlag) {
                                        SystemMigrationLogger.info("nacos文件拷贝失败:" + fi.getAbsolutePath());
                                        return false;
                                    }
                                    //把文件删除
                                    fi.delete();
                                }
                                //最后删除目录
                                new File(nacosDataDir+File.separator+"config-center").delete();
                                return true;
                            }
                            return true;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("调用代理节点打包，解析返回信息报错");
                return false;
            }
        }else{
            //判断是intunifyauth-backserver 还是 正常拷贝
            if(serverInfo.getServerName().contains("intunifyauth-backserver")){
                //拷贝到nacos文件目录即可
                String appliacationProperties = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
                String destAppliacationProperties = nacosDataDir + File.separator + "application.properties";
                boolean copyFlag = FileUtil.copyFileUsingFileChannels(appliacationProperties, destAppliacationProperties);
                if (!copyFlag) {
                    SystemMigrationLogger.info(serverInfo.getServerName()+"--->nacos文件打包失败:" + appliacationProperties);
                    return false;
                }
                return true;
            }else{
                // 获取源文件目录
                File sourceNacosFileDir = new File(sourceNacosPath);
                if (!sourceNacosFileDir.exists()) {
                    SystemMigrationLogger.info("单体环境备份nacos失败，改路径不存在:" + sourceNacosPath);
                    return false;
                }
                File[] sourceNacosFiles = sourceNacosFileDir.listFiles();
                if (null == sourceNacosFiles || sourceNacosFiles.length < 1) {
                    SystemMigrationLogger.info("单体环境备份nacos失败，下面没有文件:" + sourceNacosPath);
                    return false;
                }
                //取文件拷贝到目标位置
                for (File fi : sourceNacosFiles) {
                    String fileName = fi.getName();
                    String sourceFilePath = fi.getAbsolutePath();
                    String destFilePath = nacosDataDir + File.separator + fileName;
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                    if (!copyFlag) {
                        SystemMigrationLogger.info("nacos文件打包失败:" + fi.getAbsolutePath());
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean NacosBakup(String migration_uuid) {
        // 是否要跳过nacos的备份
        if (hasSkipNacosFlag()) {
            SystemMigrationLogger.info("配置了无需打包nacos配置，直接跳过");
            wsUtil.sendWsMessage("配置了无需打包nacos配置文件，开始下一步操作");
            return true;
        }

        List<ServerInfo> infoNacos = ServerInfoManager
                .getInstance(ActionType.OTHER)
                .getServerInfosByServerName("nacos");
        ServerInfo nacosInfo = null;
        for (ServerInfo info : infoNacos) {
            int status = info.getServerstatus();
            // 优先取状态为6的nacos节点
            if (status == 6) {
                // The loop keeps overwriting, so with several status-6 instances the last one is
                // used; with none, the first instance is taken.
                nacosInfo = info;
            }
        }
        if (infoNacos != null && infoNacos.size() > 0) {
            if (nacosInfo == null) {
                nacosInfo = infoNacos.get(0);
            }

            String ip = nacosInfo.getMachineInfo().getIp();
            String port = nacosInfo.getServerport();
            String nacosUrl = "http://" + ip + ":" + port;

            String nacosDataDir = MIGRATION_DIR
                    + File.separator + migration_uuid
                    + File.separator + "nacosData";  //nacos文件数据备份路径
            if(!new File(nacosDataDir).exists()){
                new File(nacosDataDir).mkdirs();
            }

            boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);
            showMsg("备份nacos数据是否成功:"+bakNacosFlag);
            return bakNacosFlag;
        } else {
            showMsg("当前环境获取不到naocs信息，无法备份nacos");
            return false;
        }
    }

    /**
     * Backs up RabbitMQ definitions over management port 15672 into
     * rabbitMQData/<ipPortServerName>_rabbitMq.json. The server loop runs once per credential row,
     * so with two rows every server is backed up twice under the same file name.
     */
    private static void RabbitMqBak(String migration_uuid) {
        List<Map<String, Object>> rabbitMQMap = AroundServerManager.getInstance().queryByType("rabbitmq");
        if (null != rabbitMQMap && rabbitMQMap.size() > 0) {
            for (Map<String, Object> map : rabbitMQMap) {
                // Concatenating with "" turns a missing value into the text null instead of
                // throwing.
                String username = map.get("username") + "";
                String password = map.get("password") + "";
                List<ServerInfo> infoList = ServerInfoManager
                        .getInstance(ActionType.OTHER)
                        .getServerInfosByServerName("rabbitmq");
                for (ServerInfo info : infoList) {
                    String ip = info.getMachineInfo().getIp();
                    String rabbitMQUrl = "http://" + ip + ":15672";
                    String rabbitMQDataDir = MIGRATION_DIR
                            + File.separator + migration_uuid
                            + File.separator + "rabbitMQData";
                    if (!new File(rabbitMQDataDir).exists()) {
                        new File(rabbitMQDataDir).mkdirs();
                    }
                    String fileName = info.getIpPortServerName() + "_rabbitMq.json";
                    File rabbitMqJsonFile = new File(rabbitMQDataDir + File.separator + fileName);
                    boolean rabbitFlag = RabbitMQService.bakRabbitMQ(rabbitMQUrl, username, password, fileName, rabbitMqJsonFile);
                    if (rabbitFlag) {
                        SystemMigrationLogger.info("RabbitMq对应json数据备份成功");
                        continue;
                    }
                    SystemMigrationLogger.info("RabbitMq对应json数据备份失败");
                }
            }
        } else {
            SystemMigrationLogger.info("当前环境没有RabbitMq，不做RabbitMQ数据备份");
        }
    }
    /**
     * Runs in its own thread and counts down the latch in finally, so a caller waiting on the
     * latch is released even when this node throws. An exception is reported and clears
     * serverPackFlag.
     */
    private void robotPackageMethod(String migration_uuid, CountDownLatch latch, String ip,String taskId) {
        Thread thread = new Thread(() -> {
            try {
                List<ServerInfo> infoListByIp = ServerInfoManager
                        .getInstance(ActionType.OTHER)
                        .getServerInfosByIp(ip);
                String xc_robot_serverInstallStr = "";
                Set<String> distinctSet = new HashSet<String>();
                // The first pass stops the services that will be packed. It skips ELK,
                // weaver-serverless, ide, around services other than e10-front and nginx, and
                // nginx itself unless nginx and front are merged. On XC it also lists each
                // remaining service as ipPortServerName&installRoot for the agent.
                for (ServerInfo info : infoListByIp) {
                    String serverType = info.getServertype();
                    if (serverType.equalsIgnoreCase("E10_ELK")) {
                        SystemMigrationLogger.info("elk不参与迁移");
                        continue;
                    }

                    if ((serverType.equalsIgnoreCase("around_server") && !info.getServerName().toLowerCase().contains("e10-front")
                            && !info.getServerName().contains("nginx")) ||
                            (!mergeNginxAndFrontFlag() && info.getServerName().equals("nginx"))) {
                        continue;
                    }

                    if ((distinctSet.size() > 0 && distinctSet.contains(info.getServerName()))
                            || info.getServerName().equals("weaver-serverless") || info.getServerName().equals("ide")) {
                        continue;
                    }


                    if (!closeServer(info)) {
                        SystemMigrationLogger.info("停服失败:" + info.getIpPortServerName());
                        wsUtil.sendWsMessage("停服失败:" + info.getServerName() + ",不影响迁移，但要反馈给管理员", 0);
                    }

                    if (PlatformConfigHelper.isXC()) {
                        String handleInstall = ServerNameUtil.getE10ServerInstallPath(info.getInstallPath());
                        xc_robot_serverInstallStr = xc_robot_serverInstallStr + "," + info.getIpPortServerName() + "&" + handleInstall;
                    }
                }

                if (PlatformConfigHelper.isXC()) {
                    // Each entry was prefixed with a comma, so replaceFirst drops the leading one:
                    // ,a&/p1,b&/p2 becomes a&/p1,b&/p2.
                    if (xc_robot_serverInstallStr.contains(",")) {
                        xc_robot_serverInstallStr = xc_robot_serverInstallStr.replaceFirst(",", "");
                    }
                }
                //开始打包
                Map<String, Object> map = new HashMap<>();
                map.put("migration_uuid", migration_uuid);
                map.put("ip", ip);
                map.put("IMMigraitonFlag", "true");
                map.put("xc_robot_serverInstallStr", xc_robot_serverInstallStr);

                // The agent packs everything on the node and returns, in data, the remote folder
                // that holds the zips. A missing data value fails the node.
                String respon = HttpClient.doPostSecurity("migrationZipByIp", "e-monitor-robot-e10", ip,map, 21600000, 15000);
                SystemMigrationLogger.info("调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                if (null != jsonObject && null != jsonObject.getString("data")) {
                    //接着下载到集中机对应目录
                    List<ServerInfo> infoListDownload = ServerInfoManager
                            .getInstance(ActionType.OTHER)
                            .getServerInfosByIp(ip);
                    // The second pass downloads the zips, repeating the first pass's filters so
                    // both passes see the same services.
                    String data = jsonObject.getString("data");
                    for (ServerInfo infoDownload : infoListDownload) {
                        String serverType = infoDownload.getServertype();
                        if (serverType.equalsIgnoreCase("E10_ELK")) {
                            SystemMigrationLogger.info("elk不参与迁移");
                            continue;
                        }

                        if ((serverType.equalsIgnoreCase("around_server") && !infoDownload.getServerName().toLowerCase().contains("e10-front")
                                && !infoDownload.getServerName().contains("nginx")) ||
                                (!mergeNginxAndFrontFlag() && infoDownload.getServerName().equals("nginx"))) {
                            continue;
                        }

                        // weaver-serverless and ide are never downloaded. With two or more
                        // weaver-im instances and a master IP configured in Nacos, only the
                        // master's weaver-im is taken, and getMasterWeaverImIp is asked again on
                        // each use.
                        if (infoDownload.getServerName().equals("weaver-serverless") || infoDownload.getServerName().equals("ide")) {
                            continue;
                        }

                        //加判断，当前是否是IM的master节点
                        if(infoDownload.getServerName().equals("weaver-im") && !"success".equals(getMasterWeaverImIp())
                                && !infoDownload.getMachineInfo().getIp().equals(getMasterWeaverImIp())){
                            SystemMigrationLogger.info("当前不是IM主节点，不打包该节点服务，找主节点打包：" + getMasterWeaverImIp());
                            continue;
                        }

                        // The name is claimed in alreadyPackServer before the local and remote
                        // checks, so two nodes hosting the same service do not both download it.
                        // When this node lacks the file, the claim is released below so another
                        // node can supply it.
                        if (alreadyPackServer != null && !alreadyPackServer.add(infoDownload.getServerName())) {
                            continue;
                        }

                        //是否压缩包已打包，无需重复打包
                        if (checkDownlaodPackageExists(migration_uuid, infoDownload.getServerName())) {
                            SystemMigrationLogger.info("已有该服务打包文件:" + infoDownload.getServerName());
                            continue;
                        }

                        Map<String, Object> dataPram = new HashMap<>();
                        // The remote file is <data>/<ipPortServerName>.zip. nginx is the
                        // exception: the agent packs it as build.zip, and it is stored locally as
                        // build.zip too.
                        String fileName = data + File.separator + infoDownload.getIpPortServerName() + ".zip";
                        String filepath = MIGRATION_DIR
                                + File.separator + migration_uuid
                                + File.separator + infoDownload.getIpPortServerName() + ".zip";
                        if (infoDownload.getServerName().equals("nginx")) {
                            fileName = data + File.separator + "build.zip";
                            filepath = MIGRATION_DIR
                                    + File.separator + migration_uuid
                                    + File.separator + "build.zip";
                        }

                        dataPram.put("fileName", fileName);
                        dataPram.put("action", "COLLECTLOAD");
                        dataPram.put("pluginId", "e-monitor-robot-e10");
                        Map<String, Object> mapCheck = new HashMap<String,Object>();
                        mapCheck.put("checkFilePath", fileName);
                        String checkRes= HttpClient.doPostSecurity("checkZipFileExist", "e-monitor-robot-e10", ip, mapCheck, 21600000, 15000);
                        JSONObject jsonObjectCheck = JSON.parseObject(checkRes);
                        // A non-empty data value means the file exists on the node.
                        if (null != jsonObjectCheck && null != jsonObjectCheck.getString("data") && jsonObjectCheck.getString("data").length() >= 1) {
                            //本地已存在该服务的打包文件，不下载
                            if (checkDownlaodPackageExists(migration_uuid, infoDownload.getServerName())) {
                                SystemMigrationLogger.info("已存在打包后的该服务，不重复打包");
                                continue;
                            }

                            SystemMigrationLogger.info("开始下载fileName文件:" + fileName+"///:" +ip);
                            boolean flagBoo = HttpClient.postDownLoadSecurity(ip, fileName, filepath, 21600000, 60000);
                            // A failed download only clears serverPackFlag, and the loop moves to
                            // the next service. After a successful download, around and ELK
                            // services are not recorded, except one named exactly e10-front, which
                            // is recorded and broadcast like a microservice. Other names
                            // containing e10-front are only broadcast, and microservices are
                            // broadcast through addAlreadyPackServer and recorded through
                            // insertDataPackage.
                            if (!flagBoo) {
                                wsUtil.sendWsMessage("开始下载fileName文件失败,请联系管理员处理", 0);
                                serverPackFlag.set(false);
                            } else {
                                //判断是否是周边服务和elk，不写入记录
                                if (!infoDownload.getServerName().equals("e10-front") && (infoDownload.getServertype().equalsIgnoreCase("E10_ELK") || infoDownload.getServertype().equalsIgnoreCase("around_server"))) {
                                    SystemMigrationLogger.info("周边服务和elk数据不做记录");
                                    if (infoDownload.getServerName().contains("e10-front")) {
                                        addAlreadyPackServer(infoDownload.getServerName());
                                    }
                                    continue;
                                }
                                addAlreadyPackServer(infoDownload.getServerName());
                                insertDataPackage(infoDownload, taskId,migration_uuid);
                            }
                            SystemMigrationLogger.info("打包，并下载打包后的代理节点文件:" + fileName + "///" + ip + "是否成功:" + flagBoo);
                        } else {
                            SystemMigrationLogger.info("代理节点不存在这个文件，不做下载处理:" + fileName);
                            // Releasing the claim lets a later node that has the file download it.
                            alreadyPackServer.remove(infoDownload.getServerName());
                        }
                    }
                } else {
                    SystemMigrationLogger.info("无法获取:" + ip + "节点的打包返回值信息");
                    wsUtil.sendWsMessage("无法获取:" + ip + "节点的打包返回值信息，请联系管理员", 0);
                    serverPackFlag.set(false);
                }
            } catch (Exception e) {
                wsUtil.sendWsMessage("代理节点文件打包异常:" + e.toString() + "，请联系管理员", 0);
                serverPackFlag.set(false);
                SystemMigrationLogger.info("代理节点文件打包:" + e.toString());
                e.printStackTrace();
            } finally {
                SystemMigrationLogger.info("完成一个节点的传输动作" + ip);
                latch.countDown();
            }
        });
        thread.start();
    }

    /**
     * 400 * 1024 * 1024 = 419,430,400 bytes, small enough for int arithmetic before it widens to
     * long.
     */
    private static final long MAX_SIZE_400M = 400 * 1024 * 1024;

    /**
     * A name containing 000 acts as a reset: the set is cleared and type 0 is sent. Any other name
     * is added and type 1 is sent. The whole set goes out as one string with a leading comma, {a,
     * b} becoming ,a,b in set order, to every enabled machine except the fixed-id one. Responses
     * are ignored, and each call costs one HTTP request per agent.
     */
    public static void addAlreadyPackServer(String serverName) {
        String type = "1";
        // 服务名包含"000"时清空已打包记录
        if (serverName.contains("000")) {
            alreadyPackServer.clear();
            type = "0";
        } else {
            alreadyPackServer.add(serverName);
        }

        List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
        if (machineInfoList != null && machineInfoList.size() > 0) {
            String alreadyPackServerStr = "";
            if (alreadyPackServer.size() > 0) {
                for (String name : alreadyPackServer) {
                    alreadyPackServerStr += "," + name;
                }
            }

            for (MachineInfo info : machineInfoList) {
                //不构建代理节点数据
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getId())) {
                    continue;
                }

                String ip = info.getIp();
                Map<String, Object> map = new HashMap<>();
                map.put("alreadyPackServer", alreadyPackServerStr);
                map.put("type", type);
                HttpClient.doPostSecurity("alreadyPackServer", "e-monitor-robot-e10", ip, map, 21600000, 15000);
            }
        }
    }

    /**
     * Looks only at plain files directly in MIGRATION_DIR/<uuid> and matches by suffix. Any file
     * whose name ends in <serverName>.zip, whatever IP and port prefix it has, means the service
     * is already packed. A missing folder gives false.
     */
    public static boolean checkDownlaodPackageExists(String migrationUuid, String serverName) {
        boolean hasFlag = false;
        String migrationPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator;
        File migrationDir = new File(migrationPath);
        if (null != migrationDir && migrationDir.isDirectory() && migrationDir.listFiles().length > 0) {
            File[] files = migrationDir.listFiles();
            for (File file : files) {
                if (null == file || !file.isFile()) {
                    continue;
                }

                //如何包含，表示该文件不用重新下载了
                if (file.getName().endsWith(serverName + ".zip")) {
                    SystemMigrationLogger.info("已存在该服务文件" + "，服务名：" + serverName + "//已有文件名:" + file.getName() + "//不再继续下载");
                    hasFlag = true;
                    break;
                }
            }
        }
        return hasFlag;
    }

    /**
     * im迁移要换信息，需确定当前打包的机器是否是im集群的leveldb的主节点
     */
    public String getMasterWeaverImIp() {
        //获取当前im的信息
        List<ServerInfo> infoList = ServerInfoManager
                .getInstance(ActionType.OTHER)
                .getServerInfosByServerName("weaver-im");
        // success is a sentinel meaning no restriction. It is returned for fewer than two
        // weaver-im instances, or when weaver-im-fix.properties in Nacos has no
        // WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP value. Otherwise the trimmed IP is returned, and
        // callers pack weaver-im only on that IP.
        if (null == infoList || infoList.size() < 2) {
            return "success";
        }
        String key = "WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP";
        String ip = NacosUtil.getSingleConfigByDataId("weaver-im-fix.properties", key);
        if (null != ip && ip.length() > 0) {
            return ip.trim();
        }

        return "success";
    }
    /**
     *
     * 主节点打包：取该ip上的服务，停服后打包到迁移目录，结束时latch减一
     * @param migration_uuid
     * @param latch
     * @param ip
     * @param taskId
     */
    private void masterPackageMethod(String migration_uuid,CountDownLatch latch,String ip,String taskId){
        //master进行打包任务
        //1 先找打包所有的进去
        List<ServerInfo> infoListIp = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
        // A machine with no services still counts the latch down, so the main thread's wait stays
        // balanced.
        if(null == infoListIp || infoListIp.size() < 1){
            SystemMigrationLogger.info("主节点没有需要备份的服务，减去latch.countDown()");
            latch.countDown();
        }else{
            // XC without Tomcat runs on the caller's thread, so startAllSystemServiceByIp waits
            // here before handling the next machine.
            if(PlatformConfigHelper.isXC()&&!PlatformConfigHelper.isTomcat()) {
                //走信创环境
                try {
                    HashMap<String, String> xcPackageMap = new HashMap<>();
                    // Services are stopped before the claim and file checks, so services that are
                    // already packed are still stopped. Names are grouped by
                    // ServerNameUtil.getE10ServerInstallPath: services sharing one root produce
                    // one zip named by their ipPortServerNames joined with underscores, such as
                    // A_B.zip. This branch neither claims names in alreadyPackServer nor inserts
                    // records.
                    for (ServerInfo info : infoListIp) {
                        String serverType = info.getServertype();
                        if (serverType.equalsIgnoreCase("E10_ELK")) {//ELK的数据不备份了，因为现在默认都是重新装的
                            SystemMigrationLogger.info("ELK重新装不参与迁移");
                        } else if (serverType.equalsIgnoreCase("around_server")&&!info.getServerName().toLowerCase().contains("e10-front")) {//周边服务（e10-front除外）不备份
                            SystemMigrationLogger.info("周边服务不备份文件（除zookeeper mongodb外），有单独方案备份数据，周边服务重装，数据后续导入:"+info.getServerName());
                        }  else if(info.getServerName().equals("weaver-serverless")){
                            wsUtil.sendWsMessage("weaver-serverless服务不进行迁移...", 0);
                        } else if(info.getServerName().equals("ide")){
                            wsUtil.sendWsMessage("ide服务不进行迁移...", 0);
                        }
                        else {

                            boolean close = closeServer(info);//停服
                            if(!close){
                                SystemMigrationLogger.info("停服失败,清排查:"+info.getIpPortServerName());
                            }
                            if(null!=alreadyPackServer&&alreadyPackServer.contains(info.getServerName())){
                                wsUtil.sendWsMessage("已经打包该服务某个节点,不重复操作："+info.getServerName(), 0);
                                continue;
                            }
                            if(checkDownlaodPackageExists(migration_uuid,info.getServerName())){
                                SystemMigrationLogger.info("已有该服务打包文件:"+info.getServerName());
                                continue;
                            }
                            String handleInstall = ServerNameUtil.getE10ServerInstallPath(info.getInstallPath());
                            // Appends to an existing key or starts a new one; the empty-map branch
                            // and the new-key branch do the same thing.
                            if(null!=xcPackageMap&&xcPackageMap.size()>0){
                                if(xcPackageMap.containsKey(handleInstall)){
                                    String value = xcPackageMap.get(handleInstall)+"_"+info.getIpPortServerName();
                                    xcPackageMap.put(handleInstall,value);
                                }else{
                                    xcPackageMap.put(handleInstall,info.getIpPortServerName());
                                }
                            }else{
                                xcPackageMap.put(handleInstall,info.getIpPortServerName());
                            }
                        }
                    }
                    //此时map中key为路径，value为该路径要打包的程序名加端口
                    if(xcPackageMap.size()<1){
                        // Returning inside the try still runs finally, so the latch is counted
                        // down.
                        SystemMigrationLogger.info("信创环境主节点获取不到需要打包的服务信息info.size:"+infoListIp.size());
                        return;
                    }
                    Set<String> installSet = xcPackageMap.keySet();
                    for(String installPath : installSet) {
                        String zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + xcPackageMap.get(installPath) + ".zip";
                        // Each root is zipped with itself as install path, so
                        // getEmonitorExcludePath drops the logs, data, temp and other listed
                        // folders inside each service.
                        boolean flag = zipForMigration(installPath, zipName, installPath);
                        // A failed zip clears serverPackFlag. An exception, by contrast, is only
                        // logged and leaves the flag as it was.
                        if (!flag) {
                            SystemMigrationLogger.info("打包主节点所在的服务失败:" + xcPackageMap.get(installPath) + "///打包路径：" + installPath);
                            serverPackFlag.set(false);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("信创环境主节点打包抛出异常:"+e.toString());
                }finally{
                    SystemMigrationLogger.info("完成一个节点的传输动作"+ip);
                    latch.countDown();
                }
            }else {
                // Other layouts pack on a new thread, so the caller can move on to the next
                // machine at once.
                Thread thread = new Thread(() -> {
                    try {
                        //2 扫所有子进程进行打包
                        for (ServerInfo info : infoListIp) {
                            String serverType = info.getServertype();
                            if (serverType.equalsIgnoreCase("E10_ELK")) {//ELK的数据不备份了，因为现在默认都是重新装的
                                SystemMigrationLogger.info("elk不参与迁移");
                                continue;
                            }
                            if (serverType.equalsIgnoreCase("around_server")&&!info.getServerName().toLowerCase().contains("e10-front")&&!info.getServerName().contains("nginx")) {//周边服务（e10-front、nginx除外）不备份
                                continue;
                            }
                            //没有合并则nginx不打包
                            if(!mergeNginxAndFrontFlag()&&info.getServerName().equals("nginx")){
                                continue;
                            }
                            else if(info.getServerName().equals("weaver-serverless")){
                                continue;
                            } else if(info.getServerName().equals("ide")){
                                continue;
                            }
                            // The same IM restriction as in robotPackageMethod applies: with a
                            // configured master IP, only the master's weaver-im is packed.
                            if (info.getServerName().equals("weaver-im")&&!"success".equals(getMasterWeaverImIp())) {
                                if(!info.getMachineInfo().getIp().equals(getMasterWeaverImIp())){
                                    SystemMigrationLogger.info("当前不是IM主节点，不打包该节点服务，找主节点打包："+getMasterWeaverImIp());
                                    continue;
                                }
                            }
                            // Claimed before stopping, so a service already packed from another
                            // machine is neither stopped nor packed again.
                            if(!alreadyPackServer.add(info.getServerName())){
                                continue;
                            }
                            boolean close = closeServer(info);//停服
                            if(!close){
                                wsUtil.sendWsMessage(info.getServerName()+"停服失败，不影响迁移，但需反馈给管理员", 0);
                                SystemMigrationLogger.info("停服失败:"+info.getIpPortServerName());
                            }
                            // The gateway's systemd unit
                            // /usr/lib/systemd/system/<name>_<port>.service is copied into the
                            // install folder before zipping, so it travels inside the service
                            // archive.
                            if (info.getServerName().equals("weaver-gateway")){
                                String port = info.getServerport();
                                String fileName = "weaver-gateway_"+port+".service";
                                String filePath = "/usr/lib/systemd/system/" + fileName;
                                if(new File(filePath).exists()) {
                                    String destFilePath = info.getInstallPath() +  File.separator  + fileName;
                                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                                    SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:"+copyFlag);
                                }
                            }
                            else if(info.getServerName().equals("weaver-open-gateway")){
                                String port = info.getServerport();
                                String fileName = "weaver-open-gateway_"+port+".service";
                                String filePath = "/usr/lib/systemd/system/" + fileName;
                                if(new File(filePath).exists()) {
                                    String destFilePath = info.getInstallPath() +  File.separator  + fileName;
                                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                                    SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:"+copyFlag);
                                }
                            }
                            String installPath = info.getInstallPath();
                            String zipName = MIGRATION_DIR + File.separator +  migration_uuid + File.separator  +info.getIpPortServerName() + ".zip";
                            // nginx zips only its build subfolder, stored as build.zip. The
                            // trailing-separator check makes sure build is appended exactly once.
                            if (info.getServerName().equals("nginx")){//打包目录目前是build
                                if(installPath.endsWith(File.separator)){
                                    installPath = installPath+"build";
                                }else{
                                    installPath = installPath+File.separator+"build";
                                }
                                zipName = MIGRATION_DIR + File.separator +  migration_uuid + File.separator  + "build.zip";
                            }
                            // Install paths below weaver-im-leveldb-install are cut back to that
                            // folder: .../weaver-im-leveldb-install/sub becomes
                            // .../weaver-im-leveldb-install.
                            if(installPath.contains("weaver-im-leveldb-install")){
                                installPath = installPath.substring(0,installPath.indexOf("weaver-im-leveldb-install")+"weaver-im-leveldb-install".length());
                            }
                            // An existing zip is skipped without releasing the claim, so the name
                            // still counts as packed.
                            if(checkDownlaodPackageExists(migration_uuid,info.getServerName())){
                                SystemMigrationLogger.info("已存在打包后的该服务，不重复打包");
                                continue;
                            }
                            SystemMigrationLogger.info("开始打包文件:"+zipName);
                            boolean flag = zipForMigration(installPath, zipName, installPath);
                            // A missing archive has length 0, so it also trips the size rule
                            // below.
                            File checkFileSize = new File(zipName);
                            if(!checkFileSize.exists()){
                                wsUtil.sendWsMessage("打包的文件"+zipName+"找不到，打包失败，请联系管理员", 0);
                                SystemMigrationLogger.info("打包的文件"+zipName+"找不到，打包失败，请联系管理员");
                                flag = false;
                            }
                            // Microservice archives other than gateways below 10 MiB (10,485,760
                            // bytes) are treated as failed. A 6 MiB E10_MICRO zip fails, while the
                            // same size passes for a gateway or an around service.
                            if(checkFileSize.length()<1024*1024*10&&!info.getServerName().contains("gateway")&&info.getServertype().toUpperCase().equals("E10_MICRO")){
                                wsUtil.sendWsMessage("打包的文件"+zipName+"大小低于10M，打包可能失败，请联系管理员", 0);
                                SystemMigrationLogger.info("打包的文件"+zipName+"大小低于10M，打包可能失败，请联系管理员");
                                flag = false;
                            }
                            if (!flag) {
                                wsUtil.sendWsMessage("打包主节点所在的服务失败:"+info.getIpPortServerName(), 0);
                                SystemMigrationLogger.info("打包主节点所在的服务失败:"+info.getIpPortServerName());
                                serverPackFlag.set(false);
                            }
                            else{
                                // Successful around and ELK zips are not recorded; e10-front and
                                // nginx ones are broadcast so agents skip them. Every other
                                // service is both broadcast and recorded.
                                if(info.getServertype().equalsIgnoreCase("E10_ELK")||info.getServertype().equalsIgnoreCase("around_server")){
                                    SystemMigrationLogger.info("周边服务和elk数据不做记录");
                                    if(info.getServerName().contains("e10-front")||info.getServerName().contains("nginx")){
                                        addAlreadyPackServer(info.getServerName());
                                    }
                                }else{
                                    SystemMigrationLogger.info("主节点文件备份完成，插入基础数据表");
                                    addAlreadyPackServer(info.getServerName());
                                    insertDataPackage(info,taskId,migration_uuid);
                                }
                            }
                        }
                    }catch (Exception e){
                        wsUtil.sendWsMessage("线程打包服务抛出异常"+e.toString(), 0);
                        serverPackFlag.set(false);
                        SystemMigrationLogger.info("线程打包服务抛出异常:"+e.toString());
                    }finally{
                        SystemMigrationLogger.info("完成一个节点的传输动作"+ip);
                        latch.countDown();
                    }
                });
                thread.start();
            }
        }
    }
    /**
     * Returns false for a null info or an empty ipPortServerName; otherwise returns whatever the
     * mapper insert returns. The record stores the service's last IP, machine, path, port and xmx,
     * marks deleted as 0, and names the source file <ipPortServerName>.zip, the name used for
     * per-service archives.
     */
    public boolean insertDataPackage(ServerInfo info,String taskId,String migration_uuid){
        if(null==info||info.getIpPortServerName().length()<1){
            SystemMigrationLogger.info("传入的数据serverinfo为空，插入备份数据表失败");
            return false;
        }
        MigrationServerMessage entity = new MigrationServerMessage();
        entity.setTaskId(taskId);
        entity.setDeleted("0");
        entity.setCreateTime(TimeUtil.getCurrentTimeString());
        entity.setLastIp(info.getMachineInfo().getIp());
        entity.setXmx(info.getXmx());
        entity.setLastMachineId(info.getMachineInfo().getId());
        entity.setLastInstallPath(info.getInstallPath());
        entity.setLastPort(info.getServerport());
        entity.setServerName(info.getServerName());
        entity.setProductName(MicroServerManager.getInstance().getProductByServerName(info.getServerName()));
        entity.setSourceFileName(info.getIpPortServerName()+".zip");
        entity.setMigration_uuid(migration_uuid);
        entity.setIsMasterNode("");
        boolean suc = migrationServerMpper.insertData(entity);
        return suc;
    }


    /**
     * 环境检测方法
     *
     * @return true: 检测不通过，停止迁移 false: 检测通过
     */
    private boolean envCheckMethod(List<ServerInfo> infoList, List<MachineInfo> machineInfos) {
        //Windows环境目前不做导出迁移
        if (SystemUtils.IS_OS_WINDOWS) {
            // Checks run in order, and the first failure sends its reason with type 1 and returns
            // true; Windows hosts stop here outright.
            wsUtil.sendWsMessage("Windows环境迁移请联系李四，运维平台目前只支持linux环境", 1);
            return true;
        }

        if (null == infoList || infoList.size() < 1) {
            wsUtil.sendWsMessage("退出全系统迁移,获取不到ServerInfo实例", 1);
            SystemMigrationLogger.info("退出全系统迁移,获取不到ServerInfo实例");
            return true;
        }

        if (null == machineInfos || machineInfos.size() < 1) {
            wsUtil.sendWsMessage("退出全系统迁移,获取不到machineInfos实例", 1);
            SystemMigrationLogger.info("退出全系统迁移,获取不到machineInfos实例");
            return true;
        }

        //zip导出前校验代理节点联通性

        boolean robotStatusFlag = EnvCheck.checkRobotStatus();
        // Every agent must be reachable before anything is packed, since the pack threads depend
        // on agent calls.
        if (!robotStatusFlag) {
            wsUtil.sendWsMessage("代理节点联通性检测不通过，暂停全系统迁移", 1);
            SystemMigrationLogger.info("代理节点联通性检测不通过，暂停全系统迁移");
            return true;
        }


        //zip导出前磁盘检测  其实没用到machineInfo
        boolean diskFlag = EnvCheck.checkAllServerInfo(40.0, infoList);
        // A disk message prepared by EnvCheck.checkDiskRes replaces the generic one; the threshold
        // passed to the check is 40.0.
        if (!diskFlag) {
            if (EnvCheck.checkDiskRes.length() > 0) {
                //有其他报错信息，打印
                wsUtil.sendWsMessage(EnvCheck.checkDiskRes, 1);
            } else {
                wsUtil.sendWsMessage("全系统迁移停止--->磁盘检测不通过，代理节点服务器不可低于40G，主节点运维平台服务器不低于100G", 1);
            }
            SystemMigrationLogger.info("全系统迁移停止--->磁盘检测不通过,不可低于40G,实际情况根据e-monitor文件夹大小确定");
            return true;
        }

        //zip导出前nacos检测  nacos异常停止检测
        boolean envSwitchFlag = EnvCheck.checkEnvSwitch();
        // The Nacos status check is skipped when EnvCheck.checkEnvSwitch() returns true.
        if (!envSwitchFlag && !EnvCheck.checkNacosStatus()) {
            wsUtil.sendWsMessage("全系统迁移停止--->检查到nacos状态异常，请恢复nacos后再进行迁移导出", 1);
            SystemMigrationLogger.info("全系统迁移停止--->检查到nacos状态异常，请恢复nacos后再进行迁移导出");
            return true;
        }
        return false;
    }

    /**
     * 生成在migration下的迁移id目录
     *
     * @return 迁移id
     */
    public static String mkdirMigrationDir() {
        // The id comes from EnvCheck.getCurrentTimeString() and doubles as the folder name, which
        // getMigrationUuid later parses with Long.parseLong. When MIGRATION_DIR exists but is not
        // a directory, nothing is created, yet the id is still returned.
        String systemMigrationId = EnvCheck.getCurrentTimeString();
        if (!new File(MIGRATION_DIR).exists()) {
            new File(MIGRATION_DIR).mkdirs();
            new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
        } else {
            if (new File(MIGRATION_DIR).isDirectory()) {
                new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
            }
        }
        return systemMigrationId;
    }


    /**
     * system服务压缩需要排除掉的路径：logs、versionupgrade及网关日志文件
     */
    public static String[] getE10ServerExcludePath(String installPath) {
        // Unlike getEmonitorExcludePath, these entries carry no trailing separators;
        // getExcludePathSet normalizes them before use.
        String[] arrResult = new String[]{
                installPath + File.separator + "logs",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log"
        };
        return arrResult;
    }

    /**
     * 通过exclude过滤路径，让迁移包小一点
     */
    public String[] getEmonitorExcludePath(String installPath) {
        //先判断最后是否为路径分隔符
        if (installPath.endsWith(File.separator)) {
            // One trailing separator is dropped, so each entry below has exactly one separator
            // before its segment.
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        // Entries are matched as string prefixes after normalization, which also removes trailing
        // separators. So <root>/ecology already covers <root>/ecology202, and <root>/logs covers
        // any name that starts with logs, such as logs_old.
        String[] arrResult = new String[]{
                installPath + File.separator + "logs",
                installPath + File.separator + "bin" + File.separator + "runtime" + File.separator,
                installPath + File.separator + "bin" + File.separator + "weaver-editor-service",
                installPath + File.separator + "data" + File.separator,
                installPath + File.separator + "temp" + File.separator,
                installPath + File.separator + "docker" + File.separator,
                installPath + File.separator + "app" + File.separator + "data" + File.separator,
                installPath + File.separator + "mydata",
                installPath + File.separator + "mylog",
                installPath + File.separator + "ecology202",
                installPath + File.separator + "ecology",
                installPath + File.separator + "package" + File.separator + "ansible-e10-front",
                installPath + File.separator + "package" + File.separator + "ansible-elasticsearch",
                installPath + File.separator + "package" + File.separator + "ansible-kafka",
                installPath + File.separator + "package" + File.separator + "ansible-kibana",
                installPath + File.separator + "package" + File.separator + "ansible-logstash",
                installPath + File.separator + "package" + File.separator + "ansible-mongodb",
                installPath + File.separator + "package" + File.separator + "ansible-nacos",
                installPath + File.separator + "package" + File.separator + "ansible-nginx",
                installPath + File.separator + "package" + File.separator + "ansible-rabbitmq",
                installPath + File.separator + "package" + File.separator + "ansible-redis",
                installPath + File.separator + "package" + File.separator + "ansible-zookeeper",
                installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log",
                installPath + File.separator + "app" + File.separator + "download",
                installPath + File.separator + "app" + File.separator + "update"
        };
        return arrResult;
    }

    /**
     * 迁移导出：按服务类型决定是否打包以及打包方式
     *
     * @return true: 打包成功或无需打包 false: 打包失败
     */
    public boolean zipForMigration(String sourceFolder, String zipFilePath, String installPath) {
        //1、参数准备
        if (installPath.contains("zookeeper")) {
            // Zookeeper is packed only on its master node, and then only its data folder; other
            // nodes return true with nothing written. The checks below also test substrings of
            // installPath. mongodb outside containers, rabbitMq, kafka and redis likewise return
            // true without writing an archive.
            if (!ZookeeperService.checkMasterNode(installPath)) {
                SystemMigrationLogger.info("当前zk并非主节点，不做数据备份");
                return true;
            }
            sourceFolder = installPath + File.separator + "data";
        }

        if (installPath.contains("mongodb")) {
            if (!ServiceUtil.isContainerServer("mongodb")) {
                SystemMigrationLogger.info("mongo数据的导出通过shell名，不直接备份文件");
                return true;
            }
        }

        if (installPath.contains("rabbitMq")) {
            SystemMigrationLogger.info("rabbitMq没有持久化数据，不直接备份文件");
            return true;
        }

        if (installPath.contains("kafka")) {
            SystemMigrationLogger.info("kafka没有持久化数据，不直接备份文件");
            return true;
        }
        if (installPath.contains("redis")) {
            SystemMigrationLogger.info("kafka没有持久化数据，不直接备份文件");
            return true;
        }

        //前端nginx路径压缩build文件夹
        if (zipFilePath.contains("front") && new File(installPath + File.separator + "nginx" + File.separator + "build").exists()) {
            // A zip path containing front switches to <installPath>/nginx/build when that exists,
            // so only the front build is archived and the exclusion list is built under that
            // folder.
            installPath = installPath + File.separator + "nginx" + File.separator + "build";
            sourceFolder = installPath;
        }

        //nginx或slb下的build文件夹使用linux命令打包
        if ((installPath.contains("nginx") && installPath.contains("build") ||
                installPath.contains("slb") && installPath.contains("build")) && !SystemUtils.IS_OS_WINDOWS) {
            // Build folders under nginx or slb go through the system zip command on non-Windows
            // hosts. If that fails, the Java path below runs as a fallback, preceded by the log
            // line that follows.
            boolean buildShellPackFlag = zipByLinuxCommand(sourceFolder, zipFilePath);
            if (buildShellPackFlag) {
                wsUtil.sendWsMessage("build打包成功，shell命令完成，正在进行其他服务打包，请等待...");
                return true;
            }
        }

        SystemMigrationLogger.info("linux命令打包nginx文件失败，开始使用java逻辑备份:" + installPath + "路径下文件");

        //2、zip打包开始
        try (FileOutputStream fos = new FileOutputStream(zipFilePath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Entries are rooted at the source folder's own name, so a source /x/build gives
            // entries build/... Failures of single files are logged inside compressFolderV2 and do
            // not make this method return false.
            File sourceFile = new File(sourceFolder);
            //这里实际exclude用到了
            compressFolderV2(sourceFile, sourceFile.getName(), zos, getEmonitorExcludePath(installPath));
        } catch (Exception e) {
            SystemMigrationLogger.info("sourceFolder:" + sourceFolder + "//" + "installPath:" + installPath + "e.Exception:" + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 使用linux zip命令打zip包，需要系统确保zip命令存在
     *
     * @param sourceFolder 源文件夹路径（如 /data/build）
     * @param zipFilePath  ZIP包保存路径
     * @return true: 打包成功且文件非空 false: 失败
     */
    public boolean zipByLinuxCommand(String sourceFolder, String zipFilePath) {
        // Empty arguments, a missing source or a source that is not a folder return false before
        // any shell command runs.
        if (StringUtils.isEmpty(sourceFolder) || StringUtils.isEmpty(zipFilePath)) {
            SystemMigrationLogger.info("zipByLinuxCommand参数为空: sourceFolder=" + sourceFolder + ", zipFilePath=" + zipFilePath);
            return false;
        }

        File sourceDir = new File(sourceFolder);
        if (!sourceDir.exists()) {
            SystemMigrationLogger.info("zipByLinuxCommand源文件夹不存在: " + sourceFolder);
            return false;
        }
        if (!sourceDir.isDirectory()) {
            SystemMigrationLogger.info("zipByLinuxCommand源路径不是文件夹: " + sourceFolder);
            return false;
        }

        // 确保目标目录存在
        File zipFile = new File(zipFilePath);
        File parentDir = zipFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            boolean mkdirsSuccess = parentDir.mkdirs();
            if (!mkdirsSuccess) {
                SystemMigrationLogger.info("zipByLinuxCommand创建目标目录失败: " + parentDir.getAbsolutePath());
                return false;
            }
        }

        // 检查 zip 命令是否存在
        String checkZipCmd = "which zip 2>/dev/null";
        // The which output must contain zip; an empty or unrelated result means the command is
        // unavailable, and false is returned.
        String whichResult = XcShellUtils.doLinuxShellLocal(checkZipCmd);
        if (StringUtils.isEmpty(whichResult) || !whichResult.contains("zip")) {
            SystemMigrationLogger.info("zipByLinuxCommand系统未安装zip命令，检查结果: " + whichResult);
            return false;
        }

        //删除目标相同zip文件
        if (zipFile.exists()) {
            // zip -r updates an existing archive instead of replacing it, so an old file is
            // removed first to keep stale entries out.
            zipFile.delete();
        }

        // 获取父目录和文件夹名

        String sourceParent = sourceDir.getParent();
        String dirName = sourceDir.getName();

        // A source at the filesystem root has no parent to cd into, so it is refused.
        if (sourceParent == null || sourceParent.isEmpty()) {
            SystemMigrationLogger.info("zipByLinuxCommand无法获取上级目录: sourceFolder=" + sourceFolder);
            return false;
        }

        // 构建打包命令，路径用单引号包裹，避免空格和特殊字符被shell解析
        String quotedParent = "'" + sourceParent.replace("'", "'\\''") + "'";
        String quotedZipPath = "'" + zipFilePath.replace("'", "'\\''") + "'";
        String quotedDirName = "'" + dirName.replace("'", "'\\''") + "'";
        String cmd = "cd " + quotedParent + " && zip -r " + quotedZipPath + " " + quotedDirName;
        SystemMigrationLogger.info("zipByLinuxCommand开始执行: " + cmd);

        try {
            // The command's output is only logged. Success is judged afterwards by the archive
            // existing with a non-zero size.
            String result = XcShellUtils.doLinuxShellLocal(cmd);
            SystemMigrationLogger.info("zipByLinuxCommand执行结果: " + result);
        } catch (Exception e) {
            SystemMigrationLogger.info("zipByLinuxCommand执行抛出异常: " + e.toString());
            return false;
        }

        // 验证打包结果：文件存在且大小大于0
        if (!zipFile.exists()) {
            SystemMigrationLogger.info("zipByLinuxCommand打包后文件不存在: " + zipFilePath);
            return false;
        }
        if (zipFile.length() == 0) {
            SystemMigrationLogger.info("zipByLinuxCommand打包后文件大小为0，删除无效zip: " + zipFilePath);
            zipFile.delete();
            return false;
        }

        // The size is shown in whole MiB by integer division: 5,767,168 bytes prints as 5MB.
        SystemMigrationLogger.info("zipByLinuxCommand打包成功, 文件大小: " + (zipFile.length() / 1024 / 1024) + "MB, 路径: " + zipFilePath);
        return true;
    }

    /**
     * 压缩文件夹V2 适合于迁移(压缩导出指定路径下的文件)
     *
     *
     * @param sourceFolder 需要压缩的文件夹
     * @param zipFilePath  压缩到哪个文件
     * @param installPath  安装路径，用于获取排除路径
     * @return 压缩成功返回true，失败返回false
     */
    public boolean zipForMigrationByMoveDir(String sourceFolder, String zipFilePath, String installPath) {

        // Works like the Java path of zipForMigration, but uses the shorter
        // getE10ServerExcludePath list, creates the archive's parent folder first, and skips the
        // service-type checks. Streams are closed in finally. An IOException while closing is
        // rethrown as RuntimeException, which replaces the returned value.
        SystemMigrationLogger.info("zipForMigrationByMoveDir" + "开始备份:" + installPath + "路径下文件");
        File absFile = new File(zipFilePath);

        try {
            if(!new File(absFile.getParent()).exists()){
                new File(absFile.getParent()).mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("需要更换的路径不存在，创建路径抛出异常" + e.toString());
        }

        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            File sourceFile = new File(sourceFolder);
            SystemMigrationLogger.info("开始打包：" + sourceFolder + "//打包后的文件名:" + zipFilePath);

            compressFolderV2(sourceFile, sourceFile.getName(), zos,getE10ServerExcludePath(installPath));

        } catch (Exception e) {
            SystemMigrationLogger.info("sourceFolder:" + sourceFolder + "//installPath:" + installPath + "e." + "Exception:" + e.toString());

            e.printStackTrace();
            return false;
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /**
     * The unit index is the floor of log base 1024 of size: 1536 bytes gives index 1, and 1536 /
     * 1024 = 1.5 prints as 1.50KB.
     */
    private static String formatFileSize(long size) {
        if (size <= 0) return "0B";

        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.00")
                .format(size / Math.pow(1024, digitGroups))
                + units[digitGroups];
    }

    /**
     * 判断文件是否大于 400MB
     * @param filePath 文件绝对路径
     * @return true - 文件 > 400MB，false - 文件 ≤ 400MB 或路径无效
     */
    public static boolean isFileOver400M(String filePath) {
        // File.length() is 0 for a missing file, so a nonexistent path yields false, the same as a
        // small file. The test is strictly greater than: exactly 419,430,400 bytes returns false.
        try {
            // 1. 基础校验：path 不能为空
            if (filePath == null || filePath.trim().isEmpty()) {
                return false;
            }

            // 2. 创建文件对象
            File file = new File(filePath);


            // 4. 获取文件大小（单位：字节）
            long fileSize = file.length();

            // 5. 计算 400MB 对应的字节数（400 * 1024 * 1024）
            final long SIZE_400_MB = 400L * 1024 * 1024;

            // 6. 比较文件大小与阈值
            return fileSize > SIZE_400_MB;

        } catch (Exception e) {
            // 捕获路径非法、权限不足等异常，直接返回 false
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Normalizing removes . and .. segments and trailing separators, so entries compare cleanly
     * with the normalized paths built in compressFolderV2: /a/b/../c/ becomes /a/c.
     */
    private Set<String> getExcludePathSet(String[] excludePaths) {
        if (excludePaths == null || excludePaths.length == 0) {
            return Collections.emptySet();
        }

        return Arrays.stream(excludePaths)
                .map(path -> Paths.get(path).normalize().toString())
                .collect(Collectors.toSet());
    }

    // 压缩文件夹，跳过排除路径、指定类型文件及超大文件
    public void compressFolderV2(File folder, String folderName,
                               ZipOutputStream zos, String[] filesToExclude) throws IOException {
        // Files.walkFileTree without options does not follow symbolic links. Only files become
        // entries, so empty folders are absent from the archive, and an excluded folder is skipped
        // whole in preVisitDirectory.
        Set<String> excludePathSet = getExcludePathSet(filesToExclude);
        Path rootPath = folder.toPath().normalize();

        // 遍历文件夹
        Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // matches needs the whole file name to fit. Names ending in PreMigrate.tar.gz (its
                // dots match any character), .bin, .dump or hprof are skipped: heap.hprof and
                // core.dump are left out, while app.bin.txt is kept. Any path containing
                // .migration_executed is skipped as well, files inside a folder of that name
                // included.
                String filePath = file.normalize().toString();

                // 1. 排除文件/路径
                if (isExcluded(filePath, excludePathSet)
                        || file.getFileName().toString().matches(".*(PreMigrate.tar.gz|\\.bin|\\.dump|hprof)")
                        ) {
                    return FileVisitResult.CONTINUE;
                }
                // 跳过.migration_executed标记文件
                if(filePath.contains(".migration_executed")){
                    return FileVisitResult.CONTINUE;
                }

                // All three conditions must hold: larger than MAX_SIZE_400M, bin anywhere in the
                // path, and no e-monitor in it. A 500 MiB file under tomcat/bin is skipped, while
                // the same file under an e-monitor path is kept.
                if (attrs.size() > MAX_SIZE_400M && filePath.contains("bin") && !filePath.contains("e-monitor")) {
                    SystemMigrationLogger.info("跳过超大文件：" + file + "，大小：" + attrs.size() / 1024 / 1024 + "MB");
                    return FileVisitResult.CONTINUE;
                }

                // 2. 计算路径
                Path relativePath = rootPath.relativize(file);
                // Entry names use forward slashes on every platform: root /x/build and file
                // /x/build/js/a.js give build/js/a.js.
                String zipEntryName = folderName + "/" + relativePath.toString().replace(File.separatorChar, '/');

                // 3. 写入压缩包
                boolean entryOpened = false;
                try (InputStream fis = Files.newInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(zipEntryName);
                    zos.putNextEntry(zipEntry);
                    entryOpened = true;

                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                    entryOpened = false;
                } catch (Exception e) {
                    // 单个文件失败只记录日志，不抛出异常
                    SystemMigrationLogger.info("压缩文件失败：" + file + "///" + e.toString());
                    if (entryOpened) {
                        try { zos.closeEntry(); } catch (Exception ignore) {}
                    }
                    return FileVisitResult.CONTINUE; // 继续下一个文件
                }

                return FileVisitResult.CONTINUE;
            }

            // 排除的文件夹直接跳过，不进入内部遍历
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String dirPath = dir.normalize().toString();

                // The root itself passes through here too, so a root that matches an exclusion
                // produces an empty archive.
                if (isExcluded(dirPath, excludePathSet)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            // 遇到文件访问失败 → 记录日志并继续
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // Unreadable files or folders are logged and skipped, so the archive can lack them
                // while the caller still sees success.
                SystemMigrationLogger.info("访问文件失败：" + file + "//" + exc.toString());
                // 返回 CONTINUE 继续遍历下一个文件
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // 工具方法：判断是否是排除路径
    private boolean isExcluded(String path, Set<String> excludePathSet) {
        // With an empty exclusion set, the gateway.log rule is not applied either. Otherwise, any
        // path starting with an excluded entry or ending in gateway.log is excluded.
        if (excludePathSet.isEmpty()) {
            return false;
        }
        for (String excludePath : excludePathSet) {
            if (path.startsWith(excludePath)) {
                return true;
            }
        }
        if (path.endsWith("gateway.log")) {
            return true;
        }
        return false;
    }


    /**
     * Applies the same prefix and gateway.log tests as isExcluded, but over a raw array without
     * normalization; a null or empty array returns false.
     */
    private boolean contains(String[] arr, String str) {
        if (null == arr || arr.length < 1) {
            return false;
        }
        for (String temp : arr) {
            if (str.startsWith(temp)) {
                return true;
            } else if (str.endsWith("gateway.log")) {
                return true;
            }
        }
        return false;
    }
    public void xcZipSh(HashMap<String, Boolean> result) throws IOException, InterruptedException {
        // Runs only on XC or with a migration target, and only when no flag in result is false. It
        // writes generateMigrationPackage.sh and backup.sh beside the root folder and marks the
        // export finished. The tar archive itself is made later, when the user runs the script
        // after stopping the platform.
        if ((PlatformConfigHelper.isXC() || StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)) && !result.containsValue(false)) {
            showMsg("开始生成打包脚本");
            String monitorMidPath = PlatformConfigHelper.monitorMidPath;
            String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
            String shPath = Paths.get(eMonitorRootPath).getParent().toString()+"/generateMigrationPackage.sh";
            String backupPath = Paths.get(eMonitorRootPath).getParent().toString()+"/backup.sh";
            // midName is the last segment of monitorMidPath and is added to the tar. A migration
            // target of tomcat leaves it empty, so only the root folder is packed.
            String midName = Paths.get(monitorMidPath).getFileName().toString();
            if(StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget) && StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget)){
                midName = "";
            }
            String stopScript = PlatformConfigHelper.isTomcat() ? PlatformConfigHelper.monitorMidPath + File.separator + "stop_all.sh" : PlatformConfigHelper.monitorMidPath + File.separator + "stopMonitor.sh";
            stopScript = Paths.get(stopScript).toString();
            // The generated script works from the root's parent. It kills processes whose ps line
            // mentions e-monitor-Migration.zip, taking the PID from character columns 9 to 16. It
            // exits with a message while a java process under that parent and monitorMidPath,
            // other than e10-server0, still runs. Otherwise it starts backup.sh in the background.
            List<String> list = Arrays.asList(
                    "cd "+Paths.get(eMonitorRootPath).getParent().toString(),
                    "ps -ef | grep e-monitor-Migration.zip | cut -c 9-16 | xargs kill -9 2>/dev/null",
                    "ps -ef | grep "+Paths.get(eMonitorRootPath).getParent().toString() +" | grep java | grep " + PlatformConfigHelper.monitorMidPath + " | grep -v e10-server0 | grep -q . && echo \"运维平台还未停止,请先在合适时间停止运维平台"+stopScript+"\" && exit 1",
                    "./backup.sh &",
                    "echo \"后台打包中，可以查看当前目录下migra.log日志检查进度\"");
            // SOURCE_DIR is expanded by bash inside backup.sh, where it is set to e-monitor. The
            // packed folder is therefore always e-monitor, relative to the parent, whatever the
            // root's real name.
            String tar = "tar -zcvf e-monitor-Migration.tar.gz --exclude=e-monitor/docker --exclude=e-monitor/package/xc_tools --exclude=e-monitor/package/images $SOURCE_DIR " + midName;
            // 后台打包脚本内容，输出写入日志文件
            String backUp = "#!/bin/bash\n" +
                    "\n" +
                    "BACKUP_NAME=\"e-monitor-Migration.tar.gz\"  # 压缩包名称\n" +
                    "SOURCE_DIR=\"e-monitor\"                   # 要打包的目录\n" +
                    "LOG_FILE=\"migra.log\"                     # 日志文件\n" +
                    "\n" +
                    "echo \"========================================\" > $LOG_FILE\n" +
                    "echo \"打包开始时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                    "echo \"打包命令："+ tar +"\" >> $LOG_FILE\n" +
                    "echo \"========================================\" >> $LOG_FILE\n" +
                    "echo \"\" >> $LOG_FILE\n" +
                    "\n" +
                    tar +" >> $LOG_FILE 2>&1\n" +
                    "if [ $? -eq 0 ]; then\n" +
                    "    echo \"\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "    echo \"打包结束时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                    "    echo \"✅ 打包成功！\" >> $LOG_FILE\n" +
                    "    echo \"压缩包路径：$(pwd)/$BACKUP_NAME\" >> $LOG_FILE\n" +
                    "    echo \"压缩包大小：$(du -sh $BACKUP_NAME 2>/dev/null || echo '获取大小失败')\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "else\n" +
                    "    echo \"\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "    echo \"打包结束时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                    "    echo \"❌ 打包失败！请查看上面日志输出排查问题\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "    exit 1\n" +
                    "fi\n";

            // Both scripts are rewritten on each run, and chmod 755 makes them executable before
            // the final message asks the user to run generateMigrationPackage.sh.
            XcUtils.writeContent2File(shPath,list);
            XcUtils.writeContent2File(backupPath,backUp);
            XcShellUtils.doLinuxShellLocal("chmod -R 755 "+shPath + " "+backupPath);
            MigrationWsUtil.setProcess(100);
            Thread.sleep(2000);
            showMsg("生成打包脚本结束,导出已完成，请在合适时间停止运维平台后执行打包脚本"+shPath,2);
        }
    }
    public static boolean hasSkipNacosFlag() {
        // Any non-empty value of skipNacosFlag counts, so skipNacosFlag=false also skips the Nacos
        // backup. A missing file, a blank value or a read error leaves the backup on.
        File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
        if (manualEnvFile.exists()) {
            try {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                String skipNacosFlag = properties.getProperty("skipNacosFlag");
                if (null == skipNacosFlag || skipNacosFlag.length() <= 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                SystemMigrationLogger.info("读取manualEnv.properties中skipNacosFlag标志异常:" + e.toString());
                return false;
            }
        }

        return false;
    }
    /**
     * 删除manualEnv.properties中的aroundFlag配置
     */
    public void removeAroundFlagIfExists() {
        // Properties.store rewrites the whole file, so comments and key order are lost and a
        // timestamp comment line is added. Nothing is written when aroundFlag is absent, and any
        // error is only logged.
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return;
            }
            
            Properties properties = PropUtil.getProperties(manualEnvFile);
            if (properties.containsKey("aroundFlag")) {
                properties.remove("aroundFlag");
                try (FileOutputStream fos = new FileOutputStream(manualEnvFile)) {
                    properties.store(fos, null);
                }
                SystemMigrationLogger.info("已删除manualEnv.properties中的aroundFlag配置");
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("处理manualEnv.properties中aroundFlag标志异常:" + e.toString());
        }
    }
}
