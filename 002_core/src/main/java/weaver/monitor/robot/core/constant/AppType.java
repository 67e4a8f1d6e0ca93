package weaver.monitor.robot.core.constant;

/**
 * Middleware the robot's platform runs on, as set by midType in robot.properties.
 */
public enum AppType {
    TOMCAT("tomcat"),
    TONGWEB("tongweb"),
    TONGWEB8("tongweb8"),
    BES("bes"),
    BES955("bes955"),
    INFORV10("inforsuiteV10"),
    PAS("pas"),
    AASV9("aasV9"),
    APUSIC("apusic");

    private final String type;

    AppType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the constant whose type equals the given name, ignoring case, or null if none does.
     */
    public static AppType getAppType(String type) {
        for (AppType appType : values()) {
            if (appType.type.equalsIgnoreCase(type)) {
                return appType;
            }
        }
        return null;
    }
}
