package weaver.monitor.rule.common.ui.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * The per-service figures of the inspection report: a service's overview and its samples in a
 * time window.
 */
public class ServerInspectionMonitorService {

    private static final ServerInspectionMonitorService INSTANCE = new ServerInspectionMonitorService();

    public static ServerInspectionMonitorService getInstance() {
        return INSTANCE;
    }

    /** The service (id) as last seen, with its latest cpu sample. */
    public Map<String, Object> queryServerOverview(Map<String, Object> requestBody) {
        String id = String.valueOf(requestBody.get("id"));
        Map<String, Object> overview = new HashMap<>();
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
        overview.put("serverInfo", servers.isEmpty() ? null : servers.get(0));
        overview.put("cpu", SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select cpu, create_time from server_cpu_data where server_id = ? order by create_time desc limit 1", id));
        return overview;
    }

    /** The cpu, memory and concurrency samples of the services (data) between date[0] and date[1]. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryServerLineInfo(Map<String, Object> requestBody) {
        List<String> ids = (List<String>) requestBody.get("data");
        List<String> date = (List<String>) requestBody.get("date");
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, Object> lines = new HashMap<>();
        for (String id : ids) {
            Map<String, Object> line = new HashMap<>();
            line.put("cpu", jdbc.queryForList("select cpu, create_time from server_cpu_data where server_id = ? and create_time between ? and ? order by create_time", id, date.get(0), date.get(1)));
            line.put("mem", jdbc.queryForList("select P_USED, INFO_TIME from JVM_MEM_INFO where SERVERID = ? and INFO_TIME between ? and ? order by INFO_TIME", id, date.get(0), date.get(1)));
            line.put("concurrent", jdbc.queryForList("select CONCURRENT, INFO_TIME from CONCURRENT_INFO where SERVERID = ? and INFO_TIME between ? and ? order by INFO_TIME", id, date.get(0), date.get(1)));
            lines.put(id, line);
        }
        return lines;
    }
}
