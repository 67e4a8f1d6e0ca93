/*
 * Runs a fixed table of JDBC URL strings through DbInfoPageUrlParser.parseIpPort and parseDbName
 * and compares each result with an expected string. Every comparison goes through check, which
 * increments the static pass or fail counter and prints one line. main prints a summary at the end
 * and throws AssertionError if any case failed. The counters are static and never reset, so
 * calling main twice in one JVM adds the second run's counts to the first.
 */
package weaver.monitor.rule.common.ui.util;

/**
 * 自检：jdbc.url 解析为 DB 卡片 IP 端口、库名。
 * 运行：在项目 classpath 下执行 main，或 IDE 中 Run DbInfoPageUrlParserSelfCheck.main
 */
public class DbInfoPageUrlParserSelfCheck {

    private static int pass = 0;
    private static int fail = 0;

    private static void assertIpPort(String url, String expected) {
        String actual = DbInfoPageUrlParser.parseIpPort(url);
        check("IP端口", url, expected, actual);
    }

    private static void assertDbName(String url, String expected) {
        String actual = DbInfoPageUrlParser.parseDbName(url);
        check("库名", url, expected, actual);
    }

    private static void check(String field, String url, String expected, String actual) {
        // Null-safe equality: a null expected value matches only a null actual value, and a null
        // actual against a non-null expected counts as a failure instead of throwing.
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        if (ok) {
            pass++;
            System.out.println("PASS [" + field + "] " + url + " => " + actual);
        } else {
            fail++;
            System.out.println("FAIL [" + field + "] " + url + " 期望[" + expected + "] 实际[" + actual + "]");
        }
    }

    public static void main(String[] args) {
        // Expected database name when the URL has a host and port but no database segment. It
        // differs from DB_FAIL, which is expected only for input the parser cannot read at all.
        final String NO_DB = "-";
        // These placeholders are compared with equals, so they must match the parser's failure
        // text character for character, or the failure cases below report FAIL.
        final String IP_FAIL = "URL格式特殊，无法解析IP端口，请查看详情";
        final String DB_FAIL = "URL格式特殊，无法解析库名，请查看详情";

        // ===== MySQL =====
        assertIpPort("jdbc:mysql://10.12.105.135:20400/eteams?useSSL=false", "10.12.105.135:20400");
        assertDbName("jdbc:mysql://10.12.105.135:20400/eteams?useSSL=false", "eteams");

        // ===== PostgreSQL / openGauss（库名在 / 后）=====
        assertIpPort("jdbc:postgresql://10.1.1.1:5432/ecology10?connectTimeout=0", "10.1.1.1:5432");
        assertDbName("jdbc:postgresql://10.1.1.1:5432/ecology10?connectTimeout=0", "ecology10");
        assertIpPort("jdbc:opengauss://10.1.1.2:5432/ecology10", "10.1.1.2:5432");
        assertDbName("jdbc:opengauss://10.1.1.2:5432/ecology10", "ecology10");

        // ===== OSCAR =====
        assertIpPort("jdbc:oscar://10.1.1.3:2003/osrdb?anonymousSupportPrepare=true", "10.1.1.3:2003");
        assertDbName("jdbc:oscar://10.1.1.3:2003/osrdb?anonymousSupportPrepare=true", "osrdb");

        // ===== OceanBase =====
        assertIpPort("jdbc:oceanbase://10.1.1.4:2881/ecology", "10.1.1.4:2881");
        assertDbName("jdbc:oceanbase://10.1.1.4:2881/ecology", "ecology");

        // ===== YashanDB =====
        assertIpPort("jdbc:yasdb://10.1.1.5:1688/ecology?mapDateToTimestamp=true", "10.1.1.5:1688");
        assertDbName("jdbc:yasdb://10.1.1.5:1688/ecology?mapDateToTimestamp=true", "ecology");

        // ===== GoldenDB =====
        assertIpPort("jdbc:goldendb://10.1.1.6:3306/ecology", "10.1.1.6:3306");
        assertDbName("jdbc:goldendb://10.1.1.6:3306/ecology", "ecology");

        // ===== DB2 =====
        assertIpPort("jdbc:db2://10.1.1.7:50000/ecology", "10.1.1.7:50000");
        assertDbName("jdbc:db2://10.1.1.7:50000/ecology", "ecology");

        // ===== DM（无 / 后库名时库名为 -）=====
        assertIpPort("jdbc:dm://10.1.1.8:5236", "10.1.1.8:5236");
        // With no "/name" after the port, the expected result is the "-" placeholder, not the
        // failure message, because host and port still parse.
        assertDbName("jdbc:dm://10.1.1.8:5236", NO_DB);

        // ===== Oracle thin：@ip:port/服务名、@//ip:port/服务名、@ip:port:SID =====
        assertIpPort("jdbc:oracle:thin:@10.12.105.137:1521/ecology", "10.12.105.137:1521");
        assertDbName("jdbc:oracle:thin:@10.12.105.137:1521/ecology", "ecology");
        assertIpPort("jdbc:oracle:thin:@//10.1.1.1:1521/orclpdb", "10.1.1.1:1521");
        assertDbName("jdbc:oracle:thin:@//10.1.1.1:1521/orclpdb", "orclpdb");
        // Colon-separated SID form: the name is taken after the second colon following the
        // address, not after a slash.
        assertIpPort("jdbc:oracle:thin:@10.1.1.1:1521:orcl", "10.1.1.1:1521");
        assertDbName("jdbc:oracle:thin:@10.1.1.1:1521:orcl", "orcl");

        // Oracle TNS：SERVICE_NAME / SID
        String tnsService = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=10.2.2.2)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=orclsvc)))";
        assertIpPort(tnsService, "10.2.2.2:1521");
        assertDbName(tnsService, "orclsvc");
        String tnsSid = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=10.3.3.3)(PORT=1522))(CONNECT_DATA=(SID=orclsid)))";
        assertIpPort(tnsSid, "10.3.3.3:1522");
        assertDbName(tnsSid, "orclsid");

        // ===== SQL Server =====
        assertIpPort("jdbc:sqlserver://10.1.1.1:1433;DatabaseName=ecology;SelectMethod=cursor", "10.1.1.1:1433");
        assertDbName("jdbc:sqlserver://10.1.1.1:1433;DatabaseName=ecology;SelectMethod=cursor", "ecology");

        // ===== 异常与边界（解析失败时占位提示）=====
        assertIpPort("", IP_FAIL);
        assertDbName("", DB_FAIL);
        assertIpPort("not-a-jdbc-url", IP_FAIL);
        assertDbName("not-a-jdbc-url", DB_FAIL);

        System.out.println("========== 汇总: PASS=" + pass + " FAIL=" + fail + " ==========");
        // Throwing makes a run with any failed case end abnormally, so a script or IDE run can
        // detect it without reading the printed lines.
        if (fail > 0) {
            throw new AssertionError("存在解析失败用例，FAIL=" + fail);
        }
    }
}
