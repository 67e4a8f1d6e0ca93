package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.util.SpringContextUtil;

/**
 * The micro services an install registered in micro_server (package, module, config data ids,
 * databases and initial memory, by install task), and the placements of a task's services on the
 * machines (server_machine). Data ids and databases of one service are stored comma-joined.
 */
public class MicroServerManager {

    /** a service's placements in a task with its machine, as the install pages show them */
    private static final String QUERY_PLACEMENTS = "select sm.id as \"id\", sm.server_name as \"serverName\", sm.machine_id as \"machineId\", "
            + "sm.install_path as \"installPath\", sm.server_port as \"serverPort\", mi.ip as \"ip\", mi.machine_name as \"machineName\" "
            + "from server_machine sm left join machine_info mi on sm.machine_id = mi.id "
            + "where sm.server_name = ? and sm.task_id = ? and sm.deleted = 0 order by sm.id";
    private static final String INSERT = "insert into micro_server(id, task_id, server_name, product_name, package_name, module, chinese_name, "
            + "data_id, main_db, init_xmx, is_merge, is_eb_alone, deleted) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static class MicroServerManagerHolder {
        private static final MicroServerManager INSTANCE = new MicroServerManager();
    }

    public static MicroServerManager getInstance() {
        return MicroServerManagerHolder.INSTANCE;
    }

    public void saveMicroServer(ServerRelation relation, int isMerge) {
        jdbcTemplate.update(INSERT, UUID.randomUUID().toString(), relation.getTaskId(), relation.getServerName(), relation.getProjectName(),
                relation.getPackageName(), relation.getModuleName(), relation.getChineseName(), join(relation.getDataId()),
                join(relation.getMainDBName()), relation.getInitXmx(), isMerge, relation.getIsEBAlone());
    }

    public List<ServerRelation> getAll() {
        return jdbcTemplate.queryForList("select * from micro_server where deleted = 0").stream().map(row -> {
            ServerRelation relation = new ServerRelation();
            relation.setTaskId((String) row.get("task_id"));
            relation.setServerName((String) row.get("server_name"));
            relation.setProjectName((String) row.get("product_name"));
            relation.setPackageName((String) row.get("package_name"));
            relation.setModuleName((String) row.get("module"));
            relation.setChineseName((String) row.get("chinese_name"));
            relation.setDataId(split((String) row.get("data_id")));
            relation.setMainDBName(split((String) row.get("main_db")));
            relation.setInitXmx(row.get("init_xmx") == null ? null : ((Number) row.get("init_xmx")).longValue());
            relation.setIsEBAlone((String) row.get("is_eb_alone"));
            return relation;
        }).collect(Collectors.toList());
    }

    public List<String> queryAllMicroNames() {
        return jdbcTemplate.queryForList("select distinct server_name from micro_server where deleted = 0", String.class);
    }

    /**
     * Every config data id of the registered services.
     */
    public List<String> queryAllMicroDataId() {
        return jdbcTemplate.queryForList("select distinct data_id from micro_server where deleted = 0 and data_id is not null and data_id != ''", String.class)
                .stream().flatMap(d -> split(d).stream()).distinct().collect(Collectors.toList());
    }

    /**
     * The service's row (columns by their names), null when it is not registered.
     */
    public Map<String, Object> queryMicroByServerName(String serverName) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from micro_server where server_name = ? and deleted = 0", serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Map<String, Object> queryMicroByName(String serverName) {
        return queryMicroByServerName(serverName);
    }

    /**
     * The service's row, deleted ones too (the live row first); empty when it was never
     * registered.
     */
    public Map<String, Object> queryAllMicroByServerName(String serverName) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from micro_server where server_name = ? order by deleted", serverName);
        return rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    /**
     * The service's row of that task; empty when there is none.
     */
    public Map<String, Object> queryByTidAndSName(String taskId, String serverName) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from micro_server where task_id = ? and server_name = ? and deleted = 0", taskId, serverName);
        return rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    /**
     * The service's product, the service name itself when it has none.
     */
    public String getProductByServerName(String serverName) {
        Map<String, Object> row = queryMicroByServerName(serverName);
        return row == null || StringUtils.isBlank((String) row.get("product_name")) ? serverName : (String) row.get("product_name");
    }

    /**
     * The merged service that includes serverName, or serverName itself.
     */
    public String getFinalServiceName(String serverName) {
        List<String> names = jdbcTemplate.queryForList("select service_name from merge_module where service_include = ?", String.class, serverName);
        return names.isEmpty() ? serverName : names.get(0);
    }

    /**
     * Like getFinalServiceName, among the merged services placed in the task.
     */
    public String getFinalServiceName(String serverName, String taskId) {
        List<String> names = jdbcTemplate.queryForList("select mm.service_name from merge_module mm where mm.service_include = ? and exists "
                + "(select 1 from server_machine sm where sm.server_name = mm.service_name and sm.task_id = ? and sm.deleted = 0)", String.class, serverName, taskId);
        return names.isEmpty() ? serverName : names.get(0);
    }

    /**
     * The service's placements in the task: id, serverName, machineId, installPath, serverPort,
     * ip and machineName.
     */
    public List<Map<String, Object>> queryByServerNameAndTid(String serverName, String taskId) {
        return jdbcTemplate.queryForList(QUERY_PLACEMENTS, serverName, taskId);
    }

    public List<Map<String, Object>> queryMigrationAndPort(String serverName, String taskId) {
        return queryByServerNameAndTid(serverName, taskId);
    }

    /**
     * Marks the service's placements in the task deleted.
     */
    public void deleteByServerNameAndTid(String taskId, String serverName) {
        jdbcTemplate.update("update server_machine set deleted = 1 where task_id = ? and server_name = ?", taskId, serverName);
    }

    public void updateInstallPath(String id, String installPath) {
        jdbcTemplate.update("update server_machine set install_path = ? where id = ?", installPath, id);
    }

    /**
     * Removes the service's registration of the task.
     */
    public void deleteByServicName(String taskId, String serverName) {
        jdbcTemplate.update("delete from micro_server where task_id = ? and server_name = ?", taskId, serverName);
    }

    public void deleteMicroServerByTid(String taskId) {
        jdbcTemplate.update("delete from micro_server where task_id = ?", taskId);
    }

    /**
     * Marks the service independently deployed.
     */
    public void updateEB(String serverName) {
        jdbcTemplate.update("update micro_server set is_eb_alone = ? where server_name = ?", "1", serverName);
    }

    /**
     * Resets every ebuilder service to not independently deployed.
     */
    public void updateEBAlone() {
        jdbcTemplate.update("update micro_server set is_eb_alone = ? where server_name like ?", "0", "weaver-ebuilder%");
    }

    /**
     * Resets every secondev service to not independently deployed.
     */
    public void updateSecondevAlone() {
        jdbcTemplate.update("update micro_server set is_eb_alone = ? where server_name like ?", "0", "weaver-secondev%");
    }

    private static String join(List<String> values) {
        return values == null ? null : String.join(",", values);
    }

    private static List<String> split(String value) {
        return StringUtils.isBlank(value) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }
}
