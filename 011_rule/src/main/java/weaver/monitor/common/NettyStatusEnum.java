package weaver.monitor.common;

/**
 * A robot's netty link as monitoragent.monitorstatus keeps it.
 */
public enum NettyStatusEnum {
    /** joined to the monitor */
    NORML(1);

    private final Integer type;

    NettyStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
