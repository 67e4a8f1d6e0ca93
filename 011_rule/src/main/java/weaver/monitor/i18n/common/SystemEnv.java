package weaver.monitor.i18n.common;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.i18n.cache.LabelComInfo;

/**
 * The console's labels: a label's text in the default language, and the labels of Chinese texts.
 */
public class SystemEnv {

    /** The text of label id; defaultText when the language has none. */
    public static String getHtmlLabelName(int id, String defaultText) {
        return new LabelComInfo().getlabelInfo().getOrDefault(String.valueOf(id), defaultText);
    }

    /** For each Chinese text, its label id and text in the default language, as JSON. */
    public static String getHtmlLabelName4CNKey(List<String> cnKeys) {
        Map<String, String> chinese = LabelComInfo.labels("7");
        Map<String, String> current = new LabelComInfo().getlabelInfo();
        Map<String, String> found = new LinkedHashMap<>();
        for (String cnKey : cnKeys) {
            if (cnKey == null) {
                continue;
            }
            String text = cnKey;
            for (Map.Entry<String, String> label : chinese.entrySet()) {
                if (cnKey.equals(label.getValue())) {
                    text = current.getOrDefault(label.getKey(), cnKey);
                }
            }
            found.put(cnKey, text);
        }
        return JSON.toJSONString(found);
    }
}
