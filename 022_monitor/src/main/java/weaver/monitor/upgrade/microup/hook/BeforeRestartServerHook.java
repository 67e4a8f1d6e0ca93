package weaver.monitor.upgrade.microup.hook;

import javax.servlet.http.HttpServletRequest;

/**
 * Work done for an upgrade task (attribute taskId) before its servers are restarted; a failure
 * throws and stops the restart.
 */
public interface BeforeRestartServerHook {

    void execute(HttpServletRequest request) throws Exception;
}
