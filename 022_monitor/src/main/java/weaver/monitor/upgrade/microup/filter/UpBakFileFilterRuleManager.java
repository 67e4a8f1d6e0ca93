/*
 * Keeps one UpBakFileFilterRuleProvider per server type in a shared static map. initialize fills
 * the map from the rules that UpBakFileRules loads from the filter config, and falls back to
 * built-in defaults when the file is missing, yields no rules or fails to load. Until initialize
 * runs the map is empty, so getRuleProvider returns null and bakDirectory throws.
 * addCustomRuleToConfigFile reloads, checks for duplicates, registers the rule in memory, and then
 * merges it into the config file. bakDirectory uses the provider to copy a directory either with
 * rsync or with a Java FileFilter. getConfigFileContent and restoreConfigFromFileContent save and
 * restore the raw config text.
 */
package weaver.monitor.upgrade.microup.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

/**
 * 升级备份文件过滤规则管理器
 */
public class UpBakFileFilterRuleManager {
    private static final Logger logger = LogManager.getLogger(UpBakFileFilterRuleManager.class);
    /**
     * Reloads clear providers but never remove them, so once a server type has a provider it stays
     * in the map.
     */
    private static final Map<UpBakFileRules.ServerType, UpBakFileFilterRuleProvider> ruleProviders = new ConcurrentHashMap<>();
    
    /**
     * Resolved once, when the class loads.
     */
    private static final String CONFIG_FILE_PATH = GCONSTUClient.bakFileFilterRules;
    public static UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * 初始化规则管理器（公开方法，供外部调用）
     */
    public static void initialize() {
        // 初始化UpBakFileRules
        UpBakFileRules.initBakFileFilterRules();
        
        // 从配置文件加载备份文件过滤规则
        loadAllRulesFromConfig();
    }

