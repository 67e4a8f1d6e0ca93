package weaver.monitor.common;

/**
 * What a rule looks up services for: an upgrade, or any other work.
 */
public enum ActionType {
    OTHER, UPGRADE
}
