package weaver.monitor.rule.common.ui.util;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

/**
 * The settings an install task keeps while it runs (package/config/task/&lt;taskId&gt;.properties),
 * e.g. the steps already done, so that a run again skips them.
 */
public class InstallConfigUtil {

    public static String getConfigPath(String taskId) {
        return InstallConstant.PACKAGE_PATH + "config" + File.separator + "task" + File.separator + taskId + ".properties";
    }

    /** the value of the task, null when it was never set */
    public static String getConfig(String taskId, String key) {
        return PropUtil.getProperties(getConfigPath(taskId), key);
    }

    public static boolean updateConfig(String taskId, String key, String value) {
        return PropUtil.putSafeProperties(getConfigPath(taskId), key, value);
    }
}
