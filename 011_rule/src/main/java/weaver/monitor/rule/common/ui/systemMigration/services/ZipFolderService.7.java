package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;

/**
 * Builds a migration backup under MIGRATION_DIR/<migration_uuid>: Nacos data, RabbitMQ definitions
 * and one zip per service, packed on each node and downloaded here.
 */
public class ZipFolderService {
    public MigrationWsUtil wsUtil;

    /**
     * No separator is inserted, so EnvCheck.emonitorRootPath must already end with one.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";

    /**
     * Starts true; any failed node pack or download sets it false, and nothing in this class sets
     * it back.
     */
    public AtomicBoolean serverPackFlag = new AtomicBoolean(true);

    private static String fileName = ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt";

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

    private static void RabbitMqBak(String migration_uuid) {
        List<Map<String, Object>> rabbitMQMap = AroundServerManager.getInstance().queryByType("rabbitmq");
        if (null != rabbitMQMap && rabbitMQMap.size() > 0) {
            for (Map<String, Object> map : rabbitMQMap) {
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
     * Static and shared by all node threads, so a service name downloaded from one IP is skipped
     * on every other IP.
     */
    public static Set<String> alreadyPackServer = ConcurrentHashMap.newKeySet();
    /**
     * Runs in its own thread and counts down the latch in finally, so a caller waiting on the
     * latch is released even when this node throws. An exception is only reported; it leaves
     * serverPackFlag unchanged.
     */
    private void robotPackageMethod(String migration_uuid, CountDownLatch latch, String ip,String taskId) {
        Thread thread = new Thread(() -> {
            try {
                List<ServerInfo> infoListByIp = ServerInfoManager
                        .getInstance(ActionType.OTHER)
                        .getServerInfosByIp(ip);
                String xc_robot_serverInstallStr = "";
                Set<String> distinctSet = new HashSet<String>();
                for (ServerInfo info : infoListByIp) {
                    String serverType = info.getServertype();
                    if (serverType.equalsIgnoreCase("E10_ELK")) {
                        SystemMigrationLogger.info("elk不参与迁移");
                        continue;
                    }

                    // Of the around_server entries, only e10-front and names containing nginx are
                    // handled; the plain nginx entry is skipped unless mergeNginxAndFrontFlag() is
                    // set.
                    if ((serverType.equalsIgnoreCase("around_server") && !info.getServerName().toLowerCase().contains("e10-front")
                            && !info.getServerName().contains("nginx")) ||
                            (!mergeNginxAndFrontFlag() && info.getServerName().equals("nginx"))) {
                        continue;
                    }

                    if ((distinctSet.size() > 0 && distinctSet.contains(info.getServerName()))
                            || info.getServerName().equals("weaver-serverless") || info.getServerName().equals("ide")) {
                        continue;
                    }


                    // A failed stop is reported but does not stop the packing of this node.
                    if (!closeServer(info)) {
                        SystemMigrationLogger.info("停服失败:" + info.getIpPortServerName());
                        wsUtil.sendWsMessage("停服失败:" + info.getServerName() + ",不影响迁移，但要反馈给管理员", 0);
                    }

                    if (PlatformConfigHelper.isXC()) {
                        String handleInstall = ServerNameUtil.getE10ServerInstallPath(info.getInstallPath());
                        // Each service adds ",ipPortName&path". After the loop, the first comma is
                        // removed, so ",a&/x,b&/y" becomes "a&/x,b&/y".
                        xc_robot_serverInstallStr = xc_robot_serverInstallStr + "," + info.getIpPortServerName() + "&" + handleInstall;
                    }
                }

                if (PlatformConfigHelper.isXC()) {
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

                String respon = HttpClient.doPostSecurity("migrationZipByIp", "e-monitor-robot-e10", ip,map, 21600000, 15000);
                SystemMigrationLogger.info("调用文件打包返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // The data value is the node directory that holds the zips it just built.
                if (null != jsonObject && null != jsonObject.getString("data")) {
                    //接着下载到集中机对应目录
                    List<ServerInfo> infoListDownload = ServerInfoManager
                            .getInstance(ActionType.OTHER)
                            .getServerInfosByIp(ip);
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

                        if (infoDownload.getServerName().equals("weaver-serverless") || infoDownload.getServerName().equals("ide")) {
                            continue;
                        }

                        //加判断，当前是否是IM的master节点
                        if(infoDownload.getServerName().equals("weaver-im") && !"success".equals(getMasterWeaverImIp())
                                && !infoDownload.getMachineInfo().getIp().equals(getMasterWeaverImIp())){
                            SystemMigrationLogger.info("当前不是IM主节点，不打包该节点服务，找主节点打包：" + getMasterWeaverImIp());
                            continue;
                        }

                        if (alreadyPackServer != null && alreadyPackServer.contains(infoDownload.getServerName())) {
                            continue;
                        }

                        //是否压缩包已打包，无需重复打包
                        if (checkDownlaodPackageExists(migration_uuid, infoDownload.getServerName())) {
                            SystemMigrationLogger.info("已有该服务打包文件:" + infoDownload.getServerName());
                            continue;
                        }

                        Map<String, Object> dataPram = new HashMap<>();
                        String fileName = data + File.separator + infoDownload.getIpPortServerName() + ".zip";
                        String filepath = MIGRATION_DIR
                                + File.separator + migration_uuid
                                + File.separator + infoDownload.getIpPortServerName() + ".zip";
                        // nginx is saved as build.zip. So checkDownlaodPackageExists(..., "nginx")
                        // never matches it, and only alreadyPackServer can skip a repeated nginx
                        // download.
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
                        // A non-empty data value means the zip exists on the node.
                        if (null != jsonObjectCheck && null != jsonObjectCheck.getString("data") && jsonObjectCheck.getString("data").length() >= 1) {
                            //本地已存在该服务的打包文件，不下载
                            if (checkDownlaodPackageExists(migration_uuid, infoDownload.getServerName())) {
                                SystemMigrationLogger.info("已存在打包后的该服务，不重复打包");
                                continue;
                            }

                            SystemMigrationLogger.info("开始下载fileName文件:" + fileName+"///:" +ip);
                            boolean flagBoo = HttpClient.postDownLoadSecurity(ip, fileName, filepath, 21600000, 60000);
                            if (!flagBoo) {
                                wsUtil.sendWsMessage("开始下载fileName文件失败,请联系管理员处理", 0);
                                // The failure is recorded, and the loop goes on with the node's
                                // remaining services.
                                serverPackFlag.set(false);
                            } else {
                                //判断是否是周边服务和elk，不写入记录
                                if (!infoDownload.getServerName().equals("e10-front") && (infoDownload.getServertype().equalsIgnoreCase("E10_ELK") || infoDownload.getServertype().equalsIgnoreCase("around_server"))) {
                                    SystemMigrationLogger.info("周边服务和elk数据不做记录");
                                    // This branch is reached only by names that contain e10-front
                                    // without equalling it. They are marked as packed but get no
                                    // package record.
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
                        }
                    }
                } else {
                    SystemMigrationLogger.info("无法获取:" + ip + "节点的打包返回值信息");
                    wsUtil.sendWsMessage("无法获取:" + ip + "节点的打包返回值信息，请联系管理员", 0);
                    serverPackFlag.set(false);
                }
            } catch (Exception e) {
                wsUtil.sendWsMessage("代理节点文件打包异常:" + e.toString() + "，请联系管理员", 0);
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
     * 400 * 1024 * 1024 = 419430400. This fits in an int, so the int multiplication cannot
     * overflow before the widening to long.
     */
    private static final long MAX_SIZE_400M = 400 * 1024 * 1024;

    /**
     * Updates the shared set, then sends the whole set to every enabled machine except the one
     * excluded id. A name containing "000" empties the set and is sent with type "0". Any other
     * name is added and sent with type "1".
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
            // The result has a leading comma, e.g. {a, b} gives ",a,b". Order follows the set's
            // iteration, which is not fixed.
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
     * Looks only at files directly inside the migration folder. It returns false when the folder
     * is missing or empty.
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
        // "success" is a marker, not an IP. Callers compare against it. It is returned when there
        // are fewer than two weaver-im instances or no master IP is configured.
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
}
