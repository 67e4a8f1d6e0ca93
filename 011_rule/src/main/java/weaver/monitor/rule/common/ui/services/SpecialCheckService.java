/*
 * Finds database accounts in downloaded service configuration files, lists the services each
 * account affects, rewrites that account's password in the configuration and pushes it back, then
 * restarts chosen services. Two layouts exist: when NacosService.isStandAlone() is false, the
 * files come from Nacos into one flat folder; otherwise each E10_MICRO service has its own
 * config-center folder. downloadProperties must run before parseMethod, which fills four static
 * maps that getDbUserNames, getServerInfoForDB and modifyConfigPassward read. Downloads are cached
 * for ten minutes and parses for five. modifyConfigPassward clears all of this state when it ends,
 * so the next call downloads fresh files.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.systemMigration.services.ModifyDbPassWordService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosSDK;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

/**
 * 密码修改专用类
 */
public class SpecialCheckService {

    /**
     * Root folder for downloads. Each download creates a timestamped subfolder under it, and the
     * static block below creates the root when the class loads.
     */
    private static String configFileDirPrefix = EnvCheck.emonitorRootPath + "configModifyFs";
    /**
     * Folder of the most recent download, or "" if there is none. downloadProperties sets it at
     * the end and clears it after ten minutes, and modifyConfigPassward clears it when it
     * finishes. The field is static, so all instances share it.
     */
    private static String downloadPath = ""; // 定义成全局变量
    /**
     * Time in milliseconds of the last completed download. It starts at 0, so the first call to
     * downloadProperties always finds the cache older than ten minutes and downloads.
     */
    private static Long tenMinFlag = 0L;// 定义成全局变量
    /**
     * One monitor guards two things: the whole download in downloadProperties, and the
     * check-and-set of modifyingFlag in modifyConfigPassward. A modification therefore cannot be
     * claimed while a download holds the lock.
     */
    private static final Object downloadLock = new Object();

    /**
     * Start time of the last parse. parseMethod reuses its maps when this is less than 300000 ms
     * (five minutes) old and the maps are still set.
     */
    private static Long fiveMinFlagForParse = 0L;
    /**
     * Taken from the Spring context when the class initialises, so the context must already be up
     * the first time this class is used.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Maps "ip:port" to the set of database usernames found for that address. It is volatile so
     * readers see the map parseMethod publishes. Null means nothing has been parsed yet, or
     * modifyConfigPassward has cleared it.
     */
    private static volatile Map<String, Set<String>> databaseUserNameMap = null;
    /**
     * Maps "ip:port" to the property key prefixes that point at it. For example, key
     * "commondb.spring.datasource.url" is stored as prefix "commondb.spring.datasource.".
     */
    private static volatile Map<String, Set<String>> databasePrefixMap = null;
    /**
     * Maps "ip:port" to the names of the property files that use that address.
     * modifyConfigPassward takes the files to copy and rewrite from this map.
     */
    private static volatile Map<String, Set<String>> databasePropFileMap = null;
    /**
     * Maps "ip:port:username" to property file names, which are also the Nacos data_id values
     * queried in micro_server. getServerInfoForDB searches its keys by substring.
     */
    private static volatile Map<String, Set<String>> databaseServerFileMap = null;
    /**
     * True while modifyConfigPassward is running. It is set under downloadLock, reset in that
     * method's finally block, and reported to callers by mutualExclusion.
     */
    private static volatile boolean modifyingFlag = false;

    /**
     * Turned true by checkLocalhostDb as soon as any JDBC URL resolves to an address other than
     * 127.0.0.1. Nothing in this class sets it back to false. parseProperties reads it to decide
     * whether loopback URLs on port 3306 are skipped.
     */
    private static boolean saveLoclhostFlag = false;

    static {
        // Created once at class load; later code only creates subfolders below this root.
        File file = new File(configFileDirPrefix);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
    }

    /**
     * 运维平台内置的Mysql，Oracle中的密码同步修改
     *
     * @param oldPwd
     * @param newPwd
     * @param ipPort
     * @param uesername
     * @return
     */
    public static boolean updateMonitorSetting(String oldPwd, String newPwd, String ipPort, String uesername) {
        String ip = "";
        if (ipPort.contains(":")) {
            ip = ipPort.split(":")[0];
        } else {
            ip = ipPort;
        }
        // Each statement changes only rows whose name equals the username and whose stored
        // password equals the old one. Rows that already hold a different password are left
        // untouched. sourceIP is matched with LIKE '%host%', so the host may appear anywhere in
        // that column.
        String updateMysql = " update mysqlseting set paw=? where paw=? and name =? and sourceIP like ? ";
        String updateOracle = " update dbsetting set paw=? where paw=? and name =? and sourceIP like ? ";
        // The MySQL settings table is updated first. If that update throws, false is returned and
        // the Oracle table is never touched.
        try {
            SystemMigrationLogger.info("update1:" + updateMysql);
            jdbcTemplate.update(updateMysql, newPwd, oldPwd, uesername, "%" + ip + "%");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("全局修改数据库密码，也协同修改运维平台数据库中的Mysql Orale Setting密码抛出异常：" + e.toString());
            return false;
        }
        // Returns true only when both updates run without an exception. Updating zero rows still
        // counts as success.
        try {
            SystemMigrationLogger.info("update1:" + updateOracle);
            jdbcTemplate.update(updateOracle, newPwd, oldPwd, uesername, "%" + ip + "%");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("全局修改数据库密码，也协同修改运维平台数据库中的Mysql Orale Setting密码抛出异常：" + e.toString());
            return false;
        }
    }

