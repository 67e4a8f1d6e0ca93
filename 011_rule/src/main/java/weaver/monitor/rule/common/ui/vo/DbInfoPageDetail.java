/*
 * Groups one database's basic info with its lists of instances, related services and user
 * permissions, forming the nested structure of a detail view. The lists are stored and returned by
 * reference, with no copying.
 */
package weaver.monitor.rule.common.ui.vo;

import java.util.List;

public class DbInfoPageDetail {
    private DbInfoPageBasicInfo basicInfo;
    private List<DbInfoPageInstance> instances;
    private List<DbInfoPageRelatedService> relatedServices;
    /**
     * Reached through getUserPermissions and setUserPermissions, so tools that use bean getters
     * see the property as userPermissions, not as the field name.
     */
    private List<DbInfoPageUserPermission> DBInfoPageUserPermissions;

    public DbInfoPageBasicInfo getBasicInfo() {
        return basicInfo;
    }
    public void setBasicInfo(DbInfoPageBasicInfo basicInfo) {
        this.basicInfo = basicInfo;
    }
    public List<DbInfoPageInstance> getInstances() {
        return instances;
    }
    public void setInstances(List<DbInfoPageInstance> instances) {
        this.instances = instances;
    }
    public List<DbInfoPageRelatedService> getRelatedServices() {
        return relatedServices;
    }
    public void setRelatedServices(List<DbInfoPageRelatedService> relatedServices) {
        this.relatedServices = relatedServices;
    }
    public List<DbInfoPageUserPermission> getUserPermissions() {
        return DBInfoPageUserPermissions;
    }
    public void setUserPermissions(List<DbInfoPageUserPermission> DBInfoPageUserPermissions) {
        this.DBInfoPageUserPermissions = DBInfoPageUserPermissions;
    }
}
