package weaver.monitor.rule.common.service;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.util.SpringContextUtil;

/**
 * Whom to contact and what to do for a warning: the warn_option_solution row of its warn option
 * (warning_message.msg_type), with the option's name; a warning of no option keeps its title.
 */
public class WarnOptionSolutionService {

    private static final WarnOptionSolutionService INSTANCE = new WarnOptionSolutionService();

    public static WarnOptionSolutionService getInstance() {
        return INSTANCE;
    }

    public WarnMessageSolution setContactsAndSolution(WarningMessage warningMessage) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select o.warnName, s.contacts, s.solution from warn_center_option o"
                + " left join warn_option_solution s on s.option_id = o.id where o.id = ?", warningMessage.getMsgType());
        if (rows.isEmpty()) {
            return new WarnMessageSolution(warningMessage, warningMessage.getTitle(), null, null);
        }
        Map<String, Object> row = rows.get(0);
        return new WarnMessageSolution(warningMessage, (String) row.get("warnName"), (String) row.get("contacts"), (String) row.get("solution"));
    }
}