    /**
     * 判断输入的密码是否存在这个账号里面的
     *
     * @param inputPwd
     * @return
     */
    public boolean isInputPwdContainer(String inputPwd) {
        // Chooses the folder to search in the last download: the flat source folder for a Nacos
        // download, or source/E10/config-center in standalone mode. It relies on downloadPath
        // having been set by an earlier downloadProperties call.
        String sourceFilePath = downloadPath + File.separator + "source";
        if (NacosService.isStandAlone()) {
            sourceFilePath = downloadPath + File.separator + "source" + File.separator + "E10" + File.separator + "config-center";
        }
        // 判断页面输入密码，是否是加密后的内容，如果是，要加密后去配置里面获取密码信息
        try {
            // When a config secret key is set, the files hold encrypted values. The input is
            // therefore encrypted in the same form, as a commondb password line of
            // weaver.properties, before searching. If encryption throws, the plain input is
            // searched instead.
            String secretkey = ServerInstallConfigManager.getInstance().getConfigSecretkey();
            SystemMigrationLogger.info("配置加密判断:" + (null != secretkey && secretkey.length() > 0));
            if (null != secretkey && secretkey.length() > 0) {
                SystemMigrationLogger.info("当前环境开启了配置加密，把页面输入的内容进行加密后去配置文件里获取信息");
                String combineInputPwd = "commondb.spring.datasource.password=" + inputPwd;
                String encryptedInputPwd = NacosSDK.getEncryptContent("weaver.properties", combineInputPwd, ServerInstallConfigManager.getInstance().getConfigSecretkey(), false);
                inputPwd = encryptedInputPwd;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("判断加解密出现问题" + e.toString());
        }
        // Only regular .properties files directly inside the folder are read, and subfolders are
        // skipped. Any non-blank, non-comment line that contains the input as a substring counts
        // as a match, and the first match returns true.
        File fileDir = new File(sourceFilePath);
        SystemMigrationLogger.info("sourceFilePath：" + sourceFilePath);
        File[] files = fileDir.listFiles();
        if (fileDir.exists() && fileDir.isDirectory() && null != files && files.length > 0) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".properties")) {
                    // try-with-resources closes each reader. A read error on one file is printed
                    // and the scan moves on to the next file.
                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                        while (true) {
                            String line;
                            if ((line = br.readLine()) == null) break;
                            String trimLine = line.trim();
                            // 跳过空行和注释行
                            if (!trimLine.isEmpty() && !trimLine.startsWith("#") && !trimLine.startsWith("!")) {
                                if (trimLine.contains(inputPwd)) {
                                    SystemMigrationLogger.info("q11111" + file.getName());
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // 捕获文件读取异常（如文件编码问题、权限问题等）
                        System.err.println("读取配置文件异常：" + file.getAbsolutePath() + "，异常信息：" + e.getMessage());
                    }
                }
            }
        } else {
            SystemMigrationLogger.info("----111-------");
        }
        // Reached when the folder is missing or empty, or when no line contains the input.
        return false;
    }

    /**
     * 从下载到的路径中获取 ip-port 和 用户名
     *
     * @return
     */
    public Map<String, Set<String>> getDbUserNames() {
        // Both steps below may reuse cached results, up to ten minutes old for the download and
        // five for the parse. The returned map is new, but its values are the same Set objects
        // held in the parse result.
        Map<String, Set<String>> rs = new HashMap<>();
        // 下载配置文件
        this.downloadProperties();
        // 解析出可更新的 ip:port 和 用户名密码
        this.parseMethod();
        // Reads the volatile field once into a local variable, so a concurrent clear in
        // modifyConfigPassward's finally block cannot null it halfway through the loop.
        Map<String, Set<String>> userNameMap = databaseUserNameMap;
        if (null != userNameMap && userNameMap.size() > 0) {
            Set<String> keySet = userNameMap.keySet();
            // 遍历keySet,或者value
            for (String key : keySet) {
                Set<String> usernameSet = userNameMap.get(key);
                rs.put(key, usernameSet);
            }
        }
        return rs;
    }

    /**
     * 根据ip-port和用户名获取受影响服务
     *
     * @param ipPort
     * @param username
     * @return
     */
    public List<Map<String, Object>> getServerInfoForDB(String ipPort, String username) {
        // Each entry describes one service instance, with keys id, server_type, server_name,
        // machine_id, deleted, server_port, install_path and ip. The list is empty when an
        // argument is blank or no parse result exists.
        List<Map<String, Object>> rs = new ArrayList<>();
        Map<String, Set<String>> serverFileMap = databaseServerFileMap;
        if (null != ipPort && ipPort.length() > 0 && null != username && username.length() > 0
                && null != serverFileMap && serverFileMap.size() > 0) {
            Set<String> keySet = serverFileMap.keySet();
            if (null != keySet && keySet.size() > 0) {
                // In standalone mode, ipPort and username are only checked for being non-blank and
                // are not matched against the keys. Every server from getE10ServerInfoList is
                // listed, apart from the filtered name below.
                if (NacosService.isStandAlone()) {
                    Set<String> ipportKeySet = new HashSet<>();
                    // 单体情况下获取所有需要重启的服务
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList();
                    if (null != infoList && infoList.size() > 0) {
                        for (ServerInfo info : infoList) {
                            // 过滤下不是微服务的
                            if (info.getServerName().contains("weaver-intunifyauth-backserver")) {
                                continue;
                            }
                            // Duplicates are dropped by ip, port and server name combined, so the
                            // first record for each instance wins.
                            if (null != ipportKeySet && ipportKeySet.size() > 0 && ipportKeySet.contains(info.getIpPortServerName())) {
                                SystemMigrationLogger.info("已存入这个服务，不重复存入:" + info.getIpPortServerName());
                                continue;
                            }
                            ipportKeySet.add(info.getIpPortServerName());
                            Map<String, Object> mapRs = new HashMap<>();
                            mapRs.put("id", info.getId());
                            mapRs.put("server_type", info.getServertype());
                            mapRs.put("server_name", info.getServerName());
                            mapRs.put("machine_id", info.getMachineInfo().getId());
                            mapRs.put("deleted", info.getMachineDeleted());
                            mapRs.put("server_port", info.getServerport());
                            mapRs.put("install_path", info.getInstallPath());
                            mapRs.put("ip", info.getMachineInfo().getIp());
                            rs.add(mapRs);
                        }
                    }
                } else
                    // 遍历keySet,或者value
                    for (String key : keySet) {
                        if (key.contains(ipPort) && key.contains(username)) {
                            Set<String> propertiesFiles = serverFileMap.get(key);
                            if (null != propertiesFiles && propertiesFiles.size() > 0) {
                                // Builds one placeholder per file name. For three files the loop
                                // gives ",?,?,?", and replaceFirst drops the leading comma to
                                // leave "?,?,?". The names themselves are bound as parameters.
                                String conditionDataId = "";
                                List<Object> dataIdParams = new ArrayList<>();
                                for (String data_id : propertiesFiles) {
                                    conditionDataId = conditionDataId + "," + "?";
                                    dataIdParams.add(data_id);
                                }
                                if (conditionDataId.length() > 0 && conditionDataId.contains(",")) {
                                    Set<String> ipportKeySet = new HashSet<>();
                                    conditionDataId = conditionDataId.replaceFirst(",", "");
                                    String sql = "select distinct server_name from micro_server where data_id in (" + conditionDataId + ")";
                                    // micro_server links each data_id (a property file name) to
                                    // server names. Each distinct name is then expanded to its
                                    // instances, matching either the server name or the include
                                    // list.
                                    List<Map<String, Object>> resultList = jdbcTemplate.queryForList(sql, dataIdParams.toArray());
                                    if (null != resultList && resultList.size() > 0) {
                                        for (Map<String, Object> map : resultList) {
                                            String serverName = map.get("server_name") + "";
                                            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude(serverName);
                                            if (null != infoList && infoList.size() > 0) {
                                                for (ServerInfo info : infoList) {
                                                    // 过滤下不是微服务的
                                                    if (info.getServerName().contains("weaver-intunifyauth-backserver")) {
                                                        continue;
                                                    }
                                                    if (null != ipportKeySet && ipportKeySet.size() > 0 && ipportKeySet.contains(info.getIpPortServerName())) {
                                                        SystemMigrationLogger.info("已存入这个服务，不重复存入:" + info.getIpPortServerName());
                                                        continue;
                                                    }
                                                    ipportKeySet.add(info.getIpPortServerName());
                                                    Map<String, Object> mapRs = new HashMap<>();
                                                    mapRs.put("id", info.getId());
                                                    mapRs.put("server_type", info.getServertype());
                                                    mapRs.put("server_name", info.getServerName());
                                                    mapRs.put("machine_id", info.getMachineInfo().getId());
                                                    mapRs.put("deleted", info.getMachineDeleted());
                                                    mapRs.put("server_port", info.getServerport());
                                                    mapRs.put("install_path", info.getInstallPath());
                                                    mapRs.put("ip", info.getMachineInfo().getIp());
                                                    rs.add(mapRs);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            SystemMigrationLogger.info("获取受影响的服务结束:" + rs.size());
                            // Returns after the first matching key; later keys are not examined.
                            return rs;
                        }
                    }
            }
        } else {
            SystemMigrationLogger.info("数据异常，无法计算出受影响的服务");
        }
        SystemMigrationLogger.info("未获取到受影响的服务信息");
        return rs;
    }

    /**
     * 整个文件内容的替换
     *
     * @param filePath   文件路径
     * @param sourceStr  被替换的字符串
     * @param targetStr  替换后的字符串
     * @return
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        // Kept as a static entry point that delegates the whole-file replacement to
        // BaseConfigModifyService.
        return BaseConfigModifyService.replaceFileStr(filePath, sourceStr, targetStr);
    }

    /**
     * Builds a JSON answer with flag "1" when the caller may start a modification and "0"
     * otherwise. A result from beforeReplaceCheck other than "success" returns at once, with that
     * text as the message and empty tips.
     */
    public JSONObject mutualExclusion() {
        JSONObject object = new JSONObject();
        String messgae = new ModifyDbPassWordService().beforeReplaceCheck();
        if (!"success".equals(messgae)) {
            object.put("flag", "0");
            object.put("message", messgae);
            object.put("tips", "");
            return object;
        }
        // Reads the flag without taking the lock, so the answer is only a snapshot.
        // modifyConfigPassward checks again under downloadLock before it starts.
        if (modifyingFlag) {
            object.put("flag", "0");
            object.put("message", "有人正在修改配置，请等待修改结束后进入");
            object.put("tips", "");
        } else {
            object.put("flag", "1");
            object.put("message", "");
        }
        // Overwrites the empty tips set in the busy branch, so every answer that gets this far
        // carries the tips.
        Object tips = ModifyDbPassWordService.getAllTipsMessage();
        object.put("tips", tips);
        return object;
    }

    /**
     * 读取nacos配置，修改密码
     *
     * @param oldPasswad
     * @param newPwd
     * @param ipPort
     * @param username
     */
    public boolean modifyConfigPassward(String oldPasswad, String newPwd, String ipPort, String username) {
        // 下载配置文件
        this.downloadProperties();
        // 解析出可更新的 ip:port 和 用户名密码
        this.parseMethod();
        // Precondition: the parse must have found ipPort as an address and a download folder must
        // exist. Otherwise false is returned with no file touched and no lock claimed.
        if (null == databasePropFileMap || !databasePropFileMap.containsKey(ipPort) || null == downloadPath || downloadPath.length() < 1) {
            SystemMigrationLogger.info("找不到解析结果包含这个" + ipPort);
            return false;
        }
        // The test and the set happen under one lock, so of two simultaneous callers only one
        // proceeds and the other gets false.
        synchronized (downloadLock) {
            if (modifyingFlag) {
                SystemMigrationLogger.info("有人正在修改配置，请等待修改结束后进入");
                return false;
            }
            modifyingFlag = true;
        }
        try {
            // Read here, before the finally block clears the map; these are the file names to
            // rewrite for the chosen address.
            Set<String> fileNameSet = databasePropFileMap.get(ipPort);
            boolean isStandAlone = NacosService.isStandAlone();
            // 变更目录
            String changeFilePath = downloadPath + File.separator + "change";
            File changeFile = new File(changeFilePath);
            // 判断如果存在这个文件夹，先改名
            if (changeFile.exists() && changeFile.isDirectory()) {
                SystemMigrationLogger.info("文件夹已存在" + changeFilePath);
                changeFile.renameTo(new File(changeFile.getAbsolutePath() + "_bak"));
            }
            changeFile.mkdirs();
            // 将配置文件备份到变更目录中
            BaseConfigModifyService.copyFilesToChangeDir(downloadPath, fileNameSet, changeFilePath, isStandAlone);
            // 执行密码替换
            BaseConfigModifyService.replaceFilesInDir(changeFilePath, "=" + oldPasswad, "=" + newPwd);
            // 推送逻辑
            BaseConfigModifyService.pushChangedFiles(changeFilePath, isStandAlone);
            // The extra IM step runs only in standalone mode and only for the user imapp, compared
            // after trimming and ignoring case. An exception thrown there makes this method return
            // false.
            if (isStandAlone && username.trim().equalsIgnoreCase("imapp")) { // 单体环境，并且修改的用户是im的，那么要额外修改配置
                handleImSpecialCase(oldPasswad, newPwd);
            }
            SystemMigrationLogger.info("推送逻辑结束,清理历史数据");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("修改抛出异常");
            return false;
        } finally {
            // 清理历史数据
            this.databaseUserNameMap = null;
            this.databasePrefixMap = null;
            this.databasePropFileMap = null;
            this.databaseServerFileMap = null;
            // Clearing every map and the download folder forces the next call to download and
            // parse the files again, since they have just been modified. Resetting modifyingFlag
            // last lets the next modification in; volatile makes the reset visible to other
            // threads.
            this.downloadPath = "";
            this.modifyingFlag = false;
        }
        return true;
    }

    /**
     * 记录配置文件密码修改操作历史
     *
     * @param username 操作用户
     * @param ipPort 数据库IP:端口
     * @param oldValue 原值
     * @param newValue 新值
     */
    public void recordConfigModify(String username, String ipPort, String oldValue, String newValue) {
        // NOW() is evaluated by the database. Any failure is logged and swallowed, so recording
        // never affects the caller.
        try {
            String sql = "INSERT INTO config_modify_record (username, ip_port, old_value, new_value, create_time) VALUES (?, ?, ?, ?, NOW())";
            jdbcTemplate.update(sql, new Object[]{username, ipPort, oldValue, newValue});
        } catch (Exception e) {
            SystemMigrationLogger.info("记录配置修改历史失败:" + e.toString());
        }
    }

    /**
     * 处理单体环境下 IM 用户的特殊逻辑
     * @param oldPasswad 旧密码
     * @param newPwd 新密码
     */
    private void handleImSpecialCase(String oldPasswad, String newPwd) {
        // 找到小写im上的weaver_dbproxy_mysql.yml文件
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        // If no weaver-im server is registered, nothing is done and no error is raised.
        if (null == infoList || infoList.size() < 1) {
            return;
        }
        for (ServerInfo info : infoList) {
            // On the machine with this fixed id, the files are edited directly on local disk.
            // Every other machine is asked to make the change through its agent over HTTP.
            if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                // imConfig.txt is rewritten only if it exists. Its result is only logged, so a
                // failure here does not stop the method.
                String imconfigPath = EnvCheck.emonitorRootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
                File imConfigFIle = new File(imconfigPath);
                if (null != imConfigFIle && imConfigFIle.exists() && imConfigFIle.isFile()) {
                    boolean falg = BaseConfigModifyService.replaceFileStr(imconfigPath, oldPasswad, newPwd);
                    SystemMigrationLogger.info("替换" + imconfigPath + "中密码：" + falg);
                }
                String dbproxMysqlYmlPath = info.getInstallPath() + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mysql.yml";
                File ymlFile = new File(dbproxMysqlYmlPath);
                // The local yml file must be rewritten successfully; otherwise a RuntimeException
                // ends the whole modification. A missing yml file is only logged, and the loop
                // moves on to the next instance.
                if (null != ymlFile && ymlFile.isFile()) {
                    // 开始替换里面的密码
                    boolean falg = BaseConfigModifyService.replaceFileStr(dbproxMysqlYmlPath, oldPasswad, newPwd);
                    if (!falg) {
                        SystemMigrationLogger.info("替换weaver_dbproxy_mysql中imapp的密码失败");
                        throw new RuntimeException("替换weaver_dbproxy_mysql中imapp的密码失败");
                    }
                } else {
                    SystemMigrationLogger.info("严重问题，无法找到单体环境的weaver_dbproxy_mysql.yml文件:" + dbproxMysqlYmlPath);
                    continue;
                }
            } else {
                // 走的是节点机器请求，需要通知节点机。协同修改另外两个配置文件
                String weaverImPath = info.getInstallPath();
                String dbproxMysqlYmlPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_dbproxy_mysql.yml";
                String weaverProperties = weaverImPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center" + File.separator + "weaver-im.properties";
                // 调用代理节点，手动去找两个文件
                String ip = info.getMachineInfo().getIp();
                // The request fields named sourceIp and targetIp carry the old and new passwords.
                // The two paths are built from the remote instance's install path: its dbproxy yml
                // and its weaver-im.properties.
                Map<String, Object> map = new HashMap<>();
                map.put("sourceIp", oldPasswad);
                map.put("targetIp", newPwd);
                map.put("dbproxMysqlYmlPath", dbproxMysqlYmlPath);
                map.put("weaverProperties", weaverProperties);
                String respon = HttpClient.doPostSecurity("migrationHandlerWeaverImDbMsg", "e-monitor-robot-e10", ip, map, 6 * 60 * 60 * 1000, 15 * 1000);
                SystemMigrationLogger.info("migrationHandlerWeaverImDbMsg返回值:" + respon);
                JSONObject jsonObject = JSON.parseObject(respon);
                // Success requires a JSON reply whose status is "1". Any other reply throws with
                // the node's IP, so instances later in the list are not processed.
                if (null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))) {
                    SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件成功");
                } else {
                    SystemMigrationLogger.info("代理节点修改IM关于数据库的配置文件失败");
                    throw new RuntimeException("代理节点修改IM关于数据库的配置文件失败:" + ip);
                }
            }
        }
    }

    /**
     * 重启服务化操作
     *
     * @param serverIdsList
     */
    public static void restartServer(List<String> serverIdsList) {
        // 通过id 重启服务
        if (null != serverIdsList && serverIdsList.size() > 0) {
            // For each id, only the first ServerInfo found is stopped and then started. Ids that
            // match nothing are skipped. A failed stop throws and abandons the remaining ids,
            // while a failed start is only logged.
            for (String serverId : serverIdsList) {
                // 重启服务
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
                if (null != infoList && infoList.size() > 0) {
                    boolean flag = ServerAction.getInstance().stopServer(infoList.get(0));
                    SystemMigrationLogger.info("停服结果:" + flag);
                    if (!flag) {
                        throw new RuntimeException("停服失败，请联系李明排查改服务停服失败:" + infoList.get(0).getIpPortServerName());
                    }
                    boolean start = ServerAction.getInstance().startServer(infoList.get(0));
                    SystemMigrationLogger.info("启动服务结果:" + start);
                    SystemMigrationLogger.info("重启结束：" + infoList.get(0).getIpPortServerName());
                }
            }
        }
    }

    // 解析方法
    public void parseMethod() {
        // Reuses the last parse when it is under 300000 ms old and the username, prefix and file
        // maps are all set; the server-file map is not part of this test.
        if (System.currentTimeMillis() - fiveMinFlagForParse < 300000 && null != databaseUserNameMap && null != databasePrefixMap && null != databasePropFileMap) {
            SystemMigrationLogger.info("已有近五分钟解析的结果，不重复解析");
            return;
        }
        // The timestamp is set before parsing, so a run that finds nothing still blocks a re-parse
        // for five minutes unless the maps are null.
        fiveMinFlagForParse = System.currentTimeMillis();
        // A missing download folder is only logged. Parsing continues and simply finds no files.
        if (null == downloadPath || downloadPath.length() < 2 || !new File(downloadPath).exists()) {
            SystemMigrationLogger.info("该路径不存在，无法解析" + downloadPath);
        }
        Long start = System.currentTimeMillis();
        // downloadpath下直接是source目录
        String sourcePath = downloadPath + File.separator + "source";
        File dir = new File(sourcePath);
        if (NacosService.isStandAlone()) { // 单体环境，解析结果要分子文件夹处理，每个子文件夹都要遍历一遍
            Map<String, Set<String>> usernameMap = new HashMap<>();
            Map<String, Set<String>> prefixMap = new HashMap<>();
            Map<String, Set<String>> propFileMap = new HashMap<>();
            Map<String, Set<String>> serverFileMap = new HashMap<>(); // 数据Id和ip:port 关系表
            File[] standSourceDir = dir.listFiles();
            if (null != standSourceDir && standSourceDir.length > 0) {
                for (File serverDir : standSourceDir) {
                    if (serverDir.isDirectory() && null != serverDir.listFiles() && serverDir.listFiles().length > 0) {
                        // 拿到config-center文件夹
                        File configCenter = new File(serverDir.getAbsoluteFile() + File.separator + "config-center");
                        if (null != configCenter && configCenter.isDirectory() && configCenter.listFiles().length > 0) {
                            // Each folder is checked for non-loopback addresses before its files
                            // are parsed. Because the flag only ever turns true, folders parsed
                            // before the first non-loopback URL is seen use the flag while it is
                            // still false.
                            checkLocalhostDb(configCenter.listFiles());
                            for (File file : configCenter.listFiles()) {
                                // 文件后缀.properties
                                if (!file.getName().endsWith("properties")) {
                                    continue;
                                }
                                this.parseProperties(file, usernameMap, prefixMap, propFileMap, serverFileMap);
                            }
                        }
                    }
                }
                // The new maps replace the shared ones only when at least one username and one
                // prefix were found. Otherwise the previous values, possibly null, remain.
                if (null != usernameMap && null != prefixMap && usernameMap.size() > 0 && prefixMap.size() > 0) {
                    this.databasePrefixMap = prefixMap;
                    this.databaseUserNameMap = usernameMap;
                    this.databasePropFileMap = propFileMap;
                    this.databaseServerFileMap = serverFileMap;
                }
            }
        } else {
            File[] files = dir.listFiles();
            // Requires more than one entry in the flat source folder; with one or none, nothing is
            // parsed or published.
            if (null != files && files.length > 1) {
                Map<String, Set<String>> usernameMap = new HashMap<>();
                Map<String, Set<String>> prefixMap = new HashMap<>();
                Map<String, Set<String>> propFileMap = new HashMap<>();
                Map<String, Set<String>> serverFileMap = new HashMap<>(); // 数据Id和ip:port 关系表
                checkLocalhostDb(files);
                for (File file : files) {
                    // 文件后缀.properties
                    if (!file.getName().endsWith("properties")) {
                        continue;
                    }
                    this.parseProperties(file, usernameMap, prefixMap, propFileMap, serverFileMap);
                }
                if (null != usernameMap && null != prefixMap && usernameMap.size() > 0 && prefixMap.size() > 0) {
                    this.databasePrefixMap = prefixMap;
                    this.databaseUserNameMap = usernameMap;
                    this.databasePropFileMap = propFileMap;
                    this.databaseServerFileMap = serverFileMap;
                }
                SystemMigrationLogger.info("解析结束usernameMap.size:" + usernameMap.size() + "//prefixMap：" + prefixMap.size());
            }
        }
        Long end = System.currentTimeMillis();
        // Whole seconds by integer division, so 1999 ms is logged as 1.
        Long time = (end - start) / 1000;
        SystemMigrationLogger.info("解析耗时:" + time);

    }

    /**
     * 从拼写字符串中截取数据库端口
     * @param url
     * @param ip
     * @param type
     * @return 数据库端口，解析不到是-1
     */
    public static int getDbPort(String url, String ip, String type) {
        try {
            int i = url.indexOf(ip, url.contains("//") ? url.indexOf("//") : url.indexOf('@'));
            // If the IP is not found in the URL, s1 falls back to the text from the last colon
            // onward.
            String s1 = i >= 0 ? url.substring(i + ip.length()) : url.substring(url.lastIndexOf(":"));
            SystemMigrationLogger.info("getDbPort解析入参 url:" + url + " ip:" + ip + " type:" + type + " s1:" + s1);
            if (type.equalsIgnoreCase("sqlserver") && s1.contains(";")) {
                return Integer.parseInt(s1.substring(1, s1.indexOf(";")));
            }
            if (type.equals("mysql")) {
                if (s1.contains("/")) {
                    return Integer.parseInt(s1.substring(1, s1.indexOf("/")));
                } else {
                    SystemMigrationLogger.info("getDbPort mysql类型s1中未找到'/'，无法提取端口 url:" + url + " ip:" + ip + " s1:" + s1);
                }
            }
            if (type.equals("dm")) {
                if (s1.contains("/")) {
                    return Integer.parseInt(s1.substring(1, s1.indexOf("/")));
                } else if (s1.length() > 1) {
                    return Integer.parseInt(s1.substring(1));
                } else {
                    SystemMigrationLogger.info("getDbPort dm类型s1长度不足，无法提取端口 url:" + url + " ip:" + ip + " s1:" + s1);
                }
            }
            if (type.equals("oracle")) {
                if (s1.lastIndexOf(":") > 0) {
                    return Integer.parseInt(s1.substring(1, s1.lastIndexOf(":")));
                } else {
                    SystemMigrationLogger.info("getDbPort oracle类型s1中未找到第二个':'，无法提取端口 url:" + url + " ip:" + ip + " s1:" + s1);
                }
            }
            // 兜底兼容
            if (s1.startsWith(":")) {
                if (s1.contains("/")) {
                    return Integer.parseInt(s1.substring(1, s1.indexOf("/")));
                } else {
                    SystemMigrationLogger.info("getDbPort 兜底分支s1中未找到'/'，无法提取端口 url:" + url + " ip:" + ip + " s1:" + s1);
                }
            }
            SystemMigrationLogger.info("getDbPort 所有分支均未匹配，返回-1 url:" + url + " ip:" + ip + " type:" + type + " s1:" + s1);
        } catch (Exception e) {
            SystemMigrationLogger.info("getDbPort 解析异常 url:" + url + " ip:" + ip + " type:" + type + " s1尝试值异常");
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 解析数据库地址获取IP
     *
     * @param url
     * @param dbType
     * @return
     */
    private static String getDbIpGeneral(String url, String dbType) {
        if (null != url && url.length() >= 1) {
            // 先用IP正则尝试提取，兼容DM等能用正则匹配的类型
            Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                return matcher.group(0);
            }
            // Oracle、SQLServer类型走AppDbUtils专用解析
            if ("oracle".equals(dbType) || "sqlserver".equals(dbType)) {
                // Oracle and SQL Server URLs that carry a host name are handed to
                // AppDbUtils.getDbIp.
                return AppDbUtils.getDbIp(url, dbType);
            }
            try {
                // 找 "://" 定位主机部分起始
                int protocolEnd = url.indexOf("://");
                if (protocolEnd < 0) {
                    SystemMigrationLogger.info("getDbIpGeneral 未找到://协议标记 url:" + url);
                    return AppDbUtils.getDbIp(url, dbType);
                }
                int domainBegin = protocolEnd + 3;
                // 找最后一个 ":" 作为端口分隔符（兼容 IPv6 地址）
                int lastColon = url.lastIndexOf(":");
                if (lastColon <= domainBegin) {
                    SystemMigrationLogger.info("getDbIpGeneral 未找到端口分隔符 url:" + url);
                    return AppDbUtils.getDbIp(url, dbType);
                }
                String host = url.substring(domainBegin, lastColon);
                if (null == host || host.length() <= 0) {
                    return "";
                }
                // 用 InetAddress.getByName 让系统自动识别 IPv4/IPv6 并返回标准 IP 地址
                // 若为域名则自动做 DNS 查询返回对应 IP，若为 IP 则直接返回
                return InetAddress.getByName(host).getHostAddress();
            } catch (Exception e) {
                // A host that cannot be resolved gives "", and callers treat that as having no IP.
                SystemMigrationLogger.info("getDbIpGeneral 解析异常 url:" + url + " dbType:" + dbType + " " + e.getMessage());
                return "";
            }
        }
        return "";
    }

    /**
     * 检查数据库地址，如果有任何一个不指向的127.0.0.1，会把这个标志位true
     *
     * @param files
     */
    public static void checkLocalhostDb(File[] files) {
        for (File file : files) {
            Properties properties = null;
            try {
                properties = PropUtil.getProperties(file);
                for (Enumeration<Object> keys = properties.keys(); keys.hasMoreElements(); ) {
                    String key = (String) keys.nextElement();
                    if (!key.endsWith(".url")) {
                        continue;
                    }
                    String value = properties.getProperty(key);
                    if (null == value || value.length() <= 1 || !value.startsWith("jdbc")) {
                        continue;
                    }
                    // The database type is guessed from the lowercased URL, testing dm, then
                    // sqlserver, then oracle, with mysql as the default. The first match wins.
                    String dbType = "mysql";
                    if (value.toLowerCase().contains("dm")) {
                        dbType = "dm";
                    } else if (value.toLowerCase().contains("sqlserver")) {
                        dbType = "sqlserver";
                    } else if (value.toLowerCase().contains("oracle")) {
                        dbType = "oracle";
                    }
                    String ip = getDbIpGeneral(value, dbType);
                    // The loopback test is a substring check on the resolved address.
                    if (null != ip && ip.length() > 0 && !ip.contains("127.0.0.1")) {
                        SystemMigrationLogger.info("并非只有127.0.0.1:" + value);
                        saveLoclhostFlag = true;
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("解析配置文件中数据库地址信息是否只有127抛出异常:" + e.toString());
                throw new RuntimeException(e);
            }
        }
    }

    // 解析文件获取有效配置信息
    public void parseProperties(File file, Map<String, Set<String>> usernameMap, Map<String, Set<String>> prefixMap, Map<String, Set<String>> propFileMap, Map<String, Set<String>> serverFileMap) {
        // A file that cannot be loaded aborts the whole parse with a RuntimeException.
        Properties properties = null;
        try {
            properties = PropUtil.getProperties(file);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        for (Enumeration<Object> keys = properties.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            if (!key.endsWith(".url")) {
                continue;
            }
            String value = properties.getProperty(key);
            if (null == value || value.length() <= 1 || !value.startsWith("jdbc")) {
                continue;
            }
            // 注意排除内置mysql,获取其用户名，看看是属于哪个服务名称的，捞出所有ip:port，如果ip:port存在这个，过滤掉对应微服务
            String prefix = key.substring(0, key.length() - 3);
            String usernameKey = prefix + "username";
            String passwardKey = prefix + "password";
            // 判断账号和密码是否存在，有的数据源key用的是passWord等等
            if (!properties.containsKey(usernameKey) || !properties.containsKey(passwardKey)) {
                SystemMigrationLogger.info("usernameKey或者passwardKey不存在:" + passwardKey + "//" + usernameKey);
                continue;
            }
            // 获取数据库ip信息
            String dbType = "mysql";
            if (value.toLowerCase().contains("dm")) {
                dbType = "dm";
            } else if (value.toLowerCase().contains("sqlserver")) {
                dbType = "sqlserver";
            } else if (value.toLowerCase().contains("oracle")) {
                dbType = "oracle";
            }
            String ip = getDbIpGeneral(value, dbType);
            boolean flag = saveLoclhostFlag ? (null != ip && ip.length() >= 1 && !ip.contains("127.0.0.1") || !value.contains("3306")) : null != ip && ip.length() >= 1 || !value.contains("3306");
            if (!flag) {
                continue; // 获取ip为空，不处理
            }
            int port = getDbPort(value, ip, dbType);
            String serIpPOrt = ip + ":" + port;
            // 获取用户名
            String usernameValue = properties.getProperty(usernameKey);
            if (null == usernameValue || usernameValue.length() <= 0) {
                SystemMigrationLogger.info("严重问题，读取不到这个key的v值" + usernameKey + "//properties" + file.getName());
                continue;
            }
            Set<String> usernameSet = null;
            // Get-or-create: the existing set is extended; otherwise a new set is created. Putting
            // it back is harmless when it is the same set.
            if (null != usernameMap && usernameMap.size() > 0 && usernameMap.containsKey(serIpPOrt)) {
                usernameSet = usernameMap.get(serIpPOrt);
            } else {
                usernameSet = new HashSet<>();
            }
            usernameSet.add(usernameValue);
            usernameMap.put(serIpPOrt, usernameSet);
            // 把前缀也存下来 为最后改数据库做准备
            Set<String> prefixSet = null;
            if (null != prefixMap && prefixMap.size() > 0 && prefixMap.containsKey(serIpPOrt)) {
                prefixSet = prefixMap.get(serIpPOrt);
            } else {
                prefixSet = new HashSet<>();
            }
            prefixSet.add(prefix);
            prefixMap.put(serIpPOrt, prefixSet);

            /**
             * 获取数据库ip和端口，把与之关联的配置文件也存起来
             */
            Set<String> propFileSet = null;
            if (null != propFileMap && propFileMap.size() > 0 && propFileMap.containsKey(serIpPOrt)) {
                propFileSet = propFileMap.get(serIpPOrt);
            } else {
                propFileSet = new HashSet<>();
            }
            propFileSet.add(file.getName());
            propFileMap.put(serIpPOrt, propFileSet);
            /**
             * 记录IPPORT 和数据库用户名 和 配置文件名 关联关系
             */
            String ipPortUserNmaeKey = serIpPOrt + ":" + usernameValue;
            Set<String> ipportFileSet = null;
            if (null != serverFileMap && serverFileMap.size() > 0 && serverFileMap.containsKey((ipPortUserNmaeKey))) {
                ipportFileSet = serverFileMap.get(ipPortUserNmaeKey);
            } else {
                ipportFileSet = new HashSet<>();
            }
            ipportFileSet.add(file.getName());
            serverFileMap.put(ipPortUserNmaeKey, ipportFileSet);
        }
    }


    /**
     * 下载配置文件
     *
     * @return
     */
    public boolean downloadProperties() {

        // The whole download runs under the lock, so callers that arrive meanwhile wait and then
        // reuse its result.
        synchronized (downloadLock) {
            /**
             * 如果超过10分钟，把downloadPath 置为空，还是可以进行下载逻辑
             */
            if (System.currentTimeMillis() - tenMinFlag > 1000 * 60 * 10) {
                downloadPath = "";
            }

            if (null != downloadPath && downloadPath.length() > 1) {
                SystemMigrationLogger.info("已存在近10分钟内的下载结果，不做二次下载");
                return true;
            }
            // The timestamp has second precision, so two downloads within the same second share a
            // folder.
            String timeFlag = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            if (!NacosService.isStandAlone()) {
                // Nacos layout: the last nacos instance with status 6 is used. If none has that
                // status, false is returned and downloadPath stays unset.
                List<ServerInfo> infoNacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
                ServerInfo nacosInfo = null;
                for (ServerInfo info : infoNacos) {
                    int status = info.getServerstatus();
                    if (status == 6) {
                        nacosInfo = info;
                    }
                }
                if (null == nacosInfo || null == nacosInfo.getMachineInfo().getIp()) {
                    SystemMigrationLogger.info("获取不到nacos信息，抛出异常");
                    return false;
                }
                SystemMigrationLogger.info("开始获取nacos信息....");
                String ip = nacosInfo.getMachineInfo().getIp();
                String port = nacosInfo.getServerport();
                String nacosUrl = "http://" + ip + ":" + port;
                // Layout: configFileDirPrefix/<timestamp>/source, which parseMethod and
                // isInputPwdContainer read.
                String configFileDir = configFileDirPrefix + File.separator + timeFlag;
                if (!new File(configFileDir).exists() || !new File(configFileDir).isDirectory()) {
                    new File(configFileDir).mkdirs();
                }
                configFileDir += File.separator + "source";
                if (!new File(configFileDir).exists() || !new File(configFileDir).isDirectory()) {
                    new File(configFileDir).mkdirs();
                }
                boolean bakNacosFlag = NacosBakProperties.DownloadNacosData(nacosUrl, configFileDir);
                if (bakNacosFlag) {
                    File file = new File(configFileDir);
                    // A download counts as complete only if the source folder holds more than 50
                    // entries. Otherwise false is returned and the cache is not set.
                    if (null != file && null != file.listFiles() && file.listFiles().length > 50) {
                        SystemMigrationLogger.info("下载nacos文件正常完成");
                    } else {
                        SystemMigrationLogger.info("下载到的nacos文件数量不够，下载异常");
                        return false;
                    }
                } else {
                    SystemMigrationLogger.info("下载nacos文件失败");
                    return false;
                }
            } else {
                // Standalone layout: each distinct E10_MICRO server name is fetched once, from the
                // first ServerInfo listed with that name.
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                Set<String> serverNameSet = new HashSet<>();
                if (null == infoList || infoList.size() < 1) {
                    SystemMigrationLogger.info("单体环境获取不到正常服务，无法下载");
                    return false;
                }
                for (ServerInfo info : infoList) {
                    if (null != info && info.getServertype().equalsIgnoreCase("E10_MICRO")) {
                        if (null != serverNameSet && serverNameSet.size() > 0 && serverNameSet.contains(info.getServerName())) {
                            SystemMigrationLogger.info("已经下载过该服务配置信息：" + info.getServerName());
                            continue;
                        } else {
                            SystemMigrationLogger.info("开始下载该服务配置信息:" + info.getServerName());
                            serverNameSet.add(info.getServerName());
                        }
                        String configFileDir = configFileDirPrefix + File.separator + timeFlag;
                        if (!new File(configFileDir).exists() || !new File(configFileDir).isDirectory()) {
                            new File(configFileDir).mkdirs();
                        }
                        configFileDir += File.separator + "source" + File.separator + info.getServerName();
                        if (!new File(configFileDir).exists() || !new File(configFileDir).isDirectory()) {
                            new File(configFileDir).mkdirs();
                        }
                        // The config-center path under the install folder, with "/" converted to
                        // the platform separator.
                        String pathCenter = info.getInstallPath() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                        pathCenter = pathCenter.replace("/", File.separator);
                        // For the fixed machine id, every file in the local config-center folder
                        // is copied into source/<name>/config-center.
                        if (info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                            // 说明是中控
                            File dir = new File(pathCenter);
                            if (dir.exists() && dir.isDirectory() && null != dir.listFiles() && dir.listFiles().length > 0) {
                                File[] listFile = dir.listFiles();
                                if (!new File(configFileDir + File.separator + "config-center").exists()) {
                                    new File(configFileDir + File.separator + "config-center").mkdirs();
                                }
                                for (File fi : listFile) {
                                    String filename = fi.getName();
                                    FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), configFileDir + File.separator + "config-center" + File.separator + filename);
                                }
                            }
                        } else {
                            // 说明不是中控
                            Map<String, Object> map = new HashMap<>();
                            map.put("pathCenter", pathCenter);
                            String respon = HttpClient.doPostSecurity("configModifyColectFs", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 6 * 60 * 60 * 1000, 15 * 1000);
                            JSONObject jsonObject = JSON.parseObject(respon);
                            SystemMigrationLogger.info("configModifyColectFs返回值:" + respon + "//ip:" + info.getIpPortServerName());
                            if (null != jsonObject && null != jsonObject.getString("data") && jsonObject.getString("data").length() > 2) {
                                String filename = jsonObject.getString("data");
                                SystemMigrationLogger.info("需要下载的文件路径是:" + filename + "//服务器ip是：" + info.getMachineInfo().getIp());
                                String filepath = configFileDir + File.separator + "config-center.zip";
                                boolean flagBoo = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), filename, filepath, 6 * 60 * 60 * 1000, 1000 * 60);
                                if (!flagBoo) {
                                    SystemMigrationLogger.info("严重问题，下载文件失败:" + flagBoo);
                                    continue;
                                }
                                if (new File(filepath).exists() && new File(filepath).isFile()) {
                                    // 开始解压
                                    SystemMigrationLogger.info("下载成功，开始解压" + filepath);
                                    try {
                                        ZipUtils.unpack(new File(filepath), new File(configFileDir));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SystemMigrationLogger.info("解压" + filepath + "文件到" + configFileDir + "文件夹报错");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The cache is set here even if some standalone services failed to download; only the
            // Nacos branch returns false before this point.
            downloadPath = configFileDirPrefix + File.separator + timeFlag;
            tenMinFlag = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Used to expand a merged service into the services it includes.
     */
    private MergeModuleManager mmm = new MergeModuleManager();

    /**
     * 按服务修改nacos配置中的数据库密码
     *
     * @param serverId
     * @param oldPwd
     * @param newPwd
     * @param username
     * @return
     */
    public boolean modifyConfig(String serverId, String oldPwd, String newPwd, String username) {
        // Standalone environments are handled by standAloneModifyConfig; the rest of this method
        // works on Nacos.
        if (NacosService.isStandAlone()) {
            return standAloneModifyConfig(serverId, oldPwd, newPwd, username);
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (null == infoList || infoList.size() < 1 || null == infoList.get(0) || null == infoList.get(0).getServerName()) {
            SystemMigrationLogger.info("根据serverId:" + serverId + "获取不到ServerInfo信息");
            return false;
        }
        String serverName = infoList.get(0).getServerName();
        // For a merged service, each included service is changed in turn, and the first failure
        // returns false. Services changed before that failure stay changed. An empty module list
        // returns true with nothing changed.
        if (this.isMergeServer(serverName)) { // 组合模块要特殊处理
            List<MergeModule> mergeModuleList = mmm.queryByServiceName(serverName);
            if (null != mergeModuleList && mergeModuleList.size() > 0) {
                for (MergeModule module : mergeModuleList) {
                    String includeServerName = module.getServiceInclude();
                    SystemMigrationLogger.info("组合服务处理nacos情况,合并后服务:" + serverName + "//合并前子服务:" + includeServerName);
                    boolean flag = this.handlerNacos(oldPwd, newPwd, username, includeServerName);
                    if (!flag) {
                        SystemMigrationLogger.info("组合服务中的子服务，修改nacos新信息失败，需排查,合并后服务:" + serverName + "//合并前子服务:" + includeServerName);
                        return false;
                    }
                    SystemMigrationLogger.info("替换密码成功:" + serverName + "//子服务:" + includeServerName);
                }
            }
        } else {
            boolean flag = this.handlerNacos(oldPwd, newPwd, username, serverName);
            if (!flag) {
                SystemMigrationLogger.info("修改nacos失败:" + serverName);
                return false;
            }
            SystemMigrationLogger.info("替换密码成功:" + serverName);
        }
        return true;
    }

    /**
     * 单体环境使用
     *
     * @param serverId
     * @param oldPwd
     * @param newPwd
     * @param username
     * @return
     */
    public static boolean standAloneModifyConfig(String serverId, String oldPwd, String newPwd, String username) {
        // Pulls every micro_server data_id into a new folder StandAloneConfig/<server>_<timestamp>
        // and rewrites the password lines whose username matches. It then pushes every properties
        // file to each instance found for the id. A data_id that fails to pull is logged and
        // skipped.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (null == infoList || infoList.size() < 1 || null == infoList.get(0) || null == infoList.get(0).getServerName()) {
            SystemMigrationLogger.info("根据serverId:" + serverId + "获取不到ServerInfo信息");
            return false;
        }
        List<String> serverDataIds = MicroServerManager.getInstance().queryAllMicroDataId();
        if (null == serverDataIds || serverDataIds.size() < 1) {
            SystemMigrationLogger.info("单体环境基础数据异常，查不到micro_server中的data_id信息");
            return false;
        }
        SystemMigrationLogger.info("单体环境开始处理配置文件中的账号密码信息");
        String parentDir = EnvCheck.emonitorRootPath + "StandAloneConfig" + File.separator + infoList.get(0).getServerName() + "_" + DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        for (String data_id : serverDataIds) {
            try {
                NacosUtil.pullPropToLocalPath(data_id, parentDir);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("下载配置" + data_id + "文件异常:" + e.toString());
            }
        }
        // If nothing was pulled and the folder was never created, listFiles gives null. Iterating
        // it then throws inside the try below, and the method returns false.
        File[] files = new File(parentDir).listFiles();
        try {
            for (File file : files) {
                if (!file.isFile() || !file.getName().endsWith("properties")) {
                    continue;
                }
                // The content is read once. Matches come from this original text, while the
                // replacements are written to the file.
                String content = ZookeeperService.readFileToString(file.getAbsolutePath());
                // The username line must match the whole line exactly, with the name quoted as a
                // literal. oldPwd is not compared; every matching password line is set to the new
                // value. The anchored password patterns keep this block from touching commondb
                // lines.
                if (Pattern.compile("(?m)^spring\\.datasource\\.username=" + Pattern.quote(username) + "\\s*$").matcher(content).find()) {
                    String target = "spring.datasource.password=" + newPwd;
                    // Two passes: the first finds lines ending in CRLF and the second lines ending
                    // in LF. Each found line is rewritten as the new password line ending in "\n".
                    Pattern pattern = Pattern.compile("(?m)^(spring.datasource.password=).*?(\\r\\n)");
                    Matcher m = pattern.matcher(content);
                    while (m.find()) {
                        String sourceStr = m.group();
                        if (null != sourceStr) {
                            boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target + "\n");
                            SystemMigrationLogger.info("flag:" + flag);
                        }
                    }
                    Pattern pattern2 = Pattern.compile("(?m)^(spring.datasource.password=).*?(\\n)");
                    Matcher m2 = pattern2.matcher(content);
                    while (m2.find()) {
                        String sourceStr = m2.group();
                        if (null != sourceStr) {
                            boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target + "\n");
                            SystemMigrationLogger.info("flag:" + flag);
                        }
                    }
                }
                // The weaver master and commondb username checks are plain substring tests, and
                // their password patterns are not anchored to the start of a line.
                if (content.contains("weaver.datasource.master.username=" + username)) {
                    String target = "weaver.datasource.master.password=" + newPwd;
                    Pattern pattern = Pattern.compile("(weaver.datasource.master.password=).*?(\\r\\n)");
                    Matcher m = pattern.matcher(content);
                    while (m.find()) {
                        String sourceStr = m.group();
                        if (null != sourceStr) {
                            boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target + "\n");
                            SystemMigrationLogger.info("flag:" + flag);
                        }
                    }
                    Pattern pattern2 = Pattern.compile("(weaver.datasource.master.password=).*?(\\n)");
                    Matcher m2 = pattern2.matcher(content);
                    while (m2.find()) {
                        String sourceStr =  m2.group();
                        if (null != sourceStr) {
                            boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target + "\n");
                            SystemMigrationLogger.info("flag:" + flag);
                        }
                    }
                }
                if (content.contains("commondb.spring.datasource.username=" + username)) {
                    String target = "commondb.spring.datasource.password=" + newPwd;
                    Pattern pattern =  Pattern.compile("(commondb.spring.datasource.password=).*?(\\r\\n)");
                    Matcher m = pattern.matcher(content);
                    while (m.find()) {
                        String sourceStr = m.group();
                        if (null != sourceStr) {
                            boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target + "\n");
                            SystemMigrationLogger.info("flag:" + flag);
                        }
                    }
                    Pattern pattern2 = Pattern.compile("(commondb.spring.datasource.password=).*?(\\n)");
                    Matcher m2 = pattern2.matcher(content);
                    while (m2.find()) {
                        String sourceStr = m2.group();
                        if (null != sourceStr) {
                            boolean flag = NacosBakProperties.replaceFileStr(file.getAbsolutePath(), sourceStr, target + "\n");
                            SystemMigrationLogger.info("flag:" + flag);
                        }
                    }

                }
            }
            // 开始推送
            for (ServerInfo serverInfo : infoList) {
                String machineId = serverInfo.getMachineInfo().getId();
                String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                String replace = propPath.replace("/", File.separator);
                for (File file : new File(parentDir).listFiles()) {
                    if (!file.isFile() || !file.getName().endsWith("properties")) {
                        continue;
                    }
                    NacosUtil.pushLocalConfig(machineId, file.getAbsolutePath(), replace);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("推送异常:" + e.toString());
            return false;
        }
        SystemMigrationLogger.info("推送结束,请核查配置文件是否更改过来");
        return true;
    }


    /**
     * E10环境 nacos修改
     *
     * @param oldPwd
     * @param newPwd
     * @param username
     * @param serverName
     * @return
     */
    private static boolean handlerNacos(String oldPwd, String newPwd, String username, String serverName) {
        // Checks three key pairs separately: commondb, weaver master and spring. A pair is
        // rewritten when its username equals the input and its current password equals oldPwd.
        // Returns true if at least one was changed. A password mismatch is only logged, while a
        // failed push or an exception returns false at once.
        boolean flag = false;
        String springUsername = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.username");
        String weaverUsername = NacosUtil.getSingleConfigByServerName(serverName, "weaver.datasource.master.username");
        String commondbusername = NacosUtil.getSingleConfigByServerName(serverName, "commondb.spring.datasource.username");
        if (null != commondbusername && username.equals(commondbusername)) {
            String commondbPwd = NacosUtil.getSingleConfigByServerName(serverName, "commondb.spring.datasource.password");
            if (null != commondbPwd && commondbPwd.equals(oldPwd)) {
                SystemMigrationLogger.info("开始替换旧密码");
                try {
                    // Each matching pair writes its key into the local property file and pushes it
                    // on its own, so a service that matches two pairs is pushed twice.
                    String propPath = NacosUtil.getPropPath(serverName);
                    PropUtil.putSafeProperties(propPath, "commondb.spring.datasource.password", newPwd);
                    boolean filebo = NacosUtil.pushConfig(serverName, propPath);
                    if (!filebo) {
                        SystemMigrationLogger.info("严重问题，替换密码失败,排查nacos推送日志信息");
                        return false;
                    }
                    SystemMigrationLogger.info("替换nacos密码commondb.spring.datasource.password成功:" + serverName);
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换：" + serverName + "nacos信息异常,排查推送日志:" + e.toString());
                    return false;
                }
            } else {
                SystemMigrationLogger.info("严重问题，修改前commondb.spring.datasource.password密码跟页面输入的旧密码对不上:" + serverName);
            }
        }
        if (null != weaverUsername && username.equals(weaverUsername)) {
            String weaverPwd = NacosUtil.getSingleConfigByServerName(serverName, "weaver.datasource.master.password");
            if (null != weaverPwd && weaverPwd.equals(oldPwd)) {
                SystemMigrationLogger.info("开始替换旧密码");
                try {
                    String propPath = NacosUtil.getPropPath(serverName);
                    PropUtil.putSafeProperties(propPath, "weaver.datasource.master.password", newPwd);
                    boolean filebo = NacosUtil.pushConfig(serverName, propPath);
                    if (!filebo) {
                        SystemMigrationLogger.info("严重问题，替换密码失败,排查nacos推送日志信息");
                        return false;
                    }
                    SystemMigrationLogger.info("替换nacos密码weaver.datasource.master.password成功:" + serverName);
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换：" + serverName + "nacos信息异常,排查推送日志:" + e.toString());
                    return false;
                }
            } else {
                SystemMigrationLogger.info("严重问题，修改前weaver.datasource.master.password密码跟页面输入的旧密码对不上:" + serverName);
            }
        }
        if (null != springUsername && username.equals(springUsername)) {
            String springPwd = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.password");
            if (null != springPwd && springPwd.equals(oldPwd)) {
                SystemMigrationLogger.info("开始替换旧密码");
                try {
                    String propPath = NacosUtil.getPropPath(serverName);
                    PropUtil.putSafeProperties(propPath, "spring.datasource.password", newPwd);
                    boolean filebo = NacosUtil.pushConfig(serverName, propPath);
                    if (!filebo) {
                        SystemMigrationLogger.info("严重问题，替换密码失败,排查nacos推送日志信息");
                        return false;
                    }
                    SystemMigrationLogger.info("替换nacos密码spring.datasource.password成功:" + serverName);
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemMigrationLogger.info("替换：" + serverName + "nacos信息异常");
                    return false;
                }
            } else {
                SystemMigrationLogger.info("严重问题，修改前spring.datasource.password密码跟页面输入的旧密码对不上:" + serverName);
            }
        }
        return flag;
    }

    /**
     * 判断是否是组合服务
     *
     * @param servername
     * @return
     */
    public boolean isMergeServer(String servername) {
        // Only the first non-deleted micro_server row is read, and an is_merge value of "1" marks
        // a merged service. Any query or conversion error is rethrown as a RuntimeException, which
        // modifyConfig does not catch.
        String sql = "select is_merge from micro_server where server_name =? and deleted =0 ";
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, new Object[]{servername});
            if (null != mapList && mapList.size() > 0 && null != mapList.get(0)) {
                String is_merge = mapList.get(0).get("is_merge").toString();
                SystemMigrationLogger.info("is_merge:" + is_merge);
                if (null != is_merge && is_merge.length() > 0 && "1".equals(is_merge)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取服务是否是组合抛出异常:" + e.toString());
            throw new RuntimeException("获取服务是否是组合抛出异常");
        }
        SystemMigrationLogger.info("非组合服务:" + servername);
        return false;
    }

}
