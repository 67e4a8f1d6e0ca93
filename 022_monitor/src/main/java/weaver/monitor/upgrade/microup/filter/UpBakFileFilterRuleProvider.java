/*
 * Keeps one server type's include and exclude pattern sets for backup filtering, turns them into a
 * FileFilter or an rsync exclude argument string, and parses config lines of the form
 * rule.{type}.{serverType}.{index}=value into Rule objects. Callers parse lines with parseRule,
 * pick the provider whose matches() accepts the rule's server type, and then call addPattern. The
 * filter and the rsync string are built from whatever the sets hold at call time.
 */
package weaver.monitor.upgrade.microup.filter;

import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.util.Util;

/**
 * 自定义备份过滤规则
 */
public class UpBakFileFilterRuleProvider {
    private static final Logger logger = LogManager.getLogger(UpBakFileFilterRuleProvider.class);

    private final UpBakFileRules.ServerType serverType;

    /**
     * Only addPattern changes this flag, and only to true, once any added pattern is anchored with
     * both ^ and $.
     */
    public boolean containRegRule = false;

    /**
     * Sets drop duplicate patterns, so adding the same trimmed pattern twice keeps one entry. The
     * getters hand out these same sets, so changes made through them affect later filters and
     * rsync strings.
     */
    private final Set<String> excludePatterns = new HashSet<>();
    private final Set<String> includePatterns = new HashSet<>();

    public UpBakFileFilterRuleProvider(UpBakFileRules.ServerType serverType) {
        this.serverType = serverType;
    }

    public UpBakFileRules.ServerType getServerType() {
        return serverType;
    }

    public Set<String> getExcludePatterns() {
        return excludePatterns;
    }

    public Set<String> getIncludePatterns() {
        return includePatterns;
    }

    public boolean matches(UpBakFileRules.ServerType serverType) {
        return this.serverType.equals(serverType);
    }

    /**
     * Blank patterns and a null rule type are ignored. Any rule type other than INCLUDE goes to
     * the exclude set.
     */
    public void addPattern(String pattern, UpBakFileRules.RuleType ruleType) {
        if (Util.isBlank(pattern) || ruleType == null) {
            return;
        }
        pattern = pattern.trim();
        if (ruleType == UpBakFileRules.RuleType.INCLUDE) {
            includePatterns.add(pattern);
        } else {
            excludePatterns.add(pattern);
        }
        if (pattern.startsWith("^") && pattern.endsWith("$")) {
            containRegRule = true;
        }
    }

    /**
     * The pattern is trimmed as in addPattern, so " a " removes the entry stored as "a".
     */
    public void removePattern(String pattern, UpBakFileRules.RuleType ruleType) {
        if (Util.isBlank(pattern) || ruleType == null) {
            return;
        }
        pattern = pattern.trim();
        if (ruleType == UpBakFileRules.RuleType.INCLUDE) {
            includePatterns.remove(pattern);
        } else {
            excludePatterns.remove(pattern);
        }
    }

    public void clearPatterns() {
        excludePatterns.clear();
        includePatterns.clear();
    }

    public FileFilter createFileFilter() {
        return new UpBakFileFilter(excludePatterns, includePatterns);
    }

    /**
     * An exclude pattern is dropped if it contains any include pattern as a substring; for
     * example, exclude "logs/app" with include "app" is dropped. Exclude "tmp" with no match gives
     * "--exclude=tmp". Entries are space-joined in HashSet order, which is unspecified, and an
     * empty result yields "".
     */
    public String buildRsyncExcludeStr() {
        StringBuilder sb = new StringBuilder();

        for (String pattern : excludePatterns) {
            boolean isIncluded = false;
            for (String includePattern : includePatterns) {
                if (pattern.equals(includePattern) || pattern.contains(includePattern)) {
                    isIncluded = true;
                    break;
                }
            }

            if (!isIncluded) {
                sb.append("--exclude=").append(pattern).append(" ");
            }
        }

        return sb.toString().trim();
    }

