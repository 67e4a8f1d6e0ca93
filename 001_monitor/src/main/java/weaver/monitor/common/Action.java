package weaver.monitor.common;

/**
 * What the scheduler has to do with a loaded rule compared to the one it runs now.
 */
public enum Action {
    ADD,
    UPDATE,
    DELETE,
    NONE
}
