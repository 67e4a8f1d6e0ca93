package weaver.monitor.rule.common.upgrade.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * SQL on the application's databases for the upgrade: a service's own database (the data source of
 * its Nacos config) or the common database (commondb.spring.datasource.* of weaver.properties).
 * A query keeps its rows, read with next() and getString/getInt by column name.
 */
public class UpDBUtils {
    private static final Logger logger = Logger.getLogger(UpDBUtils.class);
    private static final String COMMON_DATA_ID = "weaver.properties";
    private static final String COMMON_PREFIX = "commondb.spring.datasource.";

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int cursor = -1;

    public static Map<String, String> constMap(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * The data source (url, username, password, driver, dbtype, dataId) of the common database
     * when param holds assignDatabase=commondb, else of the service param's serverId names: the
     * first of spring.datasource.*, weaver.datasource.master.*, weaver.datasource.ds0.* that has a
     * url. A service config without one (or one that cannot be read) throws IllegalStateException.
     */
    public static Map<String, String> getNacosDbConfig(Map<String, String> param) {
        if ("commondb".equals(param.get("assignDatabase"))) {
            return readDataSource(COMMON_DATA_ID, COMMON_PREFIX);
        }
        String dataId = dataIdOf(param.get("serverId"));
        for (String prefix : DBUtil.PREFIXES) {
            if (StringUtils.isNotBlank(NacosUtil.getSingleConfigByDataId(dataId, prefix + "url"))) {
                return readDataSource(dataId, prefix);
            }
        }
        throw new IllegalStateException("配置中没有数据源, dataId: " + dataId);
    }

    /**
     * The service's data source as getNacosDbConfig reads it; empty when its config has none.
     */
    public static Map<String, String> getNacosDbConfigOrEmpty(String serverId) {
        try {
            return getNacosDbConfig(constMap("serverId", serverId));
        } catch (IllegalStateException | IllegalArgumentException e) {
            return new HashMap<>();
        }
    }

    /**
     * A key of the config of the service (its data id as the upgrade knows it).
     */
    public static String getSingleConfigByServerId_Upgrade(String serverId, String key) {
        return NacosUtil.getSingleConfigByDataId(dataIdOf(serverId), key);
    }

    public static String getSingleConfigByDataId_Upgrade(String dataId, String key) {
        return NacosUtil.getSingleConfigByDataId(dataId, key);
    }

    /**
     * The type of the common database, e.g. mysql, oracle, dm, sqlserver, pg.
     */
    public static String getCommondbOrgindbtype() {
        return readDataSource(COMMON_DATA_ID, COMMON_PREFIX).get("dbtype");
    }

    /**
     * A connection to the service's database; null when it fails.
     */
    public Connection getConnection(String serverId) {
        return connect(getNacosDbConfigOrEmpty(serverId));
    }

    public Connection getCommondbConnection() {
        return connect(getNacosDbConfig(constMap("assignDatabase", "commondb")));
    }

    public boolean executeQuery(String serverId, String sql, Object... params) {
        return executeSqlNew(serverId, sql, true, params);
    }

    public boolean executeUpdate(String serverId, String sql) {
        return executeSqlNew(serverId, sql, false);
    }

    /**
     * Runs sql on the service's database and closes the connection; a query keeps its rows. A
     * single List of Object[] as params runs an update once per array (a batch). False when it
     * fails.
     */
    public boolean executeSqlNew(String serverId, String sql, boolean isQuery, Object... params) {
        return execute(getConnection(serverId), sql, isQuery, params, true);
    }

    public boolean executeCommondbSql(String sql, boolean isQuery, Object... params) {
        return execute(getCommondbConnection(), sql, isQuery, params, true);
    }

    public boolean batchExecuteCommondbSql(String sql, List<Object[]> batchArgs) {
        return execute(getCommondbConnection(), sql, false, new Object[]{batchArgs}, true);
    }

    /**
     * Like executeSqlNew on the caller's connection, which stays open.
     */
    public boolean executeButDontCloseConn(Connection conn, String sql, boolean isQuery, Object... params) {
        return execute(conn, sql, isQuery, params, false);
    }

    public boolean batchExecuteButDontCloseConn(Connection conn, String sql, List<Object[]> batchArgs) {
        return execute(conn, sql, false, new Object[]{batchArgs}, false);
    }

    /**
     * Moves to the next row of the last query; false after the last.
     */
    public boolean next() {
        if (cursor + 1 >= rows.size()) {
            return false;
        }
        cursor++;
        return true;
    }

    public String getString(String column) {
        Object value = value(column);
        return value == null ? null : value.toString();
    }

    /**
     * The column as int, 0 when null.
     */
    public int getInt(String column) {
        Object value = value(column);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /**
     * The MongoDB settings of the service's config (host, port, addrs, username, password,
     * database, usesql) with its dataId; only those set.
     */
    public Map<String, String> getMongoDbConfig(String serverId) {
        String dataId = dataIdOf(serverId);
        Map<String, String> config = new HashMap<>();
        String[][] keys = {{"host", "spring.data.mongodb.host"}, {"port", "spring.data.mongodb.port"},
                {"addrs", "weaver.im.mongodb.addrs"}, {"username", "spring.data.mongodb.username"},
                {"password", "spring.data.mongodb.password"}, {"database", "spring.data.mongodb.database"},
                {"usesql", "weaver.im.usesql"}};
        for (String[] key : keys) {
            String value = NacosUtil.getSingleConfigByDataId(dataId, key[1]);
            if (StringUtils.isNotBlank(value)) {
                config.put(key[0], value.trim());
            }
        }
        if (!config.isEmpty()) {
            config.put("dataId", dataId);
        }
        return config;
    }

    private boolean execute(Connection conn, String sql, boolean isQuery, Object[] params, boolean close) {
        rows.clear();
        cursor = -1;
        if (conn == null) {
            return false;
        }
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (!isQuery && params != null && params.length == 1 && params[0] instanceof List) {
                for (Object args : (List<?>) params[0]) {
                    bind(stmt, (Object[]) args);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                return true;
            }
            bind(stmt, params);
            if (!isQuery) {
                stmt.executeUpdate();
                return true;
            }
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("执行SQL失败: " + sql, e);
            return false;
        } finally {
            if (close) {
                try {
                    conn.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private static void bind(PreparedStatement stmt, Object[] params) throws Exception {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
    }

    private Object value(String column) {
        if (cursor < 0 || cursor >= rows.size()) {
            throw new IllegalStateException("no current row");
        }
        return rows.get(cursor).get(column.toLowerCase());
    }

    private static Connection connect(Map<String, String> config) {
        if (StringUtils.isBlank(config.get("url"))) {
            return null;
        }
        try {
            return UpDBHelper.getConnection(config);
        } catch (Exception e) {
            logger.error("获取数据库连接失败, url: " + config.get("url"), e);
            return null;
        }
    }

    /**
     * The service's config data id; serverName.properties when the service is unknown here.
     */
    private static String dataIdOf(String serverId) {
        List<UpServerInfo> servers = new UpServerInfoManager().getServerInfosByID(serverId);
        if (servers.isEmpty()) {
            throw new IllegalArgumentException("服务不存在: " + serverId);
        }
        return servers.get(0).getDataId();
    }

    private static Map<String, String> readDataSource(String dataId, String prefix) {
        Map<String, String> config = new HashMap<>();
        config.put("url", NacosUtil.getSingleConfigByDataId(dataId, prefix + "url"));
        config.put("username", NacosUtil.getSingleConfigByDataId(dataId, prefix + "username"));
        config.put("password", NacosUtil.getSingleConfigByDataId(dataId, prefix + "password"));
        config.put("driver", NacosUtil.getSingleConfigByDataId(dataId, prefix + "driver-class-name"));
        String dbtype = NacosUtil.getSingleConfigByDataId(dataId, prefix + "dbType");
        config.put("dbtype", StringUtils.isNotBlank(dbtype) ? dbtype.trim().toLowerCase() : dbtypeOf(config.get("url")));
        config.put("dataId", dataId);
        return config;
    }

    /**
     * The type a jdbc url names (jdbc:mysql: gives mysql, jdbc:postgresql: pg, jdbc:oscar: st, also
     * behind jdbc:p6spy:); "" for none.
     */
    private static String dbtypeOf(String url) {
        String[] parts = url == null ? new String[0] : url.split(":");
        int at = parts.length > 2 && "p6spy".equalsIgnoreCase(parts[1]) ? 2 : 1;
        String kind = parts.length > at ? parts[at].toLowerCase() : "";
        return "postgresql".equals(kind) ? "pg" : "oscar".equals(kind) ? "st" : kind;
    }

    /**
     * Connects to the MongoDB of a getMongoDbConfig map (addrs "h1:p1,h2:p2", else host:port; with
     * the user of database, else admin) and pings it; the driver's error is thrown when it fails.
     */
    public void testMongoConnection(Map<String, String> config) {
        String addrs = StringUtils.isNotBlank(config.get("addrs")) ? config.get("addrs")
                : config.get("host") + ":" + StringUtils.defaultIfBlank(config.get("port"), "27017");
        List<ServerAddress> hosts = new ArrayList<>();
        for (String addr : addrs.split(",")) {
            String[] hostPort = addr.trim().split(":");
            hosts.add(new ServerAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 27017));
        }
        String database = StringUtils.defaultIfBlank(config.get("database"), "admin");
        MongoClientSettings.Builder settings = MongoClientSettings.builder()
                .applyToClusterSettings(b -> b.hosts(hosts).serverSelectionTimeout(10, TimeUnit.SECONDS));
        if (StringUtils.isNotBlank(config.get("username"))) {
            settings.credential(MongoCredential.createCredential(config.get("username"), database,
                    StringUtils.defaultString(config.get("password")).toCharArray()));
        }
        try (MongoClient client = MongoClients.create(settings.build())) {
            client.getDatabase(database).runCommand(new Document("ping", 1));
        }
    }
}
