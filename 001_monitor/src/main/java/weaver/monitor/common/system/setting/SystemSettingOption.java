package weaver.monitor.common.system.setting;

/**
 * One choice of a SELECT setting: the label shown and the value stored.
 */
public class SystemSettingOption {
    private final String label;
    private final String value;

    public SystemSettingOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
