/*
 * Runs a step-by-step node copy that clones selected E10 micro services onto other machines and
 * then retires the source instances. One request creates a task id. Later requests pick services
 * and their source IPs, auto-assign target machines and ports, store an install path and check the
 * environment. The copy itself then runs either by packaging, transferring and unpacking zips
 * (migrationStart) or by delegating the install to MigrationInstallService (migrationStartXC).
 * Both run paths then rewrite nginx upstream lines, the weaver-im server list in Nacos and
 * server_machine rows, stop and rename the sources, and install plugins. All steps share static
 * state keyed by the task id (TASKID, copyFlag, copyNextList, distributeEntiryMap,
 * userPortNodeCopy), which cleanTask resets, so within one task the steps must be called in that
 * order.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.AutoDistributeResponse;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.helper.DockerInstallHelper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationWsUtilForNode;
import weaver.monitor.rule.common.ui.systemMigration.entity.NodeCopyNextEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.ClusterChangeMsgMapper;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Instance methods work on the static fields below, so every instance sees the same task. Only
 * msgHolder belongs to a single instance, and showMsg sends to the page only after
 * migrationStartXC has set it.
 */
public class NodeMigrationService {
    /**
     * True while a task exists. It is set together with TASKID under the class lock in
     * migrationCreateTask and cleared only by cleanTask, so a second wizard cannot start until the
     * first finishes or is cleaned.
     */
    public static boolean copyFlag = false;
    /**
     * An empty string means no task. Every later step compares the request's taskId with this
     * value or uses it as the key into distributeEntiryMap and userPortNodeCopy.
     */
    private static String TASKID = "";//复制的全局taskId
    /**
     * Time of the last successful task creation. Because it starts at 0, the first
     * migrationCreateTask call always passes the five-day staleness test and runs cleanTask.
     */
    private static Long queryTime = 0L;

