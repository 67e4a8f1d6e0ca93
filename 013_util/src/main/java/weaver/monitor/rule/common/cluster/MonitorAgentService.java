package weaver.monitor.rule.common.cluster;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.netty.channel.Channel;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.util.SessionUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.request.DeleteAgentMachineIp;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * The robots (agents) of monitoragent as the rules and the UI see them, each with its machine.
 */
public class MonitorAgentService {
    private static final Logger logger = Logger.getLogger(MonitorAgentService.class);

    /** checkWebsocket: the robot is connected to the monitor */
    public static final int AGENT_NORMAL = 1;
    /** checkWebsocket: the robot answers but has no connection to the monitor */
    public static final int AGENT_LOST = 0;
    /** checkWebsocket: the robot does not answer */
    public static final int AGENT_NOT_STARTED = 2;
    private static final int CHECK_TIMEOUT = 5000;
    private static final long WAIT = 60 * 1000L;
    /** robot packages (e-monitor-robot*.zip) uploaded with the master's under app/updateMaster */
    private static final String AGENT_ZIP_PREFIX = "e-monitor-robot";
    /** robot packages moved there by the upgrade of master and robots */
    private static final String AGENT_UPDATE_DIR = "updateAgent";
    /** the config options of E10 in monitor_config_options */
    private static final String E10_CONFIG_TYPE = "E10";

    private static final String AGENT_SQL = "select a.ID, a.ip, a.port, a.monitorstatus, a.machine_id, m.machine_name, m.monitor_dir"
            + " from monitoragent a left join machine_info m on a.machine_id = m.id";

    /** copy scripts sent to the agents, by ip; created by the agent console */
    public static Map<String, String> cpShell;

    private final RowMapper<MonitorInfo> monitorInfoMapper = (rs, i) -> MonitorInfo.builder()
            .serverId(rs.getString("ID"))
            .ip(rs.getString("ip"))
            .port(rs.getString("port"))
            .monitorStatus(rs.getObject("monitorstatus", Integer.class))
            .machineId(rs.getString("machine_id"))
            .machineName(rs.getString("machine_name"))
            .monitorDir(rs.getString("monitor_dir"))
            .build();

    /**
     * A console answer: the data and a message.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ResultDto {
        private Object data;
        private String message;
    }

    /**
     * The agent row of that ip (ID, ip, port, agenttype, monitorstatus, alias); empty when none.
     */
    public Map<String, Object> getAgentDataByIp(String ip) {
        return MonitorAgentManager.getInstance().getAgentByIp(ip);
    }

    public List<Map<String, Object>> getAllMS() {
        return MonitorAgentManager.getInstance().getAllAgent();
    }

    /**
     * The monitor's own agent on its own machine.
     */
    public MonitorInfo getMasterInfo() {
        MachineInfo machine = MachineInfoManager.getInstance().getLocalMachine();
        Map<String, Object> agent = MonitorAgentManager.getInstance().getLocalAgent();
        return MonitorInfo.builder()
                .serverId((String) agent.get("ID"))
                .ip(machine == null ? (String) agent.get("ip") : machine.getIp())
                .port(agent.get("port") == null ? null : agent.get("port").toString())
                .monitorStatus((Integer) agent.get("monitorstatus"))
                .machineId(MachineInfoManager.MASTER_MACHINE_ID)
                .machineName(machine == null ? null : machine.getMachineName())
                .monitorDir(machine == null ? null : machine.getMonitorDir())
                .build();
    }

    /**
     * One page (page counts from 1) of the agents ordered by ip, only those of that monitor
     * status when it is given.
     */
    public PageInfo<MonitorInfo> getPageMSForNewContainerDeploy(String monitorstatus, Integer page, Integer size) {
        String sql = AGENT_SQL + (monitorstatus == null ? "" : " where a.monitorstatus = ?") + " order by a.ip";
        Object[] params = monitorstatus == null ? null : new Object[]{Integer.valueOf(monitorstatus)};
        return JdbcTemplateUtil.queryListForPage(sql, params, monitorInfoMapper, page == null ? 1 : page, size == null ? 10 : size);
    }

