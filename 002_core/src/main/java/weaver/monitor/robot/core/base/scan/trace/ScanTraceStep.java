/*
 * Holds one pipeline decision: phase, component, pass flag, detail and optional input and output
 * summaries, all set only by the constructors. It formats that decision as a single line, which
 * ScanTraceRecord uses both in its step listing and as its filter reason.
 */
package weaver.monitor.robot.core.base.scan.trace;

/**
 * 扫描追踪单步记录
 *
 * <p>记录扫描管线中某一个环节对进程的判断过程，包括：
 * <ul>
 *   <li>环节类型（哪个 Rule / Adapter / InstallCheck）</li>
 *   <li>该环节的操作（输入→输出）</li>
 *   <li>是否通过（passed）</li>
 *   <li>不通过的原因</li>
 * </ul>
 * </p>
 */
public class ScanTraceStep {

    /**
     * 管线环节类型
     */
    private ScanTracePhase phase;

    /**
     * 具体组件名称（如：BaseRulePort / BasePort / A03Adapter）
     */
    private String componentName;

    /**
     * 该步骤是否通过（进程是否被接受到下一环节）
     */
    private boolean passed;

    /**
     * 操作描述（人类可读的诊断信息）
     */
    private String detail;

    /**
     * 输入数据的简要描述
     */
    private String input;

    /**
     * 输出数据的简要描述（如：提取到的 serverPath）
     */
    private String output;

    public ScanTraceStep(ScanTracePhase phase, String componentName,
                         boolean passed, String detail) {
        this.phase = phase;
        this.componentName = componentName;
        this.passed = passed;
        this.detail = detail;
    }

    /**
     * Input is stored but left out of toString; only output appears in the formatted line.
     */
    public ScanTraceStep(ScanTracePhase phase, String componentName,
                         boolean passed, String detail, String input, String output) {
        this(phase, componentName, passed, detail);
        this.input = input;
        this.output = output;
    }

    // === Getters ===

    public ScanTracePhase getPhase() {
        return phase;
    }

    public String getComponentName() {
        return componentName;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getDetail() {
        return detail;
    }

    public String getInput() {
        return input;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        // Example: phase RULE_PID, component "BasePort", passed false and detail "no match" with
        // no output give "[RulePid:BasePort] FAIL - no match"; with output "/opt/app" the line
        // ends " → /opt/app".
        return String.format("[%s:%s] %s - %s%s",
                phase.getDisplayName(), componentName,
                passed ? "PASS" : "FAIL", detail,
                output != null ? " → " + output : "");
    }
}
