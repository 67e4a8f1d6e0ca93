package weaver.monitor.core;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.util.SpringContextUtil;

/**
 * The product of the monitor's own database and the DDL it needs beyond plain SQL.
 */
public class PlatformDBHelper {

    /**
     * Read from the data source's JDBC url; MySQL for a url of no other known product.
     */
    public static PlatformDBType getDbType() {
        String url;
        try (Connection connection = SpringContextUtil.getBean(DataSource.class).getConnection()) {
            url = connection.getMetaData().getURL().toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException("无法获取数据库连接信息", e);
        }
        if (url.startsWith("jdbc:h2:")) {
            return PlatformDBType.H2;
        } else if (url.startsWith("jdbc:oracle:")) {
            return PlatformDBType.ORACLE;
        } else if (url.startsWith("jdbc:postgresql:")) {
            return PlatformDBType.PG;
        }
        return PlatformDBType.MYSQL;
    }

    /**
     * Oracle has no auto_increment: a sequence and a before-insert trigger fill the column.
     */
    public static void dbAdaptationActuatorFor_auto_increment(String tableName, String columnName, JdbcTemplate jdbcTemplate) {
        String sequence = tableName + "_SEQ";
        jdbcTemplate.execute("CREATE SEQUENCE " + sequence + " START WITH 1 INCREMENT BY 1");
        jdbcTemplate.execute("CREATE OR REPLACE TRIGGER " + tableName + "_TRI BEFORE INSERT ON " + tableName
                + " FOR EACH ROW BEGIN SELECT " + sequence + ".NEXTVAL INTO :NEW." + columnName + " FROM DUAL; END;");
    }
}
