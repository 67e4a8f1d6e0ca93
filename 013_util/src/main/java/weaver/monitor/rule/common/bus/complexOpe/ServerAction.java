package weaver.monitor.rule.common.bus.complexOpe;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.Priority;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfo.CheckAccessResult;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * The bus rule of rule-base: the operations on the services of the machines. RuleRecorder makes
 * and keeps it when it loads rule-base; a cluster may bring a subclass of higher priority, which
 * then serves in its place.
 * <p>
 * A service is started and stopped by its scripts in its install path (bin/startup.sh and
 * bin/shutdown.sh of a Tomcat, else start.sh and stop.sh), run by the robot of its machine. Its
 * status: 1 when its port does not listen on its machine (or the robot does not answer), 6 when
 * its url answers with a code below 402, else 5.
 */
public class ServerAction implements BusExecutable {
    private static final Logger logger = Logger.getLogger(ServerAction.class);

    public static final int STOPPED = 1;
    public static final int NOT_REACHABLE = 5;
    public static final int REACHABLE = 6;
    private static final int TIMEOUT = 15000;
    private static final long STOP_WAIT = 60 * 1000L;

    private static final String DELETED_SQL = "select s.id, s.server_name, s.server_type, s.machine_id, s.install_path, s.enable, s.server_port,"
            + " s.server_dir, s.server_url, m.ip, m.machine_name from server_info s left join machine_info m on s.machine_id = m.id"
            + " where (s.enable is null or s.enable <> '1')";

    private final RowMapper<ServerInfo> deletedMapper = (rs, i) -> ServerInfo.builder()
            .id(rs.getString("id")).serverName(rs.getString("server_name")).servertype(rs.getString("server_type"))
            .machineId(rs.getString("machine_id")).installPath(rs.getString("install_path")).enable(rs.getString("enable"))
            .serverport(rs.getString("server_port")).serverDir(rs.getString("server_dir")).serverUrl(rs.getString("server_url"))
            .machineInfo(MachineInfo.builder().id(rs.getString("machine_id")).ip(rs.getString("ip")).machineName(rs.getString("machine_name")).build())
            .build();

    /**
     * The bus rule of the highest priority that the loaded clusters hold.
     */
    public static ServerAction getInstance() {
        return (ServerAction) RuleRecorder.getInstance().getHighPriorityBusRule();
    }

    @Override
    public int getPriority() {
        return Priority.DEFALUT_LEVEL.getLevel();
    }

    /**
     * The service in use of requestBody's id, with its status.
     */
    public ServerInfo getStatus(Map<String, Object> requestBody) {
        return getStatus(String.valueOf(requestBody.get("id")));
    }

    public ServerInfo getStatus(String serverId) {
        return getStatus(find(serverId));
    }

    /**
     * Like getStatus for the service of requestBody's id whether in use or not.
     */
    public ServerInfo getHistStatus(Map<String, Object> requestBody) {
        String serverId = String.valueOf(requestBody.get("id"));
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerByServerid(serverId);
        if (serverInfos == null) {
            throw new IllegalArgumentException("服务不存在: " + serverId);
        }
        return getStatus(serverInfos.get(0));
    }

    /**
     * Sets the service's status, access result and the monitor status of its machine's robot
     * (monitoragent.monitorstatus, 0 when none), and returns it.
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        String ip = serverInfo.getMachineInfo().getIp();
        Object monitorstatus = MonitorAgentManager.getInstance().getAgentByIp(ip).get("monitorstatus");
        serverInfo.setMonitorstatus(monitorstatus == null ? 0 : ((Number) monitorstatus).intValue());
        Boolean listening = isPortListening(serverInfo);
        if (listening == null) {
            serverInfo.setServerstatus(STOPPED);
            serverInfo.setAccessStatus(new CheckAccessResult("代理节点无响应: " + ip));
        } else if (!listening) {
            serverInfo.setServerstatus(STOPPED);
            serverInfo.setAccessStatus(new CheckAccessResult("端口未监听: " + serverInfo.getServerport()));
        } else {
            String error = checkAccess(serverInfo);
            serverInfo.setServerstatus(error == null ? REACHABLE : NOT_REACHABLE);
            serverInfo.setAccessStatus(new CheckAccessResult(error));
        }
        return serverInfo;
    }

    /**
     * True when the url of the service of requestBody's id answers.
     */
    public boolean getAccess(Map<String, Object> requestBody) {
        return checkAccess(find(String.valueOf(requestBody.get("id")))) == null;
    }

