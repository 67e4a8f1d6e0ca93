package weaver.monitor.rule.common.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * A chat with an AI application of the AI service the setting ai.url names (none is set up by
 * default): the question and the context go in, the answer text comes back.
 */
public class AIChat {

    private final String appId;
    private final String appUniqueKey;

    public AIChat(String appId, String appUniqueKey) {
        this.appId = appId;
        this.appUniqueKey = appUniqueKey;
    }

    public String chatSync(String input) {
        return chatSync(input, new HashMap<>());
    }

    public String chatSync(String input, Map<String, Object> dynamicContextParams) {
        String url = SystemSetting.getProperty("ai.url");
        if (StringUtils.isBlank(url)) {
            throw new BaseException("500", "未配置AI服务(ai.url)");
        }
        Map<String, Object> body = new HashMap<>();
        body.put("appId", appId);
        body.put("appUniqueKey", appUniqueKey);
        body.put("input", input);
        body.put("params", JSON.toJSONString(dynamicContextParams));
        String resp = HttpClient.doPost(url, body);
        JSONObject answer = resp == null || !resp.trim().startsWith("{") ? null : JSON.parseObject(resp);
        return answer == null ? resp : answer.getString("answer");
    }
}
