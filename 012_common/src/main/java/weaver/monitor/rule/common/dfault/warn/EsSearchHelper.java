/*
 * Finds log messages in Elasticsearch for a time window. getTargetIndexList turns log names into
 * index prefixes. getDubboIndex and getRedisIndex expand each prefix into the daily or hourly
 * index names that cover the window. search then runs one bool query over all of those indexes.
 * Each call borrows a pooled client and hands it back in a finally block.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;

public class EsSearchHelper {

    private static final Logger logger = Logger.getLogger(EsSearchHelper.class);

    /**
     * 真正查询ES的方法封装
     */
    public static List<String> search(Date startTime, Date endTime, List<String> logNames, String serverName, String ip, String logLevel, String keyword) {

        // If either bound is missing, the window becomes the last hour ending now. A future end is
        // clamped to now, so no index names later than the present are generated.
        if (ObjectUtils.isEmpty(startTime) || ObjectUtils.isEmpty(endTime)) {
            endTime = new Date();
            startTime = new Date(endTime.getTime() - 1 * 60 * 60 * 1000);
        }
        if (endTime.getTime() > System.currentTimeMillis()) {
            endTime = new Date();
        }



        List<String> targetIndexList = getTargetIndexList(logNames, startTime, endTime);
        logger.debug("logKey-searchLog--targetIndexList->{}", targetIndexList);
        List<String> rs = new ArrayList<>();
        if (CollectionUtils.isEmpty(targetIndexList)) {
            throw new BaseException("500", "未查询到es索引，请检查ELK-Elasticsearch状态");
        }
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        if (StringUtils.isNotBlank(serverName)) {
            boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("app_name", serverName));
        }
        if (StringUtils.isNotBlank(ip)) {
            boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("ip", ip));
        }
        // The level is a non-scoring phrase filter on message, so any line that contains the level
        // word matches.
        if (StringUtils.isNotBlank(logLevel)) {
            boolQueryBuilder.filter(QueryBuilders.matchPhraseQuery("message", logLevel));
        }
        if (StringUtils.isNotBlank(keyword)) {
            // Several keywords are joined with @KW@, and each piece must appear as a phrase. For
            // example, "timeout@KW@order" needs both "timeout" and "order" in message.
            List<String> keywordList = Arrays.asList(keyword.split("@KW@"));
            for (String keywordStr : keywordList) {
                boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("message", keywordStr));
            }
        }
        // Both bounds are inclusive and sent as epoch milliseconds, so no date-string format is
        // involved.
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp")
                .gte(startTime.getTime())
                .lte(endTime.getTime())
                .format("epoch_millis");
        boolQueryBuilder.filter(rangeQueryBuilder);

        // No size or sort is set, so the response holds only Elasticsearch's default first page of
        // hits.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder).trackTotalHits(true);
        List<Map<String, Object>> mapList = new ArrayList<>();
        String[] targetIndexArr = new String[targetIndexList.size()];
        targetIndexList.toArray(targetIndexArr);

        // fromOptions(true, true, true, false) ignores unavailable indexes and accepts a request
        // where no index matches. This lets through the end-of-window names that the index helpers
        // add without an existence check.
        SearchRequest searchRequest = new SearchRequest()
                .indices(targetIndexArr)
                .source(sourceBuilder)
                .indicesOptions(IndicesOptions.fromOptions(true,true,true,false));
        RestHighLevelClient esClient = null;
        logger.debug("logKey-searchLog--->{}", searchRequest.buildDescription());
        try {
            // Any failure is logged and rethrown as a 500 BaseException. The finally block hands
            // the client back in both cases, passing null if getClient threw.
            esClient = ElasticSearchPoolUtil.getClient();
            SearchResponse response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = response.getHits().getHits();
            mapList.addAll(Arrays.stream(hits).map(SearchHit::getSourceAsMap).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("es查询失败", e);
            throw new BaseException("500", "es查询失败");
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        // Keeps only each hit's message field as a string, in hit order.
        mapList.forEach(responseMap -> rs.add(responseMap.get("message").toString()));
        return rs;

    }

    /**
     * Lists daily index names made of the prefix plus yyyy.MM.dd. Both times are moved back eight
     * hours and formatted in the JVM's default time zone. day is the window length in days,
     * rounded up, minus one when both shifted times share a date. Each earlier day is checked
     * oldest first and kept if it exists, and the end date's index is added without a check.
     */
    protected static List<String> getDubboIndex(String indexPre,Date startTime,Date endTime) {
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            long eightHoure = 8 * 60 * 60 * 1000;
            long dayTime = 24 * 60 * 60 * 1000;
            Date startTime2 = new Date(startTime.getTime() - eightHoure);
            Date endTime2 = new Date(endTime.getTime() - eightHoure);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            long day = ((endTime2.getTime() - startTime2.getTime()) % dayTime) > 0 ? ((endTime2.getTime() - startTime2.getTime()) / dayTime + 1) : (endTime2.getTime() - startTime2.getTime()) / dayTime;
            // Example: shifted times 10:00 to 11:00 on one date give day 1, which is cut here to
            // 0, so only the end date is returned. Shifted times 23:00 to 02:00 keep day 1, so the
            // previous date is also checked.
            if (sdf.format(startTime2).equals(sdf.format(endTime2))) {
                if (day > 0) {
                    day = day - 1;
                }
            }
            for (long i = day; i >= 1; i--) {
                String index = indexPre + sdf.format(new Date(endTime2.getTime() - i * dayTime));
                //判断索引是否存在
                GetIndexRequest request = new GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request, RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }
            targetIndedxList.add(indexPre + sdf.format(endTime2));
        } catch (Exception e) {
            logger.error("es查询失败", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
            return targetIndedxList;
        }
    }

    /**
     * Each name becomes a filebeat-<name>- prefix, with catalina renamed to tomcat. sys-err,
     * sys-log, sys-http, sys-dubbo and tomcat use daily indexes; sys-redis and sys-sql use hourly
     * ones; any other name adds nothing. A null or empty list searches all seven prefixes, and a
     * repeated name adds its indexes again.
     */
    private static List<String> getTargetIndexList(List<String> names, Date startTime, Date endTime) {
        List<String> targetIndexList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(names)) {
            for (String name : names) {
                StringBuilder stringBuilderLogName = new StringBuilder();
                if (name.equals("catalina")) { name = "tomcat"; }
                String logName = stringBuilderLogName.append("filebeat-").append(name).append("-").toString();

                if (logName.equals("filebeat-sys-err-") ||
                        logName.equals("filebeat-sys-log-") ||
                        logName.equals("filebeat-sys-http-") ||
                        logName.equals("filebeat-sys-dubbo-") ||
                        logName.equals("filebeat-tomcat-") ){
                    targetIndexList.addAll(getDubboIndex(logName, startTime, endTime));
                }else if (logName.equals("filebeat-sys-redis-") ||
                        logName.equals("filebeat-sys-sql-")){
                    targetIndexList.addAll(getRedisIndex(logName, startTime, endTime));
                }
            }
        } else {
            targetIndexList = getDubboIndex("filebeat-sys-http-",startTime, endTime);
            targetIndexList.addAll(getDubboIndex("filebeat-sys-dubbo-", startTime,  endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-tomcat-",startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-sys-log-",startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-sys-err-",startTime, endTime));
            targetIndexList.addAll(getRedisIndex("filebeat-sys-redis-",startTime, endTime));
            targetIndexList.addAll(getRedisIndex("filebeat-sys-sql-",startTime, endTime));
        }
        return targetIndexList;
    }

    /**
     * Lists hourly index names made of the prefix plus yyyy.MM.dd-HH, after the same eight-hour
     * shift as getDubboIndex. On one date, hour is endHour minus startHour. Otherwise it is the
     * start date's remaining hours plus the end date's elapsed hours, plus 24 for each whole day
     * beyond the first.
     */
    protected static List<String> getRedisIndex(String indexPre,Date startTime,Date endTime) {
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            long eightHoure = 8 * 60 * 60 * 1000;
            long dayTime = 24 * 60 * 60 * 1000;
            long hourTime = 60 * 60 * 1000;
            Date startTime2 = new Date(startTime.getTime() - eightHoure);
            Date endTime2 = new Date(endTime.getTime() - eightHoure);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            SimpleDateFormat sdfHour = new SimpleDateFormat("yyyy.MM.dd-HH");
            long hour = 0;
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startTime2);
            int startHour = startCal.get(Calendar.HOUR_OF_DAY);
            Calendar endtCal = Calendar.getInstance();
            endtCal.setTime(endTime2);
            int endHour = endtCal.get(Calendar.HOUR_OF_DAY);
            if (sdf.format(startTime2).equals(sdf.format(endTime2))) {
                hour = endHour - startHour;
            } else {
                hour = 24 - startHour + endHour;
                long day = (endTime2.getTime() - startTime2.getTime()) / dayTime;
                if (day > 1) {
                    hour = hour + 24 * (day - 1);
                }
            }
            // Each earlier hour is checked oldest first and kept if it exists. Example: shifted
            // times 10:30 to 12:15 give hour 2, so the 10 and 11 indexes are checked; the 12 index
            // is added below.
            for (long i = hour; i >= 1; i--) {
                String index = indexPre + sdfHour.format(new Date(endTime2.getTime() - i * hourTime));
                //判断索引是否存在
                GetIndexRequest request = new GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request, RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }
            // The end hour's index is added, unchecked, only when the end is past the top of the
            // hour. An end of exactly 12:00:00 leaves out the 12 index.
            int minute = endtCal.get(Calendar.MINUTE);
            int second = endtCal.get(Calendar.SECOND);
            if (minute > 0 || second > 0) {
                targetIndedxList.add(indexPre + sdfHour.format(endTime2));
            }
        } catch (Exception e) {
            logger.error("es查询失败", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
            return targetIndedxList;
        }
    }
}
