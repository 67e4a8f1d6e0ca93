package weaver.monitor.robot.core.connect;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * HTTP calls of the robot.
 */
public class HttpClient {

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * GET url with the params as query string. The result holds code (the HTTP status, null when
     * no response came), content (the body, also of an error status) and error (the exception or
     * the failing status line).
     */
    public static Map<String, Object> doGetAndCode(String url, Map<String, Object> params, String charset) {
        Map<String, Object> result = new HashMap<>();
        HttpURLConnection connection = null;
        try {
            StringBuilder fullUrl = new StringBuilder(url);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                fullUrl.append(fullUrl.indexOf("?") < 0 ? "?" : "&")
                        .append(URLEncoder.encode(entry.getKey(), charset)).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
            }
            connection = (HttpURLConnection) new URL(fullUrl.toString()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            result.put("code", code);
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            result.put("content", body == null ? null : IOUtils.toString(body, Charset.forName(charset)));
            if (code >= 400) {
                result.put("error", code + " " + connection.getResponseMessage());
            }
        } catch (Exception e) {
            result.put("error", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
