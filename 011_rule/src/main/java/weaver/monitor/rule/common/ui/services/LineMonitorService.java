/*
 * Builds the time-series and summary payloads for a monitoring UI. Each public query reads a
 * request map, usually "data" ids and a "date" pair of "yyyy-MM-dd HH:mm:ss" strings, parses the
 * window, and fetches samples for every server or machine through ServerOperationRule,
 * ServerHelper, a MyBatis-Plus mapper or manager singletons. It returns lists or maps keyed by
 * metric name. Row times are turned into epoch milliseconds at UTC+8 by parseDateTime and
 * parseTimestampToMillis, and most series get timestamp-only boundary rows at the window edges.
 * Most metrics are fetched in separate try blocks, so one failed source is logged and leaves only
 * its key missing.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.util.ServerMachineDetUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.ConcurrentInfo;
import weaver.monitor.rule.common.entity.MachineCpuTopData;
import weaver.monitor.rule.common.entity.MachineDfInfo;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.mapper.MachineCpuTopDateMapper;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.common.serverOperation.CpuInfo;
import weaver.monitor.rule.common.serverOperation.ServerHelper;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.ui.constant.ServerState;
import weaver.monitor.rule.common.ui.util.RsUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.dto.WaringMessageDTO;

/**
 * Holds no per-request state in fields: every query builds its own local maps and its own
 * SimpleDateFormat, so no formatter is shared between calls, and the shared collaborators live in
 * static fields.
 */
public class LineMonitorService {

    private static AccessInfoServer accessInfoServer = AccessInfoServer.getInstance();


    private String uri = ":9081/cp/hookenLineMonitorService.json";
    /**
     * Resolved from the Spring context once, when the class initializes, and read only by
     * queryCpuTop.
     */
    private static MachineCpuTopDateMapper machineCpuTopDateMapper = SpringContextUtil.getBean(MachineCpuTopDateMapper.class);
    /**
     * Process-wide singletons: serverOperation answers most queries keyed by server id, and
     * serverHelper answers most queries keyed by machine IP.
     */
    private static final ServerOperationRule serverOperation = ServerOperationRule.getInstance();
    private static final ServerHelper serverHelper = ServerHelper.getInstance();
    private static Logger logger = Logger.getLogger(LineMonitorService.class);

    public LineMonitorService() {
    }

    /**
     * Returns one map per server id with date (window end in millis), rangeHour and one
     * ThreadPoolInfo_<pool name> list per pool. data may be a single id String or a List of ids,
     * and date must hold the start and end strings.
     */
    public List<Map> queryThreadPoolServerLog(Map<String,Object>requestBody){
        List<String> ids = new ArrayList<>();
        if(requestBody.get("data") instanceof String){
            ids.add((String) requestBody.get("data"));
        }else{
            // A List value becomes the id list directly. The date list must hold the start at
            // index 0 and the end at index 1.
            ids = (List<String>) requestBody.get("data");
        }
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null; Date endDate = null;
        // Parse failures are logged and leave the bound null.
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            logger.error("解析日期异常", e);
        }
        boolean small = false;
        String ip = null;
        List<Map> result = new ArrayList<>();
        for(String id : ids){
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            Map ts = new HashMap<String,Object>();
            // Only the first ServerInfo found for the id is read.
            ServerInfo serverInfo = serverInfos.get(0);
            ip = serverInfo.getMachineInfo().getIp();
            ts.put("date",endDate.getTime());
            // Window length in hours, computed in float: a two-hour span is 7,200,000 ms, which
            // becomes 7200 s, then 120 min, then 2.0.
            ts.put("rangeHour",(endDate.getTime() - startDate.getTime())/1000f/60/60);

            try {
                List<ThreadPoolInfo> dbPoolInfo = serverOperation.queryThreadPool(startDate, endDate, id);
                if(!CollectionUtils.isEmpty(dbPoolInfo)){
                    // Groups the samples by pool name, so a pool called http produces the key
                    // ThreadPoolInfo_http.
                    Map<String, List<ThreadPoolInfo>> collect = dbPoolInfo.stream().collect(Collectors.groupingBy(b -> b.getPooname()));
                    collect.forEach((x,y)->{
                        // A fresh distinctByField predicate for each group keeps the first sample
                        // per createTime. Two rows with the same time collapse into one, while
                        // each pool is deduplicated on its own.
                        ts.put("ThreadPoolInfo_"+ x,y.stream().filter(distinctByField(t -> t.getCreateTime())).collect(Collectors.toList()));
                    });
                }
            }catch(Throwable t){
                logger.error("获取jvm内存使用信息异常",t);
            }
            result.add(ts);
        }

