package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.infrastructure.dataobject.UpProcessDo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The up_process rows of the monitor's database.
 */
public class UpProcessMapper {

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public List<UpProcessDo> getUpProcessByTaskId(String taskId) {
        return jdbcTemplate().query("select * from up_process where task_id = ?", new BeanPropertyRowMapper<>(UpProcessDo.class), taskId);
    }

    /**
     * Writes the server's row of the task, new or over the old.
     */
    public void saveOrUpdate(UpProcessDo upProcessDo) {
        jdbcTemplate().update("delete from up_process where task_id = ? and server_id = ?", upProcessDo.getTaskId(), upProcessDo.getServerId());
        jdbcTemplate().update("insert into up_process(task_id, server_id, server_name, ip, in_monitor_master, process_status, bakup_dir_name) values(?, ?, ?, ?, ?, ?, ?)",
                upProcessDo.getTaskId(), upProcessDo.getServerId(), upProcessDo.getServerName(), upProcessDo.getIp(),
                upProcessDo.getInMonitorMaster(), upProcessDo.getProcessStatus(), upProcessDo.getBakupDirName());
    }

    public void updateProcessStatus(String serverId, String taskId, String processStatus) {
        jdbcTemplate().update("update up_process set process_status = ? where task_id = ? and server_id = ?", processStatus, taskId, serverId);
    }
}
