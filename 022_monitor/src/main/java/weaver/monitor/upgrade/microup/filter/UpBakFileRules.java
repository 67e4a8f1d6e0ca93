/*
 * Maintains a UTF-8 properties file at GCONSTUClient.bakFileFilterRules that lists patterns for
 * files to leave out of, or force into, upgrade backups. initBakFileFilterRules writes the
 * built-in system rules when the file is missing. When the stored toolVersion differs from
 * TaskManager.toolVersion, it reloads the file with loadExistingRules and rebuilds it through
 * updateFilterRulesWithMerge. Both writers fill an insertion-ordered map and hand it to
 * writePropertiesWithUTF8: keys starting with # become comment lines, an empty key becomes a blank
 * line, and a null value marks a key with no value. The five add*Rules helpers supply the system
 * rules shared by the default file, the rebuilt file and getDefaultSysRules.
 */
package weaver.monitor.upgrade.microup.filter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class UpBakFileRules {
    private static final Logger logger = LogManager.getLogger (UpBakFileRules.class);


    /**
     * 获取系统默认过滤规则
     *
     * @return 默认规则Map
     */
    public static Map <String, String> getDefaultSysRules() {//需要和writeDefaultFilterRules方法添加的系统规则保持一致
        // Uses the same add*Rules helpers as the file writers, so this map mixes header keys with
        // null values and rule keys, all in insertion order.
        LinkedHashMap <String, Object> map = new LinkedHashMap <> ();
        
        // Build服务系统规则
        addBuildRules (map);
        // E10-micro服务系统规则
        addE10MicroRules (map);
        // weaver-im服务系统规则
        addWeaverImRules (map);
        //weaver-serverless服务系统规则
        addWeaverServerlessRules (map);
        //ecode-ide服务系统规则
        addEcodeIdeRules (map);

        // 过滤掉注释和空行，只返回真正的规则
        Map <String, String> result = new LinkedHashMap <> ();
        for (Map.Entry <String, Object> entry : map.entrySet ()) {
            String key = entry.getKey ();
            Object value = entry.getValue ();
            // Drops headers and null values and keeps each pattern as text. The order follows the
            // helpers, so rule.sys.build.0=*.bak comes first and rule.sys.ecode-ide.4=*.log comes
            // last.
            if (!key.startsWith ("#") && !Util.isBlank (key) && value != null) {
                result.put (key, String.valueOf (value));
            }
        }
        return result;
    }

    /**
     * 加载现有的过滤规则配置（直接从配置文件读取，无需解密）
     *
     * @return 现有规则的键值对Map
     * @throws Exception 读取失败时抛出异常
     */
    public static Map <String, String> loadExistingRules() throws Exception {
        Map <String, String> rules = new LinkedHashMap <> ();

        // 如果文件不存在，返回空Map
        File configFile = new File (GCONSTUClient.bakFileFilterRules);
        // A missing file gives an empty map. updateFilterRulesWithMerge then writes only the
        // version, header and system rules.
        if (!configFile.exists ()) {
            return rules;
        }

        // 直接读取文件内容（规则文件中的内容不需要加密，是直接写的）
        List <String> lines = UpFileUtil.readTxtFileContent (GCONSTUClient.bakFileFilterRules, false);

        // Each line is trimmed before testing, so an indented # line also counts as a comment.
        for (String line : lines) {
            // 跳过空行和注释行
            line = line.trim ();
            if (Util.isBlank (line) || line.startsWith ("#")) {
                continue;
            }

            // 解析键值对
            int eqIndex = line.indexOf ('=');
            // Requiring eqIndex > 0 skips lines with no = and lines with an empty key such as
            // "=x". Only the first = splits, so "a=b=c" gives key a and value b=c, and "
            // rule.custom.build.0 = *.tmp " gives a trimmed key and value. A repeated key keeps
            // the last value, and the toolVersion line is read here as an ordinary entry.
            if (eqIndex > 0) {
                String key = line.substring (0, eqIndex).trim ();
                String value = line.substring (eqIndex + 1).trim ();
                rules.put (key, value);
            }
        }

        return rules;
    }

    /**
     * 添加Build系统规则
     */
    protected static void addBuildRules(LinkedHashMap <String,Object> map) {
        // Each helper puts a # header with a null value first, then rule.sys keys numbered from 0
        // within its serverType.
        map.put ("# Build 服务系统规则", null);
        map.put ("rule.sys.build.0", "*.bak");
        map.put ("rule.sys.build.1", "*_bak");
        map.put ("rule.sys.build.2", "*.zip");
        map.put ("rule.sys.build.3", "*.gz");
        map.put ("rule.sys.build.4", "*.tar");
        map.put ("rule.sys.build.5", "*.js.map");
        map.put ("rule.sys.build.6", "*.css.map");
    }

    /**
     * 添加E10-micro服务系统规则
     */
    protected static void addE10MicroRules(LinkedHashMap <String, Object> map) {
        map.put ("# E10 微服务系统规则", null);
        map.put ("rule.sys.E10_MICRO.0", "/WEB-INF/lib/");
        map.put ("rule.sys.E10_MICRO.1", "/WEB-INF/lib_duplicateJar");
        map.put ("rule.sys.E10_MICRO.2", "/WEB-INF/classes/languagepack");
        map.put ("rule.sys.E10_MICRO.3", "/WEB-INF/classes/sqlupgrade");
        map.put ("rule.sys.E10_MICRO.4", "/WEB-INF/classes/data");
        map.put ("rule.sys.E10_MICRO.5", "/WEB-INF/classes/commondb");
        map.put ("rule.sys.E10_MICRO.6", "*.log");
        map.put ("rule.sys.E10_MICRO.7", "*.out");
        map.put ("rule.sys.E10_MICRO.8", "*.exe");
        map.put ("rule.sys.E10_MICRO.9", "/WEB-INF/accessInfo");

    }

    /**
     * 添加weaver-im服务系统规则
     */
    protected static void addWeaverImRules(LinkedHashMap <String, Object> map) {
        map.put ("# Weaver-IM 服务系统规则", null);
        // The weaver-im, weaver-serverless and ecode-ide helpers write the same five patterns,
        // each under its own serverType keys.
        map.put ("rule.sys.weaver-im.0", "/versionupgrade");
        map.put ("rule.sys.weaver-im.1", "/log");
        map.put ("rule.sys.weaver-im.2", "/db");
        map.put ("rule.sys.weaver-im.3", "/bin");
        map.put ("rule.sys.weaver-im.4", "*.log");
    }

    /**
     * 添加weaver-serverless服务系统规则
     */
    protected static void addWeaverServerlessRules(LinkedHashMap <String, Object> map) {
        map.put ("#  weaver-serverless服务系统规则 ", null);
        map.put ("rule.sys.weaver-serverless.0", "/versionupgrade");
        map.put ("rule.sys.weaver-serverless.1", "/log");
        map.put ("rule.sys.weaver-serverless.2", "/db");
        map.put ("rule.sys.weaver-serverless.3", "/bin");
        map.put ("rule.sys.weaver-serverless.4", "*.log");
    }
    /**
     * 添加ecode-ide服务系统规则
     */
    protected static void addEcodeIdeRules(LinkedHashMap <String, Object> map) {
        map.put ("#  ecode-ide服务系统规则 ", null);
        map.put ("rule.sys.ecode-ide.0", "/versionupgrade");
        map.put ("rule.sys.ecode-ide.1", "/log");
        map.put ("rule.sys.ecode-ide.2", "/db");
        map.put ("rule.sys.ecode-ide.3", "/bin");
        map.put ("rule.sys.ecode-ide.4", "*.log");
    }

    /**
     * 初始化备份文件过滤规则配置文件
     * <p>
     * 规则格式：<br/>
     * rule.{sys|custom|include}.{serverType}.{index}={pattern}
     * <ul>
     *     <li>sys：系统自带的排除规则</li>
     *     <li>custom：客户自定义的排除规则</li>
     *     <li>include：客户强制包含规则（白名单）</li>
     * </ul>
     * <p>
     * 规则优先级：include > custom > sys（白名单优先）
     * <p>
     * serverType：不同的服务类型有不同的系统自带不用备份的文件，比如BUILD，他就有很多自己公用的，这个serverType表示这个排除规则是哪种服务的
     * index：每个规则的索引号
     * pattern：过滤模式,（过滤模式,规则类型（[*]表示通配符，^ $包围的为正则表达式其他则为普通字符串），规则pattern）
     * <ul>
     *     <li>通配符：*.log --> 排除所有.log文件</li>
     *     <li>正则表达式：^.*\.log$ --> 排除所有.log结尾的文件</li>
     * </ul>
     * 通配符规则中：*代表任意字符
     * 正则表达式中：.代表任意字符，$匹配结尾绑定，^匹配开头绑定，*匹配出现0次或多次
     * <p>通配符一个规则中只允许使用一个*
     * 正则表达式必须要以^开头$结尾，否则认为里面是普通字符
     */
    public static void initBakFileFilterRules() {
        // Always enables the version check, so an existing file is rebuilt whenever its stored
        // toolVersion differs.
        initBakFileFilterRules (true);
    }
    /**
     * 初始化备份文件过滤规则配置文件
     */
    private static void initBakFileFilterRules(boolean checkToolVersion) {
        try {
            File filterFile = new File (GCONSTUClient.bakFileFilterRules);

            // A missing file is first created empty, then fully overwritten by
            // writeDefaultFilterRules.
            if (!filterFile.exists ()) {
                // 文件不存在，创建新文件并写入默认规则
                UpFileUtil.createNewFile (filterFile);
                writeDefaultFilterRules ();
                logger.info ("备份过滤规则配置文件初始化完成 (新文件)");
            } else {
                // 文件已存在，检查toolVersion是否对应
                String fileToolVersion = Util.null2String (PropUtil.getProperties (GCONSTUClient.bakFileFilterRules, "toolVersion"), "0").trim ();
                // The stored version is read with "0" as the fallback argument and must equal
                // TaskManager.toolVersion exactly after trimming. Any difference, in either
                // direction, triggers the merge. With checkToolVersion false, an existing file is
                // left as it is.
                if(checkToolVersion&&!fileToolVersion.equals (TaskManager.toolVersion)) {
                    logger.info ("检测到工具版本变化：文件版本=" + fileToolVersion + ", 当前版本=" + TaskManager.toolVersion + ", 开始更新规则");
                    Map <String, String> existingRules = loadExistingRules ();
                    updateFilterRulesWithMerge (existingRules);
                } else {
                    logger.info ("备份过滤规则配置文件已是最新版本，无需更新");
                }
            }

        } catch (Exception e) {
            // Failures from creating, reading or writing are only logged here, including the
            // RuntimeExceptions thrown by writeDefaultFilterRules and updateFilterRulesWithMerge,
            // so the caller carries on without an updated file.
            logger.error ("备份过滤规则配置文件初始化失败", e);
        }
    }

    /**
     * 写入默认的过滤规则配置
     */
    private static void writeDefaultFilterRules() {
        // The insertion order of this map becomes the line order of the file: toolVersion, the
        // header comments, one blank line, then the system rules.
        LinkedHashMap <String, Object> bakFilterMap = new LinkedHashMap <> ();

        // 添加工具版本标识
        bakFilterMap.put ("toolVersion", TaskManager.toolVersion);

        // 添加格式说明注释
        bakFilterMap.put ("# 格式：rule.{sys|custom|include}.{serverType}.{index}={pattern}", null);
        bakFilterMap.put ("# sys: 系统自带排除规则，custom: 客户自定义排除规则，include: 客户强制包含规则", null);
        bakFilterMap.put ("# 优先级：include > custom > sys (白名单优先)", null);
        bakFilterMap.put ("# serverType: 服务类型 (不区分大小写)", null);
        bakFilterMap.put ("# pattern: 过滤模式，支持通配符 (*) 和正则表达式 (^pattern$)，通配符一个规则中只允许使用一个*，正则表达式必须要以^开头$结尾，否则认为里面是普通字符。", null);
        // An empty key with a null value is written out as a blank line.
        bakFilterMap.put ("", null); // 空行

        // 添加所有类型的系统规则
        // Build服务系统规则
        addBuildRules (bakFilterMap);
        // E10-micro服务系统规则
        addE10MicroRules (bakFilterMap);
        // weaver-im服务系统规则
        addWeaverImRules (bakFilterMap);
        //weaver-serverless服务系统规则
        addWeaverServerlessRules (bakFilterMap);
        //ecode-ide服务系统规则
        addEcodeIdeRules (bakFilterMap);

        // 写入配置文件
        try {
            writePropertiesWithUTF8 (GCONSTUClient.bakFileFilterRules, bakFilterMap);
        } catch (Exception e) {
            // Wraps any failure in a RuntimeException, which initBakFileFilterRules catches and
            // logs.
            throw new RuntimeException ("写入默认过滤规则失败：" + e.getMessage (), e);
        }
    }

    /**
     * 更新过滤规则配置文件（合并模式）
     * <p>
     * 保留客户自定义规则，更新系统规则
     *
     * @param existingRules 现有的规则数据
     */
    protected static void updateFilterRulesWithMerge(Map <String, String> existingRules) {
        try {
            // 如果现有规则为空，按空规则处理，仍写入系统规则
            if (existingRules == null) {
                existingRules = Collections.emptyMap ();
            }

            // The final file order is toolVersion, headers, system rules, custom groups, then
            // include groups, because each section is put into this map in that sequence.
            LinkedHashMap <String, Object> newFilterMap = new LinkedHashMap <> ();

            // 添加工具版本标识
            newFilterMap.put ("toolVersion", TaskManager.toolVersion);

            // 添加注释（先放入的key会排在文件最前面）
            newFilterMap.put ("# 格式：rule.{sys|custom|include}.{serverType}.{index}={pattern}", null);
            newFilterMap.put ("# sys: 系统自带排除规则，custom: 客户自定义排除规则，include: 客户强制包含规则", null);
            newFilterMap.put ("# 优先级：include > custom > sys (白名单优先)", null);
            newFilterMap.put ("# serverType: 服务类型 (不区分大小写)", null);
            newFilterMap.put ("# pattern: 过滤模式，支持通配符 (*) 和正则表达式 (^pattern$)", null);

            // 提取客户自定义规则：自定义规则：规则类型为custom
            // key为服务的类型（serverType也就是build，e10_micro...），value为对应的规则
            Map <String, Map <String, String>> customRulesByType = new HashMap <> ();
            // 客户显示包含的规则也就是白名单:
            Map <String, Map <String, String>> includeRulesByType = new HashMap <> ();


            // Only custom and include rules carry over. Every sys rule in the old file is
            // discarded and regenerated from the helpers, so hand edits to sys lines do not
            // survive a rebuild.
            for (Map.Entry <String, String> entry : existingRules.entrySet ()) {
                String key = entry.getKey ();
                String value = entry.getValue ();

                // 跳过版本标识、注释和空键
                if ("toolVersion".equals (key) || key.startsWith ("#") || Util.isBlank (key)) {
                    continue;
                }

                // 提取客户自定义规则和白名单规则
                // 格式：rule.{custom|include}.{serverType}.{index}
                if (key.matches ("^rule\\.(custom|include)\\.[^.]+\\.\\d+$")) {
                    // The limit of 4 splits a matching key into exactly rule, type, serverType and
                    // index; for example, rule.include.e10_micro.2 gives [rule, include,
                    // e10_micro, 2].
                    String[] parts = key.split ("\\.", 4);
                    String ruleType = parts[1];    // custom 或 include
                    String serverType = parts[2];  // 服务类型
                    Map <String, String> rulesMap;
                    // 根据规则类型选择对应的 Map
                    if (RuleType.CUSTOM == RuleType.codeOf (ruleType)) {
                        // Groups are keyed by the uppercased serverType, so rule.custom.build.0
                        // and rule.custom.BUILD.1 share the BUILD group while each keeps its
                        // original key text.
                        rulesMap = customRulesByType.computeIfAbsent (serverType.toUpperCase (), (k) -> new HashMap <> ());
                    } else if (RuleType.INCLUDE == RuleType.codeOf (ruleType)) {
                        rulesMap = includeRulesByType.computeIfAbsent (serverType.toUpperCase (), (k) -> new HashMap <> ());
                    } else {
                        continue;
                    }
                    // The original key is stored unchanged, so the rewritten file keeps it exactly
                    // as read.
                    rulesMap.put (key, value);
                }
            }

            // ===== 统一生成系统规则 =====
            // Build服务系统规则
            addBuildRules (newFilterMap);

            // E10-micro服务系统规则
            addE10MicroRules (newFilterMap);

            // weaver-im服务系统规则
            addWeaverImRules (newFilterMap);

            //weaver-serverless服务系统规则
            addWeaverServerlessRules (newFilterMap);
            //ecode-ide服务系统规则
            addEcodeIdeRules (newFilterMap);
            // ===== 合并客户自定义规则 =====
            mergeCustomRules (newFilterMap, customRulesByType);
            // 合并客户强制包含规则（白名单）
            mergeIncludeRules (newFilterMap, includeRulesByType);
            // ===== 写入更新后的配置文件 =====
            writePropertiesWithUTF8 (GCONSTUClient.bakFileFilterRules, newFilterMap);

            logger.info ("备份过滤规则配置文件更新完成，保留了客户自定义规则");

        } catch (Exception e) {
            logger.error ("更新备份过滤规则失败", e);
            // Logs and rethrows, so a direct caller sees the failure. When called from
            // initBakFileFilterRules, the rethrown exception is caught and logged a second time.
            throw new RuntimeException ("更新备份过滤规则失败：" + e.getMessage (), e);
        }
    }

    /**
     * 使用UTF-8编码写入properties文件
     * <p>
     * 此方法支持UTF-8编码，可以正确处理中文注释
     *
     * @param filePath   文件路径
     * @param properties 要写入的属性数据
     */
    private static void writePropertiesWithUTF8(String filePath, LinkedHashMap <String, Object> properties) {
        // FileOutputStream truncates any existing file, so the map must hold the complete
        // contents. Lines end in CRLF, and keys and values are written as plain concatenated text,
        // without the escaping that java.util.Properties.store applies.
        try (OutputStreamWriter writer = new OutputStreamWriter (
                new FileOutputStream (filePath),
                StandardCharsets.UTF_8)) {

            for (Map.Entry <String, Object> entry : properties.entrySet ()) {
                String key = entry.getKey ();
                Object value = entry.getValue ();

                // 处理注释
                if (key.startsWith ("#") || Util.isBlank (key)) {
                    // 特殊处理：key和value都为空时写入空行（保持格式）
                    if (Util.isBlank (key) && Util.isBlank (String.valueOf (value))) {
                        // For an empty key both branches give a bare line break, since key plus
                        // CRLF is then just CRLF.
                        writer.write ("\r\n");
                    } else {
                        writer.write (key + "\r\n");
                    }
                } else {
                    // The value is converted by string concatenation, so a pattern is written
                    // exactly as it appears in the map.
                    writer.write (key + "=" + value + "\r\n");
                }
            }

            writer.flush ();

        } catch (Exception e) {
            throw new RuntimeException ("写入配置文件失败：" + e.getMessage (), e);
        }
    }

    /**
     * 合并客户自定义规则
     *
     * @param map               设置一些默认信息的map
     * @param customRulesByType 客户自定义规则的数据
     */
    private static void mergeCustomRules(LinkedHashMap <String, Object> map,
                                         Map <String, Map <String, String>> customRulesByType) {

        // Group order follows HashMap iteration over the uppercased serverType keys, not the order
        // rules were read. Within a group, keys sort as strings, so rule.custom.build.10 comes
        // before rule.custom.build.2.
        for (Map.Entry <String, Map <String, String>> entry : customRulesByType.entrySet ()) {
            String serverType = entry.getKey ();
            Map <String, String> rules = entry.getValue ();

            if (rules.isEmpty ()) {
                continue;
            }

            // 添加服务类型注释
            map.put ("# " + serverType + " 服务客户自定义规则", null);

            // 对规则按key排序后添加
            List <String> sortedKeys = new ArrayList <> (rules.keySet ());
            Collections.sort (sortedKeys);

            for (String key : sortedKeys) {
                // rules.get(key) returns the value loaded from the old file, which
                // loadExistingRules already trimmed.
                map.put (key, rules.get (key));
            }

            map.put ("", null); // 空行分隔
        }
    }

    /**
     * 合并客户显示包含规则 (白名单)
     *
     * @param map                  设置一些默认信息的map
     * @param includeRulesByType   客户包含规则(白名单)的数据
     */
    private static void mergeIncludeRules(LinkedHashMap<String, Object> map,
                                         Map<String, Map<String, String>> includeRulesByType) {
        // Follows the same steps as mergeCustomRules, with its own header per serverType. Because
        // it is called second, every include group is placed after all custom groups.
        for (Map.Entry<String, Map<String, String>> entry : includeRulesByType.entrySet()) {
            String serverType = entry.getKey();
            Map<String, String> rules = entry.getValue();
            if (rules.isEmpty()) {
                continue;
            }
            // 添加服务类型注释
            map.put ("# " + serverType + " 服务客户强制包含规则 (白名单)", null);

            // 对规则按key排序后添加
            List <String> sortedKeys = new ArrayList <> (rules.keySet ());
            Collections.sort (sortedKeys);

            for (String key : sortedKeys) {
                map.put (key, rules.get (key));
            }

            map.put ("", null); // 空行分隔

        }
    }

    /**
     * 规则类型
     */
    public enum RuleType {
        /**
         * code is the token that appears as the second segment of a rule key; info is a display
         * label.
         */
        SYS("sys", "系统规则"),
        CUSTOM("custom", "客户自定义规则"),
        INCLUDE("include", "白名单规则");

        private String code;
        private String info;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        RuleType(String code, String info) {
            this.code = code;
            this.info = info;
        }

        /**
         * Matches code without regard to case and returns null for an unknown or null argument,
         * which is why updateFilterRulesWithMerge compares the result with == instead of calling
         * methods on it.
         */
        public static RuleType codeOf(String code) {
            for (RuleType type : RuleType.values()) {
                if (type.code.equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return null;
        }

        public boolean isSys() {
            return this == SYS;
        }

        public boolean isCustom() {
            return this == CUSTOM;
        }

        public boolean isInclude() {
            return this == INCLUDE;
        }
    }

    /**
     * 服务类型
     */
    public enum ServerType {
        /**
         * Each code matches, ignoring case, the serverType segment of the sys rule keys written
         * above, such as E10_MICRO and build.
         */
        E10_MICRO("e10_micro", "E10类型的服务"),
        BUILD("build", "前端服务"),
        WEAVER_IM("weaver-im", "weaver-im服务"),
        WEAVER_SERVERLESS("weaver-serverless", " weaver-serverless服务"),
        ECODE_IDE("ecode-ide", "ecode-ide服务");

        private String code;
        private String name;

        ServerType(String code, String name) {
            this.code = code;
            this.name = name;
            // Runs once for each constant when the enum is first initialised, printing code:name
            // to standard output.
            System.out.println(code + ":" + name);
        }

        /**
         * A lookup that ignores case and returns null when nothing matches; for example,
         * codeOf("E10_MICRO") gives E10_MICRO and codeOf("web") gives null.
         */
        public static ServerType codeOf(String code) {
            for (ServerType type : ServerType.values()) {
                if (type.code.equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return null;
        }
    }

}
