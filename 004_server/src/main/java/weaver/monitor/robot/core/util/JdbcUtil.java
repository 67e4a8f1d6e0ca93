package weaver.monitor.robot.core.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plain JDBC access to the databases that services on this machine keep.
 */
public class JdbcUtil {

    private static final Logger logger = LogManager.getLogger(JdbcUtil.class.getName());

    /**
     * Drivers by database type: 0 is the embedded Derby store that nacos keeps by default.
     */
    private static final String[] DRIVERS = {"org.apache.derby.jdbc.EmbeddedDriver", "com.mysql.jdbc.Driver"};

    /**
     * Opens a connection without user or password; null when it cannot be opened.
     */
    public static Connection getConnectionByUrl(int dbType, String url) {
        try {
            if (dbType >= 0 && dbType < DRIVERS.length) {
                try {
                    Class.forName(DRIVERS[dbType]);
                } catch (ClassNotFoundException e) {
                    logger.warn("jdbc driver {} not found, using DriverManager", DRIVERS[dbType]);
                }
            }
            return DriverManager.getConnection(url);
        } catch (Exception e) {
            logger.error("get connection error, url : {}", url, e);
            return null;
        }
    }

    /**
     * The statement stays open with its result set and closes with the connection.
     */
    public static ResultSet excuteQuery(Connection connection, String sql) {
        try {
            return connection.createStatement().executeQuery(sql);
        } catch (Exception e) {
            logger.error("execute query error, sql : {}", sql, e);
            return null;
        }
    }
}
