package weaver.monitor.rule.common.upgrade.util;

import cn.hutool.core.date.DateUtil;

/**
 * Times of the upgrade centre's records.
 */
public class UpTimeUtil {

    /**
     * Now as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentTimeString() {
        return DateUtil.now();
    }
}
