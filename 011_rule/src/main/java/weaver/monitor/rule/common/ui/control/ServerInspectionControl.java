/*
 * Serves the server-inspection HTTP operations: config checks, check history and details, config
 * fixes, rule queries, toggling the Nacos port-scan alarm, and two downloads. doPost picks a
 * branch by comparing the operation string and hands most work to the shared static
 * ConfigCheckService and FixConfigService, wrapping each result in HttpResponse. The Word branch
 * copies a classpath template to a temp file and fills it through WordUtil. The ZIP branch first
 * reruns inspection when the last result is 30 or more minutes old or absent, then gathers
 * servers, rules, results, per-server overviews and a time-series log into JSON entries streamed
 * to the response.
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.util.CollectionUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.ConfigCheckService;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosIpPortCheck4Alarm;
import weaver.monitor.rule.common.serviceInspection.util.WordUtil;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.FixConfigService;
import weaver.monitor.rule.common.ui.services.MonitorIp;
import weaver.monitor.rule.common.ui.services.ServerInspectionMonitorService;
import weaver.monitor.vo.input.GetMonitorIpIptVO;

/**
 * Stateless across requests apart from the static services below, so one instance can serve every
 * operation.
 */
public class ServerInspectionControl extends BaseControl {

    private static Logger log = Logger.getLogger(ServerInspectionControl.class);

    /**
     * One instance shared by all requests and by the static helper collectRules, created once when
     * the class loads.
     */
    private static ConfigCheckService configCheckService;

    /**
     * 配置自动修复
     */
    private static FixConfigService fixConfigService;

    static {
        // Runs once at class load, before any doPost call can reach these fields.
        configCheckService = new ConfigCheckService();
        fixConfigService = new FixConfigService();
    }


