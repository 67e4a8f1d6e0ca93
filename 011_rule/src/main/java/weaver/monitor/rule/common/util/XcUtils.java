package weaver.monitor.rule.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the UI rules.
 */
public class XcUtils {

    /**
     * A machine's folder as the scripts and remote commands take it: '/' separators and no
     * separator at the end, e.g. "C:\\emonitor\\" gives "C:/emonitor".
     */
    public static String transToDomainsPath(String path) {
        if (path == null) {
            return null;
        }
        return StringUtils.removeEnd(path.replace('\\', '/'), "/");
    }
}
