package weaver.monitor.rule.common.constant;

/**
 * The family a service belongs to (micro_server_detail.server_parent_type): a plain E10 service,
 * an e-builder service or a secondary-development service, each with its own JVM and package
 * handling.
 */
public enum ServerParentEnum {
    DEFAULT(0, "", ""),
    EB(1, "weaver-ebuilder", "ebuilder"),
    SECONDEV(2, "weaver-secondev", "secondev");

    private final int type;
    /** the family's parent service; the names of its services begin with it */
    private final String serverName;

    /** the project its services are packaged under */
    private final String projectName;

    ServerParentEnum(int type, String serverName, String projectName) {
        this.type = type;
        this.serverName = serverName;
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getType() {
        return type;
    }

    public String getServerName() {
        return serverName;
    }

    public static ServerParentEnum typeOf(int type) {
        for (ServerParentEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * The family a service name shows by its prefix; DEFAULT for the others.
     */
    public static ServerParentEnum serverNameOfStatic(String serverName) {
        for (ServerParentEnum value : values()) {
            if (value != DEFAULT && serverName != null && serverName.startsWith(value.serverName)) {
                return value;
            }
        }
        return DEFAULT;
    }
}
