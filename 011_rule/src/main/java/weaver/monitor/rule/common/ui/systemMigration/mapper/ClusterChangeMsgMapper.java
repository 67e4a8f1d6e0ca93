package weaver.monitor.rule.common.ui.systemMigration.mapper;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The changes made to the cluster (cluster_change_msg): type 0 a whole-system migration, 1 a node
 * copy, with what was done and when.
 */
public class ClusterChangeMsgMapper {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public static void insert(String type, String msg) {
        jdbcTemplate().update("insert into cluster_change_msg(change_type, msg, create_time) values (?, ?, ?)", type, msg,
                new Timestamp(System.currentTimeMillis()));
    }

    /**
     * The latest change of each type: type to "time msg".
     */
    public static Map<String, String> getClusterChangeMsg() {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList("select change_type, msg, create_time from cluster_change_msg order by id");
        Map<String, String> res = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            res.put(String.valueOf(row.get("change_type")), row.get("create_time") + " " + row.get("msg"));
        }
        return res;
    }
}
