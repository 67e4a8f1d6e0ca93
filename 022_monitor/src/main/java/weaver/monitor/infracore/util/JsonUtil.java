package weaver.monitor.infracore.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON text as plain maps and lists: an object becomes a java.util.HashMap, an array a
 * java.util.ArrayList, as the jar rules' reader casts them.
 */
class JsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @SuppressWarnings("unchecked")
    static Map<String, Object> toObjectMap(String json) throws Exception {
        return MAPPER.readValue(json, HashMap.class);
    }
}
