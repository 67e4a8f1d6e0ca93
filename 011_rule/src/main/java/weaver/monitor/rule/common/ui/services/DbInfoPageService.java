/*
 * Builds the data behind a database information page and touches live databases only through
 * short-lived JDBC connections. getDatabaseInfoList groups service records by main database name
 * into one summary row per database. Each row gets its connection URL, user, parsed name and host,
 * password lookup guidance, sharding status and de-duplicated detail items; the rows are then
 * keyword-filtered, and getDatabaseExportList flattens them. getDatabaseDetail looks up one
 * database's services and opens connections to report version, deploy path, instance liveness and
 * uptime, related services, and privileges per data source. Each connection comes from
 * connectWithTimeout, runs on the shared daemon pool and is closed in a finally block; most lookup
 * failures are logged and shown as "-" or empty lists.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.DbInfoPageUrlParser;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.ui.vo.DbInfoPageBasicInfo;
import weaver.monitor.rule.common.ui.vo.DbInfoPageDetail;
import weaver.monitor.rule.common.ui.vo.DbInfoPageDetailItem;
import weaver.monitor.rule.common.ui.vo.DbInfoPageExportDTO;
import weaver.monitor.rule.common.ui.vo.DbInfoPageInfo;
import weaver.monitor.rule.common.ui.vo.DbInfoPageInstance;
import weaver.monitor.rule.common.ui.vo.DbInfoPageRelatedService;
import weaver.monitor.rule.common.ui.vo.DbInfoPageUserPermission;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.Util;

/**
 * 数据库信息页 - 服务层
 * <p>
 * 提供数据库汇总列表的组装逻辑：按库名收口、同一库合并、IP端口解析、口令查询指引生成；
 * 以及数据库详情（基本信息的版本/部署路径、实例状态、关联服务、用户权限）和导出数据。
 * </p>
 */
public class DbInfoPageService {

    /**
     * 日志对象
     */
    private static Logger logger = LogManager.getLogger(DbInfoPageService.class);
    /**
     * 连接数据库超时（秒）：超过则判定为连接失败，避免页面长时间等待
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    /**
     * 带独立线程池的超时执行器：DriverManager.getConnection 在某些环境/版本下不响应
     * setLoginTimeout，需通过Future.get(超时)异步抢断
     */
    private static final ExecutorService CONNECT_EXECUTOR = Executors
            .newCachedThreadPool(r -> {
                // Every connect attempt submitted by connectWithTimeout runs on one of these
                // threads. The cached pool creates a thread when none is idle, so several attempts
                // that hang each hold their own thread.
                Thread t = new Thread(r, "db-info-connect");
                // Daemon threads cannot keep the JVM alive, even when a driver call blocks forever
                // after the caller has given up on it.
                t.setDaemon(true);
                return t;
            });

    /**
     * 升级服务器管理器
     */
    private UpServerInfoManager usim = new UpServerInfoManager();

    /**
     * 升级DB工具
     */
    private UpDBUtils dbUtils = new UpDBUtils();

    /**
     * 分库信息管理器
     */
    private WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();

    /**
     * 模块合并管理器
     */
    private MergeModuleManager mergeModuleManager = MergeModuleManager.getInstance();

    /**
     * Nacos配置模式下的口令查询指引：占位符依次为 dataId、口令配置项key、weaver-env中的key
     */
    private static final String PASS_GUIDE_TEMPLATE = "1.登录nacos；2.查看%1$s配置文件的%2$s配置项的值；3.若值为占位符，则查看weaver-env.properties配置文件的%3$s配置项的值。";
    /**
     * 本地配置模式下的口令查询指引：占位符依次为 dataId、口令配置项key、weaver-env中的key
     */
    private static final String PASS_GUIDE_LOCAL_TEMPLATE = "1.登录对应服务器，查看服务安装目录下 webapps/ROOT/WEB-INF/classes/weaver/config/config-center/%1$s 文件的 %2$s 配置项；2.若值为占位符，再查看同目录下 weaver-env.properties 的 %3$s。";
    /**
     * 本地配置模式下 weaver-im 服务的口令查询指引：占位符依次为 配置来源服务、dataId、口令配置项key、weaver-env中的key
     */
    private static final String PASS_GUIDE_LOCAL_IM_TEMPLATE = "当前为weaver-im服务，配置来源于%1$s。1.登录对应服务器，查看%1$s安装目录下 webapps/ROOT/WEB-INF/classes/weaver/config/config-center/%2$s 文件的 %3$s 配置项；2.若值为占位符，再查看同目录下 weaver-env.properties 的 %4$s。";

