/*
 * Keeps a per-thread trace context for the scan in progress and a bounded, newest-first history of
 * finished contexts, and answers diagnostic queries against the newest one. A scan thread calls
 * startCycle, which creates a context only when scan.trace.enabled is "true". It then records into
 * that context through getCurrentContext and setCurrentGroupName. Finally it calls finishCycle on
 * the same thread, which moves the context into the shared history, trims the history to the
 * configured size, clears both thread-locals and logs the report. The query methods read only the
 * shared history, so results appear only after a cycle has finished.
 */
package weaver.monitor.robot.core.base.scan.trace;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 扫描诊断追踪管理器
 *
 * <p>核心定位：为运维现场诊断提供「扫描管线决策追踪」能力。
 * 当某个进程未被正确识别为 weblogic/resin 时，运维可以通过查看本管理器中
 * 缓存的最新扫描轮次的追踪上下文，快速定位是哪一个 Rule 的哪一步将该进程过滤掉。</p>
 *
 * <h3>使用设计原则</h3>
 * <ul>
 *   <li>默认关闭（{@code scan.trace.enabled=false}），不影响正常扫描性能</li>
 *   <li>仅在开启时记录追踪上下文</li>
 *   <li>保留最近 N 个扫描轮次的追踪上下文（默认5个），供运维回溯</li>
 *   <li>轻量级实现：仅记录步骤名称、输入/输出摘要、匹配结果</li>
 * </ul>
 *
 * <h3>运维诊断流程（推荐使用 pid/serverName 查询）</h3>
 * <ol>
 *   <li>开启 {@code scan.trace.enabled=true}</li>
 *   <li>等待一次扫描周期完成</li>
 *   <li>通过 {@link #diagnoseByPid(String)} 或 {@link #diagnose(String)}，传入 pid 或 serverName 查询诊断报告</li>
 *   <li>查看该进程在本轮扫描中的命运：各 Rule 的匹配步骤和最终结果</li>
 * </ol>
 */
public class ScanTraceManager {

    public static final Logger logger = LogManager.getLogger(ScanTraceManager.class);

    /**
     * 配置键：是否启用扫描追踪
     */
    public static final String TRACE_ENABLED_KEY = "scan.trace.enabled";

    /**
     * 配置键：保留的追踪上下文数量
     */
    public static final String TRACE_MAX_CYCLES_KEY = "scan.trace.maxCycles";

    /**
     * 默认保留的追踪上下文数量
     */
    private static final int DEFAULT_MAX_CYCLES = 5;

    /**
     * 追踪上下文历史队列（最新的在前）
     */
    private static final LinkedList<ScanTraceContext> history = new LinkedList<>();

    /**
     * 当前线程的追踪上下文（当 trace 开启时生效）
     */
    private static final ThreadLocal<ScanTraceContext> currentContext = new ThreadLocal<>();

    /**
     * 当前正在处理的规则组名称
     */
    private static final ThreadLocal<String> currentGroupName = new ThreadLocal<>();

    /**
     * All state is static, so the class is used only through its static methods.
     */
    private ScanTraceManager() {
    }

    // ==================== 扫描周期控制 ====================

    /**
     * 检查扫描追踪是否已启用
     */
    public static boolean isEnabled() {
        // The comparison ignores case, so "TRUE" also enables tracing; an absent key falls back to
        // "false", and any value other than "true" disables it.
        return "true".equalsIgnoreCase(
                (String) UtilProperties.getInstance().get(TRACE_ENABLED_KEY, "false"));
    }

    /**
     * 在扫描周期开始时调用，创建新的 ScanTraceContext。
     * 如果 trace 未启用，返回 null。
     */
    public static ScanTraceContext startCycle() {
        // When disabled, the thread-local is left unchanged and callers get null, which they must
        // check before recording steps.
        if (!isEnabled()) {
            return null;
        }

        ScanTraceContext context = new ScanTraceContext();
        // The context is bound to the calling thread; finishCycle must run on this same thread to
        // find and archive it.
        currentContext.set(context);
        logger.info("[ScanTrace] 扫描追踪周期开始: {}", context.getCycleId());
        return context;
    }

    /**
     * 在扫描周期结束时调用，将当前 ScanTraceContext 保存到历史并清理。
     */
    public static void finishCycle() {
        // A null context means tracing was off at startCycle or no cycle was started on this
        // thread, so nothing is archived or logged.
        ScanTraceContext context = currentContext.get();
        if (context == null) {
            return;
        }

        // Finishing before archiving sets the end time that the duration logged below (endTime
        // minus startTime) relies on.
        context.finish();

        // 保存到历史
        synchronized (history) {
            // The newest goes first so getLatestContext can read the head; with maxCycles 5 and
            // five entries present, adding a sixth gives size 6 and one removeLast drops the
            // oldest.
            history.addFirst(context);
            // The limit is read on each finish, so a new scan.trace.maxCycles applies from the
            // next finished cycle; a value of 0 or below empties the history, including the
            // context just added.
            int maxCycles = getMaxCycles();
            while (history.size() > maxCycles) {
                history.removeLast();
            }
        }

        // 清理 ThreadLocal
        currentContext.remove();
        currentGroupName.remove();

        logger.info("[ScanTrace] 扫描追踪周期结束: {}, 耗时: {}ms",
                context.getCycleId(), (context.getEndTime() - context.getStartTime()));

        // 输出完整诊断报告
        try {
            // The report is built after the context is already in history and the thread-locals
            // are cleared, so a failure here is only logged and loses no trace data.
            String report = context.toReport();
            logger.info("[ScanTrace] 诊断报告:\n{}", report);
        } catch (Throwable t) {
            logger.warn("[ScanTrace] 生成诊断报告异常", t);
        }
    }

    // ==================== 上下文访问 ====================

    /**
     * 获取当前线程的追踪上下文（如果 trace 未启用返回 null）
     */
    public static ScanTraceContext getCurrentContext() {
        return currentContext.get();
    }

    /**
     * 设置当前正在处理的规则组名称
     */
    public static void setCurrentGroupName(String groupName) {
        // The value is per thread and is cleared only by finishCycle; code moving to another rule
        // group must set it again.
        currentGroupName.set(groupName);
    }

    /**
     * 获取当前正在处理的规则组名称
     */
    public static String getCurrentGroupName() {
        return currentGroupName.get();
    }

    /**
     * 获取最新一轮的扫描追踪上下文
     */
    public static ScanTraceContext getLatestContext() {
        synchronized (history) {
            // Returns null when no cycle has finished yet, which the diagnose methods turn into a
            // hint message.
            return history.isEmpty() ? null : history.getFirst();
        }
    }

    /**
     * 获取所有历史扫描追踪上下文
     */
    public static List<ScanTraceContext> getHistory() {
        synchronized (history) {
            // Returns a copy of the list so callers can iterate without holding the lock; the
            // contexts inside are the same shared objects.
            return new LinkedList<>(history);
        }
    }

    /**
     * 根据进程ID查询最新一轮扫描中该进程的诊断信息。
     * 这是排查「某个 PID 为什么没有被识别为中间件」的核心入口。
     *
     * @param pid 要查询的进程ID
     * @return 诊断信息字符串
     */
    public static String diagnoseByPid(String pid) {
        // Only the newest finished cycle is searched; older cycles kept in history are not
        // consulted.
        ScanTraceContext latest = getLatestContext();
        if (latest == null) {
            return "暂无扫描追踪记录。请确认 scan.trace.enabled=true 并等待一次扫描周期完成。";
        }
        return latest.diagnoseByPid(pid);
    }

    /**
     * 根据进程路径特征（serverName）在最新一轮扫描中搜索追踪记录。
     * 当进程 PID 可能已变化（如重启后），但进程特征相同时使用此方法。
     *
     * @param serverName 服务器名称/进程特征
     * @return 诊断信息字符串
     */
    public static String diagnose(String serverName) {
        // Looks up by process feature rather than pid, again within the newest cycle only.
        ScanTraceContext latest = getLatestContext();
        if (latest == null) {
            return "暂无扫描追踪记录。请确认 scan.trace.enabled=true 并等待一次扫描周期完成。";
        }
        return latest.diagnoseByServerName(serverName);
    }

    /**
     * 获取诊断报告（最新一轮）
     */
    public static String getLatestReport() {
        ScanTraceContext latest = getLatestContext();
        if (latest == null) {
            return "暂无扫描追踪记录。";
        }
        return latest.toReport();
    }

    // ==================== 内部方法 ====================

    private static int getMaxCycles() {
        // The property value is cast to String and parsed; a non-numeric value such as "five"
        // falls back to 5.
        try {
            return Integer.parseInt(
                    (String) UtilProperties.getInstance().get(TRACE_MAX_CYCLES_KEY, String.valueOf(DEFAULT_MAX_CYCLES)));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_CYCLES;
        }
    }
}
