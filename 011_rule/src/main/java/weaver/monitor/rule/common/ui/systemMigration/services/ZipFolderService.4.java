package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;

public class ZipFolderService {

    /**
     * Paths are built by plain concatenation, so EnvCheck.emonitorRootPath must already end with a
     * separator, or "migration" fuses onto the last folder name.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";
    public static String SERVERNAME_DBID_MAP = MIGRATION_DIR + "/servernameDbidMap.info";

    /**
     * 判断当前环境的nginx和e10-front有没有合并
     */
    public boolean mergeNginxAndFrontFlag() {
        // The nginx check runs only when no e10-front service is registered, and it looks only at
        // the first nginx entry. A registered e10-front always gives false.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (null == serverInfoList || serverInfoList.size() == 0) {
            SystemMigrationLogger.info("找不到e10-front，开始检测nginx路径下是否有build");
            List<ServerInfo> nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (null != nginxList && nginxList.size() > 0) {
                ServerInfo info = nginxList.get(0);
                // Entries on the machine with this fixed id are checked on the local file system.
                // Any other machine is asked over HTTP by the robot running on the nginx host.
                if (!"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                    String ip = info.getMachineInfo().getIp();
                    String buildPath = info.getInstallPath() + File.separator + "build";
                    Map<String, Object> map = new HashMap<>();
                    map.put("buildPath", buildPath);
                    String respon = HttpClient.doPostSecurity("mergeNginxAndFrontFlag", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                    SystemMigrationLogger.info("mergeNginxAndFrontFlag--" + ip + "--respon:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    // Only a status of "1" means merged. A missing status or a null reply fails
                    // inside the try and returns false.
                    try {
                        String status = jsonObject.getString("status");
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
                    // Counts as merged only when build is a directory holding more than one entry.
                    // One entry or none means not merged.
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
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMM");
        File file = new File(MIGRATION_DIR);
        List<String> uuidList = new ArrayList<>();
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fi : files) {
                // Candidates are directories whose name contains the current yyyyMM string. A
                // plain file with a matching name is ignored.
                if (fi.isDirectory() && fi.getName().contains(dataStr)) {
                    uuidList.add(fi.getName());
                }
            }
        }
        if (null != uuidList && uuidList.size() > 0) {
            // A single match is returned as its raw name. With several matches, every name must
            // parse as a long, and the largest number wins. For example, names 1005 and 1012 give
            // "1012", and String.valueOf drops any leading zeros.
            if (uuidList.size() == 1) {
                return uuidList.get(0);
            } else {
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

    public void saveServerNameDbidMap() throws IOException {
        // Runs only on the XC platform. Elsewhere no file is written.
        if (!PlatformConfigHelper.isXC()) {
            return;
        }

        List<Map<String, Object>> serverNameDbidMap = ServerMachineManager.getInstance().getServerNameDbidMap();
        // An empty or null list leaves any earlier map file untouched.
        if (!CollectionUtils.isEmpty(serverNameDbidMap)) {
            HashMap<String, String> map = new HashMap<>();
            for (Map<String, Object> stringObjectMap : serverNameDbidMap) {
                Object db_id = stringObjectMap.get("db_id");
                // Rows without db_id are left out. When server names repeat, the last row's db_id
                // wins.
                if (db_id != null) {
                    map.put(stringObjectMap.get("server_name").toString(), db_id.toString());
                }
            }
            // The file holds a pretty-printed JSON object mapping server name to db id.
            XcUtils.writeContent2File(SERVERNAME_DBID_MAP, JSONUtil.toJsonPrettyStr(map));
        }
    }

    public void saveRegisterMode() {
    }

    /**
     * 搜集本机E10_MICRO服务的config-center配置目录
     */
    public boolean coolectExceptE10ServerProperties(String migrationUUid) {
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (null == infoList || infoList.size() < 1) {
            SystemMigrationLogger.info("当前环境没有服务信息，不需要进行搜集动作coolectExceptE10ServerProperties");
            return true;
        }
        Set<ServerInfo> serverNameSet = new HashSet<>();
        for (ServerInfo info : infoList) {
            // The service type is matched without regard to case, so "e10_micro" also counts.
            if (info.getServertype().toUpperCase().equals("E10_MICRO")) {
                serverNameSet.add(info);
            }
        }
        for (ServerInfo info : serverNameSet) {
            String machineId = info.getMachineInfo().getId();
            String ip = info.getMachineInfo().getIp();
            String installPath = info.getInstallPath();
            String configPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "config" + File.separator + "config-center";
            // Only services on the fixed-id machine are collected. Services on other machines are
            // passed over without a log line.
            if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                File dir = new File(configPath);
                // A missing config-center folder stops the whole loop at once. Copies already made
                // for earlier services stay in the migration folder.
                if (!dir.exists()) {
                    SystemMigrationLogger.info("搜集异常，找不到该文件:" + configPath);
                    return false;
                } else {
                    // Each service gets its own <serverName>_config folder under the migration
                    // uuid, so services sharing file names do not overwrite each other.
                    String targetDirName = MIGRATION_DIR + File.separator + migrationUUid + File.separator + info.getServerName() + "_config";
                    SystemMigrationLogger.info("targetDirName:" + targetDirName);
                    File targetDir = new File(targetDirName);
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    File[] sourceFileDir = dir.listFiles();
                    if (null != sourceFileDir && sourceFileDir.length > 0) {
                        for (File file : sourceFileDir) {
                            // Only plain files at the top level are copied. Subfolders of
                            // config-center are not walked.
                            if (file.isFile()) {
                                FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), targetDirName + File.separator + file.getName());
                            }
                        }
                    }
                }

            }
        }
        return false;
    }

    /**
     * 搜集im配置的两个文件
     */
    public boolean collectImConfigXc(String migrationUuid) {
        List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null != imInfoList && imInfoList.size() < 1) {
            showMsg("当前环境没有IM信息，不需要进行搜集动作");
            return true;
        }

        // Only the first weaver-im entry is used, even when several are registered.
        ServerInfo info = imInfoList.get(0);

        String machineId = info.getMachineInfo().getId();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            // Local candidates are tried in order: app/importantConfig first, then the
            // weaver-im-install package config. Each file is copied to the same name in the uuid
            // folder, so at most one candidate of each kind is kept.
            List<String> imPathList = Arrays.asList(EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    EnvCheck.emonitorRootPath + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt");
            for (String path : imPathList) {
                if (!new File(path).exists()) {
                    continue;
                }
                boolean copyImFlag = FileUtil.copyFileUsingFileChannels(path, MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt");
                // The first successful copy ends the search. A failed copy falls through to the
                // next candidate, and a missing file is skipped quietly.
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
            // On a remote host, the domain-mapped monitor path is tried before the plain one for
            // app/importantConfig. For the package config, the plain path comes first.
            List<String> imPathList = Arrays.asList(
                    monitorDir_domain + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    monitorDir + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt",
                    monitorDir + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt",
                    monitorDir_domain + File.separator + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt"
            );
            for (String path : imPathList) {
                if (XcShellUtils.isRemoteFileExist(ip, path)) {
                    // The destination ends with a separator, so it names the uuid folder. The
                    // file's name comes from the remote side.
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


        // Files that are not found are reported only through showMsg. The method still returns
        // true.
        return true;
    }

    /**
     * 搜集im配置的两个文件
     */
    public boolean collectImConfig(String migrationUuid) {
        List<ServerInfo> imInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (null != imInfoList && imInfoList.size() < 1) {
            SystemMigrationLogger.info("当前环境没有IM信息，不需要进行搜集动作");
            return true;
        }
        ServerInfo info = imInfoList.get(0);
        String machineId = info.getMachineInfo().getId();
        // Only an IM on the machine with this fixed id is read from the local disk. On any other
        // machine, the robot on that host gathers the files and they are downloaded.
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
            String imconfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            String fileConfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
            // The fileConfig path follows wherever imConfig.txt is found. It is never checked on
            // its own, so a missing fileConfig.properties shows up only as a false copy flag in
            // the log.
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
            // The robot is told the migration uuid and replies with the folder on its host where
            // it placed the two files.
            map.put("migration_uuid", migrationUuid);
            String respon = HttpClient.doPostSecurity("collectImConfig", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
            JSONObject jsonObject = JSON.parseObject(respon);
            try {
                String dataPath = jsonObject.getString("data");
                SystemMigrationLogger.info("代理节点收集IM数据信息dataPath值为:" + dataPath);
                // The length check rejects both an empty value and a one-character value such as a
                // bare root, so nothing is downloaded from those.
                if (null != dataPath && dataPath.length() > 1) {
                    String imconfigPath = dataPath + File.separator + "imConfig.txt";
                    String destImConfigPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator + "imConfig.txt";
                    String fileConfigPath = dataPath + File.separator + "fileConfig.properties";
                    String destFileConfigPath = MIGRATION_DIR + File.separator + migrationUuid + File.separator + "fileConfig.properties";
                    // Each download's result is only logged. The method returns true whether or
                    // not either file arrived.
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

}
