package weaver.monitor.rule.common.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Connects to a monitored database and reads its figures. A driver comes from this cluster's lib/
 * (MySQL, PostgreSQL) or, registered by rule-base's InitDbDriverJar, from rule-base's lib/ (Oracle,
 * SQL Server, DM, Oscar). The figures of the databases other than MySQL go into db_monitor_data,
 * one row a figure, under the dbSetting name (e.g. pg-10.0.0.5-5432).
 */
public class DbMonitorUtil {

    private static final Logger logger = Logger.getLogger(DbMonitorUtil.class);

    private static final String INSERT_SQL = "insert into db_monitor_data(db_name, db_type, metric_name, metric_value, times) values (?, ?, ?, ?, ?)";

    public static Connection connect(String driverClass, String url, String user, String paw) throws SQLException {
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            // not in this cluster: DriverManager may still hold it from rule-base
        }
        return DriverManager.getConnection(url, user, paw);
    }

    /**
     * The figures sql reads: with nameValueRows each row names a figure and holds its value (SHOW
     * GLOBAL STATUS), else the columns of its one row by their labels.
     */
    public static Map<String, String> query(String driverClass, String url, String user, String paw, String sql, boolean nameValueRows) throws SQLException {
        Map<String, String> rs = new LinkedHashMap<>();
        try (Connection connection = connect(driverClass, url, user, paw); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                if (nameValueRows) {
                    rs.put(resultSet.getString(1), resultSet.getString(2));
                } else {
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        rs.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getString(i));
                    }
                }
            }
        }
        return rs;
    }

    /**
     * Reads the one-row figures of sql from the database and stores them; a failure is logged.
     */
    public static void collect(String dbType, String driverClass, String sql, String url, String user, String paw, String dbName) {
        try {
            Map<String, String> figures = query(driverClass, url, user, paw, sql, false);
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            long now = System.currentTimeMillis();
            for (Map.Entry<String, String> figure : figures.entrySet()) {
                jdbcTemplate.update(INSERT_SQL, dbName, dbType, figure.getKey(), figure.getValue() == null ? null : Double.valueOf(figure.getValue()), now);
            }
        } catch (Exception e) {
            logger.error("数据库监控失败, " + dbName + ": " + e.getMessage());
        }
    }
}
