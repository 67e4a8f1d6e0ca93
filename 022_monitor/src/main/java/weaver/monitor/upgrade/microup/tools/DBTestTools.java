/*
 * Runs database connection diagnostics that are switched on or off by the DBTEST_TOOLS_AVAILABLE
 * upgrade setting. getDbBaseInfoList and getDBTestToolsAvailable collect the server names,
 * dataIds, database names and database types to choose from. getDBTestResult reads request
 * attributes and takes the first one present in the order serverName, dataId, dbName. The dataId
 * and dbName lookups resolve to a server name and reuse dbTestByServerName, or fall back to
 * dbTestForCommondb for the commondb. getDBTestWithParams builds a connection from form fields
 * behind a static sliding-window rate limiter that is shared by all instances and can turn the
 * tool off through closeDBTestTools.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 数据库测试工具
 */
public class DBTestTools {

    private static Logger logger = LogManager.getLogger(DBTestTools.class);

    /**
     * Supplies server lists, lookups by name and server status for every lookup path below.
     */
    private UpServerInfoManager usim = new UpServerInfoManager();

    /**
     * Gives Nacos and MongoDB config plus connections by server id. It is per instance, while the
     * rate-limit state below is static and shared.
     */
    private UpDBUtils dbUtils = new UpDBUtils();

    private static long startTime = System.currentTimeMillis();

    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Also used as the lockout length: after an overflow, requests are refused for this many
     * milliseconds.
     */
    private static final long TIME_WINDOW = 60000; // 时间窗口长度1分钟，单位毫秒

    /**
     * At most 10 accepted requests may sit in the window at once; with 10 already queued, the next
     * request is rejected.
     */
    private static final int MAX_REQUESTS = 10;

    private static int AUTO_CLOSE_DBTOOLS_COUNT = 0;

    // 使用双端队列存储请求时间戳
    private static final Deque<Long> requestTimestamps = new LinkedList<>();

    /**
     * Counts window overflows since the last reset. It is changed only while holding the
     * requestTimestamps lock, and is reset only when it reaches 2 and the tool is closed.
     */
    private static int rejectedTimes = 0; // 拒绝次数

    /**
     * Absolute time until which getDBTestWithParams refuses requests without taking the lock. It
     * is volatile so that check sees a value written inside the synchronized block by another
     * thread; 0 means no lockout.
     */
    private static volatile long futureTime = 0;

    private static class RequestInfo {
        long startTime;
        AtomicInteger counter;

        RequestInfo(long startTime) {
            this.startTime = startTime;
            this.counter = new AtomicInteger(0);
        }
    }

