package weaver.monitor.upgrade.adapter.repository.impl;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.domain.repository.MicroserviceVersionRepository;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.VersionUtil;

/**
 * The single services' versions in the monitor's table up_microserviceversion.
 */
public class MicroserviceVersionRepositoryImpl implements MicroserviceVersionRepository {

    @Override
    public String getSingleMaxVersionByServerName(String serverName) {
        return VersionUtil.getMaxVersion(SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select single_service_version from up_microserviceversion where deleted = 0 and single_service_name = ?", String.class, serverName));
    }
}
