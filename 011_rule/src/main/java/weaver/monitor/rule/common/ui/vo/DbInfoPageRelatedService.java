/*
 * Pairs a service name with its address string in ipPort for a database's related-service list.
 */
package weaver.monitor.rule.common.ui.vo;

public class DbInfoPageRelatedService {
    private String serviceName;
    private String ipPort;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getIpPort() {
        return ipPort;
    }

    public void setIpPort(String ipPort) {
        this.ipPort = ipPort;
    }
}
