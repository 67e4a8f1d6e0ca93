package weaver.monitor.rule.common.mapper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ConfigRecord;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * The keys of the config centre's configs, read afresh from it (NacosUtil.getAllConfig) and searched
 * by config, key and value (parts of them).
 */
public class ConfigRecordMapper {

    /** One page (currentPage from 1) of the keys found: data, and totalSize the count. */
    public Map<String, Object> queryRecord(String dataId, String key, String value, Integer currentPage, Integer pageSize) throws IOException {
        File dir = Files.createTempDirectory("nacos-configs").toFile();
        List<ConfigRecord> found = new ArrayList<>();
        try {
            NacosUtil.getAllConfig(dir.getPath());
            File[] configs = dir.listFiles();
            for (File config : configs == null ? new File[0] : configs) {
                if (!StringUtils.containsIgnoreCase(config.getName(), dataId)) {
                    continue;
                }
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(config.toPath(), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                for (String name : new java.util.TreeSet<>(properties.stringPropertyNames())) {
                    String configValue = properties.getProperty(name);
                    if (StringUtils.containsIgnoreCase(name, key) && StringUtils.containsIgnoreCase(configValue, value)) {
                        found.add(ConfigRecord.builder().id(config.getName() + ":" + name).dataId(config.getName()).configKey(name).configValue(configValue).build());
                    }
                }
            }
        } finally {
            FileUtils.deleteQuietly(dir);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("totalSize", found.size());
        map.put("data", new ArrayList<>(found.subList(Math.min(found.size(), (currentPage - 1) * pageSize), Math.min(found.size(), currentPage * pageSize))));
        return map;
    }
}
