package weaver.monitor.upgrade.entity;

/**
 * How the selected servers are upgraded: all at once, or in two batches (half).
 */
public enum UpPolicyEnum {
    DEFAULT("default", "全量升级"),
    HALF("half", "半量升级");

    private final String key;
    private final String name;

    UpPolicyEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * The policy a request or a stored task names (its key or constant name); DEFAULT for none.
     */
    public static UpPolicyEnum keyOf(String key) {
        for (UpPolicyEnum policy : values()) {
            if (policy.key.equalsIgnoreCase(key) || policy.name().equalsIgnoreCase(key)) {
                return policy;
            }
        }
        return DEFAULT;
    }
}
