package weaver.monitor.rule.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * The database types of the E10 services: the type's name (as in spring.datasource.dbType), its
 * dialect family and its JDBC driver. DM and ST (Oscar) speak the Oracle dialect.
 */
public enum DBTypeEnum {
    MYSQL("mysql", "mysql", "com.mysql.cj.jdbc.Driver"),
    ORACLE("oracle", "oracle", "oracle.jdbc.OracleDriver"),
    SQLSERVER("sqlserver", "sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    PG("pg", "pg", "org.postgresql.Driver"),
    DM("dm", "oracle", "dm.jdbc.driver.DmDriver"),
    ST("st", "oracle", "com.oscar.Driver");

    private final String dbName;
    private final String dbtype;
    private final String driver;

    DBTypeEnum(String dbName, String dbtype, String driver) {
        this.dbName = dbName;
        this.dbtype = dbtype;
        this.driver = driver;
    }

    public String dbName() {
        return dbName;
    }

    /**
     * The dialect family: mysql, oracle, sqlserver or pg.
     */
    public String dbtype() {
        return dbtype;
    }

    /**
     * The type of that name (lower case), null for an unknown one.
     */
    public static DBTypeEnum nameOf(String dbName) {
        for (DBTypeEnum type : values()) {
            if (type.dbName.equals(dbName)) {
                return type;
            }
        }
        return null;
    }

    public static Map<String, String> getUrlAndDriver(String dbType, String ip, String port, String dbName, String dbInstance) {
        return getUrlAndDriver(dbType == null ? null : nameOf(dbType.trim().toLowerCase()), ip, port, dbName, dbInstance);
    }

    /**
     * url, driver and dbtype (the type's name) of a database; null for an unknown type. dbName is
     * the database (MySQL, SQL Server) or the schema/user (the others); dbInstance is the Oracle
     * service name or the PG/Oscar database.
     */
    public static Map<String, String> getUrlAndDriver(DBTypeEnum type, String ip, String port, String dbName, String dbInstance) {
        if (type == null) {
            return null;
        }
        String address = ip + ":" + port;
        String url;
        switch (type) {
            case MYSQL:
                url = "jdbc:mysql://" + address + "/" + dbName + "?characterEncoding=utf8";
                break;
            case ORACLE:
                url = "jdbc:oracle:thin:@" + address + "/" + dbInstance;
                break;
            case SQLSERVER:
                url = "jdbc:sqlserver://" + address + ";DatabaseName=" + dbName;
                break;
            case PG:
                url = "jdbc:postgresql://" + address + "/" + dbInstance + "?currentSchema=" + dbName;
                break;
            case DM:
                url = "jdbc:dm://" + address + "?schema=" + dbName;
                break;
            default:
                url = "jdbc:oscar://" + address + "/" + dbInstance;
        }
        Map<String, String> rs = new HashMap<>();
        rs.put("url", url);
        rs.put("driver", type.driver);
        rs.put("dbtype", type.dbName);
        return rs;
    }
}
