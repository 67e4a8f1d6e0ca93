package weaver.monitor.rule.common.ui.manage;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The log of the SQL files an install ran (UP_SQLFILELOGINFO in the monitor's database, by task).
 */
public class SqlFileLogInfoManager {

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static class SqlFileLogInfoManagerHolder {
        private static final SqlFileLogInfoManager INSTANCE = new SqlFileLogInfoManager();
    }

    public static SqlFileLogInfoManager getInstance() {
        return SqlFileLogInfoManagerHolder.INSTANCE;
    }

    /**
     * Moves the log rows of a task to another (an added install to the finished one).
     */
    public int updateTaskId(String taskId, String newTaskId) {
        return jdbcTemplate.update("update UP_SQLFILELOGINFO set task_id = ? where task_id = ?", newTaskId, taskId);
    }
}
