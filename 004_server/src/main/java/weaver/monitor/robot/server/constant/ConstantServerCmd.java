package weaver.monitor.robot.server.constant;

/**
 * Actions of the server plugin that return the last collected values.
 */
public enum ConstantServerCmd {
    CPU("CPU"),
    MEM("MEM"),
    IO("IO"),
    USER("USER"),
    PORT("PORT"),
    THREAD("THREAD"),
    NET("NET"),
    LOADAVG("LOADAVG"),
    TIME("TIME"),
    DISK("DISK");

    private final String name;

    ConstantServerCmd(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
