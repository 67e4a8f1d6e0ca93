package weaver.monitor.rule.common.upgrade.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;

/**
 * JDBC connections to the application's databases. The drivers are those rule-base ships
 * (InitDbDriverJar registers them); a named driver class is loaded first.
 */
public class UpDBHelper {
    private static final Logger logger = Logger.getLogger(UpDBHelper.class);

    /**
     * A connection with the config's url, username, password and driver.
     */
    public static Connection getConnection(Map<String, String> config) throws Exception {
        return getConnection(new String[]{config.get("driver")}, config.get("url"), config.get("username"), config.get("password"));
    }

    /**
     * Loads each named driver class (a missing one is only logged), then connects; the driver's
     * error is thrown when the database refuses or no driver takes the url.
     */
    public static Connection getConnection(String[] driverClasses, String url, String username, String password) throws Exception {
        for (String driverClass : driverClasses) {
            if (StringUtils.isBlank(driverClass)) {
                continue;
            }
            try {
                Class.forName(driverClass.trim());
            } catch (ClassNotFoundException e) {
                logger.error("数据库驱动类不存在: {}", driverClass);
            }
        }
        return DriverManager.getConnection(url, username, password);
    }
}
