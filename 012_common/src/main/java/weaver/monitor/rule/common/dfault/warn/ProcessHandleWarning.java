/*
 * Computes a process handle usage warning value: the average percentage of current to maximum
 * handles recorded for the server in process_handle_info over the last six minutes. Servers whose
 * name contains "weaver-im" get a false result instead, while query errors or an empty window give
 * null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class ProcessHandleWarning implements WarnData {

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String serverId = (String) conditions.get("SERVERID");
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        if (serverInfo.getServerName().contains("weaver-im"))
            return WarnRawDataList.newWarnRawDataList(false);
        //取6分钟以内的数据取平均值作为告警值
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        // The cutoff is text in DATE_FORMAT_PATTERN compared against INFO_TIME; at 10:06:00, only
        // rows after 10:00:00 count.
        String startTime = sdf.format(System.currentTimeMillis() - 6 * 60 * 1000);
        try {
            // nullif turns a zero MAX_HANDLES into NULL, so avg skips that row instead of dividing
            // by zero, and the 1.0 factor keeps the division from truncating.
            Double avgValue = jdbcTemplate.queryForObject(
                "select avg(CURRENT_HANDLES * 1.0 / nullif(MAX_HANDLES, 0) * 100) from process_handle_info where SERVER_ID = ? and " +
                    "INFO_TIME > ?",
                Double.class,
                serverId, startTime
            );
            if (avgValue == null) {
                return null;
            }
            return WarnRawDataList.newWarnRawDataList(avgValue);
        } catch (Exception e) {
            return null;
        }
    }
}
