package weaver.monitor.rule.examine.serverPerformance;

/**
 * Kind of a finding of ServerPerformanceRule; the name is the text shown for it.
 */
public enum ErrorType {
    CPU_HIGH("CPU使用率持续高于80%");

    private final String name;

    ErrorType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
