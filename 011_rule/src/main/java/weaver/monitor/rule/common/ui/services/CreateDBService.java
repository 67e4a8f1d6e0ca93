package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;

/**
 * 资源中心的建库：在给定的数据库服务（MySQL/MariaDB 或 PostgreSQL）上用给定账号建一个库
 */
public class CreateDBService {
    private static final Logger logger = Logger.getLogger(CreateDBService.class);

    public Map<String, Object> rcCreateDB(Map<String, Object> requestBody) {
        String dbType = StringUtils.defaultIfBlank((String) requestBody.get("dbType"), "mysql").toLowerCase();
        String ip = (String) requestBody.get("ip");
        String port = value(requestBody.get("port"));
        String username = (String) requestBody.get("username");
        String password = (String) requestBody.get("password");
        String dbName = (String) requestBody.get("dbName");
        if (StringUtils.isAnyBlank(ip, port, username, dbName)) {
            return result(false, "请填写数据库地址、端口、账号和库名");
        }
        if (!dbName.matches("[A-Za-z0-9_]+")) {
            return result(false, "库名只能含字母、数字和下划线: " + dbName);
        }
        if (!ip.matches("[A-Za-z0-9._\\-]+|\\[[0-9A-Fa-f:.]+\\]") || !port.matches("\\d{1,5}")) {
            return result(false, "数据库地址或端口格式不正确");
        }
        boolean postgres = dbType.contains("postgre");
        String url = postgres ? "jdbc:postgresql://" + ip + ":" + port + "/postgres"
                : "jdbc:mysql://" + ip + ":" + port + "/?useSSL=false&allowPublicKeyRetrieval=true";
        String driver = postgres ? "org.postgresql.Driver" : "com.mysql.cj.jdbc.Driver";
        try (Connection connection = UpDBHelper.getConnection(new String[]{driver}, url, username, password);
             Statement statement = connection.createStatement()) {
            if (postgres) {
                statement.execute("CREATE DATABASE \"" + dbName + "\"");
            } else {
                statement.execute("CREATE DATABASE IF NOT EXISTS `" + dbName + "` DEFAULT CHARACTER SET utf8mb4");
            }
        } catch (Exception e) {
            logger.error("建库失败: " + ip + ":" + port + "/" + dbName, e);
            return result(false, "建库失败: " + e.getMessage());
        }
        return result(true, "建库成功");
    }

    private static String value(Object o) {
        return o == null ? null : o.toString();
    }

    private static Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }
}
