package weaver.monitor.rule.common.ui.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Pulls host:port and a database name from JDBC URLs for display. Failures return the fixed
 * messages below, never null.
 */
public class DbInfoPageUrlParser {

    public static final String IP_PORT_PARSE_FAIL = "URL格式特殊，无法解析IP端口，请查看详情";
    public static final String DB_NAME_PARSE_FAIL = "URL格式特殊，无法解析库名，请查看详情";
    /**
     * Differs from a parse failure: the URL parsed but has no database part.
     */
    public static final String NO_DB_NAME = "-";

    // jdbc:mysql://ip:port/db?...
    private static final Pattern GENERIC_PATTERN =
            Pattern.compile("jdbc:[^:/]+://([^/:,]+):(\\d+)(?:,[^/:,]+:\\d+)*(?:/([^?;,]+))?", Pattern.CASE_INSENSITIVE);

    /**
     * Service-name form, with or without "//" after "@", e.g. "@//host:1521/svc". The "/" after
     * the port keeps the SID form out.
     */
    private static final Pattern ORACLE_SERVICE_PATTERN =
            Pattern.compile("jdbc:oracle:thin:@(?://)?([^/:,]+):(\\d+)/([^?;,]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern ORACLE_SID_PATTERN =
            Pattern.compile("jdbc:oracle:thin:@([^/:,@]+):(\\d+):([^?;,]+)", Pattern.CASE_INSENSITIVE);

    // Oracle TNS：HOST/PORT/SERVICE_NAME/SID
    private static final Pattern TNS_HOST_PATTERN = Pattern.compile("HOST\\s*=\\s*([^)\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * In a TNS descriptor with several addresses, find() takes the first HOST and the first PORT
     * independently.
     */
    private static final Pattern TNS_PORT_PATTERN = Pattern.compile("PORT\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TNS_SERVICE_PATTERN = Pattern.compile("SERVICE_NAME\\s*=\\s*([^)\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * \b makes SID match only as a whole word.
     */
    private static final Pattern TNS_SID_PATTERN = Pattern.compile("\\bSID\\s*=\\s*([^)\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern SQLSERVER_PATTERN = Pattern.compile("jdbc:sqlserver://([^/:,;]+):(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * The name must follow ";", so it is found only as a property, not as part of a path.
     */
    private static final Pattern SQLSERVER_DB_PATTERN = Pattern.compile("[;](?:DatabaseName|database)=([^;]+)", Pattern.CASE_INSENSITIVE);

    public static String parseIpPort(String url) {
        if (StringUtils.isBlank(url)) return IP_PORT_PARSE_FAIL;
        try {
            String lower = url.toLowerCase();

            // Vendor is chosen by a case-insensitive prefix. Anything that is not Oracle or SQL
            // Server uses the generic pattern.
            if (lower.startsWith("jdbc:oracle")) {
                String ipPort = parseOracleIpPort(url);
                return (ipPort != null) ? ipPort : IP_PORT_PARSE_FAIL;
            }

            if (lower.startsWith("jdbc:sqlserver")) {
                Matcher m = SQLSERVER_PATTERN.matcher(url);
                if (m.find()) return m.group(1) + ":" + m.group(2);
                return IP_PORT_PARSE_FAIL;
            }

            Matcher m = GENERIC_PATTERN.matcher(url);
            if (m.find()) return m.group(1) + ":" + m.group(2);

            return IP_PORT_PARSE_FAIL;
        } catch (Exception e) {
            e.printStackTrace();
            return IP_PORT_PARSE_FAIL;
        }
    }

    public static String parseDbName(String url) {
        if (StringUtils.isBlank(url)) return DB_NAME_PARSE_FAIL;
        try {
            String lower = url.toLowerCase();

            if (lower.startsWith("jdbc:oracle")) {
                String dbName = parseOracleDbName(url);
                return (dbName != null) ? dbName : DB_NAME_PARSE_FAIL;
            }
            if (lower.startsWith("jdbc:sqlserver")) {
                Matcher m = SQLSERVER_DB_PATTERN.matcher(url);
                if (m.find()) return m.group(1).trim();
                return DB_NAME_PARSE_FAIL;
            }

            Matcher m = GENERIC_PATTERN.matcher(url);
            if (m.find()) {
                String db = m.group(3);
                // Host and port matched but there is no path, so "-" is returned instead of a
                // failure.
                return StringUtils.isNotBlank(db) ? db : NO_DB_NAME;
            }
            return DB_NAME_PARSE_FAIL;
        } catch (Exception e) {
            e.printStackTrace();
            return DB_NAME_PARSE_FAIL;
        }
    }

    private static String parseOracleIpPort(String url) {
        // TNS
        Matcher host = TNS_HOST_PATTERN.matcher(url);
        Matcher port = TNS_PORT_PATTERN.matcher(url);
        // The TNS form is tried first. The thin-URL patterns are used only if it lacks HOST or
        // PORT.
        if (host.find() && port.find()) return host.group(1) + ":" + port.group(1);

        Matcher m = ORACLE_SERVICE_PATTERN.matcher(url);
        if (m.find()) return m.group(1) + ":" + m.group(2);

        m = ORACLE_SID_PATTERN.matcher(url);
        if (m.find()) return m.group(1) + ":" + m.group(2);

        return null;
    }

    private static String parseOracleDbName(String url) {
        // TNS
        Matcher svc = TNS_SERVICE_PATTERN.matcher(url);
        if (svc.find()) return svc.group(1);

        // SID= is searched for only in a DESCRIPTION block. SERVICE_NAME above wins when both
        // appear.
        if (url.toUpperCase().contains("DESCRIPTION")) {
            Matcher tnsSid = TNS_SID_PATTERN.matcher(url);
            if (tnsSid.find()) return tnsSid.group(1);
        }

        Matcher m = ORACLE_SERVICE_PATTERN.matcher(url);
        if (m.find()) return m.group(3);

        m = ORACLE_SID_PATTERN.matcher(url);
        if (m.find()) return m.group(3);

        return null;
    }
}
