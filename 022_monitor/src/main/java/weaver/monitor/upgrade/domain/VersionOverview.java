package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.adapter.repository.impl.MicroserviceVersionRepositoryImpl;
import weaver.monitor.upgrade.domain.repository.MicroserviceVersionRepository;
import weaver.monitor.util.SpringContextUtil;

/**
 * The versions the monitor's database records for the services of each server: by server id, the
 * single services it holds (a merged service's, e.g. the front's modules, by merge_module; else the
 * service itself) with their highest version.
 */
public class VersionOverview {

    private final Map<String, List<UpServerVer>> singleServerVerMap = new HashMap<>();

    public static VersionOverview getInstance() {
        VersionOverview overview = new VersionOverview();
        MicroserviceVersionRepository versions = new MicroserviceVersionRepositoryImpl();
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        for (Map<String, Object> server : jdbc.queryForList("select id, server_name from server_info")) {
            String serverName = (String) server.get("server_name");
            List<String> singles = jdbc.queryForList("select service_include from merge_module where service_name = ?", String.class, serverName);
            if (singles.isEmpty()) {
                singles = List.of(serverName);
            }
            List<UpServerVer> vers = new ArrayList<>();
            for (String single : singles) {
                vers.add(new UpServerVer(single, versions.getSingleMaxVersionByServerName(single)));
            }
            overview.singleServerVerMap.put((String) server.get("id"), vers);
        }
        return overview;
    }

    public Map<String, List<UpServerVer>> getSingleServerVerMap() {
        return singleServerVerMap;
    }
}
