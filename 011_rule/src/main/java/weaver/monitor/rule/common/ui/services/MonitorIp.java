package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.vo.input.GetMonitorIpIptVO;
import weaver.monitor.vo.input.GetNodeServerIptVO;

/**
 * The services of the monitor pages gathered by ip, name and port from the services the monitor knows.
 */
public class MonitorIp {

    private static final MonitorIp INSTANCE = new MonitorIp();

    public static MonitorIp getInstance() {
        return INSTANCE;
    }

    private List<ServerInfo> select(GetMonitorIpIptVO vo) {
        List<ServerInfo> selected = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            boolean typed = vo == null || vo.getTypes() == null || vo.getTypes().isEmpty() || vo.getTypes().contains(serverInfo.getServertype());
            String name = vo == null ? null : StringUtils.defaultIfBlank(vo.getServerName(), vo.getSearchInput());
            if (typed && (StringUtils.isBlank(name) || StringUtils.containsIgnoreCase(serverInfo.getServerName(), name))) {
                selected.add(serverInfo);
            }
        }
        return selected;
    }

    private static String ip(ServerInfo serverInfo) {
        return serverInfo.getMachineInfo() == null ? null : serverInfo.getMachineInfo().getIp();
    }

    /** The ips ("ips") and names ("serverNames") of the services selected. */
    public Map<String, Collection<String>> getMonitorIp(GetMonitorIpIptVO vo) {
        Collection<String> ips = new LinkedHashSet<>();
        Collection<String> names = new LinkedHashSet<>();
        for (ServerInfo serverInfo : select(vo)) {
            if (ip(serverInfo) != null) {
                ips.add(ip(serverInfo));
            }
            names.add(serverInfo.getServerName());
        }
        Map<String, Collection<String>> rs = new HashMap<>();
        rs.put("ips", ips);
        rs.put("serverNames", names);
        return rs;
    }

    /** The ips the services selected run on, by service name (the thread pages' choice). */
    public Map<String, Collection<String>> getMonitorIpForThread(GetMonitorIpIptVO vo) {
        Map<String, Collection<String>> byName = new TreeMap<>();
        for (ServerInfo serverInfo : select(vo)) {
            byName.computeIfAbsent(serverInfo.getServerName(), k -> new LinkedHashSet<>()).add(ip(serverInfo));
        }
        return byName;
    }

    /** ip:port of each service selected. */
    public List<String> getMonitorIpPort(GetMonitorIpIptVO vo) {
        List<String> ipPorts = new ArrayList<>();
        for (ServerInfo serverInfo : select(vo)) {
            ipPorts.add(ip(serverInfo) + ":" + serverInfo.getServerport());
        }
        return ipPorts;
    }

    public List<ServerInfo> getMonitorList(GetMonitorIpIptVO vo) {
        return select(vo);
    }

    /** The nodes (services of that name) of a service. */
    public List<ServerInfo> getNodeServer(GetNodeServerIptVO vo) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(vo.getServerName());
    }

    /** The services on the ips and of the types given, all of them ("serverinfos", "total"). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> searchServerNoPage(Map<String, Object> requestBody) {
        List<String> ips = (List<String>) requestBody.getOrDefault("ips", new ArrayList<>());
        List<String> types = (List<String>) requestBody.getOrDefault("types", new ArrayList<>());
        List<ServerInfo> found = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if ((ips.isEmpty() || ips.contains(ip(serverInfo))) && (types.isEmpty() || types.contains(serverInfo.getServertype()))) {
                found.add(serverInfo);
            }
        }
        Map<String, Object> rs = new HashMap<>();
        rs.put("serverinfos", found);
        rs.put("total", found.size());
        return rs;
    }

    /** One page (page from 1, size) of searchServerNoPage. */
    public Map<String, Object> searchServer(Map<String, Object> requestBody) {
        Map<String, Object> rs = searchServerNoPage(requestBody);
        @SuppressWarnings("unchecked")
        List<ServerInfo> all = (List<ServerInfo>) rs.get("serverinfos");
        int page = Integer.parseInt(String.valueOf(requestBody.getOrDefault("page", 1)));
        int size = Integer.parseInt(String.valueOf(requestBody.getOrDefault("size", all.size() == 0 ? 1 : all.size())));
        rs.put("serverinfos", all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)));
        return rs;
    }
}
