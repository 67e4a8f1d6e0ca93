/*
 * Runs a whole-system migration. It packs the source environment, rebuilds a plan of which service
 * goes on which target machine, checks the environment before the migration page may open, and
 * switches the database address in service configs. The packing steps share static state:
 * packMigrationZipStart sets migrationMap, pack_Step and packFlag, and clearPackMemoryData resets
 * them. For the plan, insertDistributionData fills serverMessageMap and distributeEntities,
 * bind_machine then calls changeDistribution and distinctData, and getAvaiablePort hands out ports
 * and records each one in usedPortSet. The database switch runs replaceDBMsgByCurl, which backs
 * up, rewrites and pushes the configs, then updates the monitor tables.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.DBUtilUpgrade;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

/*
 * 实现全系统迁移业务逻辑的类
 *
 * */
public class MigrationService {

    /**
     * Holds "targetPage", set by packMigrationZipStart, and "taskId", set by createInstallTaskId.
     * checkExistMigrationTask and restorePackPrcocess read targetPage. clearPackMemoryData sets
     * the map to null, and createInstallTaskId replaces it with a new map, so either call drops
     * the other key.
     */
    public static Map<String, String> migrationMap = null;

    /**
     * Only clearPackMemoryData in this class writes this, setting it back to 0. A nonzero value
     * tells checkExistMigrationTask and checkPackStatus that packing is in progress in this
     * process.
     */
    public static int pack_Step = 0;
    public static int migration_Step = 0;
    //判断打包流程是否在执行中
    private static volatile boolean packFlag = false;

    public static final int freeMemLimit = 2048;

    // 返回完成响应
    protected JsonResponse finished(boolean status) {
        // Success gives code 0 and failure gives code -2. The data is null in both cases, so a
        // caller learns only the outcome.
        JsonResponse jsonResp = new JsonResponse();
        if (status) {
            jsonResp.setCode(0);
        } else {
            jsonResp.setCode(-2);
        }
        jsonResp.setData(null);
        jsonResp.setSuccess(status);
        return jsonResp;
    }

    //返回失败响应
    protected JsonResponse failedMigration(Object data) {
        // Always an unsuccessful response with code -2. The data is whatever the caller passes,
        // usually a message string shown to the user.
        JsonResponse jsonResp = new JsonResponse();
        jsonResp.setSuccess(false);
        jsonResp.setData(data);
        jsonResp.setCode(-2);
        return jsonResp;
    }

    /**
     * Expects a request body holding "serverList" (maps with count, split and serverName),
     * "machineIds" and "taskId". The method expands the server list into entries, checks total
     * memory, spreads the entries over the chosen machines in turn, and records each placement in
     * distributeEntities through changeDistribution. It returns a failedMigration or failedFS
     * result when no machine is chosen or memory is short.
     */
    public Object bind_machine(Map<String, Object> requesBody) {
        List<Map> serverList = (List<Map>) requesBody.get("serverList");
        List<String> machineList = (List<String>) requesBody.get("machineIds");
        if (machineList == null || machineList.size() == 0) {
            return failedMigration("请选择服务器");
        }
        Integer totalServers = 0;
        String taskId = (String) requesBody.get("taskId");
        List<String> serverNameList = new ArrayList<>();
        for (Map map : serverList) {
            // count is cast to Integer and added to a running total. An entry without "count"
            // would throw when unboxed.
            Integer count = (Integer) map.get("count");
            totalServers += count;
            Integer split = (Integer) map.get("split");
            String serverName = (String) map.get("serverName");
            //like,ro173-xxx$DB-mq-server
            if (serverName.contains("$")) {
                // split keeps element [1] only, so everything before the first '$' is dropped, and
                // so is anything after a second '$'.
                serverName = serverName.split("\\$")[1];
            }
            // Deletes this task's existing micro-server rows for the name first, so that binding
            // again starts from a clean slate for that server.
            MicroServerManager.getInstance().deleteByServerNameAndTid(taskId, serverName);
            //拆分出来的
            if (split != null && split == 0) {
                String[] serverNames = new String[count];
                for (int i = 0; i < count; i++) {
                    serverNames[i] = serverName;
                }
                serverNameList.add(String.join(",", serverNames));
            } else {
                for (int i = 0; i < count; i++) {
                    serverNameList.add(serverName);
                }
            }
        }

        long machineFreeMem = LinuxOP.getMachineFreeMem(machineList, taskId);
        // This is the fallback if getServerNeedMem throws: 1024 per entry, so a joined "a,a,a"
        // counts as one entry.
        long serverNeedMem = 1024 * serverNameList.size();
        try {
            serverNeedMem = LinuxOP.getServerNeedMem(serverNameList, taskId);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info( "获取服务所需总内存异常:"+e.toString());
        }
        // Keeps 1024 per chosen machine in reserve. The check is skipped when the checkMem
        // property is "0".
        long reserveFreeMem = 1024L * machineList.size();
        String checkMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkMem");
        // Example: two machines with 10240 free, need 8192, reserve 2048. 10240 - 8192 = 2048 is
        // not below 2048, so the check passes. The message divides by 1024 with integer division
        // and shows the result as G.
        if (machineFreeMem - serverNeedMem < reserveFreeMem && !"0".equals(checkMem)) {
            //内存不足
            return failedFS(String.format("内存不足,总共所需内存为%sG,所选服务器总共可用内存为%sG,请重新选择服务器",
                    (serverNeedMem + reserveFreeMem) / 1024, machineFreeMem / 1024));
        }
        List<ServerMachine> serverMachineList = new ArrayList<>();
        // Machines are used in turn. machineIndex grows once per entry, not once per name, so
        // every name inside one joined entry shares one machine. Example: entries ["a,a","b","c"]
        // on [m1,m2] give a,a→m1, b→m2, c→m1.
        int machineIndex = 0;
        for (int i = 0; i < serverNameList.size(); i++) {
            String serverName = serverNameList.get(i);
            String[] split = serverName.split(",");
            for (int j = 0; j < split.length; j++) {
                //t_oa_doc-server
                String name = split[j];
                ServerMachine serverMachine = new ServerMachine();
                serverMachine.setServerName(name);
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setTaskId(taskId);
                String machineId = "";
                machineId = machineList.get(machineIndex % machineList.size());
                serverMachine.setMachineId(machineId);
                serverMachine.setId(UUID.randomUUID().toString().replace("-", ""));
                // The product name comes from the micro-server record when it has one. Otherwise
                // the server name itself is used.
                Map<String, Object> resultMap = MicroServerManager.getInstance().queryMicroByName(serverMachine.getServerName());
                String product_name = serverMachine.getServerName();
                if (null != resultMap && null != resultMap.get("product_name")) {
                    product_name = (String) resultMap.get("product_name");
                }
                serverMachine.setProductName(product_name);
                serverMachineList.add(serverMachine);
            }
            machineIndex++;
        }
        if(serverMachineList.size() >0){
            // usedPortSet is emptied before the placements are made, so ports are handed out again
            // from the packed lastPort values for this bind. distinctData then drops repeated
            // ip+name pairs.
            usedPortSet  = new HashSet<>();
            for(ServerMachine machine:serverMachineList){
                changeDistribution(machine);
            }
            distinctData();
        }
        return finished(true);
    }

    /*
    * 返回值   true：内存充足  false：内存不足
    * */
    public static Boolean memCheck(String serverName, String machineId, String taskId) {
        // Any non-blank needTotalMem property skips the check and returns true.
        String totalMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needTotalMem");
        if (!StringUtils.isBlank(totalMem)) {
            return true;
        }
        Boolean memCheckPass = null;
        int unitMem = 2048;
        try {
            Map<String, Object> map = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
            long initXmx = 1024;
            if (null != map && map.size() > 0) {
                if (null != map.get("init_xmx")) {
                    initXmx = (Long) map.get("init_xmx");
                }
            }
            long usedMem = LinuxOP.getUsedMem(machineId, taskId);
            long machineFreeMem = LinuxOP.getFreeMemByMachineId(machineId);
            // Passes when free - init_xmx - used > 2048. Example: free 8192, xmx 1024, used 4096
            // gives 3072 > 2048, so true. If the lookup throws, the exception is logged and the
            // method returns null instead of a Boolean.
            memCheckPass = machineFreeMem - initXmx - usedMem > unitMem;
        } catch (Exception e) {
            SystemMigrationLogger.info( "Unexpected error occur at memCheck of CheckUtil, cause: ");
        }
        return memCheckPass;
    }


    /**
     * 判断安装任务是否为新增、拆分或融合类型
     *
     * @param taskId 任务id
     */
    public boolean isAdd(String taskId) {
        // A task that cannot be found counts as not add/split/fusion, so the result is false.
        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        if (ObjectUtils.isEmpty(serverInstallTask)) {
            return false;
        }
        return DeployEnum.ADD.getType().equals(serverInstallTask.getInstallType())
                || DeployEnum.SPLIT.getType().equals(serverInstallTask.getInstallType())
                || DeployEnum.FUSION.getType().equals(serverInstallTask.getInstallType());
    }


    /**
     * Builds a distribution entity from a ServerMachine plus the packed data in serverMessageMap,
     * which insertDistributionData must have filled first. Each call asks getAvaiablePort for a
     * port based on lastPort, so each call also takes a port into usedPortSet.
     */
    public void changeDistribution(ServerMachine machine) {
        String serverName = machine.getServerName();
        MigrationDistributeEntity entity = new MigrationDistributeEntity();
        entity.setTaskId(machine.getTaskId());
        entity.setServerName(serverName);
        if (null!=serverMessageMap && serverMessageMap.containsKey(serverName)) {
            entity.setModuleName(serverMessageMap.get(serverName).getModuleName());
            entity.setSourceFileName(serverMessageMap.get(serverName).getSourceFileName());
            String port = getAvaiablePort(serverMessageMap.get(serverName).getLastPort());
            entity.setPort(port);
        }
        entity.setMachineId(machine.getMachineId());
        //运维平台主节点
        if(machine.getMachineId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
            entity.setIsMasterNode("1");
        }else {
            entity.setIsMasterNode("0");
        }
        // The machine must exist in MachineInfoManager, because its info is dereferenced directly
        // to read the ip.
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
        entity.setIp(ip);
        entity.setId(UUID.randomUUID().toString());
        entity.setInstallPath(machine.getInstallPath());
        entity.setCreateTime(TimeUtil.getCurrentTimeString());
        entity.setDeleted("0");
        // Copies the rest of the packed fields: last ip, last port, xmx, last xmx and last install
        // path.
        if(serverMessageMap.containsKey(serverName)){
            entity.setLastIp(serverMessageMap.get(serverName).getLastIp());
            entity.setLastPort(serverMessageMap.get(serverName).getLastPort());
            entity.setXmx(serverMessageMap.get(serverName).getXmx());
            entity.setLastXmx(serverMessageMap.get(serverName).getLastXmx());
            entity.setLastInstallPath(serverMessageMap.get(serverName).getLastInstallPath());
            entity.setSourceFileName(serverMessageMap.get(serverName).getSourceFileName());
        }
        addDistributionDataByServerPort(entity);
    }

