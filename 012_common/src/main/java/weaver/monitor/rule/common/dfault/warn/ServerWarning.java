/*
 * Base for host resource warnings: getData looks up the machine from the machine_id condition, and
 * getWarningValue maps a type name to a table and SQL query for that machine's IP. Averaged types
 * read the last six minutes and must first pass isSampleDataValid, which requires enough rows
 * spread over enough time, while the port and login user types read only the latest row. An
 * unknown type, an insufficient sample or a failed query yields null, which getData passes on as
 * no data.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 *  用于一些容器宿主机资源的告警
 */
public abstract class ServerWarning {

    private JdbcTemplate   jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final Logger logger = Logger.getLogger(ServerWarning.class);

    //数据表中的日期字段固定格式
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    /**
     * These settings override the defaults of 10 samples and 180 seconds in isSampleDataValid;
     * missing, empty or unparsable values keep the defaults.
     */
    private static final String KEY_MIN_SAMPLE_COUNT = "warning.server.minSampleCount";
    private static final String KEY_MIN_TIME_SPAN = "warning.server.minTimeSpanSeconds";

    /**
     * conditions must hold machine_id, since toString is called on it; a null value from
     * getWarningValue becomes a null result.
     */
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions, String dataType){
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(conditions.get("machine_id").toString());
        Double avgValue = getWarningValue(machineInfo, dataType);
        if(avgValue != null){
            return WarnRawDataList.newWarnRawDataList(avgValue);
        }
        return null;
    }

    /**
     * Accepts a Timestamp or a LocalDateTime, the latter read in the system default zone; null or
     * any other type gives 0, which the caller treats as no data.
     */
    private static long toEpochMillis(Object timeObj) {
        if (timeObj == null) return 0;
        if (timeObj instanceof Timestamp) {
            return ((Timestamp) timeObj).getTime();
        } else if (timeObj instanceof LocalDateTime) {
            return ((LocalDateTime) timeObj)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
        }
        return 0;
    }

    /**
     * Requires at least minSampleCount rows for the IP after startTime, with newest minus oldest
     * INFO_TIME spanning at least minTimeSpanSeconds; with the defaults, 12 rows from 10:00:10 to
     * 10:02:40 span only 150s, so the check fails and the shortfall is logged.
     */
    private boolean isSampleDataValid(String tableName, String startTime, String ip) {
        int minSampleCount = 10;
        int minTimeSpanSeconds = 180;
        try {
            String countStr = SystemSetting.getProperty(KEY_MIN_SAMPLE_COUNT);
            if (countStr != null && !countStr.isEmpty()) minSampleCount = Integer.parseInt(countStr);
        } catch (Exception ignored) {
        }
        try {
            String spanStr = SystemSetting.getProperty(KEY_MIN_TIME_SPAN);
            if (spanStr != null && !spanStr.isEmpty()) minTimeSpanSeconds = Integer.parseInt(spanStr);
        } catch (Exception ignored) {
        }
        String sql = String.format(
            "select COUNT(*) c, MIN(INFO_TIME) min, MAX(INFO_TIME) max from %s where INFO_TIME > ? and IP=?",
            tableName);
        try {
            Map<String, Object> result = jdbcTemplate.queryForMap(sql, startTime, ip);
            long count = ((Number) result.get("c")).longValue();
            long minTimeMs = toEpochMillis(result.get("min"));
            long maxTimeMs = toEpochMillis(result.get("max"));
            // An empty window gives null MIN and MAX, which toEpochMillis maps to 0, so the sample
            // counts as invalid.
            if (minTimeMs == 0 || maxTimeMs == 0)
                return false;
            long timeSpanMs = maxTimeMs - minTimeMs;
            long minTimeSpanMs = minTimeSpanSeconds * 1000L;
            if (count >= minSampleCount && timeSpanMs >= minTimeSpanMs) {
                return true;
            }
            logger.errorOneDay("告警样本数据不足,表:{},IP:{},样本数:{},时间跨度:{}ms,要求:>={}条且>={}ms",
                "insufficientSample_" + ip + "_" + tableName, tableName, ip, count, timeSpanMs, minSampleCount, minTimeSpanMs);
            return false;
        } catch (Exception e) {
            // A failed count query does not block the warning; the value query in getWarningValue
            // still runs.
            return true;
        }
    }

    /**
     * Averages are scaled to percent for cpu, serverMem and serverHandle, and the other averaged
     * types keep their stored units.
     */
    private Double getWarningValue(MachineInfo machineInfo, String type){
        String sql = null;
        String startTime = sdf.format(System.currentTimeMillis() - 6 * 60 * 1000);//截取6min数据作为样本
        String ip = machineInfo.getIp();
        String tableName = null;
        if ("cpu".equals(type)) {
            tableName = "CPU_INFO";
            sql = "select avg(TOTAL_CPU * 100) from CPU_INFO where INFO_TIME > ? and IP=?";
        }else if ("serverMem".equals(type)) {
            tableName = "MEM_INFO";
            sql = "select avg(MEMUSAGE * 100) from MEM_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverPorts".equals(type)) {
            // No tableName is set, so this latest-row query skips the sample check and binds only
            // the IP; PORTS is read as a Double.
            sql = "select PORTS from PORT_INFO where IP=? order by INFO_TIME desc limit 1";
        } else if ("serverLoadAvg".equals(type)) {
            tableName = "LOADAVG_INFO";
            sql = "select avg(LOADAVG15) from LOADAVG_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverNetRx".equals(type)) {
            tableName = "NET_INFO";
            sql = "select AVG(RXKB) from NET_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverNetTx".equals(type)) {
            tableName = "NET_INFO";
            sql = "select AVG(TXKB) from NET_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverDiskRead".equals(type)) {
            tableName = "IO_INFO";
            sql = "select AVG(`READ`) from IO_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverDiskWrite".equals(type)) {
            tableName = "IO_INFO";
            sql = "select AVG(`WRITE`) from IO_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverLoginUsers".equals(type)) {
            sql = "select USERS from USER_INFO where IP=? order by INFO_TIME desc limit 1";
        } else if ("serverHandle".equals(type)) {
            tableName = "server_handle_info";
            sql = "select avg(CURRENT_HANDLES * 1.0 / nullif(MAX_HANDLES, 0) * 100) from " +
                "server_handle_info where INFO_TIME > ? and IP=?";
        }
        // Unknown types return null before any query runs.
        if(sql == null){
            return null;
        }
        if (tableName != null && !"serverLoginUsers".equals(type) && !"serverPorts".equals(type)) {
            if (!isSampleDataValid(tableName, startTime, ip)) {
                return null;
            }
        }
        try {
            if ("serverLoginUsers".equals(type) || "serverPorts".equals(type)) {
                return jdbcTemplate.queryForObject(sql, Double.class, ip);
            }
            // avg over no rows returns NULL, which comes back as null and so produces no warning
            // data.
            return jdbcTemplate.queryForObject(sql, Double.class, startTime, ip);
        } catch (Exception e) {
            // Failures are logged under a key built from IP and type, then treated as having no
            // value.
            logger.errorOneDay("告警值查询失败,类型:{},IP:{},异常:{}",
                "warningValueQueryFailed_" + ip + "_" + type, type, ip, e.toString());
            return null;
        }
    }
}
