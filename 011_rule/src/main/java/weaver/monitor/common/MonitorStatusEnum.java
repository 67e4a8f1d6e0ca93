package weaver.monitor.common;

/**
 * A robot's state as MonitorAgentService.checkWebsocket answers it.
 */
public enum MonitorStatusEnum {
    /** the robot is connected to the monitor (MonitorAgentService.AGENT_NORMAL) */
    NORML(1);

    private final Integer type;

    MonitorStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