    /**
     * Removes the entries with the same server name that have no machine yet, meaning a null or
     * empty machineId or one containing "null". These are the placeholders left by
     * insertDistributionData. The new entity is then appended. Entries already bound to a machine
     * stay, so a server bound to two machines keeps both.
     */
    public void addDistributionDataByServerPort(MigrationDistributeEntity entity) {
        List<MigrationDistributeEntity> entities = new ArrayList<>();
        if(null == distributeEntities || distributeEntities.size() <=0){

        }else{
            for(MigrationDistributeEntity distributeEntity:distributeEntities){
                if(distributeEntity.getServerName().equals(entity.getServerName())){
                    SystemMigrationLogger.info( distributeEntity.getServerName()+"//"+distributeEntity.getMachineName());
                    if(null == distributeEntity.getMachineId() || distributeEntity.getMachineId().length() <1 ||distributeEntity.getMachineId().contains("null")){
                        entities.add(distributeEntity);
                    }
                }
            }
        }
        // Removal happens after the scan because removing while the for-each loop runs would throw
        // ConcurrentModificationException.
        for(MigrationDistributeEntity obj:entities){
            SystemMigrationLogger.info( obj.toString());
            distributeEntities.remove(obj);
        }
        distributeEntities.add(entity);
    }

    public void distinctData(){
        Set<String> ipServerName = new HashSet<>();
        List<MigrationDistributeEntity> entities = new ArrayList<>();
        if(null == distributeEntities || distributeEntities.size() <=0){

        }else{
            for(MigrationDistributeEntity distributeEntity:distributeEntities){
                String ip = distributeEntity.getIp();
                String serverName = distributeEntity.getServerName();
                if(serverName.contains("$")){
                    serverName = serverName.split("\\$")[1];
                }
                String key = ip+serverName;
                // The empty-set branch only skips the contains test on the first pass; that test
                // would find nothing on an empty set anyway.
                if(null == ipServerName || ipServerName.size() <=0 ){

                }else{
                    if(ipServerName.contains(key)){
                        entities.add(distributeEntity);
                    }
                }
                ipServerName.add(key);
            }
        }
        // Removal is again deferred until the scan ends, for the same iteration reason as in
        // addDistributionDataByServerPort.
        for(MigrationDistributeEntity obj:entities){
            SystemMigrationLogger.info( obj.toString());
            distributeEntities.remove(obj);
        }
    }
    /**
     * 对serverList按所需内存从大到小排序
     *
     * @param serverList
     */
    private void sortServerList(List<String> serverList, String taskId) {
        // Sorts in place, largest memory need first. Each comma-joined entry is split into names
        // as in bind_machine, and getServerNeedMem is called for both sides on every comparison,
        // so nothing is cached.
        if (serverList == null || serverList.size() == 0) {
            return;
        }
        Collections.sort(serverList, (o1, o2) -> {
            long needMem1 = LinuxOP.getServerNeedMem(Arrays.asList(o1.split(",")), taskId);
            long needMem2 = LinuxOP.getServerNeedMem(Arrays.asList(o2.split(",")), taskId);
            if (needMem1 > needMem2) {
                return -1;
            } else if (needMem1 == needMem2) {
                return 0;
            } else {
                return 1;
            }
        });
    }

    public boolean checkExistMigrationTask(){
        // A restorable pack exists only when pack_Step is nonzero and a targetPage is stored.
        if(pack_Step !=0 && null != migrationMap && null != migrationMap.get("targetPage"))
            return true;
        else
            return false;
    }
    public void restorePackPrcocess(){
        // Resumes with restoreFlag true, reusing the page that the interrupted run stored in
        // migrationMap.
        if(null !=migrationMap && migrationMap.containsKey("targetPage")){
            String targetPage = migrationMap.get("targetPage");
            packMigrationZipStart(targetPage,true);
        }
    }

    /**
     * synchronized, so concurrent pack requests run one after another. Every branch returns
     * failedFS, so the status is 0 whatever happens, and the "message" field carries the result.
     * In a fresh run the guards apply in order: checkPackStatus 1 (running) is rejected, 2
     * (completed) returns the zip path, then packFlag rejects a second request.
     */
    public synchronized JSONObject packMigrationZipStart(String targetPage,boolean restoreFlag) {

        // Set before any guard, so it is also set on the rejection paths. Nothing in this class
        // sets it back.
        MigrationWsUtil.isPackageing = true;
        MigrationWsUtil wsUtil = new MigrationWsUtil(targetPage);//给前端传输同步进度信息
        // The restore path skips the status checks and packFlag entirely.
        if(restoreFlag){
            //接回上次进度
            JSONObject object = new JSONObject();
            try {
                ZipFolderService zipFolderService = new ZipFolderService(wsUtil);
                //使用ws给前端传输打包情况
                wsUtil.sendWsMessage("开始接回上次进度消息",0);
                // If this throws, the exception is only printed and the returned object has no
                // message.
                zipFolderService.startAllSystemServiceByIp(restoreFlag);
                object.put("message","开始接回上次进度消息");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block runs on success and on failure, so the in-memory pack state is
                // always idle afterwards. Later runs therefore depend on pack_status.properties on
                // disk.
                clearPackMemoryData();
            }
            return failedFS(object);
        }else{
            //新的打包任务开始
            int packStatus = checkPackStatus();
            if (packStatus == 1) {
                // 正在打包中，拦截
                JSONObject object = new JSONObject();
                object.put("message", "检测到打包任务正在进行中，请勿重复操作");
                wsUtil.sendWsMessage("检测到打包任务正在进行中",1);
                return failedFS(object);
            }
            if (packStatus == 2) {
                // 已完成打包，返回压缩包路径和提示
                JSONObject object = new JSONObject();
                String zipPath = getCompletedZipPath();
                String msg = "全系统迁移第一步打包完成,打包后的文件:" + zipPath;
                object.put("message", msg);
                wsUtil.sendWsMessage(msg,2);
                return failedFS(object);
            }
            // Guards within this process even when the status file allows a new pack.
            if (packFlag) {
                //已处理一次打包请求，不允许重复处理
                JSONObject object = new JSONObject();
                object.put("message", "已有迁移任务正在推送消息");
                wsUtil.sendWsMessage("已有迁移任务正在推送消息",1);
                return failedFS(object);
            }
            if(migrationMap == null){
                migrationMap = new HashMap<>();
            }
            // Stored so that restorePackPrcocess can resume on the same page.
            migrationMap.put("targetPage", targetPage);
            JSONObject object = new JSONObject();
            try {
                // Set just before packing starts and cleared by clearPackMemoryData in the finally
                // block.
                packFlag = true;
                ZipFolderService zipFolderService = new ZipFolderService(wsUtil);
                //使用ws给前端传输打包情况
                zipFolderService.startAllSystemServiceByIp(restoreFlag);
            } catch (Exception e) {
                object.put("message", e.toString());
            } finally {
                clearPackMemoryData();
            }
            return failedFS(object);
        }
    }

    /**
     * After this, checkExistMigrationTask returns false, and any taskId stored by
     * createInstallTaskId is gone too, because the whole migrationMap is set to null.
     */
    public static void clearPackMemoryData(){
        pack_Step = 0;
        packFlag = false;
        migrationMap=null;
        //删除相关数据
        ZipFolderService.latch = null;
        MonitorCheckService.closeMutEvent("migration_createTaskId.json");
        //重置已压缩的服务
        ZipFolderService.addAlreadyPackServer("0000");
    }

    /**
     * 检测打包任务状态
     * @return 0=未打包或可重新打包, 1=正在打包中, 2=已完成打包, 3=打包失败
     */
    public static int checkPackStatus() {
        // Reads status, completeTime and zipFileName from pack_status.properties in MIGRATION_DIR.
        // No file, or any read error, gives 0. Example: status=completed, finished 25 hours ago,
        // gives 0. The same within 24 hours, with the zip present, gives 2.
        File statusFile = new File(ZipFolderService.MIGRATION_DIR, "pack_status.properties");
        if (!statusFile.exists()) {
            return 0;
        }
        try (FileInputStream fis = new FileInputStream(statusFile)) {
            Properties props = new Properties();
            props.load(fis);
            String status = props.getProperty("status", "");
            String completeTimeStr = props.getProperty("completeTime", "");
            String zipFileName = props.getProperty("zipFileName", "");

            if ("running".equals(status)) {
                // 检查是否是内存中无打包进程的历史残留状态
                if (pack_Step == 0 && !packFlag) {
                    SystemMigrationLogger.info("标记文件为running但内存无打包进程，视为历史残留，允许重新打包");
                    return 0; // 历史残留状态，允许重新打包
                }
                return 1;
            } else if ("completed".equals(status) || "failed".equals(status)) {
                long now = System.currentTimeMillis();
                long completeTime = 0;
                if (completeTimeStr.length() > 0) {
                    try {
                        // If completeTime is empty or does not parse, it stays 0. The 24-hour rule
                        // is then skipped, and the result depends only on the status and the zip.
                        completeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(completeTimeStr).getTime();
                    } catch (Exception ex) {
                        // parse failed, treat as 0
                    }
                }
                // 24小时 = 86400000ms
                if (completeTime > 0 && (now - completeTime) > 86400000L) {
                    return 0; // 已超过24小时，允许重新打包
                }
                // 已完成打包，检查zip文件是否存在
                if ("completed".equals(status) && zipFileName.length() > 0) {
                    // The zip is looked up in the parent directory of emonitorRootPath, the same
                    // place getCompletedZipPath builds.
                    File zipFile = new File(new File(EnvCheck.emonitorRootPath).getParent(), zipFileName);
                    if (zipFile.exists()) {
                        return 2;
                    }
                    // zip文件不存在，当作未打包
                    return 0;
                }
                // Reached for "failed", giving 3, or for "completed" with an empty zipFileName,
                // giving 2.
                return "completed".equals(status) ? 2 : 3;
            }
            return 0;
        } catch (Exception e) {
            SystemMigrationLogger.info("检测打包状态异常:" + e.toString());
            return 0;
        }
    }

