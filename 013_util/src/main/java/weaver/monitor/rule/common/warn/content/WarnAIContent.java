package weaver.monitor.rule.common.warn.content;

import weaver.monitor.common.SystemSetting;

/**
 * Switches of the AI warn analysis, read from the system settings on each call; each is on only
 * when its setting is "1".
 */
public class WarnAIContent {

    /** Collect analysis data after a warning. */
    public static boolean isEnable() {
        return "1".equals(SystemSetting.getProperty("warn.ai.enable", "0"));
    }

    /** Put the AI reports into downloaded logs. */
    public static boolean isEnableForDownlog() {
        return "1".equals(SystemSetting.getProperty("warn.ai.downlog.enable", "0"));
    }

    /** Generate the day's report before a log download. */
    public static boolean isEnableForDownlogGen() {
        return "1".equals(SystemSetting.getProperty("warn.ai.downlog.gen.enable", "0"));
    }
}
