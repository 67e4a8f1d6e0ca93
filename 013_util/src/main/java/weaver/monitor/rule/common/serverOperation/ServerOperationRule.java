package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.db.ConcurrentInfo;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The samples of machines and services over a time window (CPU of cpu_info, JVM memory, concurrent
 * requests, druid and thread pools, service CPU), the services' metaspace limit and their thread
 * dumps.
 */
public class ServerOperationRule {
    private static final Logger logger = Logger.getLogger(ServerOperationRule.class);
    private static final Pattern MAX_METASPACE = Pattern.compile("-XX:MaxMetaspaceSize=(\\S+)");
    private static final Pattern SIZE = Pattern.compile("(\\d+)([kKmMgGtT]?)");

    /** MaxMetaspaceSize by service id and process id; a restarted service is read again */
    private final Map<String, String> maxMetaspaceCache = new ConcurrentHashMap<>();

    private static class Holder {
        private static final ServerOperationRule INSTANCE = new ServerOperationRule();
    }

    public static ServerOperationRule getInstance() {
        return Holder.INSTANCE;
    }

    public List<CpuInfo> queryCPUInfo(Date start, Date end, String ip) {
        return jdbc().query("select id, info_time, total_cpu from cpu_info where ip = ? and info_time >= ? and info_time <= ? order by info_time",
                new BeanPropertyRowMapper<>(CpuInfo.class), ip, Const.SIMPLE_DATE_FORMAT.format(start), Const.SIMPLE_DATE_FORMAT.format(end));
    }

    public List<ServerCpuData> queryServerCPUInfo(Date start, Date end, String serverId) {
        return jdbc().query("select id, server_id, cpu, create_time from server_cpu_data where server_id = ? and create_time >= ? and create_time <= ? order by create_time",
                new BeanPropertyRowMapper<>(ServerCpuData.class), serverId, new Timestamp(start.getTime()), new Timestamp(end.getTime()));
    }

    /**
     * The JVM memory samples of the service, metaspace used in KB.
     */
    public List<MemInfo> captureAppMemDatas(Date start, Date end, String serverId) {
        return jdbc().query("select INFO_TIME, P_USED from JVM_MEM_INFO where SERVERID = ? and INFO_TIME >= ? and INFO_TIME <= ? order by INFO_TIME", (rs, i) -> {
            MemInfo memInfo = new MemInfo();
            memInfo.setCurrentTime(rs.getTimestamp("INFO_TIME").getTime());
            memInfo.setPUsed(rs.getLong("P_USED"));
            return memInfo;
        }, serverId, new Timestamp(start.getTime()), new Timestamp(end.getTime()));
    }

    public List<ConcurrentInfo> queryConcurrentInfo(Date start, Date end, String serverId) {
        return jdbc().query("select ID, SERVERID as server_id, IP, INFO_TIME, CONCURRENT from CONCURRENT_INFO where SERVERID = ? and INFO_TIME >= ? and INFO_TIME <= ? order by INFO_TIME",
                new BeanPropertyRowMapper<>(ConcurrentInfo.class), serverId, new Timestamp(start.getTime()), new Timestamp(end.getTime()));
    }

    public List<ThreadPoolInfo> queryThreadPool(Date start, Date end, String serverId) {
        return jdbc().query("select * from thread_pool_info where server_id = ? and create_time >= ? and create_time <= ? order by create_time",
                new BeanPropertyRowMapper<>(ThreadPoolInfo.class), serverId, new Timestamp(start.getTime()), new Timestamp(end.getTime()));
    }

    public List<DBPoolRes> queryDBPool(Date start, Date end, String serverId) {
        return jdbc().query("select * from e10druidpoolinfo where SERVERID = ? and INFO_TIME >= ? and INFO_TIME <= ? order by INFO_TIME",
                (rs, i) -> dbPoolRes(rs), serverId, new Timestamp(start.getTime()), new Timestamp(end.getTime()));
    }

    /**
     * The druid pools of the service in its last sample at or before time (epoch milliseconds).
     */
    public List<DBPoolRes> queryDBPoolData(long time, String serverId) {
        return jdbc().query("select * from e10druidpoolinfo where SERVERID = ? and INFO_TIME = (select max(INFO_TIME) from e10druidpoolinfo where SERVERID = ? and INFO_TIME <= ?)",
                (rs, i) -> dbPoolRes(rs), serverId, serverId, new Timestamp(time));
    }

    /**
     * The -XX:MaxMetaspaceSize of the service's process (e.g. 512m); null when the process or the
     * option is not found.
     */
    public String getMaxMetaspaceSizeWithCache(String serverId, ServerInfo serverInfo) {
        Integer pid = serverInfo.getPid();
        if (pid == null) {
            return null;
        }
        String key = serverId + ":" + pid;
        String cached = maxMetaspaceCache.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            for (OSProcessSimple process : OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo())) {
                if (process.getProcessID() == pid && process.getCommandLine() != null) {
                    Matcher matcher = MAX_METASPACE.matcher(process.getCommandLine());
                    if (matcher.find()) {
                        maxMetaspaceCache.put(key, matcher.group(1));
                        return matcher.group(1);
                    }
                }
            }
        } catch (RobotStatusException e) {
            logger.error("获取服务进程失败: " + serverInfo.getIpPortServerName(), e);
        }
        return null;
    }

    /**
     * A JVM size (512m, 1g, 262144k, or bytes) in KB; -1 when it is no size.
     */
    public long parseMaxMetaspaceSizeToKb(String size) {
        Matcher matcher = SIZE.matcher(size == null ? "" : size.trim());
        if (!matcher.matches()) {
            return -1;
        }
        long value = Long.parseLong(matcher.group(1));
        switch (matcher.group(2).toLowerCase()) {
            case "k":
                return value;
            case "m":
                return value * 1024;
            case "g":
                return value * 1024 * 1024;
            case "t":
                return value * 1024 * 1024 * 1024;
            default:
                return value / 1024;
        }
    }

    /**
     * Dumps the threads of the local process pid with the JDK's jstack into the thread info
     * directory (jstack_serverName_port_time.txt); the file's path, null when the dump failed.
     */
    public String generateResinJstack(Integer pid, String serverName, String serverPort) {
        File file = new File(RuntimeUtil.getThreadInfoPath(), "jstack_" + serverName + "_" + serverPort + "_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
        try {
            String jstack = new File(System.getProperty("java.home"), "bin/jstack").getAbsolutePath();
            List<String> lines = CommandUtil.execDirectCommand(null, null, jstack, "-l", String.valueOf(pid));
            FileUtils.writeLines(file, "UTF-8", lines);
            logger.info("jstack已生成: {}", file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            logger.error("jstack生成失败, pid: " + pid + ", 服务: " + serverName, e);
            return null;
        }
    }

    private static DBPoolRes dbPoolRes(java.sql.ResultSet rs) throws java.sql.SQLException {
        return DBPoolRes.builder()
                .ID(rs.getLong("ID"))
                .name(rs.getString("NAME"))
                .INFO_TIME(rs.getTimestamp("INFO_TIME").getTime())
                .ActiveCount(rs.getInt("ActiveCount"))
                .InitialSize(rs.getInt("InitialSize"))
                .MaxActive(rs.getInt("MaxActive"))
                .build();
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }
}
