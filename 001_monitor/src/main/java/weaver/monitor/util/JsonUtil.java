package weaver.monitor.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

/**
 * JSON through fastjson. Objects are written with their getters, so a packet's command goes
 * along with its fields.
 */
public class JsonUtil {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static Map<String, Object> toObjectMap(String json) {
        return JSON.parseObject(json, new TypeReference<Map<String, Object>>() {});
    }
}
