package weaver.monitor.rule.common.upgrade.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The services in use (ServerInfoManager) as UpServerInfo: each with its micro_server registration
 * (by service name, not deleted) and its micro_server_detail row (by service id) when it has them.
 */
public class UpServerInfoManager {

    public List<UpServerInfo> getAllServerInfos() {
        return query(s -> true);
    }

    /**
     * The E10 business (micro) services.
     */
    public List<UpServerInfo> getE10ServerInfoList() {
        return query(s -> ServerInfoManager.E10_MICRO.equals(s.getServertype()));
    }

    public List<UpServerInfo> getServerInfosByID(String serverId) {
        return query(s -> StringUtils.equals(s.getId(), serverId));
    }

    public List<UpServerInfo> getServerInfosByServerName(String serverName) {
        return query(s -> StringUtils.equals(s.getServerName(), serverName));
    }

    /**
     * The services whose main database is dbName.
     */
    public List<UpServerInfo> getServerInfoByDbName(String dbName) {
        return getAllServerInfos().stream().filter(u -> StringUtils.equals(u.getMainDb(), dbName)).collect(Collectors.toList());
    }

    private List<UpServerInfo> query(Predicate<ServerInfo> filter) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(filter).collect(Collectors.toList());
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, Map<String, Object>> micros = new HashMap<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList("select server_name, data_id, main_db, project_name, is_special from micro_server where deleted = 0")) {
            micros.putIfAbsent((String) row.get("server_name"), row);
        }
        Map<String, Map<String, Object>> details = new HashMap<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList("select server_id, server_name_parent, server_parent_type from micro_server_detail")) {
            details.put((String) row.get("server_id"), row);
        }
        return servers.stream().map(s -> toUpServerInfo(s, micros.get(s.getServerName()), details.get(s.getId())))
                .collect(Collectors.toList());
    }

    private UpServerInfo toUpServerInfo(ServerInfo s, Map<String, Object> micro, Map<String, Object> detail) {
        UpServerInfo usi = new UpServerInfo();
        usi.setServerId(s.getId());
        usi.setServerName(s.getServerName());
        usi.setServerType(s.getServertype());
        usi.setServerPort(s.getServerport());
        usi.setInstallPath(s.getInstallPath());
        usi.setMachineInfo(s.getMachineInfo());
        usi.setDataId(s.getServerName() + ".properties");
        usi.setProjectName(s.getServerName());
        if (micro != null) {
            if (StringUtils.isNotBlank((String) micro.get("data_id"))) {
                usi.setDataId((String) micro.get("data_id"));
            }
            if (StringUtils.isNotBlank((String) micro.get("project_name"))) {
                usi.setProjectName((String) micro.get("project_name"));
            }
            usi.setMainDb((String) micro.get("main_db"));
            usi.setSpecial(micro.get("is_special") != null && ((Number) micro.get("is_special")).intValue() == 1);
        }
        if (detail != null) {
            usi.setServerNameParent((String) detail.get("server_name_parent"));
            usi.setServerParentType(detail.get("server_parent_type") == null ? 0 : ((Number) detail.get("server_parent_type")).intValue());
        }
        return usi;
    }

    /**
     * The service's status as ServerAction reports it (1 stopped, 5 not reachable, 6 reachable).
     */
    public int getServerStatus(String serverId) {
        Integer status = ServerAction.getInstance().getStatus(serverId).getServerstatus();
        return status == null ? 0 : status;
    }
}
