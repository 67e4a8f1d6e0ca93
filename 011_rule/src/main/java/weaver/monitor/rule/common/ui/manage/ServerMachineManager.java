package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.util.SpringContextUtil;

/**
 * The services an install placed on the machines (server_machine), each row with its machine's ip
 * (machine_info). Rows are only marked deleted (deleted 1); status 4 is an installed service.
 */
public class ServerMachineManager {

    private static final String SELECT = "select sm.*, mi.ip as ip from server_machine sm left join machine_info mi on sm.machine_id = mi.id ";
    private static final String IN_USE = "sm.deleted = 0 and sm.enable = 1 ";

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static class ServerMachineManagerHolder {
        private static final ServerMachineManager INSTANCE = new ServerMachineManager();
    }

    public static ServerMachineManager getInstance() {
        return ServerMachineManagerHolder.INSTANCE;
    }

    /**
     * Every row of the task that is not deleted, with ip.
     */
    public List<Map<String, Object>> getAll(String taskId) {
        return jdbcTemplate.queryForList(SELECT + "where sm.task_id = ? and sm.deleted = 0 order by sm.create_time", taskId);
    }

    /**
     * The services in use (not deleted, enabled) of every task.
     */
    public List<ServerMachine> getAllInUse() {
        return jdbcTemplate.query(SELECT + "where " + IN_USE + "order by sm.create_time", new BeanPropertyRowMapper<>(ServerMachine.class));
    }

    /**
     * The row of that id (columns by their names, with ip), null when there is none.
     */
    public Map<String, Object> getByServerId(String id) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(SELECT + "where sm.id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The first in-use placement of the service as the pages use it (id, serverName, machineId,
     * installPath, serverPort, ip), null when it is not installed.
     */
    public Map<String, Object> getByServerName(String serverName) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select sm.id as \"id\", sm.server_name as \"serverName\", "
                + "sm.machine_id as \"machineId\", sm.install_path as \"installPath\", sm.server_port as \"serverPort\", mi.ip as \"ip\" "
                + "from server_machine sm left join machine_info mi on sm.machine_id = mi.id where sm.server_name = ? and " + IN_USE
                + "order by sm.create_time desc", serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The rows of the task, with ip.
     */
    public List<Map<String, Object>> getServerMachineList(String taskId) {
        return jdbcTemplate.queryForList(SELECT + "where sm.task_id = ? and " + IN_USE + "order by sm.create_time", taskId);
    }

    /**
     * server_name and db_id of the services in use that are bound to a database.
     */
    public List<Map<String, Object>> getServerNameDbidMap() {
        return jdbcTemplate.queryForList("select server_name, db_id from server_machine sm where " + IN_USE + "and db_id is not null");
    }

    /**
     * The placements in use of the service, with ip.
     */
    public List<Map<String, Object>> queryByServerName(String serverName) {
        return jdbcTemplate.queryForList(SELECT + "where sm.server_name = ? and " + IN_USE + "order by sm.create_time", serverName);
    }

    /**
     * The installed (status 4) placements in use of the service of that type in the task.
     */
    public List<Map<String, Object>> queryByTypeAndName(String taskId, String serverType, String serverName) {
        return jdbcTemplate.queryForList(SELECT + "where sm.task_id = ? and sm.server_type = ? and sm.server_name = ? and sm.status = 4 and "
                + IN_USE + "order by sm.create_time", taskId, serverType, serverName);
    }

    /**
     * Like queryByTypeAndName, whatever the status: the placements a running install works on.
     */
    public List<Map<String, Object>> queryByTypeAndName2(String taskId, String serverType, String serverName) {
        return jdbcTemplate.queryForList(SELECT + "where sm.task_id = ? and sm.server_type = ? and sm.server_name = ? and "
                + IN_USE + "order by sm.create_time", taskId, serverType, serverName);
    }

    /**
     * The hosts (ip, server_port, install_path, machine_id) of the service of that type in the task.
     */
    public List<Map<String, Object>> queryHostByTypeAndName(String serverType, String serverName, String taskId) {
        return jdbcTemplate.queryForList(SELECT + "where sm.server_type = ? and sm.server_name = ? and sm.task_id = ? and " + IN_USE
                + "order by sm.create_time", serverType, serverName, taskId);
    }

    /**
     * The hosts of the service of that type whose placement has the status (4: installed).
     */
    public List<Map<String, Object>> queryHostByTypeAndName(String serverType, String serverName, int status) {
        return jdbcTemplate.queryForList(SELECT + "where sm.server_type = ? and sm.server_name = ? and sm.status = ? and " + IN_USE
                + "order by sm.create_time", serverType, serverName, status);
    }

    public int updateServerName(String id, String serverName) {
        return jdbcTemplate.update("update server_machine set server_name = ? where id = ?", serverName, id);
    }

    /**
     * Moves the rows of a task to another (an added install to the finished one).
     */
    public int updateTaskId(String taskId, String newTaskId) {
        return jdbcTemplate.update("update server_machine set task_id = ? where task_id = ?", newTaskId, taskId);
    }

    public int updateStatus(String id, int status) {
        return jdbcTemplate.update("update server_machine set status = ? where id = ?", status, id);
    }
}
