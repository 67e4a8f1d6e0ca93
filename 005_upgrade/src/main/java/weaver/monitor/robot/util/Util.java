package weaver.monitor.robot.util;

import java.util.Collection;
import java.util.Map;

/**
 * 升级插件常用的空值、字符串处理
 */
public class Util {

    public static String null2String(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 为null或空串时返回def
     */
    public static String null2String(Object obj, String def) {
        String s = null2String(obj);
        return s.isEmpty() ? def : s;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /**
     * 去掉首尾的逗号
     */
    public static String TrimComma(String s) {
        return null2String(s).replaceAll("^,+|,+$", "");
    }
}
