package weaver.monitor.robot.server.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds jars that stand in several versions in one lib directory.
 */
public class JarUtils {

    /**
     * "fastjson-1.2.83.jar" gives the artifact "fastjson" and the version "1.2.83".
     */
    private static final Pattern JAR_NAME = Pattern.compile("^(.+?)-(\\d[\\w.\\-]*)\\.jar$");

    /**
     * Keeps, for every artifact, the jar with the highest version; files that are no versioned
     * jar are kept as they are.
     */
    public static List<String> removeDuplicateJars(List<String> fileNames) {
        Map<String, String> newest = new LinkedHashMap<>();
        List<String> result = new ArrayList<>();
        for (String fileName : fileNames) {
            Matcher matcher = JAR_NAME.matcher(fileName);
            if (!matcher.matches()) {
                result.add(fileName);
                continue;
            }
            String artifact = matcher.group(1);
            String kept = newest.get(artifact);
            if (kept == null || compareVersion(matcher.group(2), version(kept)) > 0) {
                newest.put(artifact, fileName);
            }
        }
        result.addAll(newest.values());
        return result;
    }

    private static String version(String fileName) {
        Matcher matcher = JAR_NAME.matcher(fileName);
        return matcher.matches() ? matcher.group(2) : "";
    }

    /**
     * Compares part by part, numbers as numbers: 1.10 is higher than 1.9.
     */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("[.\\-_]");
        String[] pb = b.split("[.\\-_]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int cmp;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                cmp = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else {
                cmp = x.compareTo(y);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
