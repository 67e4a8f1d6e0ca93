package weaver.monitor.manager;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The names the UI shows for the services: a node split off a parent service (micro_server_detail)
 * shows its parent in 【】, e.g. weaver-secondev-service2【weaver-secondev-service】.
 */
public class ServerShowNameManager {

    public static String getServerShowName(String serverId, String serverName) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<String> parents = jdbcTemplate.queryForList(
                "select server_name_parent from micro_server_detail where server_id = ?", String.class, serverId);
        if (parents.isEmpty() || parents.get(0) == null || parents.get(0).isEmpty()) {
            return serverName;
        }
        return serverName + "【" + parents.get(0) + "】";
    }
}
