package weaver.monitor.rule.common.elk.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.log.Logger;

/**
 * Response time percentiles of a service from the ELK's http logs (filebeat-sys-http-*): the
 * documents of the last lastTime with app_name the service are cut into interval buckets by
 * their @timestamp (epoch ms), the pNum percentile of the field is taken in each bucket, and the
 * buckets' percentiles are averaged.
 */
public class PnResponseTimeService {

    private static final Logger logger = Logger.getLogger(PnResponseTimeService.class);

    private static final int MAX_DOCS = 10000;

    private static final PnResponseTimeService INSTANCE = new PnResponseTimeService();

    private PnResponseTimeService() {
    }

    public static PnResponseTimeService getInstance() {
        return INSTANCE;
    }

    /**
     * lastTime and interval are spans such as "5m", "30s", "1h"; NaN when no document has the
     * field (or the ELK can't be reached).
     */
    public double searchLastTimeDataByServerName(String serverName, String lastTime, String interval, String indexPrefix,
                                                 String field, double pNum) {
        long end = System.currentTimeMillis();
        long start = end - toMillis(lastTime);
        long step = Math.max(toMillis(interval), 1);
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchPhraseQuery("app_name", serverName))
                .filter(QueryBuilders.rangeQuery("@timestamp").gte(start).lte(end).format("epoch_millis"));
        SearchRequest request = new SearchRequest(indexPrefix + "*")
                .source(new SearchSourceBuilder().query(query).size(MAX_DOCS).fetchSource(new String[]{field, "@timestamp"}, null))
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false));
        Map<Long, List<Double>> buckets = new TreeMap<>();
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            if (esClient == null) {
                return Double.NaN;
            }
            SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            for (SearchHit hit : response.getHits().getHits()) {
                Map<String, Object> source = hit.getSourceAsMap();
                Object value = source.get(field);
                Object time = source.get("@timestamp");
                if (value instanceof Number && time instanceof Number) {
                    buckets.computeIfAbsent((((Number) time).longValue() - start) / step, k -> new ArrayList<>()).add(((Number) value).doubleValue());
                }
            }
        } catch (Exception e) {
            logger.error("es查询响应时间失败：" + serverName, e);
            return Double.NaN;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        return buckets.values().stream().mapToDouble(values -> percentile(values, pNum)).average().orElse(Double.NaN);
    }

    /**
     * The nearest-rank percentile: the smallest value that at least p percent of the values do
     * not exceed.
     */
    private static double percentile(List<Double> values, double p) {
        values.sort(Double::compare);
        int rank = (int) Math.ceil(p / 100.0 * values.size());
        return values.get(Math.min(Math.max(rank, 1), values.size()) - 1);
    }

    private static long toMillis(String span) {
        String s = span.trim().toLowerCase();
        long n = Long.parseLong(s.replaceAll("[^0-9]", ""));
        return s.endsWith("ms") ? n : s.endsWith("s") ? n * 1000 : s.endsWith("h") ? n * 3_600_000 : s.endsWith("d") ? n * 86_400_000 : n * 60_000;
    }
}
