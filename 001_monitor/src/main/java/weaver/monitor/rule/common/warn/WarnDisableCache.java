/*
 * Keeps a process-wide set of disabled warning targets, keyed first by class name and then by
 * target name, where the target "*" covers every target of a class. All state sits in one
 * AtomicReference to an ImmutableCache. Readers take a snapshot with get() and never lock. Writers
 * in Config build a new, copied cache and install it by compare-and-set, retrying when another
 * writer got in first. Callers build a Config with config or globalConfig and call disable or
 * enable on it, or use the batch methods; isDisabled and getAllDisabledItems then read the current
 * snapshot.
 */
package weaver.monitor.rule.common.warn;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.util.StackTraceUtil;

public class WarnDisableCache {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    /**
     * Starts with an empty map, so lookups before any disable simply return false.
     */
    private static final AtomicReference<ImmutableCache> cacheRef =
            new AtomicReference<>(new ImmutableCache(Collections.emptyMap()));

    /**
     * True when either the exact className/targetName pair or the class-wide "*" entry is present.
     * For example, after globalConfig("A").disable(), isDisabled("A", "x") is true for any x.
     */
    public static boolean isDisabled(String className, String targetName) {
        ImmutableCache cache = cacheRef.get();
        Config config = cache.getConfig(className, targetName);
        if (config != null) {
            return true;
        }
        config = cache.getConfig(className, "*");
        return config != null;
    }

    /**
     * Only the class-wide "*" entry counts here, so disabling just ("A", "x") leaves
     * isDisabled("A") false.
     */
    public static boolean isDisabled(String className) {
        ImmutableCache cache = cacheRef.get();
        return cache.getConfig(className, "*") != null;
    }

    public static Map<String, Config> getAllDisabledItems() {
        return cacheRef.get().getAllConfigs();
    }

    public static void clearAll() {
        cacheRef.set(new ImmutableCache(Collections.emptyMap()));
    }

    // 不可变缓存容器
    private static class ImmutableCache {
        /**
         * Outer key is the class name and inner key the target name. No method changes this map
         * after construction, so a snapshot held by a reader stays consistent while writers
         * publish new caches.
         */
        private final Map<String, Map<String, Config>> configMap;

        ImmutableCache(Map<String, Map<String, Config>> configMap) {
            // Copying in the constructor means later changes to the caller's map cannot reach this
            // cache.
            this.configMap = deepCopy(configMap);
        }

        Config getConfig(String className, String targetName) {
            Map<String, Config> targetMap = configMap.get(className);
            if (targetMap == null) {
                return null;
            }
            return targetMap.get(targetName);
        }

        Map<String, Config> getAllConfigs() {
            Map<String, Config> flatMap = new ConcurrentHashMap<>();
            for (Map.Entry<String, Map<String, Config>> entry : configMap.entrySet()) {
                for (Map.Entry<String, Config> inner : entry.getValue().entrySet()) {
                    // Flattens the entries to keys of the form className#target. For example,
                    // class "A" with targets "x" and "*" yields "A#x" and "A#*".
                    flatMap.put(entry.getKey() + "#" + inner.getKey(), inner.getValue());
                }
            }
            return Collections.unmodifiableMap(flatMap);
        }

        /**
         * Returns a new cache and leaves this one untouched, so a failed compare-and-set can
         * simply discard the result. Disabling the same pair a second time replaces the earlier
         * Config.
         */
        ImmutableCache withConfig(String className, String targetName, Config config) {
            Map<String, Map<String, Config>> newMap = deepCopy(this.configMap);
            newMap.computeIfAbsent(className, k -> new ConcurrentHashMap<>())
                    .put(targetName, config);
            return new ImmutableCache(newMap);
        }

        ImmutableCache withoutConfig(String className, String targetName) {
            Map<String, Map<String, Config>> newMap = deepCopy(this.configMap);
            Map<String, Config> targetMap = newMap.get(className);
            if (targetMap != null) {
                // Removing "*" drops the whole class, including any specific targets disabled
                // under it, not just the wildcard entry.
                if ("*".equals(targetName)) {
                    newMap.remove(className);
                } else {
                    targetMap.remove(targetName);
                    // An emptied inner map is removed so the class no longer shows up at all.
                    if (targetMap.isEmpty()) {
                        newMap.remove(className);
                    }
                }
            }
            return new ImmutableCache(newMap);
        }

        /**
         * Copies both map levels, so edits to the new maps never reach the old snapshot. The
         * Config objects themselves are shared between copies; their fields are final.
         */
        private static Map<String, Map<String, Config>> deepCopy(Map<String, Map<String, Config>> original) {
            Map<String, Map<String, Config>> copy = new ConcurrentHashMap<>();
            for (Map.Entry<String, Map<String, Config>> entry : original.entrySet()) {
                copy.put(entry.getKey(), new ConcurrentHashMap<>(entry.getValue()));
            }
            return copy;
        }
    }

    @Data
    public static class Config {
        private final String className;
        private final String serverName;

        private Config(String className, String serverName) {
            this.className = className;
            this.serverName = serverName;
        }

        public static Config config(String className, String targetName) {
            Config config = new Config(className, targetName);
            return config;
        }

        // 全局配置（针对类名）
        public static Config globalConfig(String className) {
            // The "*" target makes this entry match every target of the class in isDisabled.
            Config config = new Config(className, "*");
            return config;
        }

        public void disable() {
            updateCache(true);
        }

        public void enable() {
            updateCache(false);
        }

        /**
         * Rebuilds from the latest snapshot on each pass and retries until compareAndSet succeeds,
         * so concurrent disable and enable calls are not lost. The log line inside the loop is
         * written once per attempt.
         */
        private void updateCache(boolean disable) {
            ImmutableCache currentCache, newCache;
            do {
                currentCache = cacheRef.get();
                if (disable) {
                    newCache = currentCache.withConfig(this.className, this.serverName, this);
                    logger.info("禁用告警：{}  --堆栈：{}", this, StackTraceUtil.getStackTrace());
                } else {
                    newCache = currentCache.withoutConfig(this.className, this.serverName);
                    logger.info("解除禁用：{}  --堆栈：{}", this, StackTraceUtil.getStackTrace());
                }
            } while (!cacheRef.compareAndSet(currentCache, newCache));
            logger.info("缓存已更新：{}", this);
        }

        /**
         * All configs are applied to one new cache and published by a single compare-and-set, so
         * readers see either none or all of them.
         */
        public static void batchDisable(Config... configs) {
            ImmutableCache currentCache, newCache;
            do {
                currentCache = cacheRef.get();
                newCache = currentCache;
                for (Config config : configs) {
                    newCache = newCache.withConfig(
                            config.getClassName(), config.getServerName(), config);
                }
            } while (!cacheRef.compareAndSet(currentCache, newCache));
        }

        /**
         * Each class name is removed with the "*" rule, which clears every target under that class
         * and not only class-wide entries.
         */
        public static void batchEnable(String... classNames) {
            ImmutableCache currentCache, newCache;
            do {
                currentCache = cacheRef.get();
                newCache = currentCache;
                for (String className : classNames) {
                    newCache = newCache.withoutConfig(className, "*");
                }
            } while (!cacheRef.compareAndSet(currentCache, newCache));
        }
    }
}