    /**
     * 获取数据库汇总信息列表（已按库名完成收口与合并）
     * <p>
     * 流程：
     * 1. 取得E10服务列表
     * 2. 按主库名分组 —— 实现“按库名收口 + 同一库合并”：同一库仅保留一条记录，对应服务聚合到明细
     * 3. 处理公共库：若其库名未被任何服务使用，单独出一条记录（明细为空）
     * 4. 组装基础信息（URL/用户/解析库名/IP端口/口令查询指引）、分库状态与明细，按 searchInput 过滤
     * </p>
     *
     * @param searchInput 搜索框输入，null/空表示不搜索；匹配库名、解析库名、URL及明细中的服务名/库名
     * @return List<DbInfoPageInfo>
     */
    public List<DbInfoPageInfo> getDatabaseInfoList(String searchInput) {
        // 1. 取E10服务列表
        List<UpServerInfo> serverInfoList;
        // Failing to load the service list yields an empty page rather than an exception reaching
        // the caller.
        try {
            // 获取全部e10服务
            serverInfoList = usim.getE10ServerInfoList();
        } catch (Exception e) {
            logger.error("获取E10服务列表失败", e);
            return new ArrayList<>();
        }
        // With no services there are no rows at all, and the common database is not added either,
        // because that step comes after this return.
        if (Util.isEmpty(serverInfoList)) {
            return new ArrayList<>();
        }

        // 2. 按主库名分组收口与合并
        // LinkedHashMap 保持库名在服务列表中的出现顺序
        Map<String, List<UpServerInfo>> dbNameToServers = new LinkedHashMap<>();
        for (UpServerInfo usi : serverInfoList) {
            // A service without a main database name belongs to no row and never appears in the
            // list or the export.
            if (Util.isBlank(usi.getMainDb())) {
                continue;
            }
            // 按库名汇总服务列表
            dbNameToServers.computeIfAbsent(usi.getMainDb(), k -> new ArrayList<>()).add(usi);
        }

        // 3. 处理公共库（按 eteams 取库名）：若其库名不在已有服务库名中，补一个空服务列表，保证出现在列表
        String commondb = null;
        try {
            // The common database gets its own row only when no service already uses that name.
            // For example, services on "a" and "b" with common database "c" give rows a, b, c in
            // that order, and row c has an empty service list. If "c" equals "a", the single row a
            // covers both.
            commondb = DBUtil.getFinalDB("eteams");
            if (Util.isNotBlank(commondb) && !dbNameToServers.containsKey(commondb)) {
                dbNameToServers.put(commondb, new ArrayList<>());
            }
        } catch (Exception e) {
            // DESIGN-DEBT:commondb 名称获取失败按空处理，已记日志，列表仍可展示
            logger.error("获取eteams公共库名失败", e);
        }

        // Read once, outside the loop. In standalone mode the sharding status of every row is left
        // unset.
        boolean isStandAlone = NacosService.isStandAlone();

        // 4. 逐库组装基础信息与明细
        List<DbInfoPageInfo> result = new ArrayList<>();
        for (Map.Entry<String, List<UpServerInfo>> entry : dbNameToServers.entrySet()) {
            String dbName = entry.getKey();
            List<UpServerInfo> servers = entry.getValue();
            DbInfoPageInfo info = new DbInfoPageInfo();
            info.setDbName(dbName);

            // ===== (a) 基础信息(URL/用户/口令查询指引) =====
            //   取该库任一有效服务(有 serverId)的数据库配置；若该库无业务服务且为公共库，则取公共库自身的配置
            Map<String, String> dbConfig = getDbConfig(servers, dbName, commondb);
            // Null when the database has no service with a serverId and is not the common
            // database, or when the config lookup threw.
            if (dbConfig != null) {
                String url = dbConfig.get("url");
                info.setDbUrl(url);
                info.setDbUser(dbConfig.get("username"));
                // 从URL解析数据库名与IP端口
                info.setParsedDbName(DbInfoPageUrlParser.parseDbName(url));
                info.setParsedIpPort(DbInfoPageUrlParser.parseIpPort(url));
                // 仅当取到 dataId 时，才能定位口令查询指引
                String dataId = dbConfig.get("dataId");
                if (Util.isNotBlank(dataId)) {
                    // Only an exact name match counts as the common database, which switches the
                    // password keys used by buildPassGuide.
                    boolean isCommonDb = Util.isNotBlank(commondb) && commondb.equals(dbName);
                    info.setDbPassGuide(buildPassGuide(dataId, servers, isCommonDb));
                }
            } else {
                // 未取到连接配置，填兜底提示
                info.setParsedDbName("URL格式特殊，无法解析库名，请查看详情");
                info.setParsedIpPort("URL格式特殊，无法解析IP端口，请查看详情");
            }

            // ===== 分库状态（仅分布式环境） =====
            if (!isStandAlone) {
                // Runs one sharding query per service of the row, stopping at the first sharded
                // one.
                info.setShardingStatus(resolveShardingStatus(servers));
            }

            // ===== (e) 明细（关联服务 + 原始服务/原始库） =====
            List<DbInfoPageDetailItem> detailList = buildDetailList(servers);
            // The count is the number of distinct detail items, not services. One service with
            // three merge modules counts 3, while two services without modules count 2.
            info.setDetailList(detailList);
            // 当前库关联服务数量
            info.setRelatedServiceCount(detailList.size());

            result.add(info);
        }

        // 5. 整体模糊搜索
        if (StringUtils.isNotBlank(searchInput)) {
            // The keyword is trimmed first, so " abc " and "abc" match the same rows.
            result = filterBySearch(result, searchInput.trim());
        }

        return result;
    }

    /**
     * 获取一个生效的数据库配置
     * <p>
     * 规则：优先选该库下任一有效服务(serverId非空)的配置；
     * 若该库无有效服务且为公共库，则取公共库自身的配置(assignDatabase=commondb)
     * </p>
     *
     * @param servers 该库对应的服务列表
     * @param dbName 库名（用于判断是否为公共库）
     * @param commondb 公共库名（可能为null）
     * @return Map<String, String> 数据库配置的key-value；均获取不到返回 null
     */
    private Map<String, String> getDbConfig(List<UpServerInfo> servers, String dbName, String commondb) {
        // 1) 优先：该库下任一有效服务(serverId非空)的配置
        UpServerInfo firstServer = servers.stream()
                .filter(s -> Util.isNotBlank(s.getServerId()))
                .findFirst()
                .orElse(null);
        try {
            // Only the first service with a serverId, in list order, supplies the basic info.
            // Other services of the same database are read individually only by buildInstances.
            if (firstServer != null) {
                return dbUtils.getNacosDbConfig(dbUtils.constMap("serverId", firstServer.getServerId()));
            }
            // 2) 回退：该库无有效服务且为公共库，取公共库自身配置
            if (Util.isNotBlank(commondb) && commondb.equals(dbName)) {
                // The lookup key passes the literal "commondb" as assignDatabase, not the resolved
                // common database name held in the commondb variable.
                return dbUtils.getNacosDbConfig(dbUtils.constMap("assignDatabase", "commondb"));
            }
        } catch (Exception e) {
            // DESIGN-DEBT:单库解析失败不影响整表，基础信息置兜底提示
            logger.error("获取库" + dbName + "的连接配置失败", e);
        }
        // Reached both when nothing matched and when a lookup threw; callers treat both cases the
        // same way.
        return null;
    }

    /**
     * 按当前环境构建加密口令的查询指引（基础信息-密码查询方式）
     * <p>
     * 公共库使用 commondb 前缀的口令配置项，业务库使用 spring.datasource.password；
     * weaver-env 中的key为 env. 前缀（业务库再拼 dataId）。
     * 非本地配置模式引导登录nacos查看；本地配置模式引导查看服务器上的 config-center 文件，weaver-im 服务单独说明配置来源。
     * </p>
     *
     * @param dataId nacos配置项dataId
     * @param servers 该库的服务列表（用于判断是否为 weaver-im 服务）
     * @param isCommonDb true=该库为公共库；false=业务库
     * @return 口令查询指引文案
     */
    private String buildPassGuide(String dataId, List<UpServerInfo> servers, boolean isCommonDb) {
        // Worked example: a business database with dataId "foo" gives keys
        // "spring.datasource.password" and "env.foo.spring.datasource.password". The common
        // database uses fixed commondb-prefixed keys whatever its dataId.
        String pwdKey = isCommonDb ? "commondb.spring.datasource.password" : "spring.datasource.password";
        String envKey = isCommonDb ? "env.commondb.spring.datasource.password"
                : "env." + dataId + ".spring.datasource.password";
        try {
            // Any exception in either branch falls back to the Nacos-mode template at the catch.
            if (!NacosService.useLocalConfig()) {
                // Nacos配置模式：引导登录nacos查看配置
                return String.format(PASS_GUIDE_TEMPLATE, dataId, pwdKey, envKey);
            }
            // 本地配置模式：取首个有效服务名，仅用于 weaver-im 特判
            UpServerInfo firstServer = servers == null ? null
                    : servers.stream().filter(s -> Util.isNotBlank(s.getServerId())).findFirst().orElse(null);
            // Blank when no service has a serverId, as for a common database row with no services;
            // only an exact "weaver-im" selects the special template.
            String serverName = firstServer == null ? "" : Util.null2String(firstServer.getServerName());
            if ("weaver-im".equals(serverName)) {
                // weaver-im服务：按是否使用密钥确定配置来源服务
                String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                // The task id of the successful install task decides whether weaver-im takes its
                // settings from the E10 service or from its own directory, and therefore which
                // installation the guide points to.
                boolean useSecret = ImUtil.useSecret(taskId);
                String serviceDir = useSecret ? "E10服务" : "weaver-im服务";
                return String.format(PASS_GUIDE_LOCAL_IM_TEMPLATE, serviceDir, dataId, pwdKey, envKey);
            }
            return String.format(PASS_GUIDE_LOCAL_TEMPLATE, dataId, pwdKey, envKey);
        } catch (Exception e) {
            logger.error("构建密码查询指引失败，dataId=" + dataId, e);
            return String.format(PASS_GUIDE_TEMPLATE, dataId, pwdKey, envKey);
        }
    }

