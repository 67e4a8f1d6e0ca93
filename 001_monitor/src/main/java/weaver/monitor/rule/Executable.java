package weaver.monitor.rule;

/**
 * Marks a class of a rule cluster jar as a rule: RuleRecorder registers only classes that
 * implement this, through one of its sub-interfaces.
 */
public interface Executable {
}
