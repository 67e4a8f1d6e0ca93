package weaver.monitor.i18n.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.common.SystemSetting;

/**
 * The labels of the console in a language: the i18n file langId_monitor.json of the console's
 * build (app/build/emonitor/i18nJson), label id to text.
 */
public class LabelComInfo {

    static File file(String langId) {
        String dir = System.getProperty("user.dir");
        String home = dir.endsWith(File.separator + "bin") ? dir.substring(0, dir.length() - (File.separator + "bin").length()) : dir;
        return new File(home, "app/build/emonitor/i18nJson/" + langId + "_monitor.json");
    }

    /** The labels of the default language (setting defaultLanguage, 7 Chinese by default). */
    public Map<String, String> getlabelInfo() {
        return labels(SystemSetting.getRealProperty("defaultLanguage", "7"));
    }

    public static Map<String, String> labels(String langId) {
        Map<String, String> labels = new LinkedHashMap<>();
        File file = file(langId);
        if (file.isFile()) {
            try {
                new ObjectMapper().readValue(file, Map.class).forEach((k, v) -> labels.put(String.valueOf(k), String.valueOf(v)));
            } catch (Exception e) {
                throw new IllegalStateException("读取多语言文件失败: " + file, e);
            }
        }
        return labels;
    }
}
