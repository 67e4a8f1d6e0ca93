package weaver.monitor.rule.common.serviceInspection.otherInspection.nacos;

import weaver.monitor.common.SystemSetting;

/**
 * The switch of the alarm on the Nacos configs' ip and port scan, kept in the monitor's settings.
 */
public class NacosIpPortCheck4Alarm {

    static final String SETTING = "nacosIpPortCheck4Alarm";

    public static void open() {
        SystemSetting.setProperty(SETTING, "1");
    }

    public static void close() {
        SystemSetting.setProperty(SETTING, "0");
    }

    /** Whether the alarm is on; on until it is closed. */
    public static boolean get() {
        return !"0".equals(SystemSetting.getProperty(SETTING, "1"));
    }
}
