/*
 * Summary of one database as listed on a page: its name, parsed name and address, connection
 * strings, a sharding status text and the services that use it. Every field is a plain property
 * with no logic.
 */
package weaver.monitor.rule.common.ui.vo;

import java.util.List;

public class DbInfoPageInfo {
    private String dbName;
    private String parsedDbName;
    private String parsedIpPort;
    private String dbUrl;
    private String dbUser;
    private String dbPassGuide;
    /**
     * Free text; the class puts no limit on its values.
     */
    private String shardingStatus;
    /**
     * An int, so it reads 0 until it is set. It is set on its own, and nothing here keeps it equal
     * to the size of detailList.
     */
    private int relatedServiceCount;
    /**
     * Holds per-service DbInfoPageDetailItem rows. It is null until setDetailList is called and is
     * stored by reference.
     */
    private List<DbInfoPageDetailItem> detailList;

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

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

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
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

    public String getShardingStatus() {
        return shardingStatus;
    }

    public void setShardingStatus(String shardingStatus) {
        this.shardingStatus = shardingStatus;
    }

    public int getRelatedServiceCount() {
        return relatedServiceCount;
    }

    public void setRelatedServiceCount(int relatedServiceCount) {
        this.relatedServiceCount = relatedServiceCount;
    }

    public List<DbInfoPageDetailItem> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<DbInfoPageDetailItem> detailList) {
        this.detailList = detailList;
    }
}
