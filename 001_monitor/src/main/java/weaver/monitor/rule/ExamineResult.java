package weaver.monitor.rule;

import lombok.Data;

import weaver.monitor.common.RepairActionType;

/**
 * Outcome of an examine rule: whether it warns, the rows found and how they can be repaired.
 */
@Data
public class ExamineResult {
    private boolean warning;
    private RepairActionType repairActionType;
    private Object data;
}
