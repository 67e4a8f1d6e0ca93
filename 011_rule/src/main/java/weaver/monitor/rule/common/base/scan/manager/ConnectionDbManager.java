package weaver.monitor.rule.common.base.scan.manager;

import java.util.List;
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
        JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
        return jdbcTemplate.query("select id, ip, port, enable from connection_db", new BeanPropertyRowMapper<>(ConnectionDb.class));
    }
}