    /**
     * Unknown operations fall through every branch and get null. The two download branches write
     * the file straight to the servlet response, so their HttpResponse return value is not the
     * payload the client receives.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        // 配置检测
        if ("serverInspectionControlALL.json".equals(operation)) {
            // Runs the config check now and returns its result.
            return HttpResponse.createInstance(configCheckService.check());
        }

        // 历史执行记录
        if ("serverInspectionHistoryControl.json".equals(operation)) {
            // Lists the times of earlier check runs; the ZIP branch also reads this list to decide
            // whether results are stale.
            return HttpResponse.createInstance(configCheckService.queryForTimeList());
        }

        // 配置检测结果明细表
        if ("serverInspectionDetailControl.json".equals(operation)) {
            // requestBody is passed through unchanged as the query filter.
            return HttpResponse.createInstance(configCheckService.queryForList(requestBody));
        }

        // 服务器巡检 - Word文档导出（POI实现）
        if ("serverInspectionDetailControlReport.json".equals(operation)) {
            // 提前声明变量,方便finally块清理
            XWPFDocument docx = null;
            // Declared outside the try so the finally block can close the stream and delete the
            // temp file on both success and failure.
            OutputStream out = null;
            File tempTemplateFile = null;
            try {
                // 调用service方法获取Word文档数据
                Map<String, String> convertParams = new ConfigCheckService().queryForListReport();

                // DEBUG: 打印参数Map的内容
                log.info("=== Word填充数据调试 ===");
                // Logs each fill key with its value length and at most the first 100 characters,
                // so long values don't flood the log.
                log.info("参数数量: {}", convertParams.size());
                // A null value is logged with length 0 and printed as null rather than throwing.
                for (Map.Entry<String, String> entry : convertParams.entrySet()) {
                    log.info("Key: {}, Value长度: {}, Value前100字符: {}", 
                        entry.getKey(), 
                        entry.getValue() != null ? entry.getValue().length() : 0,
                        entry.getValue() != null && entry.getValue().length() > 100 
                            ? entry.getValue().substring(0, 100) 
                            : entry.getValue());
                }
                log.info("========================");

                // 生成文件名
                // The download name is always this fixed base plus .docx.
                String baseName = "E10性能巡检报告";
                
                String fileName = baseName + ".docx";
                // 从classpath中读取模版文件
                String templateResourcePath = "/template/inspection_template.docx";
                // The leading slash makes the path resolve from the classpath root, not from this
                // class's package; a missing resource gives null rather than an exception.
                InputStream templateInputStream = getClass().getResourceAsStream(templateResourcePath);
                if (templateInputStream == null) {
                    // Reported through the catch block below as a 500 JSON response, since nothing
                    // has been written yet.
                    throw new FileNotFoundException("模板文件不存在于 classpath: " + templateResourcePath);
                }

                // 将模板文件复制到临时文件，因为POI的WordUtil需要文件路径
                tempTemplateFile = File.createTempFile("inspection_template_", ".docx");
                // Backup cleanup only if the explicit delete in finally does not happen; the file
                // would otherwise live until the JVM exits.
                tempTemplateFile.deleteOnExit();
                
                // Copies in 4096-byte chunks until read returns -1. A 10000-byte template takes
                // three reads: 4096, 4096 and 1808 bytes.
                try (FileOutputStream fos = new FileOutputStream(tempTemplateFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = templateInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.flush();
                } finally {
                    // Closes the classpath stream even if writing the temp copy fails.
                    templateInputStream.close();
                }

                log.info("临时模板文件: {}, 大小: {} bytes", 
                    tempTemplateFile.getAbsolutePath(), tempTemplateFile.length());

                // 使用POI填充Word档
                docx = WordUtil.fillWordDocument(convertParams, tempTemplateFile.getAbsolutePath());
                
                // The copy succeeded but filling produced nothing; this is turned into the same
                // 500 error path as any other failure.
                if (docx == null) {
                    throw new RuntimeException("Word文档填充失败，返回null");
                }

                log.info("填充后的文档对象: {}", docx);

                // URL编码文件名（处理中文和特殊字符）
                String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");

                // 设置响应头
                response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                response.setCharacterEncoding("UTF-8");
                // The filename* form carries the name as UTF-8 percent-encoding, so the Chinese
                // characters survive the header. URLEncoder turns spaces into +, which is why +
                // was replaced with %20 just above.
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedFileName);
                
                // 获取输出流并写入文档
                out = response.getOutputStream();
                
                // Times only docx.write and flush, not the data query or template fill.
                long beforeWrite = System.currentTimeMillis();
                docx.write(out);
                out.flush();
                long afterWrite = System.currentTimeMillis();
                
                log.info("文档写入完成，耗时: {} ms", (afterWrite - beforeWrite));
                
                log.info("Word文档生成并下载成功: {}", fileName);
                
                // By now the document bytes are already in the response body.
                return HttpResponse.createInstance(true);
                
            } catch (Exception e) {
                log.error("Word文档生成失败", e);
                // 确保在异常情况下正确设置响应
                try {
                    // Headers can only be reset before anything is committed. If docx.write failed
                    // after bytes were flushed, the partial download stays and no JSON error is
                    // written.
                    if (!response.isCommitted()) {
                        response.reset();
                        response.setContentType("application/json;charset=UTF-8");
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        response.getWriter().write("{\"code\":500,\"message\":\"Word文档生成失败: " + e.getMessage() + "\"}");
                    }
                    // Null is returned on failure whether or not an error body was written.
                    return null;
                } catch (Exception ex) {
                    log.error("写入错误响应失败", ex);
                    return null;
                }
            } finally {
                // Runs even when docx is still null, which happens when the failure came before
                // filling.
                WordUtil.closeDocument(docx);
                // 关闭输出流
                if (out != null) {
                    try {
                        // Close failures are only logged, so they cannot hide the earlier result
                        // or exception.
                        out.close();
                    } catch (Exception e) {
                        log.warn("关闭输出流失败", e);
                    }
                }
                // 删除临时模板文件
                if (tempTemplateFile != null && tempTemplateFile.exists()) {
                    try {
                        // The temp template is deleted here on both success and failure.
                        tempTemplateFile.delete();
                    } catch (Exception e) {
                        log.warn("删除临时模板文件失败", e);
                    }
                }
            }
        }


        // 服务器巡检 - 采集前端所需的所有数据并导出为ZIP
        if ("serverInspectionDetailData.json".equals(operation)) {
            // Held outside the try so finally can close it even if zip writing fails partway.
            OutputStream out = null;
            try {
                // The log window is the last 60 minutes. The server search asks for page 1 with up
                // to 1000 entries.
                int logWindowMinutes = 60;
                int page = 1;
                int size = 1000;
                List<Object> dateRange = null;

                // 1. 采集所有服务器列表
                GetMonitorIpIptVO getMonitorIpIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
                // The returned map must contain key ips. If it is missing, addAll(null) throws and
                // the request ends in the 500 branch.
                Map<String, Collection<String>> rs = MonitorIp.getInstance().getMonitorIp(getMonitorIpIptVO);
                Map<String, Collection<String>> servers = rs;
                List<String> ips = new ArrayList<>();
                ips.addAll(rs.get("ips"));
                Map<String, Object> srvBody = new HashMap<>();
                srvBody.put("page", page);
                srvBody.put("size", size);
                srvBody.put("ips", ips);
                srvBody.put("types", new ArrayList<>());
                // The serverinfos value is cast to List<ServerInfo> without checking. Its ids
                // drive both the overview loop and the log query.
                Map<String, Object> serverListResp = MonitorIp.getInstance().searchServerNoPage(srvBody);
                List<ServerInfo> serverInfoList  = (List<ServerInfo>) serverListResp.get("serverinfos");
                List<String> serverIds = new ArrayList<>();
                for (ServerInfo s : serverInfoList) {
                    serverIds.add(s.getId());
                }
                log.info("serverInspectionDetailData 采集服务器列表完成, 服务器数={}", serverIds.size());

                // 判断当前巡检结果是否在30分钟之内，如果不是，重新生成巡检
                // 用于判断时间是否超过 30 分钟
                List<Map<String, Object>> timeList = configCheckService.queryForTimeList();
                // Treats the first row of the time list as the current result. An empty list means
                // no result yet, so the else branch runs inspection.
                if (!CollectionUtils.isEmpty(timeList)){
                    Object createTimeObj = timeList.get(0).get("create_time");
                    if (createTimeObj != null) {
                        String createTimeStr = createTimeObj.toString();
                        // 假设create_time格式为"yyyy-MM-dd HH:mm:ss"
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        // create_time must match yyyy-MM-dd HH:mm:ss exactly; any other text
                        // throws and the request ends with a 500.
                        LocalDateTime createTime = LocalDateTime.parse(createTimeStr, formatter);
                        Duration duration = Duration.between(createTime, LocalDateTime.now());
                        // toMinutes truncates. With create_time 10:00:00, at 10:29:59 the age is
                        // 29 minutes and nothing reruns; at 10:30:00 it is 30, so inspection
                        // reruns.
                        boolean isOver30Min = duration.toMinutes() >= 30;
                        if (isOver30Min){
                            List<Map<String, String>> examineRules = configCheckService.getExamineRules();
                            // Rules without a ruleId are dropped, so only identified rules are
                            // rerun.
                            List<String> ids = examineRules.stream()
                                                           .map(map -> map.get("ruleId"))
                                                           .filter(Objects::nonNull)
                                                           .collect(Collectors.toList());
                            // Called here to regenerate results before they are read below; its
                            // return value is ignored. A row with null create_time skips this
                            // refresh.
                            configCheckService.getExamineResultsException(ids);
                        }
                    }
                }else {
                    List<Map<String, String>> examineRules = configCheckService.getExamineRules();
                    List<String> ids = examineRules.stream()
                                                   .map(map -> map.get("ruleId"))
                                                   .filter(Objects::nonNull)
                                                   .collect(Collectors.toList());
                    configCheckService.getExamineResultsException(ids);
                }

                // 2. 采集巡检规则与结果（自动刷新后）
                Map<String, Object> rulesAndResults = collectRules();
                List<Object> rules = (List<Object>) rulesAndResults.get("rules");
                // Read after any refresh above, so the export reflects the newest run.
                List<ConfigCheckResult> inspectionResults = new ConfigCheckService().queryForDetailAllList();
                log.info("serverInspectionDetailData 采集巡检规则/结果完成, 规则数={}, 结果组数={}", rules.size(), inspectionResults.size());

                // 3. 采集服务器概况
                ServerInspectionMonitorService serverInspectionMonitorService = ServerInspectionMonitorService.getInstance();
                List<Map<String, Object>> overviews = new ArrayList<>();
                // One failing server does not abort the export. Its entry is kept with a null
                // overview, so every server id still appears once.
                for (String id : serverIds) {
                    Map<String, Object> ovBody = new HashMap<>();
                    ovBody.put("id", id);
                    Object ov = null;
                    try {
                        ov = serverInspectionMonitorService.queryServerOverview(ovBody);
                    } catch (Exception e) {
                        log.warn("queryServerOverview 失败, serverId={}", id, e);
                    }
                    Map<String, Object> item = new HashMap<>();
                    item.put("serverId", id);
                    item.put("overview", ov);
                    overviews.add(item);
                }
                log.info("serverInspectionDetailData 采集服务器概况完成, 概况数={}", overviews.size());

                // 4. 采集时序日志
                Date now = new Date();
                // With now at 12:00:00 the range is 11:00:00 to 12:00:00, both formatted as
                // yyyy-MM-dd HH:mm:ss.
                Date start = DateUtil.offsetMinute(now, -logWindowMinutes);
                String startStr = DateUtil.format(start, "yyyy-MM-dd HH:mm:ss");
                String endStr = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss");
                if (dateRange != null && dateRange.size() >= 2) {
                    startStr = String.valueOf(dateRange.get(0));
                    endStr = String.valueOf(dateRange.get(1));
                }
                Map<String, Object> logBody = new HashMap<>();
                logBody.put("data", serverIds);
                // The service gets all server ids in one call with a two-element start/end list.
                logBody.put("date", Arrays.asList(startStr, endStr));
                Object logResp = null;
                try {
                    // On failure logResp stays null, and serverLog.json then holds JSON for null
                    // rather than aborting the export.
                    logResp = serverInspectionMonitorService.queryServerLineInfo(logBody);
                } catch (Exception e) {
                    log.warn("queryServerLineInfo 失败", e);
                }
                log.info("serverInspectionDetailData 采集时序日志完成, 时间范围: {} ~ {}", startStr, endStr);

                // 5. 组装所有数据
                Map<String, Object> meta = new HashMap<>();
                // collectedAt reuses the end of the log window, so it matches endTime exactly.
                meta.put("collectedAt", endStr);
                meta.put("logWindowMinutes", logWindowMinutes);
                meta.put("startTime", startStr);
                meta.put("endTime", endStr);
                meta.put("serverCount", serverIds.size());

                Map<String, Object> detailData = new HashMap<>();
                detailData.put("meta", meta);
                // Holds the raw MonitorIp map, not the ServerInfo list fetched from it.
                detailData.put("servers", servers);
                detailData.put("rules", rules);
                detailData.put("inspectionResults", inspectionResults);
                detailData.put("serverOverview", overviews);
                detailData.put("serverLog", logResp);

                // 6. 生成ZIP文件
                String fileName = "服务器巡检采集数据_" + DateUtil.format(now, "yyyyMMddHHmmss") + ".zip";
                // Same percent-encoding as the Word download; the timestamp part is
                // yyyyMMddHHmmss, e.g. 20240101120000.
                String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
                response.setContentType("application/zip");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedFileName);
                out = response.getOutputStream();
                // Closing the ZipOutputStream finishes the archive and also closes out. Entries
                // are written in this order, each as a complete JSON document.
                try (ZipOutputStream zos = new ZipOutputStream(out)) {
                    addJsonEntry(zos, "meta.json", meta);
                    addJsonEntry(zos, "servers.json", servers);
                    addJsonEntry(zos, "rules.json", rules);
                    addJsonEntry(zos, "inspectionResults.json", inspectionResults);
                    addJsonEntry(zos, "serverOverview.json", overviews);
                    addJsonEntry(zos, "serverLog.json", logResp);
                    // Repeats every part above in one combined file, so a reader can load either
                    // the pieces or the whole.
                    addJsonEntry(zos, "inspectionDetailData.json", detailData);
                }
                log.info("服务器巡检采集数据zip生成成功: {}, 服务器数={}", fileName, serverIds.size());
                return HttpResponse.createInstance(true);
            } catch (Exception e) {
                log.error("采集服务器巡检数据失败", e);
                try {
                    // Same rule as the Word branch: once zip bytes are committed, only the log
                    // records the failure.
                    if (!response.isCommitted()) {
                        response.reset();
                        response.setContentType("application/json;charset=UTF-8");
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        response.getWriter().write("{\"code\":500,\"message\":\"采集服务器巡检数据失败: " + e.getMessage() + "\"}");
                    }
                } catch (Exception ex) {
                    log.error("写入错误响应失败", ex);
                }
                return null;
            } finally {
                if (out != null) {
                    // Close failures are logged and do not change the value already returned.
                    try { out.close(); } catch (Exception e) { log.warn("关闭输出流失败", e); }
                }
            }
        }


        // 根据时间自动修复配置
        if ("serverInspectionConfigFixByTimeControl.json".equals(operation)) {
            // Applies fixes chosen by the fix service's own time logic; no request input is
            // passed.
            return HttpResponse.createInstance(fixConfigService.fixByTime());
        }

        // 历史执行记录
        if ("serverInspectionFixHistoryControl.json".equals(operation)) {
            // Lists the times of earlier fix runs.
            return HttpResponse.createInstance(configCheckService.queryForFixHistoryTimeList());
        }

        // 最新修复结果明细表
        if ("serverInspectionFixHistoryDetailControl.json".equals(operation)) {
            // Fix details for the filter in requestBody.
            return HttpResponse.createInstance(configCheckService.queryForFixHistoryList(requestBody));
        }


        // 获取检测规则配置项
        if ("serverInspectionExamineRulesControl.json".equals(operation)) {
            // Same rule list that the ZIP branch filters by ruleId.
            return HttpResponse.createInstance(configCheckService.getExamineRules());

        }


        // 获取最新检测规则执行结果
        if ("serverInspectionExamineResultsControl.json".equals(operation)) {
            // 获取指定配置项
            List<String> ids =  (List<String>) requestBody.get("ids");
            // ids is cast from the body without checking; a missing key passes null to the
            // service.
            return HttpResponse.createInstance(configCheckService.getExamineResultsException(ids));
        }

        // 关闭nacos服务端口扫描告警
        if ("nacosIpPortCheckOpen.json".equals(operation)) {
            // Calls NacosIpPortCheck4Alarm.close() and answers "success" whatever that call did.
            NacosIpPortCheck4Alarm.close();
            return HttpResponse.createInstance("success");

        }

        // 开启nacos服务端口扫描告警
        if ("nacosIpPortCheckClose.json".equals(operation)) {
            // Calls NacosIpPortCheck4Alarm.open() and answers "success" whatever that call did.
            NacosIpPortCheck4Alarm.open();
            return HttpResponse.createInstance("success");
        }

        // 获取nacos服务端口扫描告警状态
        if ("nacosIpPortCheckGet.json".equals(operation)) {
            String status = "";
            // The flag is read as true for 开启 (on) and false for 关闭 (off).
            if (NacosIpPortCheck4Alarm.get()){
                status = "开启";
            }else {
                status = "关闭";
            }
            return HttpResponse.createInstance(status);
        }

        // 修复指定配置项
        if ("serverInspectionConfigFixByConfigControl.json".equals(operation)) {
            // Fixes only the items named in requestBody, while the branch below fixes everything.
            return HttpResponse.createInstance(fixConfigService.fix(requestBody));

        }

        // 手动修复所有配置项
        if ("serverInspectionConfigFixControl.json".equals(operation)) {
            return HttpResponse.createInstance(fixConfigService.fix());
        }



        // Reached for any operation not matched above.
        return null;
    }

    /**
     * Returns null instead of throwing when the object is not a Map, so callers test for null
     * before use.
     */
    private static Map<String, Object> asMap(Object o) {
        if (o instanceof Map) {
            return (Map<String, Object>) o;
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the object is not a List; collectRules checks for this
     * before copying.
     */
    private static List<Object> asList(Object o) {
        if (o instanceof List) {
            return (List<Object>) o;
        }
        return null;
    }

    private static List<Object> resolveServerList(List<ServerInfo> serverInfoList) {
        List<Object> result = new ArrayList<>();
        if (serverInfoList == null) return result;
        for (Object s : serverInfoList) {
            Map<String, Object> sm = asMap(s);
            if (sm == null) continue;
            Map<String, Object> mi = asMap(sm.get("machineInfo"));
            Map<String, Object> norm = new HashMap<>();
            norm.put("id", sm.get("id"));
            norm.put("serverName", sm.get("serverName"));
            norm.put("ip", mi != null ? mi.get("ip") : null);
            norm.put("port", sm.get("serverport"));
            norm.put("type", sm.get("servertype"));
            norm.put("status", sm.get("serverstatus"));
            norm.put("enable", sm.get("enable"));
            norm.put("xmx", sm.get("xmx"));
            norm.put("xms", sm.get("xms"));
            norm.put("version", sm.get("version"));
            result.add(norm);
        }
        return result;
    }

    /**
     * Each entry holds one JSON document encoded as UTF-8 bytes. The entry must be closed before
     * the next putNextEntry call.
     */
    private static void addJsonEntry(ZipOutputStream zos, String entryName, Object data) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        byte[] bytes = JSONUtil.toJsonStr(data).getBytes(StandardCharsets.UTF_8);
        zos.write(bytes);
        zos.closeEntry();
    }

    /**
     * 采集巡检规则列表
     */
    private static Map<String, Object> collectRules() {
        // Filled by copying, so the returned list is always a fresh non-null ArrayList even when
        // fetching fails.
        List<Object> rules = new ArrayList<>();
        try {
            Object rulesResp = configCheckService.getExamineRules();
            List<Object> ruleList = asList(rulesResp);
            if (ruleList != null) rules.addAll(ruleList);

        } catch (Exception e) {
            // Errors are logged and swallowed; the caller gets an empty rule list instead of an
            // exception.
            log.error("采集巡检规则/结果失败", e);
        }

        // Wrapped in a map under key rules, which the ZIP branch reads back with an unchecked
        // cast.
        Map<String, Object> result = new HashMap<>();
        result.put("rules", rules);
        return result;
    }


}
