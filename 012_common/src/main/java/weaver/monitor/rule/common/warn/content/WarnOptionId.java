package weaver.monitor.rule.common.warn.content;

/**
 * Ids of the built-in warn options (rows of warn_center_option) that the consumers treat apart.
 */
public enum WarnOptionId {

    SYSTEM_CPU("5d1f0a2e-6b3c-4e8a-9f01-0c1a2b3c4d01"),
    SYSTEM_MEM("5d1f0a2e-6b3c-4e8a-9f01-0c1a2b3c4d02"),
    SYSTEM_DISKSPACE("5d1f0a2e-6b3c-4e8a-9f01-0c1a2b3c4d03"),
    SYSTEM_GEN_DISKSPACE("5d1f0a2e-6b3c-4e8a-9f01-0c1a2b3c4d04"),
    SYSTEM_LOADAVG("5d1f0a2e-6b3c-4e8a-9f01-0c1a2b3c4d05");

    private final String warnOptionId;

    WarnOptionId(String warnOptionId) {
        this.warnOptionId = warnOptionId;
    }

    public String getWarnOptionId() {
        return warnOptionId;
    }
}
