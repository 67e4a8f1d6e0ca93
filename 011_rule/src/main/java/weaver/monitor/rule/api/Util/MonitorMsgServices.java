package weaver.monitor.rule.api.Util;

/**
 * The services behind MonitorMsgFroAPI's own operations; acquireAllServiceAPI.json dispatches to
 * the migration and push services directly, so it holds no operation yet.
 */
public class MonitorMsgServices {
}