    /**
     * The agents (ID, ip, port, monitorstatus, machine_id) of the machines running a service of
     * that name.
     */
    public List<Map<String, Object>> getServerInfoByServerName(String serverName) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        return new ArrayList<>(jdbcTemplate.queryForList("select distinct a.ID, a.ip, a.port, a.monitorstatus, a.machine_id from monitoragent a"
                + " join server_info s on a.machine_id = s.machine_id where s.server_name = ? and s.enable = '1'", serverName));
    }

    /**
     * AGENT_NORMAL when the robot of the agent's machine holds its netty connection, else
     * AGENT_LOST when it answers over HTTP, else AGENT_NOT_STARTED.
     */
    public Integer checkWebsocket(MonitorInfo monitorInfo) {
        String machineId = monitorInfo.getMachineId() != null ? monitorInfo.getMachineId() : MachineInfoManager.getInstance().getMachineIdByIp(monitorInfo.getIp());
        String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(machineId);
        Channel channel = clientId == null ? null : SessionUtil.CLIENT_ID_CHANNEL_MAP.get(clientId);
        if (channel != null && channel.isActive()) {
            return AGENT_NORMAL;
        }
        return checkAgentStartStatus(monitorInfo.getIp()) ? AGENT_LOST : AGENT_NOT_STARTED;
    }

    /**
     * The agents, each with agentStatus: 正常, 失联 (answers, not connected) or 未启动.
     */
    public List<Map<String, Object>> checkAgentStatus() {
        List<Map<String, Object>> agents = getAllMS();
        agents.parallelStream().forEach(agent -> {
            int status = checkWebsocket(MonitorInfo.builder().ip((String) agent.get("ip")).machineId((String) agent.get("machine_id")).build());
            agent.put("agentStatus", status == AGENT_NORMAL ? "正常" : status == AGENT_LOST ? "失联" : "未启动");
        });
        return agents;
    }

    /**
     * Sets each agent's nettyStatus (2 connected, 3 not), monitorStatus (2 the robot answers,
     * 3 not) and message.
     */
    public void checkAgentStatusForMonitor(List<MonitorInfo> monitorInfos, String targetPage) {
        monitorInfos.parallelStream().forEach(monitorInfo -> {
            int status = checkWebsocket(monitorInfo);
            monitorInfo.setNettyStatus(status == AGENT_NORMAL ? 2 : 3);
            monitorInfo.setMonitorStatus(status == AGENT_NOT_STARTED ? 3 : 2);
            monitorInfo.setMessage(status == AGENT_NORMAL ? "正常" : status == AGENT_LOST ? "代理与主节点连接中断" : "代理未启动");
        });
        logger.info("代理状态检查完成, targetPage: {}, 数量: {}", targetPage, monitorInfos.size());
    }

    /**
     * True when the robot on ip answers.
     */
    public boolean checkAgentStartStatus(String ip) {
        return HttpClient.parseRs(HttpClient.doPostSecurity("CHECK", HttpClient.SERVER_PLUGIN, ip, new HashMap<>(), CHECK_TIMEOUT, CHECK_TIMEOUT));
    }

    /**
     * Starts the robot of the monitor's own machine (bin/startup.sh in its monitor dir) unless it
     * answers, and waits for it to answer; a robot of another machine that does not answer cannot
     * be reached to start.
     */
    public boolean startAgentAndWait(String ip) {
        if (checkAgentStartStatus(ip)) {
            return true;
        }
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null || !MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
            logger.error("代理未启动且不在主节点机器上, 无法启动: {}", ip);
            return false;
        }
        CommandUtil.execSystemCommand("nohup sh bin/startup.sh >/dev/null 2>&1 &", machine.getMonitorDir());
        return waitAgent(ip, true);
    }

    /**
     * Shuts the robot on ip down (server plugin's NettyShutdown) and waits until it no longer
     * answers.
     */
    public boolean stopAgent(String ip) {
        HttpClient.doPostSecurity("NettyShutdown", HttpClient.SERVER_PLUGIN, ip, new HashMap<>(), CHECK_TIMEOUT, CHECK_TIMEOUT);
        boolean stopped = waitAgent(ip, false);
        if (stopped) {
            MonitorAgentManager.getInstance().updateStatusByIp(ip, 0);
        }
        return stopped;
    }

    /**
     * Starts the robot of each agent (startAgentAndWait) and tells the page of each; the ips
     * started.
     */
    public List<String> batchStartAgent(BatchAgentReq batchAgentReq) {
        return batch(batchAgentReq, "batchStartAgent", this::startAgentAndWait, "启动");
    }

    public List<String> batchStopAgent(BatchAgentReq batchAgentReq) {
        return batch(batchAgentReq, "batchStopAgent", this::stopAgent, "停止");
    }

    /**
     * Stops, then starts the robot of each agent; the ips started again.
     */
    public List<String> batchReStartAgent(BatchAgentReq batchAgentReq) {
        return batch(batchAgentReq, "batchReStartAgent", ip -> stopAgent(ip) && startAgentAndWait(ip), "重启");
    }

    private List<String> batch(BatchAgentReq batchAgentReq, String type, Predicate<String> operation, String name) {
        List<String> done = new ArrayList<>();
        for (BatchAgentDTO agent : batchAgentReq.getServer()) {
            boolean ok = operation.test(agent.getIp());
            if (ok) {
                done.add(agent.getIp());
            }
            SendWsProcessor.getInstance().sendWebsocket(batchAgentReq.getTargetPage(), type, WebsocetRsStatus.LOADING,
                    MonitorInfo.builder().ip(agent.getIp()).message(name + (ok ? "代理成功" : "代理失败")).build());
        }
        return done;
    }

    /**
     * Drops the machine in use with that ip (isDeleted 1) and its agent; false when there is none.
     */
    public boolean deleteAgentMachineIp(DeleteAgentMachineIp deleteAgentMachineIp) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(deleteAgentMachineIp.getIp());
        if (machineId == null) {
            logger.error("删除代理机器失败, 机器不存在: {}", deleteAgentMachineIp.getIp());
            return false;
        }
        MonitorAgentManager.getInstance().unRegister(machineId);
        return jdbcTemplate().update("update machine_info set isDeleted = 1 where id = ?", machineId) > 0;
    }

    /**
     * Stops the robot of each agent (ip) and removes the agent; the ips removed.
     */
    public List<String> batchUnregister(List<Map<String, Object>> agents) {
        List<String> removed = new ArrayList<>();
        for (Map<String, Object> agent : agents) {
            String ip = String.valueOf(agent.get("ip"));
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
            if (machineId == null) {
                logger.error("注销代理失败, 机器不存在: {}", ip);
                continue;
            }
            stopAgent(ip);
            MonitorAgentManager.getInstance().unRegister(machineId);
            removed.add(ip);
        }
        return removed;
    }

    public boolean updateAliasByIp(Map<String, Object> requestBody) {
        return jdbcTemplate().update("update monitoragent set alias=? where ip=?", requestBody.get("alias"), requestBody.get("ip")) > 0;
    }

    /**
     * Sets the robot port of the agent of requestBody's ip.
     */
    public boolean updateData(Map<String, Object> requestBody) {
        return jdbcTemplate().update("update monitoragent set port=? where ip=?", String.valueOf(requestBody.get("port")), requestBody.get("ip")) > 0;
    }

    /**
     * The name of the newest robot package, null when there is none.
     */
    public String findAgentZip() {
        File zip = agentZip();
        return zip == null ? null : zip.getName();
    }

    /**
     * Uploads the newest robot package to the robot of requestBody's ip, which keeps it in its
     * upgrade directory; the outcome after the progress prefix (e.g. "1/1:").
     */
    public String updateAgent(Map<String, Object> requestBody, String progress) {
        String ip = String.valueOf(requestBody.get("ip"));
        File zip = agentZip();
        if (zip == null) {
            return progress + ip + " 未找到代理升级包";
        }
        try {
            return progress + ip + " " + upload(ip, zip);
        } catch (Exception e) {
            logger.error("上传代理升级包失败, ip: " + ip, e);
            return progress + ip + " 上传代理升级包失败: " + e.getMessage();
        }
    }

    /**
     * Uploads the robot package fileName of updateAgent (the newest robot package when none is
     * named) to the robot of each ip of ipList, telling the page each outcome with the progress up
     * to percentMax (1 when not given); the agents that did not take it, with the reason.
     */
    public List<MonitorInfo> batchUpdateAgent(BatchUpdateReq batchUpdateReq) {
        File zip = StringUtils.isBlank(batchUpdateReq.getFileName()) ? agentZip()
                : new File(new File(RuntimeUtil.getWebAppRootPath(), AGENT_UPDATE_DIR), new File(batchUpdateReq.getFileName()).getName());
        float percentMax = batchUpdateReq.getPercentMax() == null ? 1f : batchUpdateReq.getPercentMax();
        List<String> ips = batchUpdateReq.getIpList();
        List<MonitorInfo> failed = new ArrayList<>();
        for (int i = 0; i < ips.size(); i++) {
            String ip = ips.get(i);
            String message;
            if (zip == null || !zip.isFile()) {
                message = "未找到代理升级包";
            } else {
                try {
                    message = upload(ip, zip);
                } catch (Exception e) {
                    logger.error("上传代理升级包失败, ip: " + ip, e);
                    message = "上传代理升级包失败: " + e.getMessage();
                }
            }
            MonitorInfo info = MonitorInfo.builder().ip(ip).message(message)
                    .percent(BigDecimal.valueOf(percentMax * (i + 1) / ips.size()).setScale(2, RoundingMode.HALF_UP)).build();
            if (!"success".equals(message)) {
                failed.add(info);
            }
            SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateAgent", WebsocetRsStatus.LOADING, info);
        }
        return failed;
    }

    /**
     * The robot's answer to the package: "success" or why not.
     */
    private String upload(String ip, File zip) {
        Object port = getAgentDataByIp(ip).get("port");
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new FileSystemResource(zip));
        String resp = new RestTemplate().postForObject("http://" + ip + ":" + port + "/cu/uploadFile/updateMasterAndAgentPackage.json", body, String.class);
        return JSON.parseObject(resp).getString("message");
    }

    /**
     * The config options of monitor_config_options, only those of the DTO's configType when it is
     * given.
     */
    public List<MonitorConfigOptionsDTO> getMonitorConfigOptions(MonitorConfigOptionsDTO dto) {
        String sql = "select id, config_type, config_key, config_value from monitor_config_options";
        BeanPropertyRowMapper<MonitorConfigOptionsDTO> mapper = new BeanPropertyRowMapper<>(MonitorConfigOptionsDTO.class);
        return StringUtils.isBlank(dto.getConfigType()) ? jdbcTemplate().query(sql + " order by config_key", mapper)
                : jdbcTemplate().query(sql + " where config_type = ? order by config_key", mapper, dto.getConfigType());
    }

    /**
     * The config options of E10; sets the DTO's configType to E10.
     */
    public List<MonitorConfigOptionsDTO> getE10ConfigOptions(MonitorConfigOptionsDTO dto) {
        dto.setConfigType(E10_CONFIG_TYPE);
        return getMonitorConfigOptions(dto);
    }

    /**
     * Adds the option under a new id.
     */
    public boolean addMonitorConfigOptions(MonitorConfigOptionsDTO dto) {
        return jdbcTemplate().update("insert into monitor_config_options(id, config_type, config_key, config_value) values(?,?,?,?)",
                UUID.randomUUID().toString(), dto.getConfigType(), dto.getConfigKey(), dto.getConfigValue()) > 0;
    }

    /**
     * Sets type, key and value of the option of the DTO's id.
     */
    public boolean updateMonitorConfigOptions(MonitorConfigOptionsDTO dto) {
        return jdbcTemplate().update("update monitor_config_options set config_type = ?, config_key = ?, config_value = ? where id = ?",
                dto.getConfigType(), dto.getConfigKey(), dto.getConfigValue(), dto.getId()) > 0;
    }

    public boolean deleteMonitorConfigOptions(MonitorConfigOptionsDTO dto) {
        return jdbcTemplate().update("delete from monitor_config_options where id = ?", dto.getId()) > 0;
    }

    /**
     * The version the robot on ip reports (its version.json), null when it does not answer.
     */
    public String getVersionDataByIp(String ip) {
        Object port = getAgentDataByIp(ip).get("port");
        Map<String, Object> rs = HttpClient.doGetAndTimeOut("http://" + ip + ":" + port + "/version.json", "UTF-8", "-1", CHECK_TIMEOUT);
        Object content = rs.get("content");
        return Integer.valueOf(200).equals(rs.get("code")) && content != null ? JSON.parseObject(content.toString()).getString("message") : null;
    }

    /**
     * Every agent (ip, alias) with the version of its robot.
     */
    public List<Map<String, Object>> getVersionData() {
        return getAllMS().parallelStream().map(agent -> {
            Map<String, Object> data = new HashMap<>();
            data.put("ip", agent.get("ip"));
            data.put("alias", agent.get("alias"));
            data.put("version", getVersionDataByIp((String) agent.get("ip")));
            return data;
        }).collect(Collectors.toList());
    }

    private File agentZip() {
        File[] zips = new File(RuntimeUtil.getWebAppRootPath(), "updateMaster").listFiles(f -> f.getName().startsWith(AGENT_ZIP_PREFIX) && f.getName().endsWith(".zip"));
        return zips == null ? null : Arrays.stream(zips).max(Comparator.comparingLong(File::lastModified)).orElse(null);
    }

    private boolean waitAgent(String ip, boolean answering) {
        long deadline = System.currentTimeMillis() + WAIT;
        while (checkAgentStartStatus(ip) != answering) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * The newest version log of the monitor itself (type MASTER); null when none was logged.
     */
    public static MonitorVersionLogs getMonitorNewVersionLog() {
        QueryWrapper<MonitorVersionLogs> query = new QueryWrapper<>();
        query.eq("monitor_type", "MASTER").orderByDesc("update_time");
        List<MonitorVersionLogs> logs = SpringContextUtil.getBean(MonitorVersionLogsMapper.class).selectList(query);
        return logs.isEmpty() ? null : logs.get(0);
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }
}
