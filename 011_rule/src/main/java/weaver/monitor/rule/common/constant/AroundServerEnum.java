package weaver.monitor.rule.common.constant;

/**
 * The around services the platform installs, with the folder it installs each in by default.
 */
public enum AroundServerEnum {

    NACOS("/opt/weaver/nacos");

    private final String installPath;

    AroundServerEnum(String installPath) {
        this.installPath = installPath;
    }

    public String getInstallPath() {
        return installPath;
    }
}
