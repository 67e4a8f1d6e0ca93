package weaver.monitor.rule.common.ui.constant;

/**
 * The state of a service as the pages show it. RUNNING_STOP, WARNING_DOWN and RUNNING_START
 * carry ServerAction's status codes (1 stopped, 5 listening but not reachable, 6 reachable).
 */
public enum ServerState {
    STATUS_LOST(0),
    RUNNING_STOP(1),
    WARNING_WARN(2),
    WARNING_DANGER(3),
    WARNING_DOWN(5),
    RUNNING_START(6);

    private final Integer status;

    ServerState(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
