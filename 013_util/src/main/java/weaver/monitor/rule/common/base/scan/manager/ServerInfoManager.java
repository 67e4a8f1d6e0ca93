package weaver.monitor.rule.common.base.scan.manager;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.ui.constant.ServerState;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.WaringMessageDTO;

/**
 * The monitor's services of server_info, each with its machine. The lookups give the services in
 * use (enable "1") on machines in use; the history lookup also gives those no longer in use.
 */
public class ServerInfoManager {

    public static final String E10_MICRO = "E10_MICRO";
    /** E10 micro services that run no JVM */
    private static final List<String> NOT_JAVA_SERVERS = Arrays.asList("ecode-ide", "weaver-serverless", "weaver-im", "weaver-im-leveldb");

    private final ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    private static class ServerInfoManagerHolder {
        private static final ServerInfoManager INSTANCE = new ServerInfoManager();
    }

    /**
     * Upgrades and the other actions read the same services.
     */
    public static ServerInfoManager getInstance(ActionType actionType) {
        return ServerInfoManagerHolder.INSTANCE;
    }

    public List<ServerInfo> getAllServerInfos() {
        return query(s -> true);
    }

    /**
     * Services on the monitor's own machine.
     */
    public List<ServerInfo> getLocalServerInfos() {
        return query(s -> MachineInfoManager.getInstance().isMasterMonitor(s.getMachineId()));
    }

    public List<ServerInfo> getServerInfosByID(String id) {
        return query(s -> StringUtils.equals(s.getId(), id));
    }

    public List<ServerInfo> getServerInfosByIp(String ip) {
        return query(s -> StringUtils.equals(s.getMachineInfo().getIp(), ip));
    }

    public List<ServerInfo> getServerInfosByMachineId(String machineId) {
        return query(s -> StringUtils.equals(s.getMachineId(), machineId));
    }

    public List<ServerInfo> getServerInfosByServerName(String serverName) {
        return query(s -> StringUtils.equals(s.getServerName(), serverName));
    }

    /**
     * Services named serverName or whose name contains it, e.g. "weaver-ecode-service" also
     * finds "weaver-ecode-service-2".
     */
    public List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName) {
        return query(s -> StringUtils.contains(s.getServerName(), serverName));
    }

    /**
     * Services of that server type, e.g. E10_MICRO, E10_ELK or around_server.
     */
    public List<ServerInfo> getServerInfosByType(String serverType) {
        return query(s -> StringUtils.equals(s.getServertype(), serverType));
    }

    /**
     * The E10 business (micro) services.
     */
    public List<ServerInfo> getE10ServerInfoList() {
        return getServerInfosByType(E10_MICRO);
    }

    /**
     * The E10 micro services that run in a JVM.
     */
    public List<ServerInfo> getAllE10JavaServerInfos() {
        return query(s -> StringUtils.equalsIgnoreCase(s.getServertype(), E10_MICRO) && !NOT_JAVA_SERVERS.contains(s.getServerName()));
    }

    /**
     * The service of that id whether in use or not, with its machine; null when there is none.
     */
    public List<ServerInfo> getHistoryServerByServerid(String serverId) {
        ServerInfo serverInfo = serverInfoMapper.selectById(serverId);
        if (serverInfo == null) {
            return null;
        }
        serverInfo.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineId()));
        return Arrays.asList(serverInfo);
    }

    /**
     * The state of the service whose status ServerAction.getStatus set (ServerState shares its
     * codes): lost when it counts as stopped because the robot of its machine does not answer.
     */
    public WaringMessageDTO getServerState(ServerInfo serverInfo) {
        WaringMessageDTO state = new WaringMessageDTO();
        boolean lost = Integer.valueOf(ServerAction.STOPPED).equals(serverInfo.getServerstatus())
                && !new MonitorAgentService().checkAgentStartStatus(serverInfo.getMachineInfo().getIp());
        state.setStatus(lost ? ServerState.STATUS_LOST.getStatus() : serverInfo.getServerstatus());
        return state;
    }

    /**
     * Stores a service a robot discovered: its server_info row is updated when the id is known,
     * else inserted.
     */
    public void saveServerInfo(ServerInfo serverInfo) {
        if (serverInfoMapper.selectById(serverInfo.getId()) == null) {
            serverInfoMapper.insert(serverInfo);
        } else {
            serverInfoMapper.updateById(serverInfo);
        }
    }

    private List<ServerInfo> query(Predicate<ServerInfo> filter) {
        Map<String, MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo().stream()
                .collect(Collectors.toMap(MachineInfo::getId, Function.identity(), (a, b) -> a));
        List<ServerInfo> serverInfos = serverInfoMapper.selectList(new QueryWrapper<ServerInfo>().eq("enable", "1"));
        return serverInfos.stream().filter(s -> machines.containsKey(s.getMachineId()))
                .peek(s -> s.setMachineInfo(machines.get(s.getMachineId())))
                .filter(filter)
                .collect(Collectors.toList());
    }
}
