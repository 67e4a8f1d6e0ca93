package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * Configs of the Nacos config center through its open API (/nacos/v1/cs/configs). The address is
 * the setting nacos.addr (host:port), else the machine of the nacos service on port nacos.port
 * (20000); nacos.username and nacos.password are sent when set.
 */
public class NacosUtil {
    private static final Logger logger = Logger.getLogger(NacosUtil.class);
    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";
    private static final Pattern ENV_VALUE = Pattern.compile("^\\$\\{([^}:]+)(:[^}]*)?}$");

    /** parsed configs by data id, dropped by invalidate */
    private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

    /**
     * http://host:port of the config center, "" when it cannot be located.
     */
    public static String getNacosAddr() {
        String addr = MonitorConfig.getProperty("nacos.addr");
        if (StringUtils.isBlank(addr)) {
            List<ServerInfo> nacos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
            if (nacos.isEmpty()) {
                return "";
            }
            addr = nacos.get(0).getMachineInfo().getIp() + ":" + MonitorConfig.getProperty("nacos.port", "20000");
        }
        return addr.startsWith("http") ? addr : "http://" + addr;
    }

    public static boolean isAuthEnabled() {
        return StringUtils.isNotBlank(MonitorConfig.getProperty("nacos.username"));
    }

    public static Map<String, String> getAuthParams() {
        Map<String, String> params = new HashMap<>();
        params.put("username", MonitorConfig.getProperty("nacos.username"));
        params.put("password", MonitorConfig.getProperty("nacos.password"));
        return params;
    }

    /**
     * The config's content, null when it does not exist or the center does not answer.
     */
    public static String getConfig(String group, String dataId) {
        return getConfig(getNacosAddr(), group, dataId);
    }

    private static String getConfig(String addr, String group, String dataId) {
        Map<String, Object> rs = HttpClient.doGetAndCode(addr + "/nacos/v1/cs/configs", params(group, dataId), "UTF-8");
        return Integer.valueOf(200).equals(rs.get("code")) ? (String) rs.get("content") : null;
    }

    /**
     * Publishes the content as the config (type properties); true when the center accepts it.
     */
    public static boolean publish(String group, String dataId, String content) {
        Map<String, Object> params = params(group, dataId);
        params.put("content", content);
        params.put("type", "properties");
        String resp = HttpClient.doPost(getNacosAddr() + "/nacos/v1/cs/configs", params);
        invalidate(dataId, false);
        return "true".equals(StringUtils.trim(resp));
    }

    public static boolean pushConfig(String group, String dataId, String filePath) {
        try {
            return publish(group, dataId, FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("推送配置失败, dataId: " + dataId + ", file: " + filePath, e);
            return false;
        }
    }

    public static boolean push(String dataId, String filePath) {
        return pushConfig(DEFAULT_GROUP, dataId, filePath);
    }

    public static boolean pushNew(String dataId, String filePath) {
        return pushConfig(DEFAULT_GROUP, dataId, filePath);
    }

    /**
     * Writes the local file to remotePath on the machine, for a service reading its config from
     * its own directory.
     */
    public static boolean pushLocalConfig(String machineId, String filePath, String remotePath) {
        try {
            return RemoteFileUtil.writeToFile(remotePath, FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8), machineId);
        } catch (Exception e) {
            logger.error("推送本地配置失败, file: " + filePath, e);
            return false;
        }
    }

    /**
     * Saves the config as dir/dataId and returns that path; no file when the config is absent.
     */
    public static String getProp(String group, String dataId, String dir) {
        File file = new File(dir, dataId);
        save(group, dataId, file);
        return file.getAbsolutePath();
    }

    /**
     * Like getProp, into the monitor's tmp/nacos directory.
     */
    public static String getProp(String group, String dataId) {
        return getProp(group, dataId, new File(RuntimeUtil.getTmpPath(), "nacos").getAbsolutePath());
    }

    /**
     * Saves the config of DEFAULT_GROUP as dir/dataId; throws when it cannot be fetched.
     */
    public static boolean getPropFile(String dataId, String dir) {
        pullConfigFile(DEFAULT_GROUP, dataId, dir);
        return true;
    }

    public static void pullPropToLocalPath(String dataId, String dir) {
        pullConfigFile(DEFAULT_GROUP, dataId, dir);
    }

    public static void pullConfigFile(String group, String dataId, String dir) {
        if (!save(group, dataId, new File(dir, dataId))) {
            throw new IllegalStateException("nacos 配置获取失败: " + group + "/" + dataId);
        }
    }

