package weaver.monitor.robot.core.util;

import com.alibaba.fastjson.JSON;

public class UtilJson {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
