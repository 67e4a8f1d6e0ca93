/*
 * Scans the CPU samples recorded over the past week and reports, for each server IP, every stretch
 * of sustained high CPU usage. examine collects the distinct IPs that have samples in the window,
 * then calls checkCPU once per IP with the same time bounds. checkCPU loads that IP's samples in
 * time order through the row mapper and groups them into high-usage runs. Each run becomes one
 * result row with the IP, its time span and the error type's name, and any such row switches the
 * result to a warning. Repair and rollback do nothing.
 */
package weaver.monitor.rule.examine.serverPerformance;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.common.Const;
import weaver.monitor.common.ExamineType;
import weaver.monitor.common.RepairActionType;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.serverOperation.CpuInfo;
import weaver.monitor.rule.template.ExamineExecutableTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ServerPerformanceRule extends ExamineExecutableTemplate {

    private JdbcTemplate jdbcTemplate;
    private static final int days = 7;

    public ServerPerformanceRule() {
        // The JdbcTemplate is taken from the Spring context when the rule is built, so the context
        // must already be running before this constructor is called.
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    @Override
    public String getDesc() {
        return "检查近一周服务器CPU使用情况。";
    }

    @Override
    public ExamineType getExamineType() {
        return ExamineType.服务器;
    }

    @Override
    public String getName() {
        return "检查服务器CPU使用情况";
    }

    @Override
    public ExamineResult examine(Map<String, Object> data) {

        long endTime = System.currentTimeMillis();
        // 604800000 ms is 7 × 24 × 3600 × 1000, one week back from now.
        long startTime = System.currentTimeMillis() - 604800000L;
        String endStr = Const.SIMPLE_DATE_FORMAT.format(new Date(endTime));
        String startStr = Const.SIMPLE_DATE_FORMAT.format(new Date(startTime));

        List<Map<String, String>> rsData = new ArrayList<>();
        // Both bounds are exclusive, so a sample stamped exactly at startStr or endStr is left out
        // here and in checkCPU.
        String ipSql = "SELECT DISTINCT IP FROM CPU_INFO where  INFO_TIME > ? AND INFO_TIME < ?";

        List<Map<String, Object>> ips = jdbcTemplate.queryForList(ipSql, new Object[] {startStr, endStr});
        ExamineResult result = new ExamineResult();
        boolean warning = false;
        // The warning flag starts false and becomes true only when at least one high-usage run is
        // found for some IP.
        result.setWarning(warning);
        if (ips != null && !ips.isEmpty()) {
            for (Map<String, Object> ip : ips) {
                String ipStr = (String)ip.get("IP");
                List<VOCpuTime> voCpuTimes = checkCPU(ipStr, startStr, endStr);
                // A null return means the IP had no samples or the query failed, and either way it
                // adds no rows.
                if(voCpuTimes == null || voCpuTimes.isEmpty()) {
                    continue;
                }
                for(VOCpuTime voCpuTime : voCpuTimes){
                    Map<String, String> rsMap = new HashMap<>();
                    rsMap.put("ip",ipStr);
                    rsMap.put("time",  voCpuTime.getStartTime() + " ~ " + voCpuTime.getEndTime());
                    rsMap.put("data", voCpuTime.getType().getName());
                    rsData.add(rsMap);
                    result.setWarning(true);
                }

            }
        }

        // The repair action type is set to GENERAL even when no warning was raised.
        result.setRepairActionType(RepairActionType.GENERAL);
        result.setData(rsData);
        return result;
    }

    // Reports every run of at least 5 consecutive samples with CPU usage at or above 80%.
    private List<VOCpuTime> checkCPU(String ipStr, String startStr, String endStr) {
        String poolSqlQuery = "SELECT * FROM CPU_INFO where IP = ? AND INFO_TIME > ? AND INFO_TIME < ? ORDER BY INFO_TIME ASC";
        try{
            // Ascending INFO_TIME order is what makes adjacent list entries consecutive samples,
            // so the run detection depends on it.
            List<CpuInfo> voCpus = jdbcTemplate.query(poolSqlQuery, new Object[] {ipStr, startStr, endStr}, cpuInfoRowMapper);
            if(voCpus == null || voCpus.isEmpty()){
                return null;
            }

            List<VOCpuTime> voCpuTimes = new ArrayList<VOCpuTime>();
            List<CpuInfo> voCpuQueue = new CopyOnWriteArrayList<CpuInfo>();
            for(CpuInfo voCpu : voCpus){
                // totalCpu is scaled by 100 before the 80 threshold is applied, so a stored 0.85
                // becomes 85.0 and counts as high.
                float cpuUse = voCpu.getTotalCpu() * 100;
                    if(cpuUse >= 80) {
                        voCpuQueue.add(voCpu);
                    } else{
                        // A low sample ends the current run. For example, five high samples
                        // followed by a low one give one run from the first to the fifth sample's
                        // time, while four high samples followed by a low one are dropped.
                        int size = voCpuQueue.size();
                        if(size >= 5) {
                            VOCpuTime voCpuTime = new VOCpuTime();
                            voCpuTime.setType(ErrorType.CPU_HIGH);
                            voCpuTime.setStartTime(voCpuQueue.get(0).getInfoTime());
                            voCpuTime.setEndTime(voCpuQueue.get(size-1).getInfoTime());
                            voCpuTimes.add(voCpuTime);
                        }
                        voCpuQueue.clear();
                    }
            }
            // A run still open at the last sample has no low sample after it, so it is closed here
            // with the same five-sample minimum.
            int size = voCpuQueue.size();
            if(size >= 5) {
                VOCpuTime voCpuTime = new VOCpuTime();
                voCpuTime.setType(ErrorType.CPU_HIGH);
                voCpuTime.setStartTime(voCpuQueue.get(0).getInfoTime());
                voCpuTime.setEndTime(voCpuQueue.get(size-1).getInfoTime());
                voCpuTimes.add(voCpuTime);
            }
            voCpuQueue.clear();
            return voCpuTimes;
        }catch (Exception e){
            // The error is logged and null is returned, so examine skips this IP instead of
            // failing the whole check.
            logger.error("checkCPU errMsg, {}", e.getMessage());
            return null;
        }

    }

    /**
     * Columns are read by position (1 id, 2 info time, 3 total CPU), so this mapping relies on the
     * column order that SELECT * returns from CPU_INFO.
     */
    private RowMapper<CpuInfo> cpuInfoRowMapper = new RowMapper<CpuInfo>() {
        @Override
        public CpuInfo mapRow(ResultSet rs, int rowNum)
                throws SQLException {
            try{
                CpuInfo c = new CpuInfo();
                c.setId(rs.getInt(1));
                c.setInfoTime(rs.getString(2));
                c.setTotalCpu(rs.getFloat(3));
                return c;
            }catch(Exception e){
                logger.warn("PoolStatistics row mapper error, {}",e.getMessage());
                return null;
            }
        }
    };

    @Override
    public RepairResult repair(Map<String, Object> data) {
        // This rule has no automatic repair, so both repair and rollback return null.
        return null;
    }

    @Override
    public RepairResult rollback(Map<String, Object> data) {
        return null;
    }
}
