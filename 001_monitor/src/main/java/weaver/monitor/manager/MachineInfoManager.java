package weaver.monitor.manager;

import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads and writes the machines of machine_info. The monitor's own machine is the row with the
 * fixed id MASTER_MACHINE_ID; it is cached until resetLocalCache.
 */
public class MachineInfoManager {

    public static final String MASTER_MACHINE_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";

    private static final String COLUMNS = "select m.id, m.ip, m.machine_name, m.machine_type, m.monitor_dir, m.enable, m.isDeleted,"
            + " (select max(a.is_container_deploy) from monitoragent a where a.machine_id = m.id) as is_container_deploy from machine_info m";

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private volatile MachineInfo localMachine;

    private MachineInfoManager() {
    }

    private static class MachineInfoManagerHolder {
        private static final MachineInfoManager HOLDER = new MachineInfoManager();
    }

    public static MachineInfoManager getInstance() {
        return MachineInfoManagerHolder.HOLDER;
    }

    private final RowMapper<MachineInfo> rowMapper = (rs, i) -> MachineInfo.builder()
            .id(rs.getString("id"))
            .ip(rs.getString("ip"))
            .machineName(rs.getString("machine_name"))
            .machineType(rs.getString("machine_type"))
            .monitorDir(rs.getString("monitor_dir"))
            .enable(rs.getString("enable"))
            .isMaster(MASTER_MACHINE_ID.equals(rs.getString("id")))
            .isContainerDeploy(rs.getObject("is_container_deploy", Integer.class))
            .deleted(rs.getObject("isDeleted", Integer.class))
            .build();

    public boolean isMasterMonitor(String machineId) {
        return MASTER_MACHINE_ID.equals(machineId);
    }

    public MachineInfo getLocalMachine() {
        if (localMachine == null) {
            localMachine = getMachineInfoById(MASTER_MACHINE_ID);
        }
        return localMachine;
    }

    public void resetLocalCache() {
        localMachine = null;
    }

    /**
     * null for an unknown id.
     */
    public MachineInfo getMachineInfoById(String id) {
        List<MachineInfo> list = jdbcTemplate.query(COLUMNS + " where m.id = ?", rowMapper, id);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The machine in use with that ip, null when there is none.
     */
    public MachineInfo getMachineInfoByIp(String ip) {
        List<MachineInfo> list = jdbcTemplate.query(COLUMNS + " where m.ip = ? and m.enable = '1'", rowMapper, ip);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The robot folder of the machine in use with that ip, null when there is none.
     */
    public String getMonitorDir(String ip) {
        MachineInfo machineInfo = getMachineInfoByIp(ip);
        return machineInfo == null ? null : machineInfo.getMonitorDir();
    }

    public List<MachineInfo> getAllMachinInfo() {
        return jdbcTemplate.query(COLUMNS, rowMapper);
    }

    /**
     * Machines in use and not deleted.
     */
    public List<MachineInfo> getEnableMachineInfo() {
        return jdbcTemplate.query(COLUMNS + " where m.enable = '1' and m.isDeleted is null", rowMapper);
    }

    /**
     * The machines in use, as the migration's environment check walks them.
     */
    public List<MachineInfo> getMachineInfos() {
        return getEnableMachineInfo();
    }

    public String getEnableMachineIdByIp(String ip) {
        List<String> ids = jdbcTemplate.queryForList("select id from machine_info where ip = ? and enable = '1'", String.class, ip);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Id of the machine in use with that ip, null when there is none.
     */
    public String getMachineIdByIp(String ip) {
        return getEnableMachineIdByIp(ip);
    }

    /**
     * The machine of the robot registered under monitorId, null when none is.
     */
    public String getMachineIdByMonitorId(String monitorId) {
        List<String> ids = jdbcTemplate.queryForList("select machine_id from monitoragent where ID = ?", String.class, monitorId);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Adds a machine in use, named after its ip, and returns its new id.
     */
    public String addMachineInfo(String machineType, String ip, String monitorDir) {
        String id = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into machine_info(id, ip, machine_name, machine_type, monitor_dir, enable) values(?,?,?,?,?,'1')",
                id, ip, ip, machineType, monitorDir);
        return id;
    }

    /**
     * Sets type and robot directory of the machine in use with that ip; returns the rows changed.
     */
    public int updateMonitorDir(String machineType, String ip, String monitorDir) {
        return jdbcTemplate.update("update machine_info set machine_type = ?, monitor_dir = ? where ip = ? and enable = '1'",
                machineType, monitorDir, ip);
    }

    /**
     * Writes the machine's fields to its row; returns the rows changed.
     */
    public int updateMachine(MachineInfo machineInfo) {
        return jdbcTemplate.update("update machine_info set ip = ?, machine_name = ?, machine_type = ?, monitor_dir = ?, enable = ? where id = ?",
                machineInfo.getIp(), machineInfo.getMachineName(), machineInfo.getMachineType(), machineInfo.getMonitorDir(),
                machineInfo.getEnable(), machineInfo.getId());
    }

    /**
     * True when the machine in use with that ip is the master (the monitor's own machine).
     */
    public boolean isMasterMonitor_ByIp(String ip) {
        return isMasterMonitor(getMachineIdByIp(ip));
    }

    /**
     * Machines in use and not deleted; with onlineOnly only those whose robot is joined
     * (monitoragent.monitorstatus 1) or the master.
     */
    public List<MachineInfo> getAllNormalMachineInfos(boolean onlineOnly) {
        if (!onlineOnly) {
            return getEnableMachineInfo();
        }
        return jdbcTemplate.query(COLUMNS + " where m.enable = '1' and m.isDeleted is null and (m.id = ? or exists "
                + "(select 1 from monitoragent a where a.ip = m.ip and a.monitorstatus = 1))", rowMapper, MASTER_MACHINE_ID);
    }

    /**
     * Machines in use and not deleted, whether their robots are online or not.
     */
    public List<MachineInfo> getAllNormalMachineInfos() {
        return getAllNormalMachineInfos(false);
    }

    /**
     * One page (from 1; all rows without page and size) of the machines in use whose IP or name
     * contains keyword (any without one).
     */
    public PageInfo<MachineInfo> getEnableMachineInfo(String keyword, Integer page, Integer size) {
        String like = "%" + (keyword == null ? "" : keyword.trim()) + "%";
        String sql = COLUMNS + " where m.enable = '1' and m.isDeleted is null and (m.ip like ? or coalesce(m.machine_name, '') like ?) order by m.ip";
        if (page == null || size == null) {
            PageInfo<MachineInfo> all = new PageInfo<>();
            all.setContent(jdbcTemplate.query(sql, rowMapper, like, like));
            return all;
        }
        return JdbcTemplateUtil.queryListForPage(sql, new Object[]{like, like}, rowMapper, page, size);
    }
}
