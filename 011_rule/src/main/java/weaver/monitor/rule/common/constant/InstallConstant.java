package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * Folders of the monitor's installation.
 */
public class InstallConstant {

    /** the monitor's package folder, where LogUtil writes package/logs/&lt;mark&gt;.log */
    public static final String PACKAGE_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator;

    /** the init SQL of the services' databases that upgrades bring, a folder per service */
    public static final String UP_SQLFILE_PATH = PACKAGE_PATH + "upgrade" + File.separator + "sqlfile" + File.separator;
}
