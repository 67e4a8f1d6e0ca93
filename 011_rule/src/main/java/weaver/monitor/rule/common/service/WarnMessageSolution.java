package weaver.monitor.rule.common.service;

import lombok.AllArgsConstructor;
import lombok.Data;

import weaver.monitor.rule.common.entity.warn.WarningMessage;

/**
 * A warning with the name of its warn option, whom to contact and the solution.
 */
@Data
@AllArgsConstructor
public class WarnMessageSolution {
    private WarningMessage message;
    private String warnName;
    private String contacts;
    private String solution;
}
