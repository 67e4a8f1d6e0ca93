package weaver.monitor.config;

import java.io.File;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

import weaver.monitor.common.RuntimeUtil;

/**
 * Sets the monitor's root directory (the parent of webapp.root) and makes sure the ansible
 * config directory, where robots' connection_hosts entries go, exists. Beans reading
 * E_MONITOR_ROOT_PATH at start depend on this one.
 */
@Configuration
public class AnsibleConfig {

    public static String E_MONITOR_ROOT_PATH;

    @PostConstruct
    public void init() {
        E_MONITOR_ROOT_PATH = RuntimeUtil.getMonitorPath();
        File ansibleDir = new File(RuntimeUtil.getAnsibleConfPath());
        if (!ansibleDir.isDirectory()) {
            ansibleDir.mkdirs();
        }
    }
}
