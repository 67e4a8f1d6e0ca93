package weaver.monitor.common;

/**
 * Kind of a rule: CORE for the monitor's own rules (such as the rule scanner), COMMON for rules
 * loaded from rule clusters.
 */
public enum RuleType {
    CORE,
    COMMON;

    /**
     * Matches the name ignoring case; a blank or unknown value gives defaultType.
     */
    public static RuleType toRuleType(String ruleType, RuleType defaultType) {
        if (ruleType != null) {
            for (RuleType type : values()) {
                if (type.name().equalsIgnoreCase(ruleType.trim())) {
                    return type;
                }
            }
        }
        return defaultType;
    }
}
