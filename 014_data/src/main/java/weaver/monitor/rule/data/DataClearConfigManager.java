package weaver.monitor.rule.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 配置管理器（支持合并模式）
 */
public class DataClearConfigManager {
    private static final String DEFAULT_CONFIG = "data-clear-default.properties";
    public static final String CONFIG = "data-clear.properties";

    private final Map<String, TableRule> mergedRules;

    /**
     * Defaults come from the classpath. The custom file then overrides them key by key, per table.
     */
    public DataClearConfigManager(String customConfigPath) {
        // 1. 加载默认配置
        Properties defaultProps = loadPropertiesFromClasspath(DEFAULT_CONFIG);

        // 2. 加载自定义配置（若存在）
        Properties customProps = loadPropertiesFromFile(customConfigPath);

        // 3. 合并配置
        this.mergedRules = mergeRules(defaultProps, customProps);
    }

    // 从类路径加载properties文件
    private Properties loadPropertiesFromClasspath(String resource) {
        Properties props = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            // A missing classpath resource gives empty defaults without an error.
            if (in != null) props.load(in);
        } catch (IOException e) {
            throw new RuntimeException("加载默认配置失败: " + resource, e);
        }
        return props;
    }

    // 从文件系统加载properties（若存在）
    private Properties loadPropertiesFromFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            return new Properties();
        }
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(path)) {
            props.load(fis);
        } catch (IOException e) {
            System.err.println("警告：自定义配置加载失败 [" + path + "]，使用默认配置");
        }
        return props;
    }

    // 核心合并逻辑：以默认配置为基础，由自定义配置覆盖
    private Map<String, TableRule> mergeRules(Properties defaults, Properties customs) {
        // 合并所有表名（去重）
        Set<String> allTables = new HashSet<>();
        // Table names are upper-cased, so names differing only in case merge into one rule. The
        // lookups match the table segment of each key regardless of its case.
        defaults.stringPropertyNames().forEach(key -> {
            if (key.startsWith("table.")) allTables.add(extractTableName(key));
        });
        customs.stringPropertyNames().forEach(key -> {
            if (key.startsWith("table.")) allTables.add(extractTableName(key));
        });

        // 对每个表执行合并
        Map<String, TableRule> rules = new LinkedHashMap<>();
        for (String table : allTables) {
            TableRule rule = new TableRule(table);

            // 应用默认配置
            loadRuleFromProps(rule, table, defaults);
            // 应用自定义配置（覆盖默认）
            loadRuleFromProps(rule, table, customs);

            rules.put(table, rule);
        }
        return rules;
    }

    // 从Properties加载单个表的配置
    private void loadRuleFromProps(TableRule rule, String table, Properties props) {
        String prefix = "table." + table + ".";
        String sql = getTableProperty(props, prefix, "sql");
        String retainStr = getTableProperty(props, prefix, "retain.days");
        String volumeStr = getTableProperty(props, prefix, "is.large.volume");
        String timeCol = getTableProperty(props, prefix, "time.column");

        if (sql != null) rule.setSql(sql);
        // A non-numeric value throws NumberFormatException out of the constructor. An absent key
        // keeps the earlier value.
        if (retainStr != null) rule.setRetainDays(Integer.parseInt(retainStr));
        if (volumeStr != null) rule.setLargeVolume(Boolean.parseBoolean(volumeStr));
        if (timeCol != null && !timeCol.trim().isEmpty()) {
            rule.setTimeColumn(timeCol.trim());
        }
    }

    // 按表名忽略大小写查找配置项（优先精确匹配）
    private String getTableProperty(Properties props, String prefix, String suffix) {
        String exact = props.getProperty(prefix + suffix);
        if (exact != null) return exact;
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("table.") && key.endsWith("." + suffix)
                    && key.length() == prefix.length() + suffix.length()
                    && ("table." + key.substring(6, prefix.length()).toUpperCase()).equals(prefix)) {
                return props.getProperty(key);
            }
        }
        return null;
    }

    private String extractTableName(String key) {
        // Only the second dot-separated segment is used. A key of just "table." throws
        // ArrayIndexOutOfBoundsException.
        return key.split("\\.")[1].toUpperCase(); // 提取表名（如从"table.T_USER_TEMP_LINK.sql"中提取"T_USER_TEMP_LINK"）
    }

    /**
     * Returns the map's live values view in merge order.
     */
    public Collection<TableRule> getRules() {
        return mergedRules.values();
    }
}
