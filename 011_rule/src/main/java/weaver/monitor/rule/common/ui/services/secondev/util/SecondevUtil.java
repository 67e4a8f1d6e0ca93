/*
 * Static helpers for syncing secondary-development jars between services. The local database is
 * reached through a shared JdbcTemplate and holds three tables: secondev_config as a key/value
 * store, secondev_file_info as MD5 records keyed by install path, and secondev_init as per-server
 * init flags. Tables such as ecod_system_config and ecod_java_deploy live on service databases and
 * are read through UpDBUtils, usually against the first server found for weaver-ecode-service.
 * Filesystem helpers copy, move and age out jar folders. An in-memory per-key lock lets callers
 * keep one push per key at a time.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONObject;
import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileMonitorService;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.util.DateUtils;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.VersionUtil;

public class SecondevUtil {


    /**
     * Shared logger instance; every method logs through it, including the static ones.
     */
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /**
     * Local working folder under the web app root, ending with a separator so names can be
     * appended directly, as setEcodeStatus does with "target".
     */
    public static String SECONDEV_PATH = RuntimeUtil.getWebAppRootPath() + File.separator + "log" + File.separator + "secondev" + File.separator;

    /**
     * Looked up from the Spring context once, when the class is initialised, so the context must
     * be ready before any member of this class is first used.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Static, so all SecondevUtil instances share it, even though the lock methods are instance
     * methods. Only whether a key is present matters: tryLock always stores true, and unLock
     * removes the entry instead of clearing the flag.
     */
    private static final ConcurrentMap<String, AtomicBoolean> PUSH_LOCK = new ConcurrentHashMap<>();

    /**
     * 判断是否已加锁（key为空时判断是否存在任意锁）
     *
     * @param key
     * @return
     */
    public boolean isLock(final String key) {
        // An empty key is a question about any lock at all: true while at least one key is held.
        if (StringUtils.isEmpty(key)) {
            return !PUSH_LOCK.isEmpty();
        }
        final AtomicBoolean lock = PUSH_LOCK.get(key);
        return lock != null && lock.get();
    }

    /**
     * 尝试对指定业务加锁
     *
     * @param key
     * @return
     */
    public boolean tryLock(final String key) {
        // An empty key can never be locked, so callers always get false for it.
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        final AtomicBoolean newLock = new AtomicBoolean(true);
        // putIfAbsent makes the check and the insert one atomic step, so when two threads race on
        // the same key exactly one sees null and wins.
        final AtomicBoolean existingLock = PUSH_LOCK.putIfAbsent(key, newLock);
        return existingLock == null;
    }

    /**
     * 解锁
     *
     * @param key 业务标识
     * @return void
     */
    public void unLock(final String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Removes the key whoever holds it; no check is made that the caller is the thread that
        // locked it.
        PUSH_LOCK.remove(key);
    }

    public static String getMonitorFlag() {
        // queryForObject expects exactly one row, so a missing or duplicated monitorFlag row makes
        // Spring throw instead of returning null.
        String sql = "select datavalue from secondev_config where datakey = 'monitorFlag'";

        return jdbcTemplate.queryForObject(sql, String.class);
    }


    /**
     * Returns every row as a list of column-name to value maps, typed as Object.
     */
    public static Object secondedConfig() {
        String sql = "select * from secondev_config";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        return maps;
    }

    public static void deleteConfig() {
        // Removes every configuration key, including the one-time markers ecodeInit and
        // secdevjardeploy, so the setup steps guarded by them run again.
        String sql = "delete from secondev_config";
        jdbcTemplate.execute(sql);
    }


    public static void deleteConfigByKey(String key) {
        String sql = "delete from secondev_config where datakey = ?";
        jdbcTemplate.update(sql, key);
    }

    public static String getValueByKey(String key) {
        String sql = "select datavalue from secondev_config where datakey = ?";
        // Only the first matching row is used, and a missing key gives "" rather than null.
        // Callers test for empty, so a missing key and an empty stored value look the same.
        List<String> list = jdbcTemplate.queryForList(sql, String.class, key);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }


    public static void setValueByKey(String key, String value) {
        // Upsert: when getValueByKey returns empty, the key is treated as new and a row is
        // inserted with a generated id; otherwise the existing rows are updated.
        String valueByKey = getValueByKey(key);
        if (StringUtils.isEmpty(valueByKey)) {
            long id = IdGenerator.generate();
            String addSql = "insert into secondev_config (id,datakey,datavalue) values(?,?,?)";
            jdbcTemplate.update(addSql, id, key, value);
        } else {
            String updateSql = "update secondev_config set datavalue = ? where datakey = ?";
            jdbcTemplate.update(updateSql, value, key);
        }
    }

    public static String getMd5ByInstallPath(String installPath) {
        String sql = "select md5sum from secondev_file_info where install_path = ?";
        // Returns the first MD5 for the path, or "" when no row exists. addByInstallPath uses that
        // "" to decide between insert and update.
        List<String> list = jdbcTemplate.queryForList(sql, String.class, installPath);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }

    public static void updateMd5ByInstallPath(String installPath, String md5sum) {
        String sql = "update secondev_file_info set md5sum = ? where install_path = ?";
        jdbcTemplate.update(sql, md5sum, installPath);
    }

    public static void delMd5ByInstallPath(String installPath) {
        // Marks the record instead of deleting it. The row keeps the non-empty value '0', so a
        // later addByInstallPath updates it in place and adds no second row.
        String sql = "update secondev_file_info set md5sum = '0' where install_path = ?";
        jdbcTemplate.update(sql, installPath);
    }

    public static void addByInstallPath(String installPath, String md5sum, String name) {
        // Upsert keyed on install path. A non-empty stored MD5, including the '0' left by
        // delMd5ByInstallPath, means the row exists and only its MD5 is replaced; name and
        // create_time keep their first values.
        String storedMd5 = getMd5ByInstallPath(installPath);
        if (StringUtils.isNotEmpty(storedMd5)) {
            updateMd5ByInstallPath(installPath, md5sum);
            return;
        }
        long id = IdGenerator.generate();
        String sql = "insert into secondev_file_info (id,name,install_path,md5sum,create_time) values (?,?,?,?,?)";
        jdbcTemplate.update(sql, id, name, installPath, md5sum, DateUtils.getFormatDateTime(new Date()));
    }

    public static void addServerInit(String serverName, String ip, String initFlag) {
        // Upsert keyed on server name and IP: when a flag already exists for that pair it is
        // overwritten, otherwise a row with a generated id and the current time is inserted.
        String serverInit = getServerInit(serverName, ip);
        if (StringUtils.isNotEmpty(serverInit)) {
            updateServerInit(serverName, ip, initFlag);
            return;
        }
        long id = IdGenerator.generate();
        String sql = "insert into secondev_init (id,name,server_ip,init_flag,create_time) values (?,?,?,?,?)";
        jdbcTemplate.update(sql, id, serverName, ip, initFlag, DateUtils.getFormatDateTime(new Date()));
    }

    public static String getServerInit(String serverName, String ip) {
        String sql = "select init_flag from secondev_init where name = ? and server_ip = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, serverName, ip);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }

    public static void updateServerInit(String serverName, String ip, String initFlag) {
        // With an empty IP the update matches on name alone and so changes the flag on every row
        // with that server name, whatever its IP.
        if (StringUtils.isNotEmpty(ip)) {
            String sql = "update secondev_init set init_flag = ? where name = ? and server_ip = ?";
            jdbcTemplate.update(sql, initFlag, serverName, ip);
        } else {
            String sql = "update secondev_init set init_flag = ? where name = ?";
            jdbcTemplate.update(sql, initFlag, serverName);
        }
    }


    public static String getInitValue(String serverName) {
        // Looks up by name only, so when one name has rows for several IPs the first row returned
        // decides the result.
        String sql = "select init_flag from secondev_init where name = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, serverName);
        if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
        }
        return "";
    }


    public static void setInitValue(String serverName, String initFlag) {
        long id = IdGenerator.generate();
        // Always inserts and leaves server_ip out. Calling it twice for one server adds two rows,
        // and getServerInit, which filters on IP, does not see these rows.
        String addSql = "insert into secondev_init (id,name,init_flag,create_time) values(?,?,?,?)";
        jdbcTemplate.update(addSql, id, serverName, initFlag, DateUtils.getFormatDateTime(new Date()));
    }


    public static String getSharePath(String serverId) {
        String sharePath = "";
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            // Reads the share path from the given server's database first. The loop keeps the last
            // row's value if several match.
            String sql = "select * from ecod_system_config where delete_type =0 and data_key ='weaver.ecode.secdevjar.deploy.sharepath' and tenant_key = 'all_teams'";
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                sharePath = dbUtils.getString("data_value");
            }
            // When the given server has no value, the same query runs against the first
            // weaver-ecode-service server. Any failure is printed and the method returns whatever
            // was found so far, possibly "".
            if (StringUtils.isBlank(sharePath)) {
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                dbUtils.executeQuery(serverInfoList.get(0).getId(), sql);
                while (dbUtils.next()) {
                    sharePath = dbUtils.getString("data_value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>>获取的weaver.ecode.secdevjar.deploy.sharepath : " + sharePath);
        return sharePath;
    }


    public static String getDeployType(String serverId) {
        String deploy = "";
        UpDBUtils dbUtils = null;
        // Same lookup pattern as getSharePath but with no fallback server; errors leave the result
        // as "". setDeploy compares this key's value with "share".
        String sql = "SELECT * FROM ecod_system_config WHERE delete_type =0 AND data_key ='weaver.ecode.secdevjar.deploy' AND tenant_key = 'all_teams'";
        try {
            dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                deploy = dbUtils.getString("data_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>>获取的weaver.ecode.secdevjar.deploy : " + deploy);
        return deploy;
    }

    public static String getReserveTime(String serverId) {
        String reserveTime = "";
        UpDBUtils dbUtils = null;
        // Unlike the other ecode lookups, this query does not filter on tenant_key. The value is a
        // day count as text that dirClean parses; "" means no cleanup.
        String sql = "select data_value from ecod_system_config where data_key= 'weaver.ecode.secdevjar.bak.reserve.time' and  delete_type= 0 ";
        try {
            dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, sql);
            while (dbUtils.next()) {
                reserveTime = dbUtils.getString("data_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>>获取的weaver.ecode.secdevjar.bak.reserve.time : " + reserveTime);
        return reserveTime;
    }


    public static String getDelFileList(String serverName) {
        String delistStr = ""; //二开库中删除的文件列表
        // delList.txt sits in the monitor backup copy of the service's WEB-INF/lib. The whole file
        // is returned as one UTF-8 string, or "" when the file does not exist.
        String delListPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "delList.txt";
        if ((new File(delListPath)).exists()) {
            delistStr = FileUtil.readString(delListPath, "UTF-8");
        }
        return delistStr;
    }


    /**
     * @description: 获取 weaver.ecode.secdevjar.deploy.viewservice 配置的服务名列表
     */

    public static List<String> getViewService(String serverId) {
        List<String> list = new ArrayList<>();
        String dataValue = "";
        // No delete_type or tenant filter here. If several rows exist, the last one read wins.
        String sql = "select data_value from ecod_system_config where data_key='weaver.ecode.secdevjar.deploy.viewservice'";
        UpDBUtils dbUtils = new UpDBUtils();
        dbUtils.executeQuery(serverId, sql);
        while (dbUtils.next()) {
            dataValue = dbUtils.getString("data_value");
        }
        if (StringUtils.isNotEmpty(dataValue)) {
            // Splits on bare commas with no trimming: "a,b" gives [a, b], but "a, b" gives "a" and
            // " b". The list from Arrays.asList has a fixed size, while the empty default is a
            // growable ArrayList.
            list = Arrays.asList(dataValue.split(","));
        }
        return list;
    }

    public static String getAiDeploy() {
        UpDBUtils dbUtils = null;
        // The database queried is that of the first ecode service server. An empty server list
        // makes get(0) throw before the try block, so that exception reaches the caller.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");

        String deploy = "";
        String sql = "SELECT data_value FROM ecod_system_config WHERE delete_type =0 AND data_key ='weaver.ecode.aideploy.sync.jar.enable' AND tenant_key = 'all_teams'";
        try {
            dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverInfoList.get(0).getId(), sql);
            while (dbUtils.next()) {
                deploy = dbUtils.getString("data_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>>获取的weaver.ecode.aideploy.sync.jar.enable : " + deploy);

        return deploy;
    }

    public static List<String> detDelFileLists(String serverId, String serverName) {
        List<String> list = new ArrayList<>();
        UpDBUtils dbUtils = new UpDBUtils();
        // Accepts the quoted, comma-joined form built by getChildServerNames. For "'a','b'" the
        // quotes are removed, the split gives [a, b], and the query gets "in (?,?)" with a and b
        // bound as parameters, so names are never spliced into the SQL.
        String[] nameArr = serverName.replace("'", "").split(",");
        StringBuilder placeholders = new StringBuilder();
        List<Object> sqlParams = new ArrayList<>();
        for (int i = 0; i < nameArr.length; i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
            sqlParams.add(nameArr[i]);
        }

        String sql =
                "SELECT jar_name FROM ecod_java_delinfo " +
                        "WHERE opt_type = 0 AND delete_type = 0 " +
                        "AND service_name in (" + placeholders + ")";

        dbUtils.executeQuery(serverId, sql, sqlParams.toArray());
        while (dbUtils.next()) {
            list.add(dbUtils.getString("jar_name"));
        }
        logger.info(">>>>detDelFileLists " + sql + " " + JSONObject.toJSONString(list));
        return list;
    }


    public static List<String> getDelFilePathList(String serverId, String serverName, String sharePath) {
        List<String> list = new ArrayList<>();
        UpDBUtils dbUtils = new UpDBUtils();
        // Each jar name becomes a full path under the share folder. With sharePath "/s" and
        // serverName "x", jar "j.jar" becomes "/s/x/WEB-INF/lib/j.jar" on a system that uses '/'
        // as separator.
        String sql = "SELECT jar_name FROM ecod_java_delinfo WHERE opt_type = 0 AND delete_type = 0 AND service_name = ?";
        dbUtils.executeQuery(serverId, sql, serverName);
        while (dbUtils.next()) {
            list.add(sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + dbUtils.getString("jar_name"));
        }
        return list;
    }


    /**
     * @description: 获取部署二开jar的服务名称 查询service_name集合
     */
    public static List<String> getDeployServer() {
        List<String> list = new ArrayList<>();
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        // With no ecode service server the result is an empty list rather than an exception. The
        // grouping gives one entry per deployed service name.
        if (serverInfoList != null && serverInfoList.size() > 0) {
            UpDBUtils dbUtils = new UpDBUtils();
            String sql = "select service_name from ecod_java_deploy where delete_type =0 group by service_name";
            dbUtils.executeQuery(serverInfoList.get(0).getId(), sql);

            while (dbUtils.next()) {
                list.add(dbUtils.getString("service_name"));
            }
        }
        return list;
    }


    /**
     * 功能描述 移动文件
     *
     * @param sourceFilePath 源文件路径
     * @param targetPath     目标路径
     * @Return: boolean
     */
    public static boolean moveFile(String sourceFilePath, String targetPath) {
        File sourceFile = new File(sourceFilePath);
        // A missing source returns false without touching the target. targetPath is a directory:
        // it is created if missing and the file keeps its own name inside it, replacing any
        // same-named file.
        if (sourceFile.exists()) {
            try {
                Path tarPath = Paths.get(targetPath);
                Path sourcePath = Paths.get(sourceFilePath);
                if (!new File(targetPath).exists()) {
                    Files.createDirectories(tarPath);
                }
                Files.move(sourcePath, tarPath.resolve(sourcePath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (Exception e) {
                logger.info("moveFile>>>>>>>移动文件异常,源文件为" + sourceFilePath);
                logger.info("moveFile>>>>>>>移动文件异常,目标路径为" + targetPath);
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }


    /**
     * 功能描述 复制目录
     *
     * @param soureDir 源路径
     * @param targetDir    目标路径
     * @Return boolean
     */
    public static boolean copyDir(String soureDir, String targetDir) {
        try {
            // Copies only when both folders already exist; it does not create the target. It
            // copies the direct children only, and a child folder is copied as an empty folder,
            // not recursively.
            if (new File(soureDir).exists() && new File(targetDir).exists()) {
                Path tarPath = Paths.get(targetDir);
                Path sourcePath = Paths.get(soureDir);
                List<Path> collect;
                try (Stream<Path> listing = Files.list(sourcePath)) {
                    collect = listing.collect(Collectors.toList());
                }
                for (Path path : collect) {
                    Files.copy(path, tarPath.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            }
        } catch (Exception e) {
            logger.info("copyDir>>>>>>>复制目录异常,源目录为" + soureDir);
            logger.info("copyDir>>>>>>>复制目录异常,目标路径为" + targetDir);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 复制单个文件到指定目录
     * @param sourceFile 源文件路径
     * @param targetDir 目标目录
     * @return 是否复制成功
     */
    public static boolean copyFileToDirectory(String sourceFile, String targetDir) {
        Path sourcePath = Paths.get(sourceFile);
        Path targetDirPath = Paths.get(targetDir);
        
        // 检查源文件是否存在
        if (!Files.exists(sourcePath) || !Files.isRegularFile(sourcePath)) {
            logger.info("源文件不存在或不是普通文件: " + sourceFile);
            return false;
        }
        
        try {
            // 确保目标目录存在
            Files.createDirectories(targetDirPath);
            
            // 构建目标文件路径
            Path targetFilePath = targetDirPath.resolve(sourcePath.getFileName());
            
            // 复制文件
            Files.copy(sourcePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("文件复制成功: " + sourcePath.getFileName() + " -> " + targetDir);
            return true;
        } catch (IOException e) {
            logger.info("文件复制失败" + sourceFile);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 复制指定目录下所有文件到目标目录
     * @param sourceDir 源目录
     * @param targetDir 目标目录
     * @return 是否至少有一个文件复制成功（无文件可复制时返回true）
     */
    public static boolean copyFilesFromDirectory(String sourceDir, String targetDir) {
        Path sourcePath = Paths.get(sourceDir);
        Path targetPath = Paths.get(targetDir);
        
        // 检查源目录是否存在
        if (!Files.exists(sourcePath) || !Files.isDirectory(sourcePath)) {
            logger.info("源目录不存在或不是目录: " + sourceDir);
            return false;
        }
        
        try {
            // 确保目标目录存在
            Files.createDirectories(targetPath);
            
            // 获取源目录下所有文件
            List<Path> files;
            try (Stream<Path> listing = Files.list(sourcePath)) {
                files = listing.filter(candidate -> Files.isRegularFile(candidate)).collect(Collectors.toList());
            }
            // An empty source folder counts as success so that callers do not treat "nothing to
            // copy" as a failure.
            if (files.isEmpty()) {
                logger.info("源目录下没有文件可复制: " + sourceDir);
                return true;
            }

            int successCount = 0;

            // 逐个复制文件
            for (Path sourceFile : files) {
                // Each file has its own try, so one failed copy is logged and the rest still run.
                try {
                    // 构建目标文件路径
                    Path targetFile = targetPath.resolve(sourceFile.getFileName());

                    // 复制文件
                    Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    successCount++;
                    logger.info("复制文件: " + sourceFile.getFileName());
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.info("复制文件失败: " + sourceFile.getFileName() + " - " + e.getMessage());
                }
            }
            
            logger.info("文件复制完成: " + successCount + "/" + files.size() + " 个文件成功复制");
            // Succeeds if at least one file was copied. For example, with 3 files of which 1
            // fails, the log shows 2/3 and the result is true; it is false only when every copy
            // failed.
            return successCount > 0;

        } catch (IOException e) {
            logger.info("复制目录失败" + sourceDir + " " + targetDir);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 移动单个文件到指定目录
     * @param sourceFile 源文件路径
     * @param targetDir 目标目录
     * @return 是否移动成功
     */
    public static boolean moveFileToDirectory(String sourceFile, String targetDir) {
        Path sourcePath = Paths.get(sourceFile);
        Path targetDirPath = Paths.get(targetDir);

        // 检查源文件是否存在
        if (!Files.exists(sourcePath)) {
            logger.info("源文件不存在: " + sourceFile);
            return false;
        }

        // Checked separately from existence so that the log says whether the path was missing or
        // was a folder.
        if (!Files.isRegularFile(sourcePath)) {
            logger.info("源路径不是文件: " + sourceFile);
            return false;
        }

        try {
            // 确保目标目录存在
            Files.createDirectories(targetDirPath);

            // 构建目标文件路径
            Path targetFilePath = targetDirPath.resolve(sourcePath.getFileName());

            // 移动文件
            Files.move(sourcePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("文件移动成功: " + sourcePath.getFileName() + " -> " + targetDir);
            return true;

        } catch (IOException e) {
            logger.info("源文件: " + sourceFile);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 功能描述 复制单个文件
     *
     * @param sourcePath  源文件路径
     * @param destinationPath 目标路径
     * @Return: boolean
     */

    public static boolean copyFile(String sourcePath, String destinationPath) {
        try {
            Path source = Paths.get(sourcePath);
            Path destination = Paths.get(destinationPath);
            // When destinationPath does not exist it is first created as a directory, including
            // parents. Files.copy with REPLACE_EXISTING then replaces that empty directory with
            // the file, so the file lands at destinationPath and its parent folders exist.
            // copySecondevFileInfos relies on this with a full file path.
            if (!new File(destinationPath).exists()) {
                Files.createDirectories(destination);
            }
            // 复制文件
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public void addLibJarInfo(File file, String sharePath, String serverName) {
        // 生成MD5摘要（十六进制字符串）: the MD5 of the file's bytes. On a read failure an unchecked
        // exception is thrown, so no record is written.
        String md5 = getMd5(file);
        // The record key is the file's path under the share folder,
        // sharePath/serverName/WEB-INF/lib/<name>, the same layout that getDelFilePathList builds.
        SecondevUtil.addByInstallPath(sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + file.getName(), md5, file.getName());
    }


    public static String getMd5(File file) {
        // 计算文件的MD5哈希值
        return DigestUtil.md5Hex(file);
    }


    public static String getMonitorDir(String mid) {
        // Reads from machine_info by machine id and returns "" when there is no row.
        String sql = "select monitor_dir from machine_info where id = ?";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, mid);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return "";
    }

    public static void setEcodeStatus() {
        try {
            // One-time step: once ecodeInit is "y" the method returns at once.
            String valueByKey = getValueByKey("ecodeInit");
            if ("y".equals(valueByKey)) {
                return;
            }
            // Fetches the ecode service properties from Nacos into SECONDEV_PATH, copies them to
            // the target folder and edits that copy, so the fetched file stays as it was.
            String filePath = NacosUtil.getProp("DEFAULT_GROUP", "weaver-ecode-service.properties", SECONDEV_PATH);
            File propFile = new File(filePath);
            if (!propFile.exists()) {
                logger.info("getSharePath >>>>配置文件获取失败");
            }
            String targetFilePath = SECONDEV_PATH + "target" + File.separator + "weaver-ecode-service.properties";
            FileUtil.copy(filePath, targetFilePath, true);
            Properties properties = PropUtil.getProperties(propFile);
            logger.info(">>>> " + JSONObject.toJSONString(properties));
            // Only an existing key is switched to true; a properties file without the key is left
            // as is and not pushed.
            if (properties.containsKey("weaver.ecode.secdevjar.monitor.deploy")) {
                properties.setProperty("weaver.ecode.secdevjar.monitor.deploy", "true");
                PropUtil.putSafeObjectProperties(targetFilePath, new HashMap<>((Map) (properties)));
                boolean push = NacosUtil.push("weaver-ecode-service.properties", targetFilePath);
                logger.info(">>>push result " + push);
                // The marker is set only after a successful push, so a failed push is retried on
                // the next call.
                if (push) {
                    setValueByKey("ecodeInit", "y");
                }
            } else {
                logger.info(">>>> 不包含weaver.ecode.secdevjar.monitor.deploy");
            }
        } catch (Exception e) {
            logger.info("设置ecode状态异常" + e.getMessage());
            e.printStackTrace();
        }
    }


    public static void setDeploy() {
        try {
            // One-time step guarded by the secdevjardeploy marker, like setEcodeStatus.
            String valueByKey = getValueByKey("secdevjardeploy");
            if ("y".equals(valueByKey)) {
                return;
            }
            UpDBUtils dbUtils = new UpDBUtils();
            List<ServerInfo> ecodeSerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sql = "SELECT data_value FROM ecod_system_config WHERE delete_type = 0 AND tenant_key = 'all_teams' AND data_key = 'weaver.ecode.secdevjar.deploy'";
            dbUtils.executeQuery(ecodeSerList.get(0).getId(), sql);
            if (dbUtils.next()) {
                String dataValue = dbUtils.getString("data_value");
                // Updates the deploy mode to share only when it differs. When the value is already
                // share, the marker is not set, so this query runs again on every call.
                if (!"share".equals(dataValue)) {
                    sql = "update ecod_system_config set data_value = 'share' WHERE delete_type = 0 AND tenant_key = 'all_teams' AND data_key = 'weaver.ecode.secdevjar.deploy'";
                    boolean updated = dbUtils.executeUpdate(ecodeSerList.get(0).getId(), sql);
                    if (updated) {
                        setValueByKey("secdevjardeploy", "y");
                    }
                }
            }
        } catch (Exception e) {
            logger.info("设置ecode状态异常" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void backDirClean() {
        // Each secondev service server is cleaned where its files live: on this machine when it is
        // the master monitor, otherwise through a request to the robot on that server's machine.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        List<ServerInfo> ecodeServers = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        for (ServerInfo serverInfo : serverInfoList) {
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
            // The retention value is read fresh for each server from the first ecode service
            // database. An empty value stops the whole loop, so servers not yet reached are
            // skipped as well.
            String reserveTime = getReserveTime(ecodeServers.get(0).getId());
            if (StringUtils.isEmpty(reserveTime)) {
                logger.info(">>>>>> reserveTime isEmpty");
                return;
            }

            if (masterMonitor) {
                String path = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.secDevDelBackDir + File.separator + serverInfo.getServerName() + File.separator + "WEB-INF" + File.separator + "lib";
                dirClean(path, reserveTime);
            } else {
                Map<String,Object> map = new HashMap<>();
                map.put("serverName",serverInfo.getServerName());
                map.put("reserveTime",reserveTime);
                HttpClient.doPostSecurity("backDirClean", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 21600000, 15_000);
            }

        }
    }


    public static void dirClean(String path, String reserveTime) {
        try {
            if (StringUtils.isEmpty(reserveTime)) {
                return;
            }
            // reserveTime is a whole number of days. Text that is not a number throws and is
            // caught below, and 0 or less means no cleanup.
            int clearDay = Integer.valueOf(reserveTime);
            if (clearDay < 1) {
                return;
            }
            // 定义日期格式
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
            // 计算清理界限：获取当前日期并减去清理天数
            Calendar calendar = Calendar.getInstance();
            // The cutoff is now minus the retention days, written as yyyyMMddHHmmss and then
            // parsed back, which drops milliseconds. With reserveTime 7, a folder named for a
            // moment 8 days ago is deleted and one named for 6 days ago is kept.
            calendar.add(Calendar.DAY_OF_YEAR, -clearDay);
            Date threeDaysAgo = calendar.getTime();
            String formattedDate = DATE_FORMAT.format(threeDaysAgo);
            // 获取指定目录
            File dir = new File(path);
            // 确保这是一个目录
            if (!dir.isDirectory()) {
                logger.info(">>>>>path not dir " + path);
                return;
            }
            // 获取目录下的所有子目录
            File[] directories = dir.listFiles(File::isDirectory);
            if (directories == null) {
                return;
            }
            List<File> sortedDirectories = Arrays.asList(directories);
            // 遍历所有子目录，删除目录名所表示的时间早于清理界限的目录
            for (int i = 0; i < sortedDirectories.size(); i++) {
                File directory = sortedDirectories.get(i);
                if (DATE_FORMAT.parse(directory.getName()).compareTo(DATE_FORMAT.parse(formattedDate)) < 0) {
                    logger.info(">>>>>Deleting directory: " + directory.getAbsolutePath());
                    deleteDirectory(directory);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Depth-first removal: files and subfolders are deleted first, because File.delete cannot
     * remove a folder that still has contents. Failures of the inner deletes are ignored.
     */
    private static boolean deleteDirectory(File directory) {
        try {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file); // 递归删除子目录
                    } else {
                        file.delete(); // 删除文件
                    }
                }
            }
            return directory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    public static List<String> getServerNameList(String serverId) {
        List<String> list = new ArrayList<>();
        UpDBUtils dbUtils = new UpDBUtils();
        // Same grouping query as getDeployServer, but run against a caller-chosen server id
        // instead of the first ecode service server.
        String sql = "select service_name from ecod_java_deploy ejd where delete_type = 0 group by service_name";
        dbUtils.executeQuery(serverId, sql);
        while (dbUtils.next()) {
            list.add(dbUtils.getString("service_name"));
        }
        return list;
    }

    public static boolean checkSecondevOp() {
        SecondevFileMonitorService secondevFileMonitorService = new SecondevFileMonitorService();
        // The test hook runs first, on every call, before any of the checks below can return.
        secondevFileMonitorService.secondevTest();

        // Sync is refused in container deployments and when systemSwitch is explicitly "n"; a
        // missing switch does not block it.
        boolean containerDeploy = ContainerUtil.isContainerDeploy();
        if (containerDeploy) {
            return false;
        }
        String systemSwitch = getValueByKey("systemSwitch");
        if ("n".equals(systemSwitch)) {
            logger.info(">>>>>>systemSwitch " + systemSwitch);
            return false;
        }
        String versionEcNow = new DashBoardService().getVersion();
        logger.info(">>>>>>versionEcNow " + versionEcNow);
        if (null != versionEcNow && versionEcNow.length() > 1) {
            // Goes ahead only when the running version is strictly newer than the given version;
            // an equal version, or one of length 0 or 1, stops the sync.
            if (VersionUtil.compareVersion(versionEcNow, "10.0.2410.29") > 0) {
                return true;
            }
        }
        logger.info(">>>>> 二开服务文件同步不继续进行");
        return false;
    }

    public static  String getChildServerNames(ServerInfo serverInfo, String ecodeServerId){
        String serverNames = "";
        try {
            // Builds a quoted, comma-joined list of the included services that appear in the
            // view-service config, for example "'a','b'" after the last comma is cut off.
            // detDelFileLists takes this form.
            List<String> viewService = SecondevUtil.getViewService(ecodeServerId);
            List<IncludeServer> includeServers = MergeModuleManager.getInstance().queryRealServiceIncludeInfoByServerName(serverInfo.getServerName());
            for (IncludeServer includeServer : includeServers) {
                String serverName = includeServer.getServerName();
                if (viewService.contains(serverName)) {
                    serverNames = serverNames + "'" + serverName + "',";
                }
            }
            // When nothing matched, cutting the last character of the empty string throws. The
            // exception is caught, and the empty check below then falls back to the server's own
            // quoted name.
            serverNames = serverNames.substring(0, serverNames.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtils.isEmpty(serverNames)) {
            serverNames = "'" + serverInfo.getServerName() + "'";
        }
        logger.info(">>>>>>>>>>getChildServerNames " + serverNames);
        return serverNames;
    }

    /**
     * 从临时目录的 change-info 下复制 weaver-secondev.json 到 weaSecondev 目录
     */
    public void copySecondevFileInfos(String tmpPath) {
        try {
            // Works only on the first server found for the secondev service name, and does nothing
            // when that server is itself named weaver-secondev-service, that is, when the service
            // is not merged into another one.
            List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            if (restartServer == null || restartServer.size() <= 0) {
                return;
            }
            ServerInfo serverInfo = restartServer.get(0);
            String serverName = serverInfo.getServerName();
            if ("weaver-secondev-service".equals(serverName)) {
                return;
            }
            String targetDir = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";
            // Adds a trailing separator so the server name joins cleanly whether or not the caller
            // included one.
            if (!tmpPath.endsWith(File.separator)) {
                tmpPath += File.separator;
            }
            String basePath = tmpPath + serverName + File.separator + "change-info";
            File changeInfoDir = new File(basePath);

            // 获取 change-info 目录下所有子目录
            File[] subDirs = changeInfoDir.listFiles(File::isDirectory);

            if (subDirs == null || subDirs.length == 0) {
                logger.info(">>> copySecondevFileInfos 目录下无文件夹");
                return;
            }

            // 如果只有一个子目录，直接使用
            if (subDirs.length <= 1) {
                String versionDir = subDirs[0].getName();
                String jsonPath = basePath + File.separator + versionDir + File.separator + "weaver-secondev.json";
                File jsonFile = new File(jsonPath);
                if (jsonFile.exists()) {
                    copyFile(jsonPath, targetDir + File.separator + "weaver-secondev.json");
                } else {
                    logger.info("change-info 无json文件");
                }
            } else {
                logger.info("change-info 目录下有多个子目录，无法确定唯一路径！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("copySecondevFileInfos");
        }

    }


    public static void ecodeFileInit(String directoryPath) {
        try {
            File file = new File(directoryPath);
            // Only a path that does not yet exist is set up; an existing path keeps its current
            // permissions.
            if (file.exists()) {
                return;
            }
            if (SystemUtils.IS_OS_WINDOWS) {
                Path path = Paths.get(directoryPath);
                Files.createDirectories(path);
                AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
                // On Windows an ACL entry allowing read, write and execute is added for the JVM's
                // own user, after the existing entries, which stay in place.
                UserPrincipal user = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name"));
                Set<AclEntryPermission> permissions = new HashSet<>(Arrays.asList(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA, AclEntryPermission.EXECUTE));
                AclEntry entry = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(user).setPermissions(permissions).build();
                List<AclEntry> aclEntries = aclView.getAcl();
                aclEntries.add(entry);
                aclView.setAcl(aclEntries);
            } else {
                Path path = Paths.get(directoryPath);
                Files.createDirectories(path);
                // On other systems the folder is set to rwxr-xr-x: only its owner may write in it.
                Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
                // 设置目录的权限
                Files.setPosixFilePermissions(path, permissions);
            }
        } catch (Exception e) {
            logger.info("ecodeFileInit error={} " + e.getMessage());
            e.printStackTrace();
        }
    }


    public static boolean secDoLinuxShell(String cmdStr) {
        String result = "";
        try {
            // True means only that the call did not throw; the command's output is logged but
            // never examined.
            result = UtilShell.getInstance().doLinuxShellScrollByStrings(cmdStr, null, null);
            logger.info(cmdStr + ">>> doLinuxShellScrollByStrings " + result);
            return true;
        } catch (Exception e) {
            logger.info(cmdStr + " secDoLinuxShell error " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static List<String> getSecJarList(String libPath) {
        List<String> secNameList = new ArrayList<>();
        try {
            String sql = "select jar_type,file_name  from ecod_jar_info where delete_type = 0";
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            ServerInfo serverInfo = serverInfoList.get(0);
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverInfo.getId(), sql);
            while (dbUtils.next()) {
                int jarType = dbUtils.getInt("jar_type");
                String fileName = dbUtils.getString("file_name");
                // The jar path depends on jar_type: with libPath "/l" and file "a.jar", type 1
                // gives "/l/_a.jar" and any other type gives "/l/_devLib-a.jar".
                if (1 == jarType) {
                    secNameList.add((libPath + File.separator + "_" + fileName));
                } else {
                    secNameList.add((libPath + File.separator + "_devLib-" + fileName));
                }
            }
            // When ecod_jar_info has no rows, the names come from the deploy archive of the
            // secondev service instead, with every jar type included.
            if (secNameList.size() == 0) {
                //如果数据获取不到 则通过服务存档中的信息获取
                String sqlold = "SELECT DISTINCT (file_name),jar_type FROM " +
                        "ecod_java_deploy " +
                        "WHERE service_name IS NOT NULL AND delete_type = 0 AND deploy_flag = 1 AND tenant_key = 't7akvdnf84' " +
                        "AND (is_del = 0 OR is_del IS NULL) AND service_name = 'weaver-secondev-service'";
                dbUtils.executeQuery(serverInfo.getId(), sqlold);
                while (dbUtils.next()) {
                    Integer jarType = dbUtils.getInt("jar_type");
                    String fileName = dbUtils.getString("file_name");
                    if (1 == jarType || jarType == null) {
                        secNameList.add((libPath + File.separator + "_" + fileName));
                    } else {
                        secNameList.add((libPath + File.separator + "_devLib-" + fileName));
                    }
                }
            } else {
                // When ecod_jar_info has rows, only type 2 entries from the deploy archive are
                // added on top of them.
                String sqlold = "SELECT DISTINCT (file_name),jar_type FROM " +
                        "ecod_java_deploy " +
                        "WHERE service_name IS NOT NULL AND delete_type = 0 AND jar_type = 2 AND deploy_flag = 1 AND tenant_key = 't7akvdnf84' " +
                        "AND (is_del = 0 OR is_del IS NULL) AND service_name = 'weaver-secondev-service'";
                dbUtils.executeQuery(serverInfo.getId(), sqlold);
                while (dbUtils.next()) {
                    Integer jarType = dbUtils.getInt("jar_type");
                    String fileName = dbUtils.getString("file_name");
                 
                    if (1 == jarType || jarType == null) {
                        secNameList.add((libPath + File.separator + "_" + fileName));
                    } else {
                        secNameList.add((libPath + File.separator + "_devLib-" + fileName));
                    }
                }
            }
        

        
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secNameList;
    }

    public static List<String> secDelLst(String libPath) {

        List<String> list = new ArrayList<>();
        try {
            List<ServerInfo> secSerinfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            ServerInfo serverInfo = serverInfoList.get(0);
            UpDBUtils dbUtils = new UpDBUtils();
            String sql = "SELECT jar_name FROM ecod_java_delinfo WHERE opt_type = 0 AND delete_type = 0 AND service_name = ?";
            // Uses the name of the first secondev server and the database of the first ecode
            // server. An empty list for either throws inside the try block and gives an empty
            // result.
            dbUtils.executeQuery(serverInfo.getId(), sql, secSerinfos.get(0).getServerName());
            while (dbUtils.next()) {
                list.add(libPath + File.separator + dbUtils.getString("jar_name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    public static boolean hasDuplicateIp(List<ServerInfo> serverInfos) {
        // 安全空值检查
        if (serverInfos == null || serverInfos.size() <= 1) {
            return false;
        }
        Set<String> ipSet = new HashSet<>();
        for (ServerInfo serverInfo : serverInfos) {
            if (serverInfo == null) {
                continue;
            }
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            if (machineInfo == null) {
                continue;
            }
            String ip = machineInfo.getIp();

            // 空IP不参与重复判断
            if (ip == null || ip.trim().isEmpty()) {
                continue;
            }

            // 如果IP已经存在，则发现重复
            if (!ipSet.add(ip)) {
                return true;
            }
        }
        return false;
    }


}