    /**
     * 判定分库状态：任一服务的分库类型为 1 或 3 即为“已分库”，否则“未分库”
     *
     * @param servers 该库的服务列表
     * @return String 分库状态文案
     */
    private String resolveShardingStatus(List<UpServerInfo> servers) {
        for (UpServerInfo usi : servers) {
            try {
                // Each service is looked up by name. A failure for one service is logged and the
                // loop moves on, so one broken service cannot by itself mark the database as not
                // sharded.
                int shardingType = weaverShardingUpdateManager.getShardingInfo(usi.getServerName());
                if (shardingType == 1 || shardingType == 3) {
                    return "已分库";
                }
            } catch (Exception e) {
                // DESIGN-DEBT:查询错误跳过该服务，已记录日志
                logger.error("获取服务" + usi.getServerName() + "分库状态失败", e);
            }
        }
        return "未分库";
    }

    /**
     * Produces one detail item for each distinct (service, included service, included database)
     * triple across the row's services, keeping first-seen order. A service with no merge modules
     * contributes itself as a single item with its own main database. Repeated service names are
     * handled once, and an exception for one service drops that service's remaining items but
     * keeps the others.
     */
    private List<DbInfoPageDetailItem> buildDetailList(List<UpServerInfo> servers) {
        List<DbInfoPageDetailItem> detailList = new ArrayList<>();
        Set<String> handledServerNames = new HashSet<>();
        // 已出现的(关联服务, 原始服务名, 原始库名)组合：同一组合不重复出现
        Set<String> seenItems = new HashSet<>();
        for (UpServerInfo usi : servers) {
            String serverName = usi.getServerName();
            // Set.add returns false for a name already handled, so a second record with the same
            // service name adds nothing.
            if (Util.isBlank(serverName) || !handledServerNames.add(serverName)) {
                continue;
            }
            try {
                List<MergeModule> mergeModules = mergeModuleManager.queryByServiceName(serverName);
                if (Util.isEmpty(mergeModules)) {
                    // 无子服务时，兜底生成一条默认明细
                    String selfKey = serverName + "|" + serverName + "|" + Util.null2String(usi.getMainDb(), "");
                    if (seenItems.add(selfKey)) {
                        DbInfoPageDetailItem item = new DbInfoPageDetailItem();
                        item.setRelatedService(serverName);
                        item.setOriginalServiceName(serverName);
                        item.setOriginalDbName(usi.getMainDb());
                        detailList.add(item);
                    }
                    continue;
                }
                for (MergeModule mm : mergeModules) {
                    // 去重 复合key(关联服务 + 原始服务名 + 原始库名)，相同组合只记录一次
                    String itemKey = serverName + "|" + mm.getServiceInclude() + "|" + mm.getDbInclude();
                    if (!seenItems.add(itemKey)) {
                        continue;
                    }
                    DbInfoPageDetailItem item = new DbInfoPageDetailItem();
                    // 关联服务 = 父服务名(serverName)；原始服务名/原始库名 = 子服务实际覆盖的服务
                    item.setRelatedService(serverName);
                    item.setOriginalServiceName(mm.getServiceInclude());
                    item.setOriginalDbName(mm.getDbInclude());
                    detailList.add(item);
                }
            } catch (Exception e) {
                // DESIGN-DEBT:明细构建异常跳过该服务，已记日志
                logger.error("获取服务" + serverName + "子服务列表失败", e);
            }
        }
        return detailList;
    }

