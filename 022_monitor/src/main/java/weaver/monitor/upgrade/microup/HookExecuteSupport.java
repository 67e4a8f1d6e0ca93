package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import hotswap.HookExecutionException;

import java.util.Collections;
import java.util.Set;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.util.Util;

/**
 * The restart's hook phase across requests: a failed hook is kept on the task (its
 * HookFailureContext); the next restart request resumes it, retrying every hook, or with the
 * operation type SKIP_FAILED_HOOK leaving the failed one out.
 */
public class HookExecuteSupport {

    /** The operation type that resumes a failed hook phase without the hook that failed. */
    public static final String SKIP_FAILED_HOOK = "skipFailedHook";

    /** A resumed request (operation type given) while a hook failure is kept on the task. */
    public static boolean isResumingFailedHook(UpTask upTask, String operationType) {
        return Util.isNotBlank(operationType) && upTask.getHookFailureContext() != null;
    }

    /**
     * The hook classes to leave out of this run: the failed one when skipping it, none otherwise;
     * null when a skip is asked for and no failure is kept.
     */
    public static Set<String> resolveRuntimeSkipHookClasses(UpTask upTask, String operationType) {
        if (!SKIP_FAILED_HOOK.equals(operationType)) {
            return Collections.emptySet();
        }
        UpTask.HookFailureContext context = upTask.getHookFailureContext();
        if (context == null || Util.isBlank(context.getHookClassName())) {
            return null;
        }
        return Collections.singleton(context.getHookClassName());
    }

    public static JSONObject buildHookContextMissingResult() {
        return buildRetryOnlyResult("未找到上次失败的升级钩子信息，无法跳过，请重试");
    }

    public static String buildManualSkipLogMessage(UpTask upTask) {
        UpTask.HookFailureContext context = upTask.getHookFailureContext();
        return "已手动跳过执行失败的升级钩子：" + context.getDisplayName()
                + (Util.isBlank(context.getDescInfo()) ? "" : "（" + context.getDescInfo() + "）");
    }

    public static UpTask.HookFailureContext buildHookFailureContext(HookExecutionException e) {
        return new UpTask.HookFailureContext(e.getHookClassName(), e.getHookSimpleName(), e.getDescInfo());
    }

    /** The failure, naming the hook; the caller may retry it or skip it (SKIP_FAILED_HOOK). */
    public static JSONObject buildHookFailureResult(HookExecutionException e) {
        JSONObject res = UpHelper.failed("升级钩子" + e.getHookSimpleName() + "执行失败"
                + formatHookErrorMessage(e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        res.put("hookClassName", e.getHookClassName());
        res.put("canSkipHook", true);
        return res;
    }

    public static JSONObject buildRetryOnlyResult(String message) {
        JSONObject res = UpHelper.failed(message);
        res.put("canSkipHook", false);
        return res;
    }

    /** ": message", or nothing when there is none. */
    public static String formatHookErrorMessage(String message) {
        return Util.isBlank(message) ? "" : "：" + message;
    }
}
