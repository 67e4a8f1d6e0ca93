package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.util.List;
import java.util.Map;

/**
 * Clears the around services a failed install left as the E10 ones are cleared; their
 * around_server registrations on that machine are marked deleted too.
 */
public class CleanAroundServices extends CleanE10Services {

    public void cleanAroundServices(List<Map<String, Object>> rows, Boolean physicallyDelete) {
        for (Map<String, Object> row : rows) {
            clean(row, Boolean.TRUE.equals(physicallyDelete));
            jdbcTemplate.update("update around_server set deleted = 1 where type = ? and machine_id = ?", row.get("server_name"), row.get("machine_id"));
        }
    }
}
