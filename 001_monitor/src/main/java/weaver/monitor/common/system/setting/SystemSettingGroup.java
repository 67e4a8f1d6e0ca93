/*
 * Names the categories that settings are grouped under; each constant carries a Chinese display
 * label returned by getLabel.
 */
package weaver.monitor.common.system.setting;

public enum SystemSettingGroup {
    PLATFORM("系统平台配置"),
    LOGIN("登录安全"),
    DOMAIN("访问域名"),
    HTTP_POOL("HTTP 连接池"),
    H2("H2 数据库"),
    SERVER_CONTROL("服务启停"),
    SERVER_CHECK("服务检查"),
    CHARSET("启动脚本字符集"),
    WARN("告警阈值"),
    REDIS("Redis / 本地采集"),
    SCAN_SECURITY("扫描安全"),
    CUSTOM("自定义配置");

    private final String label;

    SystemSettingGroup(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