    /**
     * 创建节点复制服务的taskId
     */
    public JSONObject migrationCreateTask(Map<String, Object> requestBody) {
        // An enabled machine with an IPv6 address refuses the whole feature; a null or empty
        // machine list skips the check.
        List<MachineInfo> listIp = MachineInfoManager.getInstance().getEnableMachineInfo();//所有机器
        if (null != listIp && listIp.size() > 0) {
            for (MachineInfo info : listIp) {
                String ip = info.getIp();
                if (ServiceUtil.isIpv6(ip)) {
                    return failNew("IPV6环境暂不支持该功能");
                }
            }
        }

        //超过5天没有重置的任务，缓存视为失效并清理
        if (System.currentTimeMillis() > queryTime + 5 * 24 * 3600 * 1000L) {
            // Five days is 5 * 24 * 3600 * 1000 = 432,000,000 ms. Cleaning here, before the
            // copyFlag and TASKID tests, stops a task abandoned for longer than that from blocking
            // new ones. A task younger than five days still blocks until it is cancelled.
            cleanTask();
        }

        //是否是容器环境
        if (ContainerUtil.isContainerDeploy()) {
            return failNew("容器环境不支持使用该功能");
        }
        //是否已经存在节点复制任务
        if (copyFlag) {
            // This unlocked test and the next one only give early messages. The binding check is
            // repeated inside the synchronized block before the task is recorded.
            return failNew("已有节点复制的任务存在，请等待上次完成，或者取消任务，重新开始。");
        }

        //是否已经存在节点复制任务
        if (null != TASKID && TASKID.length() > 0) {
            return failNew("已有节点复制的任务存在TASKID，请等待上次完成，或者取消任务，重新开始。");
        }


        // Requires the agent nodes to be reachable before any platform or version test runs.
        if (!EnvCheck.checkRobotStatus()) {
            return failNew("检查代理节点联通性不通过");
        }
        //windows环境不支持
        if (SystemUtils.IS_OS_WINDOWS) {
            return failNew("windows环境不支持使用该功能");
        }

        //检查jdk版本是否一致
        MigrationJDKVersion.checkJDKVersion();
        // checkJDKVersion leaves its findings in the static messageString. Any non-empty text
        // means the services run different JDK versions, and the task is refused with that text
        // attached.
        if (MigrationJDKVersion.messageString.length() > 0) {
            SystemMigrationLogger.info("jdk版本不匹配，请联系李明协助处理" + MigrationJDKVersion.messageString);
            String message = "当前环境各个服务JDK版本不一致，禁止迁移。" + MigrationJDKVersion.messageString;
            return failNew(message);
        }


        // Only in standalone Nacos mode. A true result from checkQuickSingleAlone refuses the task
        // with a pointer to a document, and an exception also refuses rather than letting the task
        // start.
        if (NacosService.isStandAlone()) {
            try {
                boolean flag = NodeE10StandAloneService.checkQuickSingleAlone();
                if (flag) {
                    return failNew("单体单机请参考该文档处理：https://docs.example/s/standalone ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failNew("获取是否是单体单机情况异常，请联系管理员");
            }
        }

        //流程符合，创建taskId,创建成功，保存taskkId,和复制状态
        String taskId = UUID.randomUUID().toString();
        // Two requests can both pass the unlocked tests above. Inside the class lock the test is
        // repeated and TASKID and copyFlag are set together, so only one caller receives a task id
        // and the other gets the failure.
        synchronized (NodeMigrationService.class) {
            if (copyFlag || (null != TASKID && TASKID.length() > 0)) {
                return failNew("已有节点复制的任务存在，请等待上次完成，或者取消任务，重新开始。");
            }
            TASKID = taskId;
            copyFlag = true;
        }
        SystemMigrationLogger.info("节点复制动作开始，创建taskId:" + taskId);

        // Restarts the five-day window checked at the top of this method; a refused request leaves
        // the window unchanged.
        queryTime = System.currentTimeMillis();

        return successedNew(taskId);
    }

    /**
     * Lists candidate services as a map from service name to the IPs where it runs, for the source
     * selection page. Only E10_MICRO entries count. Independently deployed eb and ebuilder
     * services, intunifyauth-backserver, weaver-im-leveldb, and weaver-im below a fixed version
     * are skipped. Example: weaver-x on hostA and hostB gives {"weaver-x": ["hostA", "hostB"]}. A
     * failure is returned when nothing is left after filtering, including when no server infos
     * exist at all.
     */
    public JSONObject getAllServiceObj(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        if (null == taskId || taskId.length() < 1) {
            return failNew(("未传入迁移任务号,请检查入参"));
        }
        if (!taskId.equals(TASKID)) {
            return failNew(("taskId不一致,请检查入参"));
        }
        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        SystemMigrationLogger.info("迁移接口一获取所有服务信息");
        if (null != serverInfosList && serverInfosList.size() > 0) {
            Map<String, List<String>> serviceMap = new HashMap<String, List<String>>();
            for (ServerInfo info : serverInfosList) {
                if (!info.getServertype().equals("E10_MICRO")) {
                    continue;
                }
                String serverName = info.getServerName();
                if (ServiceUtil.isEbService(serverName) || serverName.toLowerCase().contains("weaver-ebuilder-")) {
                    SystemMigrationLogger.info("独立部署的服务不支持节点扩展：" + serverName);
                    continue;
                }

                if (serverName.toLowerCase().contains("intunifyauth-backserver")) {
                    SystemMigrationLogger.info("backserver不支持节点扩展，因为无法适配ng代理地址,安装的时候也没法适配多节点backserver,20250221王磊回复");
                    continue;
                }
                if (serverName.toLowerCase().equals("weaver-im")) {
                    // The system version decides whether weaver-im is offered. A null or
                    // one-character version skips it, and compareVersion ≤ 0 against the fixed
                    // threshold also skips it. So a system exactly at the threshold is excluded,
                    // and only strictly newer ones keep weaver-im.
                    String versionEcNow = new DashBoardService().getVersion();
                    SystemMigrationLogger.info("initZxbsChoose--->versionEcNow:" + versionEcNow);
                    if (null == versionEcNow || versionEcNow.length() <= 1) {
                        SystemMigrationLogger.info("低于0901的IM不支持扩展节点");
                        continue;
                    } else {
                        int compare = VersionUtil.compareVersion(versionEcNow, "10.0.2409.29");
                        if (compare <= 0) {
                            SystemMigrationLogger.info("低于0901的IM不支持扩展节点");
                            continue;
                        } else {
                            SystemMigrationLogger.info("IM的版本达到了0901以上，支持扩展节点");
                        }
                    }
                }

                if (serverName.toLowerCase().equals("weaver-im-leveldb")) {
                    SystemMigrationLogger.info("leveldb不支持节点扩展");
                    continue;
                }
                String ip = info.getMachineInfo().getIp();
                List<String> serviceIpList = null;
                // The first IP for a name creates the list. Later IPs append to the same list
                // object, and put stores it again under the name.
                if (null != serviceMap && serviceMap.size() > 0 && serviceMap.containsKey(serverName)) {
                    serviceIpList = serviceMap.get(serverName);
                    serviceIpList.add(ip);
                } else {
                    serviceIpList = new ArrayList<String>();
                    serviceIpList.add(ip);
                }
                serviceMap.put(serverName, serviceIpList);
            }
            if (serviceMap.size() > 0) {
                SystemMigrationLogger.info("---获取到的服务数量为：" + serviceMap.size());
                return successedNew(serviceMap);
            }
        }
        return failNew("未查询到可迁移的服务");
    }

    /**
     * 保存页面勾选的全部服务
     * serverName->services
     */
    public static List<NodeCopyNextEntity> copyNextList = null;

    /**
     * Stores the page's choice. migrationMsg maps each service name to one source IP, so each
     * service has exactly one source per task. The list is replaced on every call, not merged. A
     * missing migrationMsg or a non-string IP throws inside the try and becomes a failure
     * response.
     */
    public JSONObject saveMigrationSourceObj(Map<String, Object> requestBody) {
        try {
            String taskId = (String) requestBody.get("taskId");
            Map migrationMsgMap = (Map<String, String>) requestBody.get("migrationMsg");
            if (null == taskId || !taskId.equals(TASKID)) {
                return failNew(("taskId不一致,请检查入参"));
            }
            copyNextList = new ArrayList<>();
            Set<String> keySet = migrationMsgMap.keySet();
            for (String serverName : keySet) {
                String ip = (String) migrationMsgMap.get(serverName);
                NodeCopyNextEntity entity = new NodeCopyNextEntity();
                entity.setIp(ip);
                entity.setServerName(serverName);
                entity.setTaskId(taskId);
                SystemMigrationLogger.info("将页面勾选需要扩展节点的服务保存到内存中souce服务ip:" + ip + "//name:" + serverName + "//任务号:" + taskId);
                copyNextList.add(entity);
            }

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("节点复制保存页面信息失败saveMigrationSourceObj");
            return failNew("节点复制保存页面信息失败saveMigrationSourceObj");
        }
        return successedNew("保存成功");
    }

    /**
     * 组织页面展示的服务与分配节点信息
     * serverName  slaveIp/slavePort
     */

    public JSONObject getAllBindListObj(Map<String, Object> requestBody) {
        // Builds the page's table of services and their assigned nodes. Before any distribution is
        // stored for this task, every ticked service gets a row with its module name and at most
        // one row from queryMigrationAndPort. After distribution, each ServerMachine becomes a row
        // with its IP, machine name, port and install path, and ticked services not yet
        // distributed are appended in the first form. Distributed rows use the ServerMachine id as
        // id; undistributed rows use the service name.
        String taskId = (String) requestBody.get("taskId");
        if (null == taskId || !taskId.equals(TASKID)) {
            return failNew(("taskId入参不对：" + taskId));
        }
        if (null == copyNextList || copyNextList.size() < 1) {
            return failNew(("未勾选需要复制哪些服务节点信息"));
        }
        List<Map<String, Object>> serverMachineList = new ArrayList<>();
        // The empty branch means nothing is distributed yet; control falls through to the loop
        // after this if/else.
        if (null == distributeEntiryMap || distributeEntiryMap.size() <= 0 || null == distributeEntiryMap.get(taskId)) {

        } else {
            final MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            final List<ServerMachine> list = entiry.getServerMachineList();

            // Collects the names already covered by distributed rows, so the second loop does not
            // add a duplicate row for them.
            final Set<String> serverNameSet = new HashSet<>();

            for (ServerMachine machine : list) {
                final Map<String, Object> machineMap = new HashMap<>();
                machineMap.put("serverName", machine.getServerName());
                machineMap.put("id", machine.getId());
                machineMap.put("moduleName", machine.getServerName());

                final List<Map<String, Object>> maps = new ArrayList<>();
                final Map<String, Object> restMap = new HashMap<>();
                restMap.put("installPath", machine.getInstallPath());
                restMap.put("ip", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp());
                restMap.put("serverPort", machine.getServerPort());

                restMap.put("machineName", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getMachineName());
                serverNameSet.add(machine.getServerName());
                maps.add(restMap);
                machineMap.put("machineList", maps);
                serverMachineList.add(machineMap);
            }


            // copyNextList was already required to be non-empty at the start of the method. So
            // this branch normally returns the rows here, and the failure below is reached only if
            // another request changed the list meanwhile.
            if (null != copyNextList && copyNextList.size() > 0) {
                for (NodeCopyNextEntity entity : copyNextList) {
                    if (serverNameSet.contains(entity.getServerName())) {
                        continue;
                    }
                    final Map<String, Object> machineMap = new HashMap<>();
                    machineMap.put("serverName", entity.getServerName());
                    Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(entity.getServerName());
                    if (map != null) {
                        machineMap.put("moduleName", map.get("module"));
                    }


                    // Only the first row of queryMigrationAndPort is kept; an empty result leaves
                    // machineList empty.
                    List<Map<String, Object>> maps = MicroServerManager.getInstance().queryMigrationAndPort(entity.getServerName(), taskId);
                    List<Map<String, Object>> newMaps = new ArrayList<>();
                    if (null != maps && maps.size() > 0) {
                        newMaps.add(maps.get(0));
                    }
                    machineMap.put("id", entity.getServerName());
                    machineMap.put("machineList", newMaps);
                    serverMachineList.add(machineMap);
                }
                return successedNew(serverMachineList);
            }
            return failNew(("获取迁移服务详细信息失败"));
        }

        // Reached only when no distribution exists yet for this task. Any exception while building
        // rows is logged and ends in the failure response below.
        try {
            for (NodeCopyNextEntity entity : copyNextList) {
                final Map<String, Object> machineMap = new HashMap<>();
                machineMap.put("serverName", entity.getServerName());
                Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(entity.getServerName());
                if (map != null) {
                    machineMap.put("moduleName", map.get("module"));
                }


                List<Map<String, Object>> maps = MicroServerManager.getInstance().queryMigrationAndPort(entity.getServerName(), taskId);
                List<Map<String, Object>> newMaps = new ArrayList<>();
                if (null != maps && maps.size() > 0) {
                    newMaps.add(maps.get(0));
                }
                machineMap.put("id", entity.getServerName());
                machineMap.put("machineList", newMaps);
                serverMachineList.add(machineMap);
            }
            SystemMigrationLogger.info("展示当前需要复制哪些信息完成");
            return successedNew(serverMachineList);

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("====getAllBindListObj获取勾选了哪些服务信息展示异常:" + e.toString());
        }

        return failNew(("获取迁移服务详细信息失败"));
    }


    /**
     * 保存自动分配的表格服务信息 saveAutoDistribute
     * 执行分配的时候也需要做兼容
     */
    public static Map<String, MigationAutoDistributeEntiry> distributeEntiryMap = new HashMap<>();
    /**
     * Holds the ports recorded by distributeMachine per task id, accumulating across calls.
     * cleanTask sets it to null, and distributeMachine recreates it on demand.
     */
    public static Map<String, List<Integer>> userPortNodeCopy = new HashMap<>();

    /**
     * Auto-assigns target machines for the chosen services. Each serverList entry needs serverName
     * and count; machineIds are the candidate machines. With one service, any chosen machine
     * already running it is refused. With one machine, any chosen service already on it is
     * refused. Every count must not exceed the number of machines.
     * InstallMicroService.distributeMachine then does the assignment, and the result is merged
     * into distributeEntiryMap, so repeated calls for different services build up one
     * distribution.
     */
    public JSONObject distributeMachine(Map<String, Object> requesBody) {
        //服务,服务器
        final String taskId = (String) requesBody.get("taskId");
        final List<Map> serverList = (List<Map>) requesBody.get("serverList");
        final List<String> machineList = (List<String>) requesBody.get("machineIds");
        if (serverList == null || serverList.size() == 0) {
            return failNew(("请选择服务"));

        }
        if (machineList == null || machineList.size() == 0) {
            return failNew(("请选择服务器"));
        }
        if (serverList.size() == 1) {
            String serverName = serverList.get(0).get("serverName").toString();
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            if (null != infoList && infoList.size() > 0) {
                for (ServerInfo serverInfo : infoList) {
                    // Tests the machine id for an exact match against the chosen machines; the
                    // first conflict found ends the request.
                    if (machineList.contains(serverInfo.getMachineInfo().getId())) {
                        return failNew(("选择的服务器" + serverInfo.getMachineInfo().getIp() + ",上已有" + serverName + "服务，请重新选择服务器"));
                    }
                }
            }
        }

        if (machineList.size() == 1) {
            String id = machineList.get(0);
            for (Map map : serverList) {
                String name = map.get("serverName").toString();
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
                if (null != infoList && infoList.size() > 0) {
                    for (ServerInfo serverInfo : infoList) {
                        // Here the test is a substring check on the machine id, so an id equal to
                        // the selected one matches.
                        if (serverInfo.getMachineInfo().getId().contains(id)) {
                            return failNew(("选择的服务器" + serverInfo.getMachineInfo().getIp() + "上包含" + name + "服务，请重新选择服务器"));
                        }
                    }
                }
            }

        }

        //判断选择的服务器数量是否大于需要扩展节点数
        for (Map map : serverList) {
            // The message asks for more machines than nodes, but equal counts pass: count 2 with 2
            // machines is accepted, while count 3 with 2 machines is refused. A non-numeric count
            // throws NumberFormatException out of the method.
            int count = Integer.parseInt(map.get("count").toString());
            if (count > machineList.size()) {
                return failNew(("选择的服务器数必须大于要扩展的节点数，请排查" + map.get("serverName").toString() + "需要扩展的节点数是否正确"));
            }
        }


        SystemMigrationLogger.info("开始自动分配服务复制的节点信息");
        final InstallMicroService installMicroService = new InstallMicroService();
        JSONObject object = installMicroService.distributeMachine(serverList, machineList, taskId);
        String status = object.getString("status");
        //0代表失败，1代表成功
        if (null != status && "0".equals(status)) {
            SystemMigrationLogger.info("自动分配失败：" + object.getString("msg"));
            return failNew(object.getString("msg"));
        }
        try {
            SystemMigrationLogger.info("自动分配结束，开始组装数据返回给前端");
            List<Integer> userPortList = null;
            // cleanTask leaves this map null, so it is recreated before use.
            if (null == userPortNodeCopy) {
                userPortNodeCopy = new HashMap<>();
            }
            if (null != userPortNodeCopy && userPortNodeCopy.containsKey(taskId)) {
                userPortList = userPortNodeCopy.get(taskId);
            } else {
                userPortList = new ArrayList<>();
            }
            final List<AutoDistributeResponse> responseList = new ArrayList<>();
            if ("1".equals(status)) {
                final List<ServerMachine> serverMachineList = (List<ServerMachine>) object.get("data");
                final List<ServerMachine> newList = new ArrayList<>();
                // Keeps earlier assignments for services absent from the new result. Example: the
                // stored distribution holds weaver-a and weaver-b rows and the new call returns
                // only weaver-b rows. The old weaver-a rows are carried over, and the old weaver-b
                // rows are dropped in favour of the new ones.
                if (null != distributeEntiryMap && distributeEntiryMap.size() > 0 && null != distributeEntiryMap.get(taskId) && null != (distributeEntiryMap.get(taskId)).getServerMachineList()) {

                    final List<ServerMachine> list = distributeEntiryMap.get(taskId).getServerMachineList();
                    for (ServerMachine machineDis : list) {
                        final String serverName = machineDis.getServerName();
                        boolean flag = true;
                        for (ServerMachine machine : serverMachineList) {
                            if (machine.getServerName().equals(serverName)) {
                                flag = false;
                            }
                        }
                        if (flag) {
                            newList.add(machineDis);
                        }
                    }
                }
                // A fresh entity replaces the stored one. An install path or JDK path saved
                // earlier for this task is therefore not carried over, and saveTargetInstallPath
                // must run after the last distribution.
                final MigationAutoDistributeEntiry entiry = new MigationAutoDistributeEntiry();
                entiry.setTaskId(taskId);

                if (null != newList && newList.size() > 0) {
                    for (ServerMachine machine : newList) {
                        serverMachineList.add(machine);
                    }
                }

                entiry.setServerMachineList(serverMachineList);

                distributeEntiryMap.put(taskId, entiry);
                for (ServerMachine machine : serverMachineList) {
                    AutoDistributeResponse response = new AutoDistributeResponse();
                    String machineId = machine.getMachineId();
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    response.setIp(machineInfo.getIp());
                    response.setId(machine.getId());
                    response.setServerName(machine.getServerName());
                    response.setServerPort(machine.getServerPort());

                    //记录分配的端口，供用户手动创建时判断端口占用
                    if (null != machine.getServerPort()) {
                        // A non-numeric port throws here. The outer catch prints it and the method
                        // returns the helper's message as a failure, although the merged
                        // distribution has already been stored.
                        userPortList.add(Integer.parseInt(machine.getServerPort()));
                    }

                    responseList.add(response);
                }
                // The list is stored back under the task id, so ports from every successful call
                // accumulate.
                userPortNodeCopy.put(taskId, userPortList);
                return successedNew(responseList);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return failNew(object.getString("msg"));
    }

    /**
     * Copies ports edited in the page table into the stored distribution, in memory only;
     * modifyPort is the method that also writes server_machine. Each row gives serverName, ip and
     * serverPort. The IP is turned into a machine id, and every ServerMachine with that machine id
     * and service name takes the new port. Returns false for an empty serverList, a task with no
     * distribution, or a distribution with no machines.
     */
    public boolean saveAutoDistribute(Map<String, Object> requesBody) {
        final List<Map> serverList = (List<Map>) requesBody.get("serverList");
        final String taskId = (String) requesBody.get("taskId");
        if (null != serverList && serverList.size() > 0) {
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            if (null == entiry) {
                SystemMigrationLogger.info("未获取到上一步批量分配结果的信息");
                return false;
            }
            List<ServerMachine> serverMachineList = entiry.getServerMachineList();
            if (null != serverMachineList && serverMachineList.size() >= 1) {
                SystemMigrationLogger.info("节点复制全部分配完成后，开始保存分配信息。");
                for (int i = 0; i < serverList.size(); i++) {
                    Map map = serverList.get(i);
                    if (null != map) {
                        final String serverName = (String) map.get("serverName");
                        final String ip = (String) map.get("ip");
                        //ip转id
                        final String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
                        //设置端口号
                        final String serverPort = (String) map.get("serverPort");
                        for (ServerMachine machine : serverMachineList) {
                            if (machine.getMachineId().equals(machineId) && machine.getServerName().equals(serverName)) {
                                machine.setServerPort(serverPort);
                            }
                        }
                    }
                }
                entiry.setServerMachineList(serverMachineList);
                // The list was edited in place, so storing the same entity again only confirms the
                // entry.
                distributeEntiryMap.put(taskId, entiry);
                return true;
            } else {
                SystemMigrationLogger.info("未获取到上一步自动分配结果的信息");
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * 保存服务的部署路径
     */

    public JSONObject saveTargetInstallPath(Map<String, Object> requesBody) {
        // jdk_dir is read from the install configuration before the inputs are validated, so a
        // missing setting fails even a well-formed request. Both paths are stored on the task's
        // distribution for the run paths. A task with no distribution makes the lookup return
        // null, which throws inside the try and ends as the generic save failure.
        String taskId = (String) requesBody.get("taskId");
        String installPath = (String) requesBody.get("installPath");
        String javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        if (null == javaPath || javaPath.length() < 1) {
            return failNew("保存失败，找不到install.properties中配置的jdk_dir");
        }


        if (null == taskId || taskId.length() < 1 || null == installPath || installPath.length() < 1) {
            return failNew("保存失败，未传入正确入参");
        }
        try {
            MigationAutoDistributeEntiry entity = distributeEntiryMap.get(taskId);
            entity.setInstallPath(installPath);
            entity.setJavaPath(javaPath);
            SystemMigrationLogger.info("保存服务部署路径完成：" + installPath);
            return successedNew("保存完成");
        } catch (Exception e) {
            e.printStackTrace();
            return failNew("保存失败");

        }
    }


    /**
     * 环境检查
     */
    public JSONObject checkEnvMethod(Map<String, Object> requesBody) {
        // Checks the targets before the copy and reports each step to the page named by
        // targetPage. After the agent check and a short pause, it requires a stored distribution
        // with machines. It then checks disk space under the install path on every target, and for
        // each target creates the JDK and makes the install directory. The first failure returns;
        // directories and JDKs created for earlier targets stay in place.
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");
        if (null == taskId) {
            return failNew(("taskId入参异常"));
        }
        if (null == targetPage) {
            return failNew(("targetPage入参异常"));
        }
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        wsUtil.sendWsMessage("环境检查开始....");

        if (!EnvCheck.checkRobotStatus()) {
            wsUtil.sendWsMessage("检查代理节点联通性不通过....");
            return failNew("检查代理节点联通性不通过");
        }

        //环境与页面需要一段延时，代码绑定wss在Java程序中,当前线程睡2秒再进行处理
        try {
            // An interrupt during this pause is rethrown as a RuntimeException instead of becoming
            // a failure response.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        //检查distributeEntiryMap
        if (null != distributeEntiryMap && distributeEntiryMap.size() >= 1) {
        } else {
            // Fails when no task has any distribution. A distribution that exists only for another
            // task id is caught by the null check that follows.
            wsUtil.sendWsMessage("需要复制的节点信息获取失败....");
            return failNew(("需要复制的节点信息获取失败"));
        }
        MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
        if (null == entiry) {
            SystemMigrationLogger.info(("taskId获取不到distributeEntiryMap中内容"));
            wsUtil.sendWsMessage(("需要复制的节点信息获取失败...."));
            return failNew(("需要复制的节点信息获取失败"));
        }

        SystemMigrationLogger.info("insatllPath:" + entiry.getInstallPath() + "//jdk:" + entiry.getJavaPath());
        List<ServerMachine> serverMachineList = entiry.getServerMachineList();


        if (null != serverMachineList && serverMachineList.size() >= 1) {
        } else {
            SystemMigrationLogger.info("获取不到已经分配好的serverMachineList信息");
            wsUtil.sendWsMessage("获取不到已经分配好的serverMachineList信息");
            return failNew(("需要复制的节点信息获取失败"));
        }


        final String inputInstallPath = entiry.getInstallPath();
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        if (null != enableMachineInfo && enableMachineInfo.size() >= 1) {

        } else {
            SystemMigrationLogger.info("找不到当前环境里的MachineInfo");
            wsUtil.sendWsMessage(("找不到当前环境里的MachineInfo"));
            return failNew(("获取不到当前环境服务器信息"));
        }

        //检查各目标服务器部署路径的磁盘空间
        for (ServerMachine serverMachine : serverMachineList) {
            // 30d is the threshold handed to EnvCheck.checkPathDisk for each target's machine id
            // and the chosen install path. Anything other than the literal "success" is treated as
            // the error text to show.
            String checkRes = EnvCheck.checkPathDisk(30d, serverMachine.getMachineId(), inputInstallPath);
            if (!"success".equals(checkRes)) {
                wsUtil.sendWsMessage(checkRes);
                try {
                    // After a failed disk check the request thread waits 600,000 ms (ten minutes)
                    // before the failure is returned.
                    Thread.sleep(10 * 60 * 1000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return failNew(checkRes);
            }
        }

        final InstallMicroService installMicroService = new InstallMicroService();
        for (ServerMachine serverMachine : serverMachineList) {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());


            //复制该机器的JDK
            try {
                // createJdk runs once per ServerMachine, so a machine that receives two services
                // is asked twice.
                boolean flag = installMicroService.createJdk(machineInfo.getId());
                SystemMigrationLogger.info("拷贝jdk:" + flag);
                if (!flag) {
                    wsUtil.sendWsMessage("拷贝JDK失败!");
                    return failNew(("拷贝JDK失败"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                wsUtil.sendWsMessage("拷贝JDK出现异常!");
                SystemMigrationLogger.info("拷贝JDK出现异常");
                return failNew(("拷贝JDK出现异常"));
            }

            //创建安装目录，主节点本地创建，其他节点调用代理节点创建

            if (machineInfo.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                // The machine with this fixed id is handled in this process, with the directory
                // made through java.io.File; every other machine is asked through the robot
                // endpoint checkEnvNodeCopy. A false result from mkdirs does not fail the check;
                // only an exception does.
                try {
                    if (!(new File(inputInstallPath)).exists()) {
                        (new File(inputInstallPath)).mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("无法创建页面设置的部署路径:" + inputInstallPath);
                    wsUtil.sendWsMessage("无法创建页面设置的部署路径:" + inputInstallPath);
                    return failNew("无法创建页面设置的部署路径:" + inputInstallPath);
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("installPath", inputInstallPath);
                // The robot call carries the install path. Its two timeout arguments are
                // 21,600,000 ms (six hours) and 15,000 ms. Success requires the response status to
                // read as "1".
                String respon = HttpClient.doPostSecurity("checkEnvNodeCopy", "e-monitor-robot-e10",
                        machineInfo.getIp(), map, 21600 * 1000, 15 * 1000);
                SystemMigrationLogger.info("服务节点复制调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                if (null != jsonObject && null != jsonObject.getString("status")
                        && "1".equals(jsonObject.getString("status"))) {
                    SystemMigrationLogger.info("代理节点创建文件夹成功");
                } else {
                    wsUtil.sendWsMessage(machineInfo.getIp() + "服务器上创建该路径失败:" + inputInstallPath);
                    return failNew(machineInfo.getIp() + "服务器上创建该路径失败:" + inputInstallPath);
                }
            }

        }
        wsUtil.sendWsMessage("环境检查通过");
        return successedNew("环境检查通过");
    }

    /**
     * Resolved once when the class is initialised and shared by all instances. modifyPort, both
     * run paths and renameServerAndLogicDelete write server_machine through it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 改变页面的端口号
     */
    public boolean modifyPort(String id, String port, String taskId) {
        // Changes one assigned port both in the stored distribution and in server_machine, matched
        // by the ServerMachine id. With no distribution at all it returns true without changes. A
        // task id with no entry throws inside the try and returns false.
        try {
            if (null != distributeEntiryMap && distributeEntiryMap.size() > 0) {
                MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
                List<ServerMachine> list = entiry.getServerMachineList();
                for (ServerMachine machine : list) {
                    if (machine.getId().equals(id)) {
                        machine.setServerPort(port);
                        final String updateSql = "update server_machine set server_port =? where id =?";
                        jdbcTemplate.update(updateSql, port, id);
                    }
                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("修改端口号异常：" + e.toString());
            return false;
        }

        return true;
    }


    /**
     * Set by any transfer thread that fails and read after all of them finish. CountDownLatch
     * makes writes done before countDown visible once await returns, so the read after the latch
     * sees every thread's result.
     */
    public static boolean asyncTransError = false;

    /**
     * Runs the packaging copy. Sources are stopped and zipped on their machines and collected
     * here, and each zip is sent to its target and unpacked with paths, ports and IPs rewritten.
     * Then the weaver-im server list and nginx upstreams are updated, server_machine rows are
     * activated, sources are retired, standalone settings and plugins are handled, and the task is
     * cleaned. Failures before the transfers change nothing on the targets; once transfers start,
     * later failures leave earlier steps done.
     */
    public JSONObject migrationStart(Map<String, Object> requesBody) {
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");

        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1) {
            wsUtil.sendWsMessage("未传入正确入参");
            return failNew(("未传入正确入参"));
        }
        if (null == copyNextList || copyNextList.size() < 1) {
            wsUtil.sendWsMessage("无法获取需要迁移的服务信息");
            SystemMigrationLogger.info("无法获取需要迁移的服务信息:copyNextList");
            return failNew(("无法获取需要迁移的服务信息"));
        }
        if (null == distributeEntiryMap.get(taskId)) {
            wsUtil.sendWsMessage("解析不到自动分配的结果，节点复制停止，取消重新开始节点复制");
            return failNew(("解析不到自动分配的结果，节点复制停止，取消重新开始节点复制"));
        }

        final MigationAutoDistributeEntiry distributeEntiry = distributeEntiryMap.get(taskId);
        String totalInstallPath = distributeEntiry.getInstallPath();
        String javaPath = distributeEntiry.getJavaPath();
        final List<ServerMachine> serverMachineList = distributeEntiry.getServerMachineList();


        if (null == totalInstallPath || null == javaPath || totalInstallPath.length() < 1 || javaPath.length() < 1) {
            SystemMigrationLogger.info("获取到的安装路径和jdk路径异常installPath:" + totalInstallPath + "//jdkPath:" + javaPath);
            wsUtil.sendWsMessage("获取到的安装路径和jdk路径异常，暂停节点复制");
            return failNew(("获取到的安装路径和jdk路径异常，暂停节点复制"));
        }

        if (null != serverMachineList && serverMachineList.size() >= 1) {
        } else {
            wsUtil.sendWsMessage("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
            SystemMigrationLogger.info("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
            return failNew(("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作"));
        }
        wsUtil.sendWsMessage("开始打包服务，大概需要5-40分钟，请等待....");
        //打包逻辑：调用源服务器打包
        //迁移逻辑：保存文件到对应的ip,保存文件调用创建文件夹逻辑

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Each run gets its own folder under ZipFolderService.MIGRATION_DIR, named node_copy_ plus
        // the current time string. The folder holds the zips and the downloaded
        // weaver-im.properties.
        final String name = "node_copy_" + EnvCheck.getCurrentTimeString();
        final String nodeCopyFileDir = ZipFolderService.MIGRATION_DIR + File.separator + name;
        if (!(new File(nodeCopyFileDir)).exists() || !(new File(nodeCopyFileDir)).isDirectory()) {
            SystemMigrationLogger.info("创建节点复制功能存储文件的文件夹:" + nodeCopyFileDir);
            (new File(nodeCopyFileDir)).mkdirs();
        }
        // Filled by packageNodeFile with the source ServerInfo of each chosen service;
        // transFileAsync later finds its source here by service name.
        List<ServerInfo> packageSerberInfoList = new ArrayList<ServerInfo>();

        JSONObject res = packageNodeFile(targetPage, nodeCopyFileDir, packageSerberInfoList);
        // packageNodeFile returns null on success and a failure object otherwise, which is passed
        // back unchanged.
        if (res != null) {
            return res;
        }

        //存储节点和gateway,weaver-im,
        int addWeaverImNode = 0;
        List<String> addWeaverImIpList = new ArrayList<>();
        List<ServerMachine> gatewayList = new ArrayList<>();
        List<ServerMachine> e10List = new ArrayList<>();
        List<ServerMachine> secondList = new ArrayList<>();

        // Sorts targets for the edits after the copy, and a name can match more than one test.
        // Here "gateway" also catches open gateways, while migrationStartXC splits them. Each
        // weaver-im target adds one to the count and its IP to the list, and modifyNacosWeaverIm
        // requires the two to agree.
        for (ServerMachine machine : serverMachineList) {
            String serverName = machine.getServerName();
            if (serverName.equals("weaver-im")) {
                addWeaverImNode++;
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                addWeaverImIpList.add(ip);
            }
            if (serverName.contains("gateway")) {
                gatewayList.add(machine);
            }
            if (serverName.equals("E10")) {
                e10List.add(machine);
            }
            if (serverName.contains("weaver-second")) {
                secondList.add(machine);
            }
        }

        //服务迁移保存文件到服务器上
        final CountDownLatch tansLatch = new CountDownLatch(serverMachineList.size());
        // Reset before any thread starts, so a failure flag left by an earlier run does not count
        // against this one.
        asyncTransError = false;
        try {
            // The latch holds one count per target. Each thread gets its own one-count latch for
            // transFileAsync and counts this shared latch down in its own finally, so await
            // returns once every thread has ended, whether it succeeded, failed or threw.
            for (ServerMachine machine : serverMachineList) {
                //捕获到异常，处理逻辑
                Thread thread = new Thread(() -> {
                    boolean transOk = false;
                    try {
                        // A transfer counts as good only when transFileAsync returns null; any
                        // returned failure object or thrown exception sets asyncTransError.
                        transOk = null == transFileAsync(targetPage, totalInstallPath, javaPath, nodeCopyFileDir, packageSerberInfoList, machine, new CountDownLatch(1));
                    } finally {
                        if (!transOk) {
                            asyncTransError = true;
                        }
                        tansLatch.countDown();
                    }
                });
                thread.start();
            }


            SystemMigrationLogger.info("等待打包后的文件传输到对应服务器上，大概5-40分钟，请等待....");
            wsUtil.sendWsMessage("等待打包后的文件传输到对应服务器上，大概5-40分钟，请等待....");
            // There is no timeout, so the request waits for the slowest transfer, which the page
            // message puts at 5 to 40 minutes.
            tansLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包后的文件传输到对应服务器上抛出异常");

            wsUtil.sendWsMessage("打包后的文件传输到对应服务器上抛出异常");
            return failNew("打包后的文件传输到对应服务器上抛出异常");
        }


        // Any single failed transfer stops the run here, before weaver-im, nginx or the database
        // are touched. Zips already unpacked on other targets remain in place.
        if (asyncTransError) {
            SystemMigrationLogger.info("transFileAsync方法中对文件传输解压修改配置过程异常，需排查日志");
            wsUtil.sendWsMessage("文件传输解压失败，请联系管理员....");
            return failNew(("文件传输解压失败，请联系管理员"));
        }


        if (addWeaverImNode > 0) {
            //那说明有新增的weaver-im，需要处理把新增的ip，加到文件中，读配置文件，最后一个ip，累加到后面
            try {
                // Rewrites the weaver-im server list in Nacos using the source IP from
                // copyNextList and the new IPs. A false result or an exception stops the run
                // before nginx and the database are changed.
                final boolean flag = modifyNacosWeaverIm(nodeCopyFileDir, targetPage, addWeaverImNode, addWeaverImIpList);
                if (!flag) {
                    SystemMigrationLogger.info("处理weaver-im.properties失败");
                    wsUtil.sendWsMessage("处理weaver-im.properties失败");
                    return failNew(("处理weaver-im.properties失败,请联系管理员"));
                } else {
                    SystemMigrationLogger.info("处理weaver-im.properties完成");
                    wsUtil.sendWsMessage("处理weaver-im.properties完成");
                }
            } catch (Exception e) {
                e.printStackTrace();
                wsUtil.sendWsMessage("处理weaver-im.properties抛出异常，请联系管理员");
                SystemMigrationLogger.info("处理weaver-im.properties新增weaver.im.server.list失败" + e.toString());
                return failNew(("处理weaver-im.properties抛出异常，请联系管理员"));
            }


        }


        // For each new second-development node, conf.d/e10.conf on every nginx instance is scanned
        // for the "ip:port;" text of the first registered instance. Each matching line is
        // commented and the new server line follows it. Example: keyWord "hostA:8080;" and target
        // hostB on port 9090 turn "server hostA:8080;" into "#server hostA:8080;" plus "server
        // hostB:9090;". Errors here are only logged and the run goes on.
        if (null != secondList && secondList.size() > 0) {
            //说明有二开服务扩展，需要修改ng配置
            try {
                for (ServerMachine machine : secondList) {
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    // addLine already ends in a newline and the lines are later joined with "\n",
                    // so each inserted server line is followed by an empty line in the written
                    // file.
                    String addLine = "server " + ip + ":" + port + ";" + "\n";
                    String targetServerName = "nginx";
                    String serverName = machine.getServerName();
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    String keyWord = infoList.get(0).getMachineInfo().getIp() + ":" + infoList.get(0).getServerport() + ";";
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(targetServerName);
                    SystemMigrationLogger.info("keyWord:" + keyWord + "//addLine:" + addLine);
                    for (ServerInfo serverInfo : serverInfos) {
                        //用相对路径获取目标的ng配置
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew = new ArrayList<>();
                            for (String line : lines) {
                                if (line.contains(keyWord)) {
                                    linesNew.add("#" + line);
                                    SystemMigrationLogger.info("line:" + line + "///addNewLine:" + addLine);
                                    linesNew.add(addLine);
                                    flag = true;
                                    continue;
                                }
                                linesNew.add(line);
                            }
                            if (flag) {
                                SystemMigrationLogger.info("111111");
                                // The backup name carries the time to the second. The pause after
                                // it makes the next backup in this loop get a later name.
                                final String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                                Thread.sleep(2000);
                                File e10ConfBak = new File(serverInfo.getServerDir(), "conf.d/e10.conf_bak" + dataStr);
                                SystemMigrationLogger.info("222222222");
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));


                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                                String.join("\n", linesNew),
                                                serverInfo.getMachineInfo().getId())
                                );
                            } else {
                                SystemMigrationLogger.info("返回值为false，没有需要新增的ng配置");
                            }
                        }
                        // Sent once per nginx instance, whether or not that instance had the file
                        // or a matching line.
                        wsUtil.sendWsMessage("E10单体节点以后，修改nginx配置完成，请重启nginx服务");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("抛出异常：" + e.toString());
            }
        }


        // Applies the same rewrite as for second-development nodes, keyed on the first registered
        // E10 instance; errors are again only logged.
        if (null != e10List && e10List.size() > 0) {
            //说明有E10单体服务扩展，需要修改ng配置
            try {
                for (ServerMachine machine : e10List) {
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String addLine = "server " + ip + ":" + port + ";" + "\n";
                    String targetServerName = "nginx";
                    String serverName = machine.getServerName();
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                    String keyWord = infoList.get(0).getMachineInfo().getIp() + ":" + infoList.get(0).getServerport() + ";";
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(targetServerName);
                    SystemMigrationLogger.info("keyWord:" + keyWord + "//addLine:" + addLine);
                    for (ServerInfo serverInfo : serverInfos) {
                        //用相对路径获取目标的ng配置
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew = new ArrayList<>();
                            for (String line : lines) {
                                if (line.contains(keyWord)) {
                                    linesNew.add("#" + line);
                                    SystemMigrationLogger.info("line:" + line + "///addNewLine:" + addLine);
                                    linesNew.add(addLine);
                                    flag = true;
                                    continue;
                                }
                                linesNew.add(line);
                            }
                            if (flag) {
                                SystemMigrationLogger.info("111111");
                                final String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                                Thread.sleep(2000);
                                File e10ConfBak = new File(serverInfo.getServerDir(), "conf.d/e10.conf_bak" + dataStr);
                                SystemMigrationLogger.info("222222222");
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));


                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                                String.join("\n", linesNew),
                                                serverInfo.getMachineInfo().getId())
                                );
                            } else {
                                SystemMigrationLogger.info("返回值为false，没有需要新增的ng配置");
                            }
                        }
                        wsUtil.sendWsMessage("E10单体节点以后，修改nginx配置完成，请重启nginx服务");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("抛出异常：" + e.toString());
            }

        }


        // Gateways differ from the two blocks above in three ways. The source is the IP ticked in
        // copyNextList (the last entry whose name contains the gateway name), the port comes from
        // the first registered instance, and any exception fails the whole run. Example: source
        // hostA with first port 8080 gives keyWord "hostA:8080;". If no registered instance has
        // the source IP, souceInfo stays null and the resulting exception ends in the failure
        // response.
        if (null != gatewayList && gatewayList.size() > 0) {
            //说明有网关服务扩展，需要修改ng配置
            try {
                for (ServerMachine machine : gatewayList) {
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                    String port = machine.getServerPort();
                    String targetServerName = "nginx";

                    String serverName = machine.getServerName();
                    String sourceIp = "";
                    for (NodeCopyNextEntity copyNextEntity : copyNextList) {
                        if (copyNextEntity.getServerName().contains(serverName)) {
                            sourceIp = copyNextEntity.getIp();
                        }
                    }

                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

                    ServerInfo souceInfo = null;
                    for (ServerInfo serverInfo : infoList) {
                        if (serverInfo.getMachineInfo().getIp().equals(sourceIp)) {
                            souceInfo = serverInfo;
                        }
                    }

                    String keyWord = souceInfo.getMachineInfo().getIp() + ":" + infoList.get(0).getServerport() + ";";
                    final String addLine = "server " + ip + ":" + port + ";" + "\n";
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(targetServerName);
                    for (ServerInfo serverInfo : serverInfos) {
                        //用相对路径获取目标的ng配置
                        File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                        if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                            List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                            boolean flag = false;
                            List<String> linesNew = new ArrayList<>();
                            for (String line : lines) {
                                if (line.contains(keyWord)) {
                                    linesNew.add("#" + line);
                                    SystemMigrationLogger.info("e10.conf中按行读取:" + line);
                                    linesNew.add(addLine);
                                    flag = true;
                                    continue;
                                }
                                linesNew.add(line);
                                SystemMigrationLogger.info("e10.conf中按行读取:" + line);
                            }
                            if (flag) {
                                // This backup name uses only the day (hutool formatDate), so two
                                // edits of the same file on one day aim at the same backup name.
                                final File e10ConfBak = new File(serverInfo.getServerDir(), "conf.d/e10.conf_bak" + DateUtil.formatDate(new Date()));
                                SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));


                                SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +
                                        RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                                String.join("\n", linesNew),
                                                serverInfo.getMachineInfo().getId())
                                );
                            }
                        }
                        wsUtil.sendWsMessage("网关复制节点以后，修改nginx配置完成，请重启nginx服务");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("网关复制节点以后，修改nginx中e10.conf配置异常");
                wsUtil.sendWsMessage(("网关复制节点以后，修改nginx中e10.conf配置异常"));
                return failNew(("网关复制节点以后，修改nginx中e10.conf配置异常"));
            }
        }

        boolean E10Flag = false;
        boolean secondFlag = false;

        // Records one cluster change message for the whole run, before the per-node updates.
        ClusterChangeMsgMapper.insert("1", "做了节点迁移操作");
        for (ServerMachine machine : serverMachineList) {
            String id = machine.getId();
            String serverName = machine.getServerName();

            //新安装路径 = 总安装路径 + 源服务的目录名
            final List<ServerInfo> infoList1 = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            // Example: install path "/data/new" and a source at "/opt/e10/weaver-x" give
            // "/data/new/weaver-x", matching where masterHandle unpacks.
            String dirName = new File(infoList1.get(0).getInstallPath()).getName();
            String updateInstallPath = totalInstallPath + File.separator + dirName;

            // Only in standalone Nacos mode do E10 and secondev targets trigger
            // modifyStandAloneConfig after the loop.
            if (NacosService.isStandAlone() && serverName.equals("E10")) {
                E10Flag = true;
            }
            if (NacosService.isStandAlone() && serverName.contains("weaver-secondev")) {
                secondFlag = true;
            }

            if (serverName.contains("weaver-im")) {
                // weaver-im keeps the first registered instance's install path, matching its
                // unpack into the parent of the source folder.
                updateInstallPath = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0).getInstallPath();
            }

            final String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            //修改server_machine的状态、安装路径和任务号
            final String update_server_machineSql = " update server_machine set status =4 ,install_path=?,enable=1 ,deleted = 0, task_Id=? where  id=?";
            try {
                SystemMigrationLogger.info("开始执行" + update_server_machineSql);
                // status 4, enable 1 and deleted 0 activate the new row, stamped with the id from
                // getSuccessTaskId. A failure here stops the run, and rows updated earlier in the
                // loop stay updated.
                jdbcTemplate.update(update_server_machineSql, updateInstallPath, successTaskId, id);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("执行修改server_machine数据库状态的脚本失败:" + e.toString());
                wsUtil.sendWsMessage("执行修改server_machine数据库状态的脚本失败:" + e.toString());
                return failNew(("执行修改server_machine数据库状态的脚本失败，请联系管理员"));
            }

            //删除原节点的数据，逻辑删除&&重命名
            try {
                // Called once per target row with that row's service name. Its boolean result is
                // ignored; only an exception is reported.
                renameServerAndLogicDelete(serverName, wsUtil);
            } catch (Exception e) {
                e.printStackTrace();
                wsUtil.sendWsMessage(("节点迁移最后一步，删除源节点信息失败，请联系管理员处理"));
                SystemMigrationLogger.info("节点迁移最后一步，删除源节点信息失败抛出异常:" + e.toString());
            }
        }
        if (E10Flag || secondFlag) {
            // A result other than "success" is shown, and the thread then waits 120 s before
            // carrying on; the run does not fail on it.
            String msg = NodeE10StandAloneService.modifyStandAloneConfig();
            if (!msg.equals("success")) {
                wsUtil.sendWsMessage(msg);
                try {
                    Thread.sleep(120 * 1000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }


        try {
            // Collects the IPs of E10 Java services other than secondev, gateway, weaver-im and
            // backserver, and installs the docker plugin once per IP. Only after a successful
            // docker install do the three other install helpers run, and they take no IP. Plugin
            // errors are logged and do not fail the run.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
            if (null != infoList && infoList.size() > 0) {
                Set<String> pluginSet = new HashSet<String>();
                for (ServerInfo info : infoList) {
                    String serverName = info.getServerName();
                    if (serverName.contains("weaver-secondev") || serverName.contains("gateway") || serverName.contains("weaver-im") || serverName.contains("backserver")) {
                        continue;
                    }
                    pluginSet.add(info.getMachineInfo().getIp());
                }
                if (pluginSet.size() > 0) {
                    SystemMigrationLogger.info("处理插件安装问题，先给各个业务服务节点安装docker插件");
                    for (String ip : pluginSet) {
                        boolean result = new DockerInstallHelper().install(ip);
                        SystemMigrationLogger.info("安装docker插件结果:" + result);
                        if (result) {
                            boolean install = new LibreofficeInstallHelper().install();
                            boolean install2 = new GoogleChromeInstallHelper().install();
                            boolean install3 = new WkhtmltopdfInstallHelper().install();
                            SystemMigrationLogger.info("安装libreoffice:" + install + ",安装google-chrome:" + install2 + ",安装wkhtmltopdf:" + install3);
                        }
                    }
                } else {
                    SystemMigrationLogger.info("没有需要安装插件的节点,请联系系统管理员");
                    wsUtil.sendWsMessage("没有需要安装插件的节点,请联系系统管理员");
                }

            } else {
                SystemMigrationLogger.info("无法获取serverInfo信息，联系管理员处理");
                wsUtil.sendWsMessage("无法获取serverInfo信息，联系管理员处理");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理插件安装问题失败:" + e.toString());
        }


        wsUtil.sendWsMessage("节点迁移动作完成");
        try {
            // cleanTask runs only after a five-second pause. An interrupt during the pause throws
            // and skips the cleanup, leaving the task in place.
            Thread.sleep(5 * 1000L);
            cleanTask();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return successedNew("节点迁移动作完成");
    }

    /**
     * Set by migrationStartXC for its page. Until then it is null and showMsg only logs. All calls
     * on the same instance share it.
     */
    MigrationWsUtilForNode msgHolder = null;

    /**
     * Sends to the page when a holder exists and always writes the log.
     */
    private void showMsg(String msg) {
        if (msgHolder != null) {
            msgHolder.sendWsMessage(msg);
        }
        SystemMigrationLogger.info(msg);

    }


    /**
     * Runs the copy through MigrationInstallService.migrateNode instead of packaging here. The
     * same checks on task, copyNextList and distribution come first. After a successful install it
     * updates weaver-im in Nacos, rewrites nginx for four service groups, activates server_machine
     * rows with each node's own install path, writes a stop flag and retires each source, adjusts
     * standalone settings and installs plugins. nginx results are not checked, so a failed edit
     * does not stop the run.
     */
    public JSONObject migrationStartXC(Map<String, Object> requesBody) {
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");


        msgHolder = new MigrationWsUtilForNode(targetPage);
        if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1) {
            showMsg("未传入正确入参");
            return failNew(("未传入正确入参"));
        }


        showMsg("开始迁移节点v=20260416");
        if (null == copyNextList || copyNextList.size() < 1) {
            showMsg("xc无法获取需要迁移的服务信息");
            return failNew(("xc无法获取需要迁移的服务信息"));
        }

        // Logs the services to be retired (copyNextList) as pretty JSON to the xcMigation log
        // before anything changes.
        LogUtil.writeLog("xcMigation", "", "待删除节点:" + JSONUtil.toJsonPrettyStr(copyNextList));
        if (null == distributeEntiryMap.get(taskId)) {
            return failNew(("解析不到自动分配的结果，节点复制停止，取消重新开始节点复制"));
        }

        final MigationAutoDistributeEntiry distributeEntiry = distributeEntiryMap.get(taskId);
        LogUtil.writeLog("xcMigation", "", "待安装节点:" + JSONUtil.toJsonPrettyStr(distributeEntiry));
        String totalInstallPath = distributeEntiry.getInstallPath();
        String javaPath = distributeEntiry.getJavaPath();
        final List<ServerMachine> serverMachineList = distributeEntiry.getServerMachineList();


        if (null == totalInstallPath || null == javaPath || totalInstallPath.length() < 1 || javaPath.length() < 1) {
            showMsg("获取到的安装路径和jdk路径异常，暂停节点复制");
            return failNew(("获取到的安装路径和jdk路径异常，暂停节点复制"));
        }

        if (null != serverMachineList && serverMachineList.size() >= 1) {
        } else {
            showMsg("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作");
            return failNew(("获取自动分配结果异常，找不到自动分配的数据，暂停节点复制操作"));
        }
        showMsg("xc开始迁移服务，请等待....");


        // A false result, including an exception inside migrateNode, ends the run before any
        // config or database change.
        boolean succ = migrateNode(serverMachineList, targetPage, taskId);
        showMsg("迁移结果：" + (succ ? "成功" : "失败"));
        if (!succ) {
            return failNew("安装失败");
        }


        //存储节点和gateway,weaver-im,

        int addWeaverImNode = 0;
        List<String> addWeaverImIpList = new ArrayList<>();
        List<ServerMachine> gatewayList = new ArrayList<>();
        List<ServerMachine> opengatewayList = new ArrayList<>();

        List<ServerMachine> e10List = new ArrayList<>();
        List<ServerMachine> secondList = new ArrayList<>();

        for (ServerMachine machine : serverMachineList) {
            String serverName = machine.getServerName();
            if (serverName.equals("weaver-im")) {
                addWeaverImNode++;
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp();
                addWeaverImIpList.add(ip);
            }
            // editNginxConfigLine takes the service name from the first element only. Gateways and
            // open gateways therefore go into separate lists, so each call covers one service.
            if (serverName.contains("gateway") && !serverName.contains("open")) {
                gatewayList.add(machine);
            }
            if (serverName.contains("gateway") && serverName.contains("open")) {
                opengatewayList.add(machine);
            }
            if (serverName.equals("E10")) {
                e10List.add(machine);
            }
            if (serverName.contains("weaver-second")) {
                secondList.add(machine);
            }
        }

        // The folder here only holds the downloaded weaver-im.properties; this path produces no
        // zips.
        final String name = "node_copy_" + EnvCheck.getCurrentTimeString();
        final String nodeCopyFileDir = ZipFolderService.MIGRATION_DIR + File.separator + name;
        new File(nodeCopyFileDir).mkdirs();


        //weaver-im replace
        if (addWeaverImNode > 0) {
            //那说明有新增的weaver-im，需要处理把新增的ip，加到文件中，读配置文件，最后一个ip，累加到后面
            try {
                final boolean flag = modifyNacosWeaverIm(nodeCopyFileDir, targetPage, addWeaverImNode, addWeaverImIpList);
                if (!flag) {
                    showMsg("处理weaver-im.properties失败");
                    return failNew(("处理weaver-im.properties失败,请联系管理员"));
                } else {
                    showMsg("处理weaver-im.properties完成");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showMsg("处理weaver-im.properties抛出异常，请联系管理员");
                return failNew(("处理weaver-im.properties抛出异常，请联系管理员"));
            }


        }


        //二开
        editNginxConfigLine(secondList, copyNextList);

        //单体
        editNginxConfigLine(e10List, copyNextList);


        //gateway
        editNginxConfigLine(gatewayList, copyNextList);

        //open-gateway
        editNginxConfigLine(opengatewayList, copyNextList);
        showMsg("修改nginx配置完成");


        boolean E10Flag = false;
        boolean secondFlag = false;

        ClusterChangeMsgMapper.insert("1", "做了节点迁移操作");
        for (ServerMachine machine : serverMachineList) {
            String id = machine.getId();
            // The base install path is fetched per node and replaces the task-wide path; the
            // service folder name is appended below.
            totalInstallPath = new MigrationInstallService().getInstallPath(id);
            String serverName = machine.getServerName();

            //新安装路径 = 总安装路径 + 源服务的目录名
            final List<ServerInfo> infoList1 = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            String dirName = new File(infoList1.get(0).getInstallPath()).getName();
            String updateInstallPath = totalInstallPath + File.separator + dirName;

            if (NacosService.isStandAlone() && serverName.equals("E10")) {
                E10Flag = true;
            }
            if (NacosService.isStandAlone() && serverName.contains("weaver-secondev")) {
                secondFlag = true;
            }

            if (serverName.contains("weaver-im")) {
                updateInstallPath = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0).getInstallPath();
            }

            final String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            //修改server_machine的状态、安装路径和任务号
            final String update_server_machineSql = " update server_machine set status =4 ,install_path=?,enable=1 ,deleted = 0, task_Id=? where  id=?";
            try {
                SystemMigrationLogger.info("开始执行" + update_server_machineSql);
                jdbcTemplate.update(update_server_machineSql, updateInstallPath, successTaskId, id);
            } catch (Exception e) {
                e.printStackTrace();
                showMsg("执行修改server_machine数据库状态的脚本失败:" + e.toString());
                return failNew(("执行修改server_machine数据库状态的脚本失败，请联系管理员"));
            }

            //删除原节点的数据，逻辑删除&&重命名
            try {
                //写入停服标记
                File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
                // Sets stopFlag=stop in manualEnv.properties under the external config path before
                // each source is retired.
                PropUtil.writeProperties(manualEnvFile.getAbsolutePath(), "stopFlag", "stop");
                renameServerAndLogicDelete(serverName, msgHolder);

            } catch (Exception e) {
                e.printStackTrace();
                showMsg(("节点迁移最后一步，删除源节点信息失败，请联系管理员处理"));
                SystemMigrationLogger.info("节点迁移最后一步，删除源节点信息失败抛出异常:" + e.toString());
            }
        }


        showMsg("开始处理jvm参数");
        if (E10Flag || secondFlag) {
            // The result is only reported, and the run continues either way.
            String msg = new MigrationInstallService().modifyStandAloneConfig();
            showMsg("jvm处理结果:" + msg);
        }


        installPlugin();
        showMsg( "节点迁移动作完成");
        try {
            Thread.sleep(5 * 1000L);
            cleanTask();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return successedNew("节点迁移动作完成");
    }

    /**
     * Runs the same plugin round as the end of migrationStart, but sends its messages through
     * showMsg. The docker install runs once per collected IP; the other three helpers run only
     * after a docker success and take no IP. Errors are caught and reported, never thrown.
     */
    private void installPlugin() {
        try {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
            if (null != infoList && infoList.size() > 0) {
                Set<String> pluginSet = new HashSet<String>();
                for (ServerInfo info : infoList) {
                    String serverName = info.getServerName();
                    if (serverName.contains("weaver-secondev") || serverName.contains("gateway") || serverName.contains("weaver-im") || serverName.contains("backserver")) {
                        continue;
                    }
                    pluginSet.add(info.getMachineInfo().getIp());
                }
                if (pluginSet.size() > 0) {
                    SystemMigrationLogger.info("处理插件安装问题，先给各个业务服务节点安装docker插件");
                    for (String ip : pluginSet) {
                        boolean result = new DockerInstallHelper().install(ip);
                        SystemMigrationLogger.info("安装docker插件结果:" + result);
                        if (result) {
                            boolean install = new LibreofficeInstallHelper().install();
                            boolean install2 = new GoogleChromeInstallHelper().install();
                            boolean install3 = new WkhtmltopdfInstallHelper().install();
                            SystemMigrationLogger.info("安装libreoffice:" + install + ",安装google-chrome:" + install2 + ",安装wkhtmltopdf:" + install3);
                        }
                    }
                } else {
                    showMsg("没有需要安装插件的节点,请联系系统管理员");
                }

            } else {
                showMsg("无法获取serverInfo信息，联系管理员处理");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMsg("处理插件安装问题失败:" + e.toString());
        }
    }

    /**
     * Returns false on any exception from the install service, after writing its stack trace to
     * the xcMigation log; the completion line is logged either way.
     */
    public boolean migrateNode(List<ServerMachine> machineList, String targetPage, String taskId) {
        try {
            boolean succ = new MigrationInstallService().migrateNode(machineList, targetPage, taskId);
            return succ;
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
            return false;
        } finally {
            LogUtil.writeLog("xcMigation", "", "迁移动作完成");
        }

    }

    /**
     * Replaces a service's source entries in conf.d/e10.conf on every nginx instance. Targets
     * become distinct " server ip:port;" lines. Sources are the IPs ticked for this exact service
     * name in copyNextList, turned into "ip:port;" using the registered instances at those IPs.
     * New lines go in after the first source's line, and then every line containing all source
     * strings is commented out. Returns true when there is nothing to do and false after an
     * exception; an instance without the file is skipped.
     */
    private Boolean editNginxConfigLine(List<ServerMachine> serverList, List<NodeCopyNextEntity> copyNextList) {
        if (CollectionUtils.isEmpty(serverList)) {
            showMsg("需要扩展nginx的服务列表为空，跳过");
            return true;
        }
        final String serverName = serverList.get(0).getServerName();
        showMsg("开始扩展nginx配置" + serverList);
        showMsg("开始删除nginx配置" + copyNextList);
        try {

            List<String> configList = serverList.stream().map(l -> " server " + MachineInfoManager.getInstance().getMachineInfoById(l.getMachineId()).getIp() + ":" + l.getServerPort() + ";").distinct().collect(Collectors.toList());
            LogUtil.writeLog("xcMigation", "", "需要 加 的服务列表" + configList);
            final List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            //获取待删除的服务信息
            final Set<String> delList = copyNextList.stream().filter(s -> s.getServerName().equals(serverName)).map(s -> s.getIp()).collect(Collectors.toSet());
            LogUtil.writeLog("xcMigation", "", "需要 删除的 服务列表" + delList);
            // Keeps only registered instances that sit on a ticked source IP, so the strings built
            // next describe just the nodes being replaced. Since delList matches names exactly,
            // gateway and open gateway sources stay apart.
            for (Iterator<ServerInfo> iterator = infoList.iterator(); iterator.hasNext(); ) {
                ServerInfo serverInfo = iterator.next();
                final String ip = serverInfo.getMachineInfo().getIp();
                if (!delList.contains(ip)) {
                    iterator.remove();
                }
            }


            List<String> delStrList = new ArrayList<>();
            for (ServerInfo serverInfo : infoList) {
                delStrList.add(serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + ";");
            }
            // No registered instance on any source IP means there is nothing to replace, so the
            // method returns without touching nginx.
            if (CollectionUtils.isEmpty(delStrList)) {
                showMsg("需要扩展nginx的服务列表为空，跳过");
                return true;
            }
            //获取该服务的标识
            final String serverFlag = delStrList.get(0);

            showMsg("替换标识" + serverFlag);

            final List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            for (ServerInfo serverInfo : serverInfos) {
                File e10Conf = new File(serverInfo.getServerDir(), "conf.d/e10.conf");
                if (RemoteFileUtil.existsForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                    List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf.getAbsolutePath(), serverInfo.getMachineInfo().getId());
                    List<String> lines1 = new ArrayList<>();
                    for (String line : lines) {
                        lines1.add(line);
                        // New entries go directly after each line containing serverFlag. They are
                        // skipped when any line of the file already contains the first
                        // entry of configList. Insertion runs before the commenting pass below, so
                        // the matched line gets commented and the inserted lines stay live.
                        // Example: serverFlag "old-host:8080;" and the line "    server
                        // old-host:8080;" give "#     server old-host:8080;" followed by " server
                        // new-host:8090;".
                        if (line.contains(serverFlag)) {
                            //增加新的
                            if (!lines.stream().anyMatch(s -> s.contains(configList.get(0)))) {
                                lines1.addAll(configList);
                            }
                        }
                    }
                    List<String> lines2 = new ArrayList<>();
                    for (String line : lines1) {
                        // allMatch needs a line to contain every source string. With one source
                        // "hostA:8080;", its line is commented. With two sources "hostA:8080;" and
                        // "hostB:8080;", a line is commented only if it holds both.
                        if (delStrList.stream().allMatch(line::contains)) {
                            lines2.add("# " + line);
                        } else {
                            lines2.add(line);
                        }
                    }

                    try {
                        // The backup name carries the time to the second (yyyyMMddHHmmss), and an
                        // existing backup of that name is kept, so the earliest backup of a run
                        // holds the file as it was before the run. A failed backup is only logged
                        // and the write below still happens.
                        final String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                        File e10ConfBak = new File(serverInfo.getServerDir(), "conf.d/e10.conf_for_migration_node_bak" + dataStr);
                        if (!RemoteFileUtil.existsForMachineId(e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                            SystemMigrationLogger.info("修改nginx配置,备份:" + e10Conf.getAbsolutePath() + ":" +
                                    RemoteFileUtil.copyFileForMachineId(e10Conf.getAbsolutePath(), e10ConfBak.getAbsolutePath(), serverInfo.getMachineInfo().getId()));
                        }

                    } catch (Exception e) {
                        LogUtil.writeLog("xcMigation", "", "修改ng备份异常" + e.getMessage());
                    }
                    LogUtil.writeLog("xcMigation", "", "修改nginx配置:" + lines2);
                    SystemMigrationLogger.info("修改nginx配置:" + e10Conf.getAbsolutePath() + ":" +
                            RemoteFileUtil.writeToFile(e10Conf.getAbsolutePath(),
                                    String.join("\n", lines2),
                                    serverInfo.getMachineInfo().getId()));

                }
                // Sent for each nginx instance, including ones without the file.
                showMsg(serverName + "复制节点以后，修改nginx配置完成，请重启nginx服务");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info(serverName + "复制节点以后，修改nginx中e10.conf配置异常");
            showMsg(serverName + "复制节点以后，修改nginx中e10.conf配置异常" + XcUtils.getExceptionString(e));
            return false;
        } finally {
            showMsg(serverName + "扩展nginx配置结束");
        }
        return true;
    }


    /**
     * 删除节点操作并且修改文件名称
     */
    public boolean renameServerAndLogicDelete(String serverName, MigrationWsUtilForNode wsUtil) {
        //先剔除源节点的关系
        for (NodeCopyNextEntity copyNextEntity : copyNextList) {
            // Retires the source of serverName. It takes the first copyNextList entry with that
            // exact name, finds the registered instance at that entry's IP, and stops it through
            // closeServer. It then moves or renames the instance's folder and sets deleted=1 in
            // server_machine. Returns false when no entry or instance matches, or when the stop or
            // the remote rename fails; on the local machine a failed move is only logged.
            if (copyNextEntity.getServerName().equals(serverName)) {
                final String ip = copyNextEntity.getIp();
                ServerInfo serverInfo = null;
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                for (ServerInfo info : infoList) {
                    if (info.getMachineInfo().getIp().equals(ip)) {
                        serverInfo = info;
                    }
                }
                if (null == serverInfo) {
                    return false;
                }

                boolean closeFlag = closeServer(serverInfo);

                if (!closeFlag) {
                    wsUtil.sendWsMessage("迁移最后一步，将源服务停服失败" + serverInfo.getIpPortServerName());
                    wsUtil.sendWsMessage("请联系管理员手动处理这个服务的删除");
                    return false;
                }

                // Timestamp to the second, sent to the robot as dataStr and shown in the
                // manual-move message.
                final String str = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                String installPath = serverInfo.getInstallPath();
                // In the local case the folder moves into bak_nodePathChange inside its
                // grandparent. Example: "/opt/e10/svc/weaver-x" moves into
                // "/opt/e10/bak_nodePathChange". A grandparent that is null, one character long or
                // the text "null" means the folder sits too near the root, so nothing moves and
                // the user is asked to move it by hand. The row is marked deleted in both cases.
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(serverInfo.getMachineInfo().getId())) {
                    //把文件夹移到上一层的备份目录，避免基础公共检测

                    String parentDir = new File(installPath).getParentFile().getParent();
                    if (null != parentDir && parentDir.length() > 1 && !"null".equals(parentDir)) {
                        SystemMigrationLogger.info("把备份文件夹移动到上一层，躲避陈静的基础公共检测");
                        String newBakDir = parentDir + File.separator + "bak_nodePathChange";
                        if (!new File(newBakDir).exists()) {
                            new File(newBakDir).mkdirs();
                        }
                        // Both paths are single-quoted with quoteShellArg, so spaces or quotes in
                        // them stay inside one argument each.
                        String commnd = "mv " + quoteShellArg(installPath) + "  " + quoteShellArg(newBakDir);
                        try {
                            UtilShell.getInstance();
                            UtilShell.doLinuxShellByJava(commnd, 0L, null, null);
                            SystemMigrationLogger.info("执行" + commnd + "完成");
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("执行" + commnd + "抛出异常");
                        }


                    } else {
                        SystemMigrationLogger.info("严重问题parentDir地址异常" + parentDir + "///installPath:" + installPath);
                        wsUtil.sendWsMessage("文件夹在根路径下，请手动把该文件挪走，否则会弹出检测告警:" + installPath + "_bak_" + str);
                    }
                } else {
                    Map<String, Object> clearMap = new HashMap<>();
                    clearMap.put("installPath", installPath);
                    clearMap.put("dataStr", str);
                    // In the remote case the robot renames the folder. Success is recognised only
                    // by the response text containing the success phrase; anything else returns
                    // false before the row is marked deleted.
                    String responClear = HttpClient.doPostSecurity("renameServerInstallPath", "e-monitor-robot-e10",
                            ip, clearMap, 21600 * 1000, 15 * 1000);
                    SystemMigrationLogger.info("renameServerInstallPath-->:" + responClear);
                    if (!responClear.contains("重命名文件夹成功")) {
                        wsUtil.sendWsMessage("重命名文件夹失败，请排查日志:" + serverInfo.getMachineInfo().getIp());
                        wsUtil.sendWsMessage("请联系管理员手动处理这个服务的文件夹重命名，并清理数据");
                        return false;
                    }
                }

                final String id = serverInfo.getId();
                String sql = "update server_machine set deleted =1 where id =?";
                // Deletes logically only; the row stays in the table.
                jdbcTemplate.update(sql, id);
                return true;
            }
        }
        return false;
    }


    /**
     * Really stops the source only when EnvCheck.getStopOrStartMigration() is true or the service
     * is weaver-im; otherwise it reports success without stopping. An exception from stopServer
     * gives false.
     */
    public boolean closeServer(ServerInfo info) {
        if (EnvCheck.getStopOrStartMigration() || info.getServerName().equals("weaver-im")) {
        } else {
            SystemMigrationLogger.info("默认进行不停服打包模式:" + info.getIpPortServerName());
            return true;
        }

        Map<String, Object> requestBody = new HashMap<String, Object>();
        requestBody.put("id", info.getId());


        //根据info的id关闭服务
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
     * Delivers one service zip to one target and unpacks it there. The source is the first
     * packaged ServerInfo with the same name, and the zip is nodeCopyFileDir/serverName.zip. The
     * local machine goes through masterHandle. Other machines get a pre-clear call, then the file
     * through XcShellUtils with an HTTP upload as fallback, then robotCopyNodeHandle to unpack and
     * rewrite. Returns null on success and a failure object otherwise.
     */
    private JSONObject transFileAsync(String targetPage, String totalInstallPath, String javaPath, String nodeCopyFileDir, List<ServerInfo> packageSerberInfoList,
                                      ServerMachine machine, CountDownLatch latch
    ) {
        try {
            ServerInfo souceInfo = null;
            String serverName = machine.getServerName();
            String machineId = machine.getMachineId();
            String serverPort = machine.getServerPort();
            final String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            //从已打包的源服务中找到同名服务
            for (ServerInfo info : packageSerberInfoList) {
                if (info.getServerName().equals(serverName)) {
                    souceInfo = info;
                    break;
                }
            }
            MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);

            // One zip per service name is enough, because saveMigrationSourceObj keeps one source
            // IP per service.
            final String zipFileName = nodeCopyFileDir + File.separator + serverName + ".zip";
            if (new File(zipFileName).exists() && new File(zipFileName).isFile()) {
                if (("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").equals(machineId)) {
                    //存储执行逻辑
                    try {
                        if (!masterHandle(zipFileName, totalInstallPath, targetPage, souceInfo, ip, serverPort, javaPath)) {
                            wsUtil.sendWsMessage("主节点处理文件解压修改配置失败，请联系管理员");
                            return failNew("主节点处理文件解压修改配置失败:" + serverName);
                        }

                        wsUtil.sendWsMessage(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemMigrationLogger.info("处理文件解压修改配置过程异常:" + e.toString());
                        wsUtil.sendWsMessage("主节点处理文件解压修改配置过程异常，请联系管理员");
                        return failNew("处理文件解压修改配置过程异常:" + e.toString());
                    }

                    return null;
                } else {
                    //其他节点逻辑

                    List<String> uploadList = new ArrayList<>();
                    uploadList.add(zipFileName);
                    String tarnsPath = totalInstallPath;
                    // weaver-im is unpacked into the parent of its source folder rather than the
                    // task install path, while the zip itself still lands in the task install
                    // path.
                    if (serverName.equals("weaver-im")) {
                        //weaver-im使用源安装路径的上级目录
                        tarnsPath = new File(souceInfo.getInstallPath()).getParent();
                    }
                    SystemMigrationLogger.info("开始向代理节点" + ip + "传输迁移包" + serverName + ".zip,大概需要5-40分钟，请等待");
                    wsUtil.sendWsMessage("开始向代理节点" + ip + "传输迁移包" + ",大概需要5-40分钟，请等待");

                    // The path sent for checking is where the upload below will put the zip. The
                    // robot's answer is only logged and does not decide anything.
                    Map<String, Object> clearMap = new HashMap<>();
                    // 清理前的check操作
                    String checkFilePath = totalInstallPath + File.separator + souceInfo.getServerName() + ".zip";
                    clearMap.put("checkFilePath", checkFilePath);
                    String responClear = HttpClient.doPostSecurity("nodeCopyClearBeforeTrans", "e-monitor-robot-e10",
                            ip, clearMap, 21600 * 1000, 15 * 1000);
                    SystemMigrationLogger.info("nodeCopyClearBeforeTrans-->:" + responClear);

                    XcShellResult xcRes = null;
                    try {
                        // An exception or an unsuccessful result from XcShellUtils falls back to
                        // the HTTP upload; only a failed HTTP upload ends the transfer.
                        xcRes = XcShellUtils.sendFileRemoteWithResult(ip, zipFileName, totalInstallPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (null != xcRes && xcRes.isSuccess()) {
                        SystemMigrationLogger.info("使用XcsendFileRemoteWithResult发送文件完成");
                    } else {

                        SystemMigrationLogger.info("使用信创发送文件逻辑失败，采用传统Http发送");
                        String resp = HttpClient.postUpdateSecurity(ip, false, totalInstallPath, uploadList);
                        boolean result = parseRs(resp);
                        SystemMigrationLogger.info(ip + "传输补丁包返回值:" + resp);
                        if (!result) {
                            SystemMigrationLogger.info("传输迁移包失败：" + ip + "///file:" + zipFileName + "///tarnsPath:" + tarnsPath);
                            wsUtil.sendWsMessage("向代理节点" + ip + ",传输迁移包失败，传输路径:" + tarnsPath);
                            return failNew("向代理节点" + ip + ",传输迁移包失败，传输路径:" + tarnsPath);
                        }

                    }


                    // The robot gets the unpack folder, the uploaded zip path, the new port and
                    // the JDK path, plus the source's port, install path and IP to rewrite.
                    Map<String, Object> map = new HashMap<>();
                    map.put("installPath", tarnsPath);
                    map.put("zipFileName", totalInstallPath + File.separator + serverName + ".zip");
                    map.put("serverPort", serverPort);

                    map.put("javaPath", javaPath);
                    map.put("serverName", serverName);

                    map.put("soucePort", souceInfo.getServerport());
                    map.put("sourceInstallPath", souceInfo.getInstallPath());
                    map.put("sourceIp", souceInfo.getMachineInfo().getIp());
                    SystemMigrationLogger.info("robotCopyNodeHandle入参installPath:" + tarnsPath + "//zipFileName:" + totalInstallPath + File.separator + serverName + ".zip");
                    SystemMigrationLogger.info("robotCopyNodeHandle入参serverPort:" + serverPort + "//javaPath:" + javaPath + "//serverName:" + serverName);
                    SystemMigrationLogger.info("robotCopyNodeHandle入参soucePort:" + souceInfo.getServerport() + "//sourceInstallPath:" + souceInfo.getInstallPath() + "//sourceIp:" + souceInfo.getMachineInfo().getIp());

                    //调用代理节点解压并修改配置
                    String respon = HttpClient.doPostSecurity("robotCopyNodeHandle", "e-monitor-robot-e10", ip, map, 21600 * 1000, 15 * 1000);


                    SystemMigrationLogger.info("节点复制调用代理节点robotCopyNodeHandle返回信息:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                        wsUtil.sendWsMessage(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");
                        SystemMigrationLogger.info(serverName + ",服务复制到" + ip + "解压修改动作完成，开始变更基础信息");
                        return null;
                    } else {
                        wsUtil.sendWsMessage(jsonObject.getString("data"));
                        return failNew((jsonObject.getString("data")));
                    }
                }


            } else {
                wsUtil.sendWsMessage("找不到打包后的文件:" + zipFileName);
                return failNew("找不到打包后的文件:" + zipFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failNew("处理文件传输解压过程异常:" + e.toString());
        } finally {
            // This is the one-count latch made by the caller; the caller's own finally counts down
            // the shared latch.
            latch.countDown();
        }

    }


    /**
     * True only for parseable JSON whose integer status is 1. A null response, text that is not
     * JSON, or a missing status all give false; a missing status fails because the null Integer
     * cannot be compared with 1.
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Unpacks a zip on the local machine and rewrites the copy for its new place. The source
     * folder name is appended to installPath to get the expected folder, and the zip is unpacked
     * into installPath (for weaver-im, into the source folder's parent). The folder must exist
     * afterwards. Gateways get edits to start, stop, register script and systemd unit; weaver-im
     * gets none here; other services get catalina.sh, startup.sh and server.xml edits. Returns
     * false when a required file is missing or a checked replacement fails.
     */
    public boolean masterHandle(String zipFileName, String installPath, String targetPage, ServerInfo souceInfo, String nowIp, String nowPort, String javaPath) throws Exception {
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        //解压文件到对应路径
        if (new File(zipFileName).exists() && new File(zipFileName).isFile()) {
            wsUtil.sendWsMessage("开始解压文件" + souceInfo.getServerName() + ".zip到主节点:");

            String sourceInstallPath = souceInfo.getInstallPath();
            // Trailing separators are cut so the joined target path and the path strings used in
            // later replacements have no doubled separator. Example: installPath "/data/new/" with
            // folder "weaver-x" becomes "/data/new/weaver-x".
            if (sourceInstallPath.endsWith(File.separator)) {
                sourceInstallPath = sourceInstallPath.substring(0, sourceInstallPath.length() - 1);
            }
            //获取目标服务的存储文件夹名称，而非菜单名称
            String dirName = new File(sourceInstallPath).getName();
            if (installPath.endsWith(File.separator)) {
                installPath = installPath.substring(0, installPath.length() - 1);
            }
            String nowServerInstallPtah = installPath + File.separator + dirName;
            SystemMigrationLogger.info("当前服务所在文件夹：" + nowServerInstallPtah);
            if (souceInfo.getServerName().equals("weaver-im")) {
                installPath = new File(souceInfo.getInstallPath()).getParent();
            }
            //解压到安装目录，weaver-im解压到源安装目录的上级目录
            ZipUtils.unpack(new File(zipFileName), new File(installPath));

            if (souceInfo.getServerName().equals("weaver-im")) {
                nowServerInstallPtah = souceInfo.getInstallPath();
            }

            //解压完的目录获取到了以后，开始修改catalina.sh中的内容
            if (new File(nowServerInstallPtah).exists() && new File(nowServerInstallPtah).isDirectory()) {
                wsUtil.sendWsMessage("文件解压完成:" + souceInfo.getServerName() + ".zip,开始修改catalina.sh中的配置");
            } else {
                SystemMigrationLogger.info("无法获取解压后的文件信息:" + nowServerInstallPtah);
                wsUtil.sendWsMessage("无法获取解压后的文件信息:" + nowServerInstallPtah);
                return false;
            }

            if (souceInfo.getServerName().contains("gateway")) {
                //网关逻辑
                String sourcePort = souceInfo.getServerport();
                String registerSh = nowServerInstallPtah + File.separator + "regist.sh";
                if (new File(registerSh).exists() && new File(registerSh).isFile()) {
                    MigrationE10Service.replaceFileStr(registerSh, sourceInstallPath, nowServerInstallPtah);
                    // After the path swap, the register script also gets the new port and the new
                    // dubbo host, matched as "dubbo.protocol.host=" plus the source IP.
                    MigrationE10Service.replaceFileStr(registerSh, sourcePort, nowPort);
                    String lastDubboIp = "dubbo.protocol.host=" + souceInfo.getMachineInfo().getIp();
                    String nowDubboIp = "dubbo.protocol.host=" + nowIp;
                    MigrationE10Service.replaceFileStr(registerSh, lastDubboIp, nowDubboIp);
                } else {
                    SystemMigrationLogger.info("找不到register.sh，可能网关服务版本较高,不需要改文件");
                }
                String startSh = nowServerInstallPtah + File.separator + "start.sh";
                if (!new File(startSh).exists() || !new File(startSh).isFile()) {
                    wsUtil.sendWsMessage("该文件找不到，" + startSh + "，严重异常，请联系管理员");
                    return false;
                }
                MigrationE10Service.replaceFileStr(startSh, sourceInstallPath, nowServerInstallPtah);
                MigrationE10Service.replaceFileStr(startSh, sourcePort, nowPort);

                String stop_sh = nowServerInstallPtah + File.separator + "stop.sh";
                if (!new File(stop_sh).exists() || !new File(stop_sh).isFile()) {
                    wsUtil.sendWsMessage("该文件找不到，" + stop_sh + "，严重异常，请联系管理员");
                    return false;
                }
                MigrationE10Service.replaceFileStr(stop_sh, sourceInstallPath, nowServerInstallPtah);
                MigrationE10Service.replaceFileStr(stop_sh, sourcePort, nowPort);

                String sourceServicePath = nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + sourcePort + ".service";
                //网关有些版本是没有servcie文件的
                if (new File(sourceServicePath).exists() && new File(sourceServicePath).isFile()) {
                    // When the port changed, the unit file packed as serverName_sourcePort.service
                    // is copied to serverName_newPort.service, for example
                    // weaver-gateway_8080.service to weaver-gateway_9090.service, and the copy
                    // must exist. For a local source, packageNode places the unit in the folder.
                    if (!sourcePort.equals(nowPort)) {
                        boolean flag = FileUtil.copyFileUsingFileChannels(sourceServicePath, nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service");
                        if (!flag || !(new File(nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service")).exists()) {
                            SystemMigrationLogger.info("修改网关注册文件变更端口号失败");
                            return false;
                        }

                    }

                    String nowServiceath = nowServerInstallPtah + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service";
                    MigrationE10Service.replaceFileStr(nowServiceath, sourcePort, nowPort);
                    MigrationE10Service.replaceFileStr(nowServiceath, sourceInstallPath, nowServerInstallPtah);
                    // The edited unit goes into /lib/systemd/system and systemd is reloaded; a
                    // failed copy is only reported to the page.
                    String newServicePath = "/lib/systemd/system" + File.separator + souceInfo.getServerName() + "_" + nowPort + ".service";
                    boolean newFlag = weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(nowServiceath, newServicePath);
                    if (newFlag) {
                        String systemctlShell = "systemctl  daemon-reload";
                        UtilShell.getInstance();
                        UtilShell.doLinuxShellByJava(systemctlShell, 0L, null, null);
                    } else {
                        wsUtil.sendWsMessage("systemctl  daemon-reload处理失败，请联系管理员");
                    }
                }
            } else if (souceInfo.getServerName().contains("weaver-im")) {
                SystemMigrationLogger.info("weaver-im.properties中的list参数修改放到主线程操作");
            } else {
                SystemMigrationLogger.info("开始替换中间件端口，路径信息");
                // Expects a Tomcat-style layout under bin and conf. Only catalina.sh is required;
                // the startup.sh and server.xml edits go ahead without an existence check.
                String catalinaPath = nowServerInstallPtah + File.separator + "bin" + File.separator + "catalina.sh";
                String startSh = nowServerInstallPtah + File.separator + "bin" + File.separator + "startup.sh";
                final String serverXmlPort = nowServerInstallPtah + File.separator + "conf" + File.separator + "server.xml";
                if (!new File(catalinaPath).exists() || !new File(catalinaPath).isFile()) {
                    SystemMigrationLogger.info("无法获取解压后的文件信息:" + catalinaPath);
                    wsUtil.sendWsMessage("无法获取解压后的文件信息:" + catalinaPath);
                    return false;
                }
                //处理dubbo端口冲突
                try {
                    // Runs before the port swap and moves the dubbo port in catalina.sh if that
                    // port is busy on this machine. Errors here and in replaceShutDown are only
                    // logged.
                    handlerDubboPort(catalinaPath);
                    NacosBakProperties.replaceShutDown(-1, serverXmlPort);
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("检测处理dubbo端口异常" + e.toString());
                }


                //把目标的端口号替换为当前端口号
                MigrationE10Service.replaceFileStr(catalinaPath, souceInfo.getServerport(), nowPort);
                // server.xml gets the same service port swap as catalina.sh.
                MigrationE10Service.replaceFileStr(serverXmlPort, souceInfo.getServerport(), nowPort);

                //因为local端的installPath是上一级目录，所以要用相对路径拼接处理
                if (!sourceInstallPath.equals(nowServerInstallPtah)) {
                    // The path is rewritten only when the folder moved. The source path already
                    // lost its trailing separator above, so the inner trimming does nothing. Only
                    // the catalina.sh replacement result decides failure; the startup.sh result is
                    // ignored.
                    String sourceStr = sourceInstallPath;
                    String targetStr = nowServerInstallPtah;
                    if (sourceInstallPath.endsWith(File.separator)) {
                        sourceStr = sourceInstallPath.substring(0, sourceInstallPath.length() - 1);
                        if (nowServerInstallPtah.endsWith(File.separator)) {
                            targetStr = nowServerInstallPtah.substring(0, nowServerInstallPtah.length() - 1);
                        }

                    }
                    boolean relpacleFlag = MigrationE10Service.replaceFileStr(catalinaPath, sourceStr, targetStr);
                    MigrationE10Service.replaceFileStr(startSh, sourceStr, targetStr);
                    if (!relpacleFlag) {
                        SystemMigrationLogger.info("替换路径失败，sourceInstallPath：" + sourceInstallPath + "//nowServerInstallPtah:" + nowServerInstallPtah);
                        wsUtil.sendWsMessage("替换路径失败,请查看日志");
                        return false;
                    } else {
                        SystemMigrationLogger.info("替换路径成功：" + startSh + "//" + catalinaPath);
                    }
                }


                //替换IP
                String lastDubboIp = "dubbo.protocol.host=" + souceInfo.getMachineInfo().getIp();
                String nowDubboIp = "dubbo.protocol.host=" + nowIp;
                // The dubbo host must be rewritten; a failed replacement aborts with false.
                boolean dubboFlag = MigrationE10Service.replaceFileStr(catalinaPath, lastDubboIp, nowDubboIp);
                if (!dubboFlag) {
                    wsUtil.sendWsMessage("替换dubbo地址失败,请查看日志");
                    return false;
                }
                wsUtil.sendWsMessage("替换catalina.sh中的dubbo地址完成");


                //处理定时任务地址
                String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + souceInfo.getMachineInfo().getIp();
                String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + nowIp;
                // The scheduler executor IP is swapped the same way, but its result is not
                // checked.
                MigrationE10Service.replaceFileStr(catalinaPath, lastEschedulePrefix, nowEschedulePrefix);
                //设置JDK路径
                boolean exportJavaHomePath = new MigrationE10Service().exportJavaHomePath(javaPath, catalinaPath);
                SystemMigrationLogger.info("设置JDK地址:" + exportJavaHomePath);
            }
            //创建日志文件夹，并且给权限755
            String logsDir = nowServerInstallPtah + File.separator + "logs";
            // The package leaves out the logs folder (see getEmonitorExcludePath), so it is
            // created again here.
            if (!new File(logsDir).isDirectory()) {
                new File(logsDir).mkdirs();
            }
            // The path is quoted so it stays one shell argument.
            String command = "chmod -R 755 " + quoteShellArg(nowServerInstallPtah);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(command, 0L, null, null);
            wsUtil.sendWsMessage("主节点给" + nowServerInstallPtah + "文件夹赋755权限完成");
            return true;
        } else {
            wsUtil.sendWsMessage("找不到该文件" + zipFileName + ",请联系管理员");
            return false;
        }
    }


    /**
     * Updates weaver-im.properties in Nacos for new weaver-im nodes. The source IP comes from
     * copyNextList, and the file is downloaded into dirPath and must hold
     * weaver.im.server.list[0]. Lines matching the list key followed by the source IP get that IP
     * swapped for the first new IP. Any further new IPs are appended as list entries starting at
     * the first free index, and the file is pushed back. addWeaverNode must be at least 1 and
     * equal the size of addWeaverImIpList.
     */
    public boolean modifyNacosWeaverIm(String dirPath, String targetPage, int addWeaverNode, List<String> addWeaverImIpList) throws Exception {
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        String sourceWeaverImIp = "";
        // The last entry whose name contains "weaver-im" wins; if no entry matches, the source IP
        // stays empty.
        for (NodeCopyNextEntity copyNextEntity : copyNextList) {
            final String sevrerName = copyNextEntity.getServerName();
            if (sevrerName.contains("weaver-im")) {
                sourceWeaverImIp = copyNextEntity.getIp();
            }
        }

        if (addWeaverNode < 1) {
            SystemMigrationLogger.info("获取到的addWeaverNode值小于1，无法继续修改IM配置addWeaverNode:" + addWeaverNode);
            wsUtil.sendWsMessage("需要新增的IM节点数量addWeaverNode值跟页面勾选后分配的数量不一致，严重异常");
            return false;
        }

        if (addWeaverNode != addWeaverImIpList.size()) {
            SystemMigrationLogger.info("需要新增的IM节点数量跟页面勾选后分配的数量不一致，严重异常");
            wsUtil.sendWsMessage("需要新增的IM节点数量跟页面勾选后分配的数量不一致，严重异常");
            return false;
        }

        //把NACOS里的文件下载到本地
        if (!getWeaverImProp(dirPath, targetPage)) {
            SystemMigrationLogger.info("下载weaver-im.properties失败");
            return false;
        }

        //下载到dirPath下
        String copyNodeImFilePath = dirPath + File.separator + "weaver-im.properties";
        Properties prop = PropUtil.getProperties(new File(copyNodeImFilePath));
        if (!prop.containsKey("weaver.im.server.list[0]")) {
            SystemMigrationLogger.info("weaver-im.properties中找不到weaver.im.server.list[0]配置，严重异常");
            wsUtil.sendWsMessage("weaver-im.properties中找不到weaver.im.server.list[0]配置，严重异常");
            return false;
        }
        int start = 0;
        // start becomes the first missing index from 1 to 9. Example: list[0] and list[1] present
        // give start 2. If indexes 1 to 9 all exist, start stays 0.
        for (int index = 1; index < 10; index++) {
            String key = "weaver.im.server.list[" + index + "]";
            if (!prop.containsKey(key)) {
                start = index;
                break;
            }
        }


        //把新增的ip写入到文件里,并且修改原属于该节点ip的内容
        if (addWeaverNode == 1) {
            // Example for one new node: source hostA and new hostB turn
            // "weaver.im.server.list[0]=hostA" into "weaver.im.server.list[0]=hostB". A failed
            // replace is only logged.
            String regex = "(weaver.im.server.list).*(" + sourceWeaverImIp + ")";
            String fileStr = NacosBakProperties.readFileToString(copyNodeImFilePath);
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(fileStr);
            String ip = addWeaverImIpList.get(0);
            while (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr) {
                    String targetStr = sourceStr.replaceAll(sourceWeaverImIp, ip);
                    SystemMigrationLogger.info("替换IM信息" + "source:" + sourceStr + "///targetStr:" + targetStr);
                    boolean flag = NacosBakProperties.replaceFileStr(copyNodeImFilePath, sourceStr, targetStr);
                    if (!flag) {
                        SystemMigrationLogger.info("替换weaver-common-cas-core.properties新增文件内容失败");
                    }
                }
            }

        } else {
            String regex = "(weaver.im.server.list).*(" + sourceWeaverImIp + ")";
            String fileStr = NacosBakProperties.readFileToString(copyNodeImFilePath);
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(fileStr);
            String ip = addWeaverImIpList.get(0);
            while (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr) {
                    String targetStr = sourceStr.replaceAll(sourceWeaverImIp, ip);
                    SystemMigrationLogger.info("替换IM信息" + "source:" + sourceStr + "///targetStr:" + targetStr);
                    boolean flag = NacosBakProperties.replaceFileStr(copyNodeImFilePath, sourceStr, targetStr);
                    if (!flag) {
                        SystemMigrationLogger.info("替换weaver-common-cas-core.properties新增文件内容失败");
                    }
                }
            }


            // The first new IP has already replaced the source, so it is removed and the rest are
            // appended. Example: new IPs [hostB, hostC, hostD] with start 2 give list[2]=hostC and
            // list[3]=hostD. The removal changes the caller's list.
            addWeaverImIpList.remove(ip);
            for (int i = 0; i < addWeaverNode - 1; i++) {
                String addStr = "weaver.im.server.list" + "[" + start + "]" + "=" + addWeaverImIpList.get(i);

                // Each entry opens the file in append mode, so every added line goes to the end of
                // the file.
                FileWriter fileWriter = new FileWriter(copyNodeImFilePath, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                try {
                    // 写入新的一行
                    bufferedWriter.write(addStr);
                    // 换行
                    bufferedWriter.newLine();
                    wsUtil.sendWsMessage("向weaver-im.properties文件中写入," + addStr + "一行配置完成");
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("向文件中写入一行配置抛出异常:" + e.toString());
                    wsUtil.sendWsMessage("向weavre-im.properties文件中写入一行配置抛出异常," + addStr);
                    return false;
                } finally {
                    // 关闭BufferedWriter和FileWriter
                    bufferedWriter.close();
                    fileWriter.close();
                }
                start++;
            }
        }


        //处理完后把该文件推送到nacos
        SystemMigrationLogger.info("文件写入完成，开始推送到nasos上");
        wsUtil.sendWsMessage("weaver-im.properties文件写入完成，开始推送到nasos上");
        File file = new File(copyNodeImFilePath);
        // Pushes the edited local file as weaver-im.properties; a failed push returns false.
        boolean pushFlag = NacosUtil.push("weaver-im.properties", file.getAbsolutePath());
        SystemMigrationLogger.info("推送:" + file.getName() + "//结果:" + pushFlag);
        if (!pushFlag) {
            wsUtil.sendWsMessage("向nacos推送weavre-im.properties失败,请联系管理员");
            return false;
        }
        wsUtil.sendWsMessage("weaver-im.properties文件配置修复推送完成");
        return true;
    }

    /**
     * NacosUtil.getProp yields a local file path, and the file is copied into dirPath as
     * weaver-im.properties. The copy's own result is ignored: the existence of the copied file
     * decides true or false, and exceptions give false.
     */
    public boolean getWeaverImProp(String dirPath, String targetPage) {
        try {
            MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
            //从nacos获取weaver-im.properties
            String weaverimPropPath = NacosUtil.getProp("DEFAULT_GROUP", "weaver-im.properties");
            if (!new File(weaverimPropPath).exists() || !new File(weaverimPropPath).isFile()) {
                SystemMigrationLogger.info("下载weaver-im.properties文件失败，请联系管理员");
                wsUtil.sendWsMessage("下载weaver-im.properties文件失败，请联系管理员");
                return false;
            }
            String copyNodeImFilePath = dirPath + File.separator + "weaver-im.properties";

            FileUtil.copyFileUsingFileChannels(weaverimPropPath, copyNodeImFilePath);
            if (!new File(copyNodeImFilePath).exists() || !new File(copyNodeImFilePath).isFile()) {
                SystemMigrationLogger.info("下载" + copyNodeImFilePath + "文件失败，请联系管理员");
                wsUtil.sendWsMessage("下载" + copyNodeImFilePath + "件失败，请联系管理员");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("下载weaver-im.properties抛出异常:" + e.toString());
            return false;
        }
    }


    //打包
    private JSONObject packageNodeFile(String targetPage, String nodeCopyFileDir, List<ServerInfo> packageSerberInfoList) {
        // Stops and zips the chosen sources into nodeCopyFileDir in parallel. For each
        // copyNextList entry, every registered instance at that IP with that name goes into
        // packageSerberInfoList, and a missing one stops the run before any service is stopped.
        // One thread per instance runs packageNode, and afterwards every service must have its
        // serverName.zip. Returns null on success and a failure object otherwise.
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        //判断每个源节点IP上是否能获取到对应服务，如果获取不到，则停止后续操作
        for (NodeCopyNextEntity entity : copyNextList) {
            String ip = entity.getIp();
            String serverName = entity.getServerName();
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
            if (null != infoList && infoList.size() >= 1) {
                boolean flag = false;
                for (ServerInfo info : infoList) {
                    if (info.getServerName().equals(serverName)) {
                        packageSerberInfoList.add(info);
                        flag = true;
                    }
                }
                if (!flag) {
                    wsUtil.sendWsMessage("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
                    return failNew("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
                }
            } else {
                wsUtil.sendWsMessage("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
                return failNew("在" + ip + "机器上，找不到" + serverName + "服务，停止节点复制打包动作");
            }

        }

        //开始循环调用接口打包

        if (packageSerberInfoList.size() < 1) {
            wsUtil.sendWsMessage("未解析获取到需要打包的服务信息,停止节点复制打包动作");
            return failNew("未解析获取到需要打包的服务信息,停止节点复制打包动作");
        }
        // The latch holds one count per packaging thread. packageNode counts down in its finally,
        // so await returns even when a thread fails.
        final CountDownLatch latch = new CountDownLatch(packageSerberInfoList.size());
        for (ServerInfo info : packageSerberInfoList) {
            wsUtil.sendWsMessage("开始打包:" + info.getMachineInfo().getIp() + "服务器上的:" + info.getServerName());
            Thread thread = new Thread(() -> packageNode(info, latch, targetPage, nodeCopyFileDir));
            thread.start();
        }

        try {
            latch.await();
            wsUtil.sendWsMessage("服务节点复制，打包源节点文件结束，正在继续后续动作，请等待...");

            //检查每个服务的打包文件是否存在
            for (NodeCopyNextEntity entity : copyNextList) {
                // The presence of the zip file is the success test, since the thread discards
                // packageNode's boolean.
                String packZipFileName = nodeCopyFileDir + File.separator + entity.getServerName() + ".zip";
                if (new File(packZipFileName).exists() && new File(packZipFileName).isFile()) {
                    continue;
                } else {
                    wsUtil.sendWsMessage("需要复制的" + entity.getServerName() + "服务，未获取到打包后的文件，停止节点复制打包动作");
                    SystemMigrationLogger.info("需要复制的" + entity.getServerName() + "服务，未获取到打包后的文件，停止节点复制打包动作");
                    return failNew("需要复制的" + entity.getServerName() + "服务，未获取到打包后的文件，停止节点复制打包动作");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("检测获取节点复制打包源文件异常:" + e.toString());
            return failNew("检测获取节点复制打包源文件异常:" + e.toString());
        }

        return null;
    }


    /**
     * Stops one source instance and produces its folder as nodeCopyFileDir/serverName.zip. Unlike
     * closeServer, this always stops the service, and a failed stop aborts the package. The local
     * machine zips the install folder directly, leaving out the paths from getEmonitorExcludePath.
     * Other machines pack through the robot's nodeCopyMethod, and the zip is fetched with
     * XcShellUtils or an HTTP download.
     */
    public boolean packageNode(ServerInfo info, CountDownLatch latch, String targetPage, String nodeCopyFileDir) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        MigrationWsUtilForNode wsUtil = new MigrationWsUtilForNode(targetPage);
        try {
            Map<String, Object> requestBody = new HashMap<String, Object>();
            requestBody.put("id", info.getId());
            boolean restartRes = false;
            try {
                restartRes = ServerAction.getInstance().stopServer(requestBody);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
            }

            if (!restartRes) {
                wsUtil.sendWsMessage("当前停服失败，暂停打包:" + info.getServerName());
                return false;
            } else {
                wsUtil.sendWsMessage("当前服务已停服，开始打包:" + info.getIpPortServerName());
            }

            String ip = info.getMachineInfo().getIp();
            // The local case also copies a gateway's systemd unit from /usr/lib/systemd/system
            // into the install folder. The unit then travels in the zip, and masterHandle finds it
            // as serverName_port.service.
            if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                //复制系统服务文件
                if (info.getServerName().equals("weaver-gateway")) {
                    String port = info.getServerport();
                    String fileName = "weaver-gateway_" + port + ".service";
                    String filePath = "/usr/lib/systemd/system/" + fileName;
                    if (new File(filePath).exists()) {
                        String destFilePath = info.getInstallPath() + File.separator + fileName;

                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);

                        SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:" + copyFlag);
                    }
                } else if (info.getServerName().equals("weaver-open-gateway")) {
                    String port = info.getServerport();
                    String fileName = "weaver-open-gateway_" + port + ".service";
                    String filePath = "/usr/lib/systemd/system/" + fileName;
                    if (new File(filePath).exists()) {
                        String destFilePath = info.getInstallPath() + File.separator + fileName;
                        boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                        SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:" + copyFlag);
                    }
                }
                final String installPath = info.getInstallPath();
                String zipFileName = nodeCopyFileDir + File.separator + info.getServerName() + ".zip";
                fos = new FileOutputStream(zipFileName);
                zos = new ZipOutputStream(fos);
                File sourceFile = new File(installPath);
                // The zip's base name is the install folder's name.
                new ZipFolderService().compressFolderV2(sourceFile, sourceFile.getName(), zos, getEmonitorExcludePath(installPath));
                wsUtil.sendWsMessage("该文件打包完成:" + info.getServerName() + ".zip");

                // This only shows the zip file was created; the streams are closed in the finally
                // block after this returns.
                if (new File(zipFileName).exists() && new File(zipFileName).isFile()) {
                    return true;
                } else {
                    wsUtil.sendWsMessage("节点复制打包源节点文件失败:" + info.getIpPortServerName());
                    SystemMigrationLogger.info("节点复制打包源节点文件失败");
                    return false;
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("serverName", info.getServerName());
                map.put("nodeCopyFileDir", nodeCopyFileDir);
                map.put("installPath", info.getInstallPath());
                map.put("serverPort", info.getServerport());
                String respon = HttpClient.doPostSecurity("nodeCopyMethod", "e-monitor-robot-e10",
                        info.getMachineInfo().getIp(), map, 21600 * 1000, 15 * 1000);
                SystemMigrationLogger.info("服务节点复制调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                    //需要得到返回的文件，并转存到本地
                    String zipFilePath = jsonObject.getString("data");
                    // A missing or one-character path falls through to the failure at the end of
                    // the method.
                    if (null != zipFilePath && zipFilePath.length() > 1) {

                        SystemMigrationLogger.info("开始下载文件到主节点:" + info.getMachineInfo().getIp() + "//:" + zipFilePath);
                        String filepath = nodeCopyFileDir + File.separator + info.getServerName() + ".zip";
                        boolean xcFlag = false;

                        try {
                            // An exception leaves xcFlag false, so the HTTP download is used.
                            xcFlag = XcShellUtils.isRemoteFileExist(ip, zipFilePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemMigrationLogger.info("使用XcShellUtils抛出异常，可能原因ssh失败，具体咨询赵刚");
                        }

                        if (xcFlag) {
                            XcShellResult fileFromRemote = null;

                            try {
                                // A successful fetch still needs the file at filepath; otherwise
                                // control reaches the final existence check and fails.
                                fileFromRemote = XcShellUtils.getFileFromRemote(ip, zipFilePath, nodeCopyFileDir);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SystemMigrationLogger.info("使用XcShellUtils抛出异常，可能原因ssh失败，具体咨询赵刚");
                            }

                            if (null != fileFromRemote && fileFromRemote.isSuccess()) {
                                SystemMigrationLogger.info("下载" + zipFilePath + "完成");
                                if (new File(filepath).exists() && new File(filepath).isFile()) {
                                    wsUtil.sendWsMessage("该文件打包完成:" + info.getServerName() + ".zip");
                                    return true;
                                }
                            } else {
                                // The timeout arguments are 21,600,000 ms (six hours) and 60,000
                                // ms. A false result is reported, but the final existence check
                                // still decides the outcome.
                                boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), zipFilePath, filepath, 21600 * 1000, 1 * 60 * 1000);
                                if (!flagBoo) {
                                    wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:" + zipFilePath);
                                    SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                                }
                            }
                        } else {
                            boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), zipFilePath, filepath, 21600 * 1000, 1 * 60 * 1000);
                            if (!flagBoo) {
                                wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:" + zipFilePath);
                                SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                            }
                        }

                        if (new File(filepath).exists() && new File(filepath).isFile()) {
                            wsUtil.sendWsMessage("该文件打包完成:" + info.getServerName() + ".zip");
                            return true;
                        } else {
                            wsUtil.sendWsMessage("下载代理节点打包出来的文件失败,请联系管理员处理:" + zipFilePath);
                            SystemMigrationLogger.info("下载代理节点打包出来的文件失败,请联系管理员处理");
                            wsUtil.sendWsMessage("节点复制打包源节点文件失败:" + info.getIpPortServerName());
                            SystemMigrationLogger.info("节点复制打包源节点文件失败");
                            return false;
                        }


                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("文件打包失败：" + info.getMachineInfo().getIp() + "//:" + info.getServerName() + "//e:" + e.toString());
            wsUtil.sendWsMessage("文件打包失败：" + info.getMachineInfo().getIp() + "//:" + info.getServerName());
            return false;
        } finally {
            // The latch is released after the streams are closed, on every path, so a failed
            // package still lets packageNodeFile's await return.
            try {
                try {
                    if (null != zos) {
                        zos.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                try {
                    if (null != fos) {
                        fos.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } finally {
                latch.countDown();
            }
        }

        // Reached when the robot's status is not "1" or its returned path is too short.
        wsUtil.sendWsMessage("节点复制打包源节点文件失败:" + info.getIpPortServerName());
        SystemMigrationLogger.info("节点复制打包源节点文件失败");
        return false;
    }

    /**
     * Builds the paths left out of a local package. Example: "/opt/svc/" first loses its trailing
     * separator, giving "/opt/svc/logs", "/opt/svc/bin/runtime/", "/opt/svc/temp/" and so on. Some
     * entries end with a separator and some do not.
     */
    public String[] getEmonitorExcludePath(String installPath) {
        if (installPath.endsWith(File.separator)) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }

        String[] arrResult = new String[]{installPath + File.separator + "logs",
                installPath + File.separator + "bin" + File.separator + "runtime" + File.separator,
                installPath + File.separator + "bin" + File.separator + "weaver-editor-service",
                installPath + File.separator + "temp" + File.separator,
                installPath + File.separator + "data" + File.separator,
                installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log"};
        return arrResult;
    }

    /**
     * 处理catalina.sh中的dubbo端口冲突，如 -Ddubbo.protocol.port=28700
     */
    public void handlerDubboPort(String catalinaShPath) {
        // Reads the dubbo port from catalina.sh. If lsof shows the port in use on this machine,
        // the next free port from getAvailablePort is written with replaceRpc. A file without the
        // port, or a free port, leaves the file as is. Example: 28700 busy and 28711 free rewrites
        // the port to 28711.
        String content = NacosBakProperties.readFileToString(catalinaShPath);
        Integer port = parseDubboPort(content);
        SystemMigrationLogger.info("port:" + port);
        if (null != port && port > 0) {//说明端口号解析出来了
            String processInfo = getProcessUsingPort(port);
            if (processInfo != null) {
                SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
                //根据端口号，修改一下策略,找到合适端口
                port = getAvailablePort(port);
                SystemMigrationLogger.info("新端口：" + port);
                NacosBakProperties.replaceRpc(port, catalinaShPath);
            } else {
                SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            }
        }
    }

    /**
     * 获取可用的端口
     * 递归实现
     */
    public static int getAvailablePort(int port) {
        // Steps up by 11 until lsof reports nothing, with no upper bound. Example: 28700 and 28711
        // busy, 28722 free returns 28722. A failing or missing lsof also counts as free.
        String processInfo = getProcessUsingPort(port);
        if (processInfo != null) {
            SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
            port = port + 11;
            return getAvailablePort(port);
        } else {
            SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            return port;
        }
    }

    /**
     * Returns the first -Ddubbo.protocol.port value, or null when there is none. Example:
     * "-Ddubbo.protocol.port=28700" gives 28700. A digit run beyond int range makes parseInt
     * throw.
     */
    public static Integer parseDubboPort(String input) {
        String regex = "-Ddubbo\\.protocol\\.port=(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            String port = matcher.group(1);
            SystemMigrationLogger.info("dubbo端口号：" + port);
            return Integer.parseInt(port);
        }
        return null;
    }

    //查询占用该端口的进程，未被占用时返回null
    public static String getProcessUsingPort(int port) {
        // Any output from "lsof -i :port" counts as in use and is returned. No output, or an
        // exception such as lsof being absent, returns null, which callers read as free. Only
        // standard output is read.
        try {
            Process process = Runtime.getRuntime().exec("lsof -i :" + port);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            if (result.length() > 0) {
                return result.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    //将参数包裹为单引号形式，作为单个shell参数传递
    private static String quoteShellArg(String arg) {
        // Wraps the text in single quotes and turns each inner quote into '"'"', which closes the
        // quote, adds a double-quoted quote and reopens. Example: a'b becomes 'a'"'"'b'.
        return "'" + arg.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Resets every static task field so a new task can start. distributeEntiryMap gets a new empty
     * map, while userPortNodeCopy becomes null and distributeMachine recreates it. queryTime is
     * left unchanged.
     */
    public void cleanTask() {
        copyFlag = false;
        TASKID = "";
        copyNextList = null;
        userPortNodeCopy = null;
        distributeEntiryMap = new HashMap<>();
    }


    /**
     * Builds the success shape: success true, status 1 and the payload in data. Each call builds a
     * new object; synchronized only serialises the callers.
     */
    public static synchronized JSONObject successedNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", true);
        resObj.put("status", 1);
        resObj.put("data", data);
        return resObj;
    }

    /**
     * Builds the failure shape: status 0, success false, and the message or payload in data.
     */
    public static synchronized JSONObject failNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("success", false);
        resObj.put("data", data);
        return resObj;
    }


}
