package weaver.monitor.rule;

import weaver.monitor.common.Priority;

/**
 * A rule the scheduler runs again and again.
 */
public interface ScheduleExecutable extends Executable {

    /**
     * One run of the rule.
     */
    void process();

    /**
     * Longest time one run may take, in milliseconds.
     */
    long getTimeout();

    Priority getPriority();
}
