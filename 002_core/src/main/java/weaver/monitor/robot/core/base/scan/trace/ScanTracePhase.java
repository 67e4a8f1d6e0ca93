package weaver.monitor.robot.core.base.scan.trace;

/**
 * 扫描管线环节标识
 *
 * <p>标识扫描管线中每个环节的类型，用于追踪记录和诊断。</p>
 */
public enum ScanTracePhase {

    /**
     * 扫描模式选择（locate / full_all_adapters）
     */
    SCAN_MODE("ScanMode"),

    /**
     * 适配器过滤（getProcessByAdapter 的 isLocated 检查）
     */
    ADAPTER_FILTER("AdapterFilter"),

    /**
     * Rule 对进程 PID 的匹配判断（isRight）
     */
    RULE_PID("RulePid"),

    /**
     * Rule 对进程路径的提取与匹配（getServerPathByPID）
     */
    RULE_SERVER_PATH("RuleServerPath"),

    /**
     * Rule 对 Web 配置文件的匹配提取（getWebFilePath）
     */
    RULE_WEB_CONF("RuleWebConf"),

    /**
     * Builder 对进程的验证过滤（checkIsRight）
     */
    BUILDER_VALIDATION("BuilderValidation"),

    /**
     * InstallCheck 环节（调度、监听、锁检查等）
     */
    INSTALL_CHECK("InstallCheck");

    /**
     * This is the short label printed by ScanTraceStep.toString, e.g. "[RulePid:...]". Changing it
     * changes report text but not the enum constant.
     */
    private final String displayName;

    ScanTracePhase(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