    /**
     * 从配置文件加载所有规则
     * 每次调用都会清空现有规则并重新加载，支持动态更新配置文件
     * 如果配置文件不存在或未加载到任何规则，则使用内置默认规则
     */
    private static void loadAllRulesFromConfig() {
        // The File is only used for the existence check. The rule entries themselves come from
        // UpBakFileRules.loadExistingRules. A missing file, no registered rules, or any exception
        // all lead to loadDefaultRules.
        try {
            File configFile = new File(CONFIG_FILE_PATH);
            logger.info("从 {} 加载备份过滤规则", configFile.getAbsolutePath());

            //如果备份配置文件不存在，使用默认规则
            if (!configFile.exists()) {
                logger.error("备份过滤规则配置文件不存在：{}，将使用内置默认规则！请检查 BakRuleManager 是否正常初始化", CONFIG_FILE_PATH);
                loadDefaultRules();
                return;
            }
            // 清空现有规则，确保每次读取的都是最新的配置
            for (UpBakFileFilterRuleProvider upBakFileFilterRuleProvider : ruleProviders.values()) {
                upBakFileFilterRuleProvider.clearPatterns();
            }
            logger.info("清空所有现有规则，准备重新加载");

            Map<String, String> rules = UpBakFileRules.loadExistingRules();
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                registerRule(entry.getKey(), entry.getValue());
            }

            // 如果没有成功加载任何规则，使用默认规则
            if (hasNoRules()) {
                logger.error("配置文件中未找到任何有效规则，将使用内置默认规则！配置文件：{}", CONFIG_FILE_PATH);
                loadDefaultRules();
                return;
            }

            logger.info("加载备份过滤规则完成");
        } catch (Exception e) {
            logger.error("加载备份过滤规则失败，将使用内置默认规则", e);
            loadDefaultRules();
        }
    }

    /**
     * 判断所有规则提供者中是否都没有任何规则
     */
    private static boolean hasNoRules() {
        // One provider with any include or exclude pattern is enough to count as loaded.
        for (UpBakFileFilterRuleProvider provider : ruleProviders.values()) {
            if (!provider.getIncludePatterns().isEmpty() || !provider.getExcludePatterns().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 注册规则
     */
    private static void registerRule(String key, String value) {
        // parseRule returning null skips the entry silently. Exceptions are logged with their
        // message only and swallowed, so one bad entry does not stop the calling loop.
        try {
            // 使用 Provider 的静态方法解析规则
            UpBakFileFilterRuleProvider.Rule rule = UpBakFileFilterRuleProvider.parseRule(key, value);
            if (rule == null) {
                return;
            }
            
            UpBakFileRules.ServerType serverType = rule.getServerType();
            UpBakFileRules.RuleType ruleType = rule.getRuleType();

            // 获取或创建对应服务器类型的规则提供者
            UpBakFileFilterRuleProvider provider = ruleProviders.get(serverType);
            // The first rule for a server type creates its provider.
            if (provider == null) {
                provider = new UpBakFileFilterRuleProvider(serverType);
                ruleProviders.put(serverType, provider);
            }

            // 添加规则
            provider.addPattern(value, ruleType);

        } catch (Exception e) {
            logger.error("加载规则[{}={}]：{}", key, value, e.getMessage());
        }
    }

    /**
     * 将排除/包含规则字符串写入自定义规则配置文件中
     * 并在插入前做重复校验，保证完全一致的排除/包含规则只写入一次
     *
     * @param ruleString 排除/包含规则字符串
     * @return 是否写入成功
     */
    public static synchronized boolean addCustomRuleToConfigFile(String ruleString) {
        // Synchronized, so concurrent additions cannot interleave their reload, duplicate check
        // and file merge. An unparsable string returns false before anything is touched.
        try {
            // 解析规则字符串
            UpBakFileFilterRuleProvider.Rule rule = UpBakFileFilterRuleProvider.parseRule(ruleString);
            if (rule == null) {
                logger.error("规则字符串格式错误，无法添加到配置文件：{}", ruleString);
                return false;
            }

            String key = rule.getKey();
            String value = rule.getValue();

            UpBakFileRules.RuleType ruleType = rule.getRuleType();

            // 重新加载所有规则以确保获取最新状态
            loadAllRulesFromConfig();

            // 检查是否已经存在相同的排除/包含规则
            UpBakFileFilterRuleProvider ruleProvider = ruleProviders.get(rule.getServerType());
            if (ruleProvider != null) {
                // Include types are compared with the include list, and custom or sys types with
                // the exclude list, by the raw value string. A duplicate counts as success and
                // nothing is written.
                if (ruleType.isInclude() && ruleProvider.getIncludePatterns().contains(value)) {
                    logger.error("已存在相同的排除规则，无需重复添加：[{}]", value);
                    return true; // 已存在，返回成功
                }
                if ((ruleType.isCustom() || ruleType.isSys()) && ruleProvider.getExcludePatterns().contains(value)) {
                    logger.error("已存在相同的包含规则，无需重复添加[{}]", value);
                    return true; // 已存在，返回成功
                }
            }

            // The rule enters memory before the file is written. If the merge below throws, the
            // method returns false, but the provider keeps the rule until the next reload.
            registerRule(key, value);

            // 读取现有配置文件中的备份过滤条目
            Map<String, String> rules = UpBakFileRules.loadExistingRules();

            // 如果key已经存在 ，使用随机key
            int retryCount = 0;
            // Up to 100 random suffixes from 0 to 9999 are tried. For example, if "x" is taken,
            // "x4821" is used if free. If every try collides, the key stays unchanged and the put
            // overwrites the existing entry.
            while (rules.get(key) != null && retryCount < 100) {
                int index = (int) (Math.random() * 10000.0);
                String newKey = key + index;
                if (rules.get(newKey) == null) {
                    key = newKey;
                    break;
                }
                retryCount++;
            }

            rules.put(key, value);
            // Writes back through UpBakFileRules, which merges the map into the config.
            UpBakFileRules.updateFilterRulesWithMerge(rules);

            return true;
        } catch (Exception e) {
            logger.error("添加自定义规则到配置文件失败：[{}]", ruleString, e);
            return false;
        }
    }

    /**
     * 加载默认规则（当配置文件不存在或为空时使用）
     * 从 UpBakFileRules 类中获取默认的备份文件过滤规则
     */
    private static void loadDefaultRules() {
        // Clears all providers, then registers UpBakFileRules.getDefaultSysRules. If that throws,
        // every provider stays empty. The logged count is the number of providers in the map,
        // including server types left over from earlier loads.
        logger.warn("正在从 UpBakFileRules 加载内置默认备份过滤规则...");

        // 清空现有规则
        for (UpBakFileFilterRuleProvider provider : ruleProviders.values()) {
            provider.clearPatterns();
        }

        logger.info("清空所有现有规则，准备加载默认规则");

        try {
            // 从 UpBakFileRules 获取默认规则
            Map<String, String> defaultRules = UpBakFileRules.getDefaultSysRules();

            // 注册所有默认规则
            for (Map.Entry<String, String> entry : defaultRules.entrySet()) {
                registerRule(entry.getKey(), entry.getValue());
            }

            logger.info("从 UpBakFileRules 加载默认规则完成，共加载 {} 个服务的规则", ruleProviders.size());
        } catch (Exception e) {
            logger.error("从 UpBakFileRules 加载默认规则失败，将使用空规则", e);
        }
    }

    /**
     * 验证正则表达式
     */
    private static boolean isValidPattern(String pattern) {
        // Rejects only text that starts with "^" but lacks "$". UpBakFileFilter would treat such
        // text as a literal contains rule instead of a regex.
        if (pattern.startsWith("^") && !pattern.endsWith("$")) {
            logger.error("正则表达式必须以 $ 结尾");
            return false;
        }

        return true;
    }

    /**
     * 获取指定服务的规则提供者
     */
    public static UpBakFileFilterRuleProvider getRuleProvider(UpBakFileRules.ServerType serverType) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, so null is answered
        // here directly.
        if (serverType == null) {
            return null;
        }
        return ruleProviders.get(serverType);
    }

    /**
     * 读取配置文件内容（用于备份）
     * @return 配置文件内容
     */
    public static String getConfigFileContent() {
        // Returns "" both when the file is missing and when reading fails, which cannot be told
        // apart from an empty file.
        try {
            File configFile = new File(CONFIG_FILE_PATH);

            if (!configFile.exists()) {
                logger.error("配置文件不存在：{}", CONFIG_FILE_PATH);
                return "";
            }

            return readFileContent(configFile);
        } catch (Exception e) {
            logger.error("读取配置文件失败", e);
            return "";
        }
    }

    /**
     * 从备份目录的配置文件内容写入目标配置文件（用于还原）
     * @param configContent 配置文件内容
     * @param targetConfigPath 目标配置文件路径
     * @return 是否写入成功
     */
    public static boolean restoreConfigFromFileContent(String configContent,
                                                       String targetConfigPath) {
        // Blank content is refused, so a restore can never empty the target file.
        if (Util.isBlank(configContent)) {
            logger.error("配置文件内容为空");
            return false;
        }

        try {
            File targetFile = new File(targetConfigPath);

            // 如果目标文件已存在，先比较内容
            if (targetFile.exists()) {
                // readFileContent ends every line with "\n". A target with CRLF line endings, or
                // with no final newline, therefore compares unequal and is rewritten even when the
                // text is the same.
                String existingContent = readFileContent(targetFile);
                if (configContent.equals(existingContent)) {
                    logger.info("目标文件内容已一致，无需重新写入：{}", targetConfigPath);
                    return true;
                }
                logger.info("目标文件内容不一致，需要更新：{}", targetConfigPath);
            } else {
                logger.info("目标文件不存在，将创建新文件：{}", targetConfigPath);
            }

            // 确保目标目录存在
            File parentDir = targetFile.getParentFile();
            // The result of mkdirs is not checked. If it fails, the FileWriter below throws
            // instead.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 写入配置文件内容（如果文件不存在会自动创建，如果存在会覆盖）
            try (FileWriter writer = new FileWriter(targetFile)) {
                writer.write(configContent);
            }

            logger.info("还原配置文件成功：{}", targetConfigPath);
            return true;
        } catch (Exception e) {
            logger.error("还原配置文件失败", e);
            // Unlike blank input, which returns false, I/O failures are logged and rethrown as
            // RuntimeException.
            throw new RuntimeException("还原配置文件失败：" + e.getMessage(), e);
        }
    }

    /**
     * 读取文件内容
     */
    private static String readFileContent(File file) throws Exception {
        StringBuilder content = new StringBuilder();
        // Each line gets a "\n" appended, including the last, so the result always ends in a
        // newline unless the file is empty.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }
    
    /**
     * 根据服务类型备份源目录到目标目录
     * 统一处理备份过滤规则的获取、rsync排除字符串的构造、
     * 以及rsync和Java FileFilter两种备份方式
     * 
     * @param source 源目录
     * @param target 目标目录
     * @param serverType 服务类型
     * @throws Exception 备份过程中的异常
     */
    public static void bakDirectory(File source, File target, UpBakFileRules.ServerType serverType) throws Exception {
        // 参数校验
        if (serverType == null) {
            // The checks run in order: server type, then source, then target. The target may be
            // absent, but if it exists it must be a directory.
            throw new Exception("未识别的服务类型，无法做备份过滤处理！");
        }

        if (source == null) {
            throw new Exception("源目录不能为空！");
        }

        if (!source.exists()) {
            throw new Exception("源目录不存在：" + source.getAbsolutePath());
        }

        if (!source.isDirectory()) {
            throw new Exception("源路径不是目录：" + source.getAbsolutePath());
        }

        if (target == null) {
            throw new Exception("目标目录不能为空！");
        }

        if (target.exists() && !target.isDirectory()) {
            throw new Exception("目标路径已存在但不是目录：" + target.getAbsolutePath());
        }
        
        // 获取规则提供者
        UpBakFileFilterRuleProvider provider = getRuleProvider(serverType);
        
        // Null when initialize has not run or no rule has been registered for this server type.
        if (provider == null) {
            throw new Exception("获取备份文件过滤规则为空！");
        }
        
        // 获取rsync排除参数
        String excludeStr = provider.buildRsyncExcludeStr();
        
        // An empty rsync exclude string aborts the backup for both copy methods, not only for
        // rsync.
        if (Util.isBlank(excludeStr)) {
            throw new Exception("获取备份文件过滤规则为空！");
        }

        // When the provider holds a regex rule, the copy goes straight through the Java FileFilter
        // from createFileFilter. Otherwise rsync is tried first with the exclude string.
        if (provider.containRegRule) {
            // 如果存在正则规则，则使用FileFilter方式备份
            uplogger.info("检测到存在正则过滤规则，强制使用Java FileFilter方式备份，备份文件：" + source.getAbsolutePath());
            FileUtils.copyDirectory(source, target, provider.createFileFilter(), true);
        }else {
            try {
                // 尝试使用操作系统rsync备份
                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(source.getAbsolutePath(), target.getAbsolutePath(), excludeStr);
                uplogger.info("检测到linux环境，并支持rsync，使用rsync方式备份成功，备份文件："+ source.getAbsolutePath());
            } catch (Exception e) {
                // Any exception from the rsync call falls back to the Java FileFilter copy into
                // the same target directory.
                uplogger.info("rsync 备份失败，降级使用 Java FileFilter方式备份，备份文件："+ source.getAbsolutePath());
                FileUtils.copyDirectory(source, target, provider.createFileFilter(), true);
            }

        }
        
    }
}
