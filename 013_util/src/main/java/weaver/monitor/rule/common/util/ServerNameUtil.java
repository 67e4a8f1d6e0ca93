package weaver.monitor.rule.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of the E10 install folders: services sit in e10-server0, e10-server1, ... under the E10
 * root, for example /opt/e10/e10-server0/weaver-hrm-salary-service.
 */
public class ServerNameUtil {

    private static final String SERVER_NAME_PREFIX = "e10-server";
    private static final Pattern SERVER_DIR = Pattern.compile("^(.*?[/\\\\]" + SERVER_NAME_PREFIX + "\\d+)(?:[/\\\\].*)?$");

    /**
     * The install folder name of the index, e10-server0 for 0.
     */
    public static String getServerNameByIndex(int index) {
        return SERVER_NAME_PREFIX + index;
    }

    /**
     * The e10-serverN folder holding the service of installPath; the parent folder when the path
     * names none.
     */
    public static String getE10ServerInstallPath(String installPath) {
        Matcher matcher = SERVER_DIR.matcher(installPath);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        String trimmed = installPath.replaceAll("[/\\\\]+$", "");
        int cut = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        return cut > 0 ? trimmed.substring(0, cut) : trimmed;
    }
}
