package weaver.monitor.netty.constant;

/**
 * Kinds of client that connect to the monitor's netty server.
 */
public enum AppTypeConstant {
    ROBOT("robot");

    private final String name;

    AppTypeConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
