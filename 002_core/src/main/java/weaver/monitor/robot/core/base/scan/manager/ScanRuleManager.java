package weaver.monitor.robot.core.base.scan.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * Scan rules by name, from the "rules" array of conf/scanRule.json.
 */
public class ScanRuleManager {

    private static final Logger logger = LogManager.getLogger(ScanRuleManager.class);

    private static volatile Map<String, ScanRuleGui> scanRules = new LinkedHashMap<>();

    public static void init() {
        Map<String, ScanRuleGui> rules = new LinkedHashMap<>();
        for (ScanRuleGui rule : loadScanConf().getJSONArray("rules").toJavaList(ScanRuleGui.class)) {
            rules.put(rule.getRuleName(), rule);
        }
        scanRules = rules;
    }

    public static ScanRuleGui getScanRule(String ruleName) {
        return scanRules.get(ruleName);
    }

    /**
     * conf/scanRule.json, read again on every call so changes count from the next scan; without
     * the file, no mode, adapters, rules or groups.
     */
    static JSONObject loadScanConf() {
        File file = new File(RuntimeUtil.getAppConfPath(), "scanRule.json");
        JSONObject conf = new JSONObject();
        if (file.exists()) {
            try {
                conf = JSON.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            } catch (Exception e) {
                logger.error("read " + file + " error", e);
            }
        }
        if (conf == null) {
            conf = new JSONObject();
        }
        for (String key : new String[]{"adapters", "rules", "groups"}) {
            if (conf.getJSONArray(key) == null) {
                conf.put(key, new JSONArray());
            }
        }
        return conf;
    }
}
