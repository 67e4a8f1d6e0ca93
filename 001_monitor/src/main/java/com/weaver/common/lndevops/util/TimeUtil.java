package com.weaver.common.lndevops.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Times as text, under the name the rules import.
 */
public class TimeUtil extends weaver.monitor.monitor.common.TimeUtil {

    /**
     * date in the SimpleDateFormat pattern, e.g. "yyyy'-'MM'-'dd' 'HH:mm:ss"
     */
    public static String getFormartString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
