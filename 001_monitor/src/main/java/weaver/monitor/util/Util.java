package weaver.monitor.util;

import cn.hutool.core.lang.Validator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.monitor.common.TimeUtil;

/**
 * Small checks and conversions the rules share.
 */
public class Util {

    /**
     * "" for null, else the value's text.
     */
    public static String null2String(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * def for null, else the value's text.
     */
    public static String null2String(Object obj, String def) {
        return obj == null ? def : obj.toString();
    }

    /**
     * true for null, "" and whitespace only.
     */
    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }

    /**
     * true for null and for an empty text, collection or map.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    /**
     * The trimmed text as an int, def when it is none.
     */
    public static int getIntValue(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * e.g. 2048 gives "2.00KB", 1536 gives "1.50KB", 0 gives "0B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.00").format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
    }

    /**
     * e.g. "2024-05-01 13:05:09"
     */
    public static String getCurrentTimeString() {
        return TimeUtil.getCurrentTimeString();
    }

    public static boolean isWin() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * An IPv4 or IPv6 address.
     */
    public static boolean isIp(String ip) {
        return Validator.isIpv4(ip) || Validator.isIpv6(ip);
    }

    /**
     * A number from 1 to 65535.
     */
    public static boolean isPort(String port) {
        int p = getIntValue(port, -1);
        return p >= 1 && p <= 65535;
    }

    /**
     * Digits only, at least one.
     */
    public static boolean isNumeric(String s) {
        return StringUtils.isNumeric(s);
    }

    /**
     * The current time as text; type 4 gives a stamp for file names, e.g. "20240501130509".
     */
    public static String date(int type) {
        switch (type) {
            case 4:
                return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            default:
                throw new IllegalArgumentException("unknown date type " + type);
        }
    }
}
