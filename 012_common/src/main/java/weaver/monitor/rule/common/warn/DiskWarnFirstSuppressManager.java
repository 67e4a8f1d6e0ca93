package weaver.monitor.rule.common.warn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.warn.content.WarnOptionId;

/**
 * 磁盘告警首次抑制功能管理器
 *
 * <h3>功能说明</h3>
 * <p>第一次检测到磁盘异常，即使达到告警阈值也不生成告警，后续冷却时间内再检测到也不告警，
 * 冷却时间外检测到则产生告警。如果检测到磁盘恢复，则再次检测到异常时又按照第一次检测处理。</p>
 *
 * <h3>功能特性</h3>
 * <ul>
 *   <li>首次检测到磁盘异常时，不生成告警消息</li>
 *   <li>在冷却期内，后续检测到的磁盘异常不生成告警消息</li>
 *   <li>超过冷却期后，再次检测到的磁盘异常会生成告警消息</li>
 *   <li>检测到未超过阈值时，重置抑制标识（磁盘已恢复）</li>
 *   <li>重置后，再次检测到磁盘异常时，重新计时开始</li>
 * </ul>
 *
 * <h3>实现方案</h3>
 * <p>使用 Guava Cache + ConcurrentHashMap 实现：
 * <ul>
 *   <li>Guava 带过期时间的 Cache：用于存储首次检测到告警的时间戳，自动过期清理</li>
 *   <li>ConcurrentHashMap：用于存储是否需要重置的标识</li>
 * </ul>
 * </p>
 *
 * <h3>配置说明</h3>
 * <p>配置项（单位：秒，默认300秒=5分钟）：
 * <pre>
 * disk.warn.first.suppress.cooldown=300
 * </pre>
 * </p>
 */
public class DiskWarnFirstSuppressManager {
    private static final Logger logger = Logger.getLogger(DiskWarnFirstSuppressManager.class);

    /**
     * 默认冷却时间（毫秒），5分钟
     */
    private static final long DEFAULT_COOLDOWN_MS = 300000L;

    /**
     * 冷却时间缓存（Guava Cache）
     * Key: 告警唯一标识
     * Value: 首次检测到告警的时间戳（毫秒）
     *
     * <p>使用 Guava Cache 的 expireAfterWrite 特性，自动清理过期数据</p>
     */
    private static final Cache<String, Long> COOLDOWN_CACHE;

    /**
     * 标识字典：标识是否需要重置
     * Key: 告警唯一标识
     * Value: true-需要重置（下次检测到时作为首次处理），false-不需要重置
     */
    private static final ConcurrentHashMap<String, Boolean> NEED_RESET_MAP = new ConcurrentHashMap<>();

    static {
        // Read once here only to size the cache TTL. shouldSuppress re-reads the setting on every
        // call, so a cooldown changed at runtime does not change the TTL.
        long cooldown = getCooldownMs();
        // 缓存过期时间取冷却时间的2倍与30分钟中的较大值，确保不会过早过期
        long cooldownTtl = Math.max(cooldown * 2, 30 * 60 * 1000L);

        // With the default 300 s cooldown, TTL = max(600000, 1800000) = 1800000 ms, and a 1200 s
        // cooldown gives 2400000 ms. If an entry expired before its cooldown ended, the key would
        // have no entry and a false flag, so it would alert early.
        COOLDOWN_CACHE = CacheBuilder.newBuilder()
                .expireAfterWrite(cooldownTtl, TimeUnit.MILLISECONDS)
                .build();
    }

    private DiskWarnFirstSuppressManager() {
        // 工具类，防止实例化
    }

    /**
     * 检查是否为磁盘告警类型
     *
     * @param warnOptionId 告警选项ID
     * @return true表示是磁盘告警，false表示不是
     */
    public static boolean isDiskWarn(String warnOptionId) {
        return WarnOptionId.SYSTEM_DISKSPACE.getWarnOptionId().equals(warnOptionId)
                || WarnOptionId.SYSTEM_GEN_DISKSPACE.getWarnOptionId().equals(warnOptionId);
    }

