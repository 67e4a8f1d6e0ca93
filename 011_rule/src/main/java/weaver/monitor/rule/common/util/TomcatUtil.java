package weaver.monitor.rule.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tomcat's conf/server.xml on a machine.
 */
public class TomcatUtil {

    private static final Pattern HTTP_CONNECTOR = Pattern.compile("(<Connector\\b[^>]*?\\bport=\")(\\d+)(\"[^>]*?protocol=\"HTTP/1\\.1\")");

    /**
     * Sets the port of the HTTP connector of the server.xml at serverConfigPath on the machine;
     * true when the file was rewritten (warName only names the service in the log).
     */
    public static boolean updateTomcatPort(String machineId, String serverConfigPath, int port, String warName) {
        String content = RemoteFileUtil.read(serverConfigPath, machineId);
        if (content == null) {
            weaver.monitor.rule.common.ui.util.LogUtil.writeLog("xcMigation", "", warName + "的server.xml不存在：" + serverConfigPath);
            return false;
        }
        Matcher m = HTTP_CONNECTOR.matcher(content);
        if (!m.find()) {
            return false;
        }
        String updated = content.substring(0, m.start(2)) + port + content.substring(m.end(2));
        return RemoteFileUtil.writeToFile(serverConfigPath, updated, machineId);
    }
}
