/*
 * Immutable description of one configurable setting. It holds the key, display label, group, input
 * type, default value and selectable options. Two flags record whether a change takes effect at
 * once and whether it needs a restart. The class only holds values and checks nothing, apart from
 * replacing null options.
 */
package weaver.monitor.common.system.setting;

import java.util.Collections;
import java.util.List;

public class SystemSettingItem {
    private final String key;
    private final String label;
    private final SystemSettingGroup group;
    private final SystemSettingItemType type;
    private final String defaultValue;
    private final List<SystemSettingOption> options;
    private final boolean immediate;
    private final boolean restartRequired;
    private final String description;

    public SystemSettingItem(String key, String label, SystemSettingGroup group,
                             SystemSettingItemType type, String defaultValue, List<SystemSettingOption> options,
                             boolean immediate, boolean restartRequired, String description) {
        this.key = key;
        this.label = label;
        this.group = group;
        this.type = type;
        this.defaultValue = defaultValue;
        // A null options list becomes the shared immutable empty list, so getOptions never returns
        // null; a non-null list is stored as given, not copied, so later changes made by the
        // caller show through.
        this.options = options == null ? Collections.emptyList() : options;
        this.immediate = immediate;
        this.restartRequired = restartRequired;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public SystemSettingGroup getGroup() {
        return group;
    }

    public SystemSettingItemType getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public List<SystemSettingOption> getOptions() {
        return options;
    }

    /**
     * Set in the constructor and independent of restartRequired; this class does not enforce any
     * link between the two flags.
     */
    public boolean isImmediate() {
        return immediate;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public String getDescription() {
        return description;
    }
}
