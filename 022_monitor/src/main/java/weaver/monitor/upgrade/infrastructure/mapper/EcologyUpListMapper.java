package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The merged services' upgraded versions of the monitor's table up_ecologyuplist.
 */
public class EcologyUpListMapper {

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * How many upgrades were recorded: none after a fresh install.
     */
    public Long countAll() {
        return jdbc().queryForObject("select count(*) from up_ecologyuplist where deleted = 0", Long.class);
    }

    public List<String> getVersionsByServerName(String serverName) {
        return jdbc().queryForList("select merge_service_version from up_ecologyuplist where deleted = 0 and merge_service_name = ?", String.class, serverName);
    }
}
