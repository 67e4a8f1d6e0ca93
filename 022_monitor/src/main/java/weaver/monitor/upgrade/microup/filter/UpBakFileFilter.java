/*
 * Decides for each file or directory whether it goes into the backup by testing its absolute path
 * against include and exclude rule strings. The constructor compiles each rule string into an
 * UpPattern with a match type and files it into a per-type list, and each non-empty list is added
 * to a group list. accept checks every include group first, and any include hit accepts the path.
 * Otherwise any exclude hit rejects it, and a path that matches no rule is accepted. An include
 * rule therefore overrides an exclude rule for the same path.
 */
package weaver.monitor.upgrade.microup.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

/**
 * 备份文件过滤器，用于判断文件/目录是否需要纳入备份
 */
public class UpBakFileFilter implements FileFilter {

    /**
     * Only tested for emptiness in accept; the actual matching runs over includeGroups.
     */
    private final List<UpPattern> includePatterns;
    private final List<UpPattern> excludePatterns;

    // 按匹配类型分组的规则
    private final List<UpPattern> includeContainsList = new ArrayList<>();
    private final List<UpPattern> includeEndWithList = new ArrayList<>();
    private final List<UpPattern> includePatternList = new ArrayList<>();
    private final List<UpPattern> includeSplitContainsList = new ArrayList<>();
    
    private final List<UpPattern> excludeContainsList = new ArrayList<>();
    private final List<UpPattern> excludeEndWithList = new ArrayList<>();
    private final List<UpPattern> excludePatternList = new ArrayList<>();
    private final List<UpPattern> excludeSplitContainsList = new ArrayList<>();

    /**
     * A per-type list joins its group list once, when its first pattern arrives, so groups hold
     * only non-empty lists in order of first appearance. The contains check uses list equality,
     * but distinct non-empty lists never compare equal because UpPattern keeps identity equality.
     */
    private final List<List<UpPattern>> includeGroups = new ArrayList<>();
    private final List<List<UpPattern>> excludeGroups = new ArrayList<>();

    private static final Logger logger = LogManager.getLogger(UpBakFileFilter.class);

    /**
     * Rules for which compilePattern returns null are logged and dropped. A null set just means
     * there are no rules of that kind, but a null element inside a set would throw at startsWith.
     */
    public UpBakFileFilter(Set<String> excludePatterns, Set<String> includePatterns) {
        this.includePatterns = new ArrayList<>();
        this.excludePatterns = new ArrayList<>();

        // 初始化排除规则
        if (excludePatterns != null) {
            for (String excludePattern : excludePatterns) {
                UpPattern upPattern = compilePattern(excludePattern);
                if (upPattern != null) {
                    this.excludePatterns.add(upPattern);
                    addToExcludeGroup(upPattern);
                }
            }
        }
        // 初始化包含规则
        if (includePatterns != null) {
            for (String includePattern : includePatterns) {
                UpPattern upPattern = compilePattern(includePattern);
                if (upPattern != null) {
                    this.includePatterns.add(upPattern);
                    addToIncludeGroup(upPattern);
                }
            }
        }
    }

    /**
     * START_WITH has no case here, so such a pattern would join no group. compilePattern never
     * produces that type.
     */
    private void addToIncludeGroup(UpPattern pattern) {
        List<UpPattern> targetList = null;
        switch (pattern.matchType) {
            case CONTAINS:
                targetList = includeContainsList;
                break;
            case END_WITH:
                targetList = includeEndWithList;
                break;
            case REGEX:
                targetList = includePatternList;
                break;
            case SPLIT_CONTAINS:
                targetList = includeSplitContainsList;
                break;
        }
        if (targetList != null) {
            targetList.add(pattern);
            if (!includeGroups.contains(targetList)) {
                includeGroups.add(targetList);
            }
        }
    }

    private void addToExcludeGroup(UpPattern pattern) {
        List<UpPattern> targetList = null;
        switch (pattern.matchType) {
            case CONTAINS:
                targetList = excludeContainsList;
                break;
            case END_WITH:
                targetList = excludeEndWithList;
                break;
            case REGEX:
                targetList = excludePatternList;
                break;
            case SPLIT_CONTAINS:
                targetList = excludeSplitContainsList;
                break;
        }
        if (targetList != null) {
            targetList.add(pattern);
            if (!excludeGroups.contains(targetList)) {
                excludeGroups.add(targetList);
            }
        }
    }

