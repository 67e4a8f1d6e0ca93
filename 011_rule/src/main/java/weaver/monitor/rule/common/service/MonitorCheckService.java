package weaver.monitor.rule.common.service;

import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The mutual-exclusion events of the UI's operations: an operation in progress is a monitor_check
 * row (its id the operation's name, e.g. "migration_createTaskId.json") that blocks the request it
 * names (check_json), which JwtAuthenticationTokenFilter refuses while the row is there.
 */
public class MonitorCheckService {

    /**
     * Ends the event of the operation: the request it blocked may run again.
     */
    public static void closeMutEvent(String operation) {
        SpringContextUtil.getBean(MonitorCheckMapper.class).deleteById(operation);
    }
}
