/*
 * Plain holder for the basic connection and deployment details of one database shown on a page.
 * Each field is set and read as is, with no checks and no default other than null.
 */
package weaver.monitor.rule.common.ui.vo;

public class DbInfoPageBasicInfo {
    /**
     * parsedDbName and parsedIpPort hold values the caller has already parsed; nothing here
     * derives them from dbUrl.
     */
    private String parsedDbName;
    private String parsedIpPort;
    private String dbVersion;
    private String dbUser;
    /**
     * Kept as a plain string like the other fields; this class does no masking or formatting of
     * it.
     */
    private String dbPassGuide;
    private String dbUrl;
    private String dbDeployPath;

    public String getParsedDbName() {
        return parsedDbName;
    }

    public void setParsedDbName(String parsedDbName) {
        this.parsedDbName = parsedDbName;
    }

    public String getParsedIpPort() {
        return parsedIpPort;
    }

    public void setParsedIpPort(String parsedIpPort) {
        this.parsedIpPort = parsedIpPort;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassGuide() {
        return dbPassGuide;
    }

    public void setDbPassGuide(String dbPassGuide) {
        this.dbPassGuide = dbPassGuide;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getDbDeployPath() {
        return dbDeployPath;
    }

    public void setDbDeployPath(String dbDeployPath) {
        this.dbDeployPath = dbDeployPath;
    }
}
