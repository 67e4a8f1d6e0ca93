package weaver.monitor.rule;

/**
 * A schedule rule run on a cron expression, seconds first, e.g. "0 0 2 * * ?"; a blank one runs
 * the rule once.
 */
public interface CronScheduleExecutable extends ScheduleExecutable {

    String getCron();
}
