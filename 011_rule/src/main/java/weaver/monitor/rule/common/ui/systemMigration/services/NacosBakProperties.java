package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;

/**
 * nacos 配置的备份与配置文件的改写
 */
public class NacosBakProperties {

    /**
     * 把 nacos 的全部配置下载到目录 dir，每个配置一个文件，文件名为 dataId
     */
    public static boolean DownloadNacosData(String nacosUrl, String dir) {
        String url = nacosUrl + "/nacos/v1/cs/configs?dataId=&group=&appName=&config_tags=&pageNo=1&pageSize=3000&tenant=&search=accurate";
        try {
            if (NacosUtil.isAuthEnabled()) {
                Map<String, String> authParams = NacosUtil.getAuthParams();
                if (authParams != null && authParams.get("username") != null && authParams.get("password") != null) {
                    url += "&username=" + URLEncoder.encode(authParams.get("username"), "UTF-8") + "&password=" + URLEncoder.encode(authParams.get("password"), "UTF-8");
                }
            }
            JSONObject result = JSONObject.parseObject(HttpClient.doGetForLicense(url).entity);
            JSONArray pageItems = result == null ? null : result.getJSONArray("pageItems");
            if (pageItems == null) {
                SystemMigrationLogger.info("nacos配置清单获取失败:" + nacosUrl);
                return false;
            }
            new File(dir).mkdirs();
            for (int i = 0; i < pageItems.size(); i++) {
                JSONObject item = pageItems.getJSONObject(i);
                String dataId = item.getString("dataId");
                if (StringUtils.isBlank(dataId)) {
                    continue;
                }
                String content = item.getString("content");
                Files.write(Paths.get(dir, dataId), (content == null ? "" : content).getBytes());
            }
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("下载nacos配置异常:" + e.toString());
            return false;
        }
    }

    /**
     * 替换文件中的指定字符串（字面替换，全部出现处）
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            String str = ZookeeperService.readFileToString(filePath);
            Files.write(Paths.get(filePath), str.replace(sourceStr, targetStr).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /** the source ip:port → the target ip:port of the services migrated by the task (handlerNacosMessage) */
    private static final Map<String, String> nacosAddrMessage = new LinkedHashMap<>();
    /** the source ip → the target ip of the same services, replaced after the ip:port pairs */
    private static final Map<String, String> nacosIpMessage = new LinkedHashMap<>();

    public static String readFileToString(String filePath) {
        return ZookeeperService.readFileToString(filePath);
    }

    /**
     * Collects where the migration installed by the task moves each service (the live migration
     * records: source ip:port and target ip:port): the source address to replace in the nacos
     * configs and the target's.
     */
    public static void handlerNacosMessage(String taskId) {
        clearNacosMessage();
        List<MigrationServerMessage> entities = new MigrationServerMpper().getEntityList();
        for (MigrationServerMessage entity : entities == null ? new ArrayList<MigrationServerMessage>() : entities) {
            if (!isSet(entity.getLastIp()) || !isSet(entity.getIp())) {
                continue;
            }
            if (isSet(entity.getLastPort()) && isSet(entity.getPort())) {
                nacosAddrMessage.put(entity.getLastIp() + ":" + entity.getLastPort(), entity.getIp() + ":" + entity.getPort());
            }
            if (!entity.getLastIp().equals(entity.getIp())) {
                nacosIpMessage.put(entity.getLastIp(), entity.getIp());
            }
        }
        SystemMigrationLogger.info("任务" + taskId + "的nacos地址替换信息:" + nacosAddrMessage + "," + nacosIpMessage);
    }

    public static void clearNacosMessage() {
        nacosAddrMessage.clear();
        nacosIpMessage.clear();
    }

