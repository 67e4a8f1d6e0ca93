package weaver.monitor.util;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Versions such as 10.0.2409.01, as they stand in package and file names.
 */
public class VersionUtil {

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    /**
     * Compares part by part (parts split at . - _), numbers as numbers: 1.10 is higher than 1.9,
     * 10.0.2409.1 equals 10.0.2409.01, a missing part counts as 0 and null as "". Below 0 when v1
     * is the lower.
     */
    public static int compareVersion(String v1, String v2) {
        String[] p1 = (v1 == null ? "" : v1.trim()).split("[.\\-_]");
        String[] p2 = (v2 == null ? "" : v2.trim()).split("[.\\-_]");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            String x = i < p1.length ? p1[i] : "0";
            String y = i < p2.length ? p2[i] : "0";
            int cmp;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                cmp = new BigInteger(x).compareTo(new BigInteger(y));
            } else {
                cmp = x.compareTo(y);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * The first dotted number in the text: "version_10.0.2409.01.properties" gives "10.0.2409.01";
     * "" when there is none.
     */
    public static String pickUpVersionStr(String str) {
        if (str == null) {
            return "";
        }
        Matcher m = VERSION.matcher(str);
        return m.find() ? m.group() : "";
    }

    /**
     * The highest version of the list, null for an empty list.
     */
    public static String getMaxVersion(List<String> versions) {
        return versions.stream().max(VersionUtil::compareVersion).orElse(null);
    }

    /**
     * Sorts the list in place by compareVersion, lowest first unless desc.
     */
    public static void comparatorVersion(List<String> versions, boolean desc) {
        Comparator<String> comparator = VersionUtil::compareVersion;
        versions.sort(desc ? comparator.reversed() : comparator);
    }

    /**
     * A match found at key, its text value and the pattern reg that found it.
     */
    @Data
    @AllArgsConstructor
    public static class Pair<K, V, R> {
        private K key;
        private V value;
        private R reg;
    }
}
