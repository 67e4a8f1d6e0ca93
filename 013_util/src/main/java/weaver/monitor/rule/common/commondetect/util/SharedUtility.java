package weaver.monitor.rule.common.commondetect.util;

import weaver.monitor.util.PropUtil;

/**
 * Helpers shared by the checks and the upgrade and container steps.
 */
public class SharedUtility {

    /**
     * The key's value in the properties file, null when the file or the key is missing.
     */
    public static String getSetting(String filePath, String key) {
        return PropUtil.getProperties(filePath, key);
    }

    /**
     * Separators become / and repeated / collapse into one.
     */
    public static String formatLinuxPath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace("\\", "/").replaceAll("/{2,}", "/");
    }
}
