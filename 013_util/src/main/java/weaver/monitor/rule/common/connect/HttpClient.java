package weaver.monitor.rule.common.connect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

/**
 * HTTP calls of the monitor. The "Security" calls go to a robot's POST robot: a JSON body whose
 * values (pluginId, action and every parameter) are AES/ECB/PKCS5Padding encrypted with the MD5 of
 * the robot salt (setting weaver.monitor.robot.salt) and Base64 encoded, as the robot decrypts
 * them. The robot answers with its plugin's result map as JSON: status (1 ok), msg and data.
 */
public class HttpClient {
    private static final Logger logger = Logger.getLogger(HttpClient.class);

    public static final String SALT_KEY = "weaver.monitor.robot.salt";
    public static final String DEFAULT_PLUGIN = "e-monitor-robot-e10";
    public static final String SERVER_PLUGIN = "e-monitor-robot-server";
    private static final int DEFAULT_READ_TIMEOUT = 60000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    private static final long SEND_TIMEOUT = 30 * 60 * 1000L;

    /**
     * A GET's status code and body.
     */
    public static class HttpResult {
        public int code;
        public String entity;
    }

    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, ?> params) {
        return doPostSecurity(action, pluginId, ip, params, DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * Posts the action of the plugin to the robot on ip, with the robot's port from its agent
     * record. Returns the robot's answer, or null when the robot cannot be reached.
     */
    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, ?> params, int readTimeout, int connectTimeout) {
        Map<String, Object> data = new HashMap<>();
        if (params != null) {
            data.putAll(params);
        }
        data.put("action", action);
        data.put("pluginId", pluginId);
        String url = getRobotUrl(ip);
        if (url == null) {
            logger.error("代理节点未注册, ip: {}, action: {}", ip, action);
            return null;
        }
        return doPostSecurity(url, data, readTimeout, connectTimeout);
    }

    /**
     * requestParam carries action and pluginId itself; ip only names the robot in the log.
     */
    public static String doPostSecurity(String url, Map<String, ?> requestParam, String ip) {
        String resp = doPostSecurity(url, requestParam, DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
        if (resp == null) {
            logger.error("代理请求失败, ip: {}, url: {}", ip, url);
        }
        return resp;
    }

    public static String doPostSecurityByIp(String action, String ip, Map<String, ?> params, int readTimeout, int connectTimeout) {
        return doPostSecurity(action, DEFAULT_PLUGIN, ip, params, readTimeout, connectTimeout);
    }

    public static String doPostSecurityByIp(String action, String pluginId, String ip, Map<String, ?> params, int readTimeout, int connectTimeout) {
        return doPostSecurity(action, pluginId, ip, params, readTimeout, connectTimeout);
    }

    private static String doPostSecurity(String url, Map<String, ?> data, int readTimeout, int connectTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = postSecurity(url, data, readTimeout, connectTimeout);
            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String resp = body == null ? null : IOUtils.toString(body, StandardCharsets.UTF_8);
            if (code >= 400) {
                logger.error("代理请求失败, url: {}, code: {}, body: {}", url, code, resp);
                return null;
            }
            return resp;
        } catch (Exception e) {
            logger.error("代理请求异常, url: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts data to url (a robot's POST robot) and saves the answer's body to filepath. notify
     * (targetPage, ip, msg) only goes to the log. False when the answer is not 200 or not saved.
     */
    public static boolean postDownLoadSecurity(String url, Map<String, ?> data, String filepath, int readTimeout, int connectTimeout, Map<String, String> notify) {
        HttpURLConnection connection = null;
        try {
            connection = postSecurity(url, data, readTimeout, connectTimeout);
            if (connection.getResponseCode() != 200) {
                logger.error("下载失败, url: {}, code: {}, {}", url, connection.getResponseCode(), notify);
                return false;
            }
            FileUtils.copyInputStreamToFile(connection.getInputStream(), new File(filepath));
            logger.info("下载完成: {}, {}", filepath, notify);
            return true;
        } catch (Exception e) {
            logger.error("下载异常, url: " + url + ", file: " + filepath, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the file remotePath of the robot on ip to localPath byte for byte: the server plugin's
     * NETTY_SEND has the robot send it over its netty link into a directory beside localPath.
     */
    public static boolean postDownLoadSecurity(String ip, String remotePath, String localPath, int readTimeout, int connectTimeout) {
        File dir = new File(localPath + ".part");
        Map<String, Object> params = new HashMap<>();
        params.put("sourcePath", remotePath);
        params.put("destPath", dir.getAbsolutePath());
        params.put("overTime", String.valueOf(readTimeout));
        String resp = doPostSecurity("NETTY_SEND", SERVER_PLUGIN, ip, params, readTimeout + connectTimeout, connectTimeout);
        try {
            if (!parseRs(resp)) {
                logger.error("下载失败, ip: {}, file: {}, resp: {}", ip, remotePath, resp);
                return false;
            }
            Files.move(new File(dir, new File(remotePath).getName()).toPath(), new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            logger.error("写入下载文件失败: " + localPath, e);
            return false;
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Sends each local file into targetDir on the robot on ip, over the robot's netty link, so
     * binary files (zips, jars) arrive as they are; with isDir every file directly inside each named
     * directory is sent. Returns a status 1 answer, or a status 0 one for the first file that did
     * not arrive.
     */
    public static String postUpdateSecurity(String ip, boolean isDir, String targetDir, List<String> files) {
        String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(MachineInfoManager.getInstance().getMachineIdByIp(ip));
        for (String path : files) {
            File source = new File(path);
            File[] sources = isDir ? source.listFiles(File::isFile) : new File[]{source};
            if (sources == null) {
                continue;
            }
            for (File file : sources) {
                if (clientId == null || !SendMsgProcessor.getInstance().sendFileToClient(clientId, file.getAbsolutePath(), targetDir, SEND_TIMEOUT)) {
                    logger.error("发送文件失败, ip: {}, file: {}, targetDir: {}", ip, file.getAbsolutePath(), targetDir);
                    return failResult("send file failed: " + file.getAbsolutePath() + " -> " + ip);
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("status", 1);
        return result.toJSONString();
    }

    /**
     * True when the robot's answer has status 1.
     */
    public static boolean parseRs(String resp) {
        try {
            JSONObject result = resp == null ? null : JSON.parseObject(resp);
            return result != null && result.getIntValue("status") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static String doGet(String url, String charset) {
        Map<String, Object> rs = doGetAndCode(url, new HashMap<>(), charset);
        return (String) rs.get("content");
    }

    /**
     * GET url with the params as query string. The result holds code (the HTTP status, null when
     * no response came) and content (the body, also of an error status).
     */
    public static Map<String, Object> doGetAndCode(String url, Map<String, ?> params, String charset) {
        return doGet(url, params, charset, DEFAULT_READ_TIMEOUT, null);
    }

    /**
     * Like doGetAndCode with one timeout for connecting and reading; failCode (a number) is the
     * code when no response came.
     */
    public static Map<String, Object> doGetAndTimeOut(String url, String charset, String failCode, int timeout) {
        return doGet(url, new HashMap<>(), charset, timeout, Integer.valueOf(failCode));
    }

    public static HttpResult doGetForLicense(String url) {
        Map<String, Object> rs = doGetAndCode(url, new HashMap<>(), "UTF-8");
        HttpResult result = new HttpResult();
        result.code = rs.get("code") == null ? 0 : (Integer) rs.get("code");
        result.entity = (String) rs.get("content");
        return result;
    }

    /**
     * POSTs the params form-encoded (none when null) and returns the body, null on failure.
     */
    public static String doPost(String url, Map<String, ?> params) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query(params, "UTF-8").getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return body == null ? null : IOUtils.toString(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("POST 请求异常, url: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Map<String, Object> doGet(String url, Map<String, ?> params, String charset, int timeout, Integer failCode) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", failCode);
        HttpURLConnection connection = null;
        try {
            String query = query(params, charset);
            connection = open(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, timeout, Math.min(timeout, DEFAULT_CONNECT_TIMEOUT));
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            result.put("code", code);
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            result.put("content", body == null ? null : IOUtils.toString(body, Charset.forName(charset)));
        } catch (Exception e) {
            logger.error("GET 请求异常, url: " + url + ", " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    private static HttpURLConnection postSecurity(String url, Map<String, ?> data, int readTimeout, int connectTimeout) throws Exception {
        String salt = MonitorConfig.getProperty(SALT_KEY);
        if (salt == null) {
            throw new IllegalStateException("未配置代理加密盐 " + SALT_KEY);
        }
        JSONObject body = new JSONObject();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                body.put(entry.getKey(), encrypt(value instanceof String ? (String) value : JSON.toJSONString(value), salt));
            }
        }
        HttpURLConnection connection = open(url, readTimeout, connectTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /**
     * AES/ECB/PKCS5Padding with the MD5 of the salt's UTF-8 bytes as key, Base64 encoded.
     */
    public static String encrypt(String text, String salt) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(salt.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * http://ip:port/robot with the port of the robot's agent record; null when there is none.
     */
    public static String getRobotUrl(String ip) {
        Object port = MonitorAgentManager.getInstance().getAgentByIp(ip).get("port");
        String host = ip.contains(":") && !ip.startsWith("[") ? "[" + ip + "]" : ip;
        return port == null ? null : "http://" + host + ":" + port + "/robot";
    }

    private static HttpURLConnection open(String url, int readTimeout, int connectTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        return connection;
    }

    private static String query(Map<String, ?> params, String charset) throws Exception {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
            }
        }
        return query.toString();
    }

    private static String failResult(String msg) {
        JSONObject result = new JSONObject();
        result.put("status", 0);
        result.put("msg", msg);
        return result.toJSONString();
    }
}
