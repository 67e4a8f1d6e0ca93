package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.vo.output.check.CheckDbResult;

/**
 * Connections to the databases of the E10 services, with the data source of their configs. The
 * JDBC drivers are those rule-base registers (InitDbDriverJar).
 */
public class DBUtil {
    private static final Logger logger = Logger.getLogger(DBUtil.class);
    /** the data source prefixes of a service's config, in the order they are looked for */
    public static final String[] PREFIXES = {"spring.datasource.", "weaver.datasource.master.", "weaver.datasource.ds0."};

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

    /**
     * The real name of the common database, whose default name is dbName (eteams): the database
     * of commondb.spring.datasource.url in weaver.properties (for a url without one, as Oracle's,
     * its user), dbName when that url is not set.
     */
    public static String getFinalDB(String dbName) {
        Map<String, Object> config = NacosUtil.getAllConfigByDataId("weaver.properties");
        Object url = config.get("commondb.spring.datasource.url");
        if (url == null || StringUtils.isBlank(url.toString())) {
            return dbName;
        }
        String jdbcUrl = url.toString().trim();
        Matcher sqlServer = Pattern.compile("(?i)databaseName=([^;]+)").matcher(jdbcUrl);
        if (sqlServer.find()) {
            return sqlServer.group(1);
        }
        String path = StringUtils.substringAfter(StringUtils.substringAfter(jdbcUrl, "//"), "/");
        String name = StringUtils.substringBefore(StringUtils.substringBefore(path, "?"), ";");
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        Object user = config.get("commondb.spring.datasource.username");
        return user == null ? dbName : user.toString().trim();
    }

    /**
     * Checks the database of dbParams (url, username, password) for the services of machineId.
     * The machine's robot must answer, else RobotStatusException; the robot has no database action,
     * so the connection is tried from the monitor with the drivers rule-base registered.
     */
    public static CheckDbResult remoteCheckDbConnection(String machineId, Map<String, String> dbParams) throws RobotStatusException {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null || !new MonitorAgentService().checkAgentStartStatus(machine.getIp())) {
            throw new RobotStatusException("代理未响应, machineId: " + machineId);
        }
        try (Connection connection = DriverManager.getConnection(dbParams.get("url"), dbParams.get("username"), dbParams.get("password"))) {
            return new CheckDbResult(connection.isValid(10), "", null);
        } catch (Exception e) {
            return new CheckDbResult(false, String.valueOf(e.getMessage()), ExceptionUtils.getStackTrace(e));
        }
    }
}
