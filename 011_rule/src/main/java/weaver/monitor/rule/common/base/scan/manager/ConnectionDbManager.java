package weaver.monitor.rule.common.base.scan.manager;

import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.util.SpringContextUtil;

/**
 * 读取 connection_db 表（微服务的数据库地址）
 */
public class ConnectionDbManager {

    private static final ConnectionDbManager INSTANCE = new ConnectionDbManager();

    public static ConnectionDbManager getInstance() {
        return INSTANCE;
    }

    public List<ConnectionDb> getAllConnectionInfo() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        return jdbcTemplate.query("select id, ip, port, enable from connection_db", new BeanPropertyRowMapper<>(ConnectionDb.class));
    }

    /**
     * The connection_db row of that id (columns by their names, port as a number), null when
     * there is none.
     */
    public Map<String, Object> getConnInfoById(String id) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from connection_db where id = ?", id);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        Object port = row.get("port");
        row.put("port", port == null || !port.toString().trim().matches("\\d+") ? null : Integer.valueOf(port.toString().trim()));
        return row;
    }
}
