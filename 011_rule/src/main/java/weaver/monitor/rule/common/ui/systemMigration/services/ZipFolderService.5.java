package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.UtilShell;

/**
 * Records facts about the source environment as marker files under MIGRATION_DIR/<migration
 * uuid>/, such as nacos.txt and es.txt, each holding "true". An absent file is the only sign that
 * a feature is off, so every "not enabled" or failure path simply writes nothing.
 */
public class ZipFolderService {

    /**
     * Must be assigned before NginxBakUp runs, because every branch there reports through it.
     */
    public MigrationWsUtil wsUtil;

    /**
     * Computed once at class load. The root path is joined directly to "migration" with no
     * separator, so it must already end in one.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";

    //nacos认证检测
    public static void nacosAuthSource(String migrationUUid) {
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
                    // Only a machine with exactly this id gets catalina.sh read from the local
                    // disk. Every other machine is asked through the robot plugin endpoint
                    // instead.
                    if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                        //本机做检测catalina.sh
                        String catalinaShFilePath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";

                        if (new File(catalinaShFilePath).exists()) {
                            //判断这个文件中是否存在: -Dweaver.framework.configcenter.username=，如果存在，说明鉴权开启了
                            String content = NacosBakProperties.readFileToString(catalinaShFilePath);
                            // This is a plain substring match over the whole file, so a
                            // commented-out line containing the option also counts as enabled.
                            if (content.contains("Dweaver.framework.configcenter.username")) {
                                SystemMigrationLogger.info("catalina.sh中存在:Dweaver.framework.configcenter.username鉴权配置");
                                //开启了，需要持久化开启的信息到文件
                                String fileName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacos.txt";
                                // The parent directory MIGRATION_DIR/<uuid> must already exist.
                                // FileWriter does not create it, so a missing directory lands in
                                // the catch below and is only logged.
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
                        // 6 * 60 * 60 * 1000 is 21,600,000 ms, which is six hours.
                        String respon = HttpClient.doPostSecurity("checkNacosAuthMigration", "e-monitor-robot-e10",
                                info.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15000);
                        SystemMigrationLogger.info("代理节点" + info.getIpPortServerName() + "检测结果：" + respon);
                        //status为1表示未开启，其余情况都按开启处理
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // Only status "1" means disabled. A null response parses to null and
                        // counts as enabled. Malformed JSON throws to the outer catch, so no file
                        // is written.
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
            // Failures are swallowed here, so the catch around this call in curlEsAuth does not
            // see them.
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
            // Only the first elasticsearch entry of type around_server is probed.
            String ip = serverInfos.get(0).getMachineInfo().getIp();
            String port = serverInfos.get(0).getServerport();
            if (null != ip && ip.length() > 0 && null != port && port.length() > 0) {
                // A plain request with no credentials. A secured cluster answers with a 401 error
                // body.
                String curlStr = "curl http://" + ip + ":" + port;
                String res = UtilShell.getInstance().doLinuxShellByJava(curlStr, 0L, null, null);
                SystemMigrationLogger.info("探测鉴权返回信息:" + res);
                // Both tokens only have to appear somewhere in the output, not together.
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

    public void writerMigrationIdToFile(String migration_uuid) {
        if (new File(fileName).exists()) {
            //先清除，后面再持久化
            new File(fileName).delete();
        }

        // FileWriter truncates or creates the file. If MIGRATION_DIR does not exist, the write
        // fails and is only logged.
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
        SystemMigrationLogger.info("nginx文件需要备份");
        List<ServerInfo> infoNginx = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        // An empty or null list ends here with a message and nothing is backed up.
        if (null != infoNginx && infoNginx.size() >= 1) {
            //取安装路径中包含slb的最后一个
            ServerInfo info=null;
            // Keeps the last matching entry in list order. If no install path contains "slb", info
            // stays null and the else branch below reports the failure.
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
                // Same fixed machine id as in nacosAuthSource. That machine zips locally, and any
                // other machine is asked to zip remotely and is then downloaded from.
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(macineId)) {
                    // 说明是主节点
                    isMaster = true;
                }
                try {
                    if (isMaster) {//是主才会执行本机打包
                        wsUtil.sendWsMessage("nginx文件打包", 0);
                        // For example, MIGRATION_DIR/<uuid>/<ipPortServerName>.zip. The remote
                        // branch downloads into the same name.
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
                        // A response without a data field ends the method with no websocket
                        // message at all.
                        if (null != jsonObject && null != jsonObject.getString("data")) {
                            String data = jsonObject.getString("data");
                            if (data.length() < 1) {
                                wsUtil.sendWsMessage("打包nginx失败", 0);
                            } else {
                                //接着去下载文件
                                Map<String, Object> dataPram = new HashMap();
                                // data is the archive path on the agent node. It is used both for
                                // the existence check and as the download source.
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
                                // The download is attempted only when the check returns a
                                // non-empty data value.
                                if (null != jsonObjectCheck && null != jsonObjectCheck.getString("data")
                                        && jsonObjectCheck.getString("data").length() >= 1) {
                                    SystemMigrationLogger.info("开始下载fileName文件:" + fileName + "///:" + ip);
                                    boolean flagBoo = HttpClient.postDownLoadSecurity(ip, fileName,
                                            filepath, 6 * 60 * 60 * 1000, 60000);
                                    // The download result is only reported, and a false value does
                                    // not change any further flow.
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

}
