package weaver.monitor.rule.common.upgrade.manager;

/**
 * The E10 micro services the upgrade centre knows (micro_server and micro_server_detail); the
 * version export reads them.
 */
public class UpMicroServerManager {
}
