package weaver.monitor.rule.common.serviceInspection.inspection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One examine rule's result of an inspection run (a row of config_check_result).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigCheckResult {
    private String ruleId;
    private String ruleName;
    private String ruleDesc;
    private boolean warning;
    private String repairActionType;
    private String data;
    private String createTime;
}
