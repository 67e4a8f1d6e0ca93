package weaver.monitor.core;

import lombok.Data;

import weaver.monitor.common.RuleType;

/**
 * One rule class of a loaded cluster, with its settings from rule.properties and its instance.
 */
@Data
public class RuleInfo {
    private String ruleId;
    private String version;
    private boolean valid;
    private Class<?> ruleClass;
    private RuleType ruleType;
    private String name;
    private String desc;
    private boolean concurrentExecution;
    private boolean examineRule;
    private Object instance;
}
