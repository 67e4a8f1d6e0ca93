package weaver.monitor.common;

/**
 * How a warning found by an examine rule is repaired.
 */
public enum RepairActionType {
    GENERAL
}
