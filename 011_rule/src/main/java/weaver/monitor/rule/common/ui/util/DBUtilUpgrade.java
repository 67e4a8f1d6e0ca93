/*
 * Opens JDBC connections for the upgrade tooling: each public method first loads every given
 * driver class, then calls DriverManager with credentials stripped of carriage returns.
 * getConnection hands the open connection to the caller, who must close it.
 * getConnectionForErrorMsg only probes reachability, with short timeouts appended to the URL, and
 * always closes what it opened. Both log failures and rethrow: SQLException as is, anything else
 * wrapped in RuntimeException.
 */
package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.clearCloudUpgrade.CloudUpgradeLogger;

/**
 * 数据库连接工具类
 */
public class DBUtilUpgrade {
    private DBUtilUpgrade(){}
    private static final Logger logger = Logger.getLogger(DBUtilUpgrade.class);

    public static Connection getConnection(String[] driverClasses, String url, String user, String password) throws SQLException {
        Connection conn = null;
        try {
            //初始化driverClassName
            initDrivers(driverClasses);
            // Every \r is removed from url, user and password; a null argument raises
            // NullPointerException, which the second catch wraps in RuntimeException.
            conn = DriverManager.getConnection(url.replaceAll("\r", ""), user.replaceAll("\r", ""), password.replaceAll("\r", ""));
            return conn;
        } catch (SQLException e) {
            System.out.println("连接app数据库失败");
            CloudUpgradeLogger.info("连接数据库失败:" + e.toString());
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            CloudUpgradeLogger.info("连接数据库失败Class.froName:" + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String getConnectionForErrorMsg(String[] driverClasses, String url, String user, String password) throws SQLException {
        Connection conn = null;
        try {
            //初始化driverClassName
            initDrivers(driverClasses);
            // The driver-specific timeout suffix makes an unreachable host fail within about six
            // seconds.
            conn = DriverManager.getConnection(appendConnectTimeout(driverClasses, url),user.replaceAll("\r", ""),password.replaceAll("\r", ""));
            if (null != conn) {
                return "success";
            } else {
                return "使用" + user + "连接数据库" + url + "失败";
            }
        } catch (SQLException e) {
            System.out.println("连接app数据库失败");
            CloudUpgradeLogger.info("连接数据库失败:" + e.toString());
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            CloudUpgradeLogger.info("连接数据库失败Class.froName:" + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closing in finally keeps the probe from holding a connection; a failing close throws
            // SQLException even after success was chosen.
            if (null != conn) {
                conn.close();
            }
        }
    }

    /**
     * Loads each class so its driver can register with DriverManager; each failure, including
     * a null entry, is printed and the loop moves on to the next class; a null array is printed
     * too, so a missing driver shows up later as a SQLException from getConnection.
     */
    private static void initDrivers(String[] driverClasses) {
        try {
            for (String driverClassName : driverClasses) {
                try {
                    Class.forName(driverClassName.replaceAll("\r", ""));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static String appendConnectTimeout(String[] driverClasses, String url) {
        if (null == url || url.length() < 1) {
            return url;
        }
        url = url.replaceAll("\r", "");
        String driverClassName = null != driverClasses && driverClasses.length > 0 ? driverClasses[0] : "";
        String lowerDriver = driverClassName.toLowerCase();
        String params;
        String separator;
        if (lowerDriver.contains("mysql")) {
            params = "connectTimeout=6000&socketTimeout=6000";
            separator = url.contains("?") ? "&" : "?";
        } else if (lowerDriver.contains("oracle")) {
            params = "oracle.net.CONNECT_TIMEOUT=6000";
            separator = url.contains("?") ? "&" : "?";
        } else if (lowerDriver.contains("sqlserver")) {
            params = "loginTimeout=6";
            separator = ";";
        } else {
            params = "connectTimeout=6000";
            separator = url.contains("?") ? "&" : "?";
        }
        return url + separator + params;
    }
}
