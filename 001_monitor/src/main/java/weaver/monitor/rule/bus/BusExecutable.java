package weaver.monitor.rule.bus;

import weaver.monitor.rule.Executable;

/**
 * A business rule; of several loaded, the one with the highest priority is used.
 */
public interface BusExecutable extends Executable {

    int getPriority();
}
