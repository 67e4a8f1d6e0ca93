package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;

/**
 * Connections to the databases of the E10 services, with the data source of their configs. The
 * JDBC drivers are those rule-base registers (InitDbDriverJar).
 */
public class DBUtil {
    private static final Logger logger = Logger.getLogger(DBUtil.class);
    private static final String[] PREFIXES = {"spring.datasource.", "weaver.datasource.master.", "weaver.datasource.ds0."};

    /**
     * A connection to the data source of the config dataId (spring.datasource.*, else
     * weaver.datasource.master.*, else weaver.datasource.ds0.*); null when it has none or the
     * database refuses it.
     */
    public static Connection getConnByDataId(String dataId) {
        Map<String, Object> config = NacosUtil.getAllConfigByDataId(dataId);
        for (String prefix : PREFIXES) {
            Object url = config.get(prefix + "url");
            if (url == null || StringUtils.isBlank(url.toString())) {
                continue;
            }
            try {
                return DriverManager.getConnection(url.toString().trim(), (String) config.get(prefix + "username"), (String) config.get(prefix + "password"));
            } catch (Exception e) {
                logger.error("获取数据库连接失败, dataId: " + dataId + ", url: " + url, e);
                return null;
            }
        }
        logger.error("配置中没有数据源, dataId: {}", dataId);
        return null;
    }
}
