package weaver.monitor.infracore.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * JSON text as maps and lists (a JSON array becomes a java.util.List).
 */
class JsonUtil {

    static Map<String, Object> toObjectMap(String json) {
        return JSON.parseObject(json);
    }
}
