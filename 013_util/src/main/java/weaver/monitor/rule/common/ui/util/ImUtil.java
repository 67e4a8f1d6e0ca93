package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * The IM service's (weaver-im) settings: imConfig's entries (WEAVER_IM_ES_ADDR=...) become the keys
 * of weaver-im.properties (weaver.im.es.addr=...).
 */
public class ImUtil {

    public static final String IM_DATA_ID = "weaver-im.properties";
    private static final String IM_ENV_PREFIX = "WEAVER_IM_";
    private static final String BASE_CONFIG = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-base.properties";

    /**
     * The task's IM reads its settings through E10 (weaver.im.use.secret=1 in the
     * weaver-im-base.properties of its first node).
     */
    public static boolean useSecret(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return false;
        }
        List<Map<String, Object>> ims = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ims.isEmpty()) {
            return false;
        }
        Map<String, Object> im = ims.get(0);
        return "1".equals(StringUtils.trim(RemoteFileUtil.getPropValue(im.get("installPath") + BASE_CONFIG, "weaver.im.use.secret", (String) im.get("ip"))));
    }

    /**
     * useSecret of the finished install.
     */
    public static boolean useSecret() {
        return useSecret(ServerInstallTaskManager.getInstance().getSuccessTaskId());
    }

    /**
     * Puts the IM entries of the imConfig properties into propMap under their weaver-im.properties
     * keys; entries already in that form keep their key, other entries (install settings) are left
     * out.
     */
    public static void setPushNacosIMConfig(Map<String, Object> propMap, Properties properties) {
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(IM_ENV_PREFIX)) {
                propMap.put(name.toLowerCase().replace('_', '.'), properties.getProperty(name));
            } else if (name.contains(".")) {
                propMap.put(name, properties.getProperty(name));
            }
        }
    }

    /**
     * Writes weaver-im.properties beside configFile from the template with the settings of
     * configFile, and pushes it to the config center unless the task's services use local
     * configs. Throws when the push fails.
     */
    public static void getImConfigAndPushNacos(String templateFile, String configFile, String taskId) throws Exception {
        Map<String, Object> propMap = new HashMap<>();
        setPushNacosIMConfig(propMap, PropUtil.getProperties(new File(configFile)));
        File target = new File(new File(configFile).getParentFile(), IM_DATA_ID);
        FileUtils.copyFile(new File(templateFile), target);
        PropUtil.putSafeObjectProperties(target.getAbsolutePath(), new HashMap<>(propMap));
        if (NacosService.useLocalConfig(taskId)) {
            LogUtil.writeLog("weaver-im", "", "使用本地配置，" + IM_DATA_ID + "不推送配置中心");
            return;
        }
        if (!NacosUtil.push(IM_DATA_ID, target.getAbsolutePath())) {
            throw new IllegalStateException(IM_DATA_ID + "推送配置中心失败");
        }
    }
}
