package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.dto.MysqlFrequencyDTO;
import weaver.monitor.rule.common.ui.dto.MysqlResultDTO;
import weaver.monitor.rule.common.ui.dto.MysqlRuntimeDTO;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.DBIptVO;
import weaver.monitor.vo.input.MysqlDataIptVO;

/**
 * The statements a MySQL database is running, read from its INFORMATION_SCHEMA.PROCESSLIST at
 * most once an hour for each database ip.
 */
public class MysqlService {
    private static final Logger logger = Logger.getLogger(MysqlService.class);
    private static final MysqlService INSTANCE = new MysqlService();
    private static final long INTERVAL = 60 * 60 * 1000L;
    static final String RUNTIME_SQL = "SELECT ID, USER, HOST, DB, TIME, STATE AS STATUS, INFO FROM INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL ORDER BY TIME DESC LIMIT 10";
    static final String FREQUENCY_SQL = "SELECT INFO, COUNT(1) as count from INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL GROUP BY INFO ORDER BY count DESC LIMIT 10";

    private final Map<String, Long> lastQueried = new ConcurrentHashMap<>();

    public static MysqlService getInstance() {
        return INSTANCE;
    }

    /**
     * The ten longest running and ten most frequent statements of the database; null when that ip
     * was queried less than an hour ago, or the database cannot be reached.
     */
    public MysqlResultDTO queryMysqlSqlResult(MysqlDataIptVO vo) {
        long now = System.currentTimeMillis();
        Long last = lastQueried.get(vo.getIp());
        if (last != null && now - last < INTERVAL) {
            return null;
        }
        String url;
        String user;
        String password;
        if (vo.getDbConfig() != null) {
            url = vo.getDbConfig().get("url");
            user = vo.getDbConfig().get("username");
            password = vo.getDbConfig().get("password");
        } else {
            Map<String, Object> setting;
            try {
                setting = SpringContextUtil.getBean(JdbcTemplate.class)
                        .queryForMap("select url, name, paw from dbSetting where sourceIP = ? and isNow != 0 limit 1", vo.getIp());
            } catch (EmptyResultDataAccessException e) {
                return null;
            }
            url = String.valueOf(setting.get("url"));
            user = String.valueOf(setting.get("name"));
            password = String.valueOf(setting.get("paw"));
        }
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            JdbcTemplate db = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
            MysqlResultDTO result = new MysqlResultDTO();
            result.setRuntimeTop(db.query(RUNTIME_SQL, new BeanPropertyRowMapper<>(MysqlRuntimeDTO.class)));
            result.setFrequencyTop(db.query(FREQUENCY_SQL, new BeanPropertyRowMapper<>(MysqlFrequencyDTO.class)));
            lastQueried.put(vo.getIp(), now);
            return result;
        } catch (Exception e) {
            logger.error("查询数据库正在执行的SQL失败, ip: " + vo.getIp(), e);
            return null;
        }
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /** The monitored databases of a type (the rows of dbSetting the database monitor rule keeps). */
    private static List<Map<String, Object>> monitors(String dbType, String search) {
        return jdbc().queryForList("select id, db_type, url, sourceIP, db_name, name, isNow from dbSetting where db_type = ? and db_name like ? order by db_name",
                dbType, "%" + (search == null ? "" : search) + "%");
    }

    public List<Map<String, Object>> getMysqlMonitor() {
        return monitors("mysql", null);
    }

    public List<Map<String, Object>> getOracleMonitor() {
        return monitors("oracle", null);
    }

    public List<Map<String, Object>> getDBMonitorList(DBIptVO dbIptVO) {
        return monitors(dbIptVO.getDbType(), dbIptVO.getSearchInput());
    }

    public int delMysqlMonitor(String id, String mysqlName) {
        return jdbc().update("delete from dbSetting where id = ? or db_name = ?", id, mysqlName);
    }

    /** The statements running on the monitored database named in the body (its dbName or id). */
    private List<Map<String, Object>> runningStatements(Map<String, Object> requestBody, String sql) {
        Map<String, Object> setting = jdbc().queryForMap("select url, name, paw from dbSetting where db_name = ? or id = ? limit 1",
                String.valueOf(requestBody.get("dbName")), String.valueOf(requestBody.get("id")));
        try (Connection connection = DriverManager.getConnection(String.valueOf(setting.get("url")), String.valueOf(setting.get("name")), String.valueOf(setting.get("paw")))) {
            return new JdbcTemplate(new SingleConnectionDataSource(connection, true)).queryForList(sql);
        } catch (Exception e) {
            throw new IllegalStateException("数据库连接失败: " + e.getMessage(), e);
        }
    }

    public List<Map<String, Object>> querySqlserverResult(Map<String, Object> requestBody) {
        return runningStatements(requestBody, "SELECT TOP 10 r.session_id, r.status, r.total_elapsed_time, t.text FROM sys.dm_exec_requests r CROSS APPLY sys.dm_exec_sql_text(r.sql_handle) t ORDER BY r.total_elapsed_time DESC");
    }

    public List<Map<String, Object>> queryPGResult(Map<String, Object> requestBody) {
        return runningStatements(requestBody, "SELECT pid, usename, datname, state, now() - query_start AS run_time, query FROM pg_stat_activity WHERE query IS NOT NULL ORDER BY query_start LIMIT 10");
    }

    public List<Map<String, Object>> queryDMResult(Map<String, Object> requestBody) {
        return runningStatements(requestBody, "SELECT TOP 10 SESS_ID, STATE, SQL_TEXT FROM V$SESSIONS WHERE SQL_TEXT IS NOT NULL");
    }

    /** The global status figures of a MySQL monitor. */
    public Map<String, Object> getMysqlData(Map<String, Object> requestBody) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map<String, Object> row : runningStatements(requestBody, "SHOW GLOBAL STATUS")) {
            data.put(String.valueOf(row.get("Variable_name")), row.get("Value"));
        }
        return data;
    }

    public List<Map<String, Object>> getOracleData(Map<String, Object> requestBody) {
        return runningStatements(requestBody, "SELECT NAME, VALUE FROM V$SYSSTAT");
    }

    /** The figures of the database the body names, by its dbType (getDbData asks it for mysql, oracle and sqlserver). */
    public Object getSqlserverData(Map<String, Object> requestBody) {
        if ("mysql".equals(requestBody.get("dbType"))) {
            return getMysqlData(requestBody);
        }
        if ("oracle".equals(requestBody.get("dbType"))) {
            return getOracleData(requestBody);
        }
        return runningStatements(requestBody, "SELECT counter_name, cntr_value FROM sys.dm_os_performance_counters");
    }

    public List<Map<String, Object>> getPGData(Map<String, Object> requestBody) {
        return runningStatements(requestBody, "SELECT * FROM pg_stat_database");
    }

    public List<Map<String, Object>> getDMData(Map<String, Object> requestBody) {
        return runningStatements(requestBody, "SELECT NAME, STAT_VAL FROM V$SYSSTAT");
    }

    public List<Map<String, Object>> getSTData(Map<String, Object> requestBody) {
        return getDMData(requestBody);
    }

    /** The E10 services whose config names a MySQL data source. */
    public List<ServerInfo> getMysqlServerList(Map<String, Object> requestBody) {
        List<ServerInfo> servers = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()) {
            String url = DatabaseServerInfoManager.getInstance().getServerDatabase(serverInfo.getId()).get("url");
            if (url != null && url.startsWith("jdbc:mysql")) {
                servers.add(serverInfo);
            }
        }
        return servers;
    }
}
