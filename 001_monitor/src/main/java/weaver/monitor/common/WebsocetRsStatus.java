package weaver.monitor.common;

/**
 * The state of a task step that SendWsProcessor reports to a page.
 */
public enum WebsocetRsStatus {
    LOADING
}
