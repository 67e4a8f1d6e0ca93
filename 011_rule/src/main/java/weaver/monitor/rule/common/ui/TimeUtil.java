package weaver.monitor.rule.common.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 当前时间的文本形式（迁移日志按日期命名）
 */
public class TimeUtil {

    /** 如 "2024-05-01 13:05:09" */
    public static String getCurrentTimeString() {
        return weaver.monitor.monitor.common.TimeUtil.getCurrentTimeString();
    }

    /** 今天，如 "2024-05-01" */
    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** 昨天，如 "2024-04-30"（跨日的迁移日志） */
    public static String getCurrentLastDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
    }
}
