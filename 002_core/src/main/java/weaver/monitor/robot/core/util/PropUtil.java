package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes properties files (UTF-8).
 */
public class PropUtil {

    private static final Logger logger = LogManager.getLogger(PropUtil.class);

    /**
     * The file's properties; empty when it is missing or unreadable.
     */
    public static Properties getProperties(File file) {
        Properties properties = load(file);
        return properties == null ? new Properties() : properties;
    }

    /**
     * The file's properties; empty when it is missing, null when it cannot be read whole.
     */
    private static Properties load(File file) {
        Properties properties = new Properties();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (Exception e) {
                logger.error("read " + file + " error", e);
                return null;
            }
        }
        return properties;
    }

    public static String getProperties(String filePath, String key) {
        return getProperties(new File(filePath)).getProperty(key);
    }

    /**
     * Loads the file, sets the key and stores the whole file again.
     */
    public static void setProperties(String filePath, String key, String value) {
        Properties properties = load(new File(filePath));
        if (properties == null) {
            return;
        }
        properties.setProperty(key, value);
        store(new File(filePath), properties);
    }

    /**
     * Removes the key; false when the file did not have it or could not be written.
     */
    public static boolean remove(String filePath, String key) {
        Properties properties = load(new File(filePath));
        if (properties == null || properties.remove(key) == null) {
            return false;
        }
        return store(new File(filePath), properties);
    }

    /**
     * Sets the key in place: the line of the key is replaced and every other line, comments
     * included, is kept; a missing key is appended.
     */
    public static void writeProperties(String filePath, String key, String value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        writeProperties(filePath, map);
    }

    public static void writeProperties(String filePath, Map<String, Object> map) {
        File file = new File(filePath);
        try {
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String newLine = entry.getKey() + "=" + (entry.getValue() == null ? "" : String.valueOf(entry.getValue()).replace("\\", "\\\\"));
                boolean found = false;
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i).trim();
                    if (!line.startsWith("#") && line.matches("\\Q" + entry.getKey() + "\\E\\s*[=:].*")) {
                        lines.set(i, newLine);
                        found = true;
                    }
                }
                if (!found) {
                    lines.add(newLine);
                }
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("write " + filePath + " error", e);
        }
    }

    /**
     * Adds the entries to the file's properties and replaces the file through a temporary copy,
     * so a failed write leaves the old file whole.
     */
    public static boolean putSafeObjectProperties(String filePath, Map<String, Object> map) {
        File file = new File(filePath);
        Properties properties = load(file);
        if (properties == null) {
            return false;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            properties.setProperty(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        File tmp = new File(filePath + ".tmp");
        if (!store(tmp, properties)) {
            return false;
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            logger.error("write " + filePath + " error", e);
            return false;
        }
    }

    private static boolean store(File file, Properties properties) {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
            return true;
        } catch (Exception e) {
            logger.error("write " + file + " error", e);
            return false;
        }
    }
}
