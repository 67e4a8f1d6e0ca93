package hotswap;

/**
 * A before-restart hook of an upgrade failed: names the hook (class, simple name) and what it does,
 * so the upgrade can be resumed skipping it.
 */
public class HookExecutionException extends Exception {

    private final String hookClassName;
    private final String hookSimpleName;
    private final String descInfo;

    public HookExecutionException(String hookClassName, String hookSimpleName, String descInfo, Throwable cause) {
        super(hookSimpleName + "执行失败：" + (cause == null ? "" : cause.getMessage()), cause);
        this.hookClassName = hookClassName;
        this.hookSimpleName = hookSimpleName;
        this.descInfo = descInfo;
    }

    public String getHookClassName() {
        return hookClassName;
    }

    public String getHookSimpleName() {
        return hookSimpleName;
    }

    public String getDescInfo() {
        return descInfo;
    }
}
