package weaver.monitor.rule;

/**
 * A schedule rule run at a fixed rate: first after getDelay, then every getInterval milliseconds.
 */
public interface SimpleScheduleExecutable extends ScheduleExecutable {

    long getInterval();

    long getDelay();
}