    public static Rule parseRule(String key, String value) throws Exception {
        return parseRule(key + "=" + value);
    }

    /**
     * Lines starting with "toolVersion" or "#" also end in an exception, so callers must catch it
     * to skip them. The split limit of 2 keeps later '=' signs in the value: "rule.include.X.3 =
     * a=b" gives key "rule.include.X.3" and value "a=b".
     */
    public static Rule parseRule(String ruleStr) throws Exception {
        if(Util.isBlank(ruleStr)) {
            throw new Exception("规则不能为空");
        }
        ruleStr = ruleStr.trim();
        if(!ruleStr.startsWith("toolVersion") && !ruleStr.startsWith("#")) {
            String[] ruleArray = Util.null2String(ruleStr).split("=", 2);
            if (ruleArray.length != 2) {
                throw new Exception("规则[" + ruleStr + "]格式错误，必须包含一个等号分隔 key 和 value");
            }
            String key = ruleArray[0].trim();
            String value = ruleArray[1].trim();
            // The key needs a dot-free server segment and a numeric index, so "rule.sys.a.b.1" and
            // "rule.sys.a.x" both fail here.
            if (!key.matches("^rule\\.(sys|custom|include)\\.[^.]+\\.\\d+$")) {
                logger.error("加载的规则[" + ruleStr + "]不是合法的过滤格式");
                throw new Exception("规则[" + ruleStr + "]格式错误，key必须为 rule.{type}.{serverType}.{index}");
            }
            String[] parts = key.split("\\.", 4);
            if (parts.length == 4) {
                String ruleTypeStr = parts[1];
                String serverTypeStr = parts[2];
                if (Util.isBlank(serverTypeStr) || Util.isBlank(ruleTypeStr)) {
                    throw new Exception("服务类型和规则类型不能为空");
                }
                // The value is checked before the server and rule type codes are looked up, so a
                // bad pattern is reported first.
                if (!isValidPattern(value)) {
                    throw new Exception("无效的过滤规则：{}" + value);
                }
                UpBakFileRules.ServerType serverType = UpBakFileRules.ServerType.codeOf(serverTypeStr);
                if (serverType == null) {
                    throw new Exception("无效的服务类型：" + serverTypeStr);
                }
                UpBakFileRules.RuleType ruleType = UpBakFileRules.RuleType.codeOf(ruleTypeStr);
                if (ruleType == null) {
                    throw new Exception("无效的规则类型：" + ruleTypeStr);
                }

                return new Rule(key, value, serverType, ruleType);
            } else {
                throw new Exception("规则[" + ruleStr + "]格式错误，key必须为 rule.{type}.{serverType}.{index}");
            }
        }

        throw new Exception("规则项为版本或者注释项，无需加载");
    }

    /**
     * Only a pattern that starts with ^ must also end with $. Any other value, including an empty
     * one, passes.
     */
    private static boolean isValidPattern(String pattern) {
        if(pattern.startsWith("^") && !pattern.endsWith("$")) {
            logger.error("正则表达式必须以 $ 结尾");
            return false;
        }
        return true;
    }

    /**
     * Mutable holder for one parsed line: the full key, the trimmed value, and the resolved server
     * and rule types.
     */
    public static class Rule {
        private String key;
        private String value;
        private UpBakFileRules.ServerType serverType;
        private UpBakFileRules.RuleType ruleType;

        public Rule(String key, String value, UpBakFileRules.ServerType serverType, UpBakFileRules.RuleType ruleType) {
            this.key = key;
            this.value = value;
            this.serverType = serverType;
            this.ruleType = ruleType;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public UpBakFileRules.ServerType getServerType() {
            return serverType;
        }

        public void setServerType(UpBakFileRules.ServerType serverType) {
            this.serverType = serverType;
        }

        public UpBakFileRules.RuleType getRuleType() {
            return ruleType;
        }

        public void setRuleType(UpBakFileRules.RuleType ruleType) {
            this.ruleType = ruleType;
        }
    }


}
