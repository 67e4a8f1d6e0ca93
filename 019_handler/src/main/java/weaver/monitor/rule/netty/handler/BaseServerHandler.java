package weaver.monitor.rule.netty.handler;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Base of the handlers of the data a robot's server plugin sends: the monitor's own database.
 */
public abstract class BaseServerHandler {

    protected JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
}
