package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.vo.ServerLibraries;

/**
 * The service lists of the service management page, from the services the monitor knows.
 */
public class OperatorService {

    private static final Logger logger = Logger.getLogger(OperatorService.class);

    /** The services of a type ("ecology": the E10 services), searched by name; data by type. */
    public Map<String, Object> getServerList(Map<String, Object> requestBody, String type, boolean setting, boolean all) {
        List<ServerInfo> servers = "ecology".equals(type) ? ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()
                : StringUtils.isBlank(type) ? ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()
                : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType(type);
        String search = requestBody == null ? null : (String) requestBody.get("searchInput");
        servers = servers.stream().filter(s -> StringUtils.isBlank(search) || StringUtils.containsIgnoreCase(s.getServerName(), search)).collect(Collectors.toList());
        HashMap<String, List<ServerInfo>> data = new HashMap<>();
        data.put(StringUtils.defaultIfBlank(type, "all"), servers);
        Map<String, Object> rs = new HashMap<>();
        rs.put("data", data);
        rs.put("code", "200");
        rs.put("serverInfoSize", servers.size());
        return rs;
    }

    public Map<String, Object> getAllServerList(Map<String, Object> requestBody) {
        return getServerList(requestBody, null, false, true);
    }

    /** The E10 services' states by name, as the AI assistant reads them. */
    public HashMap<String, String> serverAIResult() {
        return states(ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList());
    }

    /** The other services' states by name. */
    public HashMap<String, String> aroundAIResult() {
        List<ServerInfo> around = new ArrayList<>(ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos());
        around.removeAll(ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList());
        return states(around);
    }

    private static HashMap<String, String> states(List<ServerInfo> servers) {
        HashMap<String, String> states = new HashMap<>();
        for (ServerInfo serverInfo : servers) {
            states.put(serverInfo.getServerName(), String.valueOf(serverInfo.getServerstatus()));
        }
        return states;
    }

    public ServerInfo getServerDetailById(String serverId) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        return servers.isEmpty() ? null : servers.get(0);
    }

    /** The jars in the lib directory of the service (on the monitor's machine). */
    public List<ServerLibraries> getServerLibrariesById(String serverId) {
        List<ServerLibraries> libraries = new ArrayList<>();
        ServerInfo serverInfo = getServerDetailById(serverId);
        File[] jars = serverInfo == null || serverInfo.getServerDir() == null ? null : new File(serverInfo.getServerDir(), "lib").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                libraries.add(ServerLibraries.builder().name(jar.getName()).size(jar.length()).lastModified(jar.lastModified()).build());
            }
        }
        return libraries;
    }

    /** The last 500 lines of the monitor's newest log (under its log directory). */
    public String getSystemOut() {
        File root = new File(RuntimeUtil.getLogRootPath());
        File newest = root.isDirectory() ? FileUtils.listFiles(root, new String[]{"log"}, true).stream()
                .max(Comparator.comparingLong(File::lastModified)).orElse(null) : null;
        if (newest == null) {
            return "";
        }
        try {
            List<String> lines = Files.readAllLines(newest.toPath(), StandardCharsets.UTF_8);
            return String.join("\n", lines.subList(Math.max(0, lines.size() - 500), lines.size()));
        } catch (IOException e) {
            logger.error("读取日志文件失败: " + newest, e);
            return "";
        }
    }
}
