package weaver.monitor.rule.common.connect;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import weaver.monitor.log.Logger;

/**
 * The monitor's HTTP calls to the application's services (their own endpoints, e.g.
 * serverUrl + /remote/emonitor/druid/datasource), over one pooled client.
 */
public class AppHttpClient {
    private static final Logger logger = Logger.getLogger(AppHttpClient.class);

    private final CloseableHttpClient client = HttpClients.custom().setMaxConnTotal(50).setMaxConnPerRoute(10).build();

    private static class AppHttpClientHolder {
        private static final AppHttpClient INSTANCE = new AppHttpClient();
    }

    public static AppHttpClient getInstance() {
        return AppHttpClientHolder.INSTANCE;
    }

    /**
     * GETs url with the timeouts of config; the body read in charset, null when the service does
     * not answer or answers an error status.
     */
    public String httpGet(String url, String charset, RequestConfig config) {
        HttpGet get = new HttpGet(url);
        get.setConfig(config);
        try (CloseableHttpResponse response = client.execute(get)) {
            int code = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), charset);
            if (code >= 300) {
                logger.debug("GET {} 返回 {}: {}", url, code, body);
                return null;
            }
            return body;
        } catch (Exception e) {
            logger.debug("GET 请求异常, url: " + url + ", " + e.getMessage());
            return null;
        }
    }
}
