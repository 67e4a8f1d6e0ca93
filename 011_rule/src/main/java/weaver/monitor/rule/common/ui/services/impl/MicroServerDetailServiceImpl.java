package weaver.monitor.rule.common.ui.services.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.util.SpringContextUtil;

public class MicroServerDetailServiceImpl implements MicroServerDetailService {

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public MicroServerDetail selectByServerId(String serverId) {
        List<MicroServerDetail> rows = jdbcTemplate.query("select * from micro_server_detail where server_id = ?",
                new BeanPropertyRowMapper<>(MicroServerDetail.class), serverId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<MicroServerDetail> selectByCondition(MicroServerDetail condition) {
        StringBuilder sql = new StringBuilder("select * from micro_server_detail where 1 = 1");
        List<Object> args = new ArrayList<>();
        and(sql, args, "server_id", condition.getServerId());
        and(sql, args, "server_name", condition.getServerName());
        and(sql, args, "server_name_parent", condition.getServerNameParent());
        and(sql, args, "server_parent_type", condition.getServerParentType());
        and(sql, args, "task_id", condition.getTaskId());
        and(sql, args, "data_id", condition.getDataId());
        and(sql, args, "group_name", condition.getGroupName());
        return jdbcTemplate.query(sql.append(" order by server_id").toString(), new BeanPropertyRowMapper<>(MicroServerDetail.class), args.toArray());
    }

    @Override
    public void save(MicroServerDetail d) {
        jdbcTemplate.update("delete from micro_server_detail where server_id = ?", d.getServerId());
        jdbcTemplate.update("insert into micro_server_detail(server_id, server_name, main_db, server_name_parent, server_parent_type, task_id, "
                + "data_id, group_name) values (?, ?, ?, ?, ?, ?, ?, ?)", d.getServerId(), d.getServerName(), d.getMainDb(),
                d.getServerNameParent(), d.getServerParentType() == null ? 0 : d.getServerParentType(), d.getTaskId(), d.getDataId(), d.getGroupName());
    }

    @Override
    public int delete(String taskId, String serverName) {
        return jdbcTemplate.update("delete from micro_server_detail where task_id = ? and server_name = ?", taskId, serverName);
    }

    private static void and(StringBuilder sql, List<Object> args, String column, Object value) {
        if (value != null) {
            sql.append(" and ").append(column).append(" = ?");
            args.add(value);
        }
    }
}
