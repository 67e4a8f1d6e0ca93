package weaver.monitor.rule.common.template;

import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * The cron rule template under the name the common rules use; the schedule comes from the
 * cluster's rule.properties as in CronScheduledExecutableTemplate.
 */
public abstract class CronScheduleRuleTemplate extends CronScheduledExecutableTemplate {

    /**
     * A parameter of the rule from its cluster's rule.properties ("&lt;class name&gt;.key" over "key").
     */
    protected String getProperty(String key, String defaultValue) {
        return getSetting(key, defaultValue);
    }

    protected int getIntProperty(String key, int defaultValue) {
        return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)).trim());
    }

    protected long getLongProperty(String key, long defaultValue) {
        return Long.parseLong(getProperty(key, String.valueOf(defaultValue)).trim());
    }
}
