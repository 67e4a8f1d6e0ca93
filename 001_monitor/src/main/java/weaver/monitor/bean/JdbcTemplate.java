package weaver.monitor.bean;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * The JdbcTemplate of the monitor's own database: the one bean of that type, so it also answers
 * for Spring's JdbcTemplate.
 */
@Component
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {

    public JdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }
}
