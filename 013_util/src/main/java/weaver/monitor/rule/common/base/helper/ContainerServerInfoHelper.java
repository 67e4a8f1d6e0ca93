package weaver.monitor.rule.common.base.helper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Services of a container deployment, which no robot finds by their processes: their rows of
 * server_info are kept from the install directories the deployment names.
 */
public class ContainerServerInfoHelper {
    private static final Logger logger = Logger.getLogger(ContainerServerInfoHelper.class);

    private final ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    private static class Holder {
        private static final ContainerServerInfoHelper INSTANCE = new ContainerServerInfoHelper();
    }

    public static ContainerServerInfoHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * installPathInfos: service name to its install directory. A service already in server_info
     * gets that directory; another is added in use on the monitor's machine, as an E10 micro
     * service when named weaver-* or ecode-*, else as an around server (e.g. e10-front).
     */
    public void formatServerData(Map<String, Object> installPathInfos) {
        for (Map.Entry<String, Object> entry : installPathInfos.entrySet()) {
            String serverName = entry.getKey();
            String installPath = StringUtils.removeEnd(String.valueOf(entry.getValue()).replace("\\", "/"), "/");
            List<ServerInfo> serverInfos = serverInfoMapper.selectList(new QueryWrapper<ServerInfo>().eq("server_name", serverName));
            if (serverInfos.isEmpty()) {
                ServerInfo serverInfo = ServerInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .serverName(serverName)
                        .servertype(serverName.startsWith("weaver-") || serverName.startsWith("ecode-") ? "E10_MICRO" : "around_server")
                        .machineId(MachineInfoManager.MASTER_MACHINE_ID)
                        .installPath(installPath)
                        .serverDir(installPath)
                        .enable("1")
                        .build();
                serverInfoMapper.insert(serverInfo);
                logger.info("容器服务已登记: {}, {}", serverName, installPath);
                continue;
            }
            for (ServerInfo serverInfo : serverInfos) {
                serverInfo.setInstallPath(installPath);
                serverInfo.setServerDir(installPath);
                serverInfoMapper.updateById(serverInfo);
            }
            logger.info("容器服务路径已更新: {}, {}", serverName, installPath);
        }
    }
}