    /**
     * Checks the services of the ids at once and sends each one with its status to the page.
     */
    public void batchCheckServerStatus(String targetPage, String[] serverIds) {
        WebSocketSender sender = new WebSocketSender();
        Arrays.stream(serverIds).filter(StringUtils::isNotBlank).parallel()
                .forEach(id -> sender.send(getStatus(id.trim()), targetPage));
    }

    /**
     * True when an E10 service answers.
     */
    public static boolean checkOneE10Started(String targetPage) {
        ServerAction action = getInstance();
        boolean started = ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList().stream()
                .anyMatch(s -> action.getStatus(s).getServerstatus() == REACHABLE);
        logger.info("E10服务启动检查, targetPage: {}, 已启动: {}", targetPage, started);
        return started;
    }

    /**
     * The number of nodes (services in use) that run the service of that name.
     */
    public int getContainerNodeNum(String serverName) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).size();
    }

    public boolean startServer(Map<String, Object> requestBody) {
        return startServer(find(String.valueOf(requestBody.get("id"))));
    }

    public boolean stopServer(Map<String, Object> requestBody) {
        return stopServer(find(String.valueOf(requestBody.get("id"))));
    }

    /**
     * Runs the start script in the background on the service's machine; true when the robot ran it.
     */
    public boolean startServer(ServerInfo serverInfo) {
        String dir = installDir(serverInfo);
        String script = isTomcat(serverInfo) ? "bin/startup.sh" : "start.sh";
        logger.info("启动服务: {}", serverInfo.getIpPortServerName());
        return CommandUtil.executeRemoteCommand(serverInfo.getMachineId(), "cd '" + dir + "' && { nohup sh " + script + " >/dev/null 2>&1 & }") != null;
    }

    /**
     * Runs the stop script on the service's machine and waits until its port no longer listens;
     * true when it stopped.
     */
    public boolean stopServer(ServerInfo serverInfo) {
        String dir = installDir(serverInfo);
        String script = isTomcat(serverInfo) ? "bin/shutdown.sh" : "stop.sh";
        logger.info("停止服务: {}", serverInfo.getIpPortServerName());
        if (CommandUtil.executeRemoteCommand(serverInfo.getMachineId(), "cd '" + dir + "' && sh " + script) == null) {
            return false;
        }
        long deadline = System.currentTimeMillis() + STOP_WAIT;
        while (!Boolean.FALSE.equals(isPortListening(serverInfo))) {
            if (System.currentTimeMillis() > deadline) {
                logger.error("停止服务超时, 端口仍在监听: {}", serverInfo.getIpPortServerName());
                return false;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the services of requestBody's serverIds (comma separated or a list); true when all
     * started.
     */
    public boolean batchStartserver(Map<String, Object> requestBody) {
        return batch(requestBody, this::startServer);
    }

    public boolean batchStopserver(Map<String, Object> requestBody) {
        return batch(requestBody, this::stopServer);
    }

    public boolean batchReStartserver(Map<String, Object> requestBody) {
        return batch(requestBody, s -> stopServer(s) && startServer(s));
    }

    /**
     * Starts (type "up") or stops ("down") the service for a while, allowed only when the setting
     * temporaryUpDown (允许临时启停) is 1; true when done.
     */
    public boolean temporaryUpDown(TemporaryReq temporaryReq) {
        if (!"1".equals(SystemSetting.getProperty("temporaryUpDown"))) {
            throw new IllegalStateException("未开启允许临时启停");
        }
        ServerInfo serverInfo = find(temporaryReq.getServerId());
        if ("up".equals(temporaryReq.getType())) {
            return startServer(serverInfo);
        }
        if ("down".equals(temporaryReq.getType())) {
            return stopServer(serverInfo);
        }
        throw new IllegalArgumentException("临时启停类型有误: " + temporaryReq.getType());
    }

    /**
     * Takes the service out of use (server_info.enable 0).
     */
    public boolean deleteServer(String serverId) {
        return setEnable(serverId, "0");
    }

    /**
     * Puts a deleted service back in use.
     */
    public boolean cancelDeleteServer(String serverId) {
        return setEnable(serverId, "1");
    }

    /**
     * One page (from 1) of the deleted services, those whose name or machine ip contains
     * searchInput when it is given.
     */
    public PageInfo<ServerInfo> selectDeleteServer(int currentPage, int pageSize, String searchInput) {
        if (StringUtils.isBlank(searchInput)) {
            return JdbcTemplateUtil.queryListForPage(DELETED_SQL + " order by s.server_name", null, deletedMapper, currentPage, pageSize);
        }
        String like = "%" + searchInput.trim() + "%";
        return JdbcTemplateUtil.queryListForPage(DELETED_SQL + " and (s.server_name like ? or m.ip like ?) order by s.server_name",
                new Object[]{like, like}, deletedMapper, currentPage, pageSize);
    }

    private boolean setEnable(String serverId, String enable) {
        ServerInfoMapper mapper = SpringContextUtil.getBean(ServerInfoMapper.class);
        return mapper.update(null, new UpdateWrapper<ServerInfo>().set("enable", enable).eq("id", serverId)) > 0;
    }

    private boolean batch(Map<String, Object> requestBody, Predicate<ServerInfo> operation) {
        Object ids = requestBody.get("serverIds");
        List<String> serverIds = ids instanceof Collection ? ((Collection<?>) ids).stream().map(String::valueOf).collect(Collectors.toList())
                : ids == null ? new ArrayList<>() : Arrays.asList(ids.toString().split(","));
        List<Boolean> results = serverIds.parallelStream().filter(StringUtils::isNotBlank)
                .map(id -> operation.test(find(id.trim()))).collect(Collectors.toList());
        return !results.isEmpty() && !results.contains(false);
    }

    private ServerInfo find(String serverId) {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (serverInfos.isEmpty()) {
            throw new IllegalArgumentException("服务不存在: " + serverId);
        }
        return serverInfos.get(0);
    }

    private static String installDir(ServerInfo serverInfo) {
        return StringUtils.defaultIfBlank(serverInfo.getInstallPath(), serverInfo.getServerDir());
    }

    private static boolean isTomcat(ServerInfo serverInfo) {
        return RemoteFileUtil.existsForMachineId(installDir(serverInfo) + "/bin/startup.sh", serverInfo.getMachineId());
    }

    /**
     * Whether the service's port listens on its machine (server plugin's checkPort); null when
     * the robot does not answer.
     */
    private static Boolean isPortListening(ServerInfo serverInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("port", serverInfo.getServerport());
        String resp = HttpClient.doPostSecurity("checkPort", HttpClient.SERVER_PLUGIN, serverInfo.getMachineInfo().getIp(), params, TIMEOUT, TIMEOUT);
        return HttpClient.parseRs(resp) ? JSON.parseObject(resp).getBoolean("data") : null;
    }

    /**
     * GETs the service's url (http://ip:port when it has none); null when the answer's code is
     * below 402, else the error.
     */
    private static String checkAccess(ServerInfo serverInfo) {
        String url = StringUtils.isNotBlank(serverInfo.getServerUrl()) ? serverInfo.getServerUrl()
                : "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport();
        Map<String, Object> rs = HttpClient.doGetAndTimeOut(url, "UTF-8", "-1", TIMEOUT);
        Integer code = (Integer) rs.get("code");
        if (code != null && code != -1 && code < 402) {
            return null;
        }
        return code == null || code == -1 ? "无法访问: " + url : "访问 " + url + " 返回 " + code;
    }
}
