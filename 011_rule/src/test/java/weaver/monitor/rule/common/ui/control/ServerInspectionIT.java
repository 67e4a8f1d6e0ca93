package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Over HTTP from the monitor's start: an inspection runs the examine rules of 016–018, its
 * history, details, rules and results, fixes, the Word and zip reports, and the Nacos port-scan
 * alarm switch as the control wires it.
 */
class ServerInspectionIT extends UiMonitor {

    private static final List<String> RULES = List.of("weaver.monitor.rule.examine.diskFreeSpace.DiskFreeSpaceRule",
            "weaver.monitor.rule.examine.serverPerformance.ServerPerformanceRule", "weaver.monitor.rule.examine.serverTimeCheck.ServerTimeCheckRule");

    @Test
    void anInspectionRunsTheExamineRulesAndReportsThem() throws Exception {
        ruleUiLoaded();
        for (String cluster : List.of("rule-diskFreeSpace", "rule-serverPerformance", "rule-serverTimeCheck")) {
            await(() -> RuleRecorder.getInstance().getLatestRule(cluster) != null, 60, cluster + " not loaded");
        }
        String token = signIn("admin", "Monitor@2026");
        List<String> ruleIds = new ArrayList<>();
        for (Object rule : post("/cp/serverInspectionExamineRulesControl.json", Map.of(), token).getJSONArray("data")) {
            ruleIds.add(((JSONObject) rule).getString("ruleId"));
        }
        assertTrue(ruleIds.containsAll(RULES), ruleIds.toString());

        JSONArray results = post("/cp/serverInspectionControlALL.json", Map.of(), token).getJSONArray("data");
        assertEquals(ruleIds.size(), results.size());
        JSONObject run = post("/cp/serverInspectionHistoryControl.json", Map.of(), token).getJSONArray("data").getJSONObject(0);
        assertEquals(ruleIds.size(), run.getIntValue("RULE_COUNT"));
        assertEquals(ruleIds.size(), post("/cp/serverInspectionDetailControl.json", Map.of("createTime", run.getString("CREATE_TIME")), token).getJSONArray("data").size());
        assertEquals(1, post("/cp/serverInspectionExamineResultsControl.json", Map.of("ids", List.of(RULES.get(0))), token).getJSONArray("data").size());

        // the fixes repair the warnings found, each recorded
        int warnings = run.getIntValue("WARNING_COUNT");
        assertEquals(warnings, post("/cp/serverInspectionConfigFixControl.json", Map.of(), token).getJSONArray("data").size());
        assertEquals(warnings == 0 ? 0 : 1, post("/cp/serverInspectionFixHistoryControl.json", Map.of(), token).getJSONArray("data").size());

        // the Word report is filled from the latest run (the examine-results call above made one), the zip holds the collected data
        JSONObject latest = post("/cp/serverInspectionHistoryControl.json", Map.of(), token).getJSONArray("data").getJSONObject(0);
        byte[] word = rest.postForObject("http://127.0.0.1:" + port + "/cp/serverInspectionDetailControlReport.json", new HttpEntity<>("{}", headers(token)), byte[].class);
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(word))).getText();
        assertTrue(text.contains("巡检时间: " + latest.getString("CREATE_TIME")) && !text.contains("${"), text);
        byte[] zip = rest.postForObject("http://127.0.0.1:" + port + "/cp/serverInspectionDetailData.json", new HttpEntity<>("{}", headers(token)), byte[].class);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.containsAll(List.of("rules.json", "inspectionResults.json", "inspectionDetailData.json")), entries.toString());

        // as the control wires it: the "open" operation closes the alarm, the "close" one opens it
        post("/cp/nacosIpPortCheckOpen.json", Map.of(), token);
        assertEquals("关闭", post("/cp/nacosIpPortCheckGet.json", Map.of(), token).getString("data"));
        post("/cp/nacosIpPortCheckClose.json", Map.of(), token);
        assertEquals("开启", post("/cp/nacosIpPortCheckGet.json", Map.of(), token).getString("data"));
    }

    private static HttpHeaders headers(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("token", token);
        return headers;
    }
}
