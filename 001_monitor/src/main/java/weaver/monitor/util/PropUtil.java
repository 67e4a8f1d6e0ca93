package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import weaver.monitor.log.Logger;

/**
 * Reads and writes .properties files as UTF-8. Writes keep the file's other keys.
 */
public class PropUtil {

    private static final Logger logger = Logger.getLogger(PropUtil.class);

    private static final Object LOCK = new Object();

    /**
     * A missing or unreadable file gives empty properties.
     */
    public static Properties getProperties(File file) {
        return load(new Properties(), file);
    }

    private static Properties load(Properties properties, File file) {
        if (file == null || !file.isFile()) {
            return properties;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            logger.error("读取配置文件失败: " + file.getAbsolutePath(), e);
        }
        return properties;
    }

    /**
     * The value of one key of the file, null when the file or the key is missing.
     */
    public static String getProperties(String filePath, String key) {
        return getProperties(new File(filePath)).getProperty(key);
    }

    /**
     * Sets one key and rewrites the file in place, creating it when missing.
     */
    public static void writeProperties(String filePath, String key, String value) {
        synchronized (LOCK) {
            File file = new File(filePath);
            Properties properties = getProperties(file);
            properties.setProperty(key, value);
            try {
                store(properties, file);
            } catch (IOException e) {
                logger.error("写入配置文件失败: " + filePath, e);
            }
        }
    }

    /**
     * Rewrites the file in place with the properties, creating it when missing.
     */
    public static void writeProperties(String filePath, Properties properties) {
        synchronized (LOCK) {
            try {
                store(properties, new File(filePath));
            } catch (IOException e) {
                logger.error("写入配置文件失败: " + filePath, e);
            }
        }
    }

    /**
     * Sets one key; the file is replaced only once the new content is fully written.
     */
    public static boolean putSafeProperties(String filePath, String key, String value) {
        synchronized (LOCK) {
            Properties properties = getProperties(new File(filePath));
            properties.setProperty(key, value);
            return storeSafe(properties, filePath);
        }
    }

    /**
     * Sets every entry of the map, as putSafeProperties does for one key.
     */
    public static boolean putSafeObjectProperties(String filePath, Map<?, ?> values) {
        synchronized (LOCK) {
            Properties properties = getProperties(new File(filePath));
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                properties.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            return storeSafe(properties, filePath);
        }
    }

    /**
     * The entries of the file whose keys match the regular expression, in the order of the file.
     */
    public static Map<String, Object> getPropertiesByRegex(String filePath, String regex) {
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        Properties properties = getOrderedProperties(new File(filePath));
        for (Object key : properties.keySet()) {
            if (String.valueOf(key).matches(regex)) {
                values.put(String.valueOf(key), properties.get(key));
            }
        }
        return values;
    }

    /**
     * Like getProperties(File), its keys in the order of the file.
     */
    public static Properties getOrderedProperties(File file) {
        Properties properties = new Properties() {
            private final Set<Object> order = Collections.synchronizedSet(new LinkedHashSet<>());

            @Override
            public synchronized Object put(Object key, Object value) {
                order.add(key);
                return super.put(key, value);
            }

            @Override
            public synchronized Object remove(Object key) {
                order.remove(key);
                return super.remove(key);
            }

            @Override
            public Set<Object> keySet() {
                return Collections.unmodifiableSet(new LinkedHashSet<>(order));
            }

            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new LinkedHashSet<>(order));
            }
        };
        return load(properties, file);
    }

    /**
     * Removes one key, as putSafeProperties writes.
     */
    public static void remove(String filePath, String key) {
        synchronized (LOCK) {
            Properties properties = getProperties(new File(filePath));
            properties.remove(key);
            storeSafe(properties, filePath);
        }
    }

    private static boolean storeSafe(Properties properties, String filePath) {
        File file = new File(filePath);
        File tmp = new File(filePath + ".tmp");
        try {
            store(properties, tmp);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logger.error("写入配置文件失败: " + filePath, e);
            tmp.delete();
            return false;
        }
    }

    private static void store(Properties properties, File file) throws IOException {
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }
}
