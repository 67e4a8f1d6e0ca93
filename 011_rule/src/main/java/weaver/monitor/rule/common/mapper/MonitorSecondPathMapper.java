package weaver.monitor.rule.common.mapper;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.manager.MonitorKeyValueManager;
import weaver.monitor.rule.common.service.MonitorSecondPathCoreService;

/**
 * The monitor's second path as the key/value store holds it.
 */
public class MonitorSecondPathMapper {

    /**
     * {"secondPath": the path the monitor is served under behind nginx, "" when none}.
     */
    public JSONObject acquireEnableSecondPath() {
        JSONObject path = new JSONObject();
        path.put("secondPath", MonitorKeyValueManager.getInstance().getValue(MonitorSecondPathCoreService.SECOND_PATH_KEY, ""));
        return path;
    }
}
