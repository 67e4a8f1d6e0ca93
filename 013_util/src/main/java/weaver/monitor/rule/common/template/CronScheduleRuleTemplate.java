package weaver.monitor.rule.common.template;

import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * The cron rule template under the name the common rules use; the schedule comes from the
 * cluster's rule.properties as in CronScheduledExecutableTemplate.
 */
public abstract class CronScheduleRuleTemplate extends CronScheduledExecutableTemplate {
}
