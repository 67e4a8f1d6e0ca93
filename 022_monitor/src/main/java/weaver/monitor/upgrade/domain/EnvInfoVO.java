package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * The environment an upgrade runs in: the customer of the E10 licence (the encrypted switches
 * are tied to it), the system's version and the operating system.
 */
@Data
public class EnvInfoVO {
    private String customerId = "";
    private String customerIdOld = "";
    private String sysVersion = "";
    private String maxLabel = "";
    private String osName = System.getProperty("os.name");
    private String osArch = System.getProperty("os.arch");
}
