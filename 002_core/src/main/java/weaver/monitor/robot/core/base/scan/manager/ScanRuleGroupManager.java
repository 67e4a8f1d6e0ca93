package weaver.monitor.robot.core.base.scan.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scan rule groups by name, from the "groups" array of conf/scanRule.json, with their dependent
 * groups resolved.
 */
public class ScanRuleGroupManager {

    private static volatile Map<String, ScanRuleGroup> scanRuleGroups = new LinkedHashMap<>();

    public static void init() {
        Map<String, ScanRuleGroup> groups = new LinkedHashMap<>();
        for (ScanRuleGroup group : ScanRuleManager.loadScanConf().getJSONArray("groups").toJavaList(ScanRuleGroup.class)) {
            groups.put(group.getScanRuleGroupName(), group);
        }
        for (ScanRuleGroup group : groups.values()) {
            for (String depName : group.getDepScanRuleGroupNames()) {
                if (groups.containsKey(depName)) {
                    group.getDepScanRuleGroups().add(groups.get(depName));
                }
            }
        }
        scanRuleGroups = groups;
    }

    public static Map<String, ScanRuleGroup> getScanRuleGroups() {
        return scanRuleGroups;
    }
}
