package weaver.monitor.rule.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The url parsing 008_MysqlMonitor registers dbSetting rows with (type-ip-port, database).
 */
class AppDbUtilsTest {

    private static String parse(String url, String type, String portKind) {
        String ip = AppDbUtils.getDbIp(url, type);
        int port = "sqlserver".equals(portKind) ? AppDbUtils.getDbPortForSqlServer(url, ip)
                : "dm".equals(portKind) ? AppDbUtils.getDbPortForDm(url, ip) : AppDbUtils.getDbPort(url, ip);
        return ip + "|" + port + "|" + AppDbUtils.getDbName(url, type);
    }

    @Test
    void readsHostPortAndDatabaseOfEachKind() {
        assertEquals("10.0.0.5|3307|ecology", parse("jdbc:mysql://10.0.0.5:3307/ecology?useSSL=false", "mysql", ""));
        assertEquals("10.0.0.6|1521|orcl", parse("jdbc:oracle:thin:@10.0.0.6:1521:orcl", "oracle", ""));
        assertEquals("10.0.0.7|1523|e10", parse("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=10.0.0.7)(PORT=1523))"
                + "(CONNECT_DATA=(SERVICE_NAME=e10)))", "oracle", ""));
        assertEquals("10.0.0.8|1434|ec", parse("jdbc:sqlserver://10.0.0.8:1434;DatabaseName=ec", "sqlserver", "sqlserver"));
        assertEquals("10.0.0.9|5433|e10", parse("jdbc:postgresql://10.0.0.9:5433/e10?currentSchema=x", "pg", ""));
        assertEquals("10.0.0.10|5237|E10", parse("jdbc:dm://10.0.0.10:5237?schema=E10", "DM", "dm"));
        // a host named like its scheme, and a descriptor with spaces around its '='
        assertEquals("mysql|3307|ecology", parse("jdbc:mysql://mysql:3307/ecology", "mysql", ""));
        assertEquals("sqlserver|1434|ec", parse("jdbc:sqlserver://sqlserver:1434;DatabaseName=ec", "sqlserver", "sqlserver"));
        assertEquals("10.0.0.7|1523|e10", parse("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST = 10.0.0.7)(PORT = 1523))"
                + "(CONNECT_DATA=(SERVICE_NAME=e10)))", "oracle", ""));
    }

    @Test
    void fallsBackToTheDefaultPort() {
        assertEquals("dbhost|3306|ecology", parse("jdbc:mysql://dbhost/ecology", "mysql", ""));
        assertEquals("10.0.0.8|1433|ec", parse("jdbc:sqlserver://10.0.0.8\\inst;databaseName=ec", "sqlserver", "sqlserver"));
        assertEquals("10.0.0.10|5236|", parse("jdbc:dm://10.0.0.10", "dm", "dm"));
        assertEquals("", AppDbUtils.getDbIp(null, "mysql"));
    }
}
