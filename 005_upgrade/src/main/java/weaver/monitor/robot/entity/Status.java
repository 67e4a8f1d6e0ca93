package weaver.monitor.robot.entity;

/**
 * 升级步骤，key为监控端发来的action
 */
public enum Status {
    CHECK_ROBOT_STATUS("checkRobotStatus");

    private final String key;

    Status(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
