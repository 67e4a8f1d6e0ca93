package weaver.monitor.rule;

import lombok.Data;

/**
 * Outcome of a repair or rollback of an examine rule.
 */
@Data
public class RepairResult {
    private boolean success;
    private String message;
    private Object data;
}
