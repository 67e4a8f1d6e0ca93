package weaver.monitor.rule.ui;

import weaver.monitor.rule.Executable;

/**
 * A rule serving the user interface; of several loaded, the one with the highest priority is used.
 */
public interface UIExecutable extends Executable {

    int getPriority();
}