    /**
     * Rewrites the packed nacos configs (migration/uuid/nacosData) with the addresses that
     * handlerNacosMessage collected and publishes each to the nacos of this environment.
     */
    public static boolean fixNacosProperties(String migrationUuid) {
        File[] files = new File(nacosDataDir(migrationUuid)).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            SystemMigrationLogger.info("获取不到nacos备份文件:" + nacosDataDir(migrationUuid));
            return false;
        }
        boolean succ = true;
        for (File file : files) {
            if (!replaceAll(file.getAbsolutePath(), nacosAddrMessage) || !replaceAll(file.getAbsolutePath(), nacosIpMessage)
                    || !NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, file.getName(), file.getAbsolutePath())) {
                SystemMigrationLogger.info("nacos配置处理失败:" + file.getName());
                succ = false;
            }
        }
        return succ;
    }

    /**
     * Standalone: the services read their configs from their config-center folder. The source
     * machine's ips (sourceServerIp.txt of the pack) become targetIp (this machine's when blank)
     * in the packed configs (nacosData and nacosData_&lt;service&gt;), which go to the
     * config-center of every service of that name here (of serverName only when given).
     */
    public static boolean fixNacosPropertiesByStandAlone(String migrationUuid, String targetIp, String sourceIps, String serverName) {
        String target = StringUtils.isBlank(targetIp) ? IPUtil.getInnerIp() : targetIp;
        String sources = sourceIps != null ? sourceIps
                : readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "sourceServerIp.txt");
        Map<String, String> replace = new LinkedHashMap<>();
        for (String ip : StringUtils.split(StringUtils.defaultString(sources).trim(), ",")) {
            if (!ip.trim().equals(target)) {
                replace.put(ip.trim(), target);
            }
        }
        File[] dirs = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid)
                .listFiles(f -> f.isDirectory() && f.getName().startsWith("nacosData"));
        if (dirs == null || dirs.length == 0) {
            SystemMigrationLogger.info("单体环境获取不到nacos备份文件");
            return false;
        }
        boolean succ = true;
        for (File dir : dirs) {
            String name = dir.getName().startsWith("nacosData_") ? dir.getName().substring("nacosData_".length()) : null;
            if (serverName != null && !serverName.equals(name)) {
                continue;
            }
            List<ServerInfo> services = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO").stream()
                    .filter(s -> name == null || name.equals(s.getServerName())).collect(Collectors.toList());
            for (File file : dir.listFiles(File::isFile)) {
                succ &= replaceAll(file.getAbsolutePath(), replace);
                for (ServerInfo service : services) {
                    String configCenter = service.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
                            + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
                    succ &= NacosUtil.pushLocalConfig(service.getMachineId(), file.getAbsolutePath(), configCenter + File.separator + file.getName());
                }
            }
        }
        return succ;
    }

    /**
     * ELK takes no part in the migration: the packed configs' ELK addresses (keys naming elk that
     * hold host:port lists) are pointed at this environment's ELK elasticsearch (E10_ELK) and
     * published; their other ELK settings stay.
     */
    public static boolean handleELKConfig(String migrationUuid) {
        List<ServerInfo> esServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK").stream()
                .filter(s -> StringUtils.contains(s.getServerName(), "elasticsearch")).collect(Collectors.toList());
        if (esServers.isEmpty()) {
            SystemMigrationLogger.info("当前环境没有ELK,不处理ELK配置");
            return true;
        }
        String hosts = esServers.stream().map(s -> s.getMachineInfo().getIp() + ":" + s.getServerport()).distinct().collect(Collectors.joining(","));
        File[] files = new File(nacosDataDir(migrationUuid)).listFiles(File::isFile);
        boolean succ = true;
        for (File file : files == null ? new File[0] : files) {
            Properties properties = PropUtil.getProperties(file);
            boolean changed = false;
            for (String key : properties.stringPropertyNames()) {
                if (StringUtils.containsIgnoreCase(key, "elk") && properties.getProperty(key).matches("[\\w.-]+:\\d+(,\\s*[\\w.-]+:\\d+)*") && !hosts.equals(properties.getProperty(key))) {
                    PropUtil.putSafeProperties(file.getAbsolutePath(), key, hosts);
                    changed = true;
                }
            }
            if (changed) {
                succ &= NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, file.getName(), file.getAbsolutePath());
            }
        }
        return succ;
    }

    /**
     * Replaces the source database address (sourceStr, ip or ip:port) by targetStr in the packed
     * configs and publishes those that held it; "success" or what failed.
     */
    public static String updateNacosDbMsg(String migrationUuid, String sourceStr, String targetStr) {
        File[] files = new File(nacosDataDir(migrationUuid)).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return "获取不到nacos备份文件:" + nacosDataDir(migrationUuid);
        }
        Map<String, String> replace = new LinkedHashMap<>();
        replace.put(sourceStr, targetStr);
        for (File file : files) {
            String content = readFileToString(file.getAbsolutePath());
            if (content == null || sourceStr.equals(targetStr) || !content.contains(sourceStr)) {
                continue;
            }
            if (!replaceAll(file.getAbsolutePath(), replace) || !NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, file.getName(), file.getAbsolutePath())) {
                return "数据库地址替换失败:" + file.getName();
            }
        }
        return "success";
    }

    /**
     * The source database address the pack recorded (sourceDatabaseIpMsg.txt) becomes newDbIp:newDbPort.
     */
    public static String autoReplaceDbMsg(String newDbIp, String newDbPort, String migrationUuid) {
        Map<String, String> source = StartMigrationService.migrationSourceIpMsg(migrationUuid);
        if (source == null) {
            return "获取不到源环境数据库地址";
        }
        return updateNacosDbMsg(migrationUuid, source.get("ip") + ":" + source.get("port"), newDbIp + ":" + newDbPort);
    }

    private static String nacosDataDir(String migrationUuid) {
        return ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData";
    }

    private static boolean replaceAll(String filePath, Map<String, String> replace) {
        for (Map.Entry<String, String> entry : replace.entrySet()) {
            if (!replaceRegex(filePath, "(?<![\\d.])" + Pattern.quote(entry.getKey()) + "(?!\\d)", Matcher.quoteReplacement(entry.getValue()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSet(String value) {
        return StringUtils.isNotBlank(value) && !"null".equals(value);
    }

    /**
     * catalina.sh's dubbo port (-Ddubbo.protocol.port) and the registry's rpc port
     * (weaver.framework.registrycenter.rpcport) become port.
     */
    public static boolean replaceRpc(Integer port, String filePath) {
        return replaceRegex(filePath, "(-Ddubbo\\.protocol\\.port=|weaver\\.framework\\.registrycenter\\.rpcport=)\\d+", "$1" + port);
    }

    /**
     * server.xml's Server element listens for shutdown on port (-1: not at all) and takes no
     * shutdown command (shutdown="-1").
     */
    public static boolean replaceShutDown(int port, String filePath) {
        return replaceRegex(filePath, "Server port=\"[^\"]*\"(\\s+)shutdown=\"SHUTDOWN\"", "Server port=\"" + port + "\"$1shutdown=\"-1\"");
    }

    /**
     * The MySQL accounts of the services' data sources in the config center (the username of
     * each config whose url is a jdbc:mysql one).
     */
    public static List<String> migrationGetMysqlUser() {
        List<String> users = new java.util.ArrayList<>();
        for (String dataId : MicroServerManager.getInstance().queryAllMicroDataId()) {
            Map<String, Object> config = NacosUtil.getAllConfigByDataId(dataId);
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                if (entry.getKey().endsWith(".url") && String.valueOf(entry.getValue()).startsWith("jdbc:mysql")) {
                    Object user = config.get(StringUtils.removeEnd(entry.getKey(), ".url") + ".username");
                    if (user != null && !users.contains(user.toString())) {
                        users.add(user.toString());
                    }
                }
            }
        }
        return users;
    }

    /** The rpc ports below 2000 in the services' configs, renumbered from startPort; the configs changed. */
    public static List<String> updateRpcPortMigration(int startPort) {
        return renumberLowPorts(startPort, key -> key.contains("rpcport") || key.contains("rpc.port") || key.equals("dubbo.protocol.port"));
    }

    /** The shutdown ports below 2000 in the services' configs, renumbered from startPort; the configs changed. */
    public static List<String> updateShutDownPortMigration(int startPort) {
        return renumberLowPorts(startPort, key -> key.contains("shutdown") && key.contains("port"));
    }

    private static List<String> renumberLowPorts(int startPort, java.util.function.Predicate<String> portKey) {
        List<String> changed = new java.util.ArrayList<>();
        int next = startPort;
        for (String dataId : MicroServerManager.getInstance().queryAllMicroDataId()) {
            String content = NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, dataId);
            if (content == null) {
                continue;
            }
            StringBuilder out = new StringBuilder();
            boolean modified = false;
            for (String line : content.split("\\r?\\n", -1)) {
                String key = StringUtils.substringBefore(line, "=").trim().toLowerCase();
                String value = StringUtils.substringAfter(line, "=").trim();
                if (!key.startsWith("#") && portKey.test(key) && StringUtils.isNumeric(value) && value.length() < 6 && Integer.parseInt(value) < 2000) {
                    line = StringUtils.substringBefore(line, "=") + "=" + next++;
                    modified = true;
                }
                out.append(line).append('\n');
            }
            if (modified && NacosUtil.publish(NacosUtil.DEFAULT_GROUP, dataId, out.substring(0, out.length() - 1))) {
                changed.add(dataId);
            }
        }
        SystemMigrationLogger.info("端口小于2000的配置重新编号:" + changed);
        return changed;
    }

    private static boolean replaceRegex(String filePath, String regex, String replacement) {
        String content = readFileToString(filePath);
        if (content == null) {
            SystemMigrationLogger.info("文件不存在:" + filePath);
            return false;
        }
        try {
            Files.write(Paths.get(filePath), content.replaceAll(regex, replacement).getBytes());
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("修改端口失败:" + filePath + " " + e);
            return false;
        }
    }
}

