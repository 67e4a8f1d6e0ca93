package weaver.monitor.rule.common.bus.complexOpe;

import weaver.monitor.common.Priority;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.bus.BusExecutable;

/**
 * The bus rule of rule-base: the operations on the services of the machines. RuleRecorder makes
 * and keeps it when it loads rule-base; a cluster may bring a subclass of higher priority, which
 * then serves in its place.
 */
public class ServerAction implements BusExecutable {

    /**
     * The bus rule of the highest priority that the loaded clusters hold.
     */
    public static ServerAction getInstance() {
        return (ServerAction) RuleRecorder.getInstance().getHighPriorityBusRule();
    }

    @Override
    public int getPriority() {
        return Priority.DEFALUT_LEVEL.getLevel();
    }
}
