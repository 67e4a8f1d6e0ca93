package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.serviceInspection.ConfigCheckService;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.util.SpringContextUtil;

/**
 * The inspection's fixes: the examine rules' repairs (RuleRecorder.processRepair) for the warnings
 * found, each recorded in config_fix_history under the fix's time.
 */
public class FixConfigService {

    /** Repairs the warnings of the latest inspection run. */
    public List<Map<String, Object>> fix() {
        return repair(new ConfigCheckService().queryForList(new HashMap<>()), null);
    }

    /** Repairs the warnings of the run at createTime, or of the latest. */
    public List<Map<String, Object>> fixByTime() {
        List<Map<String, Object>> times = new ConfigCheckService().queryForTimeList();
        Map<String, Object> body = new HashMap<>();
        if (!times.isEmpty()) {
            body.put("createTime", times.get(0).get("create_time"));
        }
        return repair(new ConfigCheckService().queryForList(body), null);
    }

    /** Repairs the rules named in ruleIds (or ruleId) of the latest run. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> fix(Map<String, Object> requestBody) {
        List<String> ids = requestBody.get("ruleIds") instanceof List ? (List<String>) requestBody.get("ruleIds") : List.of(String.valueOf(requestBody.get("ruleId")));
        return repair(new ConfigCheckService().queryForList(new HashMap<>()), ids);
    }

    private List<Map<String, Object>> repair(List<ConfigCheckResult> results, List<String> ids) {
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        List<Map<String, Object>> fixed = new ArrayList<>();
        for (ConfigCheckResult result : results) {
            if (!result.isWarning() || (ids != null && !ids.contains(result.getRuleId()))) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("data", JSON.parse(result.getData()));
            RepairResult repaired = RuleRecorder.getInstance().processRepair(result.getRuleId(), data);
            Map<String, Object> row = new HashMap<>();
            row.put("ruleId", result.getRuleId());
            row.put("ruleName", result.getRuleName());
            row.put("result", JSON.toJSONString(repaired));
            SpringContextUtil.getBean(JdbcTemplate.class).update("insert into config_fix_history(rule_id, rule_name, result, create_time) values (?,?,?,?)",
                    result.getRuleId(), result.getRuleName(), row.get("result"), now);
            fixed.add(row);
        }
        return fixed;
    }
}
