package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Plain JDBC on a connection the caller holds.
 */
public class JdbcUtil {

    /**
     * The rows of the query; the statement closes with the connection.
     */
    public static ResultSet excuteQuery(Connection conn, String sql) throws SQLException {
        return conn.createStatement().executeQuery(sql);
    }
}
