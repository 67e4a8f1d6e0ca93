package weaver.monitor.rule.common.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads host, port and database name out of the JDBC urls of the application's databases, e.g.
 * jdbc:mysql://10.0.0.5:3306/ecology?..., jdbc:oracle:thin:@10.0.0.5:1521/orcl,
 * jdbc:sqlserver://10.0.0.5:1433;DatabaseName=ecology, jdbc:postgresql://10.0.0.5:5432/db,
 * jdbc:dm://10.0.0.5:5236?schema=ecology, jdbc:oscar://10.0.0.5:2003/osrdb.
 */
public class AppDbUtils {

    private static final Pattern ORACLE_HOST = Pattern.compile("(?i)HOST\\s*=\\s*([^)\\s]+)");
    private static final Pattern ORACLE_PORT = Pattern.compile("(?i)PORT\\s*=\\s*(\\d+)");
    private static final Pattern ORACLE_SERVICE = Pattern.compile("(?i)(?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)");

    /**
     * The host of the url ("" when it has none); dbType names the url's kind (mysql, oracle,
     * sqlserver, pg, dm, oscar).
     */
    public static String getDbIp(String url, String dbType) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        if ("oracle".equalsIgnoreCase(dbType)) {
            Matcher matcher = ORACLE_HOST.matcher(url);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        int start = hostStart(url);
        if (start < 0) {
            return "";
        }
        if (url.startsWith("[", start)) {
            int end = url.indexOf(']', start);
            return end < 0 ? "" : url.substring(start + 1, end);
        }
        int end = start;
        while (end < url.length() && ":/;?\\,".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }

    /**
     * The port after ip in the url (PORT= of an Oracle descriptor), else the default port of the
     * url's kind (-1 when unknown).
     */
    public static int getDbPort(String url, String ip) {
        Matcher matcher = url == null || !ORACLE_HOST.matcher(url).find() ? null : ORACLE_PORT.matcher(url);
        if (matcher != null && matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        int defaultPort = url == null ? -1 : url.contains(":mysql:") ? 3306 : url.contains(":oracle:") ? 1521
                : url.contains(":postgresql:") ? 5432 : url.contains(":oscar:") ? 2003 : -1;
        return portAfter(url, ip, defaultPort);
    }

    /**
     * SQL Server's port: ip:port, ip\instance:port or a portNumber=/port= property; 1433 else.
     */
    public static int getDbPortForSqlServer(String url, String ip) {
        if (url == null) {
            return 1433;
        }
        Matcher matcher = Pattern.compile("(?i);\\s*port(?:Number)?\\s*=\\s*(\\d+)").matcher(url);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        int at = ip == null ? -1 : url.indexOf(ip, Math.max(hostStart(url), 0));
        if (at >= 0) {
            int i = at + ip.length();
            if (i < url.length() && url.charAt(i) == '\\') {
                while (i < url.length() && ":;".indexOf(url.charAt(i)) < 0) {
                    i++;
                }
            }
            int port = digitsAfterColon(url, i);
            if (port > 0) {
                return port;
            }
        }
        return 1433;
    }

    /**
     * DM's port after ip; 5236 when the url has none.
     */
    public static int getDbPortForDm(String url, String ip) {
        return portAfter(url, ip, 5236);
    }

    /**
     * The database of the url: DatabaseName for SQL Server, the schema property for DM (else its
     * path), the SID or service name for Oracle, the path for the others ("" when none).
     */
    public static String getDbName(String url, String dbType) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        if ("sqlserver".equalsIgnoreCase(dbType)) {
            return property(url, "(?i)[;?&]\\s*(?:databaseName|database)\\s*=\\s*([^;&]+)");
        }
        if ("dm".equalsIgnoreCase(dbType)) {
            String schema = property(url, "(?i)[?&]schema=([^&;]+)");
            if (!schema.isEmpty()) {
                return schema;
            }
        }
        if ("oracle".equalsIgnoreCase(dbType)) {
            Matcher matcher = ORACLE_SERVICE.matcher(url);
            if (matcher.find()) {
                return matcher.group(1);
            }
            int cut = Math.max(url.lastIndexOf('/'), url.lastIndexOf(':'));
            return cut < 0 ? "" : url.substring(cut + 1).trim();
        }
        int start = hostStart(url);
        int slash = start < 0 ? -1 : url.indexOf('/', start);
        if (slash < 0) {
            return "";
        }
        int end = slash + 1;
        while (end < url.length() && "?;&".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(slash + 1, end);
    }

    private static int hostStart(String url) {
        int start = url.indexOf("://");
        if (start >= 0) {
            return start + 3;
        }
        start = url.indexOf('@');
        if (start < 0) {
            return -1;
        }
        return url.startsWith("//", start + 1) ? start + 3 : start + 1;
    }

    private static int portAfter(String url, String ip, int defaultPort) {
        int at = url == null || StringUtils.isEmpty(ip) ? -1 : url.indexOf(ip, Math.max(hostStart(url), 0));
        if (at < 0) {
            return defaultPort;
        }
        int i = at + ip.length();
        if (i < url.length() && url.charAt(i) == ']') {
            i++;
        }
        int port = digitsAfterColon(url, i);
        return port > 0 ? port : defaultPort;
    }

    private static int digitsAfterColon(String url, int i) {
        if (i >= url.length() || url.charAt(i) != ':') {
            return -1;
        }
        int end = i + 1;
        while (end < url.length() && Character.isDigit(url.charAt(end))) {
            end++;
        }
        return end == i + 1 ? -1 : Integer.parseInt(url.substring(i + 1, end));
    }

    private static String property(String url, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(url);
        return matcher.find() ? matcher.group(1).trim() : "";
    }
}
