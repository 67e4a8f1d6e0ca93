package weaver.monitor.rule.common.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * What is watched in the servers' core config files, from config-listener.properties in the
 * monitor's config directory: watchAddOption (text to record while it is in a file) and
 * watchDeleteOption (text to record while it is missing from a file), each a list of entries
 * "server name|file path under the server's directory|text" separated by $EMONITOR_SPLIT$, as in
 * nacos-listener.properties. Both maps go server name, path, texts. Loaded at first use and again
 * by init.
 */
public class CoreConfigWarningCommonCache {

    public static final String PROP_NAME = "config-listener.properties";

    public static volatile Map<String, Map<String, List<String>>> watchAddOption = new LinkedHashMap<>();
    public static volatile Map<String, Map<String, List<String>>> watchDeleteOption = new LinkedHashMap<>();

    static {
        init();
    }

    public static synchronized void init() {
        Properties properties = PropUtil.getProperties(new File(RuntimeUtil.getExtConfigFilePath(), PROP_NAME));
        watchAddOption = parse(properties.getProperty("watchAddOption"));
        watchDeleteOption = parse(properties.getProperty("watchDeleteOption"));
    }

    private static Map<String, Map<String, List<String>>> parse(String option) {
        Map<String, Map<String, List<String>>> rs = new LinkedHashMap<>();
        if (StringUtils.isBlank(option)) {
            return rs;
        }
        for (String entry : option.split("\\$EMONITOR_SPLIT\\$")) {
            String[] parts = entry.split("\\|", 3);
            if (parts.length < 3 || StringUtils.isAnyBlank(parts[0], parts[1])) {
                continue;
            }
            rs.computeIfAbsent(parts[0].trim(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(parts[1].trim(), k -> new ArrayList<>()).add(parts[2]);
        }
        return rs;
    }
}
