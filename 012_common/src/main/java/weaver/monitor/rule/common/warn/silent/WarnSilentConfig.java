/*
 * Mutes named alerts during daily time windows read once from warn-silent.properties in the
 * monitor app conf directory when the class initializes. Each property maps an alert name to
 * comma-separated HH:mm-HH:mm ranges. reloadConfig parses these into TimeRange lists and replaces
 * the contents of a shared concurrent map. isSilent then tests the current local time against that
 * name's ranges. Malformed ranges are logged and dropped, and a name with no valid range is not
 * stored.
 */
package weaver.monitor.rule.common.warn.silent;

import java.io.File;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;

/**
 * 告警静默配置管理器
 * 配置文件格式：warn-silent.properties
 * 配置示例：TEST_WARN_P_1=18:00-19:05
 * 
 */
public class WarnSilentConfig {
    
    private static final Logger logger = Logger.getLogger(WarnSilentConfig.class);
    
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    
    // key: 告警名称, value: 时间段列表
    private static final Map<String, List<TimeRange>> SILENT_CONFIG = new ConcurrentHashMap<>();
    
    // 静态初始化，首次访问时自动加载配置
    static {
        try {
            // Any failure here is only logged, which leaves the map empty so isSilent returns
            // false for every name.
            Properties properties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warn-silent.properties"));
            Map<String, String> configMap = new HashMap<>();
            // Copying into a plain String map lets startup go through the same public reloadConfig
            // path.
            for (String key : properties.stringPropertyNames()) {
                configMap.put(key, properties.getProperty(key));
            }
            reloadConfig(configMap);
        } catch (Exception e) {
            logger.error("", e);
        }
    }


    private WarnSilentConfig() {
        // 工具类，禁止实例化
    }

    
    /**
     * 重新加载配置
     */
    public static void reloadConfig(Map<String, String> configMap) {
        // Parsing into a separate map keeps the old entries in place while new values are parsed;
        // a null configMap yields an empty configuration.
        Map<String, List<TimeRange>> newConfig = new ConcurrentHashMap<>();
        
        if (configMap != null) {
            for (Map.Entry<String, String> entry : configMap.entrySet()) {
                String warnName = entry.getKey();
                String timeRangesStr = entry.getValue();
                
                List<TimeRange> ranges = parseTimeRanges(timeRangesStr);
                // A name whose value gives no valid range is left out, so "A=25:00-26:00" stores
                // nothing for A.
                if (!ranges.isEmpty()) {
                    newConfig.put(warnName, ranges);
                }
            }
        }
        
        // Names absent from the new map are removed, so a reload fully replaces the earlier
        // settings.
        SILENT_CONFIG.clear();
        SILENT_CONFIG.putAll(newConfig);
        logger.info("告警静默配置已加载，共 {} 条", SILENT_CONFIG.size());
        
    }
    
    
    /**
     * 判断某个告警项当前是否静默
     * @param warnName 告警名称（如 TEST_WARN_P_1 或 TEST_WARN_P_2）
     * @return true-静默中，false-未静默
     */
    public static boolean isSilent(String warnName) {
        // Needed because ConcurrentHashMap.get throws on a null key.
        if (warnName == null) {
            return false;
        }
        
        List<TimeRange> ranges = SILENT_CONFIG.get(warnName);
        if (ranges == null || ranges.isEmpty()) {
            return false;
        }
        
        // Read on every call from the system default time zone, so the same name can change state
        // between calls.
        LocalTime now = LocalTime.now();
        
        for (TimeRange range : ranges) {
            if (range.contains(now)) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * 解析时间段字符串
     * 格式：HH:mm-HH:mm,HH:mm-HH:mm
     * 示例：18:00-19:05,20:00-21:00
     */
    private static List<TimeRange> parseTimeRanges(String timeRangesStr) {
        if (timeRangesStr == null || timeRangesStr.trim().isEmpty()) {
            return Collections.emptyList();
        }
        
        List<TimeRange> ranges = new ArrayList<>();
        // Empty segments from stray commas such as "18:00-19:00,,20:00-21:00" are skipped, and an
        // invalid segment drops only itself.
        String[] parts = timeRangesStr.split(",");
        
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                TimeRange range = parseTimeRange(trimmed);
                if (range != null) {
                    ranges.add(range);
                }
            }
        }
        
        return ranges;
    }
    
    
    /**
     * 解析单个时间段
     * 格式：HH:mm-HH:mm
     */
    private static TimeRange parseTimeRange(String rangeStr) {
        // Exactly one hyphen is required; surrounding spaces such as "18:00 - 19:05" are allowed
        // because each side is trimmed.
        String[] parts = rangeStr.split("-");
        if (parts.length != 2) {
            logger.warn("静默时间段格式错误，应为 HH:mm-HH:mm: {}", rangeStr);
            return null;
        }
        
        try {
            // The pattern needs two-digit hours, so "9:00" throws DateTimeParseException and that
            // range is dropped.
            LocalTime start = LocalTime.parse(parts[0].trim(), TIME_FORMATTER);
            LocalTime end = LocalTime.parse(parts[1].trim(), TIME_FORMATTER);
            
            // 验证起始时间必须早于结束时间
            if (!start.isBefore(end)) {
                logger.warn("静默时间段起始时间必须早于结束时间: {}", rangeStr);
                return null;
            }
            
            return new TimeRange(start, end);
        } catch (DateTimeParseException e) {
            logger.warn("静默时间段解析失败: {}", rangeStr);
            return null;
        }
    }
    
    
    /**
     * 时间段内部类
     * 表示一个 [start, end) 的时间区间
     */
    private static class TimeRange {
        
        private final LocalTime start;
        
        private final LocalTime end;
        
        TimeRange(LocalTime start, LocalTime end) {
            this.start = start;
            this.end = end;
        }
        
        /**
         * 检查给定时间是否在该时间段内
         * 使用左闭右开区间 [start, end)
         */
        boolean contains(LocalTime time) {
            // For 18:00-19:05, 18:00 and 19:04:59 fall inside, while 19:05 does not.
            return !time.isBefore(start) && time.isBefore(end);
        }

    }
    
}