    /**
     * Examples: "^.*\.log$" becomes REGEX, "*.log" becomes END_WITH ".log", and "temp*" becomes
     * CONTAINS "temp", which matches anywhere in the path, not just at its start. "*cache*"
     * becomes CONTAINS "cache", "lib*.jar" becomes SPLIT_CONTAINS, and "a*b*c" is rejected.
     */
    private UpPattern compilePattern(String ruleStr) {
        // Both anchors are required. "^abc" without "$" falls through and becomes a literal
        // contains rule for the text "^abc".
        if (ruleStr.startsWith("^") && ruleStr.endsWith("$")) {
            return new UpPattern(ruleStr, Pattern.compile(ruleStr), MatchType.REGEX);
        } else {
            if (ruleStr.contains("*")) {
                int count = 0;
                for (int i = 0; i < ruleStr.length(); i++) {
                    if (ruleStr.charAt(i) == '*') {
                        count++;
                    }
                }
                // Only a rule with exactly two stars, one at each end, becomes a contains match on
                // the text between them. A lone "*" becomes an empty end-with rule, which
                // matches every path.
                if (count == 2 && ruleStr.startsWith("*") && ruleStr.endsWith("*")) {
                    return new UpPattern(ruleStr.replace("*", ""), null, MatchType.CONTAINS);
                }
                if (count == 1) {
                    if (ruleStr.startsWith("*")) {
                        return new UpPattern(ruleStr.replace("*", ""), null, MatchType.END_WITH);
                    }
                    if (ruleStr.endsWith("*")) {
                        return new UpPattern(ruleStr.replace("*", ""), null, MatchType.CONTAINS);
                    }
                    // A single inner star keeps the whole rule. UpPattern splits "lib*.jar" into
                    // "lib" and ".jar", and both pieces must occur somewhere in the path, in
                    // either order.
                    return new UpPattern(ruleStr, null, MatchType.SPLIT_CONTAINS);
                }
                // Three or more stars, or two stars not at both ends such as "*a*b", end up here.
                // The null return makes the constructor skip the rule.
                logger.error("规则模式格式错误，不支持多个*的通配规则：{}", ruleStr);
                return null;
            }
            // With no star, the rule is a plain substring test. The rule "log" also matches a path
            // with a parent directory such as "/x/login/".
            return new UpPattern(ruleStr, null, MatchType.CONTAINS);
        }
    }

    @Override
    public boolean accept(File pathname) {
        // Rules are tested against this whole formatted absolute path, not just the file name, so
        // any parent directory can trigger a match.
        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());

        // An include hit returns before the excludes are consulted, so includes win over excludes.
        if (!includePatterns.isEmpty()) {
            for (List<UpPattern> group : includeGroups) {
                for (UpPattern upPattern : group) {
                    if (upPattern.quickMatch(formatPath)) {
                        return true;
                    }
                }
            }
        }

        for (List<UpPattern> group : excludeGroups) {
            for (UpPattern upPattern : group) {
                if (upPattern.quickMatch(formatPath)) {
                    return false;
                }
            }
        }
        // A path that matches no rule is kept, so with no rules at all every file is backed up.
        return true;
    }

    public static class UpPattern {
        private String rule;
        private MatchType matchType;
        private Pattern pattern;
        /**
         * Only filled for SPLIT_CONTAINS and null for the other types, which never read it.
         */
        private String[] splitCache; // 规则分割缓存
        private BiPredicate<String, UpPattern> matcher;

        public UpPattern(String rule, Pattern pattern, MatchType matchType) {
            this.rule = rule;
            this.pattern = pattern;
            this.matchType = matchType;
            if (matchType == MatchType.SPLIT_CONTAINS) {
                splitCache = rule.split("\\*");
            }
            this.matcher = createMatcher(matchType);
        }

        /**
         * The test is chosen once per pattern, and quickMatch only applies it. REGEX uses
         * matches(), so the whole path must match, not a part of it.
         */
        private BiPredicate<String, UpPattern> createMatcher(MatchType matchType) {
            switch (matchType) {
                case CONTAINS:
                    return (path, p) -> path.contains(p.rule);
                case END_WITH:
                    return (path, p) -> path.endsWith(p.rule);
                case REGEX:
                    return (path, p) -> p.pattern.matcher(path).matches();
                case SPLIT_CONTAINS:
                    return (path, p) -> {
                        for (String rule : p.splitCache) {
                            if (!path.contains(rule)) {
                                return false;
                            }
                        }
                        return true;
                    };
                // Any type without a case above, such as START_WITH, gets a matcher that always
                // returns false.
                default:
                    return (path, p) -> false;
            }
        }

        public boolean quickMatch(String formatPath) {
            return this.matcher.test(formatPath, this);
        }
    }

    /**
     * compilePattern produces only CONTAINS, END_WITH, SPLIT_CONTAINS and REGEX. The code and info
     * fields are only set here.
     */
    public enum MatchType {
        CONTAINS(1, "包含匹配"),
        END_WITH(2, "匹配结束"),
        SPLIT_CONTAINS(3, "分割包含匹配"),
        REGEX(4, "正则匹配"),
        START_WITH(5, "匹配开始");

        private int code;
        private String info;

        MatchType(int code, String info) {
            this.code = code;
            this.info = info;
        }
    }
}