    /**
     * 按搜索关键词对已组装结果做整体模糊过滤
     * <p>
     * 覆盖：库名、解析库名、URL，以及明细中的关联服务、原始服务名、原始库名。
     * 不区分大小写（StringUtils.containsIgnoreCase）
     * </p>
     *
     * @param list 待过滤集合
     * @param keyword 搜索关键词（非空且非空白）
     * @return List<DbInfoPageInfo> 过滤后集合
     */
    private List<DbInfoPageInfo> filterBySearch(List<DbInfoPageInfo> list, String keyword) {
        // Keeps the original row order. StringUtils.containsIgnoreCase is false for a null field,
        // so missing values never match.
        return list.stream().filter(info -> {
            if (StringUtils.containsIgnoreCase(info.getDbName(), keyword)) {
                return true;
            }
            if (StringUtils.containsIgnoreCase(info.getParsedDbName(), keyword)) {
                return true;
            }
            if (StringUtils.containsIgnoreCase(info.getDbUrl(), keyword)) {
                return true;
            }
            // 命中明细项的关联服务、原始服务名或原始库名
            if (info.getDetailList() != null) {
                for (DbInfoPageDetailItem item : info.getDetailList()) {
                    if (StringUtils.containsIgnoreCase(item.getRelatedService(), keyword)
                            || StringUtils.containsIgnoreCase(item.getOriginalServiceName(), keyword)
                            || StringUtils.containsIgnoreCase(item.getOriginalDbName(), keyword)) {
                        return true;
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    /**
     * 获取单个数据库详情
     * <p>
     * 输出完整详情DTO，包含四个区块：<br>
     * 1) 基础信息：URL/用户/解析库名IP端口/口令查询指引 + 版本/部署路径<br>
     * 2) 实例：遍历该库下服务按URL+用户去重，逐个建立JDBC连接——连得上=状态正常，失败记录状态+异常堆栈<br>
     * 3) 关联服务：该库下挂载的所有服务及其IP端口<br>
     * 4) 用户权限：主库或各ds分库的用户、连接、部署路径与权限
     * </p>
     *
     * @param dbName 库名
     * @return DbInfoPageDetail 数据库详情
     */
    public DbInfoPageDetail getDatabaseDetail(String dbName) {
        // Every list is preset to empty so early returns and failed lookups still give the caller
        // non-null collections.
        DbInfoPageDetail detail = new DbInfoPageDetail();
        DbInfoPageBasicInfo basicInfo = new DbInfoPageBasicInfo();
        detail.setBasicInfo(basicInfo);
        // 默认空集合（配置缺失等兜底也返回健壮结构，前端不判空）
        detail.setInstances(new ArrayList<>());
        detail.setRelatedServices(new ArrayList<>());
        detail.setUserPermissions(new ArrayList<>());

        // A blank name returns the empty structure without any lookups.
        if (Util.isBlank(dbName)) {
            return detail;
        }

        // 取该库下所有服务
        List<UpServerInfo> servers;
        try {
            // Services come from a direct lookup by name here, not from the grouping used for the
            // list rows.
            servers = usim.getServerInfoByDbName(dbName);
        } catch (Exception e) {
            // DESIGN-DEBT:服务列表异常置空，各区块走各自兜底
            logger.error("根据库名" + dbName + "获取服务列表失败", e);
            servers = new ArrayList<>();
        }

        String commondb = null;
        try {
            commondb = DBUtil.getFinalDB("eteams");
        } catch (Exception e) {
            logger.error("获取eteams公共库名失败", e);
        }

        // (a) 基础信息
        Map<String, String> dbConfig = getDbConfig(servers, dbName, commondb);
        if (dbConfig != null) {
            String url = dbConfig.get("url");
            basicInfo.setDbUrl(url);
            basicInfo.setDbUser(dbConfig.get("username"));
            basicInfo.setParsedDbName(DbInfoPageUrlParser.parseDbName(url));
            basicInfo.setParsedIpPort(DbInfoPageUrlParser.parseIpPort(url));
            String dataId = dbConfig.get("dataId");
            if (Util.isNotBlank(dataId)) {
                boolean isCommonDb = Util.isNotBlank(commondb) && commondb.equals(dbName);
                basicInfo.setDbPassGuide(buildPassGuide(dataId, servers, isCommonDb));
            }
            // (b) 版本/部署路径：整库只查一次，查不到保底显示“-”
            fillVersionAndDeployPath(basicInfo, dbConfig);
        } else {
            basicInfo.setParsedDbName("URL格式特殊，无法解析库名，请查看详情");
            basicInfo.setParsedIpPort("URL格式特殊，无法解析IP端口，请查看详情");
            // No config means no connection to query, so version and path are filled directly.
            basicInfo.setDbVersion("-");
            basicInfo.setDbDeployPath("-");
        }

        // (c) 实例（逐实例去重后测活）
        detail.setInstances(buildInstances(servers, dbName, commondb));

        // (d) 关联服务（该库下挂载的服务及IP端口）
        detail.setRelatedServices(buildRelatedServices(servers));

        // (e) 用户权限（主库/各ds分库）
        detail.setUserPermissions(buildUserPermissions(servers, dbConfig));

        return detail;
    }

    /**
     * 数据库信息页tab展示开关：读取 UpSettingEnum.CLOSE_DBINFO_PAGE_TAB，值为"1"时隐藏；读取失败默认显示
     *
     * @return boolean true显示数据库信息页tab；false隐藏
     */
    public boolean isShowDbInfoTab() {
        try {
            // 通过反射读取设置枚举，避免对该类的编译期依赖
            Class<?> clazz = Class.forName("weaver.monitor.upgrade.entity.UpSettingEnum");
            Object enumConst = Enum.valueOf((Class) clazz, "CLOSE_DBINFO_PAGE_TAB");
            Method m = clazz.getMethod("getPropVal", String.class);
            // The call passes "1", and only a returned value of exactly "1" hides the tab; null or
            // any other value shows it.
            String val = (String) m.invoke(enumConst, "1");
            return !"1".equals(val);
        } catch (Throwable e) {
            logger.error("读取数据库信息页tab开关失败，默认显示", e);
            return true;
        }
    }

    // ============================================================================
    // 详情-基础信息：版本 / 部署路径
    // ============================================================================

    /**
     * 填充基础信息的版本与部署路径
     * <p>
     * 版本：取连接元数据中的数据库产品名与版本<br>
     * 部署路径：按所连库方言查询（MYSQL/ORACLE/PG/SQLSERVER）<br>
     * 查不到保底显示“-”
     * </p>
     *
     * @param basicInfo 基础信息容器（版本/部署路径原地填充）
     * @param dbConfig 生效的数据库配置
     */
    private void fillVersionAndDeployPath(DbInfoPageBasicInfo basicInfo, Map<String, String> dbConfig) {
        // 默认保底：查不到版本/路径显示“-”
        basicInfo.setDbVersion("-");
        basicInfo.setDbDeployPath("-");

        // 数据库类型
        String dbtype = Util.null2String(dbConfig.get("dbtype")).toLowerCase();

        Connection conn = null;
        try {
            // Throws on driver failure or timeout; the outer catch then keeps both defaults.
            conn = connectWithTimeout(dbConfig);
            if (conn == null) {
                return;
            }

            // 版本：取连接元数据中的产品名与版本
            try {
                // Made of product name plus version, e.g. "MySQL 8.0.x". A failure here is caught
                // separately so the deploy path is still attempted.
                String version = conn.getMetaData().getDatabaseProductName()
                        + " " + conn.getMetaData().getDatabaseProductVersion();
                if (Util.isNotBlank(version)) {
                    basicInfo.setDbVersion(version);
                }
            } catch (Exception e) {
                logger.error("获取数据库版本失败", e);
            }

            // 部署路径：按方言取安装/数据目录（查不到保底“-”）
            final String family = resolveDbFamily(dbtype);
            // Queried on the same connection that was opened for the version.
            basicInfo.setDbDeployPath(resolveDeployPath(family, conn));
        } catch (Exception e) {
            logger.error("查询数据库版本/部署路径失败", e);
            return;
        } finally {
            // Runs on every path, including the early return on a null connection, where
            // closeQuietly ignores the null.
            closeQuietly(conn);
        }
    }

    /**
     * 执行单值查询SQL，返回第一列字符串；查询异常或无结果返回 null（由调用方兜底）
     *
     * @param conn 连接
     * @param sql 查询语句
     * @return 查询结果；异常或无结果为 null
     */
    private String querySingleValue(Connection conn, String sql) {
        // Reads only the first column of the first row and ignores any further rows.
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        } catch (Exception e) {
            logger.error("执行SQL失败：" + sql, e);
            return null;
        } finally {
            // The result set is closed before its statement; the connection belongs to the caller
            // and stays open.
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    // ============================================================================
    // 详情-实例：逐实例去重测活，保留状态+异常堆栈
    // ============================================================================

    /**
     * 构建实例列表（逐实例去重后测活）
     * <p>
     * 多个服务可能指向相同URL+用户(同实例)，按URL+用户去重，
     * 逐个建立JDBC连接——连得上=状态正常，失败记录“连接失败”+完整异常堆栈
     * </p>
     *
     * @param servers 该库下的服务列表（取其serverId定位配置）
     * @param dbName 库名（用于判断是否为公共库）
     * @param commondb 公共库名（可能为null）
     * @return List<DbInfoPageInstance>
     */
    private List<DbInfoPageInstance> buildInstances(List<UpServerInfo> servers, String dbName, String commondb) {
        List<DbInfoPageInstance> instances = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // 按URL+用户去重逐个测活
        for (UpServerInfo usi : servers) {
            // Services without a serverId cannot be resolved to a config and produce no instance.
            if (Util.isBlank(usi.getServerId())) {
                continue;
            }
            Map<String, String> dbConfig;
            try {
                dbConfig = dbUtils.getNacosDbConfig(dbUtils.constMap("serverId", usi.getServerId()));
            } catch (Exception e) {
                logger.error("获取服务" + usi.getServerName() + "数据库配置失败", e);
                continue;
            }
            if (dbConfig == null) {
                continue;
            }
            String url = dbConfig.get("url");
            String user = dbConfig.get("username");
            // Instances are de-duplicated by URL plus user. With three services where two share a
            // URL and user, two instances are tested. A null URL or user becomes "null" in the
            // key.
            String key = url + "|" + user;
            if (seen.contains(key)) {
                continue;
            }
            seen.add(key);
            instances.add(buildOneInstance(dbConfig));
        }

        // 公共库无有效服务时，单独测其自身实例
        if (instances.isEmpty() && Util.isNotBlank(commondb) && commondb.equals(dbName)) {
            try {
                // Same fallback lookup key as getDbConfig.
                Map<String, String> commonConfig = dbUtils.getNacosDbConfig(dbUtils.constMap("assignDatabase", "commondb"));
                if (commonConfig != null) {
                    instances.add(buildOneInstance(commonConfig));
                }
            } catch (Exception e) {
                logger.error("获取公共库commondb实例状态失败", e);
            }
        }
        return instances;
    }

    /**
     * 构建单个实例条目：建立JDBC连接验证状态
     * <p>
     * 尝试建立连接，连得上记“正常”并按方言采集运行时长，失败记“连接失败”+全量异常堆栈。
     * </p>
     *
     * @param dbConfig 数据库连接配置（含 url/username/dbtype 等）
     * @return DbInfoPageInstance 实例条目
     */
    private DbInfoPageInstance buildOneInstance(Map<String, String> dbConfig) {
        String url = dbConfig.get("url");
        String user = dbConfig.get("username");

        DbInfoPageInstance instance = new DbInfoPageInstance();
        // Host and port come from the URL text alone, so they are filled even when the connection
        // fails.
        instance.setIpPort(DbInfoPageUrlParser.parseIpPort(url));
        instance.setUserName(user);
        // Stays "-" unless a live connection returns an uptime.
        instance.setRunTime("-");

        // 建立JDBC连接，有超时限制，防止IP不可达等异常导致长时间卡顿
        Connection conn = null;
        try {
            // Bounded by CONNECT_TIMEOUT_SECONDS; a timeout arrives here as an exception and is
            // shown as a connection failure with its stack.
            conn = connectWithTimeout(dbConfig);
            if (conn != null) {
                instance.setStatus("正常");
                // 实例运行时长：按方言取运行秒数，格式化为“N天N小时N分钟”
                final String dbtype = Util.null2String(dbConfig.get("dbtype")).toLowerCase();
                final String family = resolveDbFamily(dbtype);
                // Runs on the same live connection, so an unsupported dialect or a missing
                // privilege only leaves the runtime at "-".
                String uptimeSec = resolveUptimeSeconds(family, conn);
                if (Util.isNotBlank(uptimeSec)) {
                    instance.setRunTime(formatUptime(uptimeSec));
                }
            } else {
                // A null connection is reported with a fixed message, because no exception exists
                // to supply a stack.
                instance.setStatus("连接失败");
                instance.setErrorStack("获取数据库连接失败，连接对象为空（可能为用户名/密码错误或网络不通）。");
            }
        } catch (Exception e) {
            // 连接失败：记录完整异常堆栈
            logger.error("测试数据库连接失败，url=" + url, e);
            instance.setStatus("连接失败");
            // The full stack text goes to the page, not just the message, so the driver's own
            // cause chain is visible.
            instance.setErrorStack(buildErrorStack(e));
            return instance;
        } finally {
            closeQuietly(conn);
        }
        return instance;
    }

    /**
     * 将异常堆栈转为字符串（用于实例连接失败时的错误详情展示）
     *
     * @param e 异常
     * @return 堆栈文本（转储失败返回异常message兜底）
     */
    private String buildErrorStack(Throwable e) {
        // A null throwable gives empty text instead of a NullPointerException.
        if (e == null) {
            return "";
        }
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        } catch (Exception ex) {
            // Falls back to the message, and to toString() when the message is null.
            return Util.null2String(e.getMessage(), e.toString());
        }
    }

    /**
     * 按库方言探测实例运行时长（秒），探测不到返回null（前端显示“-”）
     * <p>
     * MYSQL：performance_schema.global_status 的 Uptime<br>
     * ORACLE：v$instance 的 startup_time 到现在<br>
     * PG：pg_postmaster_start_time() 到现在<br>
     * SQLSERVER：sys.dm_os_sys_info 的 sqlserver_start_time 到现在<br>
     * 其它方言：暂不支持
     * </p>
     *
     * @param family 方言族
     * @param conn 已建立的连接
     * @return String 运行秒数（字符串）；取不到返回null
     */
    private String resolveUptimeSeconds(String family, Connection conn) {
        String sql;
        // Every branch yields elapsed seconds. MySQL reports Uptime directly; Oracle multiplies a
        // day-based date difference by 86400; PG extracts epoch seconds from an interval; SQL
        // Server uses datediff in seconds.
        if ("MYSQL".equals(family)) {
            sql = "select variable_value from performance_schema.global_status where variable_name='Uptime'";
        } else if ("ORACLE".equals(family)) {
            sql = "select floor((sysdate - startup_time) * 86400) from v$instance";
        } else if ("PG".equals(family)) {
            sql = "select floor(extract(epoch from (now() - pg_postmaster_start_time())))";
        } else if ("SQLSERVER".equals(family)) {
            sql = "select datediff(second, sqlserver_start_time, getdate()) from sys.dm_os_sys_info";
        } else {
            // DESIGN-DEBT:暂不支持该方言，运行时长交由前端兜底显示，已记日志
            logger.warn("库类型方言族[" + family + "]暂不支持运行时长采集");
            // Unknown or empty families skip the query entirely.
            return null;
        }
        // A query error and an empty result both arrive as null and are both handled below.
        String value = querySingleValue(conn, sql);
        if (Util.isBlank(value)) {
            // DESIGN-DEBT:方言连接可通但未取到时长（如权限不足），交由前端兜底显示，已留SQL上下文
            logger.warn("方言族[" + family + "]未取到运行时长，SQL=" + sql);
            return null;
        }
        return value;
    }

    /**
     * 将运行秒数格式化为“N天N小时N分钟”
     *
     * @param secondsStr 运行秒数字符串（可带小数部分）
     * @return String 形如“N天N小时N分钟”；非法返回“-”
     */
    private String formatUptime(String secondsStr) {
        try {
            // 兼容返回的小数秒
            String s = secondsStr.trim();
            // Cuts the fraction instead of parsing a double, so "93784.5" is read as 93784 whole
            // seconds.
            int dot = s.indexOf('.');
            if (dot >= 0) {
                s = s.substring(0, dot);
            }
            // A non-numeric value throws here and is caught, giving "-".
            long seconds = Long.parseLong(s);
            // Worked example: 93784 gives 93784/86400 = 1 day, (93784 % 86400)/3600 = 7384/3600 =
            // 2 hours, and (93784 % 3600)/60 = 184/60 = 3 minutes, i.e. "1天2小时3分钟". Leftover
            // seconds are dropped.
            long days = seconds / 86400;
            long hours = (seconds % 86400) / 3600;
            long minutes = (seconds % 3600) / 60;
            return days + "天" + hours + "小时" + minutes + "分钟";
        } catch (Exception e) {
            return "-";
        }
    }

    // ============================================================================
    // 详情-关联服务：该库下挂载的服务及IP端口
    // ============================================================================

    /**
     * 构建关联服务列表：取该库下挂载的所有服务，IP端口为 机器IP:服务端口（无端口时仅IP）
     *
     * @param servers 该库下的服务列表
     * @return List<DbInfoPageRelatedService>
     */
    private List<DbInfoPageRelatedService> buildRelatedServices(List<UpServerInfo> servers) {
        List<DbInfoPageRelatedService> list = new ArrayList<>();
        // Lists every service, including those without a serverId, which buildInstances skips; the
        // two lists can therefore differ in length.
        for (UpServerInfo usi : servers) {
            DbInfoPageRelatedService rs = new DbInfoPageRelatedService();
            rs.setServiceName(usi.getServerName());
            // Without machine info the IP is empty, so a port alone gives ":8080" and no port
            // gives "".
            String ip = usi.getMachineInfo() != null ? usi.getMachineInfo().getIp() : "";
            String port = usi.getServerPort();
            rs.setIpPort(Util.isNotBlank(port) ? ip + ":" + port : ip);
            list.add(rs);
        }
        return list;
    }

    // ============================================================================
    // 详情-用户权限：未分库仅主库一行；分库时各ds分库各一行
    // ============================================================================

    /**
     * 构建用户权限列表
     * <p>
     * 主库=dbConfig数据源；分库=按 weaver.datasource.ds{i}.* 枚举（取不到url即停）。<br>
     * 每库连接后按方言查询部署路径与权限，查不到显示“-”
     * </p>
     *
     * @param servers 该库下的服务列表（取serverId读取分库配置）
     * @param dbConfig 主库数据库配置
     * @return List<DbInfoPageUserPermission>
     */
    private List<DbInfoPageUserPermission> buildUserPermissions(List<UpServerInfo> servers, Map<String, String> dbConfig) {
        List<DbInfoPageUserPermission> list = new ArrayList<>();
        // Without a main config neither the main row nor the shard rows can be built, so nothing
        // is listed.
        if (dbConfig == null) {
            return list;
        }

        // Only the first service with a serverId decides sharding here, whereas the list row
        // checks every service; the two views can disagree when services differ.
        UpServerInfo firstServer = servers.stream().filter(s -> Util.isNotBlank(s.getServerId())).findFirst().orElse(null);
        boolean sharded = false;
        if (firstServer != null) {
            try {
                int shardingType = weaverShardingUpdateManager.getShardingInfo(firstServer.getServerName());
                sharded = shardingType == 1 || shardingType == 3;
            } catch (Exception e) {
                // DESIGN-DEBT:分库判定失败按未分库处理，只出主库权限行
                logger.error("获取服务" + firstServer.getServerName() + "分库状态失败", e);
            }
        }

        // 分库时：枚举 ds{i}（取不到url即停）逐个识别；未分库：仅主库
        if (sharded && firstServer != null) {
            String serverId = firstServer.getServerId();
            // No fixed upper bound: enumeration continues until a ds{i}.url is blank or its lookup
            // throws. With ds0 and ds1 configured and ds2 missing, the rows are 主库 and 从库1.
            for (int index = 0; ; index++) {
                // 分库配置前缀 weaver.datasource.ds{i}.
                String dsPrefix = "weaver.datasource.ds" + index + ".";
                String dsUrl;
                try {
                    // An exception here is treated like a missing URL and ends the enumeration.
                    dsUrl = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId, dsPrefix + "url");
                } catch (Exception e) {
                    dsUrl = null;
                }
                if (Util.isBlank(dsUrl)) {
                    break;
                }
                // Built fresh per shard from single config reads; nothing is copied from the main
                // config except driver fallback and dbtype.
                Map<String, String> dsConfig = new HashMap<>();
                dsConfig.put("url", dsUrl);
                try {
                    dsConfig.put("username", UpDBUtils.getSingleConfigByServerId_Upgrade(serverId, dsPrefix + "username"));
                    // If one of these reads throws, the keys after it are not set, and the
                    // connection attempt then runs with what was gathered.
                    dsConfig.put("password", UpDBUtils.getSingleConfigByServerId_Upgrade(serverId, dsPrefix + "password"));
                    String driver = UpDBUtils.getSingleConfigByServerId_Upgrade(serverId, dsPrefix + "driver-class-name");
                    if (Util.isBlank(driver)) {
                        // A shard without its own driver setting uses the main data source's
                        // driver.
                        driver = dbConfig.get("driver");
                    }
                    // p6spy 代理驱动替换为 MySQL 驱动
                    if (Util.isNotBlank(driver)) {
                        // A p6spy wrapper driver is swapped for the MySQL Connector/J class; the
                        // URL itself is not rewritten here.
                        driver = driver.toLowerCase().contains("p6spy")
                                ? "com.mysql.cj.jdbc.Driver" : driver;
                    }
                    dsConfig.put("driver", driver);
                } catch (Exception e) {
                    // DESIGN-DEBT:分库配置读取失败该分库无法识别，已记日志
                    logger.error("获取分库ds" + index + "配置失败", e);
                }
                // Shard entries carry no dbtype of their own, so the main config's type chooses
                // the SQL dialect for every shard.
                dsConfig.put("dbtype", dbConfig.get("dbtype"));
                // ds0 is labelled as the main database and ds{i} as replica i, so the labels
                // follow the config index.
                String roleType = index == 0 ? "主库" : "从库" + index;
                list.add(buildOnePermission(roleType, dsConfig));
            }
            // 兜底：分库配置缺失时至少保留主库行，避免该库无权限记录
            if (list.isEmpty()) {
                // Reached only when ds0 has no URL; the main config then stands in so the section
                // is never empty while a config exists.
                list.add(buildOnePermission("主库", dbConfig));
            }
        } else {
            list.add(buildOnePermission("主库", dbConfig));
        }
        return list;
    }

    /**
     * 构建单个数据库的用户权限记录
     * <p>
     * 连接后按方言查询部署路径与权限（读写/只读/无权限），查不到或连接失败显示“-”。
     * </p>
     *
     * @param roleType 角色（主库 / 从库i）
     * @param dbConfig 该库数据库配置
     * @return DbInfoPageUserPermission 单库用户权限记录
     */
    private DbInfoPageUserPermission buildOnePermission(String roleType, Map<String, String> dbConfig) {
        DbInfoPageUserPermission up = new DbInfoPageUserPermission();
        up.setRoleType(roleType);
        // 用户名：取dbConfig的username
        up.setUserName(Util.null2String(dbConfig.get("username"), "-"));
        // 数据库连接：本库的JDBC url
        up.setConnectUrl(Util.null2String(dbConfig.get("url"), "-"));
        // 默认保底（查不到一律“-”）
        up.setDeployPath("-");
        up.setPrivileges("-");

        final String dbtype = Util.null2String(dbConfig.get("dbtype")).toLowerCase();
        Connection conn = null;
        try {
            // A failure or timeout is caught below, leaving path and privileges at "-".
            conn = connectWithTimeout(dbConfig);
            if (conn == null) {
                return up;
            }
            // 同一连接内依次查询部署路径与权限
            final String family = resolveDbFamily(dbtype);
            up.setDeployPath(resolveDeployPath(family, conn));
            up.setPrivileges(resolvePrivileges(family, conn));
        } catch (Exception e) {
            // 失败时该库权限显示“-”，不抛出
            logger.error("构建权限记录失败：" + roleType, e);
            // The returned record keeps whatever fields were set before the failure, e.g. the
            // deploy path when only the privilege step threw.
            return up;
        } finally {
            closeQuietly(conn);
        }
        return up;
    }

    /**
     * 解析数据库方言族（通过 DBTypeEnum 取dbtype对应方言族大写）
     *
     * @param dbtype 数据库类型
     * @return String 方言族（MYSQL/ORACLE/...）；未识别为空串
     */
    private String resolveDbFamily(String dbtype) {
        if (Util.isBlank(dbtype)) {
            return "";
        }
        try {
            // The lowercased type name is looked up in DBTypeEnum, and the family is that entry's
            // dbtype() in upper case. Callers compare it against MYSQL, ORACLE, PG and SQLSERVER,
            // and any other value, including "", takes their unsupported branch.
            DBTypeEnum e = DBTypeEnum.nameOf(dbtype.trim().toLowerCase());
            if (e == null) {
                return "";
            }
            return Util.null2String(e.dbtype()).toUpperCase();
        } catch (Exception ex) {
            // A lookup error is logged and treated like an unknown type.
            logger.error("解析数据库方言族失败：" + dbtype, ex);
            return "";
        }
    }

    /**
     * 按方言取数据库部署路径（安装/数据目录），查不到返回 "-"
     * <p>
     * MYSQL：select @@basedir<br>
     * ORACLE：v$datafile 任一文件路径截到目录<br>
     * PG：show data_directory<br>
     * SQLSERVER：serverproperty('InstanceDefaultDataPath')<br>
     * 其它方言：暂不支持
     * </p>
     *
     * @param family 方言族
     * @param conn 已建立的连接
     * @return String 部署路径；取不到 "-"
     */
    private String resolveDeployPath(String family, Connection conn) {
        String value = null;
        String sql = null;
        if ("MYSQL".equals(family)) {
            sql = "select @@basedir as basePath";
            value = querySingleValue(conn, sql);
        } else if ("ORACLE".equals(family)) {
            // 取任一数据文件路径，截到目录
            sql = "select name from v$datafile where rownum=1";
            String dataFile = querySingleValue(conn, sql);
            value = extractDir(dataFile);
        } else if ("PG".equals(family)) {
            sql = "show data_directory";
            value = querySingleValue(conn, sql);
        } else if ("SQLSERVER".equals(family)) {
            sql = "select serverproperty('InstanceDefaultDataPath') as p";
            value = querySingleValue(conn, sql);
        } else {
            // DESIGN-DEBT:暂不支持该方言，返回“-”，已记日志
            logger.warn("库类型方言族[" + family + "]暂不支持部署路径采集");
            return "-";
        }
        // Blank covers both a failed query and an empty result, since querySingleValue returns
        // null for either.
        if (Util.isBlank(value)) {
            // DESIGN-DEBT:方言连接可通但未取到，返回“-”，已留SQL上下文
            logger.warn("方言族[" + family + "]未取到部署路径，SQL=" + sql);
            return "-";
        }
        return value;
    }

    /**
     * 从数据文件完整路径提取目录部分（去掉最后一段 / 或 \ 之后）
     *
     * @param fullPath 数据文件完整路径
     * @return String 目录路径；无分隔符返回原值；为空返回 null
     */
    private String extractDir(String fullPath) {
        if (Util.isBlank(fullPath)) {
            return null;
        }
        // Takes the later of '/' and '\\' so both Unix and Windows paths work. For example,
        // "/u01/data/sys01.dbf" becomes "/u01/data" and "D:\\ora\\x.dbf" becomes "D:\\ora". A
        // separator only at index 0, or no separator, returns the path unchanged.
        int idx = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        return idx > 0 ? fullPath.substring(0, idx) : fullPath;
    }

    /**
     * 按方言判定当前用户权限（读写/只读/无权限）
     * <p>
     * MySQL：show grants<br>
     * ORACLE：session_privs<br>
     * PG：information_schema.role_table_grants（当前用户）<br>
     * SQLSERVER：fn_my_permissions(null,'database')<br>
     * 判定规则：含 ALL PRIVILEGES / INSERT / UPDATE / DELETE / CREATE / DROP / ALTER 等写权限 -> 读写；<br>
     * 无写权限但有 SELECT -> 只读；都没有 -> 无权限；<br>
     * 不支持的方言、未取到或查询失败 -> “-”
     * </p>
     *
     * @param family 方言族
     * @param conn 已建立的连接
     * @return String 权限结论
     */
    private String resolvePrivileges(String family, Connection conn) {
        String grantsSql;
        if ("MYSQL".equals(family)) {
            grantsSql = "show grants";
        } else if ("ORACLE".equals(family)) {
            grantsSql = "select privilege from session_privs";
        } else if ("PG".equals(family)) {
            grantsSql = "select privilege_type from information_schema.role_table_grants where grantee = current_user";
        } else if ("SQLSERVER".equals(family)) {
            grantsSql = "select permission_name from fn_my_permissions(null,'database')";
        } else {
            // DESIGN-DEBT:暂不支持该方言，返回“-”，已记日志
            logger.warn("库类型方言族[" + family + "]暂不支持权限采集");
            return "-";
        }
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(grantsSql);
            // 授权结果为多行，逐行拼接首列后再分析，不能只读首行
            StringBuilder allGrants = new StringBuilder();
            // All rows are upper-cased and joined with spaces, so the checks below are plain
            // substring matches across all grants at once.
            while (rs.next()) {
                String v = rs.getString(1);
                if (v != null) {
                    allGrants.append(v.toUpperCase()).append(" ");
                }
            }
            String grants = allGrants.toString();
            if (Util.isBlank(grants)) {
                // DESIGN-DEBT:方言连接可通但未取到，返回“-”，已留SQL上下文
                logger.warn("方言族[" + family + "]未取到权限，SQL=" + grantsSql);
                return "-";
            }
            // 已有写权限 -> 读写
            String[] writePrivs = {"ALL PRIVILEGES", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP", "ALTER", "CREATE ANY", "ALTER ANY", "DROP ANY"};
            // 登录权限 CREATE SESSION 不属于写权限，判定写权限前先排除
            String writeGrants = grants.replace("CREATE SESSION", "");
            // Write entries are checked before SELECT, so a user holding both is reported as 读写.
            for (String wp : writePrivs) {
                if (writeGrants.contains(wp)) {
                    return "读写";
                }
            }
            // 无写权限但有SELECT -> 只读
            if (grants.contains("SELECT")) {
                // Example: a MySQL grant limited to "GRANT SELECT ON db.* ..." matches no write
                // entry and gives 只读, while "GRANT USAGE ON *.* ..." alone gives 无权限.
                return "只读";
            }
            // 既无写权限也无SELECT -> 无权限
            return "无权限";
        } catch (Exception e) {
            logger.error("解析数据库权限失败，SQL=" + grantsSql, e);
            return "-";
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    /**
     * 导出专用：复用列表组装逻辑（含搜索）后展开为“明细一行”的扁平结构
     * <p>
     * 一条“数据库”记录拆成多行：detailList 中的每个明细项各出一行，库名列重复。
     * detailList 为空时仍保留一行（后三列为空），不丢失库本身。
     * </p>
     *
     * @param searchInput 与列表一致的搜索输入
     * @return List<DbInfoPageExportDTO> 扁平导出数据
     */
    public List<DbInfoPageExportDTO> getDatabaseExportList(String searchInput) {
        // Reuses the list logic together with its filter, so the export holds exactly the rows the
        // page shows for the same input.
        List<DbInfoPageInfo> infoList = getDatabaseInfoList(searchInput);
        List<DbInfoPageExportDTO> exportList = new ArrayList<>();
        for (DbInfoPageInfo info : infoList) {
            List<DbInfoPageDetailItem> detailList = info.getDetailList();
            // A database with no detail items, such as a common database no service uses, still
            // exports one row with the three service columns empty.
            if (Util.isEmpty(detailList)) {
                exportList.add(new DbInfoPageExportDTO(info.getDbName(), "", "", ""));
                continue;
            }
            for (DbInfoPageDetailItem item : detailList) {
                exportList.add(new DbInfoPageExportDTO(
                        info.getDbName(),
                        item.getRelatedService(),
                        item.getOriginalServiceName(),
                        item.getOriginalDbName()
                ));
            }
        }
        return exportList;
    }

    // ============================================================================
    // 连接 / 关闭 工具（复用 UpDBHelper.getConnection，用完必关）
    // ============================================================================

    /**
     * 带超时的建立JDBC连接
     * <p>
     * DriverManager.getConnection 在某些环境/版本下不响应 DriverManager.setLoginTimeout，
     * 导致连接不可达时无限等待。这里在独立线程中建立连接（复用 UpDBHelper.getConnection），
     * 主线程 Future.get(超时) 抢断：超时即抛异常。
     * </p>
     *
     * @param dbConfig 数据库连接配置（含 url/username/password/driver）
     * @return Connection 连接对象
     * @throws Exception 连接失败或超时均抛出（调用方置“连接失败”+记录堆栈）
     */
    private Connection connectWithTimeout(Map<String, String> dbConfig) throws Exception {
        // Works on a copy, so the URL rewrite never reaches the caller's config map.
        final Map<String, String> cfg = new HashMap<>(dbConfig);
        // MySQL：url上拼超时参数，让驱动自身网络也快速失败
        cfg.put("url", appendTimeoutToUrl(cfg.get("url")));
        // 兜底：部分驱动认 DriverManager 层超时
        try {
            // DriverManager's login timeout is a single setting for the whole JVM, so this also
            // applies to other connections made through DriverManager.
            DriverManager.setLoginTimeout(CONNECT_TIMEOUT_SECONDS);
        } catch (Exception ignore) {
        }
        // The worker and the timeout handler lock the same object. A worker that connects after
        // the timeout sees the flag and closes its own connection; one that connected just before
        // it records the connection so the handler can close it. Either way a late connection is
        // closed.
        final AtomicBoolean abandoned = new AtomicBoolean(false);
        final AtomicReference<Connection> opened = new AtomicReference<>();
        Future<Connection> future =
                CONNECT_EXECUTOR.submit(() -> {
                    Connection c = UpDBHelper.getConnection(cfg);
                    synchronized (abandoned) {
                        if (abandoned.get()) {
                            closeQuietly(c);
                            return null;
                        }
                        opened.set(c);
                    }
                    return c;
                });
        try {
            // Returns the connection, or null when UpDBHelper.getConnection returned null.
            return future.get(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // 超时：关闭已建立的连接并取消底层连接尝试（中断），抛连接超时异常
            synchronized (abandoned) {
                abandoned.set(true);
                closeQuietly(opened.get());
            }
            // cancel(true) only interrupts the worker, and a driver blocked in I/O may ignore the
            // interrupt, which is why the abandoned flag also handles a late success.
            future.cancel(true);
            throw new Exception("连接数据库超时（超过" + CONNECT_TIMEOUT_SECONDS + "秒），可能网络不通或IP不可达");
        } catch (ExecutionException e) {
            // Unwraps the task's own exception, so callers and buildErrorStack see the driver's
            // exception rather than an ExecutionException; a non-Exception throwable such as an
            // Error is wrapped.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new Exception(cause);
        }
    }

    /**
     * 给MySQL连接URL追加connectTimeout/socketTimeout（毫秒），其它类型原样返回
     *
     * @param url 原始JDBC URL
     * @return String 追加超时参数后的URL
     */
    private String appendTimeoutToUrl(String url) {
        if (Util.isBlank(url)) {
            return url;
        }
        String lower = url.toLowerCase();
        if (!(lower.startsWith("jdbc:mysql") || lower.contains(":mysql:"))) {
            return url;
        }
        // 秒->毫秒，附加到URL（若已带参数用&，否则用?）
        long ms = CONNECT_TIMEOUT_SECONDS * 1000L;
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        // Checked in lower case, so a timeout parameter the URL already sets, in any letter case,
        // is kept as is and not added twice.
        if (!lower.contains("connecttimeout")) {
            sb.append(sep).append("connectTimeout=").append(ms);
            // After the first parameter is added, the second must use '&' even if the URL had no
            // '?'.
            sep = '&';
        }
        if (!lower.contains("sockettimeout")) {
            sb.append(sep).append("socketTimeout=").append(ms);
        }
        return sb.toString();
    }

    /**
     * 静默关闭 ResultSet / Statement / Connection（抑制close异常，不影响主流程）
     *
     * @param closeable 可关闭资源（可为null）
     */
    private void closeQuietly(AutoCloseable closeable) {
        // Accepts null and swallows close errors, so it can run in finally blocks without hiding
        // the original exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }
}
