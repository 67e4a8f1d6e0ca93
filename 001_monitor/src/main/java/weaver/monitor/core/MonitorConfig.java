package weaver.monitor.core;

import java.io.File;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * Monitor settings of monitor.properties in the config directory. A JVM system property of the
 * same name wins over the file, and the file is read again after it changes.
 */
public class MonitorConfig {

    private static volatile Properties properties = new Properties();
    private static volatile long lastModified = -1L;

    public static String getProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return load().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    private static synchronized Properties load() {
        File file = new File(RuntimeUtil.getExtConfigFilePath(), "monitor.properties");
        long modified = file.lastModified();
        if (modified != lastModified) {
            properties = PropUtil.getProperties(file);
            lastModified = modified;
        }
        return properties;
    }
}
