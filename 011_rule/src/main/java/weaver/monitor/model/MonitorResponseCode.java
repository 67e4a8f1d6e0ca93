package weaver.monitor.model;

/**
 * The codes of the monitor's failed answers (ResponseUtil.failBaseError).
 */
public enum MonitorResponseCode {
    SYSTEM("500");

    private final String code;

    MonitorResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
