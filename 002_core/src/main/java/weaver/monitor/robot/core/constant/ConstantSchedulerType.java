package weaver.monitor.robot.core.constant;

/**
 * Kinds of trigger a job can be scheduled with.
 */
public enum ConstantSchedulerType {
    /** Cron expression trigger */
    CRON
}