    /**
     * 检查是否应该抑制告警消息生成
     *
     * <p>逻辑说明：</p>
     * <ul>
     *   <li>1. 无缓存且需要重置时：记录当前时间到缓存，不生成告警消息</li>
     *   <li>2. 缓存存在且未超过冷却时间：不生成告警消息</li>
     *   <li>3. 缓存存在但已超过冷却时间：清除缓存，生成告警消息</li>
     *   <li>4. 无缓存且不需要重置时：生成告警消息</li>
     * </ul>
     *
     * @param key 告警唯一标识
     * @return true表示应该抑制（不生成告警消息），false表示不抑制（生成告警消息）
     */
    public static boolean shouldSuppress(String key) {
        Long firstAlertTime = COOLDOWN_CACHE.getIfPresent(key);
        long now = System.currentTimeMillis();
        long cooldown = getCooldownMs();

        // A missing entry covers the first detection, a detection after recovery, and an entry
        // dropped by the TTL. An unknown key defaults to "needs reset" and starts a suppression
        // window.
        if (firstAlertTime == null) {
            // 首次检测到告警
            if (NEED_RESET_MAP.getOrDefault(key, true)) {
                // 标识为需要重置，记录时间，不生成告警消息
                COOLDOWN_CACHE.put(key, now);
                // Cleared so that, once the entry is invalidated after the cooldown, later
                // detections alert instead of opening a new window.
                NEED_RESET_MAP.put(key, false);
                logger.info("磁盘告警首次抑制：首次检测到告警，key={}，冷却时间={}ms", key, cooldown);
                return true;
            }

            // 标识为不需要重置，生成告警消息
            return false;
        }

        // 检查是否在冷却期内
        long elapsed = now - firstAlertTime;
        // An elapsed time equal to the cooldown already alerts. With 300000 ms, a detection
        // exactly 300000 ms after the first one is not suppressed.
        if (elapsed < cooldown) {
            // 在冷却期内，抑制通知
            NEED_RESET_MAP.put(key, false);
            logger.info("磁盘告警首次抑制：冷却中，key={}，已过{}ms，剩余{}ms", key, elapsed, cooldown - elapsed);
            return true;
        }

        // 超过冷却期（缓存过期时间长于冷却时间，缓存可能仍然存在）
        COOLDOWN_CACHE.invalidate(key);
        // From here on the key has no entry and a false flag, so every detection alerts until
        // markRecovered or reset is called.
        NEED_RESET_MAP.put(key, false);
        logger.info("磁盘告警首次抑制：冷却期已过，允许发送告警消息，key={}", key);
        return false;
    }

    /**
     * 标记磁盘已恢复
     *
     * <p>当检测到磁盘使用率未超过阈值时调用，表示磁盘已恢复。</p>
     * <p>会清空缓存并重置抑制标识，下次检测到告警时重新计时</p>
     *
     * @param key 告警唯一标识
     */
    public static void markRecovered(String key) {
        // 已恢复了，下一次记录就要做 第一次告警检测
        // 标识已经是需要重置时不打印，避免频繁打印恢复信息
        if (!NEED_RESET_MAP.getOrDefault(key, true)) {
            logger.info("磁盘告警首次抑制：磁盘已恢复，重置抑制状态，key={}", key);
        }

        // 设置标识为需要重置（下次检测到时作为首次处理）
        NEED_RESET_MAP.put(key, true);
        COOLDOWN_CACHE.invalidate(key);
    }

    /**
     * 重置指定告警的缓存
     *
     * @param key 告警唯一标识
     */
    public static void reset(String key) {
        COOLDOWN_CACHE.invalidate(key);
        // A removed flag reads as true through the default, which has the same effect as
        // markRecovered but logs nothing.
        NEED_RESET_MAP.remove(key);
    }

    /**
     * 获取冷却时间（毫秒）
     *
     * @return 冷却时间（毫秒）
     */
    private static long getCooldownMs() {
        try {
            String configVal = SystemSetting.getProperty("disk.warn.first.suppress.cooldown");
            // A blank value such as " " is not empty here. It fails to parse and falls back to the
            // default with a warning.
            if (configVal == null || configVal.isEmpty()) {
                return DEFAULT_COOLDOWN_MS;
            }
            // The setting is in seconds, so "300" becomes 300000 ms. A value of zero still
            // suppresses the first detection and then alerts on the next one.
            return Long.parseLong(configVal) * 1000L;
        } catch (NumberFormatException e) {
            logger.warn("磁盘告警首次抑制：冷却时间配置无效，使用默认值", e);
            return DEFAULT_COOLDOWN_MS;
        }
    }
}
