package weaver.monitor.upgrade.domain;

/**
 * One row of an upgrade's report: a check's finding (detail, JSON) on one server of the task.
 */
public class UpgradeReport {

    /**
     * The checks a report has a section for, stored by their key.
     */
    public enum ReportEnum {
        FILE_CHANGE("fileChange", "文件变动检查"),
        FILE_LIST("fileList", "文件列表检查"),
        JAR_DUPLICATE("jarDuplicate", "Jar包冲突检查");

        private final String key;
        private final String name;

        ReportEnum(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public static ReportEnum parse(String key) {
            for (ReportEnum e : values()) {
                if (e.key.equals(key)) {
                    return e;
                }
            }
            return null;
        }
    }

    private String taskId;
    private ReportEnum reportType;
    private String serverName;
    private String ip;
    private String title;
    private String detail;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public ReportEnum getReportType() { return reportType; }
    public void setReportType(ReportEnum reportType) { this.reportType = reportType; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
}
