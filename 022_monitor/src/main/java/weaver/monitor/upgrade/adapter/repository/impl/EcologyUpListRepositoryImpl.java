package weaver.monitor.upgrade.adapter.repository.impl;

import weaver.monitor.upgrade.domain.repository.EcologyUpListRepository;
import weaver.monitor.upgrade.infrastructure.mapper.EcologyUpListMapper;
import weaver.monitor.util.VersionUtil;

/**
 * The merged services' versions in the monitor's table up_ecologyuplist.
 */
public class EcologyUpListRepositoryImpl implements EcologyUpListRepository {
    private final EcologyUpListMapper mapper = new EcologyUpListMapper();

    @Override
    public String getMergeMaxVersionByServerName(String serverName) {
        return VersionUtil.getMaxVersion(mapper.getVersionsByServerName(serverName));
    }
}
