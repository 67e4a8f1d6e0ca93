package weaver.monitor.robot.core.base.scan.manager;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.core.base.scan.trace.ScanTraceContext;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceManager;
import weaver.monitor.robot.core.base.scan.trace.ScanTracePhase;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceStep;

/**
 * Process adapters, the "adapters" array of conf/scanRule.json: each has a name and a locate
 * keyword; a process is located by an adapter when its line contains the keyword.
 */
public class ScanAdapterManager {

    private static volatile Map<String, String> adapters = new LinkedHashMap<>();

    public static void init() {
        Map<String, String> loaded = new LinkedHashMap<>();
        for (Object item : ScanRuleManager.loadScanConf().getJSONArray("adapters")) {
            JSONObject adapter = (JSONObject) item;
            loaded.put(adapter.getString("name"), adapter.getString("locate"));
        }
        adapters = loaded;
    }

    /**
     * The process lines the rules work on: in locate mode the lines some adapter locates, in
     * full_all_adapters mode all of them.
     */
    public static List<String> getProcessByAdapter(List<String> processLines) {
        if (ScanModeManager.FULL_ALL_ADAPTERS.equals(ScanModeManager.getScanMode())) {
            return processLines;
        }
        ScanTraceContext traceCtx = ScanTraceManager.getCurrentContext();
        List<String> located = new ArrayList<>();
        for (String line : processLines) {
            String adapterName = null;
            for (Map.Entry<String, String> adapter : adapters.entrySet()) {
                if (adapter.getValue() != null && line.contains(adapter.getValue())) {
                    adapterName = adapter.getKey();
                    break;
                }
            }
            if (adapterName != null) {
                located.add(line);
            }
            if (traceCtx != null) {
                traceCtx.getRecord(line).setAdapterName(adapterName);
                traceCtx.getRecord(line).addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER,
                        adapterName == null ? "-" : adapterName, adapterName != null,
                        adapterName == null ? "没有适配器定位到该进程" : "适配器定位成功"));
            }
        }
        return located;
    }
}
