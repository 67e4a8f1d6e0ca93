package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The up_task rows of the monitor's database.
 */
public class UpTaskMapper {

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public void saveOrUpdate(UpTaskDo upTaskDo) {
        jdbcTemplate().update("delete from up_task where task_id = ?", upTaskDo.getTaskId());
        jdbcTemplate().update("insert into up_task(task_id, ip, status, create_time, is_pre_upgrade, pg_codes, current_batch) values(?, ?, ?, ?, ?, ?, ?)",
                upTaskDo.getTaskId(), upTaskDo.getIp(), upTaskDo.getStatus(), upTaskDo.getCreateTime(), upTaskDo.getIsPreUpgrade(),
                upTaskDo.getPgCodes(), upTaskDo.getCurrentBatch());
    }

    /**
     * The task created last; null for none.
     */
    public UpTaskDo getLastOne() {
        List<UpTaskDo> list = jdbcTemplate().query("select * from up_task order by create_time desc limit 1", new BeanPropertyRowMapper<>(UpTaskDo.class));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The tasks created after the last one that finished (UPGRADE_SUCCESS or LAST_WORK), newest first.
     */
    public List<UpTaskDo> queryAllTaskAfterLastSuccessTask() {
        return jdbcTemplate().query("select * from up_task where create_time > coalesce((select max(create_time) from up_task"
                + " where status in ('UPGRADE_SUCCESS', 'LAST_WORK')), '') order by create_time desc", new BeanPropertyRowMapper<>(UpTaskDo.class));
    }

    /**
     * Every task the monitor keeps.
     */
    public List<UpTaskDo> getAllInEm() {
        return jdbcTemplate().query("select * from up_task", new BeanPropertyRowMapper<>(UpTaskDo.class));
    }

    /**
     * The rows of the task id.
     */
    public List<UpTaskDo> getListInEm(String taskId) {
        return jdbcTemplate().query("select * from up_task where task_id = ?", new BeanPropertyRowMapper<>(UpTaskDo.class), taskId);
    }

    public void delete(String taskId) {
        jdbcTemplate().update("delete from up_task where task_id = ?", taskId);
    }
}
