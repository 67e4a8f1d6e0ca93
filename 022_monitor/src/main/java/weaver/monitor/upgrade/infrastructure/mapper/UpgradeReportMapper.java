package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.util.SpringContextUtil;

/**
 * The up_upgrade_report rows of the monitor's database (the "EM" of the names: the monitor's own).
 */
public class UpgradeReportMapper {

    public List<UpgradeReport> getListInEM(String taskId, String reportType) {
        return SpringContextUtil.getBean(JdbcTemplate.class).query(
                "select * from up_upgrade_report where task_id = ? and report_type = ?", (rs, i) -> {
                    UpgradeReport report = new UpgradeReport();
                    report.setTaskId(rs.getString("task_id"));
                    report.setReportType(UpgradeReport.ReportEnum.parse(rs.getString("report_type")));
                    report.setServerName(rs.getString("server_name"));
                    report.setIp(rs.getString("ip"));
                    report.setTitle(rs.getString("title"));
                    report.setDetail(rs.getString("detail"));
                    return report;
                }, taskId, reportType);
    }
}