    /**
     * 获取已完成的打包文件绝对路径
     */
    public static String getCompletedZipPath() {
        // Returns "" when the status file or zipFileName is missing, or when reading fails.
        // Otherwise it returns the absolute path next to the emonitor root.
        File statusFile = new File(ZipFolderService.MIGRATION_DIR, "pack_status.properties");
        if (!statusFile.exists()) {
            return "";
        }
        try (FileInputStream fis = new FileInputStream(statusFile)) {
            Properties props = new Properties();
            props.load(fis);
            String zipFileName = props.getProperty("zipFileName", "");
            if (zipFileName.length() > 0) {
                // 从emonitor父目录拼接绝对路径
                File emonitorDir = new File(EnvCheck.emonitorRootPath);
                File parentDir = emonitorDir.getParentFile();
                File zipFile = new File(parentDir, zipFileName);
                return zipFile.getAbsolutePath();
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("获取已完成打包文件路径异常:" + e.toString());
        }
        return "";
    }



    /**
     * Looked up once when the class is initialized. Every SQL method in this class, static or not,
     * shares it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Returns true only when server_machine (enabled and not deleted) and server_info (enabled)
     * are both empty and server_info_migration has enabled rows. In every other case, including
     * any exception, it returns false.
     */
    public Object checkMigrationData() {
        //验证方式
        //1.检测machine表是否存在数据
        //2.检测server表是否存在数据
        //3.都没有数据时，检测是否存在迁移记录

        try {
            String check_serverMachine_data = " select count(1) as totalNumber from server_machine where enable =1 and deleted !=1 ";
            String check_server_info_data = "select count(1) as totalNumber from server_info where enable = 1  ";
            String check_migration_info = " select count(1) as totalNumber from server_info_migration where enable =1";
            List<Map<String, Object>> machineInfoList = jdbcTemplate.queryForList(check_serverMachine_data);
            List<Map<String, Object>> serverInfoList = jdbcTemplate.queryForList(check_server_info_data);
            if (null != machineInfoList && null != serverInfoList) {
                // The counts are read through toString and parseInt, so whichever numeric type the
                // driver returns for count(1) is handled.
                int machineNumber = Integer.parseInt(machineInfoList.get(0).get("totalNumber").toString());
                int infoNumber = Integer.parseInt(serverInfoList.get(0).get("totalNumber").toString());
                if (0 == machineNumber && 0 == infoNumber) {
                    //再检测迁移记录
                    List<Map<String, Object>> migrationInfoList = jdbcTemplate.queryForList(check_migration_info);
                    int migrationNumber = Integer.parseInt(migrationInfoList.get(0).get("totalNumber").toString());
                    if (migrationNumber > 0) {
                        return HttpResponse.createInstance(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移前检查环境信息报错:" + e.toString());
        }

        return HttpResponse.createInstance(false);
    }

    /**
     * Holds the failure message from the last checkAroundMsg run and is reset to "" when a run
     * passes. The configured bypass leaves it untouched.
     */
    public static String checkAroundRest = "";

    /*
    * 检查周边服务卸载和磁盘容量
    * */
    public static boolean checkAroundMsg(Map<String, Object> requestBody) {
        // When the config says to continue after around-service failures, the method returns true
        // before any machine is checked.
        if (EnvCheck.continueWhenAroundFaildFlag()) {
            //配置文件中配置了安装周边失败继续往下走的逻辑,不再进行周边安装检测逻辑
            SystemMigrationLogger.info("配置文件中配置了安装周边失败继续往下走的逻辑,不再进行周边安装检测逻辑");
            return true;
        }
        List<Map<String, Object>> aroundServerList = (List<Map<String, Object>>) requestBody.get("aroundServerList");
        // For each around server and each comma-separated target machine, it first checks that the
        // old install is cleared, then checks disk space on the install path. The first message
        // other than "success" is stored and ends the check with false.
        for (Map<String, Object> map : aroundServerList) {
            String installPath = (String) map.get("installPath");
            String targetMachineId = (String) map.get("targetMachineId");
            String[] machineIds = targetMachineId.split(",");
            if (machineIds.length > 0) {
                for (String machineId : machineIds) {
                    // An empty install path falls back to /opt/weaver, and the default stays for
                    // the rest of that entry's machines.
                    if (null == installPath || installPath.length() < 1)
                        installPath = "/opt/weaver";
                    String checkInstall = EnvCheck.checkAroudClear(installPath, machineId);
                    if (!checkInstall.equals("success")) {
                        checkAroundRest = checkInstall;
                        return false;
                    }
                    checkInstall = EnvCheck.checkInstallPathDiskSpace(installPath, machineId);
                    if (!checkInstall.equals("success")) {
                        checkAroundRest = checkInstall;
                        return false;
                    }
                }
            }
        }
        SystemMigrationLogger.info( "周边检测磁盘和卸载数据完成");
        checkAroundRest = "";
        return true;
    }

    /*
    * 获取新的taskId同时将原数据库表进行备份
    * */
    public Object createInstallTaskId() {
        // The task id is a dashed UUID. The new migrationMap replaces the old one, so any stored
        // targetPage is lost. On a Tomcat deployment the current install tables are backed up and
        // emptied. A backup error is logged and the id is still returned.
        Map<String, String> data = new HashMap<>();
        String taskId = UUID.randomUUID().toString();
        data.put("taskId", taskId);
        //方便更新时使用taskId
        migrationMap = new HashMap<>();
        migrationMap.put("taskId", taskId);
        try {
            //备份之前的安装数据
            if (PlatformConfigHelper.isTomcat())
                backupServerData();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info( "删除上次安装数据异常:" + e.toString());
        }
        return HttpResponse.createInstance(data);
    }

    public void backupServerData() {
        // The millisecond time is used as the table suffix, so every backup gets a new set of
        // three tables.
        String dataStr = System.currentTimeMillis() + "";
        // All three copies are created before any delete. execute throws on failure, so a failed
        // copy stops the method before its table, or any later one, is emptied.
        String backupSql = " create table server_machine_" + dataStr + " as  select * from server_machine ";
        jdbcTemplate.execute(backupSql);
        backupSql = " create table server_info_" + dataStr + " as select * from server_info   ";
        jdbcTemplate.execute(backupSql);

        backupSql = " create table around_server_" + dataStr + " as select * from around_server  ";
        jdbcTemplate.execute(backupSql);

        /**
         * 备份完后删除
         */
        backupSql = " delete from server_machine  ";
        jdbcTemplate.execute(backupSql);
        SystemMigrationLogger.info( "sql:" + backupSql);

        backupSql = " delete from server_info ";
        jdbcTemplate.execute(backupSql);
        SystemMigrationLogger.info( "sql:" + backupSql);

        backupSql = " delete from around_server  ";
        jdbcTemplate.execute(backupSql);
        SystemMigrationLogger.info( "sql:" + backupSql);

    }

    /**
     * Reads the migration task id from the packed server-message table, used by
     * checkHasMigrationPack.
     */
    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    //检测接下来是否允许进入迁移页面
    public void checkHasMigrationPack() {
        if(SystemUtils.IS_OS_WINDOWS){
            SystemMigrationLogger.info( "Windows环境迁移请联系张工，运维平台目前只支持linux环境");
            throw new BaseException("500", "Windows环境迁移请联系张工，运维平台目前只支持linux环境");
        }
        String checkNacosConnectionDb = checkNacosConnectionDb();
        // "suuccess" must match checkNacosConnectionDb's return value exactly; if one changes, the
        // other must change with it.
        if(!checkNacosConnectionDb.equals("suuccess")){
            SystemMigrationLogger.info(checkNacosConnectionDb);
            throw new BaseException("500", checkNacosConnectionDb);
        }
        // On Tomcat, a running migration install flagged in StartMigrationService blocks entry.
        if (PlatformConfigHelper.isTomcat() && StartMigrationService.migrationInstallArund) {
            throw new BaseException("500", "已有正在进行的迁移任务，如需查看进度，可看日志e-monitor/app/log/ws/migration-日期.log");
        }
        // The uuid names the package's subfolder under MIGRATION_DIR, where the marker files
        // (uuidFileWindowsToLinux.txt, startFlag.txt) and nacosData live.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
        // When the Windows-to-Linux marker exists, a shorter chain runs: robot status,
        // WindowsParseLinuxTomcat.zip, task id and table data. The startFlag, tool and timezone
        // checks are not run.
        if(new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()){
            //windows迁移到linux环境，检测核心文件缺失情况

            //检测代理节点是否可以连通
            if(!EnvCheck.checkRobotStatus()){
                SystemMigrationLogger.info( "迁移检查代理节点联通性不通过");
                throw new BaseException("500", "迁移检查代理节点联通性不通过,禁止迁移");
            }
            //匹配核心工具包
            String windowsParseLinuxTomcatFile = ZipFolderService.MIGRATION_DIR + File.separator +"WindowsParseLinuxTomcat.zip";
            if(!new File(windowsParseLinuxTomcatFile).exists() || !new File(windowsParseLinuxTomcatFile).isFile()){
                SystemMigrationLogger.info( "缺少windows迁移Linux核心文件WindowsParseLinuxTomcat.zip，请排查你的升级步骤");
                throw new BaseException("500", "缺少windows迁移Linux核心文件WindowsParseLinuxTomcat.zip，请排查你的升级步骤");
            }
            String taskId = migrationServerMpper.getTaskId();
            if (null == taskId || taskId.length() < 1) {
                SystemMigrationLogger.info( "无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                throw new BaseException("500", "未检测到迁移打包记录,不可进入全系统迁移页面");
            }
            boolean checkMigrationTable = EnvCheck.checkMigrationTableData();
            if (!checkMigrationTable) {
                SystemMigrationLogger.info( "检测到around_server_migration表无数据，禁止迁移");
                throw new BaseException("500", "检测到around_server_migration表无数据，禁止迁移");
            }
        }else {
            // Normal chain, in order: packed task id, around_server_migration data, startFlag.txt
            // (Tomcat only), robot status, migration tools (Tomcat only), then MySQL timezone.
            String taskId = migrationServerMpper.getTaskId();
            if (null == taskId || taskId.length() < 1) {
                SystemMigrationLogger.info( "无法获取迁移信息,请检查MIGRATION_SERVER_MESSAGE表delete字段");
                throw new BaseException("500", "未检测到迁移打包记录,不可进入全系统迁移页面");
            }
            boolean checkMigrationTable = EnvCheck.checkMigrationTableData();
            if (!checkMigrationTable) {
                SystemMigrationLogger.info( "检测到around_server_migration表无数据，禁止迁移");
                throw new BaseException("500", "检测到around_server_migration表无数据，禁止迁移");
            }
            if (PlatformConfigHelper.isTomcat()) {
                String startFlagPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "startFlag.txt";
                if (!new File(startFlagPath).exists() || !new File(startFlagPath).isFile()) {
                    SystemMigrationLogger.info( "startFlag.txt文件不存在，不允许进入迁移页面");
                    throw new BaseException("500", "检测到未按迁移手册步骤操作，请按手册里的步骤操作，提示：startFlag.txt文件创建步骤");
                }
            }
            if (!EnvCheck.checkRobotStatus()) {
                SystemMigrationLogger.info( "迁移检查代理节点联通性不通过");
                throw new BaseException("500", "迁移检查代理节点联通性不通过,禁止迁移");
            }
            if (PlatformConfigHelper.isTomcat()) {
                //匹配核心工具包
                String message = EnvCheck.checkMigrationTools(migration_uuid);
                if (!"success".equals(message)) {
                    SystemMigrationLogger.info( message);
                    throw new BaseException("500", message);
                }
            }
            try {
                // A non-empty list of timezone problems blocks migration. BaseException is
                // rethrown, so only other exceptions are swallowed, and those let entry go ahead.
                List<String> strings = ScanForSystemIssues.detectServerTimezone(null, "mysql", ScanForSystemIssues.TimezoneDetectionOptions.create(true));
                if (!(ObjectUtils.isEmpty(strings))) {
                    SystemMigrationLogger.info( String.join(",", strings) + "时区异常，不允许迁移");
                    throw new BaseException("500", String.join(",", strings) + "时区异常，不允许迁移");
                } else {
                    SystemMigrationLogger.info( "时区检测通过，允许迁移" + String.join(",", strings));
                }
            } catch (BaseException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String checkNacosConnectionDb(){
        // Returns "suuccess" when the check is switched off, in a standalone environment, or when
        // the package holds nacosData/weaver.properties. Otherwise it returns a message that
        // checkHasMigrationPack throws.
        if(EnvCheck.dontCheckNacosDB() || NacosService.isStandAlone())//配置了不检测或单体环境，不需要检测
            return "suuccess";
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        if(null == migration_uuid || migration_uuid.length() <1){
            SystemMigrationLogger.info( "未检测到迁移打包记录,禁止继续迁移");
            return "未检测到迁移打包记录,禁止继续迁移";
        }
        String weaverProp = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData"+File.separator+"weaver.properties";
        File weaverFile = new File(weaverProp);
        if(weaverFile.exists() && weaverFile.isFile()){
            return "suuccess";
        }else {
            SystemMigrationLogger.info( "未检测到weaver.properties文件,禁止继续迁移");
            return "未检测到weaver.properties文件,禁止继续迁移";
        }
    }

    /**
     * 获取周边服务id和名称
     */
    public Object aroundServerQuery(String taskId) {
        // Wraps the around-service list for the task from InstallAroundService in an HttpResponse.
        return HttpResponse.createInstance(new InstallAroundService().getAroundServiceList(taskId));
    }

    /**
     * Shared by every request. volatile only makes a replaced list visible to other threads; the
     * ArrayList itself is changed in place by several methods. It holds both unbound placeholders
     * from insertDistributionData and bound entries from changeDistribution.
     */
    public static volatile List<MigrationDistributeEntity> distributeEntities = new ArrayList<>();
    /**
     * Both variants leave out e10-front and weaver-serverless and keep rows with deleted=0. The H2
     * variant also groups by m.module. The other columns in each serverName group are whatever the
     * database returns.
     */
    public static String query_migration_dataSql = " select distinct msm.serverName, msm.sourceFileName,msm.lastIp,msm.lastPort,msm.xmx,msm.lastInstallPath,msm.lastMachineId, m.module from migration_server_message msm     left join micro_server m on msm.serverName = m.server_name where msm.serverName !='e10-front' and msm.serverName !='weaver-serverless'  and msm.deleted =0  group by msm.serverName ";
    public static String query_migration_dataSql_h2 = " select distinct msm.serverName, msm.sourceFileName,msm.lastIp,msm.lastPort,msm.xmx,msm.lastInstallPath,msm.lastMachineId, m.module from migration_server_message msm     left join micro_server m on msm.serverName = m.server_name where msm.serverName !='e10-front' and msm.serverName !='weaver-serverless'  and msm.deleted =0  group by msm.serverName,m.module ";

    /**
     * Packed data keyed by server name with any '$' prefix stripped. A later row with the same
     * name overwrites the earlier one.
     */
    public static Map<String, MigrationDistributeEntity> serverMessageMap = new HashMap<>();

    /**
     * Resets only the distribution structures; the pack state is left alone.
     */
    public static void clearMemoryData(){
        serverMessageMap = new HashMap<>();
        distributeEntities = new ArrayList<>();
        usedPortSet = new HashSet<>();
    }
    //从已打包的数据库中插入安装服务的信息
    public void insertDistributionData(String taskId) {
        List<Map<String, Object>> mapList = null;
        try {
            if (PlatformDBHelper.getDbType() == PlatformDBType.H2) {
                mapList = jdbcTemplate.queryForList(query_migration_dataSql_h2);
            } else {
                mapList = jdbcTemplate.queryForList(query_migration_dataSql);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("500", "未检测到迁移打包记录,禁止继续迁移");
        }
        if (null == mapList || mapList.size() < 1) {
            throw new BaseException("500", "未检测到迁移打包记录,禁止继续迁移");
        }
        // Only the first element's taskId is compared. A list left from another task is appended
        // to, not cleared.
        if (distributeEntities.size() > 0 && distributeEntities.get(0).getTaskId().equals(taskId)) {
            SystemMigrationLogger.info("该taskId数据已存入,不重复记录信息");
            return;
        }
        if (null != mapList && mapList.size() > 0) {
            MigrationDistributeEntity entity;
            for (Map<String, Object> map : mapList) {
                entity = new MigrationDistributeEntity();
                // Concatenating a SQL NULL gives the text "null". This is why other methods test
                // for contains("null") rather than for null.
                String serverName = map.get("serverName") + "";
                if (serverName.contains("$")) {
                    serverName = serverName.split("\\$")[1];
                }
                String sourceFileName = map.get("sourceFileName") + "";
                String module = map.get("module") + "";
                String lastIp = map.get("lastIp") + "";
                String lastPort = map.get("lastPort") + "";
                String lastInstallPath = map.get("lastInstallPath") + "";
                entity.setLastPort(lastPort);
                // Takes a port into usedPortSet even for weaver-im, whose port is then set back to
                // lastPort just below.
                String port = getAvaiablePort(lastPort);//端口已被占用时自动顺延
                SystemMigrationLogger.info("serverName:" + serverName + "//port:" + port);
                entity.setPort(port);
                entity.setLastIp(lastIp);
                // The last xmx defaults to "2048" when the packed value is null. The new xmx is
                // always "2048".
                entity.setLastXmx(map.get("xmx") == null ? "2048" : map.get("xmx") + "");
                entity.setXmx("2048");
                entity.setLastInstallPath(lastInstallPath);
                if(serverName.contains("weaver-im")){
                    entity.setInstallPath(lastInstallPath);
                    entity.setPort(lastPort);
                }
                entity.setTaskId(taskId);
                entity.setServerName(serverName);
                entity.setSourceFileName(sourceFileName);
                entity.setModuleName(module);
                entity.setDeleted("0");
                serverMessageMap.put(serverName, entity);
                distributeEntities.add(entity);
            }
        }
    }
    private static String checkMigrationTablePortMsg = "select lastPort,serverName from migration_server_message where deleted = 0";
    /**
     * Returns true when there are no rows or every lastPort is distinct. Example: ports 8080, 8080
     * and 9090 give a set of 2 against 3 rows, so false. It runs a query each time it is called.
     */
    public static boolean checkMigrationTablePort(){
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkMigrationTablePortMsg);
        if(null== mapList || mapList.size() <1)
            return true;
        Set<String> portSet = new HashSet<>();
        for(Map<String, Object> map:mapList){
            String port = map.get("lastPort")+"";
            portSet.add(port);
        }
        if(portSet.size() != mapList.size()){
            SystemMigrationLogger.info("打包出来的不同服务，有一样的端口，自动分配时要+1");
            return false;
        }else {
            return true;
        }
    }

    /**
     * Ports already handed out in the current distribution. bind_machine and clearMemoryData reset
     * it, and getMaxTomcatPort reads it.
     */
    public static Set<String> usedPortSet = new HashSet<>();

    /**
     * A standalone environment with distinct packed ports keeps the port and does not record it.
     * Otherwise a port not yet used is recorded and returned, and a numeric port already used is
     * raised, by 1 when standalone or by 12 for microservices, and tried again. Example: with 8080
     * taken in a microservice environment, asking for "8080" returns "8092". A non-numeric repeat
     * is returned unchanged.
     */
    public static String getAvaiablePort(String port) {
        if(NacosService.isStandAlone() && checkMigrationTablePort()) {
            SystemMigrationLogger.info("单体环境，不会存在端口冲突问题，保持源端口");
            return port;
        }
        if( null == usedPortSet || usedPortSet.size() <1){
            usedPortSet.add(port);
            return port;
        }else {
            if(usedPortSet.contains(port) && StringUtils.isNumeric(port)){
                //单体环境+1，微服务环境+12
                if(NacosService.isStandAlone()){
                    port = (Integer.parseInt(port)+1)+"";
                }else{
                    port = (Integer.parseInt(port)+12)+"";
                }
                return getAvaiablePort(port);
            }else {
                usedPortSet.add(port);
                return port;
            }
        }
    }
    /**
     * Starts at 28001. With two or more used ports, each port above the running maximum sets it to
     * that port + 11. Example: {"28013","28030"} gives 28024, then 28041. A non-numeric port ends
     * the scan through the catch, keeping the value reached so far.
     */
    public static int getMaxTomcatPort() {
        int maxPort = 28001;
        try{
            if (null == usedPortSet || usedPortSet.size() <= 1) {

            } else {
                for (String port : usedPortSet) {
                    if (Integer.parseInt(port) > maxPort) {
                        maxPort = Integer.parseInt(port) + 11;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("tomcat端口获取出现异常:必须排查："+e.toString());
        }

        SystemMigrationLogger.info("rpc端口从:" + maxPort + "开始");
        return maxPort;
    }

    /**
     * Calls insertDistributionData first, so a missing pack throws BaseException here. It then
     * lists one row per entity, named "ip$name" when an ip is known; bind_machine strips that
     * prefix again. Each row has a one-element machineList.
     */
    public Object migrationBindMachineList(String taskId) {
        insertDistributionData(taskId);
        PageInfo<Map<String, Object>> result = new PageInfo<>();
        if (distributeEntities.size() > 0) {
            List<Map<String, Object>> serverMachineList = new ArrayList<>();
            Map<String, Object> machineMap;
            for (MigrationDistributeEntity entity : distributeEntities) {
                machineMap = new LinkedHashMap<>();
                if (null != entity.getIp() && !entity.getIp().contains("null")) {
                    machineMap.put("serverName", entity.getIp() + "$" + entity.getServerName());
                } else {
                    machineMap.put("serverName", entity.getServerName());
                }
                machineMap.put("nickName", entity.getServerName());
                machineMap.put("module_name", entity.getModuleName());
                List<Map<String, Object>> maps = new ArrayList<>();
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("ip", entity.getIp());
                if(null != entity.getMachineId() && entity.getMachineId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5"))
                    dataMap.put("machineName", "运维平台主节点");
                else
                    dataMap.put("machineName", entity.getIp());

                dataMap.put("serverPort", entity.getPort());
                dataMap.put("nickName", entity.getServerName());
                dataMap.put("installPath", entity.getInstallPath());
                maps.add(dataMap);
                machineMap.put("machineList", maps);
                serverMachineList.add(machineMap);
            }
            result.setContent(serverMachineList);
        } else {
            SystemMigrationLogger.info("获取迁移服务信息失败---");
        }
        return result;
    }

    /**
     * Matches on taskId and the stored server name, which has no '$' prefix, so the caller must
     * pass the plain name.
     */
    public Object migration_bind_machine_query(String taskId, String serverName) {
        List<Map<String, Object>> mapList = new ArrayList<>();

        if (distributeEntities.size() > 0) {
            for (MigrationDistributeEntity entity : distributeEntities) {
                if (entity.getTaskId().equals(taskId) && entity.getServerName().equals(serverName)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("dbId", "");
                    map.put("id", entity.getId());
                    map.put("installPath", entity.getInstallPath());
                    map.put("ip", entity.getIp());
                    map.put("machineId", entity.getMachineId());
                    map.put("serverName", serverName);
                    map.put("serverPort", entity.getPort());
                    map.put("serverType", "E10_MICRO");
                    map.put("status", 0);
                    mapList.add(map);
                }
            }

        }
        return HttpResponse.createInstance(mapList);
    }

    public Object migration_bind_machine(Map<String, Object> requesBody) {
        return null;
    }


    /**
     * Returns true only when manualEnv.properties in the external config directory has
     * migratonDate equal to today's yyyyMMdd. The switch therefore lasts one calendar day. A
     * missing file, an empty value or any exception gives false.
     */
    public static boolean migrationFlag(){
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String migratonData = properties.getProperty("migratonDate");
            ToolUpgradeLogger.info("migratonData:"+migratonData);
            if(null==migratonData || migratonData.length() <=0)
                return false;
            String dataStr = DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMdd");
            if(!dataStr.equals(migratonData))
                return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null when every check passes, or a failedFS object with a message for the first
     * check that fails. Off Windows the order is: migration flag, JDK versions, server and machine
     * lists, robot status, disk (40.0), then db_id with one automatic repair. Only after all of
     * these is the last migration record cleared.
     */
    public JSONObject envCheckMethod(List<ServerInfo> infoList,List<MachineInfo> machineInfos){
        JSONObject object = new JSONObject();
        if (!SystemUtils.IS_OS_WINDOWS) {
            try {
                if(!migrationFlag()){
                    SystemMigrationLogger.info( "全系统迁移导出服务功能未开启，参考下面文档开启");
                    String str = "<p>1. 全系统迁移导出服务功能未开启，如需迁移，请按照迁移文档开启（<a href =\"https://docs.example/s/migration\">https://docs.example/s/migration</a>），对文档的疑问联系李工解答协助</p>";
                    str +="<p>2.全系统迁移打包过程，对serverless ELK服务是不迁移的，新环境迁移完成后，serverless ELK走补充安装</p>";
                    str +="<p>3.如果客户存在附件，等新环境迁移完成后，可参考文档手动处理附件，如有疑问，联系部署组协助处理附件</p>";
                    str +="<p>4.迁移打包过程会占用大量IO，并且消息服务会停服备份，请知悉，并选择合适时间迁移打包</p>";
                    object.put("message", str);
                    return failedFS(object);
                }
                // checkJDKVersion fills the static messageString. Any text in it blocks the
                // migration.
                MigrationJDKVersion.checkJDKVersion();
                if(MigrationJDKVersion.messageString.length()>0){
                    SystemMigrationLogger.info( "jdk版本不匹配，请联系李工协助处理，"+MigrationJDKVersion.messageString);
                    object.put("message","当前环境各个服务JDK版本不一致，禁止迁移。"+MigrationJDKVersion.messageString);
                    return failedFS(object);
                }
                // Both the server list and the machine list must be non-empty.
                if (null != infoList && infoList.size() >= 1) {
                    if (null != machineInfos && machineInfos.size() >= 1) {

                    }else {
                        SystemMigrationLogger.info("退出全系统迁移,获取不到machineInfos实例");
                        object.put("message", "退出全系统迁移,获取不到machineInfos实例");
                        return failedFS(object);
                    }
                } else {
                    SystemMigrationLogger.info("退出全系统迁移,获取不到ServerInfo实例");
                    object.put("message", "退出全系统迁移,获取不到ServerInfo实例");
                    return failedFS(object);
                }
                //代理节点检测，检测代理节点可联通性
                if (!EnvCheck.checkRobotStatus()) {
                    SystemMigrationLogger.info("代理节点联通性检测不通过，暂停全系统迁移");
                    object.put("message", "代理节点联通性检测不通过，暂停全系统迁移");
                    return failedFS(object);
                }
                /********检测磁盘 可用大小*********/
                if (!EnvCheck.checkAllServerInfo(40.0, infoList)) {
                    SystemMigrationLogger.info( "全系统迁移停止--->磁盘检测不通过");
                    // EnvCheck's own disk message is preferred. The fixed text is used only when
                    // it is empty.
                    if (EnvCheck.checkDiskRes.length() > 0)
                        object.put("message", EnvCheck.checkDiskRes);
                    else
                        object.put("message", "全系统迁移停止--->磁盘检测不通过，代理节点可用磁盘不可低于40G，主节点可用磁盘不可低于80G");
                    return failedFS(object);
                }
                //检测machine表的数据库db_id是否为空，若为空，则暂停迁移
                if (!EnvCheck.checkServerMachineDbId()) {
                    SystemMigrationLogger.info( "第一次检测dbId不通过，尝试自动修复");
                    // The repair result is only logged. The second checkServerMachineDbId call
                    // decides the outcome.
                    boolean fixDbIdFlag = EnvCheck.fixServerMachineDbid();
                    SystemMigrationLogger.info( "调用修复db_id返回结果:"+fixDbIdFlag);
                    boolean flag = EnvCheck.checkServerMachineDbId();
                    if(!flag ){
                        SystemMigrationLogger.info( "再次调用检测，查看自动修复db_id结果为失败，暂停迁移");
                        object.put("message", "检测到运维平台基础数据db_id为空请先修复后再迁移,本次迁移停止");
                        return failedFS(object);
                    }
                }
                //在迁移之前清理上次迁移记录
                EnvCheck.clearLastMigrationRecord();

            } catch (Exception e) {
                // Any exception in the checks gives one generic message, and the previous record
                // is not cleared.
                e.printStackTrace();
                object.put("message", "环境检测抛出异常,无法迁移");
                return failedFS(object);
            }


        }else {
            SystemMigrationLogger.info("WINDOWS环境检测");
            if(!migrationFlag()){
                SystemMigrationLogger.info( "全系统迁移导出服务功能未开启，联系管理员开启");
                String str = "<p>1. Windows环境全系统迁移导出服务功能未开启，如需迁移，请联系李工解答协助</p>";
                str +="<p>2.全系统迁移打包过程，ELK服务是不迁移的，新环境迁移完成后，如果需要ELK联系赵工、钱工（非上班时间直接拨打值班电话 400-000-0000）走补充安装</p>";
                str +="<p>3.如果客户存在附件，等新环境迁移完成后，可参考文档手动处理附件，如有疑问，联系部署组协助处理附件</p>";
                str +="<p>4.迁移打包过程会占用大量IO，请知悉，并选择合适时间迁移打包</p>";
                object.put("message", str);
                return failedFS(object);
            }
            // The Windows path checks only the flag and disk space, with a threshold of 50.0.
            if (!EnvCheck.checkAllServerInfo(50.0, infoList)) {
                SystemMigrationLogger.info( "全系统迁移停止--->磁盘检测不通过");
                if (EnvCheck.checkDiskRes.length() > 0)
                    object.put("message", EnvCheck.checkDiskRes);
                else
                    object.put("message", "全系统迁移停止--->磁盘检测不通过，代理节点可用磁盘不可低于40G，主节点可用磁盘不可低于80G");
                return failedFS(object);
            }
            return null;
        }
        return null;
    }

    /*
    * 测试替换地址后的数据库是否可以连接
    * */
    public String checkDBConnectionFlag(String serverId, String sourceIp, String soucePort, String targetIp, String targetPort) {
        String driver = null;
        String url = null;
        String user = null;
        String pwd = null;
        try {
            try {
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.password");
                driver = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.driver-class-name");
                user = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.username");
                url = NacosUtil.getSingleConfigByServerId(serverId, "spring.datasource.url");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(null == pwd || pwd.length() <1){
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.password");
            }
            if(null == driver || driver.length() <1){
                driver = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.driver-class-name");
            }
            if(null == url || url.length() <1){
                url = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.url");
            }
            if(null == user || user.length() <1){
                user = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.master.username");
            }
            if(null == pwd || pwd.length() <1){
                pwd = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.password");
            }
            if(null == driver || driver.length() <1){
                driver = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.driver-class-name");
            }
            if(null == url || url.length() <1){
                url = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.url");
            }
            if(null == user || user.length() <1){
                user = NacosUtil.getSingleConfigByServerId(serverId, "weaver.datasource.ds0.username");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
        if(driver.contains("p6spy"))
            driver = "com.mysql.jdbc.Driver";
        String[] driverClasses = {driver};
        try {
            if (url.contains("p6spy:"))
                url = url.replaceAll("p6spy:", "");
            if (!url.contains(sourceIp) || !url.contains(soucePort)) {
                SystemMigrationLogger.info("源数据库IP输入异常，无法进行替换");
                return "源数据库IP输入异常，无法进行替换";
            }
            url = url.replaceAll(sourceIp, targetIp);
            url = url.replaceAll(soucePort, targetPort);
            try {
                // The log line prints the label "pass:" without the password value.
                SystemMigrationLogger.info( "开始尝试连接数据库url:" + url + "//user:" + user + "pass:");
                String res = DBUtilUpgrade.getConnectionForErrorMsg(driverClasses, url, user, pwd);
                if ("success".equals(res))
                    return "success";
                else
                    return "无法连接数据库(" + url + ")，错误信息，" + res;
            }catch (Exception es){
                es.printStackTrace();
                return "无法连接数据库(" + url + ")，错误信息，" + es.getMessage();
            }
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return "测试数据库连接异常，请联系李工协助排查";
        }
    }

    public String replaceDBMsgByCurl(String sourcePath, String targetPath) {
        // Runs the full replace, including the connection test of the target database.
        return replaceDBMsgByCurl(sourcePath, targetPath, false);
    }

    /**
     * As replaceDBMsgByCurl(sourcePath, targetPath); skipCheck leaves out the connection test of
     * the target database, as the environment switch does.
     */
    public String replaceDBMsgByCurl(String sourcePath, String targetPath, boolean skipCheck) {
        // Both arguments must be "ip:port", and spaces are removed. The steps run in order: pick a
        // server, optional test, backup, replace, push, then monitor tables. The first result
        // other than "success" is returned.
        if (!sourcePath.contains(":") || !targetPath.contains(":"))
            return "入参错误，替换数据库必须包含端口信息。";
        sourcePath = sourcePath.replaceAll(" ", "");
        targetPath = targetPath.replaceAll(" ", "");
        String targeIp = targetPath.split(":")[0];
        String serverId = "";
        // Standalone uses the first server named "E10", which must exist. Microservices use the
        // first E10_MICRO server whose name has none of weaver-im, gateway, serverless or
        // backserver.
        if (NacosService.isStandAlone()) {
            serverId = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10").get(0).getId();
        } else {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            if (null != infoList && infoList.size() > 0) {
                for (ServerInfo info : infoList) {
                    String type = info.getServertype();
                    String name = info.getServerName();
                    if (null != type && type.equalsIgnoreCase("E10_MICRO")) {
                        if (!name.contains("weaver-im") && !name.contains("gateway") && !name.contains("serverless") && !name.contains("backserver")) {
                            serverId = info.getId();
                            break;
                        }
                    }
                }
            }
        }

        if (serverId.length() < 1)
            return "当前环境服务异常，请检查服务启停里是否有监控到正常的业务服务";

        /*********替换前，先测试目标数据库连接*****************/
        try {
            // When skipCheck or checkEnvSwitch is true the connection test is skipped. An exception during the
            // test is logged and the replace goes on.
            if (!skipCheck && !EnvCheck.checkEnvSwitch()) {
                String sourceIp = sourcePath.split(":")[0];
                String sourcePort = sourcePath.split(":")[1];
                String targetIp = targetPath.split(":")[0];
                String targetPort = targetPath.split(":")[1];
                String resMsg = "";
                resMsg = checkDBConnectionFlag(serverId, sourceIp, sourcePort, targetIp, targetPort);
                if (!"success".equals(resMsg))
                    return resMsg;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // This yyyyMMddHHmmss value names the backup folder. The same value must reach
        // bakupReplaceConfig, replaceNacosConfig and pushConfig so they share source/ and change/.
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        //备份配置文件，nacos配置文件和source目录，
        String bakFileRes = bakupReplaceConfig(dataStr);
        if (!bakFileRes.equals("success"))
            return bakFileRes;
        //替换数据库配置文件
        String modifyRes = replaceNacosConfig(dataStr, sourcePath, targetPath);
        if (!modifyRes.equals("success"))
            return modifyRes;
        //推送替换后的配置文件
        String pushRes = pushConfig(dataStr);
        if (!pushRes.equals("success"))
            return pushRes;
        //替换运维平台对应的数据库信息
        String monitorRes = replaceMonitorDbMsg(sourcePath, targetPath);
        if (!monitorRes.equals("success"))
            return monitorRes;

        return "success";
    }

    /**
     * Deletes recursively. It returns false only when the path is not a directory, and true
     * otherwise. The results of the individual delete calls are not checked.
     */
    public boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            // 如果要删除的目录不存在，直接返回true
            return true;
        }

        if (!dir.isDirectory()) {
            return false;
        }
        String[] files = dir.list();
        // 递归删除目录中的子目录下
        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteDirectory(f);
            }
        }
        dir.delete(); // 删除目录本身
        return true;
    }

    public String bakupReplaceConfig(String dataStr) {
        // Collects the current configs into BAK_DB_IP_BAK/dataStr/source, clearing any earlier
        // copy first so a retry starts empty. Microservices download Nacos data into
        // source/nacosData and return at once. Standalone copies each E10_MICRO service's config
        // files, locally on the main node or through its robot node.
        String parentPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr;
        String dir = parentPath + File.separator + "source";
        //清理文件夹，方便重试的时候
        if (new File(dir).exists() && new File(dir).isDirectory()) {
            SystemMigrationLogger.info( "备份文件夹已存在，递归删除文件夹开始:");
            try {
                deleteDirectory(new File(dir));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean createDir = new File(dir).mkdirs();
        // mkdirs returns false when nothing was created. Because the folder was deleted just
        // before, false means creation failed or the delete was incomplete.
        if (!createDir) {
            return "备份失败，原因是创建文件夹异常:"+dir;
        }
        //根据是否单体和微服务环境来兼容处理
        if (!NacosService.isStandAlone()) {
            /**
             * 微服务环境：从nacos下载配置文件进行备份
             */
            try {
                List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
                ServerInfo nacosInfo = null;
                for (ServerInfo info : infoNacos) {
                    // A Nacos instance with status 6 is preferred (the last one found wins).
                    // Otherwise the first instance is used.
                    int status = info.getServerstatus();
                    if (status == 6) {
                        nacosInfo = info;
                    }
                }
                if (null == infoNacos || infoNacos.size() <= 0) {
                    return "当前环境获取不到naocs信息，无法备份nacos";
                }
                if (nacosInfo == null)
                    nacosInfo = infoNacos.get(0);
                String ip = nacosInfo.getMachineInfo().getIp();
                String port = nacosInfo.getServerport();
                String nacosUrl = "http://" + ip + ":" + port;

                String nacosDataDir = dir + File.separator + "nacosData";
                if(!new File(nacosDataDir).exists())
                    new File(nacosDataDir).mkdirs();
                SystemMigrationLogger.info( "开始下载nacos配置文件:" + nacosUrl + "///dir:" + nacosDataDir);
                boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl, nacosDataDir);
                if (bakNacosFlag)
                    return "success";
                else {
                    return "微服务环境备份nacos文件失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info( "微服务环境备份nacos文件异常：" + e.toString());
                return "微服务环境备份nacos文件异常:" + e.toString();
            }
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null == infoList || infoList.size() < 1) {
            return "备份失败，获取不到合适的ServerInfo信息。";
        }
        List<ServerInfo> needBakServerInfoList = new ArrayList<>();
        Set<String> serverNameSet = new HashSet<>();
        // Only E10_MICRO servers are kept, without serverless, gateway or leveldb. Deduplication
        // by name keeps the first instance of each service.
        for (ServerInfo info : infoList) {
            String type = info.getServertype();
            String name = info.getServerName();
            if (type.equals("E10_MICRO")) {
                if (!name.contains("serverless") && !name.contains("gateway") && !name.contains("leveldb")) {
                    if (null != serverNameSet && serverNameSet.contains(name)) {

                    } else {
                        serverNameSet.add(name);
                        needBakServerInfoList.add(info);
                    }
                }
            }
        }
        if (null == needBakServerInfoList || needBakServerInfoList.size() < 1) {
            return "备份失败，获取不到合适的needBakServerInfoList信息。";
        }

        for (ServerInfo info : needBakServerInfoList) {
            String serverName = info.getServerName();
            String bakPath = dir + File.separator + serverName;
            new File(bakPath).mkdirs();
            String installPath = info.getInstallPath();
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                String configPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";

                // intunifyauth-backserver backs up only its application.properties. Other services
                // copy every entry of config-center, which must be non-empty.
                if(serverName.contains("intunifyauth-backserver")){
                    String applicationPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator +"application.properties";
                    if(!new File(applicationPath).isFile()){
                        return "找不到该文件:" + applicationPath;
                    }else {
                        boolean flag = FileUtil.copyFileUsingFileChannels(applicationPath, bakPath + File.separator + "application.properties");
                        if (!flag) {
                            SystemMigrationLogger.info( "拷贝文件失败：" + applicationPath);
                            return "拷贝文件失败," + applicationPath;
                        }
                    }
                }else {
                    File dirConfig = new File(configPath);
                    if (!dirConfig.isDirectory() || dirConfig.listFiles().length < 1) {
                        return "备份文件失败，该路径下文件信息异常:" + configPath;
                    }
                    for (File file : dirConfig.listFiles()) {
                        boolean flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), bakPath + File.separator + file.getName());
                        if (!flag) {
                            SystemMigrationLogger.info( "拷贝文件失败：" + file.getAbsolutePath());
                            return "拷贝文件失败," + file.getAbsolutePath();
                        }
                    }
                }

            } else {
                //如果是其他服务，操作流程如下
                //1 代理节点打包 2 文件下载到本地 3 文件解压 4 本地使用
                String ip = info.getMachineInfo().getIp();
                //调用代理节点来获取需要的nacos信息
                Map<String, Object> map = new HashMap<>();
                map.put("installPath", installPath);
                map.put("serverName", serverName);
                map.put("dataStr", dataStr);//备份目录
                //接口超时时间设置为6小时
                String respon = HttpClient.doPostSecurity("bakupReplaceConfig","e-monitor-robot-e10",ip,map,21600000,15000);
                SystemMigrationLogger.info( ip+"bakupReplaceConfig打包单体环境nacos配置文件代理节点返回值:" + respon);
                try {
                    String zipName = JSON.parseObject(respon).get("data").toString();
                    String currentEnvZipName = dir + File.separator + serverName+".zip";
                    boolean flagBoo = HttpClient.postDownLoadSecurity(ip,zipName,currentEnvZipName,21600000,60000);
                    if (!flagBoo) {
                        SystemMigrationLogger.info("bakupReplaceConfig从代理节点单体环境下载服务nacos文件异常，请联系管理员处理" + ip);
                        return "bakupReplaceConfig单体环境打包代理节点获取nacos文件失败";
                    }else{
                        if(new File(currentEnvZipName).exists() && new File(currentEnvZipName).isFile()){
                            SystemMigrationLogger.info( "开始解压文件:"+currentEnvZipName);
                            ZipUtils.unpack(new File(currentEnvZipName), new File(dir));
                            SystemMigrationLogger.info( "文件解压完成，开始验证文件夹下文件数量不为空");
                            if(new File(bakPath).listFiles().length >0){
                                SystemMigrationLogger.info( "验证文件夹"+bakPath+"下文件数量通过，继续打包其他服务nacos配置文件");
                            }else {
                                return "验证文件夹下文件数量异常："+bakPath;
                            }
                        }else{
                            return "文件"+ currentEnvZipName+"解压异常";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info( "单体环境打包代理节点获取nacos文件失败");
                    return "代理节点收集配置文件失败，清联系管理员处理" ;
                }
            }
        }
        return "success";
    }

    public String replaceNacosConfig(String dataStr, String sourceStr, String targetStr) {
        // Copies every file from source/<service>/ to change/<service>/, then rewrites each copy
        // from sourceStr to targetStr. The microservice backup lives in source/nacosData, so it is
        // copied to change/nacosData, the folder pushConfig reads. The first failure is returned
        // as a message.
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "change";
        String sourceDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "source";
        File sourceDir = new File(sourceDirPath);
        if (sourceDir.exists() && sourceDir.isDirectory() && sourceDir.listFiles().length > 0) {
            //拷贝文件到指定目录
            for (File file : sourceDir.listFiles()) {
                String name = file.getName();
                if (file.isDirectory() && file.listFiles().length > 0) {
                    File changeServerNameDir = new File(changeDirPath+File.separator+name);
                    if(changeServerNameDir.exists() || !changeServerNameDir.isDirectory()){
                        // mkdirs runs in practically every case; it does nothing when the folder
                        // already exists.
                        changeServerNameDir.mkdirs();
                    }
                    for (File fi : file.listFiles()) {
                        if (fi.isFile()) {
                            boolean copyFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), changeDirPath + File.separator + name + File.separator + fi.getName());
                            if (!copyFlag) {
                                SystemMigrationLogger.info("文件拷贝异常，停止修改配置:" + fi.getAbsolutePath());
                                return "文件拷贝异常，停止修改配置:" + fi.getAbsolutePath();
                            }
                        } else {
                            SystemMigrationLogger.info( "异常，这个不是一个文件：" + fi.getAbsolutePath());
                        }
                    }
                }
            }
            //拷贝完文件，替换目标的配置文件信息
            File changeDir = new File(changeDirPath);
            if (changeDir.exists() && changeDir.isDirectory() && changeDir.listFiles().length > 0) {
                for (File file : changeDir.listFiles()) {
                    String name = file.getName();
                    if (name.contains("weaver-im")) {
                        if (file.isDirectory() && file.listFiles().length > 0) {
                            for (File fi : file.listFiles()) {
                                // In the weaver-im folder every entry goes through replaceFileStr,
                                // and then two properties files get targeted url edits.
                                boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(), sourceStr, targetStr);
                                if (!flag) {
                                    return "替换该文件失败：" + fi.getAbsolutePath();
                                }
                                //weaver-im.properties和weaver-env.properties中的数据库连接单独替换
                                if (fi.isFile() && fi.getName().equals("weaver-im.properties")) {
                                    String sourceIp = sourceStr.split(":")[0];
                                    String sourcePort = sourceStr.split(":")[1];
                                    String targetIp = targetStr.split(":")[0];
                                    String targetPort = targetStr.split(":")[1];
                                    Properties properties = PropUtil.getProperties(fi);
                                    String value = properties.getProperty("weaver.im.driver.url");
                                    if(null !=value && value.length() >0 && value.contains("${")){
                                        SystemMigrationLogger.info( "引用了weaver-env.properties，无需替换");
                                    }else{
                                        if (!properties.containsKey("weaver.im.driver.url") || !properties.containsKey("spring.datasource.url")) {
                                            return "weaver-im.properties中获取不到weaver.im.driver.url这个key";
                                        }
                                        value = properties.getProperty("weaver.im.driver.url");
                                        if (null != value && value.length() > 0) {
                                            value = value.replace(sourceIp, targetIp);
                                            value = value.replace(sourcePort, targetPort);
                                            properties.setProperty("weaver.im.driver.url", value);
                                        }
                                        String value2 = properties.getProperty("spring.datasource.url");
                                        if (null != value2 && value2.length() > 0) {
                                            value2 = value2.replace(sourceIp, targetIp);
                                            value2 = value2.replace(sourcePort, targetPort);
                                            properties.setProperty("spring.datasource.url", value2);
                                            PropUtil.putSafeObjectProperties(fi.getAbsolutePath(), new HashMap<Object, Object>(properties));
                                        }
                                    }

                                } else if (fi.isFile() && fi.getName().equals("weaver-env.properties")) {
                                    String sourceIp = sourceStr.split(":")[0];
                                    String sourcePort = sourceStr.split(":")[1];
                                    String targetIp = targetStr.split(":")[0];
                                    String targetPort = targetStr.split(":")[1];
                                    Properties properties = PropUtil.getProperties(fi);
                                    String value = properties.getProperty("env.weaver.im.driver.url");
                                    if (null != value && value.length() > 0 && !value.contains("${")) {
                                        value = value.replace(sourceIp, targetIp);
                                        value = value.replace(sourcePort, targetPort);
                                        properties.setProperty("env.weaver.im.driver.url", value);
                                    }
                                    String value2 = properties.getProperty("env.weaver-im.spring.datasource.url");
                                    if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                                        value2 = value2.replace(sourceIp, targetIp);
                                        value2 = value2.replace(sourcePort, targetPort);
                                        properties.setProperty("env.weaver-im.spring.datasource.url", value2);
                                    }
                                    value2 = properties.getProperty("env.spring.datasource.url");
                                    if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                                        value2 = value2.replace(sourceIp, targetIp);
                                        value2 = value2.replace(sourcePort, targetPort);
                                        properties.setProperty("env.spring.datasource.url", value2);
                                    }
                                    PropUtil.putSafeObjectProperties(fi.getAbsolutePath(), new HashMap<Object, Object>(properties));
                                }
                            }
                        }else
                            return "weaver-im服务没搜集到配置文件";
                    } else if (file.isDirectory() && file.listFiles().length > 0) {
                        // Outside weaver-im, every entry must be a regular file, or the replace
                        // stops. weaver-env.properties gets the same targeted edit as above.
                        for (File fi : file.listFiles()) {
                            if (fi.isFile()) {
                                boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(), sourceStr, targetStr);
                                if (!flag) {
                                    return "替换该文件失败：" + fi.getAbsolutePath();
                                }
                                //weaver-env.properties中的数据库连接单独替换
                                if (fi.isFile() && fi.getName().equals("weaver-env.properties")) {
                                    String sourceIp = sourceStr.split(":")[0];
                                    String sourcePort = sourceStr.split(":")[1];
                                    String targetIp = targetStr.split(":")[0];
                                    String targetPort = targetStr.split(":")[1];
                                    Properties properties = PropUtil.getProperties(fi);
                                    String value = properties.getProperty("env.weaver.im.driver.url");
                                    if (null != value && value.length() > 0 && !value.contains("${")) {
                                        value = value.replace(sourceIp, targetIp);
                                        value = value.replace(sourcePort, targetPort);
                                        properties.setProperty("env.weaver.im.driver.url", value);
                                    }
                                    String value2 = properties.getProperty("env.weaver-im.spring.datasource.url");
                                    if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                                        value2 = value2.replace(sourceIp, targetIp);
                                        value2 = value2.replace(sourcePort, targetPort);
                                        properties.setProperty("env.weaver-im.spring.datasource.url", value2);
                                    }
                                    value2 = properties.getProperty("env.spring.datasource.url");
                                    if (null != value2 && value2.length() > 0 && !value2.contains("${")) {
                                        value2 = value2.replace(sourceIp, targetIp);
                                        value2 = value2.replace(sourcePort, targetPort);
                                        properties.setProperty("env.spring.datasource.url", value2);
                                    }
                                    PropUtil.putSafeObjectProperties(fi.getAbsolutePath(), new HashMap<Object, Object>(properties));
                                }

                            } else {
                                return "当前不是一个文件，停止替换" + fi.getAbsolutePath();
                            }
                        }
                    } else {
                        return "改目录下没有文件，停止替换:" + file.getAbsolutePath();
                    }
                }
            } else {
                return "change目录下找不到配置文件信息" + changeDirPath;
            }
        } else {
            return "source文件夹下没有收集到配置文件" + sourceDirPath;
        }
        return "success";
    }

    /**
     * 将配置文件中的127.0.0.1替换为目标地址
     */
    public String changeSingleAloneIp(String dataStr, String targetStr) {
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "change";
        String sourceDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "source";
        File sourceDir = new File(sourceDirPath);
        if (sourceDir.exists() && sourceDir.isDirectory() && sourceDir.listFiles().length > 0) {
            //拷贝文件到指定目录
            for (File file : sourceDir.listFiles()) {
                String name = file.getName();
                if (file.isDirectory() && file.listFiles().length > 0) {

                } else {
                    return "source文件夹下没有收集到配置文件:" + file.getAbsolutePath();
                }
                File changeServerNameDir = new File(changeDirPath+File.separator+name);
                if(changeServerNameDir.exists() || !changeServerNameDir.isDirectory()){
                    changeServerNameDir.mkdirs();
                }
                for (File fi : file.listFiles()) {
                    if (fi.isFile()) {
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), changeDirPath + File.separator + name + File.separator + fi.getName());
                        if (!copyFlag) {
                            SystemMigrationLogger.info("文件拷贝异常，停止修改配置:" + fi.getAbsolutePath());
                            return "文件拷贝异常，停止修改配置:" + fi.getAbsolutePath();
                        }
                    } else {
                        SystemMigrationLogger.info( "异常，这个不是一个文件：" + fi.getAbsolutePath());
                    }
                }
            }
            //拷贝完文件，替换目标的配置文件信息
            File changeDir = new File(changeDirPath);
            if (changeDir.exists() && changeDir.isDirectory() && changeDir.listFiles().length > 0) {
                for (File file : changeDir.listFiles()) {
                    if (file.isDirectory() && file.listFiles().length > 0) {

                    } else {
                        return "改目录下没有文件，停止替换:" + file.getAbsolutePath();
                    }
                    for (File fi : file.listFiles()) {
                        if (fi.isFile()) {
                            boolean flag = NacosBakProperties.replaceFileStr(fi.getAbsolutePath(), "127.0.0.1", targetStr);
                            if (!flag) {
                                return "替换该文件失败：" + fi.getAbsolutePath();
                            }
                        } else {
                            return "当前不是一个文件，停止替换" + fi.getAbsolutePath();
                        }
                    }
                }
            } else {
                return "change目录下找不到配置文件信息" + changeDirPath;
            }
        } else {
            return "source文件夹下没有收集到配置文件" + sourceDirPath;
        }
        return "success";
    }


    /**
     * 推送change目录下替换后的配置文件
     *
     * @param dataStr eg:20211102164508
     */
    public String pushConfig(String dataStr) {
        // Standalone: each change/<service> folder is pushed to every ServerInfo of that name. It
        // is copied directly on the main node or uploaded through the robot, and parseRs must
        // confirm the upload. Microservices: each file in change/nacosData is pushed to
        // DEFAULT_GROUP, with the file name as the data id.
        String changeDirPath = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "change";
        if (NacosService.isStandAlone()) {
            File changeDir = new File(changeDirPath);
            if (changeDir.exists() && changeDir.isDirectory() && changeDir.listFiles().length > 0) {
                for (File file : changeDir.listFiles()) {
                    String name = file.getName();//每个服务的名称

                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
                    if (null == infoList || infoList.size() < 1) {
                        SystemMigrationLogger.info( "根据" + name + "找不到ServerInfo信息");
                        return "根据" + name + "找不到ServerInfo信息";
                    }
                    for (ServerInfo serverInfo : infoList) {
                        //拼接安装路径，往配置文件里面拷贝
                        String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
                        if(serverInfo.getServerName().contains("intunifyauth-backserver")){
                            // This is the same location that bakupReplaceConfig copied
                            // application.properties from, so the file goes back where it came
                            // from.
                            sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
                        }
                        SystemMigrationLogger.info( "替换后的nacos信息在:" + file.getAbsolutePath());
                        // Checked for every instance, so an empty change folder fails at the first
                        // instance.
                        if (!file.isDirectory() || file.listFiles().length < 1) {
                            SystemMigrationLogger.info( "获取不到替换后的nacos配置文件:" + file.getAbsolutePath());
                            return "获取不到替换后的nacos配置文件:" + file.getAbsolutePath();
                        }
                        String ip = serverInfo.getMachineInfo().getIp();
                        if (serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                            //主节点直接拷贝文件过去
                            File dir = new File(sourceNacosPath);
                            if(!dir.exists() || !dir.isDirectory()){
                                SystemMigrationLogger.info( sourceNacosPath + "找不到");
                                return sourceNacosPath + "找不到";
                            }
                            for(File fi :file.listFiles()){
                                String fileName = fi.getName();
                                String sourceFilePath = fi.getAbsolutePath();
                                String destFilePath = sourceNacosPath+File.separator+fileName;
                                boolean copyFlag = FileUtil.copyFileUsingFileChannels(sourceFilePath, destFilePath);
                                if (!copyFlag) {
                                    SystemMigrationLogger.info( "修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip);
                                    return "修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip;
                                }
                            }

                        } else {
                            //其他节点需要上传文件过去
                            List<String> uploadList = new ArrayList<>();
                            for (File fi : file.listFiles()) {
                                uploadList.add(fi.getAbsolutePath());
                            }
                            String resp = HttpClient.postUpdateSecurity(ip,false,sourceNacosPath,uploadList);
                            boolean flag = parseRs(resp);
                            if(!flag){
                                SystemMigrationLogger.info( "修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip);
                                return "修改后的nacos配置文件推送失败:" + file.getAbsolutePath() + "///ip:" + ip;
                            }
                        }
                    }
                }
            } else {
                return "修改后的配置推送到目标环境失败，请检查pushConfig替换逻辑";
            }

        } else {
            //微服务环境推送到nacos
            File nacosDir = new File(changeDirPath + File.separator + "nacosData");
            if (nacosDir.exists() && nacosDir.isDirectory() && nacosDir.listFiles().length > 0) {
                for (File file : nacosDir.listFiles()) {
                    boolean pushFlag = true;
                    try {
                        pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", file.getName(), file.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info( "推送nacos信息抛出异常:" + file.getName());
                        pushFlag = false;
                    }
                    if (!pushFlag) {
                        SystemMigrationLogger.info( "推送nacos数据到新环境失败:" + file.getName());
                        return  "推送nacos数据到新环境失败:" + file.getName();
                    }
                }
            }else {
                SystemMigrationLogger.info("微服务环境获取不到备份下来的" + nacosDir.getAbsolutePath());
                return  "微服务环境获取不到备份下来的" + nacosDir.getAbsolutePath();
            }
        }
        return  "success";
    }

    //检测接口返回值，status为1时成功
    private static boolean parseRs(String resp)
    {
        try{
            if(resp == null)
                return false;
            JSONObject obj = JSON.parseObject(resp);
            int status = obj.getInteger("status");
            if(status==1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }

    //替换基础数据信息
    /*
    * 1.replace表connection_db
    * 2.删除dbsetting表所有数据
    *
    * */
    public String replaceMonitorDbMsg(String sourceStr, String targetStr) {
        // Moves every connection_db row with exactly the source ip and port to the target, then
        // empties dbsetting. Any SQL exception returns a failure message.
        String sourceIp = sourceStr.split(":")[0];
        String sourcePort = sourceStr.split(":")[1];
        String targetIp = targetStr.split(":")[0];
        String targetPort = targetStr.split(":")[1];

        try {
            String updateConnectionDBSql = "update connection_db set ip =? ,port =? where ip =? and port=?";
            SystemMigrationLogger.info( "执行更换数据库信息的sql:" + updateConnectionDBSql);
            jdbcTemplate.update(updateConnectionDBSql,targetIp,targetPort,sourceIp,sourcePort);

            String updateDbSetingSql = " delete from dbsetting  ";
            SystemMigrationLogger.info( "执行更换dbsetting表sql:" + updateDbSetingSql);
            jdbcTemplate.execute(updateDbSetingSql);

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info( "执行替换sql的语句失败:" + e.toString());
            return "处理运维平台数据失败";
        }
        return "success";
    }

    public String roolBackModify() {
        return "success";
    }

    public synchronized static JSONObject successedFS(Object temp) {
        // Builds {"data", "status": 1}. A String goes through gjhStringBuilder. Any other object
        // is passed to getResponseGjh, whose return value is not used, and is stored as it is.
        // Even if that throws, status is still set.
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        return resObj;
    }

    public synchronized static JSONObject failedFS(Object temp) {
        // Same shape as successedFS, with status 0. packMigrationZipStart uses it for every
        // outcome, so callers read the message rather than the status.
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        return resObj;
    }

    public static String checkDbTypeOrAliyun() {
        return "success";
    }

    public static String dbIpChangeEnvCheck(){
        // An empty connection_db is only logged. The result comes entirely from
        // microServerDbIpChangeEnvCheck.
        String jdbc_msg_sql = "select ip,port from connection_db where enable =1";

        long start = System.currentTimeMillis();
        List<Map<String, Object>> dbList = jdbcTemplate.queryForList(jdbc_msg_sql);
        long end = System.currentTimeMillis();
        SystemMigrationLogger.info("查询数据库连接信息耗时:"+(end - start)+"ms");

        if(null == dbList || dbList.size() <1 ){
            SystemMigrationLogger.info( "环境检测不通过，connection_db中数据为空，请联系管理员");
        }
        //微服务环境暂不支持自动修改
        String res = microServerDbIpChangeEnvCheck();
        long end2 = System.currentTimeMillis();
        SystemMigrationLogger.info("微服务环境检测耗时:"+(end2-end)+"ms");
        if(!res.equals("success"))
            return res;

        return "success";
    }

    public static Set<String> getServerDtaIdSet(){
        //判断使用的数据源
        String sql = "select distinct data_id from micro_server where server_name in (select server_name from server_machine where deleted = 0 and server_type ='E10_MICRO' )  and main_db is not null and main_db !=''";
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
        if(null == list || list.size() <1)
            return null;
        Set<String> dataIdSet = new HashSet<>();
        for(Map<String, Object> map:list){
            String dataId = map.get("data_id").toString();
            if(null == dataId || dataId.length() <= 0  || dataId.contains("," ) )//有配置多个数据源，不支持替换主数据源
                continue;
            dataIdSet.add(dataId);
        }
        return dataIdSet;
    }

    public static String microServerDbIpChangeEnvCheck() {

        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境检测耗时1:"+(end-start)+"ms");
        String jdbcUrl = "";
        try {
            jdbcUrl = NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.url");
            long end2 = System.currentTimeMillis();
            SystemMigrationLogger.info("microServerDbIpChangeEnvCheck微服务环境配置获取耗时2:"+(end2-end)+"ms");
            SystemMigrationLogger.info("jdbcUrl:" + jdbcUrl);
            if (null == jdbcUrl || jdbcUrl.length() < 1) {
                return "获取微服务环境配置失败读不到commondb数据库信息，请联系管理员";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "获取环境配置失败，请联系管理员";
        }
        //这个只在单体环境才支持
        if (NacosService.isStandAlone())
            return "success";
        else
            return "微服务环境不支持自动替换，请参考手册修改。https://docs.example/s/db-change ";

    }

    /**
     * Takes the ip and port from the first enabled connection_db row, or from any row if none is
     * enabled. It then reads the commondb url from Nacos weaver.properties and returns null when
     * the config or url is missing.
     */
    public static Map<String, String> getIpMsgMap() {
        List<Map<String, Object>> dbList = jdbcTemplate.queryForList("select ip,port from connection_db where enable =1");
        if (null == dbList || dbList.size() < 1) {
            dbList = jdbcTemplate.queryForList("select ip,port from connection_db ");
        }
        String dbIp = "";
        String dbPort = "";
        if (null != dbList && dbList.size() > 0) {
            dbIp = dbList.get(0).get("ip").toString();
            dbPort = dbList.get(0).get("port").toString();
        }
        try {
            Map<String, Object> mapConfig = NacosUtil.getAllConfigByDataId("weaver.properties");
            if (null == mapConfig || mapConfig.size() < 1)
                return null;
            Map<String, String> resMap = new HashMap<>();
            String jdbcUrl = (String) mapConfig.get("commondb.spring.datasource.url");
            SystemMigrationLogger.info("jdbcUrl:" + jdbcUrl);
            if (null == jdbcUrl || jdbcUrl.length() < 1)
                return null;
            // matches() needs the whole url to contain ipv4:port. A host-name url is accepted only
            // when it contains connection_db's ip and port, and those two are returned.
            if (!jdbcUrl.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}.*")) {
                if (dbIp.length() < 1 || dbPort.length() < 1) {
                    SystemMigrationLogger.info("读到的jdbcUrl是域名形式，但connection_db中没有找到IP端口信息，请联系管理员");
                    return null;
                } else {
                    if (jdbcUrl.contains(dbIp) && jdbcUrl.contains(dbPort)) {
                        resMap.put("ip", dbIp);
                        resMap.put("port", dbPort);
                        return resMap;
                    } else {
                        SystemMigrationLogger.info("读到的jdbcUrl是域名形式，但跟connection_db中IP端口信息不匹配，请联系管理员");
                        return null;
                    }
                }
            }
            SystemMigrationLogger.info("jdbcUrl:" + jdbcUrl);
            Pattern pattern = Pattern.compile("((?:\\d{1,3}\\.){3}\\d{1,3}):(\\d+)");
            Matcher matcher = pattern.matcher(jdbcUrl);
            if (matcher.find()) {
                String ip = matcher.group(1);
                String port = matcher.group(2);
                resMap.put("ip", ip);
                resMap.put("port", port);
            } else {
                SystemMigrationLogger.info("未找到匹配的IP和端口。");
            }
            return resMap;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取数据库地址失败" + e.toString());
            return null;
        }
    }
}