    /**
     * 获取数据库配置的基础信息：
     * serverNameList
     * dataIdList
     * dbNameList
     * dbtypeList
     * @return
     */
    public JSONObject getDbBaseInfoList(){
        // Sets drop duplicates when several servers share a dataId or database name; the order of
        // the returned values is not fixed.
        Set<String> serverNameList = new HashSet<>();
        Set<String> dataIdList = new HashSet<>();
        Set<String> dbNameList = new HashSet<>();
        Set<String> dbtypeList = new HashSet<>();
        // 获取E10自身weaver.properties中的数据库参数
        try {
            // Each of the blocks below fails on its own: an exception only prints or logs, and the
            // remaining lists are still filled.
            String commondb = DBUtil.getFinalDB("eteams");
            dbNameList.add(commondb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // "weaver.properties" is always offered as a dataId because dbTestByDataId falls back
            // to the commondb test for exactly that value.
            dataIdList.add("weaver.properties");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            // 获取commondb在nacos中的配置
            Map<String, String> dbparamsMap = dbUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
            // Only the commondb's dbtype is collected; server entries add names, dataIds and main
            // databases but no types.
            if (dbparamsMap != null) {
                String dbtype = Util.null2String(dbparamsMap.get("dbtype"));
                if(Util.isNotBlank(dbtype)){
                    dbtypeList.add(dbtype);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取eteams库配置失败", e);
        }
        try {
            // Blank server names, dataIds and main databases are skipped, so no list ever holds a
            // blank value added from here.
            List<UpServerInfo> serverInfoList = usim.getE10ServerInfoList();
            if(!Util.isEmpty(serverInfoList)){
                for(UpServerInfo usi:serverInfoList){
                    if(Util.isNotBlank(usi.getServerName())){
                        serverNameList.add(usi.getServerName());
                    }
                    if(Util.isNotBlank(usi.getDataId())){
                        dataIdList.add(usi.getDataId());
                    }
                    if(Util.isNotBlank(usi.getMainDb())){
                        dbNameList.add(usi.getMainDb());
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error("获取DB测试工具信息失败",e);
        }
        // The result reports success even when every lookup failed; the lists are then empty, or
        // hold only "weaver.properties".
        JSONObject result = UpHelper.successed("获取数据库相关基础数据成功");
        result.put("serverNameList", serverNameList);
        result.put("dataIdList", dataIdList);
        result.put("dbNameList", dbNameList);
        result.put("dbtypeList", dbtypeList);
        return result;
    }

    public JSONObject getDBTestToolsAvailable(){
        // When the encryptEquals check against "1" fails, only the flag "0" is returned and no
        // lists are loaded.
        if (!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")) {
            JSONObject result = UpHelper.successed("DB测试工具未开启");
            result.put("dbtestToolsAvailable", "0");
            return result;
        }
        JSONObject result = UpHelper.successed("DB测试工具已开启");
        result.put("dbtestToolsAvailable", "1");
        JSONObject beseInfoJson = getDbBaseInfoList();
        // The lists are copied only when the nested result reports status 1; otherwise the caller
        // gets the "1" flag without lists.
        if(beseInfoJson.getIntValue("status") == 1){
            result.put("serverNameList", beseInfoJson.get("serverNameList"));
            result.put("dataIdList", beseInfoJson.get("dataIdList"));
            result.put("dbNameList", beseInfoJson.get("dbNameList"));
            result.put("dbtypeList", beseInfoJson.get("dbtypeList"));
        }
        return result;
    }

    /**
     * 数据库测试
     *
     * @param request
     * @return {
     * status:1,
     * message：“”,
     * } or {
     * status:0,
     * message：“”,
     * }
     */
    public JSONObject getDBTestResult(HttpServletRequest request) {
        if (!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")) {
            return UpHelper.failed("DB测试工具未开启");
        }
        // Values are read as request attributes, not request parameters, so the caller must have
        // placed them on the request beforehand.
        String serverName = (String) request.getAttribute("serverName");
        String dataId = (String) request.getAttribute("dataId");
        String dbName = (String) request.getAttribute("dbName");
        // Only one criterion is used. For example, with both serverName and dbName set, only the
        // server-name test runs.
        if (!Util.isBlank(serverName)) {  // 服务名不为空，优先处理服务名逻辑
            return dbTestByServerName(serverName);
        }
        // 数据库测试优先级
        if (!Util.isBlank(dataId)) {
            return dbTestByDataId(dataId);
        }
        if (!Util.isBlank(dbName)) {
            return dbTestByDbName(dbName);
        }
        // With no criterion given, the reply is a success message with no dbTestVoList.
        return UpHelper.successed("没有条件信息，不做处理");
    }

    /**
     * 根据服务名称进行数据库测试
     *
     * @param serverName
     * @return
     */
    private JSONObject dbTestByServerName(String serverName) {
        // Rows are returned in server-list order; an im server adds a MongoDB row right after its
        // own row.
        List<DBTestVo> dbTestVoList = new ArrayList<>();
        // 存储成功缓存
        Set<String> successCacheSet = new HashSet<>();
        Set<String> errorCacheSet = new HashSet<>();
        String baseDataCheckMsg = "";
        try {
            if (Util.isBlank(serverName)) {
                return UpHelper.failed("未指定服务名");
            }
            // 获取同名的服务器。（不区分E10/上云服务器）
            List<UpServerInfo> serverInfoList = usim.getServerInfosByServerName(serverName);
            if (Util.isEmpty(serverInfoList)) {
                return UpHelper.failed("根据服务名未找到服务名信息");
            }
            // Fetched once and appended to every row's message, success or failure.
            JSONObject checkMsgJson = UpProblemTools.checkBaseDataByServerName(serverName);
            baseDataCheckMsg = checkMsgJson.getString("message");
            for (UpServerInfo usi : serverInfoList) {
                DBTestVo dbTestVo = new DBTestVo();
                dbTestVo.setServerName(usi.getServerName());
                dbTestVo.setIp(usi.getMachineInfo().getIp());
                try {
                    // 获取服务器在Nacos中的数据库配置
                    Map<String, String> dbConfig = UpDBUtils.getNacosDbConfigOrEmpty(usi.getServerId());
                    if (dbConfig != null && !dbConfig.isEmpty()) {
                        dbTestVo.setUser(dbConfig.get("username"));
                        dbTestVo.setPwd(dbConfig.get("password"));
                        dbTestVo.setDriver(dbConfig.get("driver"));
                        dbTestVo.setUrl(dbConfig.get("url"));
                        dbTestVo.setDataId(dbConfig.get("dataId"));
                        dbTestVo.setDbType(dbConfig.get("dbtype"));
                    }

                    // Because of the continue, a repeated server contributes no row at all, not
                    // even a copy of the earlier result.
                    if (successCacheSet.contains(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd())) {
                        continue;
                    }

                    if (errorCacheSet.contains(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd())) {
                        continue;
                    }

                    // The connection is opened by server id and closed at once, since only whether
                    // it can be obtained matters. A null return counts as a failure.
                    Connection collection = dbUtils.getConnection(usi.getServerId());
                    if (collection != null) {
                        dbTestVo.setTestStatus(1);
                        dbTestVo.setTestMessage("连接E10数据库正常！" + baseDataCheckMsg);
                        successCacheSet.add(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd());
                        collection.close();
                    } else {
                        dbTestVo.setTestStatus(0);
                        dbTestVo.setTestMessage("连接E10数据库失败！" + baseDataCheckMsg);
                        errorCacheSet.add(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dbTestVo.setTestStatus(0);
                    dbTestVo.setTestMessage("连接E10数据库失败：" + e.getMessage() + baseDataCheckMsg);
                    errorCacheSet.add(dbTestVo.getUrl() + dbTestVo.getUser() + dbTestVo.getPwd());
                }
                // For the im server, a note on where its config came from (see getUseSecretMsg) is
                // appended to the row.
                if("weaver-im".equals(usi.getServerName())){
                    dbTestVo.setTestMessage(dbTestVo.getTestMessage() + getUseSecretMsg() + "【如有疑问，咨询示例科技-李明】");
                }
                // The password is cleared only after the cache key was built, so the returned row
                // never carries it.
                dbTestVo.setPwd(null);
                dbTestVoList.add(dbTestVo);
                // 如果是im服务器，校验mongo数据库是否可以连接
                if ("weaver-im".equals(usi.getServerName())) {
                    // Starts as an empty map so the catch block below still has a map for
                    // configText if getMongoDbConfig throws.
                    Map<String, String> mongoDbConfig = new HashMap<>();
                    DBTestVo mongoVo = new DBTestVo();
                    mongoVo.setServerName(usi.getServerName());
                    mongoVo.setIp(usi.getMachineInfo().getIp());
                    try {
                        mongoDbConfig = dbUtils.getMongoDbConfig(usi.getServerId());
                        if (mongoDbConfig != null && !mongoDbConfig.isEmpty()) {
                            mongoVo.setUser(mongoDbConfig.get("username"));
                            mongoVo.setPwd(mongoDbConfig.get("password"));
                            mongoVo.setDriver("mongodb无需驱动参数");
                            String host = mongoDbConfig.get("host");
                            String addrs = mongoDbConfig.get("addrs");
                            // host is preferred over addrs; if both are blank, the row's url stays
                            // null.
                            if (!Util.isBlank(host)) {
                                mongoVo.setUrl(host);
                            } else if (!Util.isBlank(addrs)) {
                                mongoVo.setUrl(addrs);
                            }
                            mongoVo.setDataId(mongoDbConfig.get("dataId"));
                            mongoVo.setDbType("mongodb");
                            // usesql不为1才去尝试链接mongo
                            if (Util.null2String(mongoDbConfig.get("usesql")).equals("1")) {
                                mongoVo.setTestStatus(1);
                                mongoVo.setTestMessage("根据参数usesql，已指定不使用mongodb！获取到的mongo配置参数：" + configText(mongoDbConfig));
                            } else {
                                // 尝试连接
                                dbUtils.testMongoConnection(mongoDbConfig);
                                mongoVo.setTestStatus(1);
                                mongoVo.setTestMessage("jar包方式连接mongodb正常！" + configText(mongoDbConfig));
                            }
                        } else {
                            mongoVo.setTestStatus(0);
                            mongoVo.setTestMessage("jar包方式连接mongodb失败，未找到mongodb配置参数！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String dbAvailableMsg = "jar包方式连接mongodb失败：" + e.getMessage() + "【如有疑问，咨询示例科技-李明】";
                        // 获取mongodb服务的status
                        try {
                            // Only the first server named "mongodb" is checked. A status other
                            // than 6 switches to a message asking whether the MongoDB service is
                            // started, and errors during this lookup are only logged.
                            List<UpServerInfo> serverInfos = usim.getServerInfosByServerName("mongodb");
                            if (!Util.isEmpty(serverInfos)) {
                                UpServerInfo serverInfo = serverInfos.get(0);
                                int serverStatus = usim.getServerStatus(serverInfo.getServerId());
                                if (6 != serverStatus) {
                                    dbAvailableMsg = "jar包连接mongodb失败：请检查mongodb服务是否启动！异常信息：" + e.getMessage() + "【如有疑问，咨询示例科技-李明】";
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            logger.error("", e1);
                        }
                        mongoVo.setTestStatus(0);
                        mongoVo.setTestMessage(dbAvailableMsg + " 配置文件中的参数：" + configText(mongoDbConfig));
                    }

                    // Runs on both success and failure, so every MongoDB row ends with the
                    // config-source note.
                    mongoVo.setTestMessage(mongoVo.getTestMessage() + getUseSecretMsg() + "【如有疑问，咨询示例科技-李明】");
                    mongoVo.setPwd(null);
                    dbTestVoList.add(mongoVo);
                }
            }
        } catch (Exception e) {
            // An exception outside the per-server try, for example from the server lookup or the
            // base-data check, discards every row built so far and returns a failure instead.
            e.printStackTrace();
            logger.error("获取服务名信息失败", e);
            return UpHelper.failed("根据服务名测试数据库失败，" + e.getMessage() + baseDataCheckMsg);
        }
        JSONObject result = UpHelper.successed("根据服务名测试数据库成功");
        result.put("dbTestVoList", dbTestVoList);
        return result;
    }

    /**
     * Looks at the successful install task's id to tell, through ImUtil.useSecret, which service's
     * config file the im settings were read from. Any exception becomes part of the message rather
     * than being thrown, so it never changes a row's test status.
     */
    private String getUseSecretMsg(){
        String msg = "";
        try{
            String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            if(!ImUtil.useSecret(taskId)){
                msg = " >>未使用useSecret参数，配置信息来源于weaver-im服务中的配置文件！";
            }else{
                msg = " >>使用了useSecret参数，配置信息来自于E10服务中的配置文件！";
            }
        }catch (Exception e){
            e.printStackTrace();
            msg = " >>取到useSecret参数异常，无法判断配置信息来源！异常信息："+e.getMessage();
        }
        return msg;
    }

    /**
     * Works on a copy so the caller's map keeps its password. Only the key "password" is removed;
     * for example {host=h, password=p} becomes "{host=h}".
     */
    private static String configText(Map<String, String> config) {
        if (config == null) {
            return "null";
        }
        Map<String, String> copy = new HashMap<>(config);
        copy.remove("password");
        return copy.toString();
    }

    /**
     * 根据weaver.properties或者数据库配置文件中的dataId测试数据库连接情况
     *
     * @param dataId
     * @return
     */
    private JSONObject dbTestByDataId(String dataId) {
        // The dataId is required even though getDBTestResult only calls this method when it is not
        // blank.
        if (Util.isBlank(dataId)) {
            return UpHelper.failed("未指定dataId");
        }
        UpServerInfo serverInfo = null;
        try {
            // 获取所有E10服务器，根据服务器的dataId查找对应的服务器
            List<UpServerInfo> serverInfoList = usim.getE10ServerInfoList();
            if (Util.isEmpty(serverInfoList)) {
                return UpHelper.failed("未找到E10服务器信息，无法根据dataId" + dataId + "测试数据库");
            }
            // 获取serverInfo
            for (UpServerInfo usi : serverInfoList) {
                if (!Util.isNotBlank(usi.getDataId())) {
                    continue;
                }
                if (usi.getDataId().equals(dataId)) {
                    serverInfo = usi;
                    break;
                }
            }
            if (serverInfo != null) {
                // 根据服务名测试数据库
                return dbTestByServerName(serverInfo.getServerName());
            } else {
                // This fallback compares case-insensitively, unlike the server match above, so
                // "WEAVER.PROPERTIES" also leads to the commondb test.
                if ("weaver.properties".equalsIgnoreCase(dataId)) {
                    return dbTestForCommondb();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取DB测试工具信息失败", e);
            return UpHelper.failed("根据dataId测试数据库失败：" + e.getMessage());
        }
        // Reached when servers exist but none matches and the value is not "weaver.properties".
        return UpHelper.failed("根据dataId测试数据库失败，该dataId:" + dataId + "未找到对应的服务信息");
    }

    /**
     * 按照数据库名称测试数据库情况
     *
     * @param dbName
     * @return
     */
    private JSONObject dbTestByDbName(String dbName) {
        if (Util.isBlank(dbName)) {
            return UpHelper.failed("未指定库名");
        }
        UpServerInfo serverInfo = null;
        try {
            // 获取所有E10服务器,根据服务器的mainDb来进行判断
            List<UpServerInfo> serverInfoList = usim.getE10ServerInfoList();
            if (Util.isEmpty(serverInfoList)) {
                return UpHelper.failed("未找到E10服务器信息，无法根据库名" + dbName + "测试数据库");
            }
            // 获取serverInfo
            for (UpServerInfo usi : serverInfoList) {
                if (!Util.isNotBlank(usi.getMainDb())) {
                    continue;
                }
                if (usi.getMainDb().equals(dbName)) {
                    serverInfo = usi;
                    break;
                }
            }
            if (serverInfo != null) {
                // 根据服务名测试数据库
                return dbTestByServerName(serverInfo.getServerName());
            } else {
                // 获取系统默认库名、如果dbName等于该库名的话也可以进行处理
                String commondb = DBUtil.getFinalDB("eteams");
                // The commondb name is resolved again for each call and compared exactly. A server
                // whose mainDb equals it is matched first by the loop above.
                if(dbName.equals(commondb)){
                    return dbTestForCommondb();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取DB测试工具信息失败", e);
            return UpHelper.failed("根据数据库名测试数据库失败：" + e.getMessage());
        }
        return UpHelper.failed("根据数据库名测试数据库失败，该数据库名:" + dbName + "未找到对应的服务信息");
    }

    /**
     * 根据eteams测试数据库的情况
     *
     * @return
     */
    public JSONObject dbTestForCommondb() {
        List<DBTestVo> dbTestVoList = new ArrayList<>();
        DBTestVo dbTestVo = new DBTestVo();
        // Starts as "" so the catch message can still be built if getFinalDB throws.
        String commondb = "";
        try {
            commondb = DBUtil.getFinalDB("eteams");
            // Placeholder server name and IP, because the commondb is not tied to a server entry.
            dbTestVo.setServerName("无（" + commondb + "库不对应服务信息）");
            dbTestVo.setIp("无（" + commondb + "库不对应服务信息）");

            // 获取commondb在Nacos中的数据库配置
            Map<String, String> dbConfig = dbUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
            if (dbConfig != null && !dbConfig.isEmpty()) {
                dbTestVo.setUser(dbConfig.get("username"));
                dbTestVo.setPwd(dbConfig.get("password"));
                dbTestVo.setDriver(dbConfig.get("driver"));
                dbTestVo.setUrl(dbConfig.get("url"));
                dbTestVo.setDataId(dbConfig.get("dataId"));
                dbTestVo.setDbType(dbConfig.get("dbtype"));
            }
            // With no resolved database name, the Nacos username is shown in its place in the
            // labels and messages.
            if (Util.isBlank(commondb)) {
                commondb = dbTestVo.getUser();
                dbTestVo.setServerName("无（" + commondb + "库不对应服务信息）");
                dbTestVo.setIp("无（" + commondb + "库不对应服务信息）");
            }
            // The connection comes from getCommondbConnection, not from dbConfig, so the details
            // shown and the connection tested come from separate calls.
            Connection collection = dbUtils.getCommondbConnection();
            if (collection != null) {
                dbTestVo.setTestStatus(1);
                dbTestVo.setTestMessage("连接E10服务对应的" + commondb + "库正常");
                collection.close();
            } else {
                dbTestVo.setTestStatus(0);
                dbTestVo.setTestMessage("连接E10服务对应的" + commondb + "库失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbTestVo.setTestStatus(0);
            dbTestVo.setTestMessage("根据库名" + commondb + "测试数据库失败：" + e.getMessage());
            logger.info("根据库名{}测试数据库失败：{}", commondb, e.getMessage());
        }
        dbTestVo.setPwd(null);
        dbTestVoList.add(dbTestVo);
        // The envelope always reports success; whether the connection worked is in the row's
        // testStatus.
        JSONObject result = UpHelper.successed("根据库名测试数据库成功");
        result.put("dbTestVoList", dbTestVoList);
        return result;
    }


    /**
     * 前端使用的参数来测试数据库连通情况
     *
     * @param request
     * @return
     */
    public JSONObject getDBTestWithParams(HttpServletRequest request) {
        if (!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")) {
            return UpHelper.failed("DB测试工具未开启");
        }
        // 访问频率限制（滑动窗口）
        long currentTime = System.currentTimeMillis();
        // A quick lockout check before taking the lock; requests refused here are not counted in
        // the queue or in rejectedTimes.
        if (currentTime < futureTime) {
            return UpHelper.failed("请求次数过快超过限制，稍后再试！");
        }
        // Locking the deque makes the pruning, the size check, the counter update and the append
        // atomic across concurrent requests.
        synchronized (requestTimestamps) {
            // 移除当前时间窗口之前的所有请求时间戳
            while (!requestTimestamps.isEmpty() && (currentTime - requestTimestamps.peekFirst() > TIME_WINDOW)) {
                requestTimestamps.pollFirst();
            }
            // 检查当前时间窗口内的请求次数是否超过最大允许次数
            if (requestTimestamps.size() >= MAX_REQUESTS) {
                ++rejectedTimes;
                requestTimestamps.clear();
                futureTime = currentTime + TIME_WINDOW;
                // rejectedTimes is never reset except here, so the second overflow since the last
                // close shuts the tool even if the two overflows were far apart.
                if(rejectedTimes >= 2){
                    closeDBTestTools();  // 关闭测试工具
                    rejectedTimes = 0;
                    return UpHelper.failed("请求次数过快超过限制，稍后再试！");
                }
                return UpHelper.failed("请求次数过快超过限制，稍后再试！");
            }
            // 将当前请求的时间戳添加到队列中
            requestTimestamps.addLast(currentTime);
        }

        // Missing attributes become empty strings, so the blank checks below treat missing and
        // empty the same way.
        String dbtype = Util.null2String(request.getAttribute("dbtype"));
        String ip = Util.null2String(request.getAttribute("ip"));
        String port = Util.null2String(request.getAttribute("port"));
        String username = Util.null2String(request.getAttribute("username"));
        String instanceName = Util.null2String(request.getAttribute("instanceName"));
        String pwd = Util.null2String(request.getAttribute("pwd"));
        // instanceName is optional at this point and becomes mandatory only for Oracle, checked
        // just below.
        if (Util.isBlank(dbtype) || Util.isBlank(ip) || Util.isBlank(port) || Util.isBlank(username) || Util.isBlank(pwd)) {
            return UpHelper.failed("参数不完整");
        }
        if (!(Util.isIp(ip) && Util.isPort(port))) {
            return UpHelper.failed("ip或端口不合法");
        }
        if (DBTypeEnum.ORACLE.dbName().equals(dbtype)) {
            if (Util.isBlank(instanceName)) {
                return UpHelper.failed("Oracle数据库实例名不能为空");
            }
        }
        try {
            // The type lookup uses the lowercased name, while the Oracle check above compared the
            // raw value with DBTypeEnum.ORACLE.dbName().
            DBTypeEnum dbTypeEnum = DBTypeEnum.nameOf(dbtype.toLowerCase());
            if (dbTypeEnum == null) {
                return UpHelper.failed("数据库类型不支持");
            }
            // 获取驱动和url
            Map<String, String> urlAndDriver;
            // MySQL and SQL Server pass instanceName before username, and the other types pass
            // them the other way round. This order must stay in step with
            // DBTypeEnum.getUrlAndDriver.
            if (dbTypeEnum == DBTypeEnum.MYSQL || dbTypeEnum == DBTypeEnum.SQLSERVER) {
                // mysql、sqlserver
                urlAndDriver = DBTypeEnum.getUrlAndDriver(dbTypeEnum, ip, port, instanceName, username);
            } else {
                urlAndDriver = DBTypeEnum.getUrlAndDriver(dbTypeEnum, ip, port, username, instanceName);
            }
            if (urlAndDriver == null) {
                return UpHelper.failed("根据页面表单信息，无法拼接出完整的url和driver");
            }
            // Carriage returns are stripped from the driver name before the blank check, so a
            // value made only of "\r" is reported as a missing driver.
            String driver = Util.null2String(urlAndDriver.get("driver")).replaceAll("\r", "");
            String url = Util.null2String(urlAndDriver.get("url"));
            if (Util.isBlank(driver)) {
                return UpHelper.failed("无法根据表单信息获取数据库驱动");
            }
            if (Util.isBlank(url)) {
                return UpHelper.failed("无法根据表单信息获取数据库url");
            }
            driver = driver.replaceAll("\r", "");

            // UpDBHelper.getConnection takes its drivers as an array; here it receives a single
            // one.
            String[] driverClasses = new String[]{driver};
            // 尝试连接数据库
            Connection connection = null;
            String connMsg = "";
            try {
                if (dbTypeEnum == DBTypeEnum.SQLSERVER) {
                    connMsg = "【处理后的连接参数为：driver=" + driver + ", url=" + url + ", username=" + username + ", pwd=" + pwd + "】";
                    connection = UpDBHelper.getConnection(driverClasses, url, username, pwd);
                } else {
                    connMsg = "【处理后的连接参数为：driver=" + driver + ", url=" + url + ", username=" + username + ", pwd=" + pwd + "】";
                    connection = UpDBHelper.getConnection(driverClasses, url, username, pwd);
                }
                // Success or failure is decided only by whether a connection object came back; the
                // message lists the connection values that were used.
                if (connection != null) {
                    connection.close();
                    return UpHelper.successed("连接数据库成功！" + connMsg);
                } else {
                    return UpHelper.failed("连接数据库失败！" + connMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On an exception, SQL Server and MySQL get a hint on which spring.datasource
                // values belong in the instance-name and username fields. Other types get only the
                // exception text and the parameters.
                if (dbTypeEnum == DBTypeEnum.SQLSERVER) {
                    connMsg = connMsg + ",注意：如果是SqlServer数据库，需要在“实例名”中填入spring.datasource.url中的DatabaseName，“用户名”中填spring.datasource.username中的用户名";
                } else if (dbTypeEnum == DBTypeEnum.MYSQL) {
                    connMsg = connMsg + ",注意：如果是Mysql数据库，需要在“实例名”中填入spring.datasource.url中的库名，“用户名”中填spring.datasource.username中的用户名。";
                }
                return UpHelper.failed(e.getMessage() + connMsg);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (Exception e) {
            // Catches exceptions from building the URL and from the close calls, and reports them
            // as a plain failure.
            e.printStackTrace();
            return UpHelper.failed("连接数据库失败：" + e.getMessage());
        }
    }

    /**
     * 关闭DB数据库测试工具
     *
     * @return
     */
    public JSONObject closeDBTestTools() {
        // Already off counts as success, so calling this repeatedly, as the rate limiter may do,
        // is harmless.
        if (!UpSettingEnum.DBTEST_TOOLS_AVAILABLE.encryptEquals("1")) {
            return UpHelper.successed("数据库测试工具已关闭");
        }
        try {
            // 直接删除参数 DBTEST_TOOLS_AVAILABLE
            PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.DBTEST_TOOLS_AVAILABLE.getKey());
            // The flag is removed from the file at GCONSTUClient.upgradeSettingPath instead of
            // being set to another value; every enable check in this class reads this same
            // setting.
            return UpHelper.successed("关闭数据库测试工具成功");
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("关闭数据库测试工具失败");
        }
    }


    /**
     * 数据库测试结果
     */
    public static class DBTestVo {
        private String serverName;
        private String ip;  // ip
        private String user;  // 用户名
        private String pwd;  // 密码
        private String driver;  // 驱动
        private String url;  // url
        private String dataId;  // nacos中的dataId
        private String dbType; // 数据库类型

        private String testMessage;  // 测试信息
        private int testStatus; // 测试状态码

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public String getDriver() {
            return driver;
        }

        public void setDriver(String driver) {
            this.driver = driver;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDataId() {
            return dataId;
        }

        public void setDataId(String dataId) {
            this.dataId = dataId;
        }

        public String getDbType() {
            return dbType;
        }

        public void setDbType(String dbType) {
            this.dbType = dbType;
        }

        public String getTestMessage() {
            return testMessage;
        }

        public void setTestMessage(String testMessage) {
            this.testMessage = testMessage;
        }

        public int getTestStatus() {
            return testStatus;
        }

        public void setTestStatus(int testStatus) {
            this.testStatus = testStatus;
        }
    }
}