    /**
     * Saves every config of the center (one file per data id) into dir; failures are logged.
     */
    public static void getAllConfig(String dir) {
        Map<String, Object> params = params("", "");
        params.put("search", "accurate");
        params.put("pageNo", 1);
        params.put("pageSize", 3000);
        String resp = (String) HttpClient.doGetAndCode(getNacosAddr() + "/nacos/v1/cs/configs", params, "UTF-8").get("content");
        try {
            JSONArray items = JSON.parseObject(resp).getJSONArray("pageItems");
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                FileUtils.writeStringToFile(new File(dir, item.getString("dataId")), StringUtils.defaultString(item.getString("content")), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.error("nacos 配置备份失败, dir: " + dir + ", resp: " + resp, e);
        }
    }

    private static boolean save(String group, String dataId, File file) {
        String content = getConfig(group, dataId);
        if (content == null) {
            return false;
        }
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            logger.error("保存配置失败: " + file.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * The keys of the properties config of DEFAULT_GROUP; empty when it is absent.
     */
    public static Map<String, Object> getAllConfigByDataId(String dataId) {
        Map<String, Object> rs = new HashMap<>();
        load(dataId).forEach((k, v) -> rs.put(k.toString(), v));
        return rs;
    }

    public static String getSingleConfigByDataId(String dataId, String key) {
        return load(dataId).getProperty(key);
    }

    /**
     * Like getSingleConfigByDataId from the nacos that the install task placed (its machine and
     * port, else nacos.port), else from the located config center.
     */
    public static String getSingleConfigByDataId(String dataId, String key, String taskId) {
        List<Map<String, Object>> nacos = MicroServerManager.getInstance().queryByServerNameAndTid("nacos", taskId);
        if (nacos.isEmpty()) {
            return getSingleConfigByDataId(dataId, key);
        }
        String port = StringUtils.defaultIfBlank((String) nacos.get(0).get("serverPort"), MonitorConfig.getProperty("nacos.port", "20000"));
        return parse(dataId, getConfig("http://" + nacos.get(0).get("ip") + ":" + port, DEFAULT_GROUP, dataId)).getProperty(key);
    }

    /**
     * A service's config is the data id "&lt;service name&gt;.properties" of DEFAULT_GROUP, e.g.
     * weaver-im.properties.
     */
    public static String getSingleConfigByServerName(String serverName, String key) {
        return getSingleConfigByDataId(serverName + ".properties", key);
    }

    public static String getSingleConfigByServerId(String serverId, String key) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        return servers.isEmpty() ? null : getSingleConfigByServerName(servers.get(0).getServerName(), key);
    }

    /**
     * The service's config saved locally (see getProp); its path.
     */
    public static String getPropPath(String serverName) {
        return getProp(DEFAULT_GROUP, serverName + ".properties");
    }

    public static boolean pushConfig(String serverName, String filePath) {
        return pushConfig(DEFAULT_GROUP, serverName + ".properties", filePath);
    }

    /**
     * Drops the cached config; with all every cached config.
     */
    public static void invalidate(String dataId, boolean all) {
        if (all) {
            CACHE.clear();
        } else if (dataId != null) {
            CACHE.remove(dataId);
        }
    }

    /**
     * A value that refers to an environment entry, e.g. ${DB_PWD} or ${DB_PWD:x}.
     */
    public static boolean isEnvValue(String value) {
        return value != null && ENV_VALUE.matcher(value.trim()).matches();
    }

    /**
     * The entry's name of such a value (DB_PWD), null for another value.
     */
    public static String getEnvKey(String value) {
        Matcher matcher = value == null ? null : ENV_VALUE.matcher(value.trim());
        return matcher != null && matcher.matches() ? matcher.group(1).trim() : null;
    }

    private static Properties load(String dataId) {
        Properties cached = CACHE.get(dataId);
        if (cached != null) {
            return cached;
        }
        String content = getConfig(DEFAULT_GROUP, dataId);
        if (content == null) {
            return new Properties();
        }
        Properties properties = parse(dataId, content);
        CACHE.put(dataId, properties);
        return properties;
    }

    private static Properties parse(String dataId, String content) {
        Properties properties = new Properties();
        if (content == null) {
            return properties;
        }
        try {
            properties.load(new StringReader(content));
        } catch (Exception e) {
            logger.error("解析配置失败, dataId: " + dataId, e);
        }
        return properties;
    }

    private static Map<String, Object> params(String group, String dataId) {
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", dataId);
        params.put("group", group);
        if (isAuthEnabled()) {
            params.putAll(getAuthParams());
        }
        return params;
    }
}
