package weaver.monitor.rule.common.serviceInspection;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.util.SpringContextUtil;

/**
 * The server inspection: runs the examine rules of the loaded clusters (RuleRecorder.processExamine)
 * and keeps each run's results in config_check_result under the run's time; the fixes made from
 * them are in config_fix_history.
 */
public class ConfigCheckService {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public List<Map<String, String>> getExamineRules() {
        return RuleRecorder.getInstance().getExamineRules();
    }

    /** Runs every examine rule now. */
    public List<ConfigCheckResult> check() {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> rule : getExamineRules()) {
            ids.add(rule.get("ruleId"));
        }
        return getExamineResultsException(ids);
    }

    /** Runs the examine rules named and records their results as one run. */
    public List<ConfigCheckResult> getExamineResultsException(List<String> ids) {
        String now = LocalDateTime.now().format(TIME);
        Map<String, Map<String, String>> rules = new HashMap<>();
        for (Map<String, String> rule : getExamineRules()) {
            rules.put(rule.get("ruleId"), rule);
        }
        List<ConfigCheckResult> results = new ArrayList<>();
        for (String id : ids) {
            ExamineResult examined = RuleRecorder.getInstance().processExamine(id, new HashMap<>());
            if (examined == null) {
                continue;
            }
            Map<String, String> rule = rules.getOrDefault(id, new HashMap<>());
            ConfigCheckResult result = ConfigCheckResult.builder().ruleId(id).ruleName(rule.get("ruleName")).ruleDesc(rule.get("ruleDesc"))
                    .warning(examined.isWarning()).repairActionType(examined.getRepairActionType() == null ? null : examined.getRepairActionType().toString())
                    .data(JSON.toJSONString(examined.getData())).createTime(now).build();
            jdbc().update("insert into config_check_result(rule_id, rule_name, rule_desc, warning, repair_action_type, data, create_time) values (?,?,?,?,?,?,?)",
                    result.getRuleId(), result.getRuleName(), result.getRuleDesc(), result.isWarning() ? 1 : 0, result.getRepairActionType(), result.getData(), now);
            results.add(result);
        }
        return results;
    }

    /** The times of the runs, the latest first. */
    public List<Map<String, Object>> queryForTimeList() {
        return jdbc().queryForList("select create_time, count(*) as rule_count, sum(warning) as warning_count from config_check_result group by create_time order by create_time desc");
    }

    /** The results of one run (createTime), or of the latest. */
    public List<ConfigCheckResult> queryForList(Map<String, Object> requestBody) {
        Object time = requestBody.get("createTime");
        if (time == null) {
            List<Map<String, Object>> times = queryForTimeList();
            if (times.isEmpty()) {
                return new ArrayList<>();
            }
            time = times.get(0).get("create_time");
        }
        return jdbc().query("select * from config_check_result where create_time = ? order by rule_id", new BeanPropertyRowMapper<>(ConfigCheckResult.class), String.valueOf(time));
    }

    /** The results of every run. */
    public List<ConfigCheckResult> queryForDetailAllList() {
        return jdbc().query("select * from config_check_result order by create_time desc, rule_id", new BeanPropertyRowMapper<>(ConfigCheckResult.class));
    }

    /** The fields the Word report's template names: the latest run's time, counts and findings. */
    public Map<String, String> queryForListReport() {
        List<ConfigCheckResult> results = queryForList(new HashMap<>());
        Map<String, String> params = new LinkedHashMap<>();
        StringBuilder warnings = new StringBuilder();
        int warningCount = 0;
        for (ConfigCheckResult result : results) {
            if (result.isWarning()) {
                warningCount++;
                warnings.append(result.getRuleName()).append(": ").append(result.getData()).append('\n');
            }
        }
        params.put("checkTime", results.isEmpty() ? "" : results.get(0).getCreateTime());
        params.put("ruleCount", String.valueOf(results.size()));
        params.put("warningCount", String.valueOf(warningCount));
        params.put("warnings", warnings.toString());
        return params;
    }

    public List<Map<String, Object>> queryForFixHistoryTimeList() {
        return jdbc().queryForList("select create_time, count(*) as fix_count from config_fix_history group by create_time order by create_time desc");
    }

    public List<Map<String, Object>> queryForFixHistoryList(Map<String, Object> requestBody) {
        return jdbc().queryForList("select * from config_fix_history where create_time = ? order by rule_id", String.valueOf(requestBody.get("createTime")));
    }
}
