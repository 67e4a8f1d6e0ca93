/*
 * Collects the ordered steps one process line went through, derives a MATCHED, FILTERED or ERROR
 * outcome, and renders the record as an indented text block. addStep sets FILTERED from the first
 * failing step, but only while no outcome is set. markMatched and markError overwrite any earlier
 * outcome.
 */
package weaver.monitor.robot.core.base.scan.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个进程的扫描追踪记录
 *
 * <p>记录单个进程（由进程信息行标识）在扫描管线中每个环节的详细决策信息。
 * 当进程被规则组接受时，finalResult = "MATCHED"；
 * 当进程被某个环节过滤时，finalResult = "FILTERED"，filterReason 说明过滤原因；
 * 发生异常时，finalResult = "ERROR"。</p>
 */
public class ScanTraceRecord {

    /**
     * 原始进程信息行（ps 命令的完整输出）
     */
    private String processLine;

    /**
     * 进程匹配的规则组名称
     */
    private String ruleGroupName;

    /**
     * 进程匹配的 Adapter 名称
     */
    private String adapterName;

    /**
     * 最终结果（MATCHED / FILTERED / ERROR）
     */
    private String finalResult;

    /**
     * 过滤原因（FILTERED 或 ERROR 时有值）
     */
    private String filterReason;

    /**
     * 扫描管线各环节的追踪步骤
     */
    private List<ScanTraceStep> steps = new ArrayList<>();

    public ScanTraceRecord(String processLine) {
        this.processLine = processLine;
    }

    /**
     * 添加一个追踪步骤
     */
    public void addStep(ScanTraceStep step) {
        steps.add(step);
        // Only the first failing step becomes the reason; later failures are still listed in
        // steps, and a record already marked MATCHED or ERROR does not turn FILTERED.
        if (!step.isPassed() && finalResult == null) {
            finalResult = "FILTERED";
            filterReason = step.toString();
        }
    }

    /**
     * 标记为最终匹配成功
     */
    public void markMatched() {
        // filterReason is left as it is; toTraceString hides it while the result is MATCHED.
        this.finalResult = "MATCHED";
    }

    /**
     * 标记为异常过滤
     */
    public void markError(String error) {
        // Overwrites any FILTERED reason set earlier by addStep.
        this.finalResult = "ERROR";
        this.filterReason = error;
    }

    // === Getters ===

    public String getProcessLine() {
        return processLine;
    }

    public String getRuleGroupName() {
        return ruleGroupName;
    }

    public void setRuleGroupName(String ruleGroupName) {
        this.ruleGroupName = ruleGroupName;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public String getFinalResult() {
        return finalResult;
    }

    public String getFilterReason() {
        return filterReason;
    }

    /**
     * Returns the live list, so changes made by a caller affect this record.
     */
    public List<ScanTraceStep> getSteps() {
        return steps;
    }

    /**
     * 生成进程追踪的诊断字符串
     */
    public String toTraceString() {
        StringBuilder sb = new StringBuilder();
        // A 200-character line is cut to its first 120 characters plus "..."; lines of 120
        // characters or fewer are shown whole.
        String linePreview = processLine.length() > 120
                ? processLine.substring(0, 120) + "..."
                : processLine;
        sb.append("━━━ 进程行: ").append(linePreview).append("\n");
        if (ruleGroupName != null) {
            sb.append("    规则组: ").append(ruleGroupName).append("\n");
        }
        if (adapterName != null) {
            sb.append("    适配器: ").append(adapterName).append("\n");
        }
        for (ScanTraceStep step : steps) {
            // Each step gets a check or cross mark from its passed flag, followed by the step's
            // one-line form.
            sb.append("    ").append(step.isPassed() ? "✓" : "✗")
                    .append(" ").append(step.toString()).append("\n");
        }
        // PENDING means no step failed and neither markMatched nor markError was called.
        sb.append("    结果: ").append(finalResult != null ? finalResult : "PENDING");
        // The reason is omitted for MATCHED, so a record that failed a step and was later marked
        // matched shows no reason.
        if (filterReason != null && !"MATCHED".equals(finalResult)) {
            sb.append(" | 原因: ").append(filterReason);
        }
        return sb.toString();
    }
}
