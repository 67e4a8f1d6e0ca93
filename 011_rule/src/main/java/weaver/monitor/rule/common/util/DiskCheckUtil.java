package weaver.monitor.rule.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.cluster.CreateServerService;

/**
 * The disk of a path on a machine, read with df through the robot on it.
 */
public class DiskCheckUtil {

    /** A path's disk needs this share of free space to comply. */
    static final int MIN_FREE_PERCENT = 20;

    /** total, used and available (KB), use% and mount of the file system holding path on ip. */
    public static Map<String, Object> performDiskCheck(String ip, String path) {
        Map<String, Object> rs = CreateServerService.remoteExeShell(ip, "df -Pk " + path + " | tail -1", "diskCheck");
        Map<String, Object> disk = new HashMap<>();
        String[] cols = StringUtils.split(String.valueOf(rs.get("msg")).trim());
        if (!Boolean.TRUE.equals(rs.get("success")) || cols.length < 6) {
            disk.put("error", rs.get("msg"));
            return disk;
        }
        disk.put("total", Long.parseLong(cols[1]));
        disk.put("used", Long.parseLong(cols[2]));
        disk.put("available", Long.parseLong(cols[3]));
        disk.put("usePercent", Integer.parseInt(cols[4].replace("%", "")));
        disk.put("mount", cols[5]);
        return disk;
    }

    /** Whether the path's disk keeps MIN_FREE_PERCENT free. */
    public static boolean checkDiskCompliance(String ip, String path) {
        Map<String, Object> disk = performDiskCheck(ip, path);
        return disk.containsKey("usePercent") && 100 - (Integer) disk.get("usePercent") >= MIN_FREE_PERCENT;
    }
}
