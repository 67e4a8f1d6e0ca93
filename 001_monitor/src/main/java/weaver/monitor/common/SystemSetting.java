/*
 * Loads systemSetting.properties from the monitor config folder into a cached Properties object
 * when the class loads. Every access takes one lock. getProperty reads the cache, getRealProperty
 * reloads the whole file first, and setProperty updates the cache and writes that one key back
 * through PropUtil.
 */
package weaver.monitor.common;

import java.io.File;
import java.util.Properties;

import weaver.monitor.util.PropUtil;

/**
 * 系统配置
 */
public class SystemSetting {
    /**
     * Fixed at class load from RuntimeUtil, so RuntimeUtil's static initializer must run first.
     */
    public static final String SETTING_FILE = RuntimeUtil.getMonitorAppConf()
            + File.separator + "systemSetting.properties";
    public static final String ALLOW_SCANNING_INTO_STORAGE = "allow-scanning-into-storage";
    public static final String ALLOW_SCANNING_INTO_INSTALL_STORAGE = "allow-scanning-into-install-storage";
    public static final String WARNING_SHOW_HOSTNAME = "warning-show-hostname";
    private static final Object LOCK = new Object();
    /**
     * Reloads swap in a new Properties object under LOCK; volatile makes the new reference visible
     * to other threads.
     */
    private static volatile Properties setting = PropUtil
            .getProperties(new File(SETTING_FILE));

    /**
     * 获取属性
     */
    public static String getProperty(String key) {
        synchronized (LOCK) {
            return setting.getProperty(key);
        }
    }

    /**
     * 获取属性
     */
    public static String getProperty(String key, String defaultValue) {
        synchronized (LOCK) {
            // The default applies only when the key is absent; an empty value is returned as "".
            return setting.getProperty(key) == null ? defaultValue : setting
                    .getProperty(key);
        }
    }

    /**
     * 重新读取配置文件后获取属性
     */
    public static String getRealProperty(String key) {
        synchronized (LOCK) {
            // Each call rereads the file, so edits made outside this class become visible here.
            setting = PropUtil.getProperties(new File(SETTING_FILE));
            return setting.getProperty(key);
        }
    }

    /**
     * 重新读取配置文件后获取属性
     */
    public static String getRealProperty(String key, String defaultValue) {
        synchronized (LOCK) {
            setting = PropUtil.getProperties(new File(SETTING_FILE));
            return setting.getProperty(key) == null ? defaultValue : setting
                    .getProperty(key);
        }
    }

    /**
     * 设置属性
     */
    public static void setProperty(String key, String value) {
        // Both steps run under LOCK, so a concurrent getRealProperty cannot reload between the
        // cache update and the file write.
        synchronized (LOCK) {
            setting.put(key, value);
            PropUtil.writeProperties(SETTING_FILE, key, value);
        }
    }
}
