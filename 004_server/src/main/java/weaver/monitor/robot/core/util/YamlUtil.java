package weaver.monitor.robot.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Values of a yaml file addressed by dotted keys such as spring.datasource.url.
 */
@SuppressWarnings("unchecked")
public class YamlUtil {

    public static Object getProperty(String fileName, String key) {
        Object node = load(fileName);
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(part);
        }
        return node == null ? null : (node instanceof Map ? node : String.valueOf(node));
    }

    public static void setProperty(String fileName, String key, Object value) throws IOException {
        Map<String, Object> root = load(fileName);
        Map<String, Object> node = root;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(parts[parts.length - 1], value);
        dumpYaml(fileName, root);
    }

    public static void dumpYaml(String fileName, Map map) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }

    private static Map<String, Object> load(String fileName) {
        try (InputStream in = Files.newInputStream(Paths.get(fileName))) {
            Map<String, Object> map = new Yaml().load(in);
            return map == null ? new LinkedHashMap<>() : map;
        } catch (IOException e) {
            throw new RuntimeException("read yaml " + fileName + " error", e);
        }
    }
}
