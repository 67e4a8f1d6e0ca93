package weaver.monitor.common;

/**
 * Load state of a rule cluster: TO_BE_UPDATE marks a dependent that must be loaded again after
 * the cluster it depends on changed.
 */
public enum Status {
    TO_BE_UPDATE,
    UPDATE_COMPLETE
}