        return result;
    }

    /**
     * Lists the thread-pool names seen in the last two days for one server. Only a String data
     * value is read, so any other type leaves the id list and the result empty.
     */
    public List<String> queryThreadPoolNameList(Map<String,Object>requestBody){
        List<String> ids = new ArrayList<>();
        if(requestBody.get("data") instanceof String){
            ids.add((String) requestBody.get("data"));
        }

        // The window is fixed: from two days before now up to now, in local time.
        LocalDateTime now = LocalDateTime.now();
        // 定义日期时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 当前日期时间
        String currentTime = now.format(formatter);
        // 获取两天前的日期时间
        LocalDateTime twoDaysAgo = now.minusDays(2);
        String twoDaysAgoTime = twoDaysAgo.format(formatter);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null; Date endDate = null;
        try {
            // Formatting and reparsing with the same pattern drops fractions of a second from both
            // bounds.
            startDate = sdf.parse(twoDaysAgoTime);
            endDate = sdf.parse(currentTime);
        } catch (Exception e) {
        }
        boolean small = false;
        String ip = null;
        List<String> result = new ArrayList<>();
        for(String id : ids){
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            Map ts = new HashMap<String,Object>();
            ServerInfo serverInfo = serverInfos.get(0);
            ip = serverInfo.getMachineInfo().getIp();
            ts.put("date",endDate.getTime());


            try {
                List<ThreadPoolInfo> dbPoolInfo = serverOperation.queryThreadPool(startDate, endDate, id);
                if(!CollectionUtils.isEmpty(dbPoolInfo)){
                    // groupingBy gives one key per pool name, so each name is added once for the
                    // id, in no particular order.
                    Map<String, List<ThreadPoolInfo>> collect = dbPoolInfo.stream().collect(Collectors.groupingBy(b -> b.getPooname()));
                    collect.forEach((x, y)->{
                        result.add(x);
                    });
                }
            }catch(Throwable e){
            }
        }

        return result;
    }

    /**
     * Returns the top-CPU rows created inside the window, as a map from IP to that IP's rows.
     */
    public Object queryCpuTop(Map<String,Object>requestBody){
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null; Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            logger.error("解析日期异常", e);
        }
        QueryWrapper<MachineCpuTopData> query = new QueryWrapper<>();
        // SQL BETWEEN is inclusive, so rows stamped exactly at either bound are included.
        query.between("create_time", startDate, endDate);
        List<MachineCpuTopData> machineCpuTopData = machineCpuTopDateMapper.selectList(query);
        for (MachineCpuTopData machineCpuTopDatum : machineCpuTopData) {
            // serverName is overwritten with the row's path, so the caller reads the path under
            // that field.
            machineCpuTopDatum.setServerName(machineCpuTopDatum.getPath());
        }
        // Collectors.groupingBy rejects null keys, so a row without an IP makes this call throw.
        Map<String, List<MachineCpuTopData>> map = machineCpuTopData.stream().collect(Collectors.groupingBy(score -> score.getIp()));
        return map;
    }



    /**
     * Reads CPU breakdown rows for every machine in the window and returns them grouped by IP,
     * renaming the upper-case column keys to lower-case frontend keys. No rows gives an empty map.
     */
    public Object queryCpuDetail(Map<String,Object>requestBody){
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null; Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            logger.error("解析日期异常", e);
        }
        // This overload takes only the window and is not filtered by IP. queryMachineLineInfo uses
        // the per-IP overload instead.
        List<Map<String, Object>> cpuDetailData = serverHelper.captureCpuDetailDatas(startDate, endDate);
        if (CollectionUtils.isEmpty(cpuDetailData)) {
            return new HashMap<>();
        }
        // 将数据库字段转换为前端字段，时间转换为毫秒
        List<Map<String, Object>> convertedList = new ArrayList<>();
        for (Map<String, Object> row : cpuDetailData) {
            Map<String, Object> converted = new HashMap<>();
            // INFO_TIME is the only value converted. It becomes epoch millis, or null when its
            // type is not one parseTimestampToMillis handles.
            converted.put("infoTime", parseTimestampToMillis(row.get("INFO_TIME")));
            converted.put("us", row.get("US"));
            converted.put("sy", row.get("SY"));
            converted.put("ni", row.get("NI"));
            converted.put("idVal", row.get("ID_VAL"));
            converted.put("wa", row.get("WA"));
            converted.put("hi", row.get("HI"));
            converted.put("si", row.get("SI"));
            converted.put("st", row.get("ST"));
            converted.put("ip", row.get("IP"));
            // Both IP and the row ID are copied, and the grouping below keys on the converted ip
            // value.
            converted.put("id", row.get("ID"));
            convertedList.add(converted);
        }
        Map<String, List<Map<String, Object>>> map = convertedList.stream()
                .collect(Collectors.groupingBy(data -> (String) data.get("ip")));
        return map;
    }

    /**
     * Converts a JDBC time value to epoch millis. Timestamp and Date go through getTime.
     * LocalDateTime is read as wall-clock time at fixed UTC+8, so 08:00 local becomes 00:00 UTC.
     * Null or any other type gives null.
     */
    private static Long parseTimestampToMillis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Timestamp) {
            return ((Timestamp) value).getTime();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
        }
        return null;
    }





    /**
     * Initialization-on-demand holder: the JVM creates the instance once, on the first getInstance
     * call, and class-initialization locking makes it visible to every thread.
     */
    private static class LineMonitorServiceHolder {
        private static final LineMonitorService LINE_MONITOR_SERVICE = new LineMonitorService();
    }

    public static LineMonitorService getInstance() {
        return LineMonitorServiceHolder.LINE_MONITOR_SERVICE;
    }

    /**
     * Expects time as a Long and id as a String. An Integer time fails the cast with
     * ClassCastException, and a missing time fails unboxing with NullPointerException.
     */
    public Object queryDBPoolData(Map<String,Object>requestBody){

        long time = (Long) requestBody.get("time");
        String serverID = (String) requestBody.get("id");
        return serverOperation.queryDBPoolData(time,serverID);
    }

    public Map queryEM7LineInfo(Map<String,Object>requestBody){
        return null;
    }

    /**
     * Builds the full metric map for each server id over the window. JVM memory, concurrency, DB
     * pools, service CPU and process handles are keyed by server id, and the host-level series are
     * keyed by the server's machine IP. Each map also holds serverinfo, date and rangeHour.
     */
    public List<Map> queryServerLineInfo(Map<String,Object>requestBody){
        List<String> ids = new ArrayList<>();
        if(requestBody.get("data") instanceof String){
            ids.add((String) requestBody.get("data"));
        }else{
            ids = (List<String>) requestBody.get("data");
        }
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null; Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            logger.error("解析日期异常", e);
        }
        boolean small = false;
        String ip = null;
        List<Map> result = new ArrayList<>();
        for(String id : ids){
            List<ServerInfo> serverInfos = null;
            // Container deployments resolve the id through the history lookup instead of the
            // current server list.
            if(ContainerUtil.isNewContainerDeploy()){
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerByServerid(id);
            }else{
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            }
            Map ts = new HashMap<String,Object>();
            // A null lookup sends the id to the Redis and MySQL helpers. Each helper appends an
            // entry only when one of its servers has this id, and no metric map is built for it.
            if (serverInfos==null){
                getRedisService(dates, endDate, result, id);
                getMysqlService(dates, endDate, result, id);
                continue;
            }
            ServerInfo serverInfo = serverInfos.get(0);
            ip = serverInfo.getMachineInfo().getIp();
            // The whole ServerInfo object goes into the result under serverinfo.
            ts.put("serverinfo",serverInfo);
            ts.put("date",endDate.getTime());
            ts.put("rangeHour",(endDate.getTime() - startDate.getTime())/1000f/60/60);

            try{
                // The configured max metaspace string is read first. It is applied only when
                // samples exist and the string is not blank.
                String maxMetaspaceSize = serverOperation.getMaxMetaspaceSizeWithCache(id, serverInfo);
                List<MemInfo> memInfo = new ArrayList<>();
                memInfo = serverOperation.captureAppMemDatas(startDate,endDate,id);
                if(!CollectionUtils.isEmpty(memInfo)){
                    // Boundary entries carrying only a timestamp go at both ends, so the series
                    // runs from startDate to endDate even when the samples start later or stop
                    // earlier.
                    MemInfo memInfo1 = new MemInfo();
                    memInfo1.setCurrentTime(startDate.getTime());
                    memInfo.add(0,memInfo1);
                    MemInfo memInfo2 = new MemInfo();
                    memInfo2.setCurrentTime(endDate.getTime());
                    memInfo.add(memInfo.size(),memInfo2);
                    if (StringUtils.isNotBlank(maxMetaspaceSize)) {
                        // Converted to KB once and copied onto every entry, boundaries included,
                        // so each point carries the same limit.
                        long maxMetaspaceSizeInKb = serverOperation.parseMaxMetaspaceSizeToKb(maxMetaspaceSize);
                        for (MemInfo mem : memInfo) {
                            if (mem != null) {
                                mem.setMaxMetaspace(maxMetaspaceSizeInKb);
                            }
                        }
                    }
                }
                // Stored even when empty, whereas most series below are stored only when they have
                // rows.
                ts.put("mem",memInfo);
            }catch (Throwable t){
                logger.error("获取jvm内存使用信息异常",t);
            }

            try{
                List<ConcurrentInfo> connInfo = new ArrayList<>();
                connInfo = serverOperation.queryConcurrentInfo(startDate,endDate,id);
                // Boundaries are added only to non-empty lists. These hold Date objects rather
                // than millis, matching ConcurrentInfo's infoTime setter.
                if(!CollectionUtils.isEmpty(connInfo)){
                    ConcurrentInfo concurrentInfo = new ConcurrentInfo();
                    concurrentInfo.setInfoTime(startDate);
                    connInfo.add(0,concurrentInfo);
                    ConcurrentInfo concurrentInfo1 = new ConcurrentInfo();
                    concurrentInfo1.setInfoTime(endDate);
                    connInfo.add(connInfo.size(),concurrentInfo1);
                }
                ts.put("connInfo",connInfo);

                if(connInfo != null && connInfo.size() > 0){
                    ts.put("connId", connInfo.get(connInfo.size() - 1).getId());
                }
            }catch(Throwable t){
                logger.error("获取并发数信息异常",t);
            }

            try {
                List<DBPoolRes> dbPoolInfo = serverOperation.queryDBPool(startDate, endDate, id);
                if(!CollectionUtils.isEmpty(dbPoolInfo)){
                    if(dbPoolInfo.size()==0){
                        dbPoolInfo.add(0, DBPoolRes.builder().name("默认").INFO_TIME(startDate.getTime()).ID(0).build());
                        ts.put("dbPoolInfo_default",dbPoolInfo);
                    } else{
                        // 根据DBPoolRes对象中的属性name分组
                        Map<String, List<DBPoolRes>> collect = dbPoolInfo.stream().collect(Collectors.groupingBy(b -> b.getName()));
                        // Each pool name gets its own key, so a pool named main becomes
                        // dbPoolInfo_main. Its rows are deduplicated by INFO_TIME, keeping the
                        // first.
                        collect.forEach((x,y)->{
                            ts.put("dbPoolInfo_" + x, y.stream().filter(distinctByField(t -> t.getINFO_TIME())).collect(Collectors.toList()));
                        });
                    }
                }
            } catch (Throwable t) {
                logger.error("获取连接数信息异常", t);
            }
            try{
                List<CpuInfo> cpuInfo = new ArrayList<>();
                // Machine CPU is queried by the host IP, not by the server id.
                cpuInfo = serverOperation.queryCPUInfo(startDate,endDate,ip);
                if(!CollectionUtils.isEmpty(cpuInfo)){
                    CpuInfo cpuInfo1 = new CpuInfo();
                    // CpuInfo's setter takes a String, so these boundaries reuse the raw request
                    // strings instead of millis.
                    cpuInfo1.setInfoTime(dates.get(0));
                    cpuInfo.add(0,cpuInfo1);
                    CpuInfo cpuInfo2 = new CpuInfo();
                    cpuInfo2.setInfoTime(dates.get(1));
                    cpuInfo.add(cpuInfo.size(),cpuInfo2);
                    ts.put("cpuInfo",cpuInfo);
                }
            }catch(Throwable t){
                logger.error("获取Cpu使用信息异常",t);
            }
            try{
                List<Map<String,Object>> memInfo = new ArrayList<>();
                // Keys are upper-cased through RsUtils before parseDateTime and the boundary rows
                // use INFO_TIME and IP.
                memInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureMemDatas(startDate,endDate,ip));
                if(!CollectionUtils.isEmpty(memInfo)){
                    // parseDateTime runs before the boundary rows are added, and those rows
                    // already hold Long millis.
                    parseDateTime(memInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    memInfo.add(0,map);
                    Map<String,Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME",endDate.getTime());
                    map2.put("IP",ip);
                    memInfo.add(memInfo.size(),map2);
                    ts.put("memInfo",memInfo);
                }
            }catch(Throwable t){
                logger.error("获取Mem使用信息异常",t);
            }
            try{
                List<Map<String,Object>> ioInfo = new ArrayList<>();
                ioInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureIODatas(startDate,endDate,ip));
                if(ioInfo == null){
                    ioInfo = new ArrayList<>();
                }
                if(!CollectionUtils.isEmpty(ioInfo)){
                    parseDateTime(ioInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    ioInfo.add(0,map);
                    Map<String,Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME",endDate.getTime());
                    map2.put("IP",ip);
                    ioInfo.add(ioInfo.size(),map2);
                    ts.put("ioInfo",ioInfo);
                }
            }catch(Throwable t){
                logger.error("获取IO使用信息异常",t);
            }
            try {
                List<Map<String,Object>> fileInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureFileDatas(startDate,endDate,ip));
                // File-handle rows are converted but get no boundary rows, and the list is stored
                // even when empty.
                parseDateTime(fileInfo);
                ts.put("fileInfo",fileInfo);
            } catch (Throwable t){
                logger.error("获取File handler使用信息异常", t);
            }

            if(!small) {
                try {
                    List<Map<String, Object>> portInfoResult = new ArrayList<>();
                    portInfoResult = RsUtils.listMapKeyToUpperCase(serverHelper.capturePortDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(portInfoResult)) {
                        parseDateTime(portInfoResult);
                        Map<String, Object> portInfo = new HashMap<>();
                        portInfo.put("INFO_TIME", startDate.getTime());
                        portInfo.put("IP", ip);
                        portInfoResult.add(0, portInfo);
                        Map<String, Object> portInfo2 = new HashMap<>();
                        portInfo2.put("INFO_TIME", endDate.getTime());
                        portInfo2.put("IP", ip);
                        portInfoResult.add(portInfoResult.size(), portInfo2);
                        ts.put("portInfo", portInfoResult);
                    }
                } catch (Throwable t) {
                    logger.error("获取port使用信息异常", t);
                }
            }
            if(!small) {
                try {
                    List<Map<String, Object>> userInfo = new ArrayList<>();
                    userInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureUserDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(userInfo)) {
                        parseDateTime(userInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        userInfo.add(0, map);
                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("INFO_TIME", endDate.getTime());
                        map2.put("IP", ip);
                        userInfo.add(userInfo.size(), map2);
                        ts.put("userInfo", userInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取user使用信息异常", t);
                }
            }
            if(!small) {
                try {
                    List<Map<String, Object>> threadInfo = new ArrayList<>();
                    threadInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureThreadDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(threadInfo)) {
                        parseDateTime(threadInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        threadInfo.add(0, map);
                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("INFO_TIME", endDate.getTime());
                        map2.put("IP", ip);
                        threadInfo.add(threadInfo.size(), map2);
                        ts.put("threadInfo", threadInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取Thread使用信息异常", t);
                }
            }
            if(!small) {
                try {
                    List<Map<String, Object>> netInfo = new ArrayList<>();
                    netInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureNetDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(netInfo)) {
                        parseDateTime(netInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        netInfo.add(0, map);
                        Map<String, Object> map2 = new HashMap<>();
                        map2.put("INFO_TIME", endDate.getTime());
                        map2.put("IP", ip);
                        netInfo.add(netInfo.size(), map2);
                        ts.put("netInfo", netInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取net使用信息异常", t);
                }
            }
            try{
                List<Map<String,Object>> loadAvgInfo = new ArrayList<>();
                loadAvgInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureLoadAvgDatas(startDate,endDate,ip));
                if(!CollectionUtils.isEmpty(loadAvgInfo)){
                    parseDateTime(loadAvgInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    loadAvgInfo.add(0,map);
                    Map<String,Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME",endDate.getTime());
                    map2.put("IP",ip);
                    loadAvgInfo.add(loadAvgInfo.size(),map2);
                    ts.put("loadAvgInfo",loadAvgInfo);
                }
            }catch(Throwable t){
                logger.error("获取loadAvg使用信息异常",t);
            }
            //服务cpu
            try {
                List<ServerCpuData> cpuInfo = new ArrayList<>();
                cpuInfo = serverOperation.queryServerCPUInfo(startDate, endDate, id);
                if (!CollectionUtils.isEmpty(cpuInfo)) {
                    ServerCpuData serverCpuData = new ServerCpuData();
                    serverCpuData.setCreateTime(startDate);
                    serverCpuData.setServerId(id);
                    cpuInfo.add(0, serverCpuData);
                    // The end boundary is built with the builder and the start one with setters.
                    // Both carry only the server id and a Date.
                    cpuInfo.add(cpuInfo.size(),ServerCpuData.builder().serverId(id).createTime(endDate).build());
                    ts.put("serverCpuInfo",cpuInfo);
                }
            } catch (Throwable t) {
                logger.error("获取Cpu使用信息异常", t);
            }
            //服务器句柄数
            try{
                List<Map<String,Object>> serverHandleInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureServerHandleDatas(startDate, endDate, ip));
                // Server handle counts are per host IP and padded at both ends, like the other
                // host series.
                if(!CollectionUtils.isEmpty(serverHandleInfo)){
                    parseDateTime(serverHandleInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    serverHandleInfo.add(0,map);
                    Map<String,Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME",endDate.getTime());
                    map2.put("IP",ip);
                    serverHandleInfo.add(serverHandleInfo.size(),map2);
                    ts.put("serverHandleInfo",serverHandleInfo);
                }
            }catch(Throwable t){
                logger.error("获取服务器句柄数信息异常",t);
            }

            //进程句柄数
            try{
                // Process handles are keyed by server id, so the boundary rows carry SERVER_ID
                // instead of IP.
                List<Map<String,Object>> processHandleInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureProcessHandleDatas(startDate, endDate, id));

                if (!CollectionUtils.isEmpty(processHandleInfo)) {
                    parseDateTime(processHandleInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("SERVER_ID",id);
                    processHandleInfo.add(0,map);
                    Map<String,Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME",endDate.getTime());
                    map2.put("SERVER_ID",id);
                    processHandleInfo.add(processHandleInfo.size(),map2);
                    ts.put("processHandleInfo",processHandleInfo);
                }
            }catch(Throwable t){
                logger.error("获取进程句柄数信息异常",t);
            }
            // The map is added even when every metric failed, leaving only serverinfo, date and
            // rangeHour.
            result.add(ts);
        }
        return result;
    }

    /**
     * Rewrites INFO_TIME in place from LocalDateTime to epoch millis at UTC+8, and leaves values
     * of other types, such as Long boundaries or Timestamps, unchanged. The maps must be mutable.
     * A row with no INFO_TIME makes getClass throw, and the callers' catch blocks log that metric
     * as failed.
     */
    private static void parseDateTime(List<Map<String,Object>> data){
        if(CollectionUtils.isEmpty(data)) {
            return;
        }
        for(Map<String,Object> so : data){
            if(so.get("INFO_TIME").getClass() == LocalDateTime.class){
                LocalDateTime localDateTime = (LocalDateTime)so.get("INFO_TIME");
                so.put("INFO_TIME",localDateTime.toInstant(ZoneOffset.ofHours(8)).toEpochMilli());
            }
        }
    }
    /**
     * Returns a stateful filter that passes an element only the first time its extracted key is
     * seen: keys a, a, b give pass, drop, pass. Each call makes a new seen-set, so one predicate
     * must be built per stream. ConcurrentHashMap rejects null keys, so a null field throws
     * NullPointerException.
     */
    static <T> Predicate<T> distinctByField(Function<? super T, ?> fieldExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(fieldExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Builds one map per machine id. It holds the host series by IP, disk space, and an overview
     * with memory, logical CPU count, name, IP and agent monitor status. Most series here get only
     * a start boundary row, and serverHandleInfo gets both.
     */
    public Object queryMachineLineInfo(Map<String,Object>requestBody){
        List<String> ids = new ArrayList<>();
        if(requestBody.get("data") instanceof String){
            ids.add((String) requestBody.get("data"));
        }else{
            ids = (List<String>) requestBody.get("data");
        }
        List<String> dates = (List<String>) requestBody.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null; Date endDate = null;
        try {
            startDate = sdf.parse(dates.get(0));
            endDate = sdf.parse(dates.get(1));
        } catch (Exception e) {
            logger.error("解析日期异常", e);
        }
        boolean small = false;
        String ip = null;
        List<Map> result = new ArrayList<>();
        for(String id : ids){
            // The id is a machine id here, resolved through MachineInfoManager, not a server id.
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(id);
            ip = machineInfo.getIp();
            Map ts = new HashMap<String,Object>();
            ts.put("date",endDate.getTime());
            ts.put("rangeHour",(endDate.getTime() - startDate.getTime())/1000f/60/60);

            try{
                List<CpuInfo> cpuInfo = new ArrayList<>();
                cpuInfo = serverOperation.queryCPUInfo(startDate,endDate,ip);
                if(!CollectionUtils.isEmpty(cpuInfo)){
                    CpuInfo cpuInfo1 = new CpuInfo();
                    // The start boundary reuses the raw "yyyy-MM-dd HH:mm:ss" request string.
                    cpuInfo1.setInfoTime(dates.get(0));
                    cpuInfo.add(0,cpuInfo1);
                    ts.put("cpuInfo",cpuInfo);
                }
            }catch(Throwable t){
                logger.error("获取Cpu使用信息异常",t);
            }
            try{
                List<Map<String,Object>> cpuDetailInfo = new ArrayList<>();
                // Per-IP CPU breakdown, kept with upper-case keys. queryCpuDetail instead reads
                // every machine and renames the keys.
                cpuDetailInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureCpuDetailDatas(startDate, endDate, ip));
                if(!CollectionUtils.isEmpty(cpuDetailInfo)){
                    parseDateTime(cpuDetailInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    cpuDetailInfo.add(0,map);
                    ts.put("cpuDetailInfo",cpuDetailInfo);
                }
            }catch(Throwable t){
                logger.error("获取CpuDetail使用信息异常",t);
            }
            try{
                List<Map<String,Object>> memInfo = new ArrayList<>();
                memInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureMemDatas(startDate,endDate,ip));
                if(!CollectionUtils.isEmpty(memInfo)){
                    parseDateTime(memInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    memInfo.add(0,map);
                    ts.put("memInfo",memInfo);
                }
            }catch(Throwable t){
                logger.error("获取Mem使用信息异常",t);
            }
            try{
                List<Map<String,Object>> ioInfo = new ArrayList<>();
                ioInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureIODatas(startDate,endDate,ip));
                if(ioInfo == null){
                    ioInfo = new ArrayList<>();
                }
                if(!CollectionUtils.isEmpty(ioInfo)){
                    parseDateTime(ioInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    ioInfo.add(0,map);
                    ts.put("ioInfo",ioInfo);
                }
            }catch(Throwable t){
                logger.error("获取IO使用信息异常",t);
            }
            try {
                // Unlike the other metrics, a failure here is rethrown as
                // HttpInternalServerErrorException, which aborts the whole request instead of
                // omitting one key. The rows are also stored without time conversion.
                List<Map<String,Object>> fileInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureFileDatas(startDate,endDate,ip));
                ts.put("fileInfo",fileInfo);
            } catch ( Throwable t){
                throw new HttpInternalServerErrorException("获取File handler使用信息异常",t);
            }
            if(!small) {
                try {
                    List<Map<String, Object>> portInfoResult = new ArrayList<>();
                    portInfoResult = RsUtils.listMapKeyToUpperCase(serverHelper.capturePortDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(portInfoResult)) {
                        parseDateTime(portInfoResult);
                        Map<String, Object> portInfo = new HashMap<>();
                        portInfo.put("INFO_TIME", startDate.getTime());
                        portInfo.put("IP", ip);
                        portInfoResult.add(0, portInfo);
                        ts.put("portInfo", portInfoResult);
                    }
                } catch (Throwable t) {
                    logger.error("获取port使用信息异常", t);
                }
            }
            if(!small) {
                try {
                    List<Map<String, Object>> userInfo = new ArrayList<>();
                    userInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureUserDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(userInfo)) {
                        parseDateTime(userInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        userInfo.add(0, map);
                        ts.put("userInfo", userInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取user使用信息异常", t);
                }
            }
            if(!small) {
                try {
                    List<Map<String, Object>> threadInfo = new ArrayList<>();
                    threadInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureThreadDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(threadInfo)) {
                        parseDateTime(threadInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        threadInfo.add(0, map);
                        ts.put("threadInfo", threadInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取Thread使用信息异常", t);
                }
            }
            if(!small) {
                try {
                    List<Map<String, Object>> netInfo = new ArrayList<>();
                    netInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureNetDatas(startDate, endDate, ip));
                    if (!CollectionUtils.isEmpty(netInfo)) {
                        parseDateTime(netInfo);
                        Map<String, Object> map = new HashMap<>();
                        map.put("INFO_TIME", startDate.getTime());
                        map.put("IP", ip);
                        netInfo.add(0, map);
                        ts.put("netInfo", netInfo);
                    }
                } catch (Throwable t) {
                    logger.error("获取net使用信息异常", t);
                }
            }
            try{
                List<Map<String,Object>> loadAvgInfo = new ArrayList<>();
                loadAvgInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureLoadAvgDatas(startDate,endDate,ip));
                if(!CollectionUtils.isEmpty(loadAvgInfo)){
                    parseDateTime(loadAvgInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    loadAvgInfo.add(0,map);
                    ts.put("loadAvgInfo",loadAvgInfo);
                }
            }catch(Throwable t){
                logger.error("获取loadAvg使用信息异常",t);
            }

            //服务器句柄数
            try{
                List<Map<String,Object>> serverHandleInfo = RsUtils.listMapKeyToUpperCase(serverHelper.captureServerHandleDatas(startDate, endDate, ip));
                if(!CollectionUtils.isEmpty(serverHandleInfo)){
                    parseDateTime(serverHandleInfo);
                    Map<String,Object> map = new HashMap<>();
                    map.put("INFO_TIME",startDate.getTime());
                    map.put("IP",ip);
                    // Unlike the other series in this method, server handle counts also get an end
                    // boundary row.
                    serverHandleInfo.add(0,map);
                    Map<String,Object> map2 = new HashMap<>();
                    map2.put("INFO_TIME",endDate.getTime());
                    map2.put("IP",ip);
                    serverHandleInfo.add(serverHandleInfo.size(),map2);
                    ts.put("serverHandleInfo",serverHandleInfo);
                }
            }catch(Throwable t){
                logger.error("获取服务器句柄数信息异常",t);
            }

            try {
                // Disk space for the machine comes from ServerMachineDetUtil. A failure only
                // prints the stack trace and leaves diskSpace out.
                List<MachineDfInfo> dfh = ServerMachineDetUtil.getDfh(machineInfo);
                ts.put("diskSpace",dfh);
            }catch (Throwable t){
                t.printStackTrace();
            }

            try {
                Map<String,Object>machineOverview=new HashMap<>();
                // systemMem and systemCpu come from SystemInfoService for this machine id.
                machineOverview.put("systemMem",SystemInfoService.getInstance().getMem(id));
                machineOverview.put("machineName",machineInfo.getMachineName());
                machineOverview.put("ip",machineInfo.getIp());
                // Any exception in this block, including a lookup that returns null, drops the
                // whole machineOverview key.
                machineOverview.put("monitorstatus",
                        MonitorAgentManager.getInstance().getAgentByIp(machineInfo.getIp()).get("monitorstatus"));
                machineOverview.put("systemCpu",SystemInfoService.getInstance().getCpuLogicalCount(id));
                ts.put("machineOverview",machineOverview);
            }catch (Exception e){
                e.printStackTrace();
            }

            result.add(ts);
        }
        return result;
    }

    /**
     * Lists MySQL servers (request flag mysql set to 1). For each server whose id equals the given
     * id, it adds a map with serverinfo, that server's MySQL data for the raw start and end
     * strings, and date.
     */
    private void getMysqlService(List<String> dates, Date endDate, List<Map> result, String id) {
        MysqlService mysqlService = new MysqlService();
        Map<String,Object> req = new HashMap<>();
        req.put("mysql","1");
        List<ServerInfo> mysqlServerList = mysqlService.getMysqlServerList(req);
        for(ServerInfo serverInfo:mysqlServerList){
            Map rs = new HashMap<String,Object>();
            if (serverInfo.getId().equals(id)){
                Map map = new HashMap<String,Object>();
                map.put("mysqlName",serverInfo.getServerName());
                map.put("startTime",dates.get(0));
                map.put("endTime",dates.get(1));
                // The MySQL query receives the request's raw date strings, not the parsed Dates.
                // endDate is used only for the date field.
                Map mysqlData = (Map) mysqlService.getMysqlData(map);
                rs.put("serverinfo",serverInfo);
                rs.put("mysql",mysqlData);
                rs.put("date",endDate.getTime());
                result.add(rs);
            }
        }
    }

    /**
     * Same lookup for Redis servers (flag redis set to 1). Matching entries carry the Redis data
     * under redis, requested by server name under the redisname key.
     */
    private void getRedisService(List<String> dates, Date endDate, List<Map> result,String id) {
        RedisService redisService = new RedisService();
        Map<String,Object> req = new HashMap<>();
        req.put("redis","1");
        List<ServerInfo> redisServerList = redisService.getRedisServerList(req);
        for (ServerInfo serverInfo : redisServerList) {
            Map rs = new HashMap<String,Object>();
            if (serverInfo.getId().equals(id)){
                Map map = new HashMap<String,Object>();
                map.put("redisname",serverInfo.getServerName());
                map.put("startTime",dates.get(0));
                map.put("endTime",dates.get(1));
                Map redisData = (Map) redisService.getRedisdata(map);
                rs.put("serverinfo",serverInfo);
                rs.put("redis",redisData);
                rs.put("date",endDate.getTime());
                result.add(rs);
            }
        }
    }

    /**
     * @Description: 服务体系展示
     * @return: Object
     */
    public Object queryServerOverview(Map<String, Object> requestBody) {

        // A missing or empty id returns an empty map. Otherwise the first ServerInfo for the id
        // feeds every field, taken from the history lookup in container deployments.
        String serverId = (String) requestBody.get("id");
        Map<String, Object> rs = new HashMap<>();
        if (StringUtils.isEmpty(serverId)) {
            return rs;
        }
        ServerInfo serverInfo = null;
        if(ContainerUtil.isNewContainerDeploy()){
            serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerByServerid(serverId).get(0);
        }else{
            serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        }
        MachineInfoManager.getInstance();
        rs.put("serverName", serverInfo.getServerName());
        WaringMessageDTO serverState=new WaringMessageDTO();
        // Any failure while resolving the state falls back to the label 失联.
        try {
// 服务状态
            if(ContainerUtil.isNewContainerDeploy()){
                // Container deployments read the historical status. Both paths turn the status
                // into a WaringMessageDTO and then into a Chinese label through putServerState.
                serverState = ServerInfoManager.getInstance(ActionType.OTHER).getServerState(ServerAction.getInstance().getHistStatus(requestBody));
            }else{
                serverState = ServerInfoManager.getInstance(ActionType.OTHER).getServerState(ServerAction.getInstance().getStatus(requestBody));
            }
            serverState.setStatusChinese(putServerState(serverState.getStatus()));
        }catch (Exception e){
            logger.error("获取服务状态异常", e);
            serverState.setStatusChinese("失联");
        }
        // serverWaring holds the whole DTO, and serverState holds only its label.
        rs.put("serverWaring", serverState);
        rs.put("serverState", serverState.getStatusChinese());
        // Host IP and server port joined by a colon.
        rs.put("ip_port", serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());

        // Names missing from the mapping fall back to a new ServerRelation, whose fields then
        // supply server_desc and server_module.
        ServerRelation serverRelation = putServerRelation(serverInfo);
        rs.put("server_desc", serverRelation.getChineseName());
        rs.put("server_module", serverRelation.getModuleName());

        // xmx
        String xmx = putXmx(serverId);
        rs.put("xmx", xmx);

        // Empty when the remote disk query gives no usable answer, and null when the local
        // computation fails.
        String diskUsage = putDiskUsage(serverInfo);
        rs.put("diskUsage",diskUsage);
        String systemMem = "";
        if(ContainerUtil.isNewContainerDeploy()){
            // In containers the memory limit is read with kubectl from the pod named after the
            // machine, in the namespace given by BaseTools. The jsonpath covers every container in
            // the pod, and the raw shell output is stored.
            systemMem = UtilShell.getInstance().doLinuxShellByJava("kubectl get pod " + serverInfo.getMachineInfo().getMachineName() +
                    " -o=jsonpath='{.spec.containers[*].resources.limits.memory}'" +
                    " -n " + BaseTools.getNamespace(),
                    0L,null,null);
            rs.put("systemMem",systemMem);
        }else {
            // Otherwise the host memory figure gets a G suffix, so 16 becomes 16G.
            String gb = SystemInfoService.getInstance().getMem(serverInfo.getMachineInfo().getId())+"G";
            rs.put("systemMem",gb);
        }
        String systemCpu ="";
        if(ContainerUtil.isNewContainerDeploy()){
            // Only the CPU kubectl call is guarded, and a failure stores an empty systemCpu.
            try{
                String cpuNumber = UtilShell.getInstance().doLinuxShellByJava("kubectl get pod " + serverInfo.getMachineInfo().getMachineName() +
                                " -o=jsonpath='{.spec.containers[*].resources.limits.cpu}'" +
                                " -n " + BaseTools.getNamespace(), 0L, null,
                        null);
                rs.put("systemCpu",cpuNumber);
            }catch (Exception e){
                rs.put("systemCpu","");
            }
        }else{
            systemCpu =SystemInfoService.getInstance().getCpuLogicalCount(serverInfo.getMachineInfo().getId());
            rs.put("systemCpu",systemCpu);
        }
        return rs;
    }

    /**
     * @Description: 磁盘使用情况
     * @return: String
     */
    public String putDiskUsage(ServerInfo serverInfo) {
        // The master monitor machine computes usage locally. Other machines are asked over HTTP
        // through the robot service, and only a status of 1 yields its data string; any other
        // answer gives an empty string.
        if(MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())){
            return getDiskCapacity(serverInfo.getServerDir());
        }
        String diskUsage = "";
        Map<String,Object>rq = new HashMap<>();
        rq.put("path",serverInfo.getServerDir());
        // Posts the server directory as path to the DiskCapacity action on the server's host.
        String respon = HttpClient.doPostSecurity("DiskCapacity", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), rq);
        if (StringUtils.isNotEmpty(respon)) {
            JSONObject result = JSON.parseObject(respon);
            // fastjson returns small JSON integers as Integer, so the cast holds for a numeric
            // status.
            Integer status = (Integer) result.get("status");
            if (status != null && status == 1) {
                diskUsage = result.getString("data");
            }
        }
        return diskUsage;
    }
    /**
     * @Description: 服务体系映射
     * @return: ServerRelation
     */
    public ServerRelation putServerRelation(ServerInfo serverInfo) {
        // 服务名称映射
        ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverInfo.getServerName());
        // Names without a mapping get an empty ServerRelation, so callers never receive null.
        if (serverRelation == null) {
            serverRelation = new ServerRelation();
        }
        return serverRelation;
    }

    /**
     * @Description: xmx
     * @return: String
     */
    public String putXmx(String serverId) {
        String xmx = "";
        try {
            List<Map<String, String>> serverConfig = ConfigManageService.getInstance().getValueByServer(serverId);
            // Takes the value of the first config entry named xmx. No match, or any exception,
            // leaves an empty string.
            for (Map<String, String> config : serverConfig) {
                if ("xmx".equals(config.get("configName"))) {
                    xmx = config.get("value");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmx;
    }

    /**
     * @Description: 服务状态
     * @return: String
     */
    public String putServerState(Integer integer) {
        // Maps a status code to a label. Running start gives 正常, lost gives 失联, warn or danger
        // gives 告警, and both down and stop give 宕机. Any other code gives an empty string, and a
        // null code throws NullPointerException, which queryServerOverview turns into 失联.
        String state = "";
        if (integer.equals(ServerState.RUNNING_START.getStatus())) {
            state = "正常";
        } else if (integer.equals(ServerState.STATUS_LOST.getStatus())) {
            state = "失联";
        } else if (integer.equals(ServerState.WARNING_WARN.getStatus()) || integer.equals(ServerState.WARNING_DANGER.getStatus())) {
            state = "告警";
        } else if (integer.equals(ServerState.WARNING_DOWN.getStatus())) {
            state = "宕机";
        }else if (integer.equals(ServerState.RUNNING_STOP.getStatus())) {
            state = "宕机";
        }
        return state;
    }

    public String getDiskCapacity(String path){
        try {
            // Picks the first filesystem root whose lower-cased path appears in the lower-cased
            // directory, so on Unix the single root / matches any absolute path. If none matches,
            // file stays null, the dereference throws, and the catch returns null.
            File[] roots = File.listRoots();
            File file = null;
            for (File root : roots) {
                logger.info(root.getAbsolutePath());
                if(path.toLowerCase().contains(root.getAbsolutePath().toLowerCase())){
                    file = root;
                    break;
                }
            }
            Long totalSpace = file.getTotalSpace();
            Long freeSpace = file.getFreeSpace();
            // Sizes are taken in bytes, so the ratio is not skewed by rounding to whole GB.
            Double total = totalSpace.doubleValue();
            Double free = freeSpace.doubleValue();
            // Used share as a two-decimal percentage: total 200 and free 50 give (150/200)*100,
            // printed as 75.00%. String.format uses the default locale, so the decimal separator
            // follows it.
            String result = String.format("%.2f", ((total - free) / total) * 100) + "%";
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

     private void createShell(){
        // Writes a one-line script running df -B 1m to cmd/diskSpace.sh under the web-app root,
        // replacing any existing file.
        String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator,"cmd", File.separator, "diskSpace.sh");
        File shell = new File(filePath);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(shell));
            bw.write("df -B 1m");
            bw.flush();
            bw.close();
        } catch (IOException e) {
        } finally {
            // IOExceptions are ignored. This block closes the writer whenever it was opened, which
            // covers a write that failed before the close in the try.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
