package weaver.monitor.rule.common.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The robots (agents) of monitoragent as the rules and the UI see them, each with its machine.
 */
public class MonitorAgentService {

    private static final String AGENT_SQL = "select a.ID, a.ip, a.port, a.monitorstatus, a.machine_id, m.machine_name, m.monitor_dir"
            + " from monitoragent a left join machine_info m on a.machine_id = m.id";

    /** copy scripts sent to the agents, by ip; created by the agent console */
    public static Map<String, String> cpShell;

    private final RowMapper<MonitorInfo> monitorInfoMapper = (rs, i) -> MonitorInfo.builder()
            .serverId(rs.getString("ID"))
            .ip(rs.getString("ip"))
            .port(rs.getString("port"))
            .monitorStatus((Integer) rs.getObject("monitorstatus", Integer.class))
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
    public PageInfo<MonitorInfo> getPageMSForNewContainerDeploy(Integer monitorstatus, Integer page, Integer size) {
        String sql = AGENT_SQL + (monitorstatus == null ? "" : " where a.monitorstatus = ?") + " order by a.ip";
        Object[] params = monitorstatus == null ? null : new Object[]{monitorstatus};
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
}
