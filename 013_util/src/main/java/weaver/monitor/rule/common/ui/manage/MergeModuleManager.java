package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.util.SpringContextUtil;

/**
 * The single services that each merged (组合) service of merge_module includes.
 */
public class MergeModuleManager {

    private static final String QUERY_BY_SERVICE_NAME = "select service_name, service_include, db_include from merge_module where service_name = ? order by service_include";

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static class MergeModuleManagerHolder {
        private static final MergeModuleManager INSTANCE = new MergeModuleManager();
    }

    public static MergeModuleManager getInstance() {
        return MergeModuleManagerHolder.INSTANCE;
    }

    /**
     * The modules of the merged service; empty for a single service.
     */
    public List<MergeModule> queryByServiceName(String serviceName) {
        return jdbcTemplate.query(QUERY_BY_SERVICE_NAME, new BeanPropertyRowMapper<>(MergeModule.class), serviceName);
    }

    /**
     * The single services the merged service includes; empty for a single service.
     */
    public List<IncludeServer> queryRealServiceIncludeInfoByServerName(String serverName) {
        return queryByServiceName(serverName).stream().map(m -> new IncludeServer(m.getServiceInclude())).collect(Collectors.toList());
    }
}
