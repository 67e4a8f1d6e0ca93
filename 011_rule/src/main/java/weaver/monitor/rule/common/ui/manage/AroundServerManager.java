package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The around servers of E10 (around_server: redis, elasticsearch, nginx, rabbitmq...) as they
 * were installed or registered.
 */
public class AroundServerManager {

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static class AroundServerManagerHolder {
        private static final AroundServerManager INSTANCE = new AroundServerManager();
    }

    public static AroundServerManager getInstance() {
        return AroundServerManagerHolder.INSTANCE;
    }

    /**
     * The servers in use of the type (id, type, ip, port, password, machine_id, install_type).
     */
    public List<Map<String, Object>> queryByType(String type) {
        return jdbcTemplate.queryForList("select * from around_server where type = ? and deleted = 0 order by id", type);
    }

    /**
     * Marks the around server deleted.
     */
    public int delete(String id) {
        return jdbcTemplate.update("update around_server set deleted = 1 where id = ?", id);
    }
}
