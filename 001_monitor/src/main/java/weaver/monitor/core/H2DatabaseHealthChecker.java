package weaver.monitor.core;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Checks that the monitor's H2 database answers a query.
 */
@Component
public class H2DatabaseHealthChecker {

    private static final Logger logger = Logger.getLogger(H2DatabaseHealthChecker.class);

    /**
     * Runs SELECT 1 on a connection of the data source; a failure is logged with its cause.
     *
     * @return true when the database answered
     */
    public boolean periodicDatabaseCheck() {
        try (Connection connection = SpringContextUtil.getBean(DataSource.class).getConnection();
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(10);
            statement.execute("SELECT 1");
            return true;
        } catch (Exception e) {
            logger.error("H2数据库健康检查失败: " + e.getMessage(), e);
            return false;
        }
    }
}
