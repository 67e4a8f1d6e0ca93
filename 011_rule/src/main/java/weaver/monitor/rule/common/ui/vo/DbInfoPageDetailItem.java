/*
 * One row linking a database to a related service, keeping the original service name and original
 * database name next to it. It has only plain getters and setters, with no logic.
 */
package weaver.monitor.rule.common.ui.vo;

public class DbInfoPageDetailItem {
    private String relatedService;
    private String originalServiceName;
    private String originalDbName;

    public String getRelatedService() {
        return relatedService;
    }

    public void setRelatedService(String relatedService) {
        this.relatedService = relatedService;
    }

    public String getOriginalServiceName() {
        return originalServiceName;
    }

    public void setOriginalServiceName(String originalServiceName) {
        this.originalServiceName = originalServiceName;
    }

    public String getOriginalDbName() {
        return originalDbName;
    }

    public void setOriginalDbName(String originalDbName) {
        this.originalDbName = originalDbName;
    }
}
